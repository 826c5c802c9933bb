package hoop.hooppremium.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the two Hoop BLE motion sensors (a device, not part of the app). It plays them to
 * the app through Robolectric's Bluetooth shadows: each sensor is advertised to the next scan and
 * offers the Hoop streaming service (6e400002 command, 6e400003 notified IMU data), so the app's
 * own BleService, BleServiceManager and HoopSensor run unchanged.
 */
public class HoopSensorsStandIn {
    public static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID COMMAND = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID DATA = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice[] devices;
    private final int[] counters;

    /** Bluetooth on, and one advertised sensor per name; names hold no ':' or '_'. */
    public HoopSensorsStandIn(String... names) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        devices = new BluetoothDevice[names.length];
        counters = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            devices[i] = adapter.getRemoteDevice("00:11:22:33:44:5" + i);
            ShadowBluetoothDevice device = shadowOf(devices[i]);
            device.setName(names[i]);
            device.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
                @Override
                public void onNewGattConnection(BluetoothGatt gatt) {
                    BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
                            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
                    BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
                    data.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                    service.addCharacteristic(data);
                    shadowOf(gatt).addDiscoverableService(service);
                    shadowOf(gatt).allowCharacteristicNotification(data);
                }
            });
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(devices[i], null, -50, 0));
        }
    }

    /** The sensors accept the connections the app opened last. */
    public void acceptConnections() {
        for (int i = 0; i < devices.length; i++) {
            shadowOf(gatt(i)).notifyConnection(devices[i].getAddress());
        }
    }

    /** The bytes last written to sensor i: 0xC2 starts streaming, 0xC1 stops it. */
    public byte[] lastCommand(int i) {
        return shadowOf(gatt(i)).getLatestWrittenBytes();
    }

    /** Sensor i sends one notification holding the given bytes (usually packets). */
    public void send(int i, byte[]... packets) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            bytes.write(packet, 0, packet.length);
        }
        BluetoothGattCharacteristic data = gatt(i).getService(SERVICE).getCharacteristic(DATA);
        data.setValue(bytes.toByteArray());
        shadowOf(gatt(i)).getGattCallback().onCharacteristicChanged(gatt(i), data);
    }

    /** Sensor i streams n samples of the same gyro and accel X, Y, Z counts, its counter going on. */
    public void stream(int i, int n, int gyroX, int gyroY, int gyroZ, int accelX, int accelY, int accelZ) {
        byte[][] packets = new byte[n][];
        for (int k = 0; k < n; k++) {
            counters[i] = (counters[i] + 1) % 32768;
            packets[k] = packet(gyroX, gyroY, gyroZ, accelX, accelY, accelZ, counters[i]);
        }
        send(i, packets);
    }

    /** Sensor i goes out of range. */
    public void loseConnection(int i) {
        shadowOf(gatt(i)).notifyDisconnection(devices[i].getAddress());
    }

    /** A 14-byte packet: gyro and accel X, Y, Z as int16 little-endian, then a 15-bit big-endian counter. */
    public static byte[] packet(int gyroX, int gyroY, int gyroZ, int accelX, int accelY, int accelZ, int counter) {
        int[] values = {gyroX, gyroY, gyroZ, accelX, accelY, accelZ};
        byte[] packet = new byte[14];
        for (int k = 0; k < 6; k++) {
            packet[2 * k] = (byte) values[k];
            packet[2 * k + 1] = (byte) (values[k] >> 8);
        }
        packet[12] = (byte) ((counter >> 8) & 0x7f);
        packet[13] = (byte) counter;
        return packet;
    }

    private BluetoothGatt gatt(int i) {
        List<BluetoothGatt> gatts = shadowOf(devices[i]).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }
}
