package hoop.hooppremium.portabiles.sensors;

import android.content.Context;

import hoop.hooppremium.portabiles.SensorDataProcessor;
import hoop.hooppremium.portabiles.SensorInfo;
import hoop.hooppremium.portabiles.dataframe.SensorDataFrame;
import hoop.hooppremium.portabiles.enums.SensorMessage;
import hoop.hooppremium.portabiles.enums.SensorState;

/**
 * A sensor with a connection state. Each state change is stored before the processor is told,
 * because BleService checks the state of all sensors inside the callbacks.
 */
public abstract class AbstractSensor extends SensorInfo {
    protected Context mContext;
    private SensorDataProcessor mSensorDataProcessor;
    private double mSamplingRate;
    private SensorState mState = SensorState.DISCONNECTED;
    protected int mBatteryLevel = -1;

    public AbstractSensor(Context context, String name, String deviceAddress, SensorDataProcessor sensorDataProcessor, double desiredSamplingRate) {
        super(name, deviceAddress);
        mContext = context;
        mSensorDataProcessor = sensorDataProcessor;
        mSamplingRate = desiredSamplingRate;
        mSensorDataProcessor.onSensorCreated(this);
    }

    public abstract void connect() throws Exception;

    public abstract void disconnect();

    public void startStreaming() {
        mState = SensorState.STREAMING;
        mSensorDataProcessor.onStartStreaming(this);
    }

    public void stopStreaming() {
        mState = SensorState.CONNECTED;
        mSensorDataProcessor.onStopStreaming(this);
    }

    @Override
    public boolean isConnected() {
        return mState == SensorState.CONNECTED || mState == SensorState.STREAMING;
    }

    @Override
    public boolean isStreaming() {
        return mState == SensorState.STREAMING;
    }

    public String getDeviceName() {
        return getName();
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public double getSamplingRate() {
        return mSamplingRate;
    }

    // The name comes first, ending at the first ':', because callers split on it to find the side
    @Override
    public String toString() {
        return getDeviceName() + ": " + getDeviceAddress() + " (" + mState + ")";
    }

    protected void setState(SensorState state) {
        mState = state;
    }

    protected void sendConnected() {
        mState = SensorState.CONNECTED;
        mSensorDataProcessor.onConnected(this);
    }

    protected void sendDisconnected() {
        mState = SensorState.DISCONNECTED;
        mSensorDataProcessor.onDisconnected(this);
    }

    protected void sendConnectionLost() {
        mState = SensorState.CONNECTION_LOST;
        mSensorDataProcessor.onConnectionLost(this);
    }

    protected void sendNotification(SensorMessage message) {
        mSensorDataProcessor.onNotify(this, message);
    }

    protected void sendNewData(SensorDataFrame data) {
        mSensorDataProcessor.onNewData(data);
    }
}
