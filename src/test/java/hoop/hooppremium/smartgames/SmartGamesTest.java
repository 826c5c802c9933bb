/*
 * Drives the smart games under Robolectric as a player would, from a GamesMenu button or a
 * scheduled intent, through the instructions, to the end screen, then checks the Preferences
 * records and the CSV rows stored under HOOP/cognitive. The helpers open a game, page past its
 * instructions, and step the main looper one task at a time. They read private fields through
 * SmartGameRulesTest.field (solution cells, word map, tile history, secret code) so every move is
 * chosen on purpose rather than at random. Constants.SmartGames holds static flags that the games
 * and these tests both read and set.
 */
package hoop.hooppremium.smartgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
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
import hoop.hooppremium.utils.Preferences;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SmartGamesTest {

    /**
     * Runs before every test, because rows() reads the games' result files from external storage.
     */
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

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
        // Pages only while Start is disabled, up to five times, so an instruction set that is
        // already finished is not skipped past.
        for (int i = 0; i < 5 && !game.findViewById(R.id.buttonStart).isEnabled(); i++)
            game.findViewById(R.id.buttonNextPage).performClick();
        // The first press leaves the instructions for the settings page and the second starts with
        // its defaults; scheduled games skip the settings, so scheduledController presses only
        // once.
        game.findViewById(R.id.buttonStart).performClick();
        game.findViewById(R.id.buttonStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The game timers repost themselves at once, so they are run one task at a time
    static void runUntilEndScreen(Activity game) {
        // A plain idle() would never return while a timer reposts itself; the cap of 200 tasks
        // makes a missing end screen fail the assertion below instead of hanging.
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
        // The solver works from the live cell collection, so it sees exactly the givens of this
        // board.
        CellCollection cells = ((SudokuGame) SmartGameRulesTest.field(game, "mSudokuGame")).getCells();
        int[] solution = SmartGameRulesTest.solve(cells);
        int[] digits = {R.id.b0, R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8, R.id.b9};
        // Each cell is a ninth of the board's width; touching its centre selects it. For example,
        // i = 10 is row 1, column 1, so the touch lands at (1.5 * cell, 1.5 * cell).
        float cell = board.getWidth() / 9f;
        for (int i = 0; i < 81; i++) {
            if (cells.getCell(i / 9, i % 9).getValue() == 0) {
                SmartGameRulesTest.touch(board, MotionEvent.ACTION_DOWN, (i % 9 + 0.5f) * cell, (i / 9 + 0.5f) * cell);
                // The digit buttons are indexed by value, so solution[i] picks the button for that
                // cell's digit.
                game.findViewById(digits[solution[i]]).performClick();
            }
        }
        // The end screen appears straight after the last digit, without running the looper.
        assertNotNull(game.findViewById(R.id.buttonEndExit));
        // Zero, because the test never advances the clock between start and finish.
        assertEquals(0f, new Preferences(game).getLastTimeResultSG2Level1(), 0);
        // Back on the end screen stores nothing more
        game.onBackPressed();
        assertEquals(1, rows("SG2").size());
    }

    @Test
    public void wordSearchIsPlayedToTheEndScreen() throws Exception {
        WordSearchGame game = open(R.id.buttonSG3, WordSearchGame.class);
        startWithDefaults(game);
        Map<String, String> words = SmartGameRulesTest.field(game, "map");
        assertFalse(words.isEmpty());
        // Iterates over a copy, because each successful swipe removes its word from the live map.
        for (String word : new ArrayList<>(words.keySet()))
            swipe(game, word);
        assertTrue(words.isEmpty());
        runUntilEndScreen(game);
        assertEquals(0f, new Preferences(game).getLastTimeResultSG3Level1(), 0);
        game.onBackPressed();
        assertEquals(1, rows("SG3").size());
    }

    // Draws a finger over the word, from its first letter to its last
    static void swipe(WordSearchGame game, String word) throws Exception {
        WordSearchView grid = (WordSearchView) game.findViewById(R.id.gv);
        // Index positions in the letter matrix are used directly as child indexes of the grid, so
        // both follow the same order.
        char[] matrix = SmartGameRulesTest.field(game, "matrix");
        int cols = SmartGameRulesTest.field(game, "cols");
        int[] ends = SmartGameRulesTest.find(matrix, cols, word);
        View first = grid.getChildAt(ends[0]);
        View last = grid.getChildAt(ends[1]);
        // Coordinates are view centres relative to the grid, which is the view that receives the
        // events.
        SmartGameRulesTest.touch(grid, MotionEvent.ACTION_DOWN, first.getX() + first.getWidth() / 2, first.getY() + first.getHeight() / 2);
        SmartGameRulesTest.touch(grid, MotionEvent.ACTION_MOVE, last.getX() + last.getWidth() / 2, last.getY() + last.getHeight() / 2);
        SmartGameRulesTest.touch(grid, MotionEvent.ACTION_UP, last.getX() + last.getWidth() / 2, last.getY() + last.getHeight() / 2);
    }

    // Shows the picture and runs the 5 s countdown that shuffles it
    static PuzzleBoardView shufflePuzzle(PuzzleActivity game) throws Exception {
        Button buttonView = (Button) game.findViewById(R.id.buttonView);
        buttonView.performClick();
        String solve = game.getString(R.string.smart_game1_solve);
        // Runs tasks until the button text turns into the solve label, which marks the end of the
        // countdown.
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
        // Tiles are square, sized from the shorter side; if NUM_TILES were 3, slot 5 would be
        // touched at column 2, row 1.
        int side = Math.min(view.getWidth(), view.getHeight()) / PuzzleBoard.NUM_TILES;
        for (int i = 0; i < 100 && history.size() > 1; i++) {
            // The empty slot of the board before the last one is where the tile that last moved
            // now sits; touching it slides that tile back and undoes one move.
            int slot = history.get(history.size() - 2).tiles.indexOf(null);
            SmartGameRulesTest.touch(view, MotionEvent.ACTION_DOWN, (slot % PuzzleBoard.NUM_TILES + 0.5f) * side, (slot / PuzzleBoard.NUM_TILES + 0.5f) * side);
        }
        assertTrue(Constants.SmartGames.isPuzzleSolved);
        runUntilEndScreen(game);
        // The stored move count is the one the game counted while it was played.
        assertEquals(Constants.SmartGames.nMovements, new Preferences(game).getLastMoveResultSG1Level1(), 0);
        game.onBackPressed();
        assertEquals(1, rows("SG1").size());
    }

    @Test
    public void puzzleSolveButtonShowsTheSolutionAndEndsUnsolved() throws Exception {
        PuzzleActivity game = open(R.id.buttonSG1, PuzzleActivity.class);
        startWithDefaults(game);
        PuzzleBoardView view = shufflePuzzle(game);
        // solve() plays the way back; the end screen comes 10 s after the press
        game.findViewById(R.id.buttonView).performClick();
        // Sixteen seconds of virtual time cover the replay as well as the delay before the end
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(((PuzzleBoard) SmartGameRulesTest.field(view, "puzzleBoard")).resolved());
        assertTrue(Constants.SmartGames.isSolveButtonPressed);
        // A board solved by the button must not count as solved by the player.
        assertFalse(Constants.SmartGames.isPuzzleSolved);
        assertNotNull(game.findViewById(R.id.buttonEndExit));
    }

    // The data rows of the CSV files under HOOP/cognitive, oldest first, each file named with the game's code
    static List<String> rows(String code) throws Exception {
        List<String> rows = new ArrayList<>();
        File[] files = new File(Environment.getExternalStorageDirectory(), "HOOP/cognitive").listFiles();
        // Sorting by name is what orders the files oldest first.
        Arrays.sort(files);
        for (File file : files) {
            // Every file in the folder must belong to this game, so a stray row from another game
            // fails here.
            assertTrue(file.getName().startsWith(code + "_"));
            List<String> lines = Files.readAllLines(file.toPath());
            assertTrue(lines.get(0).startsWith("Timestamp"));
            // The first line of each file is its header and is skipped.
            rows.addAll(lines.subList(1, lines.size()));
        }
        return rows;
    }

    // One mismatched pair, then every pair matched
    static void playPairs(PairsGame game) throws Exception {
        int[] images = SmartGameRulesTest.field(game, "game_images");
        int[] ids = SmartGameRulesTest.field(game, "buttons_id");
        int first = SmartGameRulesTest.field(game, "startIndex");
        // Finds the first card whose image differs from card 0, so the first two taps are a
        // guaranteed mismatch.
        int other = 1;
        while (images[other] == images[0]) other++;
        tapCard(game, ids[first]);
        tapCard(game, ids[first + other]);
        boolean[] matched = new boolean[images.length];
        for (int i = 0; i < images.length; i++) {
            // Pairs each unmatched card with the next card that has the same image; marking both
            // stops j from being used again. For images {A, B, A, B}, the mismatch taps 0 and 1,
            // then the pairs 0 and 2, and 1 and 3.
            for (int j = i + 1; j < images.length && !matched[i]; j++) {
                if (images[j] == images[i]) {
                    matched[i] = matched[j] = true;
                    // Button ids begin at startIndex, so image i belongs to ids[first + i].
                    tapCard(game, ids[first + i]);
                    tapCard(game, ids[first + j]);
                }
            }
        }
    }

    static void tapCard(Activity game, int id) {
        // A card that is already hidden or removed fails here instead of being clicked silently.
        assertEquals(View.VISIBLE, game.findViewById(id).getVisibility());
        game.findViewById(id).performClick();
    }

    @Test
    public void pairsIsPlayedToTheEndScreen() throws Exception {
        PairsGame game = open(R.id.buttonSG4, PairsGame.class);
        startWithDefaults(game);
        playPairs(game);
        assertNotNull(game.findViewById(R.id.buttonEndExit));
        // Pairs keeps its own SG4 records, flag and file name; Sudoku's SG2 ones stay untouched
        Preferences preferences = new Preferences(game);
        assertTrue(preferences.getInstructionsSG4Viewed());
        assertFalse(preferences.getInstructionsSG2Viewed());
        // The default best value for a game never played shows that Sudoku's records were not
        // written.
        assertEquals(1000000f, preferences.getBestMoveResultSG2Level1(), 0);
        // One mismatch plus four matched pairs gives five moves.
        assertEquals(5f, preferences.getBestMoveResultSG4Level1(), 0);
        assertEquals(5f, preferences.getLastMoveResultSG4Level1(), 0);
        assertEquals(0f, preferences.getLastTimeResultSG4Level1(), 0);
        // Back on the end screen stores no second, unsolved row
        game.onBackPressed();
        List<String> rows = rows("SG4");
        assertEquals(1, rows.size());
        // The row carries the same four pairs, five moves and zero seconds as the preferences.
        assertTrue(rows.get(0).endsWith(", 0, 4, 5, 0, false, true, false"));
    }

    // Presses the colours of a guess by their drawables, then Check
    static void guess(MastermindGame game, int... colours) throws Exception {
        int[] palette = SmartGameRulesTest.field(game, "game_colors");
        int[] buttons = SmartGameRulesTest.field(game, "colors_array");
        for (int colour : colours) {
            // Taps every palette button whose drawable is the wanted colour.
            for (int i = 0; i < palette.length; i++) {
                if (palette[i] == colour) tapCard(game, buttons[i]);
            }
        }
        game.findViewById(R.id.btnCheck).performClick();
    }

    static int[] wrongGuess(MastermindGame game) throws Exception {
        int[] code = SmartGameRulesTest.field(game, "code");
        int[] palette = SmartGameRulesTest.field(game, "game_colors");
        // Takes any colour other than the code's first one, so the first peg, and with it the
        // whole guess, is always wrong. If palette[0] is the code's first colour, palette[1] is
        // used.
        int wrong = palette[palette[0] == code[0] ? 1 : 0];
        return new int[]{wrong, wrong, wrong, wrong};
    }

    static String trialsLeft(Activity game) {
        return ((TextView) game.findViewById(R.id.tvNMoves)).getText().toString();
    }

    @Test
    public void mastermindIsLostThenWonAfterARepeat() throws Exception {
        // A puzzle solved before leaves its flag set; Mastermind must not read it
        Constants.SmartGames.isPuzzleSolved = true;
        MastermindGame game = open(R.id.buttonSG5, MastermindGame.class);
        startWithDefaults(game);
        for (int i = 1; i <= 10; i++) {
            guess(game, wrongGuess(game));
            // The counter counts down, showing 9 after the first wrong guess and 0 after the
            // tenth.
            assertEquals(String.valueOf(10 - i), trialsLeft(game));
            // Lets the feedback posted by the check run before the next guess.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        runUntilEndScreen(game);
        // A lost game leaves the best move record at its default.
        assertEquals(1000000f, new Preferences(game).getBestMoveResultSG5Level1(), 0);

        // Repeat: the settings again, then the code broken at the third guess after 65 s
        game.findViewById(R.id.buttonNewOrNextTest).performClick();
        game.findViewById(R.id.buttonStart).performClick();
        guess(game, wrongGuess(game));
        guess(game, wrongGuess(game));
        // Moves the virtual clock forward; the tasks run below let the game's timer read the new
        // time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        guess(game, (int[]) SmartGameRulesTest.field(game, "code"));
        assertNotNull(game.findViewById(R.id.buttonEndExit));
        Preferences preferences = new Preferences(game);
        assertEquals(4f, preferences.getBestMoveResultSG5Level1(), 0);
        assertEquals(65f, preferences.getBestTimeResultSG5Level1(), 0);
        assertEquals(4f, preferences.getLastMoveResultSG5Level1(), 0);
        assertEquals(65f, preferences.getLastTimeResultSG5Level1(), 0);
        game.onBackPressed();
        // One row per game, the first not written again with the second nor on back
        List<String> rows = rows("SG5");
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).endsWith(", 0, 4, 11, 0, false, false, false"));
        assertTrue(rows.get(1).endsWith(", 0, 4, 4, 65, false, true, false"));
    }

    @Test
    public void scheduledPairsAndMastermindStartWithTheSettingsDefaults() throws Exception {
        PairsGame pairs = scheduled(PairsGame.class);
        // The counter starts at zero matched out of four pairs.
        assertEquals("0/4", ((TextView) pairs.findViewById(R.id.tvNMoves)).getText().toString());
        playPairs(pairs);
        assertNotNull(pairs.findViewById(R.id.buttonEndExit));

        // A wrong guess of four colours is not a win
        MastermindGame mastermind = scheduled(MastermindGame.class);
        guess(mastermind, wrongGuess(mastermind));
        // Nine trials left shows the guess was counted as a miss, not a win.
        assertEquals("9", trialsLeft(mastermind));
    }

    // Starts a game as RecommendationsActivity does, past its instructions
    static <T extends Activity> T scheduled(Class<T> game) {
        return scheduledController(game).get();
    }

    static <T extends Activity> ActivityController<T> scheduledController(Class<T> game) {
        // Sets the same three extras that RecommendationsActivity sends, with zero bpm and
        // duration.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), game)
                .putExtra("isScheduled", true).putExtra("bpm", 0).putExtra("duration", 0);
        ActivityController<T> controller = Robolectric.buildActivity(game, intent).setup();
        T activity = controller.get();
        for (int i = 0; i < 5 && !activity.findViewById(R.id.buttonStart).isEnabled(); i++)
            activity.findViewById(R.id.buttonNextPage).performClick();
        activity.findViewById(R.id.buttonStart).performClick();
        // Returns the controller so a test can still drive the activity's lifecycle.
        return controller;
    }

    // Closed mid-game, e.g. on rotation: no clock keeps reposting itself
    static void assertClockStopsOnDestroy(ActivityController<?> game) {
        // A pending task shows the clock is running; without it the check below would pass
        // trivially.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        game.pause().stop().destroy();
        // A clock that keeps reposting after destroy never lets the looper go idle within 20
        // tasks.
        for (int i = 0; i < 20 && !shadowOf(Looper.getMainLooper()).isIdle(); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void gamesStopTheirClockWhenDestroyed() throws Exception {
        ActivityController<PairsGame> pairs = scheduledController(PairsGame.class);
        int first = SmartGameRulesTest.field(pairs.get(), "startIndex");
        // One tap on a card is enough to start the Pairs clock.
        tapCard(pairs.get(), ((int[]) SmartGameRulesTest.field(pairs.get(), "buttons_id"))[first]);
        assertClockStopsOnDestroy(pairs);

        ActivityController<MastermindGame> mastermind = scheduledController(MastermindGame.class);
        tapCard(mastermind.get(), ((int[]) SmartGameRulesTest.field(mastermind.get(), "colors_array"))[0]);
        assertClockStopsOnDestroy(mastermind);

        ActivityController<WordSearchGame> wordSearch = scheduledController(WordSearchGame.class);
        // Lets the grid lay out before swipe reads the positions of its letters.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> words = SmartGameRulesTest.field(wordSearch.get(), "map");
        int left = words.size();
        swipe(wordSearch.get(), words.keySet().iterator().next());
        // A word found confirms the game is live before it is destroyed.
        assertEquals(left - 1, words.size());
        assertClockStopsOnDestroy(wordSearch);
    }
}
