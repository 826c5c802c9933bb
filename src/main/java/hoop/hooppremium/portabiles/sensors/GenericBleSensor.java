package hoop.hooppremium.portabiles.sensors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import hoop.hooppremium.portabiles.BleGattAttributes;
import hoop.hooppremium.portabiles.SensorDataProcessor;
import hoop.hooppremium.portabiles.enums.HardwareSensor;
import hoop.hooppremium.portabiles.enums.SensorMessage;
import hoop.hooppremium.portabiles.enums.SensorState;

import java.util.EnumSet;
import java.util.LinkedList;

/**
 * A sensor on Bluetooth LE. Connecting discovers the services, enables the notifications that
 * subclasses ask for, and only then reports the sensor connected. New values go to
 * onNewCharacteristicValue; this class handles the battery level.
 */
public class GenericBleSensor extends AbstractSensor {
    protected final String TAG = getClass().getSimpleName();

    protected BluetoothGatt mGatt;
    protected EnumSet<HardwareSensor> mAvailableSensors = EnumSet.noneOf(HardwareSensor.class);

    private boolean mDisconnectRequested;
    // A closed GATT stays in mGatt, so that late commands fail instead of crashing
    private boolean mClosed;
    // Descriptor writes waiting their turn: GATT runs one operation at a time
    private LinkedList<BluetoothGattDescriptor> mPendingDescriptors = new LinkedList<>();
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    public GenericBleSensor(Context context, String name, String deviceAddress, SensorDataProcessor sensorDataProcessor, double desiredSamplingRate) {
        super(context, name, deviceAddress, sensorDataProcessor, desiredSamplingRate);
    }

    @Override
    public void connect() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new Exception("Bluetooth is not enabled");
        }
        mDisconnectRequested = false;
        mClosed = false;
        setState(SensorState.CONNECTING);
        mGatt = adapter.getRemoteDevice(getDeviceAddress()).connectGatt(mContext, false, mGattCallback);
    }

    @Override
    public void disconnect() {
        if (mGatt == null || mClosed) {
            return;
        }
        mDisconnectRequested = true;
        if (isConnected()) {
            // onConnectionStateChange reports the end of the connection
            mGatt.disconnect();
        } else {
            // A connection still being made ends without a callback
            closeGatt();
            sendDisconnected();
        }
    }

    /**
     * Returns true if the value was handled here (the battery level).
     */
    protected boolean onNewCharacteristicValue(BluetoothGattCharacteristic characteristic, boolean isNotification) {
        if (BleGattAttributes.BATTERY_LEVEL.equals(characteristic.getUuid())) {
            mBatteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            sendNotification(SensorMessage.BATTERY_LEVEL_CHANGED);
            return true;
        }
        return false;
    }

    protected boolean shouldEnableNotification(BluetoothGattCharacteristic characteristic) {
        return BleGattAttributes.BATTERY_LEVEL.equals(characteristic.getUuid());
    }

    protected void onDiscoveredService(BluetoothGattService service) {
        Log.d(TAG, getDeviceName() + " has " + BleGattAttributes.lookup(service.getUuid(), "unknown service " + service.getUuid()));
    }

    private void closeGatt() {
        mGatt.close();
        mClosed = true;
    }

    private void enableNotifications(BluetoothGatt gatt) {
        mPendingDescriptors.clear();
        for (BluetoothGattService service : gatt.getServices()) {
            onDiscoveredService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (shouldEnableNotification(characteristic)) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
                    if (gatt.setCharacteristicNotification(characteristic, true) && descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        mPendingDescriptors.add(descriptor);
                    } else {
                        Log.w(TAG, "Notification not enabled for " + BleGattAttributes.lookup(characteristic.getUuid(), characteristic.getUuid().toString()));
                    }
                }
            }
        }
        writeNextDescriptor(gatt);
    }

    // The sensor counts as connected once every notification is enabled
    private void writeNextDescriptor(BluetoothGatt gatt) {
        if (mPendingDescriptors.isEmpty()) {
            sendConnected();
        } else if (!gatt.writeDescriptor(mPendingDescriptors.poll())) {
            Log.w(TAG, "Descriptor write failed");
            writeNextDescriptor(gatt);
        }
    }

    // GATT callbacks arrive on a binder thread; the app handles them on the main thread
    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    // The characteristic's value changes with the next notification, so each one gets a copy
    private static BluetoothGattCharacteristic copyOf(BluetoothGattCharacteristic characteristic) {
        BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
        copy.setValue(characteristic.getValue());
        return copy;
    }

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mGatt || mClosed) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.d(TAG, getDeviceName() + " connected, discovering services");
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        closeGatt();
                        // Only a disconnect the app asked for is a normal end
                        if (mDisconnectRequested) {
                            sendDisconnected();
                        } else {
                            Log.w(TAG, getDeviceName() + " connection lost, status " + status);
                            sendConnectionLost();
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mGatt || mClosed) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        enableNotifications(gatt);
                    } else {
                        Log.e(TAG, "Service discovery failed, status " + status);
                        gatt.disconnect();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt && !mClosed) {
                        writeNextDescriptor(gatt);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final BluetoothGattCharacteristic value = copyOf(characteristic);
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    onNewCharacteristicValue(value, true);
                }
            });
        }
    };
}
