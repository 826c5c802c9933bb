package hoop.hooppremium.motor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import hoop.hooppremium.R;
import hoop.hooppremium.RecommendationsActivity;
import hoop.hooppremium.motor.lowerlimbs.GaitExerciseG1;
import hoop.hooppremium.motor.upperlimbs.FrontalExerciseF1;
import hoop.hooppremium.motor.upperlimbs.FrontalExerciseF3;
import hoop.hooppremium.motor.upperlimbs.HandsExerciseH5;
import hoop.hooppremium.stubs.HoopSensorsStandIn;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Preferences;

/**
 * The two motion sensors, played by the stand-in: connected and synchronised from the body
 * movements menu, then counting the exercises' movements.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorExercisesTest {
    private HoopSensorsStandIn sensors;
    private ActivityController<BodyMovementsMenu> menu;
    private ActivityController<SensorConnection> connection;

    @Before
    public void freshRun() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shared state a new app process starts with
        Constants.Portabiles.isServiceInit = false;
        Constants.Algorithms.isExerciseStarted = false;
        Constants.Algorithms.peaks_right = null;
        Constants.Statistics.isMovementInTime = false;
        sensors = new HoopSensorsStandIn("HoopA", "HoopB");
    }

    @Test
    public void menuYesConnectsAndSynchronisesBothSensorsForUpperAndLowerLimbs() {
        assertEquals(UpperLimbsTrainingMenu.class.getName(), connect(R.id.buttonMenu1, 1).getComponent().getClassName());
        assertEquals("HoopB", Constants.SensorInfo.nameRightSensor);
        assertEquals("HoopA", Constants.SensorInfo.nameLeftSensor);
        assertEquals(LowerLimbsTrainingMenu.class.getName(), connect(R.id.buttonMenu2, 0).getComponent().getClassName());
        assertEquals("HoopA", Constants.SensorInfo.nameRightSensor);
        assertEquals("HoopB", Constants.SensorInfo.nameLeftSensor);
    }

    @Test
    public void sensorsCountTheMovementsOfAnArmExerciseAndOfWalking() throws Exception {
        FrontalExerciseF1 f1 = (FrontalExerciseF1) exercise(connect(R.id.buttonMenu1, 1), R.id.buttonF1).get();
        play(f1, R.id.buttonStart);
        // Both arms down before the first beat, then up, down and up, each before its beat
        pose(0, 0, 0, 2000, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        beat(f1, 1);
        for (int k = 1; k <= 4; k++) {
            if (k < 4) {
                pose(0, 0, 0, 2000 * (1 - k % 2), 0, 2000 * (k % 2));
            }
            beat(f1, k + 1);
        }
        assertEquals(f1.getString(R.string.upper_correct_botharmsup), ((TextView) f1.findViewById(R.id.tvFeedback)).getText().toString());
        f1.findViewById(R.id.buttonPlayStop).performClick();
        // Per side 3 movements and 2 beats without one, in or out of time
        String[] row = rows("F1").get(0).split(", ");
        for (int side = 6; side <= 10; side += 4) {
            assertEquals(3, Integer.parseInt(row[side]) + Integer.parseInt(row[side + 1]));
            assertEquals(2, Integer.parseInt(row[side + 2]) + Integer.parseInt(row[side + 3]));
        }
        assertEquals(3, new Preferences(f1).getLastCorrectResultF1());

        Intent lower = connect(R.id.buttonMenu2, 0);
        List<?> listeners = (List<?>) field(Constants.Portabiles.mSensorEventGenerator, "mListeners");
        int before = listeners.size();
        ActivityController<? extends Activity> g1 = exercise(lower, R.id.buttonG1);
        play(g1.get(), R.id.buttonstart);
        // Five strides a foot: the right one (sensor 0) every 1.2 s, the left one every 1.0 s
        for (int stride = 0; stride < 5; stride++) {
            step(0, 240);
            step(1, 200);
        }
        pose(0, 0, 0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        g1.get().findViewById(R.id.buttonPlayStop).performClick();
        // A frame already on its way when Stop is pressed gets the steps detected, once for all
        // such frames; Back stores them
        sensors.stream(0, 2, 0, 0, 0, 0, 0, 0);
        idle();
        g1.get().onBackPressed();
        List<String> rows = rows("G1");
        // A value under each of the header's names: the mean stride of 1.0 s and 1.2 s, and five steps a foot
        assertEquals(((String) field(g1.get(), "header")).split(", ").length, rows.get(1).split(", ").length);
        assertTrue(rows.get(1), rows.get(1).contains(", [50], [55.0], [0.0], [1.0999999], 5, 5, "));
        // The closed screen leaves no listener on the shared generator
        g1.pause().stop().destroy();
        assertEquals(before, listeners.size());
    }

    @Test
    public void scheduledExerciseAnsweredYesUsesTheSensorsConnectedBefore() throws Exception {
        connect(R.id.buttonMenu1, 1);
        // Leaving the body movements menu clears its answer, so the schedule asks again
        menu.pause().stop().destroy();
        Activity recommendations = Robolectric.buildActivity(RecommendationsActivity.class).setup().get();
        // The schedule the server would send: F1 at 60 bpm for 30 s
        Method update = RecommendationsActivity.class.getDeclaredMethod("updateArrays", int.class, int.class, int.class);
        update.setAccessible(true);
        update.invoke(recommendations, 0, 60, 30);
        Method show = RecommendationsActivity.class.getDeclaredMethod("setElements");
        show.setAccessible(true);
        show.invoke(recommendations);
        assertTrue(recommendations.findViewById(R.id.buttonF1).isShown());
        recommendations.findViewById(R.id.buttonF1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent scheduled = shadowOf(recommendations).getNextStartedActivity();
        assertTrue(scheduled.getBooleanExtra("isScheduled", false));

        FrontalExerciseF1 f1 = Robolectric.buildActivity(FrontalExerciseF1.class, scheduled).setup().get();
        play(f1, R.id.buttonStart);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        f1.findViewById(R.id.buttonPlayStop).performClick();
        idle();
        // The stop reaches the sensors connected before, and the row names both sides as connected
        assertArrayEquals(new byte[]{(byte) 0xC1}, sensors.lastCommand(0));
        String[] row = rows("F1").get(0).split(", ");
        assertEquals(Arrays.asList("60", "30000", "true", "true", "false", "true"),
                Arrays.asList(row[2], row[3], row[16], row[17], row[18], row[19]));
    }

    @Test
    public void slipsOnTheSensorPathAreMended() throws Exception {
        // A pause between Connect and Exercises (a dialog, or Home and back) keeps the connection
        SensorConnection screen = open(R.id.buttonMenu1);
        connection.pause().resume();
        assertEquals(label("synchronizeRightArm"), ((Button) screen.findViewById(R.id.buttonStart)).getText().toString());
        assertTrue(Constants.SensorInfo.isSensorsConnected);
        // A lost connection starts a new attempt, which adds no listener to start more next time
        List<?> listeners = (List<?>) field(Constants.Portabiles.mSensorEventGenerator, "mListeners");
        int before = listeners.size();
        sensors.loseConnection(0);
        idle();
        assertEquals(label("connecting"), ((Button) screen.findViewById(R.id.buttonStart)).getText().toString());
        assertEquals(before, listeners.size());
        // nor one when the screen was closed
        connection.pause().stop().destroy();
        assertEquals(before - 1, listeners.size());

        // H5 is evaluated as the one-by-one hands pattern of H2
        Intent upper = connect(R.id.buttonMenu1, 1);
        HandsExerciseH5 h5 = (HandsExerciseH5) exercise(upper, R.id.buttonH5).get();
        play(h5, R.id.buttonStart);
        pose(0, 1440, 0, 0, 0, 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(h5.getString(R.string.upper_hands_initial), Constants.Algorithms.textView_exercise_feedback);
        // Stopped after its first phase, the sensors stream on: the next frame runs the step
        // detection for both feet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        h5.findViewById(R.id.buttonPlayStop).performClick();
        sensors.stream(0, 1, 0, 0, 0, 0, 0, 0);
        assertNotNull(Constants.Algorithms.peaks_right);
        // Its results file is named as H5's
        h5.onBackPressed();
        assertFalse(rows("H5").isEmpty());

        // F3's stop ends the exercise for the sensors' classification, as its siblings' do
        FrontalExerciseF3 f3 = (FrontalExerciseF3) exercise(upper, R.id.buttonF3).get();
        play(f3, R.id.buttonStart);
        assertTrue(Constants.Algorithms.isExerciseStarted);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        f3.findViewById(R.id.buttonPlayStop).performClick();
        assertFalse(Constants.Algorithms.isExerciseStarted);
    }

    // The exercise that the training menu's button opens
    private static ActivityController<? extends Activity> exercise(Intent trainingMenu, int button) throws Exception {
        Class<? extends Activity> menu = (Class<? extends Activity>) Class.forName(trainingMenu.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(menu, trainingMenu).setup().get();
        screen.findViewById(button).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
    }

    // Pages through the instructions, opens the start screen (50 bpm unless scheduled) and plays
    private static void play(Activity exercise, int start) {
        for (int k = 0; k < 5 && exercise.findViewById(R.id.buttonNextPage) != null; k++) {
            exercise.findViewById(R.id.buttonNextPage).performClick();
        }
        assertTrue(exercise.findViewById(start).isEnabled());
        exercise.findViewById(start).performClick();
        Spinner rhythm = exercise.findViewById(R.id.spinner);
        if (rhythm != null) {
            rhythm.setSelection(2);
            exercise.findViewById(R.id.buttonStart).performClick();
        }
        exercise.findViewById(R.id.buttonPlayStop).performClick();
    }

    // Both sensors held still long enough to be classified, with the given gyro and accel counts
    private void pose(int gyroX, int gyroY, int gyroZ, int accelX, int accelY, int accelZ) {
        for (int i = 0; i < 2; i++) {
            sensors.stream(i, 40, gyroX, gyroY, gyroZ, accelX, accelY, accelZ);
        }
    }

    // One stride of sensor i: rest, then a swing of the foot (gyro Z down to -200 deg/s and back)
    private void step(int i, int samples) {
        sensors.stream(i, samples - 39, 0, 0, 0, 0, 0, 0);
        for (int k = -19; k <= 19; k++) {
            sensors.stream(i, 1, 0, 0, -160 * (20 - Math.abs(k)), 0, 0, 0);
        }
    }

    // Waits in real time until the exercise's screen has had the metronome's n-th beat
    private static void beat(Activity exercise, int n) throws Exception {
        for (int k = 0; k < 500 && (Integer) field(exercise, "timerCounter") < n; k++) {
            Thread.sleep(10);
            idle();
        }
    }

    // BodyMovementsMenu's "Yes", then SensorConnection's pages, Check and Connect
    private SensorConnection open(int limbs) {
        menu = Robolectric.buildActivity(BodyMovementsMenu.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        menu.get().findViewById(limbs).performClick();
        Intent next = shadowOf(menu.get()).getNextStartedActivity();
        assertEquals(SensorConnection.class.getName(), next.getComponent().getClassName());
        connection = Robolectric.buildActivity(SensorConnection.class, next).setup();
        SensorConnection screen = connection.get();
        screen.findViewById(R.id.buttonNextPage).performClick();
        screen.findViewById(R.id.buttonNextPage).performClick();
        idle();
        screen.findViewById(R.id.buttonCheck).performClick();
        Button button = screen.findViewById(R.id.buttonStart);
        assertTrue(button.isShown() && button.isEnabled());
        // The scan reports the sensors after Connect returned, as a device's scan does
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        Set<ScanResult> advertised = ReflectionHelpers.getField(scanner, "scanResults");
        List<ScanResult> later = new ArrayList<>(advertised);
        advertised.clear();
        button.performClick();
        idle();
        for (ScanCallback scan : scanner.getScanCallbacks()) {
            for (ScanResult result : later) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        advertised.addAll(later);
        idle();
        sensors.acceptConnections();
        idle();
        assertEquals(2, Constants.Portabiles.sensorsConnected.size());
        assertEquals(label(limbs == R.id.buttonMenu1 ? "synchronizeRightArm" : "synchronizeRightLeg"), button.getText().toString());
        return screen;
    }

    // Connects and synchronises the two sides, sensor `right` shaken for the right side and the
    // other one for the left; returns the training menu that "Exercises" starts
    private Intent connect(int limbs, int right) {
        SensorConnection screen = open(limbs);
        screen.findViewById(R.id.buttonStart).performClick();
        idle();
        Button button = screen.findViewById(R.id.buttonStart);
        for (int side = 0; side < 2; side++) {
            if (side == 1) {
                assertEquals(label(limbs == R.id.buttonMenu1 ? "synchronizeLeftArm" : "synchronizeLeftLeg"), button.getText().toString());
                button.performClick();
            }
            assertTrue(button.isEnabled());
            button.performClick();
            int shaken = side == 0 ? right : 1 - right;
            for (int k = 0; k < 10; k++) {
                sensors.stream(shaken, 20, 0, 0, 0, 0, k % 2 == 0 ? 2000 : -2000, k % 2 == 0 ? -2000 : 2000);
                sensors.stream(1 - shaken, 20, 0, 0, 0, 2000, 0, 0);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.SensorInfo.SYNCHRONIZATION_TIME));
        }
        assertEquals(label("exercises"), button.getText().toString());
        button.performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    // The rows of the results files that the exercise with this code wrote under HOOP/motor
    private static List<String> rows(String code) throws Exception {
        List<String> rows = new ArrayList<>();
        for (Path f : Files.walk(new File(Environment.getExternalStorageDirectory(), "HOOP/motor").toPath())
                .filter(p -> p.getFileName().toString().startsWith(code + "_")).sorted().collect(Collectors.toList())) {
            List<String> lines = Files.readAllLines(f);
            rows.addAll(lines.subList(1, lines.size()));
        }
        return rows;
    }

    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
    }

    private static String label(String name) {
        Context c = RuntimeEnvironment.getApplication();
        return c.getString(c.getResources().getIdentifier(name, "string", c.getPackageName()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
