package hoop.hooppremium.portabiles;

import static hoop.hooppremium.stubs.HoopSensorsStandIn.packet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import hoop.hooppremium.portabiles.sensors.AbstractSensor;
import hoop.hooppremium.portabiles.sensors.HoopSensor;
import hoop.hooppremium.stubs.HoopSensorsStandIn;
import hoop.hooppremium.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Scan, bind, connect and stream through BleSensorManager, BleServiceManager, BleService and
 * HoopSensor, with the stand-in playing the two sensors.
 */
@RunWith(RobolectricTestRunner.class)
public class BleSensorFlowTest {
    private HoopSensorsStandIn sensors;
    private BleServiceManager manager;
    /**
     * Written by the Recorder, so the last entry is always the most recent callback.
     */
    private final List<String> events = new ArrayList<>();
    private final List<HoopSensor.HoopDataFrame> frames = new ArrayList<>();

    @Before
    public void scanAndConnect() {
        sensors = new HoopSensorsStandIn("HOOP1", "HOOP2");
        final ArrayList<SensorInfo> found = new ArrayList<>();
        // The results arrive before searchBleDevices returns, since found is checked right after
        // it with no idle.
        BleSensorManager.searchBleDevices(new SensorFoundCallback() {
            @Override
            public boolean onKnownSensorFound(SensorInfo info, int position) {
                found.add(info);
                return true;
            }

            @Override
            public boolean onKnownSensorFound(SensorInfo info) {
                return true;
            }
        });
        assertEquals(2, found.size());

        manager = new BleServiceManager(RuntimeEnvironment.getApplication());
        Recorder recorder = new Recorder();
        manager.setSensorCallback(recorder);
        manager.setAllSensorCallback(recorder);
        manager.connectSensors(found);
        idle();
        sensors.acceptConnections();
        idle();
    }

    @Test
    public void scannedSensorsConnectStreamAndDeliverFrames() {
        assertTrue(events.containsAll(Arrays.asList("scan true", "connected HOOP1", "connected HOOP2")));
        assertEquals("all connected", events.get(events.size() - 1));

        manager.startStreaming();
        idle();
        assertArrayEquals(new byte[]{(byte) 0xC2}, sensors.lastCommand(0));
        assertArrayEquals(new byte[]{(byte) 0xC2}, sensors.lastCommand(1));
        assertEquals("all streaming", events.get(events.size() - 1));

        // Sends two packets from sensor 0: six gyro and accel values, then a counter that becomes
        // the frame timestamp. The extremes -32768 and 32767 check that the full signed 16-bit
        // range survives decoding.
        sensors.send(0, packet(160, -16, 32, 2000, -2000, 1000, 258), packet(0, 0, -32768, 0, 32767, 0, 259));
        idle();
        assertEquals(2, frames.size());
        HoopSensor.HoopDataFrame frame = frames.get(0);
        // The sensor's toString begins with the device name before a colon.
        assertEquals("HOOP1", frame.getOriginatingSensor().toString().split(":")[0]);
        assertEquals(258, frame.getTimestamp(), 0);
        assertArrayEquals(new double[]{160, -16, 32, 2000, -2000, 1000}, new double[]{frame.getGyroX(), frame.getGyroY(),
                frame.getGyroZ(), frame.getAccelX(), frame.getAccelY(), frame.getAccelZ()}, 0);
        assertEquals(259, frames.get(1).getTimestamp(), 0);
        assertEquals(-32768, frames.get(1).getGyroZ(), 0);
        assertEquals(32767, frames.get(1).getAccelY(), 0);
    }

    @Test
    public void counterWrapsKeepTimeRisingAndMalformedNotificationsAreDropped() {
        manager.startStreaming();
        idle();
        // A counter of 32767 followed by 0 gives times 32768 rather than 0, so timestamps keep
        // rising across the wrap. The 15-byte notification that follows adds no frame.
        sensors.send(1, packet(0, 0, 0, 0, 0, 0, 32767), packet(0, 0, 0, 0, 0, 0, 0));
        sensors.send(1, new byte[15]);
        idle();
        assertEquals(2, frames.size());
        assertEquals(32767, frames.get(0).getTimestamp(), 0);
        assertEquals(32768, frames.get(1).getTimestamp(), 0);
    }

    @Test
    public void stopEndsTheFramesAndALostSensorIsToldApartFromADisconnect() {
        manager.startStreaming();
        idle();
        // After stopping, each sensor gets a stop callback, and later notifications no longer
        // produce frames.
        manager.stopStreaming();
        idle();
        assertArrayEquals(new byte[]{(byte) 0xC1}, sensors.lastCommand(0));
        assertTrue(events.containsAll(Arrays.asList("stop HOOP1", "stop HOOP2")));
        sensors.send(0, packet(0, 0, 0, 0, 0, 0, 1));
        idle();
        assertTrue(frames.isEmpty());

        // A lost link must be reported as "lost", not "disconnected". The later disconnectSensors
        // then reports only HOOP2, followed by the group event.
        sensors.loseConnection(0);
        idle();
        assertEquals("lost HOOP1", events.get(events.size() - 1));
        manager.disconnectSensors();
        idle();
        assertEquals(Arrays.asList("disconnected HOOP2", "all disconnected"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void loggingSwitchedOnBeforeTheBindOrWhileStreamingKeepsTheFramesComing() {
        // An exercise's own manager, not bound yet
        new BleServiceManager(RuntimeEnvironment.getApplication()).enableLogging();

        manager.startStreaming();
        idle();
        manager.enableLogging();
        idle();
        // This is a global static flag, reset in finally so a failing send cannot leak it into
        // other tests.
        Constants.Algorithms.isExerciseStarted = true;
        try {
            sensors.send(0, packet(0, 0, 0, 0, 0, 0, 1));
            idle();
        } finally {
            Constants.Algorithms.isExerciseStarted = false;
        }
        assertEquals(1, frames.size());
    }

    /**
     * Runs every task queued on the main looper, which is where these tests receive the BLE
     * callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Turns each callback into a short string in events, or a frame in frames. onStartStreaming
     * and onMessageReceived record nothing, so only the listed events can appear.
     */
    private class Recorder implements SensorCallback, AllSensorCallback {
        @Override
        public void onScanResult(boolean successful) {
            events.add("scan " + successful);
        }

        @Override
        public void onSensorConnected(AbstractSensor sensor) {
            events.add("connected " + sensor.getDeviceName());
        }

        @Override
        public void onSensorDisconnected(AbstractSensor sensor) {
            events.add("disconnected " + sensor.getDeviceName());
        }

        @Override
        public void onSensorConnectionLost(AbstractSensor sensor) {
            events.add("lost " + sensor.getDeviceName());
        }

        @Override
        public void onStartStreaming(AbstractSensor sensor) {
        }

        @Override
        public void onStopStreaming(AbstractSensor sensor) {
            events.add("stop " + sensor.getDeviceName());
        }

        @Override
        public void onDataReceived(HoopSensor.HoopDataFrame hoopDataFrame) {
            frames.add(hoopDataFrame);
        }

        @Override
        public void onMessageReceived(AbstractSensor sensor, Object... data) {
        }

        @Override
        public void onAllSensorsConnected() {
            events.add("all connected");
        }

        @Override
        public void onAllSensorsDisconnected() {
            events.add("all disconnected");
        }

        @Override
        public void onAllSensorsStreaming() {
            events.add("all streaming");
        }
    }
}
