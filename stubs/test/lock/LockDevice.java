/*
 * Stand-in for the lock, a Bluetooth LE device, played on Robolectric's Bluetooth shadows. Once
 * powered on it advertises its QHLOCK- name to every running scan, accepts a GATT link and offers
 * the services fff0 (fff1, fff6, fff8 written; fff7 notifies), ffe0 (ffe1, ffe2 notify) and 180f
 * (2a19 read: its battery level). It answers F0 <challenge> F1 with F9 <AES-128 of the challenge
 * under its own key> F8, an A0 frame with 0x1A when the digits are its password and 0x1E when
 * not, takes a C0 frame as its new password, and keeps its locked state from 0x0a and 0x0b on
 * fff1. Like a device it answers later, never inside the write call.
 */
package lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LockDevice {

    public static final long ADVERTISE_MILLIS = 1000;
    public static final long ANSWER_MILLIS = 50;

    public final BluetoothDevice device;
    public final String address;
    public final int rssi;
    public byte[] key = new byte[16];
    public String password;
    public int battery;
    public boolean answersChallenge = true;
    public boolean acceptsLinks = true;
    public boolean locked;
    /** Each frame written to the lock, as the characteristic's short name and its bytes. */
    public final List<Frame> received = new ArrayList<>();
    public BluetoothGatt gatt;
    public BluetoothGattCallback appCallback;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BluetoothGattService lockService = service("fff0");
    public final BluetoothGattService notifyService = service("ffe0");
    public final BluetoothGattService batteryService = service("180f");

    public static class Frame {
        public final String characteristic;
        public final byte[] value;

        Frame(String characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    public LockDevice(String name, String address, int rssi, String password, int battery) {
        this.address = address;
        this.rssi = rssi;
        this.password = password;
        this.battery = battery;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        for (String written : new String[]{"fff1", "fff6", "fff8"}) {
            lockService.addCharacteristic(characteristic(written, BluetoothGattCharacteristic.PROPERTY_WRITE));
        }
        lockService.addCharacteristic(characteristic("fff7", BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        notifyService.addCharacteristic(characteristic("ffe1", BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        notifyService.addCharacteristic(characteristic("ffe2", BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        batteryService.addCharacteristic(characteristic("2a19", BluetoothGattCharacteristic.PROPERTY_READ));
        batteryService.getCharacteristic(uuid("2a19")).setValue(new byte[]{(byte) battery});
    }

    public static UUID uuid(String shortName) {
        return UUID.fromString("0000" + shortName + "-0000-1000-8000-00805f9b34fb");
    }

    static BluetoothGattService service(String shortName) {
        return new BluetoothGattService(uuid(shortName), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    static BluetoothGattCharacteristic characteristic(String shortName, int property) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(shortName), property,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (property == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    /** Starts advertising and accepting links. */
    public void powerOn() {
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        handler.post(advertise);
    }

    public final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            for (BluetoothAdapter.LeScanCallback scan
                    : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                // The scan record handed to each scan callback is empty, unlike a real
                // advertisement, which carries advertising data; the app can learn the name only
                // from the shadow device's name.
                scan.onLeScan(device, rssi, new byte[0]);
            }
            handler.postDelayed(this, ADVERTISE_MILLIS);
        }
    };

    public void accept(BluetoothGatt newGatt) {
        if (!acceptsLinks) {
            return;
        }
        gatt = newGatt;
        shadowOf(gatt).addDiscoverableService(lockService);
        shadowOf(gatt).addDiscoverableService(notifyService);
        shadowOf(gatt).addDiscoverableService(batteryService);
        for (BluetoothGattService s : new BluetoothGattService[]{lockService, notifyService}) {
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if (c.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                    shadowOf(gatt).allowCharacteristicNotification(c);
                }
            }
        }
        appCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Link());
        handler.postDelayed(() -> shadowOf(newGatt).notifyConnection(address), ANSWER_MILLIS);
    }

    /** The lock drops the link. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** Sends a notification on one of its characteristics. */
    public void notifyValue(String shortName, byte... value) {
        BluetoothGattService s = shortName.startsWith("fff") ? lockService : notifyService;
        BluetoothGattCharacteristic c = s.getCharacteristic(uuid(shortName));
        c.setValue(value);
        appCallback.onCharacteristicChanged(gatt, c);
    }

    public byte[] encrypt(byte[] challenge) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return aes.doFinal(challenge);
    }

    /** What the lock does with a frame written to it. */
    public void handle(String shortName, byte[] frame) throws Exception {
        int first = frame[0] & 0xff;
        if (shortName.equals("fff8") && frame.length == 18 && first == 0xf0 && (frame[17] & 0xff) == 0xf1) {
            if (answersChallenge) {
                byte[] answer = new byte[18];
                answer[0] = (byte) 0xf9;
                System.arraycopy(encrypt(Arrays.copyOfRange(frame, 1, 17)), 0, answer, 1, 16);
                answer[17] = (byte) 0xf8;
                notifyValue("fff7", answer);
            }
        } else if (shortName.equals("fff6") && frame.length == 8) {
            StringBuilder digits = new StringBuilder();
            for (int i = 1; i < 7; i++) {
                digits.append(frame[i]);
            }
            if (first == 0xa0 && frame[7] == 0x0a) {
                notifyValue("ffe2", (byte) (digits.toString().equals(password) ? 0x1a : 0x1e));
            } else if (first == 0xc0 && frame[7] == 0x0c) {
                password = digits.toString();
            }
        } else if (shortName.equals("fff1") && frame.length == 1) {
            if (first == 0x0a || first == 0x0b) {
                locked = first == 0x0a;
            }
        }
    }

    /** The link as the app's side sees it: every event is handed on; writes also reach the lock. */
    public class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Every read answers with the current battery field as one byte, whichever
            // characteristic was read, so a later change to battery shows here and the value set
            // in the constructor is overwritten.
            c.setValue(new byte[]{(byte) battery});
            appCallback.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String shortName = c.getUuid().toString().substring(4, 8);
            byte[] frame = c.getValue().clone();
            received.add(new Frame(shortName, frame));
            handler.postDelayed(() -> {
                try {
                    handle(shortName, frame);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, ANSWER_MILLIS);
            appCallback.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            appCallback.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            appCallback.onCharacteristicChanged(g, c);
        }
    }
}
