package hoop.hooppremium.portabiles;

import hoop.hooppremium.portabiles.dataframe.SensorDataFrame;
import hoop.hooppremium.portabiles.sensors.AbstractSensor;

/**
 * Receives the data and the state events of the sensors. Each sensor sets its new state before
 * it calls the matching method.
 */
public abstract class SensorDataProcessor {
    public abstract void onNewData(SensorDataFrame dataFrame);

    public abstract void onSensorCreated(AbstractSensor sensor);

    public abstract void onConnected(AbstractSensor sensor);

    public abstract void onDisconnected(AbstractSensor sensor);

    public abstract void onConnectionLost(AbstractSensor sensor);

    public abstract void onStartStreaming(AbstractSensor sensor);

    public abstract void onStopStreaming(AbstractSensor sensor);

    public abstract void onSamplingRateChanged(AbstractSensor sensor, double sampleRate);

    /**
     * data is a SensorMessage, e.g. BATTERY_LEVEL_CHANGED.
     */
    public abstract void onNotify(AbstractSensor sensor, Object data);
}
