package hoop.hooppremium.smartgames.sudoku;

/**
 * A sudoku being played: it takes the player's values and tells the listener once the board is
 * full and breaks no rule.
 */
public class SudokuGame {

    private CellCollection cells;
    private boolean isPlaying = false;
    private OnPuzzleSolvedListener onPuzzleSolvedListener;

    public interface OnPuzzleSolvedListener {
        void onPuzzleSolved();
    }

    public void setCells(CellCollection cells) {
        this.cells = cells;
    }

    public CellCollection getCells() {
        return cells;
    }

    public void start() {
        isPlaying = true;
    }

    public void setOnPuzzleSolvedListener(OnPuzzleSolvedListener listener) {
        onPuzzleSolvedListener = listener;
    }

    /**
     * Sets a value from 1 to 9, or clears the cell with 0. A null cell (nothing selected), a given
     * or a finished game leaves the board as it is.
     */
    public void setCellValue(Cell cell, int value) {
        if (cell == null || !cell.isEditable() || !isPlaying)
            return;
        cells.setValue(cell, value);
        if (cells.isCompleted()) {
            isPlaying = false;
            if (onPuzzleSolvedListener != null)
                onPuzzleSolvedListener.onPuzzleSolved();
        }
    }
}
