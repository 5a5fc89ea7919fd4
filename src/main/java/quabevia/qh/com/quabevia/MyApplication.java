/*
 * Holds process-wide state shared by the screens: the BLE service reference, the device database,
 * the table of known devices, and flags such as locked and pwdDialogShowing. Most actions look up
 * bleService.connections by the service's targetAddress and act only when that BleConnection is in
 * STATE_CONNECTED. A missing service, address or link therefore turns them into no-ops or zero
 * results. onCreate sets the crypto key and opens the database, while bleService and listener are
 * never assigned in this class.
 */
package quabevia.qh.com.quabevia;

import android.app.Application;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.os.Handler;

import ble.BluetoothLeService;

import app.device.BleConnection;
import app.device.DeviceDatabase;
import app.device.DeviceRecord;
import crypto.ChallengeCrypto;

import java.util.Hashtable;

public class MyApplication extends Application {
    //app data
    public StateListener listener;

    public BluetoothLeService bleService;
    public DeviceDatabase deviceManager;
    public Hashtable<String, DeviceRecord> devices;
    /**
     * InputPwd clears this flag on every exit from the password prompt.
     */
    public boolean pwdDialogShowing = false;
    public String defaultPassword = "123456";

    public SharedPreferences preferences;
    public String lastDeviceName;
    /**
     * Starts true, and setLocked overwrites it even when no command reaches the device.
     */
    public boolean locked = true;

    public Handler handler;

    public MyApplication() {
        devices = new Hashtable<>();
    }

    public interface StateListener {
        public void onStateChanged(boolean locked, int mode, boolean autoConnect, byte sequence, int battery);
    }

    // Normalises an address to upper case with a colon after every two characters
    public static String formatMacAddress(String macAddress)
    {
        macAddress = macAddress.replace("QHLOCK-", "");
        // Colons are removed first so that raw and formatted addresses normalise alike, e.g.
        // "QHLOCK-aabbccddeeff" and "aa:bb:cc:dd:ee:ff" both become "AA:BB:CC:DD:EE:FF".
        String str = macAddress.replace(":", "");

        str = str.toUpperCase();

        DebugLog.d("addr= " + str);

        try {
            StringBuffer buffer = new StringBuffer();

            // Takes exactly twelve characters in pairs and adds a colon after each of the first
            // five pairs; any characters beyond twelve are dropped.
            for(int i = 0; i < 12; i += 2) {
                buffer.append(str.subSequence(i, i + 2));

                if(i < 10) {
                    buffer.append(":");
                }
            }

            return buffer.toString();
        }
        catch (StringIndexOutOfBoundsException e) {}

        // Shorter input throws inside the loop and falls through to here, returning the stripped
        // upper-case string without colons, e.g. "ab12" gives "AB12".
        return str;
    }

    public void disconnect(String address) {
        if(bleService != null) {
            // The target is reset even when the address has no connection, so later target-based
            // calls such as sendPassword no longer reach this device.
            bleService.targetAddress = "-1";

            if(bleService.connections.containsKey(address)) {
                BleConnection b = bleService.connections.get(address);
                if (b != null) {
                    DebugLog.d(" disconn addr" + address);
                    b.disconnectGatt();
                }
            }
        }
    }

    public int getConnectionState() {
        if(bleService != null) {
            if(bleService.connections.containsKey(bleService.targetAddress)) {
                BleConnection b = bleService.connections.get(bleService.targetAddress);
                if (b != null)
                    return b.connectionState;
            }
        }

        // 0 equals BluetoothProfile.STATE_DISCONNECTED, so having no service or no connection
        // reads as disconnected.
        return 0;
    }

    public int getBatteryLevel() {
        if(bleService != null) {
            if(bleService.connections.containsKey(bleService.targetAddress)) {
                BleConnection b = bleService.connections.get(bleService.targetAddress);
                if (b != null && b.connectionState == BluetoothProfile.STATE_CONNECTED)
                    return b.battery;
            }
        }

        // 0 is also returned while a connection exists but is not yet connected.
        return 0;
    }

    public void sendPassword(String pwd) {
        if(bleService != null) {
            if(bleService.connections.containsKey(bleService.targetAddress)) {
                BleConnection b = bleService.connections.get(bleService.targetAddress);
                if (b != null && b.connectionState == BluetoothProfile.STATE_CONNECTED)
                    b.sendPassword(pwd);
            }
        }
    }

    public boolean isDeviceConnected(String addr) {
        if(bleService != null) {
            if(bleService.connections.containsKey(addr)) {
                BleConnection b = bleService.connections.get(addr);
                if (b != null && b.connectionState == BluetoothProfile.STATE_CONNECTED)
                    return true;
            }
        }

        return false;
    }

    public void resetPassword(String v) {
        if(bleService != null) {
            if(bleService.connections.containsKey(bleService.targetAddress)) {
                BleConnection b = bleService.connections.get(bleService.targetAddress);
                if (b != null && b.connectionState == BluetoothProfile.STATE_CONNECTED)
                    b.resetPassword(v);
            }
        }
    }

    public void setLocked(boolean v) {
        locked = v;

        if(bleService != null) {
            if(bleService.connections.containsKey(bleService.targetAddress)) {
                BleConnection b = bleService.connections.get(bleService.targetAddress);
                if (b != null && b.connectionState == BluetoothProfile.STATE_CONNECTED)
                    b.sendLockCommand(v);
            }
        }
    }

    @Override
    public void onCreate() {
        // placeholder key
        ChallengeCrypto.setKey(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // The database is opened once here, before any activity starts, and nothing in this class
        // closes it.
        deviceManager = DeviceDatabase.getInstance(this.getApplicationContext());
        deviceManager.open();

        super.onCreate();
    }

}
