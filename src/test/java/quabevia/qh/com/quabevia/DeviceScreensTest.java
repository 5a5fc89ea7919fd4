/*
 * Robolectric tests of the device list, rename and password-change screens, run against two
 * simulated locks. Setup stores a table row for the front lock only, grants the Bluetooth
 * permissions, enables the adapter, launches the main screen, powers both locks on, then taps the
 * lock button and advances 9 s of simulated time so the scan and connection finish before any test
 * body runs. The helpers open a screen from a clicked view using the intent it started, find a
 * list row by address, read a row's name and icon, and read a column back from the device table.
 */
package quabevia.qh.com.quabevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.device.BleConnection;
import host.AndroidHost;
import lock.LockDevice;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

    MyApplication app;
    QuabeviaActivity main;
    /**
     * The front lock advertises at -60 and the back lock at -90, and the tests expect the front
     * one connected and the back one listed but not connected after setup.
     */
    LockDevice front = new LockDevice("QHLOCK-AABBCCDDEEFF", "AA:BB:CC:DD:EE:FF", -60, "123456", 80);
    LockDevice back = new LockDevice("QHLOCK-112233445566", "11:22:33:44:55:66", -90, "123456", 60);

    @Before
    public void start() throws Exception {
        app = AndroidHost.app();
        ContentValues row = new ContentValues();
        row.put("_id", front.address);
        // The stored display name is what the list must show for the front lock, while the back
        // lock, which has no row, keeps its advertised name.
        row.put("device_name", "Front door");
        row.put("name", "QHLOCK-AABBCCDDEEFF");
        row.put("device_pwd", "123456");
        app.deviceManager.insert("mydevice", row);
        // Permissions and an enabled adapter are set before launch, so the main screen can scan as
        // soon as the lock button is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main = AndroidHost.launch();
        front.powerOn();
        back.powerOn();
        main.lockButton.performClick();
        // Nine seconds of simulated time is enough for the scan plus connect; every test starts
        // from this connected state.
        AndroidHost.idle(9000);
    }

    <T extends Activity> T open(View from, Class<T> screen) {
        from.performClick();
        // The intent is read from the activity that owns the clicked view, so this works for rows
        // inside Popdevice as well as items on the main screen.
        Intent intent = shadowOf((Activity) from.getContext()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building the screen from the captured intent passes on its extras, such as the device
        // address Resetname reads.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    View row(Popdevice list, String address) {
        // Searches the adapter's devices by address and builds a fresh row view with a null
        // convertView, so each call reflects the current state; an address that is not listed
        // gives null.
        for (int i = 0; i < list.adapter.getCount(); i++) {
            if (list.adapter.devices.get(i).getAddress().equals(address)) {
                return list.adapter.getView(i, null, list.deviceList);
            }
        }
        return null;
    }

    static String name(View row) {
        return ((TextView) row.findViewById(R.id.textview_name)).getText().toString();
    }

    static int icon(View row) {
        ImageView icon = row.findViewById(R.id.imageview_device_icon);
        // Returns 0 while the icon is hidden, which is how the connecting state is detected in the
        // first test, since the progress bar takes the icon's place.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    String stored(String address, String column) {
        Cursor c = app.deviceManager.queryById(address);
        // Gives null when the table has no row for the address.
        return c.moveToNext() ? c.getString(c.getColumnIndex(column)) : null;
    }

    @Test
    public void deviceListShowsNamesAndStatesAndConnectsFromTheIcon() throws Exception {
        Popdevice list = open(main.popDeviceLayout, Popdevice.class);
        // Only the two powered locks are listed at this point, one from the table and one from the
        // scan.
        assertEquals(2, list.adapter.getCount());
        assertEquals("Front door", name(row(list, front.address)));
        assertEquals(R.drawable.connect, icon(row(list, front.address)));
        assertEquals("QHLOCK-112233445566", name(row(list, back.address)));
        assertEquals(R.drawable.disconnect, icon(row(list, back.address)));

        LockDevice garage = new LockDevice("QHLOCK-998877665544", "99:88:77:66:55:44", -70, "123456", 50);
        garage.powerOn();
        AndroidHost.idle(3000);
        // A third lock powering on while the list is open shows up within 3 s, so the list follows
        // the ongoing scan.
        assertEquals(3, list.adapter.getCount());

        // Tapping the icon of a connected row disconnects it, and the icon flips to the disconnect
        // drawable.
        row(list, front.address).findViewById(R.id.imageview_device_icon).performClick();
        AndroidHost.idle(1000);
        assertEquals(R.drawable.disconnect, icon(row(list, front.address)));

        Thread.sleep(2100); // BluetoothLeService.connect takes one call in 2 s of real time
        row(list, back.address).findViewById(R.id.imageview_device_icon).performClick();
        // Right after the tap the row is mid-connect: icon hidden and progress bar visible.
        assertEquals(0, icon(row(list, back.address)));
        assertEquals(View.VISIBLE, row(list, back.address)
                .findViewById(R.id.indeterminate_horizontal_progress).getVisibility());
        AndroidHost.idle(3000);
        assertEquals(R.drawable.connect, icon(row(list, back.address)));
        // The service's target address moves to the lock the user tapped last.
        assertEquals(back.address, app.bleService.targetAddress);
    }

    @Test
    public void connectLeavesALiveLinkAloneWhenTheTargetHasNone() throws Exception {
        // The link set up in the fixture for the front lock, captured so its identity can be
        // compared after the second connect.
        BleConnection live = app.bleService.connections.get(front.address);
        app.disconnect(back.address);
        Thread.sleep(2100); // BluetoothLeService.connect takes one call in 2 s of real time
        app.bleService.connect(front.address);
        AndroidHost.idle(3000);
        // Connecting to an address that already has a link must reuse that BleConnection and open
        // no second GATT.
        assertSame(live, app.bleService.connections.get(front.address));
        assertEquals(1, shadowOf(front.device).getBluetoothGatts().size());
    }

    @Test
    public void renameStoresTheNewNameAndRefusesAnEmptyOne() {
        Popdevice list = open(main.popDeviceLayout, Popdevice.class);
        Resetname rename = open(row(list, back.address).findViewById(R.id.modify_device_name), Resetname.class);
        assertEquals(back.address, rename.deviceAddress);

        // An empty name is refused with a toast, and both the in-memory name and the table stay
        // unchanged.
        rename.nameInput.setText("");
        rename.saveButton.performClick();
        assertEquals(main.getString(R.string.err_name_can_not_null), ShadowToast.getTextOfLatestToast());
        assertEquals("QHLOCK-112233445566", app.devices.get(back.address).name);

        rename.nameInput.setText("Back door");
        rename.saveButton.performClick();
        assertTrue(rename.isFinishing());
        // A valid name is written to the in-memory device, the table's device_name column and the
        // already open list row.
        assertEquals("Back door", app.devices.get(back.address).name);
        assertEquals("Back door", stored(back.address, "device_name"));
        assertEquals("Back door", name(row(list, back.address)));
    }

    @Test
    public void passwordChangeGoesToTheLockAndTheConnectedRow() {
        ResetPWD change = open(main.resetPwdLayout, ResetPWD.class);
        change.newPwdInput.setText("246810");
        // Mismatched entries are refused first, then empty ones; neither reaches the lock or the
        // table.
        change.confirmPwdInput.setText("246811");
        change.confirmButton.performClick();
        assertEquals(main.getString(R.string.err_pwd_not_same), ShadowToast.getTextOfLatestToast());
        change.newPwdInput.setText("");
        change.confirmPwdInput.setText("");
        change.confirmButton.performClick();
        assertEquals(main.getString(R.string.err_pwd_can_not_null), ShadowToast.getTextOfLatestToast());
        assertEquals("123456", stored(front.address, "device_pwd"));

        change.newPwdInput.setText("246810");
        change.confirmPwdInput.setText("246810");
        change.confirmButton.performClick();
        AndroidHost.idle(1000);
        // The last frame the front lock received, which is the connected lock the password change
        // goes to.
        LockDevice.Frame sent = front.received.get(front.received.size() - 1);
        assertEquals("fff6", sent.characteristic);
        // The frame carries each digit of 246810 as its numeric byte value, between 0xc0 and 0x0c.
        assertArrayEquals(new byte[]{(byte) 0xc0, 2, 4, 6, 8, 1, 0, 0x0c}, sent.value);
        assertEquals("246810", front.password);
        assertEquals("246810", stored(front.address, "device_pwd"));
        assertTrue(change.isFinishing());
    }
}
