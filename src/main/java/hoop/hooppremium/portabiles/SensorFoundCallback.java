/*
 * Lets scanning code report found devices. Only the one-argument known-sensor method must be
 * written: the positional form forwards to it, and unknown devices return true by default.
 */
package hoop.hooppremium.portabiles;

import hoop.hooppremium.portabiles.enums.HardwareSensor;

import java.util.EnumSet;

public abstract class SensorFoundCallback {

    public abstract boolean onKnownSensorFound(SensorInfo info);
    
    public boolean onKnownSensorFound(SensorInfo info, int position) {
        return onKnownSensorFound(info);
    }

    public boolean onUnknownSensorFound(String sensorName, String deviceAddress) {
        return true;
    }

    public void onSensorsSelected(EnumSet<HardwareSensor> selectedHardwareSensors) { }
}
