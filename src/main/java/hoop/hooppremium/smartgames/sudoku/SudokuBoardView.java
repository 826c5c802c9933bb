/*
 * Renders a CellCollection as a square grid and records which cell the player last touched; it
 * only reads cells, while values are changed through SudokuGame. setGame must come first: until
 * then cells is null, so drawing does nothing and touches are refused. It registers itself as the
 * collection's change listener, so each value change invalidates the view, and onDraw then
 * repaints everything from the cells: the selection shading first, then the digits, then the grid
 * lines on top. Callers read getSelectedCell to know which cell a new value goes to.
 */
package hoop.hooppremium.smartgames.sudoku;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the 9x9 board and selects the cell the player touches. Givens are black, the player's
 * values blue, repeated values red, and the selected cell is shaded.
 */
public class SudokuBoardView extends View {

    private static final int SIZE = CellCollection.SUDOKU_SIZE;

    private CellCollection cells;
    private Cell selectedCell;

    private Paint linePaint = new Paint();
    private Paint givenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint invalidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint selectedPaint = new Paint();

    public SudokuBoardView(Context context) {
        this(context, null);
    }

    public SudokuBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        linePaint.setColor(Color.BLACK);
        givenPaint.setColor(Color.BLACK);
        valuePaint.setColor(Color.BLUE);
        invalidPaint.setColor(Color.RED);
        selectedPaint.setColor(Color.LTGRAY);
        givenPaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        invalidPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The collection keeps a single listener, so this replaces any listener set earlier; the old
     * selection is dropped because it points into the previous board.
     */
    public void setGame(SudokuGame game) {
        cells = game.getCells();
        selectedCell = null;
        // Redraws whenever a value changes.
        cells.setOnChangeListener(new CellCollection.OnChangeListener() {
            @Override
            public void onChange() {
                invalidate();
            }
        });
        invalidate();
    }

    public Cell getSelectedCell() {
        return selectedCell;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The board is square, as large as the space allows.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // An UNSPECIFIED height carries no usable bound, so the width alone sets the side;
        // otherwise the smaller side keeps the square inside both, e.g. 1080 wide by 900 high
        // gives a 900 by 900 board.
        int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cells == null)
            return;
        // Float division spreads any rounding over all cells: a 905-pixel board gives cells of
        // about 100.56 pixels, so the last line still lands on the edge.
        float cellWidth = (float) getWidth() / SIZE;
        float cellHeight = (float) getHeight() / SIZE;

        // The shading is painted before the digits and lines so it never covers them.
        if (selectedCell != null)
            canvas.drawRect(selectedCell.getColumn() * cellWidth, selectedCell.getRow() * cellHeight,
                    (selectedCell.getColumn() + 1) * cellWidth, (selectedCell.getRow() + 1) * cellHeight, selectedPaint);

        // Text size follows the cell height on every draw, so a resized view needs no extra work.
        givenPaint.setTextSize(cellHeight * 0.7f);
        valuePaint.setTextSize(cellHeight * 0.7f);
        invalidPaint.setTextSize(cellHeight * 0.7f);
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                Cell cell = cells.getCell(row, col);
                if (cell.getValue() != 0) {
                    // Red is checked first, so a given that clashes with a player's value is shown
                    // red as well.
                    Paint paint = !cell.isValid() ? invalidPaint : cell.isEditable() ? valuePaint : givenPaint;
                    // x is the cell centre, which CENTER alignment needs; y is the text baseline
                    // at three quarters of the cell, which roughly centres digits of 0.7 cell
                    // height.
                    canvas.drawText(String.valueOf(cell.getValue()), (col + 0.5f) * cellWidth, (row + 0.75f) * cellHeight, paint);
                }
            }
        }

        // Grid lines, thicker around each 3x3 box.
        for (int i = 0; i <= SIZE; i++) {
            linePaint.setStrokeWidth(i % 3 == 0 ? 4 : 1);
            canvas.drawLine(i * cellWidth, 0, i * cellWidth, getHeight(), linePaint);
            canvas.drawLine(0, i * cellHeight, getWidth(), i * cellHeight, linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a board there is nothing to select, and a zero width or height would make the
        // scaling below meaningless; returning false leaves the touch to other views.
        if (cells == null || getWidth() == 0 || getHeight() == 0)
            return false;
        // Selects the cell under the finger.
        int col = (int) (event.getX() * SIZE / getWidth());
        // Scaling by SIZE over the view size maps a point to a cell: on a 900-pixel board x = 450
        // gives 4.5, cast to column 4. Points past the right or bottom edge give 9 or more and are
        // ignored below.
        int row = (int) (event.getY() * SIZE / getHeight());
        if (row >= 0 && row < SIZE && col >= 0 && col < SIZE) {
            selectedCell = cells.getCell(row, col);
            invalidate();
        }
        // Every touch event, moves included, reselects; returning true keeps the gesture's later
        // events coming to this view.
        return true;
    }
}
