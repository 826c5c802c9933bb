package hoop.hooppremium.smartgames.sudoku;

/**
 * The 9x9 cells of a sudoku. Serialized as 81 digits row by row, '0' for an empty cell; the
 * other digits are the puzzle's givens.
 */
public class CellCollection {

    public static final int SUDOKU_SIZE = 9;

    private Cell[][] cells = new Cell[SUDOKU_SIZE][SUDOKU_SIZE];
    private OnChangeListener onChangeListener;

    /**
     * Told after any value changes, so the board can redraw.
     */
    public interface OnChangeListener {
        void onChange();
    }

    public static CellCollection deserialize(String data) {
        CellCollection collection = new CellCollection();
        for (int i = 0; i < SUDOKU_SIZE * SUDOKU_SIZE; i++) {
            int value = data.charAt(i) - '0';
            collection.cells[i / SUDOKU_SIZE][i % SUDOKU_SIZE] = new Cell(i / SUDOKU_SIZE, i % SUDOKU_SIZE, value, value == 0);
        }
        return collection;
    }

    public Cell getCell(int row, int column) {
        return cells[row][column];
    }

    public void setOnChangeListener(OnChangeListener listener) {
        onChangeListener = listener;
    }

    void setValue(Cell cell, int value) {
        cell.setValue(value);
        validate();
        if (onChangeListener != null)
            onChangeListener.onChange();
    }

    /**
     * Marks every filled cell whose value repeats in its row, column or box as invalid.
     *
     * @return true when no value repeats.
     */
    boolean validate() {
        boolean valid = true;
        for (int row = 0; row < SUDOKU_SIZE; row++) {
            for (int col = 0; col < SUDOKU_SIZE; col++) {
                Cell cell = cells[row][col];
                cell.setValid(cell.getValue() == 0 || !isRepeated(cell));
                valid = valid && cell.isValid();
            }
        }
        return valid;
    }

    private boolean isRepeated(Cell cell) {
        int boxRow = cell.getRow() / 3 * 3;
        int boxCol = cell.getColumn() / 3 * 3;
        for (int i = 0; i < SUDOKU_SIZE; i++) {
            Cell inRow = cells[cell.getRow()][i];
            Cell inColumn = cells[i][cell.getColumn()];
            Cell inBox = cells[boxRow + i / 3][boxCol + i % 3];
            if ((inRow != cell && inRow.getValue() == cell.getValue())
                    || (inColumn != cell && inColumn.getValue() == cell.getValue())
                    || (inBox != cell && inBox.getValue() == cell.getValue()))
                return true;
        }
        return false;
    }

    /**
     * True when every cell is filled and no value repeats.
     */
    public boolean isCompleted() {
        for (int row = 0; row < SUDOKU_SIZE; row++) {
            for (int col = 0; col < SUDOKU_SIZE; col++) {
                if (cells[row][col].getValue() == 0)
                    return false;
            }
        }
        return validate();
    }
}
