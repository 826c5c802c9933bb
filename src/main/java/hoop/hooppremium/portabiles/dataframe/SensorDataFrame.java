package hoop.hooppremium.portabiles.dataframe;

import hoop.hooppremium.portabiles.sensors.AbstractSensor;

/**
 * One sample of a sensor; the timestamp is the sensor's own sample counter.
 */
public abstract class SensorDataFrame {
    protected AbstractSensor originatingSensor;
    protected double timestamp;

    public SensorDataFrame(AbstractSensor originatingSensor, double timestamp) {
        this.originatingSensor = originatingSensor;
        this.timestamp = timestamp;
    }

    public AbstractSensor getOriginatingSensor() {
        return originatingSensor;
    }

    public double getTimestamp() {
        return timestamp;
    }
}
