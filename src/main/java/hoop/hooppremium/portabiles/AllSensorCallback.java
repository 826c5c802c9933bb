package hoop.hooppremium.portabiles;

/**
 * Reports the state of all sensors as a group, not of each one.
 */
public interface AllSensorCallback {


    /**
     * All the sensors are connected.
     */
    void onAllSensorsConnected();

    /**
     * All the sensors are disconnected.
     */
    void onAllSensorsDisconnected();

    /**
     * All the sensors are streaming.
     */
    void onAllSensorsStreaming();
}
