/*
 * Robolectric tests of the main screen's start-up, each building its own state: saved devices
 * loading with the service binding, a lock tap made while no service is bound, recreation of the
 * screen, and the permission request on resume. They read the application's shared fields
 * directly, so the test that needs a failed binding declares the service unbindable before
 * launching.
 */
package quabevia.qh.com.quabevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.view.View;

import host.AndroidHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsNoDeviceBindsServiceAndLoadsSavedDevices() throws Exception {
        MyApplication app = AndroidHost.app();
        ContentValues row = new ContentValues();
        row.put("_id", "AA:BB:CC:DD:EE:01");
        row.put("device_name", "Front door");
        row.put("name", "QHLOCK-AABBCCDDEE01");
        row.put("device_pwd", "654321");
        // The row is inserted before launch, so the launch must load it into app.devices with its
        // device_name as the name.
        app.deviceManager.insert("mydevice", row);

        QuabeviaActivity main = AndroidHost.launch();

        assertEquals(main.getString(R.string.no_device_text), main.statusText.getText().toString());
        assertEquals(View.GONE, main.batteryIcon.getVisibility());
        assertEquals(View.GONE, main.lockToggleImage.getVisibility());
        assertNotNull(app.bleService);
        // The main screen and the application hold the same bound service instance.
        assertSame(app.bleService, main.bleService);
        assertTrue(app.devices.containsKey("AA:BB:CC:DD:EE:01"));
        assertEquals("Front door", app.devices.get("AA:BB:CC:DD:EE:01").name);
    }

    @Test
    public void lockTapBeforeTheServiceIsConnectedOnlyShowsProgress() {
        MyApplication app = AndroidHost.app();
        // Declaring the service unbindable keeps bleService null on this screen.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ble.BluetoothLeService.class));
        QuabeviaActivity main = Robolectric.buildActivity(QuabeviaActivity.class).setup().get();
        assertNull(main.bleService);
        main.lockButton.performClick();
        // With no service the tap only shows the progress layout and does nothing else.
        assertEquals(View.VISIBLE, main.statusLayout.getVisibility());
    }

    @Test
    public void recreatedMainScreenReleasesItsOldBindingAndKeepsTheService() throws Exception {
        QuabeviaActivity first = AndroidHost.launch();
        // A second screen is built beside the first launch; its connection is captured before
        // recreate replaces the activity.
        ActivityController<QuabeviaActivity> screen = Robolectric.buildActivity(QuabeviaActivity.class).setup();
        ServiceConnection old = screen.get().serviceConnection;
        screen.recreate();
        AndroidHost.idle(0);
        // Recreation unbinds the old connection and binds the new screen's one, while the service
        // instance stays the one the first launch got.
        assertTrue(shadowOf(first.getApplication()).getUnboundServiceConnections().contains(old));
        assertTrue(shadowOf(first.getApplication()).getBoundServiceConnections().contains(screen.get().serviceConnection));
        assertSame(first.bleService, screen.get().bleService);
    }

    @Test
    public void resumeAsksForBluetoothPermissionsThenToTurnBluetoothOn() throws Exception {
        QuabeviaActivity main = AndroidHost.launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Resume asks for BLUETOOTH_SCAN then BLUETOOTH_CONNECT under request code 1011.
        assertEquals(1011, asked.requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, asked.requestedPermissions[0]);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, asked.requestedPermissions[1]);

        // A denial gives the permission-denied toast.
        main.onRequestPermissionsResult(1011, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.bluetooth_permission_denied_text), ShadowToast.getTextOfLatestToast());

        // Permissions are granted on the application before the granted result arrives, so the
        // follow-up checks see them and ask to turn Bluetooth on.
        shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(1011, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }
}
