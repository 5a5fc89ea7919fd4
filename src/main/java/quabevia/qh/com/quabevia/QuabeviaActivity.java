/*
 * Main lock screen that binds the Bluetooth LE service and turns that service's Handler messages
 * into screen updates: device name, lock icons, battery level, progress overlay and toasts.
 * onCreate finds the views, attaches the listeners, then binds the service. When the service
 * connects, it is stored in MyApplication and given messageHandler. Shared state lives in
 * MyApplication: known devices, the service, the locked flag, battery level and connection state.
 * On each resume the code checks location and Bluetooth permissions by Android version and only
 * then asks for Bluetooth to be enabled. A lock tap flips the lock state and refreshes the icons
 * after a delay.
 */
package quabevia.qh.com.quabevia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import ble.BluetoothLeService;

import base.BaseActivity;
import common.LocationUtils;

import androidx.core.content.ContextCompat;

import app.device.DeviceDatabase;
import app.device.DeviceRecord;

import scroll.SwitchViewDemoActivity;

/**
 * All fields are public and start null until initViews, bindBleService and the service callback
 * assign them, so code touching views must run after onCreate has called initViews.
 */
public class QuabeviaActivity extends BaseActivity {

    // 主界面UI组件
    public TextView statusText;
    /**
     * Toggle icon: shown by message 3, hidden by message 4 and by the disconnected branch of the
     * lock tap; its image follows app.locked.
     */
    public ImageView lockToggleImage;
    /**
     * Doubles as the tap target and the lock-state picture: lock_down while app.locked is false,
     * order_up_lock while true, lock_default with no device.
     */
    public ImageView lockButton;
    public ImageView batteryIcon;
    /**
     * Progress overlay: shown by message 0 and on every lock tap, hidden by messages 3 and 4 and
     * by the delayed refresh after a tap.
     */
    public RelativeLayout statusLayout;
    public TextView hintText;
    public DrawerLayout drawerLayout;
    public ImageView menuButton;

    /**
     * The five drawer rows below all share menuClickListener, which picks the screen to open from
     * the clicked view's id.
     */
    public RelativeLayout popDeviceLayout;
    public RelativeLayout resetPwdLayout;
    public RelativeLayout qrCodeLayout;
    public RelativeLayout switchViewLayout;
    public RelativeLayout aboutLayout;

    /**
     * Panel that menuButton opens inside drawerLayout.
     */
    public RelativeLayout drawerContent;

    // 蓝牙相关
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Kept in a field so onDestroy unbinds the same connection object that bindBleService bound.
     */
    public ServiceConnection serviceConnection;
    /**
     * Stays null until onServiceConnected runs; the lock tap checks it before asking for a scan.
     */
    public BluetoothLeService bleService;

    // 应用上下文
    public Context appContext;
    public Resources resources;
    /**
     * Holds the state shared with the service and the other screens: devices, bleService, locked,
     * deviceManager, pwdDialogShowing.
     */
    public MyApplication app;

    // 消息处理
    public Handler handler = new Handler();
    /**
     * Built with a Callback during activity construction, so it uses the looper of the
     * constructing thread; the service receives it through setHandler and its what codes select
     * the branch below.
     */
    public Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Codes handled: 0 progress, 3 device ready, 105 battery, 4 disconnected, 401 password
            // needed, 402 to 404 add-device failures; any other code changes nothing.
            int what = message.what;
            // 处理不同类型的消息
            switch (what) {
                case 0:
                    // 显示状态进度
                    statusLayout.setVisibility(View.VISIBLE);
                    break;
                // Reads app.bleService.targetAddress, which works because onServiceConnected
                // stores the service in app before registering this handler.
                case 3:
                    // 设备信息更新
                    statusLayout.setVisibility(View.GONE);
                    lockToggleImage.setVisibility(View.VISIBLE);

                    // 确保设备管理器已初始化
                    if (app.deviceManager == null) {
                        // The device store is opened lazily here so code that runs after a
                        // connection can rely on app.deviceManager.
                        app.deviceManager = DeviceDatabase.getInstance(appContext);
                        app.deviceManager.open();
                    }

                    // 更新设备名称显示
                    if (app.devices.containsKey(app.bleService.targetAddress)) {
                        // The saved record's name wins; a scanned BluetoothDevice name is the
                        // fallback, and if neither map has the address the text stays unchanged.
                        DeviceRecord deviceRecord = app.devices.get(app.bleService.targetAddress);
                        statusText.setText(deviceRecord.name);
                    } else {
                        if (app.bleService.mDevices.containsKey(app.bleService.targetAddress)) {
                            BluetoothDevice bluetoothDevice = app.bleService.mDevices.get(app.bleService.targetAddress);
                            if (bluetoothDevice != null) {
                                statusText.setText(bluetoothDevice.getName());
                            }
                        }
                    }

                    // 显示锁定切换按钮
                    lockToggleImage.setVisibility(View.VISIBLE);

                    // 更新锁定按钮状态
                    if (!app.locked) {
                        // Unlocked state shows the lock-up hint; the else branch shows the
                        // lock-down pair.
                        lockButton.setImageResource(R.drawable.lock_down);
                        lockToggleImage.setImageResource(R.drawable.lock_up_order_icon);
                        hintText.setText(R.string.lock_up_order_text);
                    } else {
                        lockButton.setImageResource(R.drawable.order_up_lock);
                        hintText.setText(R.string.lock_down_order_text);
                        lockToggleImage.setImageResource(R.drawable.lock_down_order_icon);
                    }

                    // 显示电池状态
                    batteryIcon.setVisibility(View.VISIBLE);
                    // Four buckets with the lower bound going to the higher one: 10 gives cell01,
                    // 25 gives cell02, 60 gives cell03, 75 or more gives cell04.
                    int batteryLevel = app.getBatteryLevel();
                    if (batteryLevel < 25) {
                        batteryIcon.setImageResource(R.drawable.cell01_signal_icon);
                    } else if (batteryLevel < 50) {
                        batteryIcon.setImageResource(R.drawable.cell02_signal_icon);
                    } else if (batteryLevel < 75) {
                        batteryIcon.setImageResource(R.drawable.cell03_signal_icon);
                    } else {
                        batteryIcon.setImageResource(R.drawable.cell04_signal_icon);
                    }
                    break;
                // Refreshes only the battery icon, using the same thresholds as message 3.
                case 105:
                    batteryIcon.setVisibility(View.VISIBLE);
                    // 更新电池状态
                    int batteryLevel2 = app.getBatteryLevel();
                    if (batteryLevel2 < 25) {
                        batteryIcon.setImageResource(R.drawable.cell01_signal_icon);
                    } else if (batteryLevel2 < 50) {
                        batteryIcon.setImageResource(R.drawable.cell02_signal_icon);
                    } else if (batteryLevel2 < 75) {
                        batteryIcon.setImageResource(R.drawable.cell03_signal_icon);
                    } else {
                        batteryIcon.setImageResource(R.drawable.cell04_signal_icon);
                    }
                    break;
                // Resets to the no-device look, matching the disconnected branch of the delayed
                // lock-tap refresh.
                case 4:
                    // 设备断开连接
                    statusText.setText(R.string.no_device_text);
                    lockToggleImage.setVisibility(View.GONE);
                    lockButton.setImageResource(R.drawable.lock_default);
                    batteryIcon.setVisibility(View.GONE);
                    statusLayout.setVisibility(View.GONE);
                    hintText.setText(R.string.bluetooth_connect_tips_text);
                    break;
                // The shared flag is set before starting InputPwd, so repeated 401 messages open
                // at most one password screen while the flag stays true.
                case 401:
                    // 显示密码输入对话框
                    if (!app.pwdDialogShowing) {
                        app.pwdDialogShowing = true;
                        Intent intent = new Intent(QuabeviaActivity.this, InputPwd.class);
                        startActivity(intent);
                    }
                    break;
                // Codes 402 to 404 each show one short toast and change no other state.
                case 402:
                    Toast.makeText(appContext, R.string.unkonw_dev_text, Toast.LENGTH_SHORT).show();
                    break;
                case 403:
                    Toast.makeText(appContext, R.string.dup_dev_text, Toast.LENGTH_SHORT).show();
                    break;
                case 404:
                    Toast.makeText(appContext, R.string.add_dev_fail_text, Toast.LENGTH_SHORT).show();
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well; Handler's default
            // implementation does nothing.
            return false;
        }
    });

    // 权限请求状态
    public boolean gpsWarningShown = false;
    /**
     * Set when the location request (code 1) returns, so onResume asks only once per instance.
     */
    public boolean locationPermissionRequested = false;
    /**
     * Takes 0 or 1: it limits the Bluetooth permission request on Android S and later to one
     * attempt and keeps app settings from being opened again after a denial.
     */
    public int settingsOpened;

    // 锁定状态
    public boolean lockEngaged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be found before setupClickListeners attaches listeners to them, and
        // bindBleService runs last.
        setContentView(R.layout.activity_main);
        setStatusBarColor(0xFF383941);

        // 初始化应用上下文
        appContext = getApplicationContext();
        resources = getResources();
        app = (MyApplication) getApplication();

        // 初始化界面
        initViews();

        // 设置点击监听器
        setupClickListeners();

        // 绑定蓝牙服务
        bindBleService();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the user to the home screen instead of finishing, so this activity and its
        // service binding stay alive.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1011 is the BLUETOOTH_SCAN and BLUETOOTH_CONNECT request made from onResume on
        // Android S and later.
        if (requestCode == 1011) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 蓝牙权限已授予，确保蓝牙已启用
                ensureBluetoothEnabled();
            } else {
                // 权限被拒绝
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.bluetooth_permission_denied_text), Toast.LENGTH_LONG).show();
                // Once settingsOpened is 1, a denial only shows the toast; otherwise app settings
                // opens once and the flag is set.
                if (settingsOpened == 1) {
                    return;
                }
                try {
                    // 打开应用详情设置
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                    settingsOpened = 1;
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        }
        // Code 1 is the location request; if coarse location is still denied afterwards, the app
        // details screen is opened.
        if (requestCode == 1) {
            locationPermissionRequested = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                Intent intent2 = new Intent();
                intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    intent2.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent2.setData(Uri.fromParts("package", getPackageName(), null));
                }
                startActivity(intent2);
            }
        }
        // Every request code, including 1011 after its own handling returns early, only reaches
        // super through this line if it is not 1011.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        // Runs on every resume, before the permission checks, so a connected device's name is
        // redisplayed even when a later check returns early.
        updateStatusText();
        super.onResume();
        // 检查权限和GPS状态
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // 检查GPS是否启用
            if (!LocationUtils.isLocationEnabled(getApplicationContext())) {
                // Before Android S, every early return below skips ensureBluetoothEnabled, so
                // Bluetooth is not requested while location is off.
                if (!gpsWarningShown) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.gps_tip_text), Toast.LENGTH_LONG).show();
                    LocationUtils.openLocationSettings(this);
                    gpsWarningShown = true;
                    return;
                }
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 检查位置权限
                if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    // With the permission denied and already requested once, neither branch
                    // returns, so control falls through to ensureBluetoothEnabled.
                    if (!locationPermissionRequested) {
                        requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 1);
                        return;
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android O及以上版本检查GPS
                    if (!LocationUtils.isLocationEnabled(getApplicationContext())) {
                        if (!gpsWarningShown) {
                            LocationUtils.openLocationSettings(this);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.gps_tip_text), Toast.LENGTH_LONG).show();
                            gpsWarningShown = true;
                            return;
                        }
                        return;
                    }
                }
            }
        } else {
            // Android S及以上版本的蓝牙权限
            String[] bluetoothPermissions = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only BLUETOOTH_SCAN is checked, though both permissions are requested;
                // settingsOpened is set right after asking, so later resumes without the
                // permission return without asking again.
                if (checkSelfPermission("android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
                    if (settingsOpened == 0) {
                        requestPermissions(bluetoothPermissions, 1011);
                        settingsOpened = 1;
                        return;
                    }
                    return;
                } else if (LocationUtils.isLocationRequired() && !LocationUtils.isLocationEnabled(getApplicationContext())) {
                    if (!gpsWarningShown) {
                        LocationUtils.openLocationSettings(this);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.gps_tip_text), Toast.LENGTH_LONG).show();
                        gpsWarningShown = true;
                        return;
                    }
                    return;
                }
            }
        }


        // 确保蓝牙已启用
        ensureBluetoothEnabled();
    }

    /**
     * 初始化视图组件
     */
    public void initViews() {
        // 初始化菜单项
        popDeviceLayout = findViewById(R.id.pop_device_layout);
        resetPwdLayout = findViewById(R.id.reset_pwd_layout);
        qrCodeLayout = findViewById(R.id.qr_code_layout);
        switchViewLayout = findViewById(R.id.switch_view_layout);
        aboutLayout = findViewById(R.id.about_layout);

        // 初始化主界面组件
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerContent = findViewById(R.id.drawer_content);
        // View ids come from activity_main; a missing id leaves its field null and fails in
        // setupClickListeners.
        statusText = findViewById(R.id.status_text);
        lockToggleImage = findViewById(R.id.switch_lock_image);
        lockButton = findViewById(R.id.lock_image);
        batteryIcon = findViewById(R.id.battery_image);
        statusLayout = findViewById(R.id.status_progress_layout);
        hintText = findViewById(R.id.hint_text);
        menuButton = findViewById(R.id.menu_button);
    }

    /**
     * 绑定蓝牙服务
     */
    public void bindBleService() {
        // 获取蓝牙适配器
        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        // 创建服务连接
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to BluetoothLeService.LocalBinder, so the service must be
                // bound in the same process.
                bleService = ((BluetoothLeService.LocalBinder) service).getService();
                if (bleService == null) {
                    return;
                }
                // Stored in app before setHandler so message 3 and updateStatusText can read
                // app.bleService when the first message arrives.
                app.bleService = bleService;
                bleService.setHandler(messageHandler);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        // 绑定服务
        Intent intent = new Intent(this.getApplicationContext(), BluetoothLeService.class);
        // Bound through the application context, which is the same context onDestroy uses to
        // unbind; BIND_AUTO_CREATE starts the service if it is not running.
        this.getApplicationContext().bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Releases this instance's binding. The unbind is posted, so a recreated activity, which binds
     * in the same turn of the main thread, binds first and the service and its links stay up.
     */
    @Override
    public void onDestroy() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getApplicationContext().unbindService(serviceConnection);
            }
        });
        super.onDestroy();
    }

    /**
     * 确保蓝牙已启用
     */
    public void ensureBluetoothEnabled() {
        // 适配器为空时重新获取
        if (bluetoothAdapter == null) {
            // Retries the lookup in case bindBleService found no adapter; failures are swallowed
            // and handled by the null check below.
            try {
                bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            } catch (Exception e) {
            }
        }

        try {
            if (bluetoothAdapter != null) {
                // 检查蓝牙是否启用
                if (!bluetoothAdapter.isEnabled()) {
                    // 请求启用蓝牙
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Only shown when an adapter exists and is off; with no adapter the user gets
                    // a toast instead.
                    startActivityForResult(enableBtIntent, 11);
                }
            } else {
                Toast.makeText(this, resources.getText(R.string.text_bluetooth), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }
    }

    public View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ids that match no case are ignored; each matched row starts its own activity on top
            // of this one.
            switch (v.getId()) {
                case R.id.pop_device_layout:
                    // 弹出设备对话框
                    Intent intent = new Intent(QuabeviaActivity.this, Popdevice.class);
                    startActivity(intent);
                    break;
                case R.id.reset_pwd_layout:
                    // 重置密码页面
                    Intent intent1 = new Intent(QuabeviaActivity.this, ResetPWD.class);
                    startActivity(intent1);
                    break;
                case R.id.qr_code_layout:
                    // 二维码页面
                    Intent intent2 = new Intent(QuabeviaActivity.this, QRCodeActivity.class);
                    startActivity(intent2);
                    break;
                case R.id.switch_view_layout:
                    // 切换视图演示页面
                    Intent intent3 = new Intent(QuabeviaActivity.this, SwitchViewDemoActivity.class);
                    startActivity(intent3);
                    break;
                case R.id.about_layout:
                    // 关于页面
                    Intent intent4 = new Intent(QuabeviaActivity.this, AboutActivity.class);
                    startActivity(intent4);
                    break;
            }
        }
    };

    /**
     * 设置点击监听器
     */
    public void setupClickListeners() {
        // 为菜单项设置点击监听器
        popDeviceLayout.setOnClickListener(menuClickListener);
        resetPwdLayout.setOnClickListener(menuClickListener);
        qrCodeLayout.setOnClickListener(menuClickListener);
        switchViewLayout.setOnClickListener(menuClickListener);
        aboutLayout.setOnClickListener(menuClickListener);

        // 锁定按钮点击监听器
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before the toggle: when the device is not connected and the service is
                // bound, a scan is scheduled and a connection flagged as pending.
                int connectionState = app.getConnectionState();
                // 如果未连接，尝试连接
                // Until the service is connected there is nothing to scan with.
                if (connectionState != BluetoothProfile.STATE_CONNECTED && bleService != null) {
                    bleService.scheduleScan(true);
                    bleService.connectPending = true;
                    statusLayout.setVisibility(View.VISIBLE);
                }

                // 切换锁定状态
                app.setLocked(lockEngaged);
                lockEngaged = !lockEngaged;
                statusLayout.setVisibility(View.VISIBLE);

                // 根据连接状态延迟执行后续操作
                int delay = (app.getConnectionState() == BluetoothProfile.STATE_CONNECTED) ? 0 : 3;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The connection state is read again when the delay ends, not reused from
                        // the moment of the tap.
                        if (app.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                            // 更新锁定按钮图标
                            if (!app.locked) {
                                lockButton.setImageResource(R.drawable.lock_down);
                                hintText.setText(R.string.lock_up_order_text);
                                lockToggleImage.setImageResource(R.drawable.lock_up_order_icon);
                            } else {
                                lockButton.setImageResource(R.drawable.order_up_lock);
                                hintText.setText(R.string.lock_down_order_text);
                                lockToggleImage.setImageResource(R.drawable.lock_down_order_icon);
                            }
                        } else {
                            // 未连接状态
                            statusText.setText(R.string.no_device_text);
                            lockToggleImage.setVisibility(View.GONE);
                            lockButton.setImageResource(R.drawable.lock_default);
                            batteryIcon.setVisibility(View.GONE);
                            statusLayout.setVisibility(View.GONE);
                            hintText.setText(R.string.bluetooth_connect_tips_text);
                        }
                        // The overlay is hidden in both branches once the refresh has run.
                        statusLayout.setVisibility(View.GONE);
                    }
                }, delay * 1000 + 5000); // 再延迟5秒
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the side panel that holds the five menu rows.
                drawerLayout.openDrawer(drawerContent);
            }
        });

        // 状态栏点击监听器：仅查询连接状态
        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls getConnectionState and ignores its result; the tap changes nothing on
                // screen.
                app.getConnectionState();
            }
        });
    }

    /**
     * 更新状态文本
     */
    public void updateStatusText() {
        // app.bleService is still null until the asynchronous bind completes, so the name is
        // filled only after the service is connected and the target device reports as connected.
        if (app != null && app.bleService != null && app.isDeviceConnected(app.bleService.targetAddress)) {
            if (app.devices.containsKey(app.bleService.targetAddress)) {
                // Same name lookup as message 3: the saved record first, then the scanned device's
                // name, otherwise the text is left as it is.
                DeviceRecord deviceRecord = app.devices.get(app.bleService.targetAddress);
                statusText.setText(deviceRecord.name);
            } else {
                if (app.bleService.mDevices.containsKey(app.bleService.targetAddress)) {
                    BluetoothDevice bluetoothDevice = app.bleService.mDevices.get(app.bleService.targetAddress);
                    if (bluetoothDevice != null) {
                        statusText.setText(bluetoothDevice.getName());
                    }
                }
            }
        }
    }
}
