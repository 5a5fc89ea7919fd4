/*
 * Manages one Bluetooth LE link to a device. connect opens GATT, and the callback discovers
 * services, then in timed steps enables notifications on fff7, ffe2 and ffe1 and starts retryTask,
 * which resends initPayload every second. The device's reply on fff7 is checked against
 * ChallengeCrypto's result for nonceBytes. A match loads the stored password for the address and
 * sends it on fff6. A mismatch, or eight unanswered sends, disconnects. Progress is reported as
 * numbered messages through notifyListener, and gatt, connectionState and the retry fields are
 * shared between Android's Bluetooth callbacks and Handler tasks.
 */
package app.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ble.BluetoothLeService;

import crypto.ChallengeCrypto;

import java.security.SecureRandom;
import java.util.UUID;

import quabevia.qh.com.quabevia.MyApplication;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleConnection {
    public Context context;
    public BluetoothAdapter adapter;
    public BluetoothLeService service;
    /**
     * Receives notifyListener's messages and runs connect's 20-second timeout; the constructor
     * replaces it when a non-null handler is passed in.
     */
    public Handler handler = new Handler();
    /**
     * Set by connect and onServicesDiscovered, then closed and set to null on disconnect or
     * timeout; most users check it for null first.
     */
    public BluetoothGatt gatt;
    public BluetoothDevice device;
    /**
     * Overwritten by each enable*Notify call, with null too when the characteristic is missing, so
     * it holds whichever lookup ran last.
     */
    public BluetoothGattCharacteristic notifyCharacteristic;
    public int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    public Handler uiHandler = new Handler();

    public String address = "";
    public int battery = 0; // battery level
    public boolean locked = false;
    public int mode = 0;
    public boolean autoConnect = false;
    public byte sequence = 0;

    public MyApplication app;
    /**
     * True only after an fff7 reply matched; cleared on a mismatch, on connect's timeout and when
     * retryTask gives up.
     */
    public boolean verified;
    public int retries;
    /**
     * Follows ffe2 notifications: true after a first byte of 0x1A, false after 0x1E.
     */
    public boolean passwordSaved;

    /**
     * Last six-character value given to sendPassword; stored in the device table when ffe2 answers
     * 0x1A.
     */
    public String password = "";


    /**
     * app is taken from service's Application, so service must not be null; the nonce is
     * randomized here, once for this object.
     */
    public BleConnection(Context ctx, BluetoothAdapter adapter, BluetoothLeService service, Handler handler, String preId) {
        this.context = ctx;
        app = (MyApplication) service.getApplication();
        this.adapter = adapter;
        this.service = service;
        randomizeNonce();
        if (handler != null) {
            this.handler = handler;
        }

    }

    // Implements callback methods for GATT events that the app cares about. For
    // example, connection change and services discovered.
    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // status is the GATT operation status, not a connection state; it stays in
            // connectionState for newState values other than the two handled below.
            connectionState = status;

            if (newState == BluetoothProfile.STATE_CONNECTED ) {
                // The state stays STATE_CONNECTING until onServicesDiscovered sets
                // STATE_CONNECTED, which is what connect's timeout checks; discovery starts 800 ms
                // later on uiHandler.
                if (BleConnection.this.gatt != null) {
                    connectionState = BluetoothProfile.STATE_CONNECTING;

                    uiHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            gatt.discoverServices();

                        }
                    }, 800);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED){
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                // The address is dropped from the service's connection map and listeners get code
                // 4, then the pending retryTask is cancelled so it cannot resend on a closed link.
                service.connections.remove(gatt.getDevice().getAddress());
                notifyListener(gatt.getDevice().getAddress(), 4);
                // When connect's timeout already closed and cleared gatt, close throws a
                // NullPointerException that the empty catch absorbs.
                try {
                    retryHandler.removeCallbacks(retryTask);
                    BleConnection.this.gatt.close();
                    BleConnection.this.gatt = null;
                } catch (Exception e) {

                }
            }
        }

        // New services discovered
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Keeps the gatt object that reported discovery, so later writes and reads use that
            // link.
            if (gatt != null) {
                BleConnection.this.gatt = gatt;
            }
            // A failed discovery leaves connectionState at STATE_CONNECTING, so connect's timeout
            // still fires.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                connectionState = BluetoothProfile.STATE_CONNECTED;
                // Android runs one GATT operation at a time and rejects a descriptor write issued
                // while another is pending, so the three writes are spaced at 300, 500 and 800 ms,
                // and retryTask starts at 1000 ms.
                uiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        enableFff7Notify();
                    }
                }, 300);
                uiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        enableFfe2Notify();
                    }
                }, 500);
                uiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        enableFfe1Notify();
                    }
                }, 800);
                retryHandler.postDelayed(retryTask, 1000);
                notifyListener(address, 3);
                retries = 0;
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Answers the read started by readBattery: the first byte, masked to 0-255, becomes
            // battery and goes to the handler and to app.listener.
            if (BATTERY_LEVEL_UUID.equals(characteristic.getUuid().toString())) {
                byte[] payload = characteristic.getValue();
                if (payload.length > 0) {
                    battery = (payload[0] & 0xff);
                    notifyListener(address, 105);
                    if (app.listener != null) {
                        app.listener.onStateChanged(locked, mode, autoConnect, sequence, battery);
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            // Only before retryTask's first run, which sets retriesStarted, does a descriptor
            // completion queue another run; that run's first step removes the extras.
            if (!retriesStarted) {
                retryHandler.postDelayed(retryTask, 2100);
            }
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Any notification is taken as proof that the link is up.
            connectionState = BluetoothProfile.STATE_CONNECTED;
            byte[] data = characteristic.getValue();
            // ffe2 replies are told apart by their first byte. On 0x1A the password is saved under
            // app.bleService.targetAddress, not under this object's address.
            if (("0000ffe2-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString()))) {
                if (data[0] == 0x1e) {
                    passwordSaved = false;
                    notifyListener(address, 401);
                }
                if (data[0] == 0x1A) {
                    passwordSaved = true;
                    ContentValues values = new ContentValues();
                    values.put("device_pwd", password);
                    app.deviceManager.update("mydevice", values, "_id =?",
                            new String[]{app.bleService.targetAddress});
                    notifyListener(address, 402);
                }
                if (data[0] == 0x2e) {
                    notifyListener(address, 403);
                }
                if (data[0] == 0x2A) {
                    notifyListener(address, 404);
                }
            }

            if ("0000fff7-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())) {
                connectionState = BluetoothProfile.STATE_CONNECTED;

                // the device answers the challenge with F9 <16 bytes> F8
                if ((data.length == 18) && (data[0] == -7) && (data[17] == -8)) {
                    try {
                        // Computed from the same nonceBytes that randomizeNonce copied into
                        // initPayload, so the reply is checked against what the device was sent.
                        byte[] response = ChallengeCrypto.compute(nonceBytes);

                        if (response != null) {

                            boolean matches = true;

                            // Every byte is compared and any mismatch leaves matches false; data[i
                            // + 1] skips the leading 0xF9 marker, which reads as -7 in a signed
                            // byte, just as 0xF8 reads as -8.
                            for (int i = 0; i < response.length; i++) {

                                matches = (response[i] == data[i + 1]) && matches;
                            }

                            if (matches) {
                                retryHandler.removeCallbacks(retryTask);
                                verified = true;
                                // The device table is keyed by address. With no row,
                                // app.defaultPassword keeps its previous value, and that value is
                                // what gets sent.
                                Cursor cursor = app.deviceManager.queryById(address);
                                if (cursor.moveToNext()) {
                                    app.lastDeviceName = cursor.getString(cursor.getColumnIndex("device_name"));
                                    app.defaultPassword = cursor.getString(cursor.getColumnIndex("device_pwd"));

                                }
                                cursor.close();
                                BleConnection.this.sendPassword(app.defaultPassword);

                            } else {
                                verified = false;
                                notifyListener(address, 400);
                                disconnectGatt();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * password is replaced before parsing, so even a rejected non-numeric value is kept. The
     * digits go one per byte between 0xA0 and 0x0A. For "042917", numV is 42917 and data[1..6]
     * become 0, 4, 2, 9, 1, 7, so a leading zero survives. Null or a wrong length sends nothing.
     */
    public void sendPassword(String pwd) {
        if ((pwd != null) && (pwd.length() == 6)) {
            password = pwd;
            int numV = 0;
            try {
                numV = Integer.parseInt(pwd);
                byte[] data = new byte[8];
                data[0] = ((byte) 0xa0);

                data[1] = ((byte) (numV / 100000));
                data[2] = ((byte) (numV / 10000 % 10));
                data[3] = ((byte) (numV / 1000 % 10));
                data[4] = ((byte) (numV / 100 % 10));
                data[5] = ((byte) (numV / 10 % 10));
                data[6] = ((byte) (numV % 10));
                data[7] = ((byte) 0x0a);

                writeCharacteristicValue("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff6-0000-1000-8000-00805f9b34fb", data);

            } catch (NumberFormatException e1) {

            }
        }
    }

    @SuppressLint("NewApi")
    public void connect(String address) {
        // Without an adapter nothing is recorded, not even the address.
        if (adapter == null) {
            return;
        }
        this.address = address;
        device = adapter.getRemoteDevice(address);
        // autoConnect false asks Android for a direct connection attempt rather than waiting for
        // the device to appear.
        gatt = device.connectGatt(context, false, gattCallback);
        connectionState = BluetoothProfile.STATE_CONNECTING;
        notifyListener(this.address, 0);
        // give up if the connection is still pending after 20 seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // connectionState is still STATE_CONNECTING when no callback arrived, or when the
                // link came up but discovery never succeeded; storing 4 moves it off that value.
                if (connectionState == BluetoothProfile.STATE_CONNECTING) {
                    connectionState = 4;
                    verified = false;
                    // On timeout the address itself is stored as its own name in storedAddressNameMap.
                    service.storedAddressNameMap.put(BleConnection.this.address, BleConnection.this.address);
                    disconnectGatt();
                    // A link that never came up gets no disconnected callback, so it is closed here.
                    if (gatt != null) {
                        gatt.close();
                        gatt = null;
                    }
                    notifyListener(BleConnection.this.address, 4);
                }
            }
        }, 20000);
    }

    /**
     * Uses the standard Battery Service and Battery Level UUIDs; the value arrives in
     * onCharacteristicRead. Does nothing when the link or either lookup is missing. retryTask
     * calls it 700 ms after each send.
     */
    public void readBattery() {
        BluetoothGattCharacteristic ch = null;
        if (gatt != null) {
            BluetoothGattService s = gatt.getService(UUID
                    .fromString(BATTERY_SERVICE_UUID));
            if (s != null) {
                ch = s.getCharacteristic(UUID
                        .fromString(BATTERY_LEVEL_UUID));
            }
        }
        if ((ch != null) && (gatt != null)) {
            gatt.readCharacteristic(ch);
        }
    }

    /**
     * Same layout as sendPassword, framed by 0xC0 and 0x0C, but each character is parsed alone:
     * "123456" gives C0 01 02 03 04 05 06 0C. A non-digit character makes Byte.parseByte throw
     * NumberFormatException out of this method, and password is not updated.
     */
    public void resetPassword(String password) {
        if (password.length() != 6) {
            return;
        }
        byte[] data = new byte[8];
        data[0] = ((byte) 0xc0);
        for (int i = 0; i < password.length(); i++) {
            data[(i + 1)] = Byte.parseByte(password.substring(i, i + 1));
        }
        data[7] = ((byte) 0x0c);
        writeCharacteristicValue("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff6-0000-1000-8000-00805f9b34fb", data);
    }


    // initial command

    public byte[] initPayload = {
            (byte) 0xf0, 0x02, 0x05, 0x05, 0x10, 0x08, 0x23, 0x01, 0x02, 0x00, 0x05, 0x55, 0x22, 0x01, 0x12,
            0x13, 0x14, (byte) 0xF1};
    /**
     * Sixteen bytes that randomizeNonce overwrites with values 1 to 90. initPayload must stay 18
     * bytes long, so that its positions 1 to 16 mirror these while its first and last bytes stay
     * fixed.
     */
    public byte[] nonceBytes = {
            0x02, 0x05, 0x05, 0x10, 0x08, 0x23, 0x01, 0x02, 0x00, 0x05, 0x55, 0x22, 0x01, 0x12,
            0x13, 0x14};


    /**
     * Sends the whole 18-byte frame to fff8. Missing parts make writeCharacteristicValue return
     * false rather than throw, so the catch only logs.
     */
    public final void sendInitPayload() {
        try {
            writeCharacteristicValue("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff8-0000-1000-8000-00805f9b34fb", initPayload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // fills the challenge with random bytes and copies it between the frame markers of the init command
    public final void randomizeNonce() {
        // nextInt(90) + 1 yields 1 to 90, so no byte is zero or negative and the mask changes
        // nothing. The constructor calls this and retryTask does not, so every resend carries the
        // same bytes.
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < nonceBytes.length; i++) {
            nonceBytes[i] = (byte) ((random.nextInt(90) + 1) & 0xff);
            initPayload[i + 1] = nonceBytes[i];
        }
    }

    /**
     * Each event goes to handler as a Message whose what is the code and whose bundle holds
     * deviceAddr; a null address arrives as the text "null". app.handler gets a plain message 1
     * for every code.
     */
    public void notifyListener(String address, int what) {

        Message msg = new Message();
        msg.what = what;
        Bundle data = new Bundle();
        data.putString("deviceAddr", "" + address);
        msg.setData(data);

        if (handler != null) {
            handler.sendMessage(msg);
        }
        if (app.handler != null) {
            app.handler.sendEmptyMessage(1);
        }
    }

    /**
     * setCharacteristicNotification only turns on local delivery. Writing
     * ENABLE_NOTIFICATION_VALUE to the configuration descriptor makes the device send
     * notifications. Completion is reported in onDescriptorWrite.
     */
    public void enableFff7Notify() {
        UUID serviceUuid;
        UUID charaUuid;
        BluetoothGattCharacteristic mGattCharacteristic;
        serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
        charaUuid = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");
        if (gatt == null) {
            return;
        }

        BluetoothGattService mGattService = gatt.getService(serviceUuid);
        if (mGattService == null) {
            return;
        }
        mGattCharacteristic = mGattService.getCharacteristic(charaUuid);
        notifyCharacteristic = mGattCharacteristic;

        if (mGattCharacteristic == null) {
            return;
        }

        gatt.setCharacteristicNotification(mGattCharacteristic, true);
        BluetoothGattDescriptor descriptor = mGattCharacteristic
                .getDescriptor(UUID.fromString(GattUuids.clientConfigUuid));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Same steps as enableFff7Notify, for ffe2 in the ffe0 service, whose replies
     * onCharacteristicChanged sorts by first byte.
     */
    public void enableFfe2Notify() {
        UUID serviceUuid;
        UUID charaUuid;
        BluetoothGattCharacteristic mGattCharacteristic;
        serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
        charaUuid = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
        if (gatt == null) {
            return;
        }

        BluetoothGattService mGattService = gatt.getService(serviceUuid);
        if (mGattService == null) {
            return;
        }
        mGattCharacteristic = mGattService.getCharacteristic(charaUuid);
        notifyCharacteristic = mGattCharacteristic;

        if (mGattCharacteristic == null) {
            return;
        }

        gatt.setCharacteristicNotification(mGattCharacteristic, true);
        BluetoothGattDescriptor descriptor = mGattCharacteristic
                .getDescriptor(UUID.fromString(GattUuids.clientConfigUuid));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }


    /**
     * Same steps for ffe1. onCharacteristicChanged has no branch for it, so its notifications only
     * set connectionState.
     */
    public void enableFfe1Notify() {
        UUID serviceUuid;
        UUID charaUuid;
        BluetoothGattCharacteristic mGattCharacteristic;
        serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
        charaUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
        if (gatt == null) {
            return;
        }

        BluetoothGattService mGattService = gatt.getService(serviceUuid);
        if (mGattService == null) {
            return;
        }
        mGattCharacteristic = mGattService.getCharacteristic(charaUuid);
        notifyCharacteristic = mGattCharacteristic;

        if (mGattCharacteristic == null) {
            return;
        }

        gatt.setCharacteristicNotification(mGattCharacteristic, true);
        BluetoothGattDescriptor descriptor = mGattCharacteristic
                .getDescriptor(UUID.fromString(GattUuids.clientConfigUuid));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }


    /**
     * Sends a single command byte on fff1; no reply is read here.
     */
    public void sendLockCommand(boolean lockCmd) {
        byte[] cmdLock = new byte[1];
        if (lockCmd) {//locked
            cmdLock[0] = 0x0a;// send lock command
        } else {
            cmdLock[0] = 0x0b;// send unlock command
        }
        writeCharacteristicValue("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb", cmdLock);
    }


    /**
     * This only requests the disconnect. Closing and clearing gatt happen in
     * onConnectionStateChange when STATE_DISCONNECTED arrives, or in connect's timeout.
     */
    public void disconnectGatt() {
        if (gatt == null) {
            return;
        }


        gatt.disconnect();
    }


    /**
     * Counts the sends retryTask has made; it is only incremented in this class.
     */
    public int retryCount = 0;
    public Handler retryHandler = new Handler();
    /**
     * Set on retryTask's first run, after which onDescriptorWrite queues no more runs.
     */
    public boolean retriesStarted = false;
    // resends the challenge every second; after 8 attempts the device is rejected
    public Runnable retryTask = new Runnable() {

        @Override
        public void run() {
            // This ends the extra scheduling done in onDescriptorWrite, and drops the runs it
            // queued, so one chain of attempts runs. The task is removed when the reply matches or
            // the link drops.
            retryHandler.removeCallbacks(retryTask);
            retriesStarted = true;
            // Runs with retryCount 0 through 7 each send, so the ninth run, one second after the
            // eighth send, rejects the device: it maps the address to itself, disconnects and
            // reports code 400.
            if (retryCount >= 8) {
                verified = false;
                service.storedAddressNameMap.put(address, address);
                disconnectGatt();
                notifyListener(address, 400);

            } else {
                sendInitPayload();

                retryHandler.postDelayed(retryTask, 1000);
                retryCount++;
                // The battery read waits 700 ms so that it is not issued while the write just
                // started is still pending.
                uiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        readBattery();
                    }
                }, 700);

            }

        }
    };


    /**
     * Standard Bluetooth SIG UUIDs, looked up in readBattery and matched in onCharacteristicRead.
     */
    public static final String BATTERY_LEVEL_UUID = "00002a19-0000-1000-8000-00805f9b34fb";

    public static final String BATTERY_SERVICE_UUID = "0000180f-0000-1000-8000-00805f9b34fb";

    /**
     * Write characteristic value.
     *
     * @param sUUID
     *            the service uuid
     * @param cUUID
     *            the characteristic uuid
     * @param value
     *            the value
     * @return true, if successful
     */
    public synchronized boolean writeCharacteristicValue(String sUUID, String cUUID, byte[] value) {
        // A malformed UUID string throws IllegalArgumentException here, before any null check.
        // synchronized keeps setValue and writeCharacteristic together for callers on this object.
        final UUID serviceUuid = UUID.fromString(sUUID);
        final UUID charaUuid = UUID.fromString(cUUID);

        if (gatt == null) {
            return false;
        }

        final BluetoothGattService mGattService = gatt.getService(serviceUuid);
        if (mGattService == null) {
            return false;
        }
        final BluetoothGattCharacteristic characteristic = mGattService.getCharacteristic(charaUuid);
        if (characteristic == null) {
            return false;
        }
        // The result only says Android accepted the write request; the callers in this class
        // ignore it.
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }


}
