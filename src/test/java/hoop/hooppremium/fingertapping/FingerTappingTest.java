package hoop.hooppremium.fingertapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import hoop.hooppremium.ExercisesActivity;
import hoop.hooppremium.R;
import hoop.hooppremium.utils.Preferences;

/**
 * Finger tapping and drum training: each exercise opened from its menu, tapped through both
 * hands' phases, then its CSV rows and last results read back. Where the last phase writes the
 * file itself, back is pressed on the end screen first: it stores no row or file again.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerTappingTest {

    private ShadowLooper lp;

    interface Phase {
        void taps(Activity a, int phase) throws Exception;
    }

    @Before
    public void setUp() {
        lp = shadowOf(Looper.getMainLooper());
        // Songs loop, so they get a long duration
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The metronome task does not run: the test sends its beats
        ShadowPausedAsyncTask.overrideExecutor(r -> { });
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Activity start(Intent i) throws Exception {
        Activity a = Robolectric.buildActivity(
                Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
        while (shadowOf(a).getNextStartedActivity() != null) { }
        return a;
    }

    // A user's taps: only on shown buttons, a few ms apart so the intervals are real
    private static void tap(Activity a, int... ids) throws Exception {
        for (int id : ids) {
            View v = a.findViewById(id);
            assertEquals(View.VISIBLE, v.getVisibility());
            Thread.sleep(3);
            v.performClick();
        }
    }

    // Clicks a menu's button and starts the screen with the intent the menu sends
    private static Activity open(Activity menu, int button) throws Exception {
        tap(menu, button);
        return start(shadowOf(menu).getNextStartedActivity());
    }

    // The one of the buttons that is shown
    private static int shown(Activity a, int... ids) {
        int id = 0;
        for (int i : ids) if (a.findViewById(i).getVisibility() == View.VISIBLE) id = id == 0 ? i : -1;
        assertTrue(id > 0);
        return id;
    }

    // Starts the exercise, then each phase: start, the taps, the time running out, its end screen
    private Activity bothPhases(Intent i, int startId, Phase taps) throws Exception {
        Activity a = start(i);
        for (int p = 0; p < 2; p++) {
            tap(a, startId);
            taps.taps(a, p);
            lp.idleFor(Duration.ofMillis(15100));
            TextView next = a.findViewById(p == 0 ? R.id.buttonEndExit : R.id.buttonNewOrNextTest);
            assertEquals(a.getString(p == 0 ? R.string.buttonNextPhase : R.string.buttonRepeatTestMessage),
                    next.getText().toString());
            if (p == 0) tap(a, R.id.buttonEndExit);
        }
        return a;
    }

    private Activity bothPhases(int button, int startId, Phase taps) throws Exception {
        Activity menu = start(new Intent(RuntimeEnvironment.getApplication(), FingerTappingMenu.class));
        tap(menu, button);
        return bothPhases(shadowOf(menu).getNextStartedActivity(), startId, taps);
    }

    // The lines of the one file written under HOOP/<dir>, header first, split into columns
    private static List<String[]> csv(String dir, String code) throws Exception {
        File[] files = new File(Environment.getExternalStorageDirectory(), "HOOP/" + dir)
                .listFiles((d, n) -> n.startsWith(code + "_"));
        assertEquals(1, files.length);
        List<String[]> rows = new ArrayList<>();
        for (String line : new String(Files.readAllBytes(files[0].toPath())).split("\r\n")) {
            rows.add(line.trim().split(",\\s*"));
        }
        return rows;
    }

    // A row a phase (phase, the counts from column 2, completed, not scheduled) under a header
    // of as many columns; the last results a phase: correct taps, errors where kept, mean interval
    private static List<String[]> results(String code, String prefCode, int[][] counts, int[][] last)
            throws Exception {
        List<String[]> rows = csv("fingertapping", code);
        assertEquals(3, rows.size());
        Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
        for (int p = 0; p < 2; p++) {
            String[] row = rows.get(p + 1);
            assertEquals(rows.get(0).length, row.length);
            assertEquals(String.valueOf(p), row[1]);
            for (int c = 0; c < counts[p].length; c++) assertEquals(String.valueOf(counts[p][c]), row[2 + c]);
            assertEquals("true false", row[row.length - 2] + " " + row[row.length - 1]);
            String phase = prefCode + "Phase" + (p + 1);
            String[] names = {"LastCorrectResult", "LastErrorsResult"};
            for (int k = 0; k < last[p].length; k++) {
                assertEquals(last[p][k], Preferences.class.getMethod("get" + names[k] + phase).invoke(prefs));
            }
            assertTrue(((Number) Preferences.class.getMethod("getLastMRTResult" + phase).invoke(prefs)).floatValue() > 0);
        }
        return rows;
    }

    // A metronome beat closes the on-time window; half a beat later (250 ms at 120 bpm) it opens
    private void beat(Activity a, String metronome) throws Exception {
        ((Handler) field(field(a, metronome), "mHandler")).sendEmptyMessage(0);
        lp.idle();
    }

    private void halfBeat() {
        lp.idleFor(Duration.ofMillis(260));
    }

    // Back on the end screen a second later: file names follow the wall clock's seconds, so a
    // file written then would be a new one
    private static void backLater(Activity a) throws Exception {
        Thread.sleep(1000);
        a.onBackPressed();
    }

    @Test
    public void tapOnTheDrumCountsEachTap() throws Exception {
        backLater(bothPhases(R.id.buttonFTS1, R.id.buttonstart, (a, p) -> {
            for (int n = 0; n < 5 - 2 * p; n++) tap(a, R.id.buttonFTSTap);
        }));
        results("FTS1", "FTS1", new int[][]{{5}, {3}}, new int[][]{{5}, {3}});
    }

    @Test
    public void tapOnTheDrumToTheRhythmCountsTapsInTheSecondHalfOfEachBeat() throws Exception {
        // Each phase's first tap starts its metronome and is not counted, and until its first
        // beat taps are out of time, though the first phase ends with the window open
        bothPhases(R.id.buttonFTS2, R.id.buttonStart, (a, p) -> {
            tap(a, R.id.buttonFTSTap, R.id.buttonFTSTap);
            beat(a, "metronome");
            tap(a, R.id.buttonFTSTap);
            halfBeat();
            tap(a, R.id.buttonFTSTap, R.id.buttonFTSTap);
            beat(a, "metronome");
            tap(a, R.id.buttonFTSTap);
            halfBeat();
            tap(a, R.id.buttonFTSTap);
        }).onBackPressed();
        // beeps, out of time, on time
        results("FTS2", "FTS2", new int[][]{{2, 3, 3}, {2, 3, 3}}, new int[][]{{3}, {3}});
    }

    @Test
    public void followTheDrumCountsTapsOnTheShownDrumAndMisses() throws Exception {
        backLater(bothPhases(R.id.buttonFTS3, R.id.buttonStart, (a, p) -> {
            for (int t = 0; t < 15; t++) {
                if (t % 5 == 4) lp.idleFor(Duration.ofMillis(2010));
                else tap(a, shown(a, R.id.buttonFTSTap1, R.id.buttonFTSTap2, R.id.buttonFTSTap3, R.id.buttonFTSTap4));
            }
        }));
        results("FTS3", "FTS3A", new int[][]{{12, 3}, {12, 3}}, new int[][]{{12, 3}, {12, 3}});
    }

    private static final int[] RING = {0, R.id.buttonFTSTap1, R.id.buttonFTSTap2, R.id.buttonFTSTap3,
            R.id.buttonFTSTap4, R.id.buttonFTSTap5, R.id.buttonFTSTap6, 0, R.id.buttonFTSTap8};

    private static void drums(Activity a, int... positions) throws Exception {
        for (int n : positions) tap(a, RING[n]);
    }

    @Test
    public void tapOnTheDrumClockwiseKeepsTheFirstDirection() throws Exception {
        // 5 and 4 are off the ring's way
        bothPhases(R.id.buttonFTS4, R.id.buttonStart, (a, p) -> {
            if (p == 0) drums(a, 1, 2, 3, 5, 4);
            else drums(a, 2, 1, 6, 4, 5);
        }).onBackPressed();
        results("FTS4", "FTS4", new int[][]{{4, 1}, {4, 1}}, new int[][]{{4}, {4}});
    }

    @Test
    public void tapOnTheDrumAsPatternCrossesThroughTheThirdDrum() throws Exception {
        // The third drum is the seventh place after the sixth or the eighth
        bothPhases(R.id.buttonFTS5, R.id.buttonStart, (a, p) -> {
            if (p == 0) drums(a, 5, 6, 3, 8, 1, 4);
            else drums(a, 2, 1, 8, 3, 6, 2);
        }).onBackPressed();
        results("FTS5", "FTS5", new int[][]{{5, 1}, {5, 1}}, new int[][]{{5}, {5}});
    }

    @Test
    public void tapOnTheDrumsAlternatesInBothPhases() throws Exception {
        // The first phase ends waiting for the second drum; the second starts on the first again
        bothPhases(R.id.buttonFTA1, R.id.buttonstart,
                (a, p) -> tap(a, R.id.click1, R.id.click2, R.id.click2, R.id.click1)).onBackPressed();
        results("FTA1", "FTA1", new int[][]{{3, 1}, {3, 1}}, new int[][]{{3, 1}, {3, 1}});
    }

    @Test
    public void scheduledTapOnTheDrumsIsRepeatedScheduled() throws Exception {
        // As RecommendationsActivity starts it
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TapOnTheDrums.class)
                .putExtra("isScheduled", true).putExtra("bpm", 60).putExtra("duration", 10);
        Activity a = bothPhases(i, R.id.buttonstart, (b, p) -> tap(b, R.id.click1, R.id.click2));
        assertEquals("true", csv("fingertapping", "FTA1").get(2)[10]);
        tap(a, R.id.buttonNewOrNextTest);
        Intent again = shadowOf(a).getNextStartedActivity();
        assertEquals(TapOnTheDrums.class.getName(), again.getComponent().getClassName());
        assertTrue(again.getBooleanExtra("isScheduled", false));
        assertEquals(10, again.getIntExtra("duration", 0));
    }

    @Test
    public void backOnTheNextHandsInstructionsWritesOnlyTheFinishedPhase() throws Exception {
        Activity a = start(new Intent(RuntimeEnvironment.getApplication(), TapOnTheDrums.class)
                .putExtra("isScheduled", false));
        tap(a, R.id.buttonstart, R.id.click1, R.id.click2);
        lp.idleFor(Duration.ofMillis(15100));
        tap(a, R.id.buttonEndExit);
        a.onBackPressed();
        List<String[]> rows = csv("fingertapping", "FTA1");
        assertEquals(2, rows.size());
        assertEquals("0 true", rows.get(1)[1] + " " + rows.get(1)[rows.get(1).length - 2]);
    }

    @Test
    public void tapOnTheDrumsToTheRhythmTimesTheSecondPhaseByTheBeat() throws Exception {
        // In the first phase every tap counts as on time; in the second the first tap is not
        // counted and the rest fall in or out of the window
        bothPhases(R.id.buttonFTA2, R.id.buttonStart, (a, p) -> {
            tap(a, R.id.click1);
            beat(a, "met");
            tap(a, R.id.click2, R.id.click2);
            halfBeat();
            tap(a, R.id.click1, R.id.click1, R.id.click2);
        }).onBackPressed();
        // beeps, taps out of time, on time, errors out of time, on time
        List<String[]> rows = results("FTA2", "FTA2", new int[][]{{1, 0, 4, 0, 2}, {1, 1, 2, 1, 1}},
                new int[][]{{4, 2}, {2, 2}});
        assertEquals("number of beeps", rows.get(0)[2]);
    }

    @Test
    public void tapOnTheDrumsOrNotWantsATapUnlessABeepSounds() throws Exception {
        final int[][] want = new int[2][3];
        final int[] nogo = {0};
        bothPhases(R.id.buttonFTA3, R.id.buttonStart, (a, p) -> {
            for (int t = 0; t < 15; t++) {
                lp.idleFor(Duration.ofMillis(260));
                int drum = shown(a, R.id.buttonFTALeft, R.id.buttonFTARight);
                boolean beep = (Boolean) field(a, "isBeep");
                want[p][0] += beep ? 1 : 0;
                // Every other beep is tapped, every seventh drum missed
                boolean hold = beep ? nogo[0]++ % 2 == 1 : t % 7 == 6;
                if (hold) lp.idleFor(Duration.ofMillis(2010));
                else tap(a, drum);
                // A tap without a beep counts; a tap on a beep and a miss are errors
                if (!beep && !hold) want[p][1]++;
                else if (beep != hold) want[p][2]++;
            }
        }).onBackPressed();
        results("FTA3", "FTA3A", want, new int[][]{{want[0][1], want[0][2]}, {want[1][1], want[1][2]}});
    }

    @Test
    public void tapOnTheDrumsGoingUpAndDownBouncesAtTheEnds() throws Exception {
        // Row 4 out of turn, then the second side first
        bothPhases(R.id.buttonFTA4, R.id.buttonStart, (a, p) -> {
            if (p == 0) tap(a, R.id.buttonFTATap1a, R.id.buttonFTATap1b, R.id.buttonFTATap2a, R.id.buttonFTATap2b,
                    R.id.buttonFTATap3a, R.id.buttonFTATap4a, R.id.buttonFTATap3b, R.id.buttonFTATap4a,
                    R.id.buttonFTATap4b, R.id.buttonFTATap3a, R.id.buttonFTATap3b);
            else tap(a, R.id.buttonFTATap4b, R.id.buttonFTATap4a, R.id.buttonFTATap3b, R.id.buttonFTATap3a,
                    R.id.buttonFTATap2a, R.id.buttonFTATap2b, R.id.buttonFTATap2a, R.id.buttonFTATap1b,
                    R.id.buttonFTATap1a, R.id.buttonFTATap2b);
        }).onBackPressed();
        results("FTA4", "FTA4", new int[][]{{10, 1}, {9, 1}}, new int[][]{{10, 1}, {9, 1}});
    }

    @Test
    public void tapOnTheDrumsOpeningAndClosingBouncesAtTheEnds() throws Exception {
        // Row 3 out of turn, then the second side first
        bothPhases(R.id.buttonFTA5, R.id.buttonStart, (a, p) -> {
            if (p == 0) tap(a, R.id.buttonFTATap1, R.id.buttonFTATap2, R.id.buttonFTATap5, R.id.buttonFTATap3,
                    R.id.buttonFTATap4, R.id.buttonFTATap5, R.id.buttonFTATap6, R.id.buttonFTATap3, R.id.buttonFTATap4);
            else tap(a, R.id.buttonFTATap6, R.id.buttonFTATap5, R.id.buttonFTATap4, R.id.buttonFTATap3,
                    R.id.buttonFTATap2, R.id.buttonFTATap1, R.id.buttonFTATap3, R.id.buttonFTATap4, R.id.buttonFTATap3);
        }).onBackPressed();
        results("FTA5", "FTA5", new int[][]{{8, 1}, {8, 1}}, new int[][]{{8, 1}, {8, 1}});
    }

    // The drum training's menu, from ExercisesActivity's button, opens the training
    private static Activity drumTraining(int button) throws Exception {
        Activity exercises = start(new Intent(RuntimeEnvironment.getApplication(), ExercisesActivity.class));
        Activity a = open(open(exercises, R.id.buttonMenu4), button);
        tap(a, R.id.buttonstart);
        return a;
    }

    @Test
    public void followTheRhythmCountsTapsUntilItsTimeEnds() throws Exception {
        Activity a = drumTraining(R.id.buttonMenu1);
        for (int n = 0; n < 4; n++) tap(a, R.id.buttonDrumTap);
        lp.idleFor(Duration.ofMillis(206100));
        assertEquals(a.getString(R.string.endTestMessage),
                ((TextView) a.findViewById(R.id.tvFinalMessage)).getText().toString());
        String[] row = csv("drums", "FDT1").get(1);
        assertEquals("4", row[1]);
        assertEquals("true false", row[7] + " " + row[8]);
    }

    @Test
    public void doYourOwnMusicCountsEachPadAndTheTimePlayed() throws Exception {
        Activity a = drumTraining(R.id.buttonMenu2);
        lp.idle();
        tap(a, R.id.click1, R.id.click2, R.id.click2, R.id.click3);
        // The shown time follows the uptime clock; its label reposts itself, so it runs once
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        TextView timer = a.findViewById(R.id.tvTimer);
        for (int n = 0; n < 10 && !timer.getText().toString().equals("1:05"); n++) lp.runOneTask();
        tap(a, R.id.buttonFinish);
        assertEquals(a.getString(R.string.endTestMessage),
                ((TextView) a.findViewById(R.id.tvFinalMessage)).getText().toString());
        String[] row = csv("drums", "FDT2").get(1);
        assertEquals("1 2 1 65 false", row[1] + " " + row[2] + " " + row[3] + " " + row[9] + " " + row[10]);
    }
}
