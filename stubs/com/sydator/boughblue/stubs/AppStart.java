/*
 * The README's start, not a test of the app: under Robolectric, which stands in for the phone,
 * it does the phone's part (grants the permissions, turns Bluetooth and GPS on), lets the module
 * stand-in advertise, opens the launcher activity that the manifest names, keeps the main looper
 * running and prints the rows that the scan list shows. The tests use its phone helpers too.
 */
package com.sydator.boughblue.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sydator.boughblue.R;
import com.sydator.boughblue.ScanSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** The phone's part: the app's permissions granted, Bluetooth and GPS on, storage mounted. */
    public static void phoneReady() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Keeps the main looper running, on the phone's clock, until the condition holds. */
    public static boolean idleUntil(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Opens the launcher activity that the manifest names, as the home screen does. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** The scan list's rows as they show: name, MAC, service UUID, local name, data, RSSI. */
    public static List<String> rows(Activity scanActivity) {
        ListView list = scanActivity.findViewById(R.id.device_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ScanSplashActivity.mAdapter.getCount(); i++) {
            View row = ScanSplashActivity.mAdapter.getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int id : new int[] {R.id.tv_1, R.id.tv_macAddress, R.id.tv_ServiceUUID, R.id.tv_LocalName,
                    R.id.tv_MenufacturerData, R.id.tv_RSSI}) {
                text.append(text.length() == 0 ? "" : " | ").append(((TextView) row.findViewById(id)).getText());
            }
            rows.add(text.toString());
        }
        return rows;
    }

    @Test
    public void start() throws Exception {
        phoneReady();
        ModuleStandIn module = new ModuleStandIn("BoughBlue Module", "11:22:33:44:55:66", "OADS1609");
        module.start();
        Activity scanActivity = launch();
        idleUntil(20000, () -> ScanSplashActivity.mBleDevices.size() > 0);
        idleUntil(1000, () -> false);
        System.out.println("Scan list of " + scanActivity.getClass().getSimpleName() + ":");
        for (String row : rows(scanActivity)) {
            System.out.println("  " + row);
        }
        module.stop();
    }
}
