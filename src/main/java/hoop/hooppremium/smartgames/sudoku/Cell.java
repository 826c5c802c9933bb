package hoop.hooppremium.smartgames.sudoku;

/**
 * One square of the sudoku board. Givens from the puzzle are not editable; value 0 is empty.
 */
public class Cell {

    private final int row;
    private final int column;
    private int value;
    private final boolean editable;
    // False when the value repeats in its row, column or 3x3 box.
    private boolean valid = true;

    Cell(int row, int column, int value, boolean editable) {
        this.row = row;
        this.column = column;
        this.value = value;
        this.editable = editable;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public int getValue() {
        return value;
    }

    void setValue(int value) {
        this.value = value;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isValid() {
        return valid;
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }
}
