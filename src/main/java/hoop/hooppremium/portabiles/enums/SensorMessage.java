package hoop.hooppremium.portabiles.enums;

/**
 * Messages a sensor sends besides its data and state.
 */
public enum SensorMessage {
    BATTERY_LEVEL_CHANGED
}
