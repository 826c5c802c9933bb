package hoop.hooppremium.smartgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import hoop.hooppremium.GamesMenu;
import hoop.hooppremium.R;
import hoop.hooppremium.smartgames.puzzle.PuzzleActivity;
import hoop.hooppremium.smartgames.puzzle.PuzzleBoard;
import hoop.hooppremium.smartgames.puzzle.PuzzleBoardView;
import hoop.hooppremium.smartgames.sudoku.CellCollection;
import hoop.hooppremium.smartgames.sudoku.SudokuBoardView;
import hoop.hooppremium.smartgames.sudoku.SudokuGame;
import hoop.hooppremium.smartgames.wordsearch.WordSearchView;
import hoop.hooppremium.utils.Constants;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartGamesTest {

    // Starts the game that a GamesMenu button opens, as GamesMenu starts it
    static <T extends Activity> T open(int buttonId, Class<T> game) {
        GamesMenu menu = Robolectric.buildActivity(GamesMenu.class).setup().get();
        menu.findViewById(buttonId).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(game.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(game, intent).setup().get();
    }

    // Pages through the instructions, then starts the game with the default settings
    static void startWithDefaults(Activity game) {
        for (int i = 0; i < 5 && !game.findViewById(R.id.buttonStart).isEnabled(); i++)
            game.findViewById(R.id.buttonNextPage).performClick();
        game.findViewById(R.id.buttonStart).performClick();
        game.findViewById(R.id.buttonStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The game timers repost themselves at once, so they are run one task at a time
    static void runUntilEndScreen(Activity game) {
        for (int i = 0; i < 200 && game.findViewById(R.id.buttonEndExit) == null; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertNotNull(game.findViewById(R.id.buttonEndExit));
    }

    @Test
    public void pairsAndMastermindOpenFromGamesMenu() {
        assertNotNull(open(R.id.buttonSG4, PairsGame.class).findViewById(R.id.pager));
        assertNotNull(open(R.id.buttonSG5, MastermindGame.class).findViewById(R.id.pager));
    }

    @Test
    public void sudokuIsPlayedToTheEndScreen() throws Exception {
        SudokuActivity game = open(R.id.buttonSG2, SudokuActivity.class);
        startWithDefaults(game);
        SudokuBoardView board = (SudokuBoardView) game.findViewById(R.id.sudoku_board);
        CellCollection cells = ((SudokuGame) SmartGameRulesTest.field(game, "mSudokuGame")).getCells();
        int[] solution = SmartGameRulesTest.solve(cells);
        int[] digits = {R.id.b0, R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8, R.id.b9};
        float cell = board.getWidth() / 9f;
        for (int i = 0; i < 81; i++) {
            if (cells.getCell(i / 9, i % 9).getValue() == 0) {
                SmartGameRulesTest.touch(board, MotionEvent.ACTION_DOWN, (i % 9 + 0.5f) * cell, (i / 9 + 0.5f) * cell);
                game.findViewById(digits[solution[i]]).performClick();
            }
        }
        assertNotNull(game.findViewById(R.id.buttonEndExit));
    }

    @Test
    public void wordSearchIsPlayedToTheEndScreen() throws Exception {
        WordSearchGame game = open(R.id.buttonSG3, WordSearchGame.class);
        startWithDefaults(game);
        WordSearchView grid = (WordSearchView) game.findViewById(R.id.gv);
        char[] matrix = SmartGameRulesTest.field(game, "matrix");
        int cols = SmartGameRulesTest.field(game, "cols");
        Map<String, String> words = SmartGameRulesTest.field(game, "map");
        assertFalse(words.isEmpty());
        for (String word : new ArrayList<>(words.keySet())) {
            int[] ends = SmartGameRulesTest.find(matrix, cols, word);
            View first = grid.getChildAt(ends[0]);
            View last = grid.getChildAt(ends[1]);
            SmartGameRulesTest.touch(grid, MotionEvent.ACTION_DOWN, first.getX() + first.getWidth() / 2, first.getY() + first.getHeight() / 2);
            SmartGameRulesTest.touch(grid, MotionEvent.ACTION_MOVE, last.getX() + last.getWidth() / 2, last.getY() + last.getHeight() / 2);
            SmartGameRulesTest.touch(grid, MotionEvent.ACTION_UP, last.getX() + last.getWidth() / 2, last.getY() + last.getHeight() / 2);
        }
        assertTrue(words.isEmpty());
        runUntilEndScreen(game);
    }

    // Shows the picture and runs the 5 s countdown that shuffles it
    static PuzzleBoardView shufflePuzzle(PuzzleActivity game) throws Exception {
        Button buttonView = (Button) game.findViewById(R.id.buttonView);
        buttonView.performClick();
        String solve = game.getString(R.string.smart_game1_solve);
        for (int i = 0; i < 200 && !buttonView.getText().toString().equals(solve); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(solve, buttonView.getText().toString());
        return SmartGameRulesTest.field(game, "boardView");
    }

    @Test
    public void puzzleIsPlayedToTheEndScreen() throws Exception {
        PuzzleActivity game = open(R.id.buttonSG1, PuzzleActivity.class);
        startWithDefaults(game);
        PuzzleBoardView view = shufflePuzzle(game);
        // Slides back, tile by tile, through the boards since the picture was whole
        List<PuzzleBoard> history = SmartGameRulesTest.field(view, "history");
        int side = Math.min(view.getWidth(), view.getHeight()) / PuzzleBoard.NUM_TILES;
        for (int i = 0; i < 100 && history.size() > 1; i++) {
            int slot = history.get(history.size() - 2).tiles.indexOf(null);
            SmartGameRulesTest.touch(view, MotionEvent.ACTION_DOWN, (slot % PuzzleBoard.NUM_TILES + 0.5f) * side, (slot / PuzzleBoard.NUM_TILES + 0.5f) * side);
        }
        assertTrue(Constants.SmartGames.isPuzzleSolved);
        runUntilEndScreen(game);
    }

    @Test
    public void puzzleSolveButtonShowsTheSolutionAndEndsUnsolved() throws Exception {
        PuzzleActivity game = open(R.id.buttonSG1, PuzzleActivity.class);
        startWithDefaults(game);
        PuzzleBoardView view = shufflePuzzle(game);
        // solve() plays the way back; the end screen comes 10 s after the press
        game.findViewById(R.id.buttonView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(((PuzzleBoard) SmartGameRulesTest.field(view, "puzzleBoard")).resolved());
        assertTrue(Constants.SmartGames.isSolveButtonPressed);
        assertFalse(Constants.SmartGames.isPuzzleSolved);
        assertNotNull(game.findViewById(R.id.buttonEndExit));
    }
}
