/*
 * Lists the Bluetooth devices held by the application's BLE service and lets the user connect or
 * disconnect each one by tapping its icon, open a rename screen for it, or register a device from
 * a scanned QR code. In onCreate the activity stores its Handler on the shared application object,
 * and it clears that reference in onDestroy; while the reference is set, messages sent to
 * app.handler rebuild or redraw this screen's rows. Rows come from the service's device map. A
 * saved record's name replaces the broadcast name, and the icon follows the matching connection's
 * state. Scanned JSON becomes a row in the mydevice table through saveDevice.
 */
package quabevia.qh.com.quabevia;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xys.libzxing.zxing.activity.CaptureActivity;

import app.device.DeviceRecord;
import app.device.BleConnection;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Popdevice extends BaseActivity {
	public ListView deviceList;
	public DeviceAdapter adapter;
	public MyApplication app;
	public LayoutInflater inflater;
	public Context context;


	public RelativeLayout backButton;


	public RelativeLayout scanButton;

	/**
	 * Request code for the QR scan screen, checked by the second branch of onActivityResult.
	 */
	public static int REQUEST_SCAN = 1002;

	// 0 reloads the device list, 1 only refreshes the rows
	public Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					refreshList();
					break;
				case 1:
					if (adapter != null)
						adapter.notifyDataSetChanged();
					break;
			}

			// Returning false lets the Handler also run its own handleMessage, which is not
			// overridden here and so adds nothing.
			return false;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pop);
		setupWindow(0);
		inflater = getLayoutInflater();
		context = getApplicationContext();
		app = ((MyApplication) getApplication());
		// Publishing the handler is what lets the application trigger refreshList and row redraws;
		// onDestroy withdraws it again.
		app.handler = handler;

		initViews();
		bindListeners();
	}

	public void initViews() {
		backButton = findViewById(R.id.barVwMenu);
		deviceList = findViewById(R.id.device_list);
		scanButton = findViewById(R.id.barVwRgstr);

		adapter = new DeviceAdapter();
		deviceList.setAdapter(adapter);

		// initViews must run after app is assigned in onCreate, because refreshList reads
		// app.bleService.
		refreshList();
	}

	public void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onActivityResult reads the scanned text from the result extra of the returned
				// intent.
				Intent intent = new Intent(Popdevice.this, CaptureActivity.class);
				startActivityForResult(intent,REQUEST_SCAN);
			}
		});


	}

	/**
	 * Rebuilds the rows from the service's scan map in that map's key order.
	 */
	public void refreshList() {
		adapter.clearDevices();
		// The service's map is read directly, so the rows match its contents at the moment of this
		// call and change only when refreshList runs again.
		Set<String> keys = app.bleService.mDevices.keySet();
		Iterator<String> iter = keys.iterator();

		while (iter.hasNext()) {
			String key = iter.next();
			BluetoothDevice device = app.bleService.mDevices.get(key);
			adapter.addDevice(device);
		}
		adapter.notifyDataSetChanged();
	}



	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This branch handles any OK result that carries extras, whatever the request code. It
		// returns early, so a successful scan is saved once and never reaches the second branch.
		if ((resultCode == RESULT_OK)) { // scan qr
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				String result = bundle.getString("result");

				JSONObject jsonObject = null;

				String name = "";
				// Kept when DevicePassWord is missing, because getString throws before the
				// assignment; name may already hold the parsed value by then.
				String password = "123456";
				String addr = "";

				try {
					jsonObject = new JSONObject(result);
					name = jsonObject.getString("DeviceName");//获得name
					password = jsonObject.getString("DevicePassWord");
					addr = jsonObject.getString("DeviceAddr");//获得mac地址
					// A colon-separated MAC such as AA:BB:CC:DD:EE:FF is 6×2 + 5 = 17 characters,
					// so any other length falls back to deriving the address from the name.
					if(addr == null || "".equals(addr) || addr.length() != 17) {
						addr = MyApplication.formatMacAddress(name);
					}
				} catch (JSONException e) {
					// On a parse failure the address is still derived from whatever name was read;
					// that is the empty string if DeviceName was never reached.
					addr = MyApplication.formatMacAddress(name);
					e.printStackTrace();
				}

				// The scanned name is used both as device_name and as name.
				if(saveDevice(addr,name,name,password)){
					Toast.makeText(context,getResources().getString(R.string.regist_success), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(context,getResources().getString(R.string.regist_failed), Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}

		// Reached only when the result is not OK or has no extras. Unlike the first branch, a JSON
		// error here saves nothing.
		if (requestCode == REQUEST_SCAN) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String result = bundle.getString("result");
					JSONObject jsonObject = null;

					String name = "";
					String password = "123456";
					String addr = "";

					try {
						jsonObject = new JSONObject(result);
						name = jsonObject.getString("DeviceName");//获得name
						password = jsonObject.getString("DevicePassWord");
						addr = jsonObject.getString("DeviceAddr");//获得mac地址
						if (addr == null || "".equals(addr) || addr.length() != 17) {
							addr = MyApplication.formatMacAddress(name);
						}
						if (saveDevice(addr, name, name, password)) {
							Toast.makeText(context, getResources().getString(R.string.regist_success), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, getResources().getString(R.string.regist_failed), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Updates the password of a known device, otherwise stores it as a new one
	public boolean saveDevice(String addr,String deviceName,String name,String password){
		// The update runs first. If a row whose _id equals addr exists, only its password changes
		// and its names stay. If no row matched, a full row is inserted.
		boolean isSave = true;
		// An empty address is refused before touching the table; the first branch of
		// onActivityResult then shows the failure toast.
		if("".equals(addr)){
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("device_pwd", password);
		// _id holds the MAC address, so addr is the key for both this update and the insert below.
		int i = app.deviceManager.update("mydevice", values, "_id =?", new String[]{addr});
		if(i <= 0){
			isSave = false;
			ContentValues cv = new ContentValues();
			cv.put("_id", addr);
			cv.put("device_name", deviceName);
			cv.put("name", name);
			cv.put("device_pwd", password);
			long n = app.deviceManager.insert("mydevice", cv);
			// Only a positive insert result counts as saved.
			if(n > 0){
				isSave = true;
			}

		}
		return isSave;
	}

	/**
	 * The application drops this screen's handler, unless another screen has set its own since.
	 */
	@Override
	public void onDestroy() {
		if (app.handler == handler) {
			app.handler = null;
		}
		super.onDestroy();
	}

	public void onResume() {
		// Redraws the rows without reloading them, so a name changed in Resetname and current
		// connection states show when this screen returns to the front.
		if (adapter != null)
			adapter.notifyDataSetChanged();

		super.onResume();
	}

	/**
	 * Holds the rows in its own list, which refreshList clears and refills.
	 */
	public class DeviceAdapter extends BaseAdapter {

		public ArrayList<BluetoothDevice> devices;

		public DeviceAdapter() {
			super();
			devices = new ArrayList<BluetoothDevice>();
		}

		public void addDevice(BluetoothDevice device) {
			devices.add(device);
		}

		public void clearDevices() {
			devices.clear();
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the device; code that needs the device reads devices
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View vi, ViewGroup parent) {
			// A fresh holder is built on every call. For a recycled row it is replaced by the one
			// stored in the row's tag, so views are looked up only when a row is inflated.
			ViewHolder holder = new ViewHolder();
			BluetoothDevice device = devices.get(position);

			String macAddr = device.getAddress();

			if (vi == null) {
				vi = inflater.inflate(R.layout.device_item, null);
				holder.icon = vi.findViewById(R.id.imageview_device_icon);
				holder.nameText = vi.findViewById(R.id.textview_name);
				holder.renameView = vi.findViewById(R.id.modify_device_name);
				holder.progressBar = vi.findViewById(R.id.indeterminate_horizontal_progress);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			// Concatenating with an empty string shows the text null when the device reports no
			// name.
			holder.nameText.setText("" + device.getName());
			holder.icon.setTag(Integer.valueOf(position));
			holder.renameView.setTag(Integer.valueOf(position));

			// A saved record for this address overrides the broadcast name.
			if (app.devices.containsKey(macAddr)) {
				DeviceRecord record = app.devices.get(macAddr);

				String devName = record.name;

				holder.nameText.setText(devName);
			}
			// These defaults are reset on every bind because a recycled row may still show the
			// previous row's spinner or icon.
			holder.progressBar.setVisibility(View.GONE);
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(R.drawable.disconnect);

			// Only an address with an entry in the service's connections map can show the
			// connected icon or the spinner; any other address keeps the disconnected icon.
			if (app.bleService.connections.containsKey(macAddr)){
				BleConnection bleConnection = app.bleService.connections.get(macAddr);
				if(bleConnection !=null){
					switch (bleConnection.connectionState) {
						case BluetoothProfile.STATE_DISCONNECTED:
							holder.progressBar.setVisibility(View.GONE);
							holder.icon.setVisibility(View.VISIBLE);
							holder.icon.setImageResource(R.drawable.disconnect);
							break;
						case BluetoothProfile.STATE_CONNECTED:
							holder.progressBar.setVisibility(View.GONE);
							holder.icon.setVisibility(View.VISIBLE);
							holder.icon.setImageResource(R.drawable.connect);
							break;
						// While connecting, the spinner replaces the icon, so the icon cannot be
						// tapped until the state changes.
						case BluetoothProfile.STATE_CONNECTING:
							holder.progressBar.setVisibility(View.VISIBLE);
							holder.icon.setVisibility(View.GONE);
							break;

						// Any other state keeps the disconnected defaults set above.
						default:
							break;
					}
				}
			}

			// Each listener reads the position from the view's tag, set above on every bind, so a
			// recycled row acts on its current device. A failed lookup is caught and ignored.
			holder.renameView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int i = (Integer) v.getTag();
					try {
						BluetoothDevice device = devices.get(i);
						String macAddr = device.getAddress();
						Intent intent = new Intent(Popdevice.this, Resetname.class);
						intent.putExtra("addr",macAddr);
						startActivity(intent);
					}catch (Exception e){
					}
				}
			});
			holder.icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int i = (Integer) v.getTag();
					try {
						BluetoothDevice device = devices.get(i);
						String macAddr = device.getAddress();
						// This row's device is checked: unless it is connected (state 2), this
						// triggers a connect to its address.
						if (!app.isDeviceConnected(macAddr))
							app.bleService.connect(macAddr);
						else {
							app.disconnect(macAddr);
						}
					}catch (Exception e){
					}
				}
			});


			return vi;
		}
	}

	/**
	 * Caches a row's child views in the row's tag so that rebinding a recycled row skips
	 * findViewById.
	 */
	public class ViewHolder
	{
		public ImageView icon;
		public TextView nameText;
		public TextView renameView;
		public ProgressBar progressBar;
	}
}
