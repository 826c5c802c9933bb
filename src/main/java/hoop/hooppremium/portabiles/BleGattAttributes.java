package hoop.hooppremium.portabiles;

import java.util.HashMap;
import java.util.UUID;

/**
 * Names of the known GATT services and characteristics, for the logs.
 */
public class BleGattAttributes {
    public final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final static UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public final static UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private static HashMap<UUID, String> attributes = new HashMap<>();

    static {
        addService(BATTERY_SERVICE, "Battery Service");
        addCharacteristic(BATTERY_LEVEL, "Battery Level");
    }

    public static void addService(UUID uuid, String name) {
        attributes.put(uuid, name);
    }

    public static void addCharacteristic(UUID uuid, String name) {
        attributes.put(uuid, name);
    }

    public static String lookup(UUID uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
