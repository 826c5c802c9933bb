package hoop.hooppremium.portabiles.enums;

public enum SensorState {
    UNDEFINED,
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    STREAMING,
    CONNECTION_LOST
}
