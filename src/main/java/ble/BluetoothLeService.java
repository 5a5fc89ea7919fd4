/*
 * Scans for Bluetooth LE devices whose names start with a fixed prefix, remembers each new address
 * in mDevices, and adds devices not already known to app.devices and to the "mydevice" table.
 * onCreate must run first: it creates scanHandler, the adapter and the database, and loads the
 * stored devices into app.devices. scheduleScan starts a loop in which scanRunnable calls
 * startScan every 2 s. Each scan stops the radio after 4.5 s and clears scanning after 6.5 s.
 * Every scan result is reported to messageHandler and app.handler. While connectPending is set,
 * the first strong enough result stops scanning and calls connect, which keeps one BleConnection
 * per address.
 */
package ble;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.device.DeviceDatabase;
import app.device.DeviceRecord;
import app.device.BleConnection;
import app.device.GattUuids;

import java.util.Hashtable;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quabevia.qh.com.quabevia.MyApplication;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLeService extends Service {

	static {
		// The UUID string is parsed when the class loads, so a malformed value throws at that
		// point; the parsed result is discarded.
		UUID.fromString(GattUuids.UUID_STRING);
	}
	
	public BluetoothLeService service;
	public Context context;
	public BluetoothAdapter bluetoothAdapter;
	public boolean scanning = false;

	public MyApplication app;

	public Handler scanHandler;
	public Handler stopHandler = new Handler();

	/**
	 * Addresses seen since the service started. A device is registered at most once per service
	 * lifetime, but it is still reported on every later scan result.
	 */
	public Hashtable<String, BluetoothDevice> mDevices = new Hashtable<String, BluetoothDevice>();// 缓存搜索到的设备
	public Hashtable<String, String> storedAddressNameMap = new Hashtable<String, String>();
	
	public Hashtable<String, BleConnection> connections = new Hashtable<String, BleConnection>();

	public final IBinder binder = new LocalBinder();
	public String lastDeviceAddress;
	public Handler messageHandler;
	public DeviceDatabase dbHelper;
	public SharedPreferences preferences;
	public boolean connectPending = false;

	public BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public synchronized void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			String deviceName = device.getName();
			if (deviceName == null) {
				return;
			}
			Pattern pattern = Pattern.compile("^QHLOCK-");
			Matcher matcher = pattern.matcher(deviceName);
			if (!matcher.find()) {
				return;
			}

			if (!mDevices.containsKey(device.getAddress())) {

				lastDeviceAddress = device.getAddress();
				mDevices.put(device.getAddress(),device);
				
				// Only addresses missing from app.devices, which onCreate filled from the
				// database, get a new row, which avoids writing the same _id twice.
				if(!app.devices.containsKey(lastDeviceAddress)){
					String deviceNameStr = device.getName();
					DeviceRecord deviceData = new DeviceRecord(
							lastDeviceAddress, deviceNameStr, "123456");

					app.devices.put(lastDeviceAddress,deviceData);
					ContentValues initialValues2 = new ContentValues();
					initialValues2.put("_id",
							lastDeviceAddress);
					initialValues2.put("device_name",
							deviceNameStr);
					initialValues2.put("name",
							deviceNameStr);
					initialValues2.put("device_pwd", "123456");
					dbHelper.insert("mydevice",
							initialValues2);
					
					
				}
				
				
			}
			if (messageHandler != null) {
				Message msg = new Message();
				/* 描述消息要做什么 */
				msg.what = 1;
				messageHandler.sendMessage(msg);
			}
			// A larger RSSI means a stronger signal, so -70 passes and -90 does not.
			// connectPending is cleared before anything else, so only one result triggers a
			// connect.
			if (connectPending && rssi > -84) {
				targetAddress = device.getAddress();
				connectPending = false;
				// stopScan runs before the connect is posted because it clears every pending
				// runnable on stopHandler. In the other order the connect would be dropped.
				stopScan();
				stopHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						connect(targetAddress);
					}
				}, 500);
			}
			Handler appHandler = app.handler;
			if (appHandler != null) {
				appHandler.sendEmptyMessage(0);
			}
		}

	};

	public final void	initBluetooth() {
		// Initializes a Bluetooth adapter. For API level 18 and above, get a
		// reference to BluetoothAdapter through BluetoothManager
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
	}

	public void scheduleScan(boolean userRequest) {
		// userRequest is ignored. Once posted, scanRunnable keeps reposting itself until onDestroy
		// removes it.
		scanHandler.postDelayed(scanRunnable, 100);
	}

	public Runnable scanRunnable = new Runnable() {

		@Override
		public void run() {
			startScan();
			// startScan refuses while scanning is true. Example: a scan starts at 0.1 s, the ticks
			// at 2.1, 4.1 and 6.1 s return false, scanning clears at 6.6 s, and the tick at 8.1 s
			// starts the next scan.
			scanHandler.postDelayed(scanRunnable, 2000);
		}
	};

	public boolean startScan() {
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			return false;
		}
		if (scanning) {
			return false;
		}
		try {

			// scanning is set only after startLeScan returns. If the call throws, the flag stays
			// false and the next tick retries.
			bluetoothAdapter.startLeScan(scanCallback);
			scanning = true;
		} catch (Exception e) {
			return false;
		}

		// 4.5秒后停止搜索
		stopHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				bluetoothAdapter.stopLeScan(
						scanCallback);
			}
		}, 4500);

		// scanning is cleared 2 s after the radio stops, which leaves a quiet gap before the loop
		// can start another scan.
		stopHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scanning = false;
			}
		}, 6500);

		return true;
	}
	
	public void setHandler(Handler handler) {
		messageHandler = handler;
	}
	/**
	 * This clears scanning at once, so the next loop tick may restart the scan. The delayed stop
	 * and reset from startScan are dropped, so they cannot cut that next scan short.
	 */
	public void stopScan() {
		stopHandler.removeCallbacksAndMessages(null);
		bluetoothAdapter.stopLeScan(scanCallback);
		scanning = false;
	}

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}
	@Override
	public void onCreate() {

		context = this;
		scanHandler = new Handler();
		initBluetooth();

		// The application object is given the same preferences and database helper, so other code
		// reads the same store the service uses.
		preferences = getSharedPreferences("setting", Context.MODE_PRIVATE);

		app = (MyApplication) getApplication();
		app.preferences = preferences;
		service = this;

		super.onCreate();

		dbHelper = DeviceDatabase.getInstance(context);

		dbHelper.open();

		app.deviceManager = dbHelper;

		Cursor deviceCursor = app.deviceManager
				.query("mydevice");
		// Copies every stored row into app.devices keyed by _id. The scan callback relies on this
		// to skip devices that are already registered.
		while (deviceCursor.moveToNext()) {
			String deviceId = deviceCursor.getString(deviceCursor
					.getColumnIndex("_id"));
			String deviceName = deviceCursor.getString(deviceCursor
					.getColumnIndex("device_name"));
			String devicePIN = deviceCursor.getString(deviceCursor
					.getColumnIndex("device_pwd"));
			DeviceRecord deviceData = new DeviceRecord(deviceId, deviceName,
					devicePIN);
			app.devices.put(deviceId, deviceData);

		}
		deviceCursor.close();

	}
	
	@Override
	public void onDestroy() {
		scanHandler.removeCallbacks(scanRunnable);
		super.onDestroy();
	}
	@Override
	public boolean onUnbind(Intent intent) {

		return super.onUnbind(intent);
	}
	
	public String targetAddress = "-1";
	public long lastConnectTime = -1;
	public synchronized int connect(String address) {
		// Calls within 2 s of the previous one return 0 without doing anything. lastConnectTime
		// starts at -1, so the first call always passes.
		if (System.currentTimeMillis() - lastConnectTime < 2000) {
			return 0;
		}
		// The timestamp is taken before the outcome is known, so a call that ends up returning 0
		// still blocks calls for the next 2 s.
		lastConnectTime = System.currentTimeMillis();

		if (!connections.containsKey(address)) {
			BleConnection conn = new BleConnection(context, bluetoothAdapter,
					service, messageHandler, "123456");
			conn.connect(address);
			connections.put(address, conn);
			targetAddress = address;
			return 1;
		} else {
			BleConnection conn = connections.get(address);
			if (conn == null) {
				BleConnection newConn = new BleConnection(context,
						bluetoothAdapter, service, messageHandler, "123456");
				newConn.connect(address);

				connections.put(address, newConn);
				targetAddress = address;
				return 1;
			}
			// An existing connection in state 4 is closed and dropped from the map, so the next
			// call for that address builds a fresh one. Any other state returns 0 and leaves the
			// connection untouched.
			if (conn.connectionState == 4) {
				conn.disconnectGatt();
				connections.remove(address);
				return 1;
			}
		}
		return 0;
	}

}
