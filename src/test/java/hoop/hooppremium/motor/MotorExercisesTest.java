/*
 * Drives each motor exercise screen through Robolectric with the sensors answered "No". A training
 * menu's button starts an exercise, its instruction pages are paged with Next, and the metronome's
 * beats are delivered by hand on the paused main looper. The CSV results the run writes under
 * HOOP/motor are then read back and checked. family runs one exercise free and then scheduled
 * through run. everyExercise starts every exercise class directly, and the Algorithms test feeds
 * positions straight to evalMovement. Shared state sits in static Constants fields that the tests
 * set and reset.
 */
package hoop.hooppremium.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import hoop.hooppremium.ExercisesActivity;
import hoop.hooppremium.R;
import hoop.hooppremium.RecommendationsActivity;
import hoop.hooppremium.motor.lowerlimbs.*;
import hoop.hooppremium.motor.upperlimbs.*;
import hoop.hooppremium.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class MotorExercisesTest {
    /**
     * Shadow of the main looper; idleFor moves the paused clock forward and runs whatever was
     * posted up to then, which is how the tests jump by whole beats or seconds.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void setUp() {
        // Any data source gets a media info of 3600000 ms duration and no preparation delay, so
        // the shadow MediaPlayer has info for whatever sound the screens set.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // Storage permissions are granted up front because the runs write, and the tests read,
        // results files on external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The metronome ticks by the real clock on its own thread: its task is not run here, the
        // test gives its beats through the metronome's handler on the paused clock
        ShadowPausedAsyncTask.overrideExecutor(r -> { });
        // "No" to the sensor question
        Constants.SensorInfo.useSensors = "No";
    }

    @Test
    public void frontalF4() throws Exception {
        Activity menu = Robolectric.buildActivity(FrontalTrainingMenu.class).setup().get();
        assertEquals("Frontal 4: one arm, then the other", text(menu, R.id.buttonMenu4));
        assertEquals("Frontal 5: fast raises", text(menu, R.id.buttonMenu5));
        // Clicks Frontal 4 and runs the exercise it opens both free and scheduled.
        family(menu, R.id.buttonMenu4);
    }

    @Test
    public void lateralL2() throws Exception {
        Activity menu = Robolectric.buildActivity(LateralTrainingMenu.class).setup().get();
        assertEquals("Lateral 4: one arm, then the other", text(menu, R.id.buttonMenu4));
        assertEquals("Lateral 5: fast raises", text(menu, R.id.buttonMenu5));
        family(menu, R.id.buttonMenu2);
    }

    @Test
    public void diagonalD2AndD3() throws Exception {
        Activity menu = Robolectric.buildActivity(DiagonalTrainingMenu.class).setup().get();
        family(menu, R.id.buttonMenu2);
        family(menu, R.id.buttonMenu3);
    }

    @Test
    public void openingO1() throws Exception {
        family(Robolectric.buildActivity(OpeningTrainingMenu.class).setup().get(), R.id.buttonMenu1);
    }

    @Test
    public void handsH2AndH4() throws Exception {
        Activity menu = Robolectric.buildActivity(HandsTrainingMenu.class).setup().get();
        assertEquals("Hands 3: fast palm turns", text(menu, R.id.buttonMenu3));
        family(menu, R.id.buttonMenu2);
        family(menu, R.id.buttonMenu4);
    }

    @Test
    public void balanceB2() throws Exception {
        Activity menu = Robolectric.buildActivity(BalanceTrainingMenu.class).setup().get();
        assertEquals("Balance 2: legs forward and back in turn", text(menu, R.id.buttonMenu2));
        assertEquals("Balance 3: one leg out to the side", text(menu, R.id.buttonMenu3));
        assertEquals("Balance 4: legs out to the side in turn", text(menu, R.id.buttonMenu4));
        // Holds one list of page texts per phase of the free run.
        List<List<String>> pages = family(menu, R.id.buttonMenu2);
        // The left leg's backward page says so, as its voice does
        String back = menu.getString(R.string.frontal_balance_backward_left_leg);
        // The left leg's backward text is the eighth page of the first phase and the fourth page
        // of the second.
        assertEquals(back, pages.get(0).get(7));
        assertEquals(back, pages.get(1).get(3));
    }

    @Test
    public void gaitG1() throws Exception {
        family(Robolectric.buildActivity(GaitTrainingMenu.class).setup().get(), R.id.buttonMenu1);
    }

    @Test
    public void strengtheningS3() throws Exception {
        family(Robolectric.buildActivity(StrengtheningTrainingMenu.class).setup().get(), R.id.buttonMenu3);
    }

    // Every exercise free, a beat after both sides moved and a stop a phase: each change of
    // position is stored as the time since the last one; the second phase's pages move on with
    // Next; the results file bears the exercise's code and a header name for each column
    @Test
    public void everyExercise() throws Exception {
        // The first 23 entries keep per-side intervals; the last four (F5, L5, H3, H5, indexes 23
        // to 26) do not, which the n < 23 checks below rely on.
        Class<?>[] all = {FrontalExerciseF1.class, FrontalExerciseF2.class, FrontalExerciseF3.class,
                FrontalExerciseF4.class, LateralExerciseL1.class, LateralExerciseL2.class, LateralExerciseL3.class,
                LateralExerciseL4.class, DiagonalExerciseD1.class, DiagonalExerciseD2.class, DiagonalExerciseD3.class,
                OpeningExerciseO1.class, OpeningExerciseO2.class, OpeningExerciseO3.class, HandsExerciseH1.class,
                HandsExerciseH2.class, BalanceExerciseB1.class, BalanceExerciseB2.class, BalanceExerciseB3.class,
                BalanceExerciseB4.class, StrengtheningExerciseS1.class, StrengtheningExerciseS2.class,
                StrengtheningExerciseS3.class, FrontalExerciseF5.class, LateralExerciseL5.class, HandsExerciseH3.class,
                HandsExerciseH5.class};
        for (int n = 0; n < all.length; n++) {
            // isScheduled false takes the free path, with its settings screen after the pages.
            Activity a = start(new Intent(RuntimeEnvironment.getApplication(), all[n]).putExtra("isScheduled", false));
            // Loops once per phase and leaves through the break when the end button no longer
            // offers the next phase.
            for (int phase = 0; ; phase++) {
                pages(a, false);
                a.findViewById(R.id.buttonStart).performClick();
                a.findViewById(R.id.buttonPlayStop).performClick();
                // Intervals go by the real clock
                Thread.sleep(5);
                // Both positions are set to 1 before the beat, so the beat sees each side as
                // moved.
                Constants.Statistics.leftPosition = Constants.Statistics.rightPosition = 1;
                beat(a);
                // The last four keep no such intervals
                for (String side : new String[] {"leftBPM", "rightBPM"}) {
                    // For the last four the field is not read; the empty list gives size 0, and
                    // the check then expects exactly that, since n < 23 is false.
                    List<?> ms = n < 23 ? (List<?>) get(a, side) : new ArrayList<>();
                    assertEquals(n < 23, ms.size() == 1);
                    // Measured from the start, not from 0
                    for (Object m : ms) assertTrue(all[n] + " " + m, (Double) m > 0 && (Double) m < 60000);
                }
                // After five seconds on the paused clock Stop must be enabled; clicking it ends
                // the phase.
                looper.idleFor(Duration.ofSeconds(5));
                assertTrue(a.findViewById(R.id.buttonPlayStop).isEnabled());
                a.findViewById(R.id.buttonPlayStop).performClick();
                if (!text(a, R.id.buttonEndExit).equals(a.getString(R.string.buttonNextPhase))) break;
                a.findViewById(R.id.buttonEndExit).performClick();
            }
            // One results file, which back on the end screen leaves as it is
            String code = all[n].getSimpleName().substring(all[n].getSimpleName().length() - 2);
            // Snapshot of the file before Back, so the comparison after it shows Back rewrote
            // nothing.
            List<String> lines = results(code);
            a.onBackPressed();
            assertEquals(code, lines, results(code));
            // The header and the first data row must have the same number of comma-separated
            // fields.
            assertEquals(code, lines.get(0).split(",").length, lines.get(1).split(",").length);
        }
        // Resets the static positions set inside the loop so later tests start from 0.
        Constants.Statistics.leftPosition = Constants.Statistics.rightPosition = 0;
    }

    // Algorithms' repetition machines: the prompt after a side of O2, B3 and S2 came back, and
    // the left leg's feedback in Balance B1's second phase
    @Test
    public void separatelyPromptAndBalanceLeftLegFeedback() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // One Algorithms instance serves all four exercise types; the type in use is read from
        // Constants.Algorithms.exerciseType.
        Algorithms algorithms = new Algorithms(c, "BalanceB1", Constants.Algorithms.winSize);
        Constants.Algorithms.last_beep_time = 0;
        Constants.Algorithms.hasNext = true;
        String[] types = {"OpeningO2", "BalanceB3", "StrengthenS2"};
        // The position code that counts as the right side up differs per type: 8 for BalanceB3, 1
        // for the other two.
        int[] up = {1, 8, 1};
        int[] next = {R.string.upper_opening_next_rightarmoutward, R.string.lower_balance_next_right_right_foot,
                R.string.lower_next_rightfootup};
        for (int i = 0; i < 3; i++) {
            Constants.Algorithms.exerciseType = types[i];
            // The state machine is reset for each type, so one type's end state does not carry
            // into the next.
            Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.INIT;
            // Both down, the right up and down again
            algorithms.evalMovement(0, 1000, true);
            algorithms.evalMovement(0, 2000, false);
            algorithms.evalMovement(up[i], 3000, false);
            assertTrue(algorithms.evalMovement(0, 4000, false));
            // 3000 ms pass on the paused clock before the feedback text is read.
            looper.idleFor(Duration.ofMillis(3000));
            assertEquals(c.getString(next[i]), Constants.Algorithms.textView_exercise_feedback);
        }
        Constants.Algorithms.exerciseType = "BalanceB1";
        Constants.Algorithms.hasNext = false;
        // The foot-swing machine used by BalanceB1 is reset to INIT, with hasNext false, before
        // the leg sequence.
        Constants.Algorithms.exercise_foot_swing_separately_state = Constants.Algorithms.States_Foot_Swing_Separately.INIT;
        algorithms.evalMovement(0, 1000, false);
        // The left leg down, forward, down, back, down
        int[] positions = {0, 2, 0, 5, 0};
        int[] said = {R.string.lower_balance_correct_left_down_foot, R.string.lower_balance_correct_left_forward_foot,
                R.string.lower_balance_correct_left_down_foot, R.string.lower_balance_correct_left_back_foot,
                R.string.lower_balance_correct_left_down_foot};
        for (int i = 0; i < 5; i++) {
            // Cleared before each call so the assertion sees only the text that call set.
            Constants.Algorithms.textView_exercise_feedback = "";
            assertTrue(algorithms.evalMovement(positions[i], 2000 + i * 1000, true));
            assertEquals(c.getString(said[i]), Constants.Algorithms.textView_exercise_feedback);
        }
        // Clears the movement time and cancels the no-movement timer so neither carries into other
        // tests.
        Constants.Algorithms.last_movementOK_time = 0;
        Constants.Algorithms.noMovementTimer.cancel();
    }

    // The exercise the menu's button starts, run free (40 bpm, 01:05) and then scheduled as
    // RecommendationsActivity starts it (50 bpm, 65 s); gives the free run's page texts a phase
    private List<List<String>> family(Activity menu, int button) throws Exception {
        menu.findViewById(button).performClick();
        // The shadow hands back the intent the menu sent without launching it, so the test can
        // start it itself and inspect its extras.
        Intent free = shadowOf(menu).getNextStartedActivity();
        assertFalse(free.getBooleanExtra("isScheduled", true));
        List<List<String>> pages = run(free, 40);
        // The scheduled run reuses the same exercise class with bpm 50 and duration 65, the latter
        // in seconds as the 65 s in the comment above says.
        run(new Intent().setComponent(free.getComponent()).putExtra("isScheduled", true)
                .putExtra("bpm", 50).putExtra("duration", 65), 50);
        return pages;
    }

    // Each phase: the pages, the settings, 65 s of beats in two one-minute slots, the end screen
    private List<List<String>> run(Intent intent, int bpm) throws Exception {
        boolean scheduled = intent.getBooleanExtra("isScheduled", false);
        Activity a = start(intent);
        // Line counts of the results files before the run, so only rows this run adds are counted.
        Map<Path, Integer> before = csv();
        List<List<String>> pages = new ArrayList<>();
        for (int phase = 0; ; phase++) {
            pages.add(pages(a, scheduled));
            if (!scheduled) {
                ((Spinner) a.findViewById(R.id.spinner)).setSelection(1);
                // One press of ibMore must leave the shown time at 01:05.
                a.findViewById(R.id.ibMore).performClick();
                assertEquals("01:05", text(a, R.id.tvMinutes) + ":" + text(a, R.id.tvSeconds));
                a.findViewById(R.id.buttonStart).performClick();
            }
            a.findViewById(R.id.buttonPlayStop).performClick();
            // The screen holds two metronomes; the first one's pause flag marks the switch to the
            // second slot.
            List<?> metronomes = (List<?>) get(a, "metronomes");
            assertEquals(2, metronomes.size());
            // One step per beat interval up to 65 s. At 40 bpm the interval is 1500 ms, t runs
            // 1500, 3000, … 63000, and t = 60000 is the 40th beat. At 50 bpm it is 1200 ms and the
            // 50th beat lands on 60000.
            for (int t = 60000 / bpm; t < 65000; t += 60000 / bpm) {
                looper.idleFor(Duration.ofMillis(60000 / bpm));
                beat(a);
                // The bpm-th beat of each phase starts the second slot
                assertEquals(t >= 60000, get(metronomes.get(0), "paused"));
            }
            // One more interval on the clock, after which the end screen's message view must
            // exist.
            looper.idleFor(Duration.ofMillis(60000 / bpm));
            assertNotNull(a.findViewById(R.id.tvFinalMessage));
            if (!text(a, R.id.buttonEndExit).equals(a.getString(R.string.buttonNextPhase))) break;
            a.findViewById(R.id.buttonEndExit).performClick();
        }
        // A row a slot with its bpm and length, in the files that the run wrote
        List<String> rows = new ArrayList<>();
        for (Map.Entry<Path, Integer> f : csv().entrySet()) {
            List<String> lines = Files.readAllLines(f.getKey());
            rows.addAll(lines.subList(before.getOrDefault(f.getKey(), 1), f.getValue()));
            // A value under each of the header's names
            for (String row : lines) assertEquals(f.getKey().toString(), lines.get(0).split(",").length, row.split(",").length);
        }
        // Two rows per phase: a 60 s slot and a 5 s slot making up the 65 s.
        assertEquals(2 * pages.size(), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i).toString().split(", ");
            // Fields 2 and 3 are the bpm and the slot length in ms: even rows 60000, odd rows
            // 5000.
            assertEquals(bpm + ", " + (i % 2 == 0 ? 60000 : 5000), row[2] + ", " + row[3]);
        }
        // The end button goes back to the recommendations screen for a scheduled run and to the
        // exercises list for a free one.
        a.findViewById(R.id.buttonEndExit).performClick();
        assertEquals((scheduled ? RecommendationsActivity.class : ExercisesActivity.class).getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        return pages;
    }

    // Pages on with Next to the last page, which lets Start on the first time; gives the texts
    // The results files under HOOP/motor, in order, with their count of lines
    private static Map<Path, Integer> csv() throws Exception {
        // TreeMap keeps the paths sorted, so rows are gathered in a fixed order.
        Map<Path, Integer> files = new TreeMap<>();
        File motor = new File(Environment.getExternalStorageDirectory(), "HOOP/motor");
        if (!motor.exists()) return files;
        for (Path f : Files.walk(motor.toPath()).filter(Files::isRegularFile).collect(Collectors.toList()))
            files.put(f, Files.readAllLines(f).size());
        return files;
    }

    private static List<String> results(String code) throws Exception {
        List<Path> files = Files.walk(new File(Environment.getExternalStorageDirectory(), "HOOP/motor").toPath())
                .filter(p -> p.getFileName().toString().startsWith(code + "_")).collect(Collectors.toList());
        // Exactly one results file must carry the prefix.
        assertEquals(code, 1, files.size());
        return Files.readAllLines(files.get(0));
    }

    private List<String> pages(Activity a, boolean viewed) throws Exception {
        List<String> texts = new ArrayList<>();
        View next = a.findViewById(R.id.buttonNextPage);
        // Screens without a Next button use the lower-case id buttonstart for their start button.
        View start = a.findViewById(next == null ? R.id.buttonstart : R.id.buttonStart);
        // At most 12 pages are read; screens without Next skip the loop and go straight to Start.
        for (int n = 0; next != null && n < 12; n++) {
            // On the first page Start is enabled only when the exercise came from the schedule; a
            // free run has to page through first.
            if (n == 0) assertEquals(viewed, start.isEnabled());
            // Idles so the current page's fragment has its view before its text is read.
            looper.idle();
            int page = ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem();
            Fragment f = (Fragment) ((List<?>) get(a, "fragments")).get(page);
            texts.add(((TextView) f.getView().findViewById(R.id.tvInstructions)).getText().toString());
            // Next is hidden on the last page, which ends the paging.
            if (next.getVisibility() != View.VISIBLE) break;
            next.performClick();
        }
        assertTrue(start.isEnabled());
        start.performClick();
        return texts;
    }

    private static Activity start(Intent intent) throws Exception {
        // The class comes from the intent's component; asSubclass throws if it is not an Activity.
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    // One metronome beat, as the metronome sends it
    private static void beat(Activity a) throws Exception {
        Handler h = (Handler) get(((List<?>) get(a, "metronomes")).get(0), "mHandler");
        // Runs the metronome handler's handleMessage at once on this thread with an empty message,
        // the same path a metronome tick takes.
        h.dispatchMessage(h.obtainMessage());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Object get(Object o, String name) throws Exception {
        // Walks from the object's class up through its superclasses, so private fields declared in
        // a parent exercise class are found too.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // At the class whose superclass is null no parent is left, so the missing field is
                // reported.
                if (c.getSuperclass() == null) throw e;
            }
        }
    }
}
