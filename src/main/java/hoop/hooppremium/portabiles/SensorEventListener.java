/*
 * Tells a listener about a sensor's change of state and about any message it raises, each tagged
 * with that sensor.
 */
package hoop.hooppremium.portabiles;

import hoop.hooppremium.portabiles.enums.SensorMessage;
import hoop.hooppremium.portabiles.enums.SensorState;
import hoop.hooppremium.portabiles.sensors.AbstractSensor;

public interface SensorEventListener {
    void onSensorStateChange(AbstractSensor sensor, SensorState state);
    void onSensorMessage(AbstractSensor sensor, SensorMessage sensorMessage);
}
