/*
 * Takes a new device password typed twice. When both entries match and are non-empty, it sends the
 * password through the application and stores it in the mydevice row for the service's target
 * address, then closes. If validation fails, nothing is sent or saved; a message is shown and the
 * screen stays open.
 */
package quabevia.qh.com.quabevia;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseActivity;

public class ResetPWD extends BaseActivity {
	public MyApplication app;
	public Context context;
	public TextView confirmButton;
	public TextView backButton;
	public EditText newPwdInput;
	public EditText confirmPwdInput;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);
		app = (MyApplication) getApplication();
		context = getApplicationContext();
		backButton = findViewById( R.id.btnMenu);
		confirmButton=findViewById( R.id.btnAddDevice);
		newPwdInput=findViewById( R.id.propertyName);
		confirmPwdInput=findViewById( R.id.edProTell);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String newPwd = newPwdInput.getText().toString();
				String conPwd = confirmPwdInput.getText().toString();
				if(newPwd != null && conPwd != null){
					// Mismatch is checked before emptiness, so two empty fields pass this test
					// (equal) and are then rejected by the length check.
					if (!newPwd.equals(conPwd)) {
						Toast.makeText(context, R.string.err_pwd_not_same, Toast.LENGTH_SHORT).show();
						return;
					}

					if (newPwd.length() == 0 || conPwd.length() == 0) {
						Toast.makeText(context, R.string.err_pwd_can_not_null, Toast.LENGTH_SHORT).show();
						return;
					}
				}else{
					Toast.makeText(context, R.string.err_pwd_can_not_null, Toast.LENGTH_SHORT).show();
					return;
				}
				// The device command goes out before the local row is updated. Both use conPwd,
				// which by this point equals newPwd.
				app.resetPassword(conPwd);//发送修改设备密码的命令
				ContentValues values = new ContentValues();
				values.put("device_pwd", conPwd);
				// The connected device's row (its address) is updated. The screen closes whether or
				// not a row matched.
				app.deviceManager.update("mydevice", values, "_id =?", new String[]{app.bleService.targetAddress});
				finish();
			}
		});


	}}
