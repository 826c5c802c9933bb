package hoop.hooppremium.smartgames.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import hoop.hooppremium.utils.Constants;

import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.Random;

/**
 * Shows a PuzzleBoard and lets the player slide the tiles beside the gap once it is shuffled.
 */
public class PuzzleBoardView extends View {

    private static final String TAG = "HOOP PuzzleBoardView:";
    /**
     * Milliseconds between the moves that solve() shows.
     */
    private static final int SOLVE_STEP_DELAY = 300;
    /**
     * Boards that A* may take from its queue; past this solve() undoes the moves made instead.
     */
    private static final int MAX_SEARCHED_BOARDS = 50000;

    private PuzzleBoard puzzleBoard;
    /**
     * The boards from the solved picture to the current one, without the loops in between.
     */
    private ArrayList<PuzzleBoard> history = new ArrayList<>();
    private boolean isPlaying = false;
    private Random random = new Random();
    private Handler handler = new Handler();

    public PuzzleBoardView(Context context) {
        super(context);
    }

    /**
     * Cuts the picture into Constants.SmartGames.nTiles x nTiles tiles and shows it solved; the
     * tiles move only after shuffle().
     */
    public void initialize(Bitmap imageBitmap) {
        Constants.SmartGames.isPuzzleSolved = false;
        Constants.SmartGames.isSolveButtonPressed = false;
        handler.removeCallbacksAndMessages(null);
        PuzzleBoard.NUM_TILES = Constants.SmartGames.nTiles;
        // A square board as large as the view; before the first layout, the screen width.
        int width = getWidth();
        if (getHeight() > 0)
            width = Math.min(width, getHeight());
        if (width == 0)
            width = getResources().getDisplayMetrics().widthPixels;
        puzzleBoard = new PuzzleBoard(imageBitmap, width);
        history.clear();
        history.add(puzzleBoard);
        isPlaying = false;
        invalidate();
    }

    /**
     * Makes Constants.SmartGames.nSuffleMoves random moves of the gap, never straight back.
     */
    public void shuffle() {
        Constants.SmartGames.isPuzzleSolved = false;
        Constants.SmartGames.isSolveButtonPressed = false;
        for (int i = 0; i < Constants.SmartGames.nSuffleMoves; i++) {
            ArrayList<PuzzleBoard> neighbours = puzzleBoard.neighbours();
            neighbours.remove(puzzleBoard.getPreviousBoard());
            puzzleBoard = neighbours.get(random.nextInt(neighbours.size()));
            addToHistory(puzzleBoard);
        }
        puzzleBoard.steps = 0;
        puzzleBoard.previousBoard = null;
        isPlaying = true;
        invalidate();
    }

    /**
     * Stops the game and shows, move by move, the way back to the solved picture.
     */
    public void solve() {
        Constants.SmartGames.isSolveButtonPressed = true;
        isPlaying = false;
        if (puzzleBoard == null)
            return;
        final ArrayList<PuzzleBoard> path = findSolution();
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            private int step = 0;

            @Override
            public void run() {
                if (step < path.size()) {
                    puzzleBoard = path.get(step++);
                    addToHistory(puzzleBoard);
                    invalidate();
                    handler.postDelayed(this, SOLVE_STEP_DELAY);
                }
            }
        });
    }

    /**
     * A* from the current board, cheapest PuzzleBoard.priority() first.
     *
     * @return the boards after each move, the last one solved.
     */
    private ArrayList<PuzzleBoard> findSolution() {
        ArrayList<PuzzleBoard> path = new ArrayList<>();
        PuzzleBoard start = new PuzzleBoard(puzzleBoard);
        start.steps = 0;
        start.previousBoard = null;
        PriorityQueue<PuzzleBoard> queue = new PriorityQueue<>(100, new PuzzleBoardComparator());
        queue.add(start);
        for (int searched = 0; !queue.isEmpty() && searched < MAX_SEARCHED_BOARDS; searched++) {
            PuzzleBoard board = queue.poll();
            if (board.resolved()) {
                for (; board.getPreviousBoard() != null; board = board.getPreviousBoard()) {
                    path.add(0, board);
                }
                return path;
            }
            for (PuzzleBoard neighbour : board.neighbours()) {
                // Going straight back is never shorter.
                if (!neighbour.equals(board.getPreviousBoard()))
                    queue.add(neighbour);
            }
        }
        // Too many boards for A*: undoes the shuffle and the player's moves instead.
        Log.v(TAG, "A* stopped after " + MAX_SEARCHED_BOARDS + " boards");
        for (int i = history.size() - 2; i >= 0; i--) {
            path.add(history.get(i));
        }
        return path;
    }

    /**
     * Coming back to an earlier board drops the moves made since.
     */
    private void addToHistory(PuzzleBoard board) {
        for (int i = 0; i < history.size(); i++) {
            if (history.get(i).equals(board)) {
                history.subList(i, history.size()).clear();
                break;
            }
        }
        history.add(board);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (puzzleBoard != null)
            puzzleBoard.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isPlaying)
            return false;
        // A touched tile beside the gap slides into it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            PuzzleBoard board = new PuzzleBoard(puzzleBoard);
            if (board.click(event.getX(), event.getY())) {
                puzzleBoard = board;
                addToHistory(board);
                invalidate();
                if (board.resolved()) {
                    Constants.SmartGames.isPuzzleSolved = true;
                    isPlaying = false;
                }
            }
        }
        return true;
    }
}
