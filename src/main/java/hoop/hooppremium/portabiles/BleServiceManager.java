/*
 * Binds a client to BleService and relays its commands. connectSensors packs the chosen sensors
 * into the binding intent. When Android reports the connection, onServiceConnected passes on the
 * stored callbacks, takes the service's handler and posts the connect command. Streaming, logging
 * and disconnect calls post message codes to that handler and do nothing before the connection
 * exists. Callbacks must be set before the connection is made, since they are handed over only in
 * onServiceConnected.
 */
package hoop.hooppremium.portabiles;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import hoop.hooppremium.motor.Algorithms;

import java.util.ArrayList;

public class BleServiceManager implements ServiceConnection {
    private static final String TAG = BleServiceManager.class.getSimpleName();

    public BleServiceManager(Context context) {
        mContext = context;
        mServiceIntent = new Intent(mContext, BleService.class);
    }

    public void setSensorCallback(SensorCallback sensorCallback) {
        mSensorCallback = sensorCallback;
    }

    public void setAllSensorCallback(AllSensorCallback sensorCallback) {
        mAllSensorCallback = sensorCallback;
    }

    /**
     * Splits each SensorInfo into two lists kept in the same index order, which onBind pairs back
     * up. The intent is reused, so each call overwrites the previous lists.
     */
    public void connectSensors(ArrayList<SensorInfo> sensors) {
        ArrayList<String> sensorNames = new ArrayList<>();
        ArrayList<String> sensorAddresses = new ArrayList<>();

        for(SensorInfo info: sensors) {
            sensorNames.add(info.getName());
            sensorAddresses.add(info.getDeviceAddress());
        }

        mServiceIntent.putStringArrayListExtra(BleService.KEY_SENSOR_NAMES, sensorNames);
        mServiceIntent.putStringArrayListExtra(BleService.KEY_SENSOR_ADDRESSES, sensorAddresses);

        // BIND_AUTO_CREATE starts the service if needed; the result arrives later in
        // onServiceConnected.
        mContext.bindService(mServiceIntent, this, Context.BIND_AUTO_CREATE);
    }

    public void disconnectSensors() {
        if(mService != null) {
            // The disconnect message is only queued, so it is handled after unbindService has
            // already been called.
            if(mServiceHandler != null)
                mServiceHandler.sendEmptyMessage(BleService.ServiceHandler.MSG_DISCONNECT_SENSORS);
            if(mServiceBound) {
                mContext.unbindService(this);
                mServiceBound = false;
            }
        }
    }

    public void startStreaming() {
        if(mServiceHandler != null)
            mServiceHandler.sendEmptyMessage(BleService.ServiceHandler.MSG_START_STREAMING);
    }

    public void stopStreaming() {
        if(mServiceHandler != null)
            mServiceHandler.sendEmptyMessage(BleService.ServiceHandler.MSG_STOP_STREAMING);
    }

    /**
     * Like startStreaming, this does nothing without a handler; mServiceHandler is set only in onServiceConnected.
     */
    public void enableLogging() {
        if(mServiceHandler != null)
            mServiceHandler.sendEmptyMessage(BleService.ServiceHandler.MSG_ENABLE_LOGGING);
    }

    public void disableLogging() {
        if(mServiceHandler != null)
            mServiceHandler.sendEmptyMessage(BleService.ServiceHandler.MSG_DISABLE_LOGGING);
    }

    /**
     * Both the service reference and the bound flag must be set.
     */
    public boolean isServiceBound() {
        return (mService != null) && mServiceBound;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "Service connected!");
        mServiceBound = true;
        mService = ((BleService.BleServiceBinder)service).getService();
        mService.setSensorCallback(mSensorCallback);
        mService.setAllSensorCallback(mAllSensorCallback);
        // From here on, every command method posts to this handler.
        mServiceHandler = mService.getHandler();
        mServiceHandler.sendEmptyMessage(BleService.ServiceHandler.MSG_CONNECT_SENSORS);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "Service disconnected!");
        // Android calls this when the service is lost, not on unbindService; clearing the handler
        // turns later commands into no-ops.
        mServiceBound = false;
        mService = null;
        mServiceHandler = null;
    }

    private SensorCallback mSensorCallback;
    private AllSensorCallback mAllSensorCallback;
    private Context mContext;
    private Intent mServiceIntent;
    private BleService mService;
    private BleService.ServiceHandler mServiceHandler;
    private boolean mServiceBound;

    private Algorithms algorithm;
}
