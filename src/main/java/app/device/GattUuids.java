/*
 * Holds UUID strings shared by the BLE code, plus a lookup of readable names for some of them.
 */
package app.device;

import java.util.HashMap;

public class GattUuids {
    public static HashMap<String, String> descriptions = new HashMap<>();
    /**
     * Same value as the ffe1 characteristic that BleConnection subscribes to; the map labels it
     * under this name.
     */
    public static String heartRateMeasurementUuid = "0000ffe1-0000-1000-8000-00805f9b34fb";//0000ffe1
    /**
     * The standard Client Characteristic Configuration descriptor, written by each enable*Notify
     * method to switch notifications on.
     */
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";
    /** The lock's own service, checked once when BluetoothLeService loads. */
    public static final String UUID_STRING = "0000fff0-0000-1000-8000-00805f9b34fb";

    static {
        descriptions.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        descriptions.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        descriptions.put(heartRateMeasurementUuid, "Heart Rate Measurement");
        descriptions.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
    }
}
