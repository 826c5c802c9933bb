package hoop.hooppremium.portabiles;

import hoop.hooppremium.portabiles.enums.KnownSensor;

/**
 * Name, address and class of a sensor, as found by a scan or passed to BleService.
 */
public class SensorInfo {
    protected String mName;
    protected String mDeviceAddress;
    protected KnownSensor mDeviceClass;

    // The class is not known here
    public SensorInfo(String name, String deviceAddress) {
        this(name, deviceAddress, null);
    }

    public SensorInfo(String name, String deviceAddress, KnownSensor deviceClass) {
        mName = name;
        mDeviceAddress = deviceAddress;
        mDeviceClass = deviceClass;
    }

    public String getName() {
        return mName;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public KnownSensor getDeviceClass() {
        return mDeviceClass;
    }

    /**
     * Plain info is never connected; AbstractSensor reports its own state.
     */
    public boolean isConnected() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }
}
