/*
 * Robolectric tests that play each cognitive test by taps, then check its results screen, its
 * last-result preferences and the CSV file it writes. To know which view is right in each trial,
 * the tests read the activity's private fields, such as correctAnswer, options and
 * levelDifficulty, by reflection through get, set and field. run pages through each phase's
 * instructions, starts the phase and hands it to play, which advances the main looper's clock
 * between trials so that delayed trials and time limits fire. csv and row then check the single
 * file left under HOOP/cognitive, and an Answer turns the activity's current state into a right
 * and a wrong view.
 */
package hoop.hooppremium.cognitive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hoop.hooppremium.GamesMenu;
import hoop.hooppremium.R;
import hoop.hooppremium.utils.Preferences;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

// Cognitive tests C2-C7, each opened from GamesMenu and played by taps to its results
@RunWith(RobolectricTestRunner.class)
public class CognitiveTestsTest {

    /**
     * Delayed trial steps run only as far as this looper is idled or its clock advanced with
     * idleFor.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    // The views a trial's right and wrong answers tap; a null right view means no tap is right
    private interface Answer {
        /**
         * Returns two views, the right one at index 0 and a wrong one at index 1, read from the
         * activity's state at that moment.
         */
        View[] views(Activity test) throws Exception;
    }

    /**
     * correctAnswer 0 makes the left button right and the right one wrong; any other value swaps
     * them, so 1 gives {buttonRight, buttonLeft}.
     */
    private static final Answer SIDES = t -> {
        View left = t.findViewById(R.id.buttonLeft), right = t.findViewById(R.id.buttonRight);
        return (int) get(t, "correctAnswer") == 0 ? new View[]{left, right} : new View[]{right, left};
    };

    @Before
    public void setUp() {
        // An hour-long track: the shadow's restart of looping music floods the looper
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // Storage permissions are granted so the results can be written to and read from external
        // storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void rotatedDrumIsPlayedThroughBothPhases() throws Exception {
        // A beep or a drum already on target asks for no tap
        run(R.id.buttonC2, RotatedDrumTest.class, "C2",
                t -> (boolean) get(t, "isBeep") || (int) get(t, "correctAnswer") == 2
                        ? new View[]{null, t.findViewById(R.id.buttonLeft)} : SIDES.views(t),
                "TWRR" + "R".repeat(12), "R".repeat(16));
        // Two phases of 16 trials each; the file holds a header and eight rows, checked by the
        // columns they start with and, for row 1, its ninth field.
        List<String> lines = csv("C2_", 9);
        row(lines.get(1), "1, 1, 0, 2, ");
        assertEquals("1", lines.get(1).split(", ")[8]);
        row(lines.get(5), "2, 1, ");
        row(lines.get(8), "2, 4, ");
    }

    @Test
    public void rotatedDrumTargetsStayOnTheDrumAtItsEdges() throws Exception {
        // Difficulty 3 puts the target next to the drum's position; at 0 and 6 only one side exists
        Activity test = open(R.id.buttonC2, RotatedDrumTest.class);
        set(test, "levelDifficulty", 3);
        // The private draw is called by reflection; i % 2 * 6 alternates the position between 0
        // and 6 over 60 draws, and each draw must lie in 0..6 and within one step of that
        // position.
        Method target = RotatedDrumTest.class.getDeclaredMethod("setRandomTarget");
        target.setAccessible(true);
        for (int i = 0; i < 60; i++) {
            set(test, "currentPosition", i % 2 * 6);
            int drawn = (int) target.invoke(test);
            assertTrue(drawn + " at " + i % 2 * 6, drawn >= 0 && drawn <= 6 && Math.abs(drawn - i % 2 * 6) <= 1);
        }
    }

    @Test
    public void completeTheSerieIsPlayedThroughFourLevels() throws Exception {
        int[] ids = {R.id.buttonC3Option1, R.id.buttonC3Option2, R.id.buttonC3Option3, R.id.buttonC3Option4};
        Activity test = run(R.id.buttonC3, CompleteTheSerieTest.class, "C3", t -> {
            // Difficulty 1 draws from options_2 and any other level from options_4, so the right
            // button is looked up in the array in use.
            int[] options = (int[]) get(t, (int) get(t, "levelDifficulty") == 1 ? "options_2" : "options_4");
            if ((int) get(t, "nTrial") > 12) {
                // Difficulty 4 hides the last picture
                assertEquals(4, get(t, "levelDifficulty"));
                assertEquals(3, get(t, "indexInvisibility"));
            }
            return pick(t, ids, options, (int) get(t, "correctAnswer"));
        }, "RRRWRRRTRRRRRRRR");
        // No stray trial runs on the results screen
        looper.idleFor(Duration.ofSeconds(40));
        // After the 16 planned trials the counter stands at 17, and 40 seconds of idling leave it
        // there.
        assertEquals(17, get(test, "nTrial"));
        // One header and four rows.
        List<String> lines = csv("C3_", 5);
        row(lines.get(1), "1, 3, 1, 0, ");
        row(lines.get(2), "2, 3, 0, 1, ");
        row(lines.get(4), "4, 4, 0, 0, ");
    }

    @Test
    public void guessTheColourIsPlayedThroughBothPhases() throws Exception {
        // Two phases of 12 trials; the file has a header and six rows.
        run(R.id.buttonC4, GuessTheColourTest.class, "C4", SIDES, "RRRWRRRTRRRR", "R".repeat(12));
        List<String> lines = csv("C4_", 7);
        row(lines.get(1), "1, 3, 1, 0, ");
        row(lines.get(2), "1, 3, 0, 1, ");
        row(lines.get(6), "2, 4, 0, 0, ");
    }

    @Test
    public void findTheCoupleIsPlayedToTheResults() throws Exception {
        int[] ids = {R.id.buttonC5Option1, R.id.buttonC5Option2, R.id.buttonC5Option3, R.id.buttonC5Option4};
        Activity test = run(R.id.buttonC5, FindTheCoupleTest.class, "C5",
                t -> pick(t, ids, (int[]) get(t, "options"), (int) get(t, "correctAnswer")), "RRRWRRRTRRRR");
        // No stray trial runs on the results screen
        looper.idleFor(Duration.ofSeconds(20));
        // One phase of 12 trials leaves the counter at 13 even after 20 idle seconds; the file has
        // a header and three rows.
        assertEquals(13, get(test, "nTrial"));
        List<String> lines = csv("C5_", 4);
        row(lines.get(1), "1, 3, 1, 0, ");
        row(lines.get(3), "3, 4, 0, 0, ");
    }

    @Test
    public void lookForTheDifferentIsPlayedToTheResults() throws Exception {
        int[] ids = {R.id.buttonC6Element1, R.id.buttonC6Element2, R.id.buttonC6Element3, R.id.buttonC6Element4,
                R.id.buttonC6Element5};
        Activity test = run(R.id.buttonC6, LookForTheDifferentTest.class, "C6",
                t -> pick(t, ids, (int[]) get(t, "options"), (int) get(t, "correctAnswer")), "RRRWRRRTRRRR");
        // Three tables, three difficulties
        assertEquals(3, get(test, "levelDifficulty"));
        // One header and three rows.
        List<String> lines = csv("C6_", 4);
        row(lines.get(2), "2, 3, 0, 1, ");
        row(lines.get(3), "3, 4, 0, 0, ");

        // Page 2 shows C6's title, and Repeat speaks C6's second instruction
        Activity pages = open(R.id.buttonC6, LookForTheDifferentTest.class);
        // A new copy of C6 is opened only to check its instruction pages, after the file check
        // above.
        pages.findViewById(R.id.buttonNextPage).performClick();
        looper.idle();
        // The adapter's second fragment is the page now shown, and its view holds the title.
        View page = ((FragmentStatePagerAdapter) ((ViewPager) pages.findViewById(R.id.pager)).getAdapter()).getItem(1).getView();
        assertEquals(pages.getString(R.string.cognitiveTest6), ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
        pages.findViewById(R.id.buttonRepeat).performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow's init listener is called by hand with SUCCESS before the last spoken text is
        // read.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(pages.getString(R.string.cognitiveTest6_instruction2), tts.getLastSpokenText());
    }

    @Test
    public void followTheHandIsPlayedThroughBothPhases() throws Exception {
        // Two phases of 12 trials; a header and six rows.
        run(R.id.buttonC7, FollowTheHandTest.class, "C7", SIDES, "RRRWRRRTRRRR", "R".repeat(12));
        List<String> lines = csv("C7_", 7);
        row(lines.get(1), "1, 3, 1, 0, ");
        row(lines.get(2), "1, 3, 0, 1, ");
        row(lines.get(6), "2, 4, 0, 0, ");
    }

    // Opens the test from GamesMenu and plays one plan a phase ('R' right, 'W' wrong, 'T' no answer),
    // checking each phase's results screen and Last results, then presses back on the last one
    private Activity run(int button, Class<? extends Activity> game, String key, Answer answer, String... plans)
            throws Exception {
        Activity test = open(button, game);
        Preferences preferences = new Preferences(test);
        // Phases are played in order on the same activity, phase n using plans[n - 1].
        for (int phase = 1; phase <= plans.length; phase++) {
            if (phase > 1) {
                // From the previous phase's results, End/Exit leads into this phase's
                // instructions, which the checks below then require.
                test.findViewById(R.id.buttonEndExit).performClick();
            }
            // Start waits until the phase's last instruction page has been seen
            ViewPager pager = test.findViewById(R.id.pager);
            View start = test.findViewById(R.id.buttonStart);
            assertFalse(start.isEnabled());
            // Next page is clicked once per page after the first, ending on the last page.
            for (int i = 1; i < pager.getAdapter().getCount(); i++) {
                test.findViewById(R.id.buttonNextPage).performClick();
            }
            assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
            assertTrue(start.isEnabled());
            start.performClick();
            // play returns the summed time limits of the unanswered trials; divided by the trial
            // count this is the least possible mean response time, so "RRRWRRRTRRRR" with limit L
            // gives L / 12.
            float least = play(test, new StringBuilder(plans[phase - 1]), answer) / plans[phase - 1].length();

            assertEquals(test.getString(R.string.feedback_newRecord),
                    ((TextView) test.findViewById(R.id.tvFinalMessage)).getText().toString());
            // With several phases the getter names carry a phase suffix, as in
            // getLastCorrectResultC2Phase1; with one phase it is just the key, as in
            // getLastCorrectResultC5.
            String suffix = key + (plans.length > 1 ? "Phase" + phase : "");
            // Right answers are the R count and errors the rest, so a T counts as an error:
            // "RRRWRRRTRRRR" gives 10 and 2. play may move a T one trial later, which keeps these
            // counts.
            int right = plans[phase - 1].replaceAll("[WT]", "").length();
            assertEquals(right, pref(preferences, "getLastCorrectResult" + suffix));
            assertEquals(plans[phase - 1].length() - right, pref(preferences, "getLastErrorsResult" + suffix));
            float mrt = (float) pref(preferences, "getLastMRTResult" + suffix);
            // The stored mean must be at least that bound and less than one second above it.
            assertTrue(mrt + " ms", mrt >= least && mrt < least + 1000);
        }
        // The results are already written: back adds no row and no file
        test.onBackPressed();
        return test;
    }

    private static Activity open(int button, Class<? extends Activity> game) {
        // Each call builds a new GamesMenu to click from.
        GamesMenu menu = Robolectric.buildActivity(GamesMenu.class).setup().get();
        menu.findViewById(button).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(game.getName(), intent.getComponent().getClassName());
        // The default of true makes a missing extra fail as well as a true one.
        assertFalse(intent.getBooleanExtra("isScheduled", true));
        return Robolectric.buildActivity(game, intent).setup().get();
    }

    // Plays the trials; returns the time of the unanswered ones
    private float play(Activity test, StringBuilder plan, Answer answer) throws Exception {
        float timeouts = 0;
        for (int i = 0; i < plan.length(); i++) {
            // The 250 ms wait lets the next trial appear before its views are read.
            looper.idleFor(Duration.ofMillis(250));
            View[] views = answer.views(test);
            // A T on a trial where not tapping is right would score as a right answer, so it swaps
            // with the next character, turning "TWRR" into "WTRR"; a T in the last place here
            // would index past the end.
            if (plan.charAt(i) == 'T' && views[0] == null) {
                // No tap is right here: leave this trial's answer out on the next one
                plan.setCharAt(i, plan.charAt(i + 1));
                plan.setCharAt(i + 1, 'T');
            }
            // R taps index 0, W and T index 1; a T, or a null right view, leaves the trial to run
            // out.
            View tap = views[plan.charAt(i) == 'R' ? 0 : 1];
            if (plan.charAt(i) == 'T' || tap == null) {
                int limit = (int) get(test, "MAX_REACTION_TRIAL_TIME");
                // Only a planned T adds its limit; waiting out a no-tap trial is a right answer
                // and adds nothing.
                timeouts += plan.charAt(i) == 'T' ? limit : 0;
                looper.idleFor(Duration.ofMillis(limit));
            } else {
                // A tap is made only on a view the user could see and press.
                assertTrue(tap.isShown() && tap.isEnabled());
                tap.performClick();
            }
            // The feedback animation runs to its end on the shadow's frame clock, then the next trial waits 250 ms
            looper.idle();
        }
        return timeouts;
    }

    // The option buttons show only their pictures
    private static View[] pick(Activity test, int[] ids, int[] options, int correct) {
        // Finds the index of correct in options, and the wrong pick is the next button, wrapping:
        // options {4, 9, 2} with correct 2 gives index 2 and wrong index 0. If correct is absent
        // the loop runs off the array and throws.
        int right = 0;
        while (options[right] != correct) {
            right++;
        }
        Button[] views = {test.findViewById(ids[right]), test.findViewById(ids[(right + 1) % options.length])};
        assertEquals("", views[0].getText().toString() + views[1].getText());
        return views;
    }

    // The single CSV file of the run: its header and each row have as many columns
    private static List<String> csv(String prefix, int lines) throws Exception {
        // listFiles returns null if the folder does not exist, failing the next line; exactly one
        // file must be there.
        File[] files = new File(Environment.getExternalStorageDirectory(), "HOOP/cognitive").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().startsWith(prefix));
        List<String> all = Files.readAllLines(files[0].toPath());
        assertEquals(lines, all.size());
        for (String line : all) {
            // Every line must split into as many comma-separated fields as the header; split drops
            // trailing empty fields, so those are not counted.
            assertEquals(line, all.get(0).split(",").length, line.split(",").length);
        }
        return all;
    }

    // The columns after the timestamp
    private static void row(String line, String start) {
        // Splitting on ", " with limit 2 drops the first column and keeps the rest whole.
        assertTrue(line, line.split(", ", 2)[1].startsWith(start));
    }

    private static Object pref(Preferences preferences, String getter) throws Exception {
        // Calls a public no-argument getter by name; a name Preferences lacks throws
        // NoSuchMethodException.
        return Preferences.class.getMethod(getter).invoke(preferences);
    }

    private static Field field(Object target, String name) throws Exception {
        // getDeclaredField looks only in the runtime class, not its superclasses, and
        // setAccessible opens private fields.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    private static void set(Object target, String name, int value) throws Exception {
        // setInt needs the field to be an int.
        field(target, name).setInt(target, value);
    }
}
