/*
 * Pins down how SensorEventGenerator orders its notifications. setState stores the new group state
 * before telling listeners. A listener added during a dispatch is told only from the next dispatch
 * on. The per-sensor broadcasts reach listeners without changing the stored state. Listeners write
 * into the shared seen list, and the tests compare it in order.
 */
package hoop.hooppremium.portabiles;

import static org.junit.Assert.assertEquals;

import hoop.hooppremium.portabiles.enums.SensorMessage;
import hoop.hooppremium.portabiles.enums.SensorState;
import hoop.hooppremium.portabiles.sensors.AbstractSensor;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SensorEventGeneratorTest {
    private final SensorEventGenerator generator = new SensorEventGenerator();
    private final List<String> seen = new ArrayList<>();

    // Records what the screens' listeners read: getState(), not the argument
    private SensorEventListener listener(final String name) {
        return new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                // Logs generator.getState() rather than the state argument, so each entry shows
                // whether the state was stored before the call.
                seen.add(name + " " + generator.getState());
            }

            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {
                seen.add(name + " " + message);
            }
        };
    }

    @Test
    public void setStateIsStoredBeforeEveryListenerIsTold() {
        assertEquals(SensorState.UNDEFINED, generator.getState());
        generator.addSensorEventListener(listener("a"));
        // SensorConnection adds a listener from inside a listener (connectSensors on CONNECTION_LOST)
        generator.addSensorEventListener(new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                // Adds a fresh c listener on every state change. On CONNECTED, a is told and c1 is
                // added. On CONNECTION_LOST, a is told, c2 is added and c1 is told, while c2 is
                // not told, giving one c entry.
                generator.addSensorEventListener(listener("c"));
            }

            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {
            }
        });
        generator.setState(SensorState.CONNECTED);
        generator.setState(SensorState.CONNECTION_LOST);
        assertEquals(Arrays.asList("a CONNECTED", "a CONNECTION_LOST", "c CONNECTION_LOST"), seen);
    }

    @Test
    public void perSensorEventsReachTheListenersAndLeaveTheGroupState() {
        generator.setState(SensorState.CONNECTING);
        generator.addSensorEventListener(listener("a"));
        // The listener logs the still-stored CONNECTING because it reads getState(), and the
        // broadcast leaves that group state alone.
        generator.broadcastStateEvent(null, SensorState.CONNECTED);
        generator.broadcastMessage(null, SensorMessage.BATTERY_LEVEL_CHANGED);
        assertEquals(Arrays.asList("a CONNECTING", "a BATTERY_LEVEL_CHANGED"), seen);
        assertEquals(SensorState.CONNECTING, generator.getState());
    }
}
