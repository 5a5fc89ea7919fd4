/*
 * Robolectric tests of QR export and import, with native graphics so bitmaps hold real pixels and
 * external storage reported as mounted. Export opens the QR screen from the main drawer item,
 * checks the drawn code, saves a PNG under AMylock named after the connected lock, and decodes it
 * back to JSON. Import goes through register: showToCamera writes the picture to AMylock/scan.png,
 * then the device list's scan button starts the capture screen, whose result is handed back to the
 * list, and the toast that follows is returned. Each test relies on the setup's launch; connect is
 * called only where a linked lock is needed.
 */
package quabevia.qh.com.quabevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import host.AndroidHost;
import lock.LockDevice;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrTest {

    MyApplication app;
    QuabeviaActivity main;
    LockDevice lock = new LockDevice("QHLOCK-AABBCCDDEEFF", "AA:BB:CC:DD:EE:FF", -60, "123456", 80);

    @Before
    public void start() throws Exception {
        app = AndroidHost.app();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = AndroidHost.launch();
    }

    void connect() {
        lock.powerOn();
        main.lockButton.performClick();
        // Nine seconds of simulated time so the lock is scanned, connected and has its password
        // stored before the QR screen reads it.
        AndroidHost.idle(9000);
    }

    QRCodeActivity openQrScreen() {
        main.qrCodeLayout.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The QR screen is built from the intent the main screen started.
        return Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get();
    }

    @Test
    public void exportShowsTheConnectedLockAsQrCodeAndSavesIt() throws Exception {
        connect();
        QRCodeActivity qr = openQrScreen();

        // The pixel at (100, 100) must carry the colour 0xFF1A237E and the one at (3, 3) must not.
        assertEquals(0xFF1A237E, qr.qrWithLogoBitmap.getPixel(100, 100));
        assertNotEquals(0xFF1A237E, qr.qrWithLogoBitmap.getPixel(3, 3));

        qr.saveButton.performClick();
        // The file is named after the connected lock's advertised name.
        File saved = new File(Environment.getExternalStorageDirectory(), "AMylock/QHLOCK-AABBCCDDEEFF.png");
        assertEquals("Saved to " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        try (FileInputStream in = new FileInputStream(saved)) {
            // Decoding the saved PNG gives JSON with the keys DeviceName, DevicePassWord and
            // DeviceAddr, holding the lock's name, stored password and address.
            JSONObject shown = new JSONObject(CaptureActivity.decode(BitmapFactory.decodeStream(in)));
            assertEquals("QHLOCK-AABBCCDDEEFF", shown.getString("DeviceName"));
            assertEquals("123456", shown.getString("DevicePassWord"));
            assertEquals(lock.address, shown.getString("DeviceAddr"));
        }
        // The first broadcast after saving is a media-scanner request for the file.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void exportWithoutLockSavesMyPng() {
        openQrScreen().saveButton.performClick();
        // With no connected lock the export is saved as my.png instead of a lock name.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "AMylock/my.png").exists());
    }

    /** Puts a picture in front of the scanner's camera: the QR code of text, or a blank page. */
    static void showToCamera(String text) throws Exception {
        Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        // Starts from a white page, so null text leaves a blank picture with no code to find.
        picture.eraseColor(0xFFFFFFFF);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    // Each set module of the 240 by 240 matrix becomes a black pixel.
                    if (code.get(x, y)) {
                        picture.setPixel(x, y, 0xFF000000);
                    }
                }
            }
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "AMylock");
        // The folder may not exist yet in a fresh test, so it is created before writing.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "scan.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Scans the picture from the device list's scan button and returns the toast it gives. */
    String register(String text) throws Exception {
        showToCamera(text);
        main.popDeviceLayout.performClick();
        Popdevice list = Robolectric.buildActivity(Popdevice.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Toasts are reset, so the returned text comes only from this scan and is null when the
        // scan gives none.
        ShadowToast.reset();
        list.scanButton.performClick();
        Intent scan = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The capture screen has already finished during setup, having set its result.
        assertTrue(camera.isFinishing());
        // The capture screen's result code and intent are delivered to the list as its activity
        // result, which triggers registration.
        shadowOf(list).receiveResult(scan, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        return ShadowToast.getTextOfLatestToast();
    }

    String storedPassword(String address) {
        Cursor c = app.deviceManager.queryById(address);
        return c.moveToNext() ? c.getString(c.getColumnIndex("device_pwd")) : null;
    }

    @Test
    public void scannedQrCodeRegistersANewLock() throws Exception {
        String toast = register("{\"DeviceName\":\"QHLOCK-010203040506\",\"DevicePassWord\":\"777777\","
                + "\"DeviceAddr\":\"01:02:03:04:05:06\"}");
        assertEquals(main.getString(R.string.regist_success), toast);
        // A JSON code with a full address stores its password under that address.
        assertEquals("777777", storedPassword("01:02:03:04:05:06"));
    }

    @Test
    public void registerUpdatesAKnownLockDerivesShortAddressesAndRefusesTheRest() throws Exception {
        connect();
        // An empty DeviceAddr with a known name updates that lock's stored password.
        register("{\"DeviceName\":\"QHLOCK-AABBCCDDEEFF\",\"DevicePassWord\":\"135790\",\"DeviceAddr\":\"\"}");
        assertEquals("135790", storedPassword(lock.address));

        register("{\"DeviceName\":\"QHLOCK-0A0B0C0D0E0F\",\"DevicePassWord\":\"111111\",\"DeviceAddr\":\"0A0B\"}");
        // With the short address 0A0B, the stored address follows the name's hex pairs:
        // QHLOCK-0A0B0C0D0E0F becomes 0A:0B:0C:0D:0E:0F.
        assertEquals("111111", storedPassword("0A:0B:0C:0D:0E:0F"));

        assertEquals(main.getString(R.string.regist_failed), register("not a lock"));
        // Text that is not JSON gives the regist_failed toast, while a blank page gives no toast
        // at all.
        assertNull(register(null));
    }
}
