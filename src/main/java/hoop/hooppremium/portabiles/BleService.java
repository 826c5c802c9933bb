/*
 * Runs the attached sensors as a bound Android service. A client binds with two parallel string
 * lists of names and addresses, and onBind turns each pair into a HoopSensor wired to one shared
 * data processor. Commands arrive as message codes on ServiceHandler, which calls the private
 * methods that loop over the attached sensors. Sensor events come back through the processor,
 * which logs each state change via InternalHandler and forwards it to the per-sensor callback and,
 * once every sensor agrees, to the all-sensors callback.
 */
package hoop.hooppremium.portabiles;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import hoop.hooppremium.portabiles.dataframe.SensorDataFrame;
import hoop.hooppremium.portabiles.enums.SensorMessage;
import hoop.hooppremium.portabiles.sensors.AbstractSensor;
import hoop.hooppremium.portabiles.sensors.HoopSensor;

import java.util.ArrayList;

public class BleService extends Service {
    private static final String TAG = BleService.class.getSimpleName();

    public final static String KEY_SENSOR_NAMES = "SENSOR_NAMES";
    public final static String KEY_SENSOR_ADDRESSES = "SENSOR_ADDRESSES";

    /**
     * Returned from onBind so that a client in the same process can reach this instance; onUnbind
     * sets it to null.
     */
    private IBinder mBinder = new BleServiceBinder();
    private SensorCallback mSensorCallback;
    private AllSensorCallback mAllSensorCallback;
    /**
     * Created together with the service, so the no-argument Handler constructor ties it to the
     * main thread's Looper; each command posted to it runs there, one at a time, after the
     * sender's call has returned.
     */
    private ServiceHandler mServiceHandler = new ServiceHandler(this);
    private InternalHandler mInternalHandler;
    /**
     * Sensors of the current binding, in the order of the names in the binding intent;
     * InternalHandler holds this same list object and logs it.
     */
    private ArrayList<AbstractSensor> mAttachedSensors = new ArrayList<>();

    /**
     * One processor is passed to every HoopSensor, so each event arrives with the sensor it came
     * from; each per-sensor callback is checked for null before use.
     */
    private SensorDataProcessor mSensorDataProcessor = new SensorDataProcessor() {
        @Override
        public void onNewData(SensorDataFrame dataFrame) {
            // Frames of any other type are dropped here.
            if(dataFrame instanceof HoopSensor.HoopDataFrame)
                if (mSensorCallback != null)
                    mSensorCallback.onDataReceived((HoopSensor.HoopDataFrame)dataFrame);
        }

        @Override
        public void onSensorCreated(AbstractSensor sensor) {
            // There is no client callback for creation, so the event is only logged.
            Log.d(TAG, "onSensorCreated");
            mInternalHandler.sendEmptyMessage(InternalHandler.MSG_CONNECTION_STATE_CHANGE);
        }

        @Override
        public void onConnected(AbstractSensor sensor) {
            Log.d(TAG, "onConnected");
            mInternalHandler.sendEmptyMessage(InternalHandler.MSG_CONNECTION_STATE_CHANGE);
            if(mSensorCallback != null)
                mSensorCallback.onSensorConnected(sensor);
            // Checked after the per-sensor call. With two sensors, the first onConnected finds one
            // of two connected and skips this; the second finds both connected and fires it.
            if(mAllSensorCallback != null && allSensorsConnected())
                mAllSensorCallback.onAllSensorsConnected();
        }

        @Override
        public void onDisconnected(AbstractSensor sensor) {
            Log.d(TAG, "onDisconnected");
            mInternalHandler.sendEmptyMessage(InternalHandler.MSG_CONNECTION_STATE_CHANGE);
            if(mSensorCallback != null)
                mSensorCallback.onSensorDisconnected(sensor);
            // An empty list counts as not disconnected, so this never fires when no sensors are
            // attached.
            if(mAllSensorCallback != null && allSensorsDisconnected())
                mAllSensorCallback.onAllSensorsDisconnected();
        }

        @Override
        public void onConnectionLost(AbstractSensor sensor) {
            Log.d(TAG, "onConnectionLost");
            mInternalHandler.sendEmptyMessage(InternalHandler.MSG_CONNECTION_STATE_CHANGE);
            if(mSensorCallback != null)
                mSensorCallback.onSensorConnectionLost(sensor);
            // A lost sensor leaves the list, so later commands, all-sensor checks and onDestroy no
            // longer reach it.
            mAttachedSensors.remove(sensor);
        }

        @Override
        public void onStartStreaming(AbstractSensor sensor) {
            Log.d(TAG, "onStartStreaming");
            mInternalHandler.sendEmptyMessage(InternalHandler.MSG_CONNECTION_STATE_CHANGE);
            if(mSensorCallback != null)
                mSensorCallback.onStartStreaming(sensor);
            if(mAllSensorCallback != null && allSensorsStreaming())
                mAllSensorCallback.onAllSensorsStreaming();
        }

        @Override
        public void onStopStreaming(AbstractSensor sensor) {
            Log.d(TAG, "onStopStreaming");
            mInternalHandler.sendEmptyMessage(InternalHandler.MSG_CONNECTION_STATE_CHANGE);
            // Stopping has no all-sensors counterpart.
            if(mSensorCallback != null)
                mSensorCallback.onStopStreaming(sensor);
        }

        @Override
        public void onSamplingRateChanged(AbstractSensor sensor, double sampleRate) {
            // The new rate is only logged; no callback is told.
            Log.d(TAG, "onSamplingRateChanged: " + sampleRate + " Hz");
        }

        @Override
        public void onNotify(AbstractSensor sensor, Object data) {
            // Data that is not a SensorMessage is ignored, and of the messages only
            // BATTERY_LEVEL_CHANGED reaches the callback.
            if(data instanceof SensorMessage) {
                SensorMessage message = (SensorMessage) data;
                Log.d(TAG, "new message: " + message);
                switch (message) {
                    case BATTERY_LEVEL_CHANGED:
                        // Passing an Object[] to the varargs parameter makes it the array itself,
                        // so the callback sees data[0] as the message and data[1] as the battery
                        // level.
                        if(mSensorCallback != null)
                            mSensorCallback.onMessageReceived(sensor, new Object[]{message, sensor.getBatteryLevel()});
                        break;
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind!");

        // -- reset sensor set
        disconnectSensors();
        // Disconnecting must come before clearing, because once the list is cleared, sensors from
        // an earlier binding can no longer be reached. The internal handler is rebuilt before any
        // sensor is created, since sensor callbacks post to it.
        mAttachedSensors.clear();
        // -- recreate internal update handler
        mInternalHandler = new InternalHandler(mAttachedSensors);

        // -- add attached sensors
        if(intent.hasExtra(KEY_SENSOR_NAMES) && intent.hasExtra(KEY_SENSOR_ADDRESSES)) {
            ArrayList<String> sensorNames = intent.getStringArrayListExtra(KEY_SENSOR_NAMES);
            ArrayList<String> sensorAddresses = intent.getStringArrayListExtra(KEY_SENSOR_ADDRESSES);

            // Names and addresses are paired by index, so the address list must hold at least as
            // many entries as the name list. Sensors are only created here; connecting waits for
            // MSG_CONNECT_SENSORS.
            for(int i = 0; i < sensorNames.size(); i++) {
                SensorInfo info = new SensorInfo(sensorNames.get(i), sensorAddresses.get(i));
                mAttachedSensors.add(new HoopSensor(this, info, mSensorDataProcessor));
            }
        }

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        // Scans stop when the client leaves, but sensors stay connected until a disconnect command
        // arrives or onDestroy runs.
        BleSensorManager.cancelRunningScans();
        mBinder = null;
        // Returning false asks Android not to call onRebind for later binds.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Closes every sensor still in the list; sensors removed after a lost connection are not
        // touched.
        disconnectSensors();
    }

    /**
     * Clients post the ServiceHandler MSG_ codes here instead of calling the private command
     * methods.
     */
    public ServiceHandler getHandler() {
        return mServiceHandler;
    }

    /**
     * Reports a successful scan before any sensor is connected. An exception from one sensor is
     * only printed, and the remaining sensors in the list are still connected.
     */
    private void connectSensors() {
        mSensorCallback.onScanResult(true);
        for (AbstractSensor sensor : mAttachedSensors) {
            try {
                sensor.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void disconnectSensors() {
        for (AbstractSensor sensor : mAttachedSensors) {
            sensor.disconnect();
        }
    }

    /**
     * Each sensor is told in list order; unlike connectSensors, an exception here ends the loop
     * before the remaining sensors.
     */
    private void startStreaming() {
        for(AbstractSensor sensor : mAttachedSensors)
            sensor.startStreaming();
    }

    private void stopStreaming() {
        for(AbstractSensor sensor : mAttachedSensors)
            sensor.stopStreaming();
    }

    /**
     * Only HoopSensor instances have a data logger; sensors of other types are skipped.
     */
    private void enableDataLogging() {
        for(AbstractSensor sensor : mAttachedSensors) {
            if(sensor instanceof HoopSensor)
                ((HoopSensor)sensor).enableDataLogger();
        }
    }

    private void disableDataLogging() {
        for(AbstractSensor sensor : mAttachedSensors) {
            if(sensor instanceof HoopSensor)
                ((HoopSensor)sensor).disableDataLogger();
        }
    }

    // -- mapping methods ------------------------------------------------------------------------

    public void setSensorCallback(SensorCallback sensorCallback) {
        // Replaces any previous callback; the processor checks it for null before each event.
        mSensorCallback = sensorCallback;
    }

    public void setAllSensorCallback(AllSensorCallback sensorCallback) {
        mAllSensorCallback = sensorCallback;
    }

    // -- helper methods -------------------------------------------------------------------------

    private boolean allSensorsConnected() {
        // An empty list gives false, so the all-sensors callbacks never fire without sensors. The
        // &= does not short-circuit, so every sensor is asked: with three sensors and the second
        // one not connected, the checks give true, false, true and the result is false.
        if(mAttachedSensors.isEmpty())
            return false;

        boolean allConnected = true;
        for(SensorInfo info : mAttachedSensors)
            allConnected &= info.isConnected();

        return allConnected;
    }

    private boolean allSensorsStreaming() {
        if(mAttachedSensors.isEmpty())
            return false;

        boolean allStreaming = true;
        for(SensorInfo info : mAttachedSensors)
            allStreaming &= info.isStreaming();

        return allStreaming;
    }

    private boolean allSensorsDisconnected() {
        if(mAttachedSensors.isEmpty())
            return false;

        boolean allConnected = true;
        // True only when no sensor reports being connected.
        for(SensorInfo info : mAttachedSensors)
            allConnected &= !info.isConnected();

        return allConnected;
    }

    // -- internal handler that logs sensor state changes
    private static class InternalHandler extends Handler {

        /**
         * Keeps the service's list by reference, so each log shows the sensors as they are when
         * the message is handled, not when it was sent.
         */
        public InternalHandler(ArrayList<AbstractSensor> attachedSensors) {
            mAttachedSensors = attachedSensors;
        }

        private ArrayList<AbstractSensor> getAttachedSensors() {
            return mAttachedSensors;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only MSG_CONNECTION_STATE_CHANGE is handled; any other code is ignored.
            switch (msg.what) {
                case MSG_CONNECTION_STATE_CHANGE:
                    Log.d(BleService.TAG, "Sensor connection state change: " + getAttachedSensors());
                    break;
            }
        }

        private static final int MSG_CONNECTION_STATE_CHANGE = 15;

        private ArrayList<AbstractSensor> mAttachedSensors;
    }

    // -- service binder ------------------------------------------------------------------------

    public class BleServiceBinder extends Binder {
        /**
         * Hands out the service instance itself, which works only for clients in the same process,
         * as with any local Binder.
         */
        public BleService getService() {
            return BleService.this;
        }
    }

    // -- service handler that dispatches sensor commands to the service ------------------------

    public static class ServiceHandler extends Handler {

        /**
         * Command codes read in handleMessage; each one maps to one private method of the service.
         */
        public static final int MSG_CONNECT_SENSORS = 0;
        public static final int MSG_DISCONNECT_SENSORS = 1;
        public static final int MSG_START_STREAMING = 2;
        public static final int MSG_STOP_STREAMING = 3;
        public static final int MSG_ENABLE_LOGGING = 4;
        public static final int MSG_DISABLE_LOGGING = 5;

        public ServiceHandler(BleService service) {
            mService = service;
        }

        private BleService getService() {
            return mService;
        }

        /**
         * Runs on the Looper it was created on; unknown codes fall through and do nothing.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT_SENSORS:
                    getService().connectSensors();
                    break;
                case MSG_DISCONNECT_SENSORS:
                    getService().disconnectSensors();
                    break;
                case MSG_START_STREAMING:
                    getService().startStreaming();
                    break;
                case MSG_STOP_STREAMING:
                    getService().stopStreaming();
                    break;
                case MSG_ENABLE_LOGGING:
                    getService().enableDataLogging();
                    break;
                case MSG_DISABLE_LOGGING:
                    getService().disableDataLogging();
                    break;
            }
        }

        private BleService mService;
    }
}
