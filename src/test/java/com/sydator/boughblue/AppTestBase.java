/*
 * Base for Robolectric tests that drive the app's screens against a module started for each test.
 * Before each test it resets the static state the app keeps, readies the phone and starts a module
 * at MAC; after each test it stops the module. connectScreen opens the connect screen as a tap on
 * the scan row would, then waits until its service list and title fill in. row, shown and tap then
 * find a characteristic's row by name and read it or click it.
 */
package com.sydator.boughblue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sydator.boughblue.service.BleService;
import com.sydator.boughblue.stubs.AppStart;
import com.sydator.boughblue.stubs.ModuleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** A phone with Bluetooth and GPS on, and a module in range. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String MAC = "11:22:33:44:55:66";
    protected ModuleStandIn module;
    /** The last screen that connectScreen opened, to take it through its lifecycle. */
    protected ActivityController<DeviceConnectActivity> connected;

    @Before
    public void phoneAndModule() {
        // These lists, the gatt and the flag are static and outlive each test, so they are reset
        // before the app starts again.
        ScanSplashActivity.mBleDevices.clear();
        BleService.logList.clear();
        BleService.logListEnd.clear();
        BleService.mBluetoothGatt = null;
        ScanSplashActivity.toOADActivityFlag = false;
        AppStart.phoneReady();
        module = new ModuleStandIn("BoughBlue Module", MAC, "OADS1609");
        module.start();
    }

    @After
    public void stopModule() {
        // A static flag, reset here so that the next test does not inherit it.
        DeviceConnectActivity.readRSSI_flag = false;
        module.stop();
    }

    protected static void idleUntil(String what, long millis, BooleanSupplier condition) {
        // Fails the test with the given text when the condition is still false once the time limit
        // has passed.
        assertTrue(what, AppStart.idleUntil(millis, condition));
    }

    /** The connect screen as a tap on the module's scan row opens it, once it lists the services and the name. */
    protected DeviceConnectActivity connectScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceConnectActivity.class)
                .putExtra("mac", MAC).putExtra("rssi", -52).putExtra("maxInterval", 0)
                .putExtra("manufacturerData", manufacturerData());
        // setup() takes the screen through create, start and resume; connected keeps the
        // controller for later lifecycle steps.
        connected = Robolectric.buildActivity(DeviceConnectActivity.class, intent).setup();
        DeviceConnectActivity activity = connected.get();
        TextView title = activity.findViewById(R.id.tv_1);
        idleUntil("the services and the name are shown", 5000, () -> services(activity) != null && title.length() > 0);
        return activity;
    }

    /** The next activity that the screen starts, once it starts one. */
    protected static Intent startedNext(Activity activity) {
        // A one-element array lets the lambda keep the intent it took, since
        // getNextStartedActivity hands out each intent only once.
        Intent[] next = new Intent[1];
        idleUntil("the next screen opens", 3000, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected String manufacturerData() {
        // Sixteen fixed characters followed by the module's pairing code.
        return "0D00665544332211" + module.pairingCode;
    }

    protected static ExpandableListAdapter services(Activity activity) {
        return ((ExpandableListView) activity.findViewById(R.id.expandableListView)).getExpandableListAdapter();
    }

    /** A characteristic's row, drawn anew as the list draws it. */
    protected static View row(Activity activity, String name) {
        ExpandableListAdapter services = services(activity);
        for (int g = 0; g < services.getGroupCount(); g++) {
            for (int c = 0; c < services.getChildrenCount(g); c++) {
                // Each child is a map whose NAME entry holds the characteristic's name, and the
                // first match across all groups wins.
                if (name.equals(((HashMap<?, ?>) services.getChild(g, c)).get("NAME"))) {
                    // The row is built afresh with the list as its parent, so it reflects the
                    // adapter's data now rather than what is on screen.
                    return services.getChildView(g, c, false, null, activity.findViewById(R.id.expandableListView));
                }
            }
        }
        throw new AssertionError("no row " + name);
    }

    protected static String shown(Activity activity, String name, int id) {
        return ((TextView) row(activity, name).findViewById(id)).getText().toString();
    }

    /** Taps the row's icon for read, write, notify or indicate. */
    protected static void tap(Activity activity, String name, String action) {
        View row = row(activity, name);
        // The four icon slots are tried in order, and the first whose tag equals the action is
        // clicked; a row without such an icon fails the test.
        for (int id : new int[] {R.id.iv_up_child, R.id.iv_middle_child, R.id.iv_down_child, R.id.iv_ddown_child}) {
            if (action.equals(row.findViewById(id).getTag())) {
                row.findViewById(id).performClick();
                return;
            }
        }
        throw new AssertionError("no " + action + " icon on " + name);
    }
}
