/*
 * Receives per-sensor reports: scan outcome, connect, disconnect, lost link, streaming start and
 * stop, Hoop data frames, and messages whose contents the caller packs into varargs.
 */
package hoop.hooppremium.portabiles;

import hoop.hooppremium.portabiles.sensors.AbstractSensor;
import hoop.hooppremium.portabiles.sensors.HoopSensor;

public interface SensorCallback {
    void onScanResult(boolean successful);
    void onSensorConnected(AbstractSensor sensor);
    void onSensorDisconnected(AbstractSensor sensor);
    void onSensorConnectionLost(AbstractSensor sensor);
    void onStartStreaming(AbstractSensor sensor);
    void onStopStreaming(AbstractSensor sensor);
    void onDataReceived(HoopSensor.HoopDataFrame hoopDataFrame);
    void onMessageReceived(AbstractSensor sensor, Object... data);
}
