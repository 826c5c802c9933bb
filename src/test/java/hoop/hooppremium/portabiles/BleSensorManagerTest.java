/*
 * Checks BleSensorManager's static helpers against Robolectric shadows: the Bluetooth enable
 * request, the runtime permission request, and a scan that sorts advertised devices into known and
 * unknown. The two check helpers return 0 when nothing is left to do and non-zero otherwise. The
 * tests read the started intent or the permission request back from the shadowed activity.
 */
package hoop.hooppremium.portabiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import hoop.hooppremium.portabiles.enums.KnownSensor;
import hoop.hooppremium.stubs.HoopSensorsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleSensorManagerTest {
    /**
     * A bare Activity is enough here, since it only has to start the enable intent and receive
     * permission requests.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void bluetoothOffIsRequestedWithTheCodeTheScreensCheck() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, the helper returns non-zero and starts the system enable request
        // for a result.
        assertTrue(BleSensorManager.enableBluetooth(activity) != 0);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The screens compare the result against this exact request code, so changing it breaks
        // their handling.
        assertEquals(47789, request.requestCode);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(0, BleSensorManager.enableBluetooth(activity));
    }

    @Test
    public void missingPermissionsAreRequestedLocationFirstOnlyWhenAsked() {
        // With the flag false, missing permissions give a non-zero result, but nothing is
        // requested.
        assertTrue(BleSensorManager.checkBtLePermissions(activity, false) != 0);
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());

        // With the flag true, the same check also asks for the permissions, with fine location
        // listed first.
        assertTrue(BleSensorManager.checkBtLePermissions(activity, true) != 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(61453, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // Once all three permissions are granted, the check returns 0, even when asked to request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(0, BleSensorManager.checkBtLePermissions(activity, true));
    }

    @Test
    public void scanTellsHoopSensorsFromOtherDevicesUntilCancelled() {
        // Only the constructor is needed; the two names it takes are what the scan reports below.
        new HoopSensorsStandIn("hoop7", "Speaker");
        final List<String> found = new ArrayList<>();
        BleSensorManager.searchBleDevices(new SensorFoundCallback() {
            @Override
            public boolean onKnownSensorFound(SensorInfo info, int position) {
                found.add(info.getName() + " " + info.getDeviceClass() + " " + position);
                return true;
            }

            @Override
            public boolean onKnownSensorFound(SensorInfo info) {
                return true;
            }

            @Override
            public boolean onUnknownSensorFound(String sensorName, String deviceAddress) {
                found.add(sensorName + " unknown");
                return true;
            }
        });
        // The lowercase hoop7 is still treated as a HOOP sensor at position 0, while Speaker goes
        // to onUnknownSensorFound. Exactly two callbacks fire.
        assertTrue(found.containsAll(Arrays.asList("hoop7 " + KnownSensor.HOOP + " 0", "Speaker unknown")));
        assertEquals(2, found.size());

        // Cancelling must leave the shadowed LE scanner with no active scans.
        BleSensorManager.cancelRunningScans();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }
}
