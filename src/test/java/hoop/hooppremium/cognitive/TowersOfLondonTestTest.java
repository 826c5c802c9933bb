/*
 * Drives the Tower of London activity under Robolectric by clicks on its peg buttons, then checks
 * what it stored. The first test opens it from the games menu and plays twelve problems. Each
 * problem is solved with moves that solve finds breadth first over the TowerStacks model, starting
 * from the activity's own current and goal fields read by reflection. Problems 0, 1 and 3 add a
 * wasted round trip, a timeout, and a refused pick. The second test starts a scheduled run and
 * leaves it with back mid-problem; both read the CSV written under HOOP/cognitive.
 */
package hoop.hooppremium.cognitive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import hoop.hooppremium.GamesMenu;
import hoop.hooppremium.R;
import hoop.hooppremium.RecommendationsActivity;
import hoop.hooppremium.cognitive.TowersOfLondon.PS;
import hoop.hooppremium.cognitive.TowersOfLondon.TowerStacks;
import hoop.hooppremium.utils.Preferences;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class TowersOfLondonTestTest {

    /**
     * Balls each peg may hold, by index; the solver never moves onto a peg at its limit, while PS
     * itself takes three.
     */
    private static final int[] CAPACITY = {3, 2, 1};
    private static final int[] PEGS = {R.id.buttonC1Peg1, R.id.buttonC1Peg2, R.id.buttonC1Peg3};
    /**
     * Idling this looper for a set duration is how the tests let the activity's timed steps
     * happen.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void setUp() {
        // An hour-long track: the shadow's restart of looping music floods the looper
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void opensFromGamesMenuAndIsPlayedByTapsToTheResults() throws Exception {
        GamesMenu menu = Robolectric.buildActivity(GamesMenu.class).setup().get();
        menu.findViewById(R.id.buttonC1).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        TowersOfLondonTest test = Robolectric.buildActivity(TowersOfLondonTest.class, intent).setup().get();

        // Start waits until the last instruction page has been seen
        View start = test.findViewById(R.id.buttonStart);
        assertFalse(start.isEnabled());
        test.findViewById(R.id.buttonNextPage).performClick();
        assertTrue(start.isEnabled());
        start.performClick();

        // Each solution's length is checked against minMoves, so the taps below use exactly the
        // minimum unless a case adds more.
        int[] minMoves = (int[]) get(test, "minMoves");
        for (int problem = 0; problem < 12; problem++) {
            // The problem shows only after this pause; the second test shows that an earlier tap
            // is ignored.
            looper.idleFor(Duration.ofMillis(250));
            List<int[]> moves = solve((TowerStacks) get(test, "current"), (TowerStacks) get(test, "goal"));
            assertEquals(minMoves[problem], moves.size());
            if (problem == 0) {
                // A move there and back: solved in two moves more than needed, an error
                tap(test, moves.get(0)[0], moves.get(0)[1]);
                tap(test, moves.get(0)[1], moves.get(0)[0]);
            } else if (problem == 1) {
                // Not solved in time: an error
                looper.idleFor(Duration.ofMillis(60000 + 2600));
                continue;
            } else if (problem == 3) {
                // The third peg is full and refuses a ball; the first peg's pick can be dropped
                tap(test, 0, 2);
                tap(test, 0, 0);
                assertEquals(0, get(test, "numberOfMoves"));
            }
            for (int[] move : moves) {
                tap(test, move[0], move[1]);
            }
            // The same pause that follows a timeout comes before the next problem shows.
            looper.idleFor(Duration.ofMillis(2600));
        }

        assertNotNull(test.findViewById(R.id.tvFinalMessage));
        Preferences preferences = new Preferences(test);
        // Of the twelve problems, 0 and 1 are errors, leaving 12 - 2 = 10 correct.
        assertEquals(10, preferences.getLastCorrectResultToL());
        assertEquals(2, preferences.getLastErrorsResultToL());
        assertTrue(preferences.getLastMRTResultToL() >= 5000f);
        assertEquals(10, preferences.getBestCorrectResultToL());
        assertEquals(2, preferences.getBestErrorsResultToL());

        // One row per problem under HOOP/cognitive
        File[] files = new File(Environment.getExternalStorageDirectory(), "HOOP/cognitive").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("C1_[0-9_]+_TowersOfLondon\\.csv"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        // A header plus one row per problem: 1 + 12 = 13.
        assertEquals(13, lines.size());
        assertTrue(lines.get(1).contains(", 1, 2, 4, false, false, "));
        assertTrue(lines.get(2).contains(", 2, 2, 0, false, true, 60000, "));
        assertTrue(lines.get(4).contains(", 4, 3, 3, true, false, "));
    }

    @Test
    public void backFromAScheduledProblemRecordsItAndReturnsToRecommendations() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TowersOfLondonTest.class)
                .putExtra("isScheduled", true).putExtra("bpm", 60).putExtra("duration", 5);
        // With the instructions marked as seen, Start is clicked without paging through them.
        new Preferences(RuntimeEnvironment.getApplication()).setInstructionsToLViewed(true);
        TowersOfLondonTest test = Robolectric.buildActivity(TowersOfLondonTest.class, intent).setup().get();
        test.findViewById(R.id.buttonStart).performClick();
        // A tap before the first problem shows is ignored
        tap(test, 0, 2);
        looper.idleFor(Duration.ofMillis(250));
        // This second tap is the one move that the row below records.
        tap(test, 0, 2);

        // Back mid-problem still writes that problem's row before RecommendationsActivity is
        // started with EXIT set.
        test.onBackPressed();
        Intent next = shadowOf(test).getNextStartedActivity();
        assertEquals(RecommendationsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXIT", false));
        List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(),
                "HOOP/cognitive").listFiles()[0].toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).contains(", 1, 2, 1, false, false, "));
        assertTrue(lines.get(1).endsWith(", false, true"));
    }

    /**
     * The first click picks the top ball of peg from, and the second drops it on peg to; indices
     * run 0 to 2.
     */
    private static void tap(TowersOfLondonTest test, int from, int to) {
        test.findViewById(PEGS[from]).performClick();
        test.findViewById(PEGS[to]).performClick();
    }

    private static Object get(Object target, String name) throws Exception {
        // Looks the field up on TowersOfLondonTest itself, whatever the target's runtime class.
        Field field = TowersOfLondonTest.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static PS peg(TowerStacks state, int peg) {
        // Any index other than 0 or 1 maps to p2.
        return peg == 0 ? state.p0 : peg == 1 ? state.p1 : state.p2;
    }

    private static int count(PS peg) {
        // Number of filled slots, from 0 to 3.
        return (peg.bottom == null ? 0 : 1) + (peg.middle == null ? 0 : 1) + (peg.top == null ? 0 : 1);
    }

    // Fewest {from, to} moves from start to goal, breadth first over the game's states
    private static List<int[]> solve(TowerStacks start, TowerStacks goal) {
        // states and paths run in parallel: paths.get(i) is the move list from start to
        // states.get(i). States are visited in the order found, so the first one equal to goal has
        // the fewest moves.
        List<TowerStacks> states = new ArrayList<>();
        List<List<int[]>> paths = new ArrayList<>();
        states.add(start);
        paths.add(new ArrayList<int[]>());
        for (int i = 0; i < states.size(); i++) {
            if (states.get(i).equals(goal)) {
                return paths.get(i);
            }
            for (int from = 0; from < 3; from++) {
                for (int to = 0; to < 3; to++) {
                    // A fresh copy for each move leaves the visited state unchanged.
                    TowerStacks next = new TowerStacks(states.get(i));
                    // A move needs two different pegs, a ball on the source, and room on the
                    // target by CAPACITY.
                    if (from == to || count(peg(next, from)) == 0 || count(peg(next, to)) == CAPACITY[to]) {
                        continue;
                    }
                    peg(next, to).push(peg(next, from).pop());
                    boolean seen = false;
                    // Duplicates are found by equals against every state so far, so each state is
                    // queued at most once.
                    for (TowerStacks state : states) {
                        seen |= state.equals(next);
                    }
                    if (!seen) {
                        states.add(next);
                        List<int[]> path = new ArrayList<>(paths.get(i));
                        path.add(new int[]{from, to});
                        paths.add(path);
                    }
                }
            }
        }
        // Reached only when every reachable state has been visited without meeting goal.
        return null;
    }
}
