package com.sydator.boughblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sydator.boughblue.stubs.AppStart;
import com.sydator.boughblue.util.DataConvert;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class ScanSplashActivityTest extends AppTestBase {

    /**
     * The scan fills mBleDevices asynchronously, so this idles the main looper for up to 15 s
     * until a device is listed, before any row is read.
     */
    private Activity scanList() throws Exception {
        Activity activity = AppStart.launch();
        idleUntil("the module is listed", 15000, () -> ScanSplashActivity.mBleDevices.size() > 0);
        return activity;
    }

    /**
     * The empty record for the nameless AA:BB:CC:DD:EE:FF must be dropped. The never-true wait
     * then just runs 1500 ms, about three more module adverts at its 500 ms pace, and one row must
     * remain. That row's data field is 0D00, then the MAC bytes reversed, then the pairing code.
     */
    @Test
    public void startListsTheAdvertisingModuleOnce() throws Exception {
        Activity activity = scanList();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // a nameless device is not listed, and the module's further adverts add no row
        shadowOf(adapter).getLeScanCallbacks().iterator().next()
                .onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), -70, new byte[0]);
        AppStart.idleUntil(1500, () -> false);
        assertEquals(Collections.singletonList("BoughBlue Module | " + MAC + " | FFF0 | BoughBlue Module | 0D00665544332211"
                + module.pairingCode + " | -52"), AppStart.rows(activity));
    }

    /** Taps the connect icon of the row with this MAC. */
    private static void connectRow(Activity activity, String mac) {
        // Row i of mAdapter is taken to be entry i of mBleDevices; a fresh view is built with a
        // null convertView only to click its connect icon.
        for (int i = 0; i < ScanSplashActivity.mBleDevices.size(); i++) {
            if (ScanSplashActivity.mBleDevices.get(i).getMacAddress().equals(mac)) {
                ScanSplashActivity.mAdapter.getView(i, null, activity.findViewById(R.id.device_list)).findViewById(R.id.iv_connect).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + mac);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each assertion sees only what the
     * tap just before it started.
     */
    @Test
    public void connectTakesEachRowsOwnManufacturerData() throws Exception {
        Activity activity = scanList();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        DataConvert convert = new DataConvert();
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getLeScanCallbacks().iterator().next();
        for (String[] advert : new String[][] {{"AA:BB:CC:00:00:01", "Short Data", "04FF0D0011"}, {"53:44:41:4F:48:42", "Bough OADS", ""}}) {
            BluetoothDevice device = adapter.getRemoteDevice(advert[0]);
            shadowOf(device).setName(advert[1]);
            String name = convert.ASCIItoHexString(advert[1]);
            // The length byte counts the type byte too: "Short Data" is 10 ASCII bytes, 20 hex
            // digits, so 20 / 2 + 1 = 11, written 0B. Its tail 04FF0D0011 is manufacturer data of
            // three bytes, 0D 00 11.
            scan.onLeScan(device, -60, convert.toByteArray(String.format("%02X09", name.length() / 2 + 1) + name + advert[2]));
        }
        idleUntil("three rows", 2000, () -> ScanSplashActivity.mBleDevices.size() == 3);
        // data too short to hold a MAC still opens the connect screen
        connectRow(activity, "AA:BB:CC:00:00:01");
        assertEquals("0D0011", shadowOf(activity).getNextStartedActivity().getStringExtra("manufacturerData"));
        // a loader with no data of its own does not take the MAC of the row tapped before it
        connectRow(activity, MAC);
        assertEquals(MAC, shadowOf(activity).getNextStartedActivity().getStringExtra("mac"));
        connectRow(activity, "53:44:41:4F:48:42");
        assertEquals("true mac is null...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * phoneReady before each later case turns permissions, Bluetooth and GPS back on, so each
     * launch meets a single refusal.
     */
    @Test
    public void refusalsToastAndFinish() {
        // permissions refused
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        ScanSplashActivity activity = Robolectric.buildActivity(ScanSplashActivity.class).setup().get();
        // One denied result among two is a refusal; the permission names are left null, so the
        // refusal is expected from the results array alone.
        activity.onRequestPermissionsResult(1, new String[2], new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("必须同意所有相关权限应用才能正常运行", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Bluetooth off, and its enable request cancelled
        AppStart.phoneReady();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity = Robolectric.buildActivity(ScanSplashActivity.class).setup().get();
        // With Bluetooth off, setup started an activity for result; handing that intent back
        // cancelled acts as the user declining to turn Bluetooth on.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("必须打开蓝牙应用才能正常运行", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // GPS off
        AppStart.phoneReady();
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity = Robolectric.buildActivity(ScanSplashActivity.class).setup().get();
        assertEquals("必须打开GPS应用才能正常运行", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * A 400 px downward drag (y 10 to 410) and release must clear the list at once and show the
     * header reading Refreshing... with top padding of zero or more. The next advert then refills
     * the list, and the header folds back to negative top padding, which hides it.
     */
    @Test
    public void pullingTheListDownScansAgain() throws Exception {
        Activity activity = scanList();
        ListView list = activity.findViewById(R.id.device_list);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 410, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 410, 0));
        assertEquals(0, ScanSplashActivity.mBleDevices.size());
        // With a header added, ListView wraps its adapter in a HeaderViewListAdapter whose
        // position 0 is the header view.
        TextView header = (TextView) ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
        assertEquals("Refreshing...", header.getText().toString());
        assertTrue(header.getPaddingTop() >= 0);
        idleUntil("the list fills again", 5000, () -> ScanSplashActivity.mBleDevices.size() == 1);
        idleUntil("the header folds back", 3000, () -> header.getPaddingTop() < 0);
    }

    /**
     * The expected version is read from PackageManager, so the test follows the build's
     * versionName.
     */
    @Test
    public void logoShowsTheVersion() throws Exception {
        Activity activity = AppStart.launch();
        activity.findViewById(R.id.img_logo).performClick();
        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("Version Number: " + versionName, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
