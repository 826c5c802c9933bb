/*
 * Runs the app's login, main menu and schedules screens under Robolectric against a local HTTP
 * server started from a temporary properties file, checking both what the screens store in
 * Preferences and which screens they start. Each test gets a fresh server on a port chosen by the
 * system and points the app at it through the hoop.server system property, which is cleared
 * afterwards. The file defines a patient with a linked therapist and a schedule, and a patient
 * without either; the helpers log one of them in, follow the screens the app opens, and read back
 * the texts shown or the Intents started.
 */
package hoop.hooppremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import hoop.hooppremium.cognitive.CompleteTheSerieTest;
import hoop.hooppremium.fingertapping.TapOnTheDrumToTheRhythm;
import hoop.hooppremium.motor.upperlimbs.FrontalExerciseF1;
import hoop.hooppremium.smartgames.puzzle.PuzzleActivity;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Preferences;
import server.AppServer;

/**
 * Log in, the main menu's refresh and the scheduled exercises, against the app's server
 * replacement (stubs/server) started here on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServerTest {

    /**
     * TemporaryFolder deletes the properties file after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private Preferences preferences;

    @Before
    public void startServer() throws Exception {
        File data = folder.newFile("server.properties");
        // Each schedule entry is an exercise code, then a bpm, then a duration, matching the
        // extras checked in scheduledExercises; one code matches no exercise.
        Files.write(data.toPath(), ("key=YOUR_JWT_SIGNING_KEY_PLACEHOLDER_VALUE\n"
                + "user.ana=true,7,pw-a\nuser.ben=true,0,pw-b\ntherapist.7=Eva,Luna,eva@example.org\n"
                + "schedule.ana=FT1 60 120, XX9 10 10, FTS2 80 90, C3 0 45, SG1 0 300\n").getBytes());
        // Port 0 lets the system pick a free port, which is read back from the server's address on
        // the next line.
        server = AppServer.start(data.getPath(), 0);
        System.setProperty("hoop.server", "http://127.0.0.1:" + server.getAddress().getPort());
        // Built on the Robolectric application, so it sees what the screens store.
        preferences = new Preferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // Cleared before stopping so that no later test reaches this server's address.
        System.clearProperty("hoop.server");
        server.stop(0);
    }

    // The screen a user gets after logging in, started as the login screen starts it
    private static Activity menuOf(String user, String password) throws Exception {
        return AppStart.start(AppStart.logIn(AppStart.startLauncher(), user, password));
    }

    /**
     * Returns the next Intent the screen started after the click, or null when it started none, as
     * with the sensor question in scheduledExercises.
     */
    private static Intent click(Activity screen, int button) {
        // performClick runs the listener even on a hidden view, so visibility is checked first.
        assertEquals(View.VISIBLE, screen.findViewById(button).getVisibility());
        screen.findViewById(button).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void logsIn() throws Exception {
        // A wrong password or an empty field: the login screen again, nothing stored
        for (String password : new String[]{"pw-b", ""}) {
            // The wrong password and the empty one must both lead back to the login screen.
            Intent again = AppStart.logIn(AppStart.startLauncher(), "ana", password);
            assertEquals(LoginActivity.class.getName(), again.getComponent().getClassName());
        }
        // All three stay at their defaults, so a failed login keeps nothing.
        assertEquals("", preferences.getAuthToken());
        assertFalse(preferences.getIsPatient());
        assertEquals("", preferences.getAlias());

        Intent menu = AppStart.logIn(AppStart.startLauncher(), "ana", "pw-a");
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        // Only the Bearer scheme and the start of an encoded JSON header are checked.
        assertTrue(preferences.getAuthToken().startsWith("Bearer ey"));
        assertTrue(preferences.getIsPatient());
        assertEquals("ana", preferences.getAlias());
    }

    @Test
    public void menuRefresh() throws Exception {
        Activity menu = menuOf("ana", "pw-a");
        // The refresh runs in the background, so the lambda returns null until a therapist name is
        // stored and await keeps polling.
        assertEquals("Eva Luna", AppStart.await(() -> "".equals(preferences.getLinkedTherapist()) ? null : preferences.getLinkedTherapist()));
        assertTrue(preferences.getHasTherapist());
        // The next start shows the recommendations; the therapist screen shows the therapist's panel
        menu = AppStart.start(new Intent(menu, MenuActivity.class));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.buttonMenu2).getVisibility());
        // Two clicks: buttonMenu1 on the menu, then buttonMenu2 on the screen it starts, each
        // started Intent run through AppStart.start.
        Activity therapist = AppStart.start(click(AppStart.start(click(menu, R.id.buttonMenu1)), R.id.buttonMenu2));
        assertEquals(View.VISIBLE, therapist.findViewById(R.id.lTherapistInfo).getVisibility());
        assertEquals(View.GONE, therapist.findViewById(R.id.lNewTherapist).getVisibility());
        TextView name = therapist.findViewById(R.id.etTherapist);
        assertEquals("Eva Luna", name.getText().toString());
        // isShown also requires every ancestor to be visible, which the layout visibility check
        // above does not.
        assertTrue(name.isShown());

        // A patient without a therapist: no recommendations on the next start
        menu = menuOf("ben", "pw-b");
        // The flag is still true from the first login, so await waits until the second user's
        // refresh clears it.
        assertEquals(false, AppStart.await(() -> preferences.getHasTherapist() ? null : false));
        menu = AppStart.start(new Intent(menu, MenuActivity.class));
        assertEquals(View.GONE, menu.findViewById(R.id.buttonMenu2).getVisibility());

        // Logging out returns to the login screen, clears the token and finishes the menu.
        assertEquals(LoginActivity.class.getName(), click(menu, R.id.buttonLogOut).getComponent().getClassName());
        assertEquals("", preferences.getAuthToken());
        assertTrue(menu.isFinishing());
    }

    // The schedules screen of a user, as the main menu starts it, once its request is done
    private static Activity schedules(String user, String password) throws Exception {
        Activity recommendations = AppStart.start(new Intent(menuOf(user, password), RecommendationsActivity.class));
        // Drains the Intents this screen started while being created, so click later reads only
        // the one its button starts.
        while (shadowOf(recommendations).getNextStartedActivity() != null) { }
        // The request task is read by reflection and awaited until FINISHED, so the exercise
        // buttons are filled in before the screen is read.
        Field recs = RecommendationsActivity.class.getDeclaredField("recs");
        recs.setAccessible(true);
        assertNotNull(AppStart.await(() -> ((AsyncTask<?, ?, ?>) recs.get(recommendations)).getStatus()
                == AsyncTask.Status.FINISHED ? true : null));
        return recommendations;
    }

    private static String shown(Activity screen) {
        StringBuilder texts = new StringBuilder();
        // Texts are expected one per line in view-tree order, the way the expected strings in
        // scheduledExercises are built.
        AppStart.collectTexts(screen.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    @Test
    public void scheduledExercises() throws Exception {
        // Each exercise of the schedule under its header (in the layout's order), and nothing else;
        // an unknown code is skipped
        Activity recommendations = schedules("ana", "pw-a");
        // Rows hold header id, button id, activity started, bpm and duration, in the layout's
        // order rather than the file's, which lists the frontal exercise first.
        Object[][] schedule = {{R.id.tvsimple, R.id.buttonFTS2, TapOnTheDrumToTheRhythm.class, 80, 90},
                {R.id.tvfrontal, R.id.buttonF1, FrontalExerciseF1.class, 60, 120},
                {R.id.tvcognitive, R.id.buttonC3, CompleteTheSerieTest.class, 0, 45},
                {R.id.tvsmartgames, R.id.buttonSG1, PuzzleActivity.class, 0, 300}};
        String expected = "";
        for (Object[] e : schedule) {
            expected += ((TextView) recommendations.findViewById((Integer) e[0])).getText() + "\n"
                    + ((TextView) recommendations.findViewById((Integer) e[1])).getText() + "\n";
        }
        // startsWith allows views after the back button, but everything before it must match
        // exactly, so any extra header or exercise fails.
        String back = recommendations.getString(R.string.buttonBack) + "\n";
        assertTrue(shown(recommendations).startsWith(expected + back));

        // A click starts it, scheduled, with its bpm and duration (a motor exercise after the sensor question)
        Constants.SensorInfo.useSensors = "";
        for (Object[] e : schedule) {
            Intent started = click(recommendations, (Integer) e[1]);
            // A null Intent means the sensor dialog opened; pressing its positive button and
            // running the main looper lets the exercise start.
            if (started == null) {
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                started = shadowOf(recommendations).getNextStartedActivity();
            }
            assertEquals(((Class<?>) e[2]).getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra("isScheduled", false));
            // The -1 default makes a missing extra fail rather than match 0, which two exercises
            // expect as bpm.
            assertEquals(e[3], started.getIntExtra("bpm", -1));
            assertEquals(e[4], started.getIntExtra("duration", -1));
        }
        // Once answered, the sensor question is not asked again and a motor exercise starts at once
        Intent again = click(recommendations, R.id.buttonF1);
        // The answer given in the earlier dialog is kept, so this click starts the exercise
        // directly with its scheduled duration of 120.
        assertEquals(FrontalExerciseF1.class.getName(), again.getComponent().getClassName());
        assertEquals(120, again.getIntExtra("duration", -1));

        // An empty schedule: only the back button
        assertTrue(shown(schedules("ben", "pw-b")).startsWith(back));
    }
}
