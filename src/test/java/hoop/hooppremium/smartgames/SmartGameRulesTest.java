/*
 * Checks the rules of three games against independent reference checkers. These are a backtracking
 * Sudoku solver that counts solutions, a straight-line word finder for the word search, and a
 * breadth-first solver for the 3x3 sliding puzzle. The Sudoku and word-search tests call the game
 * classes directly. The puzzle test drives PuzzleBoardView with synthetic touches and reads its
 * private board by reflection. Settings and results live in static fields of Constants.SmartGames,
 * so that test sets them before initializing and reads them afterwards.
 */
package hoop.hooppremium.smartgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import hoop.hooppremium.smartgames.puzzle.PuzzleBoard;
import hoop.hooppremium.smartgames.puzzle.PuzzleBoardView;
import hoop.hooppremium.smartgames.sudoku.Cell;
import hoop.hooppremium.smartgames.sudoku.CellCollection;
import hoop.hooppremium.smartgames.sudoku.PredefinedSudokus;
import hoop.hooppremium.smartgames.sudoku.SudokuGame;
import hoop.hooppremium.smartgames.wordsearch.Grid;
import hoop.hooppremium.smartgames.wordsearch.WordSearchConfig;
import hoop.hooppremium.smartgames.wordsearch.WordSearchGenerator;
import hoop.hooppremium.utils.Constants;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartGameRulesTest {

    @SuppressWarnings("unchecked")
    static <T> T field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0. The event is recycled after dispatch
        // because obtain draws it from a pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // Backtracking: the number of solutions (stopping at 2), the first one left in grid
    static int countSolutions(int[] grid, int[] first) {
        int empty = -1;
        // Picks the first empty cell, value 0, in row-major order.
        for (int i = 0; i < 81 && empty < 0; i++) if (grid[i] == 0) empty = i;
        if (empty < 0) {
            // Keeps only the first complete grid, using first[0] == 0 to mean "not yet filled"; a
            // solved grid never holds 0 there.
            if (first[0] == 0) System.arraycopy(grid, 0, first, 0, 81);
            return 1;
        }
        int count = 0;
        // Stops trying values at two solutions, since callers only need to tell none, exactly one
        // or several apart.
        for (int v = 1; v <= 9 && count < 2; v++) {
            boolean free = true;
            for (int k = 0; k < 9; k++) {
                int r = empty / 9, c = empty % 9;
                // One k scans row r, column c and the 3x3 box together. For the box, the row is
                // r/3*3 + k/3 and the column is c/3*3 + k%3. For example, empty cell 40 (r 4, c 4)
                // with k = 5 checks box cell (4, 5), index 41.
                if (grid[r * 9 + k] == v || grid[k * 9 + c] == v || grid[(r / 3 * 3 + k / 3) * 9 + c / 3 * 3 + k % 3] == v) free = false;
            }
            if (free) {
                grid[empty] = v;
                count += countSolutions(grid, first);
                // Undoing the trial value leaves the grid as it was when the call returns.
                grid[empty] = 0;
            }
        }
        return count;
    }

    static int[] solve(CellCollection cells) {
        int[] grid = new int[81];
        // Copies the givens and any values already set; empty cells read as 0.
        for (int i = 0; i < 81; i++) grid[i] = cells.getCell(i / 9, i % 9).getValue();
        int[] solution = new int[81];
        // The solution array receives the first solution found.
        assertTrue(countSolutions(grid, solution) > 0);
        return solution;
    }

    // The first and last position of a word in the letters, read across, down or diagonally
    static int[] find(char[] matrix, int cols, String word) {
        // Letters are stored row-major, and the row count comes from the length, so the length
        // must be a multiple of cols.
        int rows = matrix.length / cols;
        // The directions are right, down, down-right and up-right. Reversed readings are not
        // searched, so every placed word must read forward along one of these.
        int[][] directions = {{0, 1}, {1, 0}, {1, 1}, {-1, 1}};
        for (int start = 0; start < matrix.length; start++) {
            for (int[] d : directions) {
                int r = start / cols, c = start % cols, i = 0;
                // Walks while still inside the grid and matching letters; i reaches the word
                // length only on a full match.
                for (; i < word.length() && r >= 0 && r < rows && c >= 0 && c < cols && matrix[r * cols + c] == word.charAt(i); i++) {
                    r += d[0];
                    c += d[1];
                }
                // Returns the start index and the index one step back from where the walk ended.
                // For example, a 4-letter word starting at 0 and going right on 8 columns ends at
                // index 3.
                if (i == word.length()) return new int[]{start, (r - d[0]) * cols + c - d[1]};
            }
        }
        throw new AssertionError(word + " is not in the grid");
    }

    @Test
    public void predefinedSudokusHaveOneSolutionAndFewerGivensByLevel() throws Exception {
        Field field = PredefinedSudokus.class.getDeclaredField("SUDOKUS");
        field.setAccessible(true);
        // Reads a static field, so the receiver is null. Five difficulty levels are expected.
        String[][] levels = (String[][]) field.get(null);
        assertEquals(5, levels.length);
        int fewestBefore = 81;
        for (String[] level : levels) {
            int most = 0, fewest = 81;
            for (String puzzle : level) {
                int[] grid = new int[81];
                int givens = 0;
                for (int i = 0; i < 81; i++) {
                    // Each character is a digit, and 0 marks an empty cell.
                    grid[i] = puzzle.charAt(i) - '0';
                    if (grid[i] != 0) givens++;
                }
                assertEquals(1, countSolutions(grid, new int[81]));
                most = Math.max(most, givens);
                fewest = Math.min(fewest, givens);
            }
            // Each level's most givens must be below the previous level's fewest, so the ranges
            // never overlap. For example, if one level has 30 to 35 givens, every later level has
            // under 30.
            assertTrue(most < fewestBefore);
            fewestBefore = fewest;
        }
    }

    @Test
    public void sudokuKeepsTheRulesAndTellsTheSolveOnce() {
        // Solves the grid from the untouched starting cells, before the game changes any of them.
        CellCollection cells = CellCollection.deserialize(PredefinedSudokus.getSudoku(0));
        int[] solution = solve(cells);
        SudokuGame game = new SudokuGame();
        game.setCells(cells);
        game.start();
        final int[] solved = {0};
        game.setOnPuzzleSolvedListener(new SudokuGame.OnPuzzleSolvedListener() {
            @Override
            public void onPuzzleSolved() {
                solved[0]++;
            }
        });
        // Passing a null cell must not throw.
        game.setCellValue(null, 5);

        // After this loop, given is the last fixed cell and last is the last editable cell, in
        // row-major order.
        Cell given = null, last = null;
        for (int i = 0; i < 81; i++) {
            Cell cell = cells.getCell(i / 9, i % 9);
            if (!cell.isEditable()) given = cell;
            else last = cell;
        }
        // v % 9 + 1 always differs from v (9 becomes 1), yet the given cell must keep its solution
        // value.
        game.setCellValue(given, given.getValue() % 9 + 1);
        assertEquals(solution[given.getRow() * 9 + given.getColumn()], given.getValue());

        // Full but with a value repeated in its row: not solved
        int lastIndex = last.getRow() * 9 + last.getColumn();
        // Fills every editable cell before last with its solution value.
        for (int i = 0; i < lastIndex; i++) {
            Cell cell = cells.getCell(i / 9, i % 9);
            if (cell.isEditable()) game.setCellValue(cell, solution[i]);
        }
        // The wrong digit, again solution % 9 + 1, fills the grid, so the listener is tested on a
        // full but invalid board.
        game.setCellValue(last, solution[lastIndex] % 9 + 1);
        assertFalse(last.isValid());
        assertEquals(0, solved[0]);

        // With the correct digit, the solve is reported exactly once.
        game.setCellValue(last, solution[lastIndex]);
        assertTrue(last.isValid());
        assertEquals(1, solved[0]);
        // Clearing a cell after the solve is refused, and the listener does not fire again.
        game.setCellValue(last, 0);
        assertEquals(solution[lastIndex], last.getValue());
        assertEquals(1, solved[0]);
    }

    @Test
    public void wordSearchPlacesEachWordOnceInAStraightLine() {
        List<String> words = Arrays.asList("CASA", "PERRO", "CASA", "NORD OUEST", "JUSQU'A", "CARRETERAS",
                "NIÑO", "SOL", "MAR", "LUNA", "GATO", "PAN", "FLOR", "AGUA");
        // Generation is random, so the checks are repeated over 20 grids.
        for (int n = 0; n < 20; n++) {
            // Of the 14 candidates, dropping the second CASA and the three excluded entries leaves
            // ten, more than the eight placed.
            Grid grid = new WordSearchGenerator(new WordSearchConfig("EXPERT", 8, 8, words)).generate();
            List<String> placed = grid.getWordList();
            char[] matrix = grid.toMatrix();
            // One word a row at most; no repeats, spaces, apostrophes or words longer than the grid
            assertEquals(8, placed.size());
            assertEquals(8, new HashSet<>(placed).size());
            assertFalse(placed.contains("NORD OUEST") || placed.contains("JUSQU'A") || placed.contains("CARRETERAS"));
            for (String word : placed) find(matrix, 8, word);
            assertEquals(64, matrix.length);
            // Every cell must hold a letter, so the unused cells are filled as well;
            // Character.isLetter also accepts Ñ.
            for (char letter : matrix) assertTrue(Character.isLetter(letter));
        }
    }

    // Moves from the board to the solved one, by breadth-first search
    static int shortest(PuzzleBoard board) {
        StringBuilder start = new StringBuilder();
        // Encodes the board as 9 characters: tile n as 'a' + n, and the gap as '.'. The goal
        // string "abcdefgh." means tiles 0 to 7 in order with the gap last.
        for (int i = 0; i < 9; i++) start.append(board.tiles.get(i) == null ? '.' : (char) ('a' + board.tiles.get(i).getNumber()));
        HashMap<String, Integer> moves = new HashMap<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        moves.put(start.toString(), 0);
        queue.add(start.toString());
        // Breadth-first search gives each board its fewest moves the first time it is seen, so the
        // loop can stop once the goal has a count.
        while (!moves.containsKey("abcdefgh.")) {
            String s = queue.poll();
            int gap = s.indexOf('.');
            // Lists the gap's neighbours: up, down, and left or right unless that crosses a row
            // edge, with -1 marking a blocked side. For example, gap 3 (row 1, column 0) gives 0,
            // 6, -1 and 4.
            for (int next : new int[]{gap - 3, gap + 3, gap % 3 > 0 ? gap - 1 : -1, gap % 3 < 2 ? gap + 1 : -1}) {
                if (next < 0 || next > 8) continue;
                char[] c = s.toCharArray();
                // Slides the neighbouring tile into the gap.
                c[gap] = c[next];
                c[next] = '.';
                String t = new String(c);
                if (!moves.containsKey(t)) {
                    moves.put(t, moves.get(s) + 1);
                    queue.add(t);
                }
            }
        }
        return moves.get("abcdefgh.");
    }

    @Test
    public void puzzleSlidesTilesBesideTheGapAndSolvesTheShortestWay() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PuzzleBoardView view = new PuzzleBoardView(activity);
        // The 300 px board has 3 x 3 tiles of 100 px, so a tile's centre is at x = column * 100 +
        // 50, y = row * 100 + 50.
        view.layout(0, 0, 300, 300);
        Constants.SmartGames.nTiles = 3;
        Constants.SmartGames.nSuffleMoves = 21;
        // These static settings carry over between tests, so the move counter is reset to 0 here.
        Constants.SmartGames.nMovements = 0;
        // A 300 px picture on a 234 px board is scaled, by float rounding, to 234 x 233 px
        PuzzleBoardView small = new PuzzleBoardView(activity);
        small.layout(0, 0, 234, 234);
        small.initialize(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        view.initialize(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        // Still until shuffled: tile 5 is beside the gap
        touch(view, MotionEvent.ACTION_DOWN, 250, 150);
        assertTrue(((PuzzleBoard) field(view, "puzzleBoard")).resolved());

        view.shuffle();
        PuzzleBoard board = field(view, "puzzleBoard");
        assertFalse(board.resolved());
        int gap = board.tiles.indexOf(null);
        // For every gap from 0 to 8, (gap + 4) % 9 is never beside it in the same row and never
        // directly above or below it. For example, gap 4 gives 8, a diagonal, and gap 5 gives 0.
        int far = (gap + 4) % 9;
        // Takes the left neighbour, or the right one when the gap is in column 0, so it is always
        // in the gap's row.
        int near = gap % 3 > 0 ? gap - 1 : gap + 1;
        touch(view, MotionEvent.ACTION_DOWN, far % 3 * 100 + 50, far / 3 * 100 + 50);
        assertEquals(0, Constants.SmartGames.nMovements);
        touch(view, MotionEvent.ACTION_DOWN, near % 3 * 100 + 50, near / 3 * 100 + 50);
        // A move leaves a different PuzzleBoard in the view, since the old board still shows the
        // tile at near. So the field is read again.
        PuzzleBoard moved = field(view, "puzzleBoard");
        assertEquals(1, Constants.SmartGames.nMovements);
        assertEquals(board.tiles.get(near), moved.tiles.get(gap));
        assertEquals(null, moved.tiles.get(near));

        view.shuffle();
        // Measures the shortest solution from the shuffled board before solve() starts changing
        // it.
        int moves = shortest((PuzzleBoard) field(view, "puzzleBoard"));
        view.solve();
        assertTrue(Constants.SmartGames.isSolveButtonPressed);
        // shown counts the first idle plus each 300 ms step until the board is resolved. Matching
        // the search distance means one move per step along a shortest path.
        shadowOf(Looper.getMainLooper()).idle();
        int shown = 1;
        for (; shown < 100 && !((PuzzleBoard) field(view, "puzzleBoard")).resolved(); shown++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(moves, shown);
        // A puzzle finished through solve() does not set isPuzzleSolved.
        assertFalse(Constants.SmartGames.isPuzzleSolved);
    }
}
