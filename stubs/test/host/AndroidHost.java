/*
 * Stand-in for Android's own part in starting the app under Robolectric: it creates the bound
 * service BluetoothLeService and hands its binder to bindService, as the system does, then starts
 * the launcher activity named in the manifest.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.device.DeviceDatabase;
import ble.BluetoothLeService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import quabevia.qh.com.quabevia.MyApplication;

import java.time.Duration;

public class AndroidHost {

    /** A new process: the database singleton of an earlier run is not kept, as Android keeps none. */
    public static MyApplication app() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        if (DeviceDatabase.context != app) {
            DeviceDatabase.instance = null;
            app.onCreate();
        }
        return app;
    }

    /** Binds BluetoothLeService the way the system does, then starts and resumes the launcher. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch() throws ClassNotFoundException {
        MyApplication app = app();
        Intent serviceIntent = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, serviceIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(serviceIntent));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> launcher = (Class<T>) Class.forName(launch.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(launcher, launch).setup();
        idle(0);
        return controller.get();
    }

    /** Lets the main thread run what is due within the next millis milliseconds. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
