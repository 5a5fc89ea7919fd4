/*
 * Renames one device, whose address arrives as the addr extra. Saving a non-empty name updates the
 * in-memory record in the application's device map and the device_name column of that address's
 * mydevice row, then closes the screen. Popdevice opens this screen from a row's rename view and
 * redraws its rows in onResume, where getView reads the new name from the map.
 */
package quabevia.qh.com.quabevia;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceRecord;

import base.BaseActivity;

public class Resetname extends BaseActivity {
	public MyApplication app;
	public EditText nameInput;
	public TextView backButton;
	public TextView saveButton;
	/**
	 * Overwritten by the intent extra in onCreate, which is null when the extra is absent.
	 */
	public String deviceAddress = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_name);
		setupWindow(0);
		app = (MyApplication) getApplication();
		deviceAddress = getIntent().getStringExtra("addr");
		nameInput = findViewById(R.id.et_name);
		backButton = findViewById( R.id.btnMenu);
		saveButton = findViewById(R.id.btnAddDevice);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override

			public void onClick(View v) {
				finish();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newName = nameInput.getText().toString();

				if(newName != null && newName.length() != 0){
					// Only an existing record is changed in memory; an address without one still
					// has its database row updated below.
					if (app.devices.containsKey(deviceAddress)) {
						DeviceRecord record = app.devices.get(deviceAddress);
						if(record != null){
							record.name = newName;
							app.devices.put(deviceAddress,record);
						}
					}

					ContentValues values = new ContentValues();
					values.put("device_name", newName);
					// Only device_name is written; the name column stored by Popdevice.saveDevice
					// keeps its old value.
					app.deviceManager.update("mydevice", values, "_id =?", new String[]{deviceAddress});
					finish();
				}else{
					Toast.makeText(getApplicationContext(), R.string.err_name_can_not_null, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
