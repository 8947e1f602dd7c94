/*
 * Robolectric tests that drive the device connect screen against a connected module. They cover
 * opening it from the scan list, listing services, reading, and writing through the write dialog,
 * including repeat and auto-change writes. They also cover notify and indicate on FFF4, the clock
 * write, the settings icon, back and a lost connection. Private helpers look up FFF0
 * characteristics on BleService.mBluetoothGatt, count write entries in BleService.logList and fill
 * the write dialog, while inherited AppTestBase members such as connectScreen, tap, shown, row and
 * idleUntil open the screen and read its rows. Checks that follow a GATT round trip poll with
 * idleUntil, because the screen changes when callbacks arrive, not during the tapping call.
 */
package com.sydator.boughblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydator.boughblue.domain.BroadcastScan;
import com.sydator.boughblue.domain.LogContent;
import com.sydator.boughblue.service.BleService;
import com.sydator.boughblue.stubs.AppStart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DeviceConnectActivityTest extends AppTestBase {

    /**
     * Hex the Device Name read must show after the 0x prefix; the ASCII field is checked
     * separately in readShowsHexAndAscii.
     */
    private static final String NAME_HEX = "426F756768426C7565204D6F64756C65";

    /**
     * Expands a 16-bit id into the Bluetooth base UUID and takes that characteristic from service
     * FFF0 of the current connection; for example fff7 gives 0000fff7-0000-1000-8000-00805f9b34fb.
     */
    private static BluetoothGattCharacteristic characteristic(String uuid16) {
        return BleService.mBluetoothGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(UUID.fromString("0000" + uuid16 + "-0000-1000-8000-00805f9b34fb"));
    }

    /**
     * Counts log entries whose text starts with Already writen, used here as the number of writes
     * the screen has made, so tests can tell whether writes go on or stop.
     */
    private static long writesLogged() {
        synchronized (BleService.logList) {
            // The list is copied while its monitor is held, so the stream walks a snapshot rather
            // than the live list.
            return new ArrayList<>(BleService.logList).stream().filter(e -> e.getContent().startsWith("Already writen")).count();
        }
    }

    /**
     * Taps write on the named row, fills hex, ASCII and interval in the dialog that opens and
     * returns it unpressed, so the caller chooses OK, repeat or auto-change.
     */
    private static AlertDialog writeDialog(Activity activity, String name, String hex, String ascii, String interval) {
        tap(activity, name, "write");
        // The latest dialog is the one the tap just opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.tv_hex_value_wdd)).setText(hex);
        ((EditText) dialog.findViewById(R.id.tv_ASKII_wdd)).setText(ascii);
        ((EditText) dialog.findViewById(R.id.et_interval_wdd)).setText(interval);
        return dialog;
    }

    /**
     * Presses OK with an empty interval, the single-write path, always on Characteristic_FFF7.
     */
    private static void writeOk(Activity activity, String hex, String ascii) {
        writeDialog(activity, "Characteristic_FFF7", hex, ascii, "").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Polls for up to 3000 ms until the given view of the named row holds exactly this text.
     */
    private static void idleUntilShown(Activity activity, String name, int id, String text) {
        idleUntil(name + " shows " + text, 3000, () -> shown(activity, name, id).equals(text));
    }

    @Test
    public void connectIconOpensTheConnectScreen() throws Exception {
        Activity scan = AppStart.launch();
        idleUntil("the module is listed", 15000, () -> ScanSplashActivity.mBleDevices.size() > 0);
        // The connect icon comes from a row view the adapter builds for position 0, the first
        // listed device.
        ScanSplashActivity.mAdapter.getView(0, null, scan.findViewById(R.id.device_list)).findViewById(R.id.iv_connect).performClick();
        // Index 0 means the connect entry is the first entry the log holds at this point.
        assertEquals("Connect to " + MAC, BleService.logList.get(0).getContent());
        // Robolectric only records the started intent, so the connect screen is built from it
        // here.
        Intent next = shadowOf(scan).getNextStartedActivity();
        DeviceConnectActivity activity = Robolectric.buildActivity(DeviceConnectActivity.class, next).setup().get();
        // services stays null until the service list is set, so this waits for discovery.
        idleUntil("the services are listed", 5000, () -> services(activity) != null);
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < services(activity).getGroupCount(); g++) {
            groups.add(((TextView) services(activity).getGroupView(g, false, null, null).findViewById(R.id.tv_serviceName)).getText().toString());
        }
        // Sorted so the check does not depend on the order in which groups were added.
        Collections.sort(groups);
        assertEquals(Arrays.asList("Device Information", "Generic Access", "Service_FFF0"), groups);
        // Child rows show the full 128-bit UUID of the characteristic.
        assertEquals("0000fff7-0000-1000-8000-00805f9b34fb", shown(activity, "Characteristic_FFF7", R.id.tv_UUID_child));
        TextView title = activity.findViewById(R.id.tv_1);
        idleUntil("the title is the Device Name", 3000, () -> title.getText().toString().equals("BoughBlue Module"));
        // The new RSSI appears only once the screen reads it again, formatted as the number
        // followed by dBm.
        shadowOf(BleService.mBluetoothGatt).setRssi(-61);
        TextView rssi = activity.findViewById(R.id.tv_RSSI_d);
        idleUntil("the RSSI is refreshed", 3000, () -> rssi.getText().toString().equals("-61dBm"));
    }

    @Test
    public void readShowsHexAndAscii() {
        DeviceConnectActivity activity = connectScreen();
        tap(activity, "Device Name", "read");
        idleUntilShown(activity, "Device Name", R.id.tv_hex_value_child, "0x" + NAME_HEX);
        assertEquals("BoughBlue Module", shown(activity, "Device Name", R.id.tv_ASKII_child));
    }

    @Test
    public void writeDialogOkWritesTheHex() {
        DeviceConnectActivity activity = connectScreen();
        writeOk(activity, "0A0B0C", "");
        idleUntilShown(activity, "Characteristic_FFF7", R.id.tv_hex_value_child, "0x0A0B0C");
        // Besides the row text, the bytes stored on the GATT characteristic itself must be 0A 0B
        // 0C.
        assertEquals("0A0B0C", new com.sydator.boughblue.util.DataConvert().byteArrayToString(characteristic("fff7").getValue()));
    }

    @Test
    public void writeDialogHexAndAsciiRules() {
        DeviceConnectActivity activity = connectScreen();
        // Hex empty: the ASCII AB is converted, giving 0x4142.
        writeOk(activity, "", "AB");
        idleUntilShown(activity, "Characteristic_FFF7", R.id.tv_hex_value_child, "0x4142");
        // Odd-length hex ABC is padded with a leading zero to 0ABC.
        writeOk(activity, "ABC", "");
        idleUntilShown(activity, "Characteristic_FFF7", R.id.tv_hex_value_child, "0x0ABC");
        // When both fields are given and agree, as 4344 and CD do, the hex is written.
        writeOk(activity, "4344", "CD");
        idleUntilShown(activity, "Characteristic_FFF7", R.id.tv_hex_value_child, "0x4344");
        // Count taken before the two attempts that must be refused.
        long writes = writesLogged();
        // 4142 and XY disagree, so only the mismatch toast appears.
        writeOk(activity, "4142", "XY");
        // A condition that never holds makes idleUntil run the looper for the whole 100 ms.
        AppStart.idleUntil(100, () -> false);
        assertEquals("Hex与ASCII不匹配，请重新输入。", ShadowToast.getTextOfLatestToast());
        // Both fields empty is refused too; the 300 ms leave room for any write it might start.
        writeOk(activity, "", "");
        AppStart.idleUntil(300, () -> false);
        // Neither refused attempt logged a write or changed the value shown on the row.
        assertEquals(writes, writesLogged());
        assertEquals("0x4344", shown(activity, "Characteristic_FFF7", R.id.tv_hex_value_child));
    }

    @Test
    public void repeatAndAutoChangeWriteUntilStopOrLeave() {
        DeviceConnectActivity activity = connectScreen();
        // Interval 100 ms; repeat resends 01 until Stop is pressed.
        AlertDialog dialog = writeDialog(activity, "Characteristic_FFF7", "01", "", "100");
        dialog.findViewById(R.id.tv_repeat).performClick();
        // At least four writes within 3 s show that repetition runs.
        idleUntil("repeated writes", 3000, () -> writesLogged() >= 4);
        dialog.findViewById(R.id.bt_stop).performClick();
        // 300 ms let a write already under way finish before the count is taken.
        AppStart.idleUntil(300, () -> false);
        long stopped = writesLogged();
        // 400 ms span four intervals, so any write still scheduled would raise the count.
        AppStart.idleUntil(400, () -> false);
        assertEquals(stopped, writesLogged());

        // Log size before auto-change marks where its entries begin.
        int logged = BleService.logList.size();
        dialog.findViewById(R.id.bt_auto_change).performClick();
        // Auto-change starts from the dialog's 01 and adds one per write, so byte 0 of FFF7
        // reaching 4 means at least four writes.
        idleUntil("the value counts up", 3000, () -> characteristic("fff7").getValue()[0] >= 4);
        dialog.findViewById(R.id.bt_stop).performClick();
        List<String> values = new ArrayList<>();
        for (LogContent entry : new ArrayList<>(BleService.logList).subList(logged, BleService.logList.size())) {
            // Keeps only the hex between value(0x)： and the full-width comma of each entry, so a
            // write of 03 yields 03.
            values.add(entry.getContent().replaceAll(".*value\\(0x\\)：(\\w+)，.*", "$1"));
        }
        // The first four writes count 01, 02, 03, 04 with no gap or repeat.
        assertEquals(Arrays.asList("01", "02", "03", "04"), values.subList(0, 4));

        // an interval that is no whole number of milliseconds starts nothing
        AppStart.idleUntil(300, () -> false);
        long writes = writesLogged();
        // 99999999999 is larger than Integer.MAX_VALUE, 2147483647.
        dialog = writeDialog(activity, "Characteristic_FFF7", "01", "", "99999999999");
        dialog.findViewById(R.id.tv_repeat).performClick();
        // The refused interval reuses this toast text.
        assertEquals("Interval can not be null", ShadowToast.getTextOfLatestToast());
        AppStart.idleUntil(300, () -> false);
        assertEquals(writes, writesLogged());

        // leaving the screen without Stop ends both
        dialog = writeDialog(activity, "Characteristic_FFF7", "01", "", "100");
        dialog.findViewById(R.id.tv_repeat).performClick();
        dialog.findViewById(R.id.bt_auto_change).performClick();
        // writes is still the count from before the refused start, so four more prove the new runs
        // are going.
        idleUntil("writes again", 3000, () -> writesLogged() >= writes + 4);
        // The screen is destroyed without Stop; after 300 ms of settling, the count must hold for
        // another 400 ms.
        connected.pause().stop().destroy();
        AppStart.idleUntil(300, () -> false);
        long left = writesLogged();
        AppStart.idleUntil(400, () -> false);
        assertEquals(left, writesLogged());
    }

    /** Turns notify or indicate on at FFF4's icon, sees a value that FFF3 sends, then closes it. */
    private static void fff4ShowsUntilClosed(Activity activity, String kind, int close, byte[] ccc, int value) {
        tap(activity, "Characteristic_FFF4", kind);
        // The close icon for this kind appears as soon as the icon is tapped.
        assertEquals(View.VISIBLE, row(activity, "Characteristic_FFF4").findViewById(close).getVisibility());
        BluetoothGattCharacteristic fff3 = characteristic("fff3");
        // Waits until FFF4's Client Characteristic Configuration descriptor, 0x2902, holds the
        // enable value for this kind.
        idleUntil(kind + " is on", 2000, () -> Arrays.equals(characteristic("fff4").getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")).getValue(), ccc));
        // Two bytes, high byte first: 0xAABB becomes AA BB.
        fff3.setValue(new byte[] {(byte) (value >> 8), (byte) value});
        BleService.mBluetoothGatt.writeCharacteristic(fff3);
        // %04X always gives four uppercase hex digits, matching the row's 0x-prefixed text.
        String shown = String.format("0x%04X", value);
        idleUntilShown(activity, "Characteristic_FFF4", R.id.tv_hex_value_child, shown);
        // Closing hides the icon at once.
        row(activity, "Characteristic_FFF4").findViewById(close).performClick();
        assertEquals(View.INVISIBLE, row(activity, "Characteristic_FFF4").findViewById(close).getVisibility());
        AppStart.idleUntil(200, () -> false);
        // A different one-byte value; after 500 ms the row must still show the last value seen
        // before closing.
        fff3.setValue(new byte[] {(byte) 0xCC});
        BleService.mBluetoothGatt.writeCharacteristic(fff3);
        AppStart.idleUntil(500, () -> false);
        assertEquals(shown, shown(activity, "Characteristic_FFF4", R.id.tv_hex_value_child));
    }

    @Test
    public void notificationsAndIndicationsShowUntilClosed() {
        DeviceConnectActivity activity = connectScreen();
        // Each kind uses its own value, so the second call cannot pass on text left by the first.
        fff4ShowsUntilClosed(activity, "notify", R.id.tv_notify_close, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 0xAABB);
        fff4ShowsUntilClosed(activity, "indicate", R.id.tv_indicate_close, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, 0xABCD);
    }

    @Test
    public void clockWritesTheTimeAndReadShowsIt() {
        DeviceConnectActivity activity = connectScreen();
        View row = row(activity, "Characteristic_FFF7");
        // FFF7's row offers the clock button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.bt_write_clock).getVisibility());
        row.findViewById(R.id.bt_write_clock).performClick();
        idleUntil("the write time shows", 3000, () -> shown(activity, "Characteristic_FFF7", R.id.tv_wt).startsWith("Write time:"));
        // Written clock bytes: year low byte, year high byte, month counted from 1, day, hour,
        // minute, second.
        byte[] value = characteristic("fff7").getValue();
        Calendar written = Calendar.getInstance();
        // The year joins the two bytes, so 0x34 0x12 gives 0x1234; Calendar months start at 0,
        // hence value[2] - 1.
        written.set((value[0] & 0xFF) | (value[1] & 0xFF) << 8, value[2] - 1, value[3], value[4], value[5], value[6]);
        // The encoded time must lie within 3 s of now.
        assertTrue(Math.abs(written.getTimeInMillis() - System.currentTimeMillis()) < 3000);
        // The expected text has no zero padding, so month 3 shows as 3, not 03.
        String time = String.format("%d-%d-%d-%d-%d-%d", written.get(Calendar.YEAR), value[2], value[3], value[4], value[5], value[6]);
        assertEquals("Write time:" + time, shown(activity, "Characteristic_FFF7", R.id.tv_wt));
        tap(activity, "Characteristic_FFF7", "read");
        // Reading FFF7 back turns the same bytes into the read time.
        idleUntilShown(activity, "Characteristic_FFF7", R.id.tv_rt, "Read time:" + time);
    }

    @Test
    public void settingsIconOpensSettingsOnceLoaded() {
        // Opened straight from an intent carrying only the mac, so the first tap comes before
        // services are discovered.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), DeviceConnectActivity.class).putExtra("mac", MAC);
        DeviceConnectActivity activity = Robolectric.buildActivity(DeviceConnectActivity.class, intent).setup().get();
        activity.findViewById(R.id.iv_deviceSet).performClick();
        assertEquals("Loading data wait a while please!", ShadowToast.getTextOfLatestToast());
        idleUntil("the services are listed", 5000, () -> services(activity) != null);
        // Once services are listed, the same tap starts the settings screen with focus_Flag set.
        activity.findViewById(R.id.iv_deviceSet).performClick();
        Intent started = startedNext(activity);
        assertEquals(DeviceSettingActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("focus_Flag", false));
    }

    @Test
    public void backDisconnectsAndNamesTheScanRow() {
        // A scan entry with only the MAC, so the back path can be seen filling in its name.
        BroadcastScan scanned = new BroadcastScan();
        scanned.setMacAddress(MAC);
        ScanSplashActivity.mBleDevices.add(scanned);
        DeviceConnectActivity activity = connectScreen();
        // Captured before back, so the checks use this connection whatever the field holds
        // afterwards.
        android.bluetooth.BluetoothGatt gatt = BleService.mBluetoothGatt;
        activity.onBackPressed();
        // Back first writes 0F00 to FFF1, read here right after the call.
        assertEquals("0F00", new com.sydator.boughblue.util.DataConvert().byteArrayToString(characteristic("fff1").getValue()));
        // The disconnect must show both in the shadow and as the last log entry.
        idleUntil("the module is disconnected", 2000, () -> !shadowOf(gatt).isConnected()
                && BleService.logList.get(BleService.logList.size() - 1).getContent().equals("Disconnected from " + MAC));
        // The scan entry now carries the module's Device Name.
        assertEquals("BoughBlue Module", scanned.getDeviceName());
    }

    @Test
    public void lostConnectionIsShownWhileInFront() {
        DeviceConnectActivity activity = connectScreen();
        // The task list reports the connect screen as the top activity, the case in which the
        // dialog must appear.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(activity, DeviceConnectActivity.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        // Drops the link from the module side.
        shadowOf(BleService.mBluetoothGatt).notifyDisconnection(MAC);
        idleUntil("the dialog shows", 2000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Disconnected Refresh ReConnect.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }
}
