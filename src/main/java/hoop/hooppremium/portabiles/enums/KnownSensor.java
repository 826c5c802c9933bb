package hoop.hooppremium.portabiles.enums;

/**
 * The sensor classes a scan recognises, by the start of the advertised device name.
 */
public enum KnownSensor {
    HOOP("HOOP");

    private String mNamePrefix;

    KnownSensor(String namePrefix) {
        mNamePrefix = namePrefix;
    }

    /**
     * Returns the class whose prefix starts the name (ignoring case), or null for an unknown device.
     */
    public static KnownSensor inferSensorClass(String deviceName) {
        if (deviceName == null) {
            return null;
        }
        for (KnownSensor sensor : values()) {
            if (deviceName.regionMatches(true, 0, sensor.mNamePrefix, 0, sensor.mNamePrefix.length())) {
                return sensor;
            }
        }
        return null;
    }
}
