package hoop.hooppremium.portabiles.enums;

/**
 * The measuring units a sensor offers.
 */
public enum HardwareSensor {
    ACCELEROMETER,
    GYROSCOPE
}
