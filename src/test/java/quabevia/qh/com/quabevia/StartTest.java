package quabevia.qh.com.quabevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.View;

import host.AndroidHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        app.deviceManager.insert("mydevice", row);

        QuabeviaActivity main = AndroidHost.launch();

        assertEquals(main.getString(R.string.no_device_text), main.statusText.getText().toString());
        assertEquals(View.GONE, main.batteryIcon.getVisibility());
        assertEquals(View.GONE, main.lockToggleImage.getVisibility());
        assertNotNull(app.bleService);
        assertSame(app.bleService, main.bleService);
        assertTrue(app.devices.containsKey("AA:BB:CC:DD:EE:01"));
        assertEquals("Front door", app.devices.get("AA:BB:CC:DD:EE:01").name);
    }
}
