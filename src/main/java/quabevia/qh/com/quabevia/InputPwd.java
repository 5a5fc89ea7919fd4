/*
 * Shows a password prompt for the lock the application currently targets. Confirm passes the typed
 * text to MyApplication.sendPassword, cancel drops the target's connection, and both then close
 * the screen. Every exit path, including onDestroy, clears the shared pwdDialogShowing flag.
 */
package quabevia.qh.com.quabevia;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import base.BaseActivity;

public class InputPwd extends BaseActivity {

    public MyApplication app;
    public EditText passwordInput;

    public TextView cancelButton, confirmButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.input_password);

        setupWindow(0);

        app = (MyApplication) getApplication();

        passwordInput = findViewById(R.id.title);

        cancelButton = findViewById(R.id.cancel_button);
        confirmButton = findViewById(R.id.confirm_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target address is read as the argument before disconnect overwrites
                // targetAddress with "-1", so the right connection is closed.
                app.disconnect(app.bleService.targetAddress);
                app.pwdDialogShowing = false;
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.pwdDialogShowing = false;
                String pwd = passwordInput.getText().toString();
                // The text is sent only if the target connection is in STATE_CONNECTED; otherwise
                // it is dropped without notice.
                app.sendPassword(pwd);
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The flag is cleared here as well, so leaving by back or by system teardown also resets
        // it.
        app.pwdDialogShowing = false;
        super.onDestroy();
    }
}
