package hoop.hooppremium.portabiles;

import hoop.hooppremium.portabiles.enums.SensorMessage;
import hoop.hooppremium.portabiles.enums.SensorState;
import hoop.hooppremium.portabiles.sensors.AbstractSensor;

import java.util.ArrayList;

/**
 * Holds the state of the sensors as a group and tells every listener of state changes and
 * sensor messages.
 */
public class SensorEventGenerator {
    private ArrayList<SensorEventListener> mListeners = new ArrayList<>();
    private SensorState mState = SensorState.UNDEFINED;

    public void addSensorEventListener(SensorEventListener listener) {
        mListeners.add(listener);
    }

    public void removeSensorEventListener(SensorEventListener listener) {
        mListeners.remove(listener);
    }

    public SensorState getState() {
        return mState;
    }

    /**
     * The state is stored first, because the listeners read it with getState().
     */
    public void setState(SensorState state) {
        mState = state;
        broadcastStateEvent(null, state);
    }

    /**
     * Tells the listeners of one sensor's state, without changing the group state.
     */
    public void broadcastStateEvent(AbstractSensor sensor, SensorState state) {
        // A copy, because listeners may add listeners while they are told
        for (SensorEventListener listener : new ArrayList<>(mListeners)) {
            listener.onSensorStateChange(sensor, state);
        }
    }

    public void broadcastMessage(AbstractSensor sensor, SensorMessage message) {
        for (SensorEventListener listener : new ArrayList<>(mListeners)) {
            listener.onSensorMessage(sensor, message);
        }
    }
}
