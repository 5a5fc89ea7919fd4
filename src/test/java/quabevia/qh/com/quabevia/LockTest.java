/*
 * Robolectric tests that drive the main screen against one simulated lock through scanning,
 * saving, the challenge and password exchange, lock and unlock commands, battery icons, link loss
 * and timeouts. Setup grants permissions, enables the adapter and launches the main screen, but
 * leaves the lock powered off so each test can change its password, key, or whether it accepts
 * links and answers challenges before calling powerOn. Most tests then tap the lock button and
 * advance 9 s of simulated time, and check the frames the lock received on each characteristic
 * along with the screen, table and service state.
 */
package quabevia.qh.com.quabevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import host.AndroidHost;
import lock.LockDevice;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    static final String ADDRESS = "AA:BB:CC:DD:EE:FF";

    MyApplication app;
    QuabeviaActivity main;
    LockDevice lock;

    @Before
    public void start() throws Exception {
        app = AndroidHost.app();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main = AndroidHost.launch();
        // Created without power; fields changed before powerOn shape what the lock does during the
        // scan.
        lock = new LockDevice("QHLOCK-AABBCCDDEEFF", ADDRESS, -60, "123456", 80);
    }

    void tapLockAndWait() {
        main.lockButton.performClick();
        // Nine seconds of simulated time covers the scan, the connect and the challenge exchange.
        AndroidHost.idle(9000);
    }

    List<LockDevice.Frame> writes(String characteristic) {
        // Keeps the lock's received frames for one characteristic, in the order they arrived, so
        // index 0 is the first write.
        return lock.received.stream().filter(f -> f.characteristic.equals(characteristic)).collect(Collectors.toList());
    }

    int shown(ImageView view) {
        // Returns the resource id the shown drawable was created from, so icons can be compared
        // with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Stores a row before the scan so the app sends this password; without a row the tests show it
     * sending 123456.
     */
    void storePassword(String password) {
        ContentValues row = new ContentValues();
        row.put("_id", ADDRESS);
        row.put("device_name", "QHLOCK-AABBCCDDEEFF");
        row.put("device_pwd", password);
        app.deviceManager.insert("mydevice", row);
    }

    String stored(String column) {
        Cursor c = app.deviceManager.queryById(ADDRESS);
        return c.moveToNext() ? c.getString(c.getColumnIndex(column)) : null;
    }

    @Test
    public void scanSavesAndConnectsTheLock() {
        lock.powerOn();
        tapLockAndWait();

        // A freshly found lock is saved with the password it was reached with.
        assertEquals("123456", stored("device_pwd"));
        assertTrue(app.bleService.mDevices.containsKey(ADDRESS));
        assertEquals(ADDRESS, app.bleService.targetAddress);
        assertEquals(2, app.getConnectionState());
        assertEquals("QHLOCK-AABBCCDDEEFF", main.statusText.getText().toString());
        assertEquals(View.VISIBLE, main.lockToggleImage.getVisibility());
        assertEquals(View.VISIBLE, main.batteryIcon.getVisibility());
        assertEquals(View.GONE, main.statusLayout.getVisibility());
    }

    @Test
    public void challengeIsRandomAndItsAnswerLetsThePasswordOut() throws Exception {
        lock.powerOn();
        tapLockAndWait();

        // The first challenge frame is 18 bytes: 0xf0, a 16-byte nonce at indices 1 to 16, then
        // 0xf1.
        byte[] challenge = writes("fff8").get(0).value;
        assertEquals((byte) 0xf0, challenge[0]);
        assertEquals((byte) 0xf1, challenge[17]);
        byte[] nonce = java.util.Arrays.copyOfRange(challenge, 1, 17);
        // The app's key and the lock's key agree here, so the lock's answer matches
        // ChallengeCrypto's result for the same nonce.
        assertArrayEquals(crypto.ChallengeCrypto.compute(nonce), lock.encrypt(nonce));
        assertTrue(app.bleService.connections.get(ADDRESS).verified);
        // Only after the link is verified does the password frame go out on fff6, carrying the
        // digits 1 to 6 between 0xa0 and 0x0a.
        assertArrayEquals(new byte[]{(byte) 0xa0, 1, 2, 3, 4, 5, 6, 0x0a}, writes("fff6").get(0).value);

        app.disconnect(ADDRESS);
        AndroidHost.idle(3000);
        lock.received.clear();
        Thread.sleep(2100); // BluetoothLeService.connect takes one call in 2 s of real time
        tapLockAndWait();
        // After a fresh connect the challenge differs from the first one, so the nonce is not
        // fixed.
        assertFalse(java.util.Arrays.equals(challenge, writes("fff8").get(0).value));
    }

    @Test
    public void lockAcceptsTheStoredPasswordAndTheAppToastsAndStoresIt() {
        storePassword("654321");
        lock.password = "654321";
        lock.powerOn();
        tapLockAndWait();

        // The stored password, not the default, is sent once a row exists, with the digits in
        // typed order 6, 5, 4, 3, 2, 1.
        assertArrayEquals(new byte[]{(byte) 0xa0, 6, 5, 4, 3, 2, 1, 0x0a}, writes("fff6").get(0).value);
        assertTrue(app.bleService.connections.get(ADDRESS).passwordSaved);
        assertEquals("654321", stored("device_pwd"));
        // Toasts the unkonw_dev_text string when the lock accepts the password.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.unkonw_dev_text)));

        // A notification of 0x2e on ffe2 gives the dup_dev_text toast and 0x2a the
        // add_dev_fail_text toast; idle(0) runs the posted handlers.
        lock.notifyValue("ffe2", (byte) 0x2e);
        AndroidHost.idle(0);
        assertEquals(main.getString(R.string.dup_dev_text), ShadowToast.getTextOfLatestToast());
        lock.notifyValue("ffe2", (byte) 0x2a);
        AndroidHost.idle(0);
        assertEquals(main.getString(R.string.add_dev_fail_text), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Helper, not a test: the lock's password differs from the 123456 the app sends, so the lock
     * refuses it, the prompt screen starts, the dialog flag is set and nothing is saved; it
     * returns the built prompt.
     */
    InputPwd wrongPasswordOpensThePrompt() {
        lock.password = "111111";
        lock.powerOn();
        tapLockAndWait();
        Intent prompt = shadowOf(main).getNextStartedActivity();
        assertEquals(InputPwd.class.getName(), prompt.getComponent().getClassName());
        assertTrue(app.pwdDialogShowing);
        assertFalse(app.bleService.connections.get(ADDRESS).passwordSaved);
        return Robolectric.buildActivity(InputPwd.class, prompt).setup().get();
    }

    @Test
    public void promptSendsTheTypedPasswordWhichTheLockAccepts() {
        InputPwd prompt = wrongPasswordOpensThePrompt();
        prompt.passwordInput.setText("111111");
        prompt.confirmButton.performClick();
        AndroidHost.idle(1000);

        // Index 1 is the typed password; index 0 was the refused default.
        assertArrayEquals(new byte[]{(byte) 0xa0, 1, 1, 1, 1, 1, 1, 0x0a}, writes("fff6").get(1).value);
        assertEquals("111111", stored("device_pwd"));
        assertTrue(prompt.isFinishing());
        assertFalse(app.pwdDialogShowing);
    }

    @Test
    public void promptCancelDropsTheLink() {
        InputPwd prompt = wrongPasswordOpensThePrompt();
        prompt.cancelButton.performClick();
        AndroidHost.idle(1000);

        assertFalse(app.bleService.connections.containsKey(ADDRESS));
        // Cancelling leaves the default stored password untouched and drops the link, so the main
        // screen shows no device.
        assertEquals("123456", stored("device_pwd"));
        assertEquals(main.getString(R.string.no_device_text), main.statusText.getText().toString());
    }

    @Test
    public void tapsLockAndUnlockInTurn() {
        lock.powerOn();
        tapLockAndWait();

        main.lockButton.performClick();
        // Six seconds of simulated time lets the command reach the lock and the screen update.
        AndroidHost.idle(6000);
        assertTrue(lock.locked);
        // The first tap after connecting locks with 0x0a on fff1 and the second unlocks with 0x0b,
        // and the button, toggle image and hint swap between the two states.
        assertArrayEquals(new byte[]{0x0a}, writes("fff1").get(0).value);
        assertEquals(R.drawable.order_up_lock, shown(main.lockButton));
        assertEquals(R.drawable.lock_down_order_icon, shown(main.lockToggleImage));
        assertEquals(main.getString(R.string.lock_down_order_text), main.hintText.getText().toString());

        main.lockButton.performClick();
        AndroidHost.idle(6000);
        assertFalse(lock.locked);
        assertArrayEquals(new byte[]{0x0b}, writes("fff1").get(1).value);
        assertEquals(R.drawable.lock_down, shown(main.lockButton));
        assertEquals(R.drawable.lock_up_order_icon, shown(main.lockToggleImage));
        assertEquals(main.getString(R.string.lock_up_order_text), main.hintText.getText().toString());
    }

    @Test
    public void batteryIconFollowsTheLevelByItsThresholds() {
        lock.powerOn();
        tapLockAndWait();
        // The level the lock reports on connect, 80, already falls in the top band.
        assertEquals(80, app.getBatteryLevel());
        assertEquals(R.drawable.cell04_signal_icon, shown(main.batteryIcon));

        // Pairs each level with its expected icon: 24 gives cell01, 25 through 49 give cell02, 50
        // through 74 give cell03, and 75 gives cell04, so 25, 50 and 75 are the first values of
        // each new band.
        int[] levels = {24, 25, 49, 50, 74, 75};
        int[] icons = {R.drawable.cell01_signal_icon, R.drawable.cell02_signal_icon, R.drawable.cell02_signal_icon,
                R.drawable.cell03_signal_icon, R.drawable.cell03_signal_icon, R.drawable.cell04_signal_icon};
        for (int i = 0; i < levels.length; i++) {
            lock.battery = levels[i];
            // Re-reads the battery on the existing link; idle(0) then runs the icon update.
            app.bleService.connections.get(ADDRESS).readBattery();
            AndroidHost.idle(0);
            assertEquals("level " + levels[i], icons[i], shown(main.batteryIcon));
        }
    }

    /**
     * The shared no-device state: status text, both indicators gone and the default lock drawable.
     */
    void assertNoDevice() {
        assertEquals(main.getString(R.string.no_device_text), main.statusText.getText().toString());
        assertEquals(View.GONE, main.batteryIcon.getVisibility());
        assertEquals(View.GONE, main.lockToggleImage.getVisibility());
        assertEquals(R.drawable.lock_default, shown(main.lockButton));
    }

    @Test
    public void lostLinkPutsTheScreenBackToNoDevice() {
        lock.powerOn();
        tapLockAndWait();
        // The lock ends the link itself; idle(0) delivers the disconnect callback to the app.
        lock.dropLink();
        AndroidHost.idle(0);

        assertNoDevice();
        assertFalse(app.bleService.connections.containsKey(ADDRESS));
    }

    @Test
    public void lockThatNeverTakesTheLinkTimesOutAfter20Seconds() {
        lock.acceptsLinks = false;
        lock.powerOn();
        tapLockAndWait();
        // Nine plus fifteen seconds, 24 s in all, is past the 20 s the test's name gives for the
        // connect to give up.
        AndroidHost.idle(15000);

        assertNoDevice();
        // After the timeout the service's address-name map holds the address as its own value.
        assertEquals(ADDRESS, app.bleService.storedAddressNameMap.get(ADDRESS));
    }

    @Test
    public void wrongChallengeAnswerDropsTheLockWithoutThePassword() {
        // The lock is given a key other than the app's, so its answer cannot match and the app
        // drops the link before sending any password.
        lock.key = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        lock.powerOn();
        tapLockAndWait();
        assertFalse(app.bleService.connections.containsKey(ADDRESS));
        assertTrue(writes("fff6").isEmpty());
        assertNoDevice();
    }

    @Test
    public void silentLockIsDroppedAfterItsTries() {
        lock.answersChallenge = false;
        lock.powerOn();
        tapLockAndWait();
        assertTrue(app.bleService.connections.containsKey(ADDRESS)); // one try a second
        // After 9 s fewer than eight challenges have gone out, and the link is still held.
        assertTrue(writes("fff8").size() < 8);
        AndroidHost.idle(10000);
        // Ten more seconds bring the count to exactly eight, after which the link is dropped with
        // no password sent.
        assertEquals(8, writes("fff8").size());
        assertFalse(app.bleService.connections.containsKey(ADDRESS));
        assertTrue(writes("fff6").isEmpty());
    }

    @Test
    public void destroyedServiceStopsItsScanLoop() {
        main.lockButton.performClick();
        AndroidHost.idle(1000);
        // The service is destroyed after one second of scanning; ten further seconds show whether
        // any scan restarts.
        app.bleService.onDestroy();
        AndroidHost.idle(10000);
        // No LE scan callback may stay registered on the adapter after the service is destroyed.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanSkipsOtherNamesAndConnectsOnlyAStrongSignal() {
        // The other lock is strong but has a different name prefix, and the weak one has the right
        // prefix but a -90 signal.
        LockDevice other = new LockDevice("OTHER-0001", "11:22:33:44:55:66", -50, "123456", 50);
        LockDevice weak = new LockDevice("QHLOCK-112233445500", "11:22:33:44:55:00", -90, "123456", 50);
        other.powerOn();
        weak.powerOn();
        tapLockAndWait();

        assertFalse(app.bleService.mDevices.containsKey(other.address));
        assertFalse(app.devices.containsKey(other.address));
        assertTrue(app.bleService.mDevices.containsKey(weak.address));
        assertTrue(app.devices.containsKey(weak.address));
        assertTrue(app.bleService.connections.isEmpty());
        // The weak lock is listed in both maps yet not connected, and the service keeps a connect
        // pending.
        assertTrue(app.bleService.connectPending);
    }
}
