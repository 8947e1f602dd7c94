/*
 * Robolectric tests for the device settings screen, where each write icon builds a packet, sends
 * it to FFF1 and shows the module's answer as a toast. settingsScreen opens the connect screen
 * first, then the settings screen with the extras the app passes, and the OAD tests reuse it. sent
 * reads the last value on FFF1, and toastAfterTap waits for a fresh toast after a tap, so each
 * check pairs the packet bytes with the answer text.
 */
package com.sydator.boughblue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.sydator.boughblue.service.BleService;
import com.sydator.boughblue.stubs.AppStart;
import com.sydator.boughblue.util.DataConvert;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DeviceSettingActivityTest extends AppTestBase {

    /**
     * Static and given the test instance so other test classes can reuse it; connectScreen runs
     * first so the settings screen has a live connection.
     */
    static DeviceSettingActivity settingsScreen(AppTestBase test) {
        test.connectScreen();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSettingActivity.class)
                .putExtra("focus_Flag", true).putExtra("macAddress", MAC).putExtra("DeviceName", "BoughBlue Module")
                .putExtra("manufacturerData", test.manufacturerData());
        DeviceSettingActivity activity = Robolectric.buildActivity(DeviceSettingActivity.class, intent).setup().get();
        // Runs the looper for 100 ms before the screen is handed out.
        AppStart.idleUntil(100, () -> false);
        return activity;
    }

    /** The last packet written to FFF1. */
    private static String sent() {
        return new DataConvert().byteArrayToString(BleService.mBluetoothGatt
                .getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")).getValue());
    }

    private static void type(DeviceSettingActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String toastAfterTap(DeviceSettingActivity activity, int id) {
        // Counting toasts, rather than reading the latest text, stops an older toast with the same
        // text from passing the check.
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        // The answer arrives only after the module replies, so the wait may take up to 3 s.
        idleUntil("a toast", 3000, () -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void intervals(DeviceSettingActivity activity, int broadcast, int connect, int uart) {
        ((Spinner) activity.findViewById(R.id.et_broadcast_interval)).setSelection(broadcast);
        ((Spinner) activity.findViewById(R.id.et_connect_interval)).setSelection(connect);
        ((Spinner) activity.findViewById(R.id.et_uart_band_rate)).setSelection(uart);
        // Gives the spinners' selection changes time to apply before the write icon reads them.
        AppStart.idleUntil(100, () -> false);
    }

    @Test
    public void eachWriteIconGetsTheModulesAnswer() {
        DeviceSettingActivity activity = settingsScreen(this);
        type(activity, R.id.tv_hex_value_dn, "414243");
        assertEquals("Setting DeviceName Success", toastAfterTap(activity, R.id.iv_down_dn));
        // A packet is a tag byte, a length byte and the payload: A1, 03, then the three bytes
        // 414243.
        assertEquals("A103414243", sent());
        type(activity, R.id.tv_ASKII_ln, "Bough");
        assertEquals("Setting  LocalName Success", toastAfterTap(activity, R.id.iv_down_ln));
        // Bough is sent as its five ASCII bytes after AD 05.
        assertEquals("AD05426F756768", sent());
        intervals(activity, 4, 6, 3);
        assertEquals("Setting Interval Success", toastAfterTap(activity, R.id.iv_down_interval));
        // The packet expected for spinner positions 4, 6 and 3.
        assertEquals("AA025302", sent());
        type(activity, R.id.tv_hex_value_mn, "3132");
        assertEquals("Setting ModelNumber Success", toastAfterTap(activity, R.id.iv_down_mn));
        // AB 02, then the two typed hex bytes.
        assertEquals("AB023132", sent());
        type(activity, R.id.tv_ASKII_sn, "SN01");
        assertEquals("Setting Success", toastAfterTap(activity, R.id.iv_down_sn));
        // SN01 goes as four ASCII bytes after AC 04; this field's toast is the plain Setting
        // Success.
        assertEquals("AC04534E3031", sent());
    }

    @Test
    public void packetLimitsAndLabels() {
        DeviceSettingActivity activity = settingsScreen(this);
        // 18 characters, the largest name accepted, so the length byte is 0x12 = 18.
        type(activity, R.id.tv_ASKII_dn, "eighteen-byte-name");
        assertEquals("Setting DeviceName Success", toastAfterTap(activity, R.id.iv_down_dn));
        assertEquals("A112" + new DataConvert().ASCIItoHexString("eighteen-byte-name"), sent());
        // 19 characters is refused with the limit toast.
        type(activity, R.id.tv_ASKII_dn, "nineteen-bytes-name");
        assertEquals("Device Name Max 18 Bytes", toastAfterTap(activity, R.id.iv_down_dn));
        type(activity, R.id.tv_ASKII_dn, "");
        // 4142 and AC disagree, so the local name is refused.
        type(activity, R.id.tv_hex_value_ln, "4142");
        type(activity, R.id.tv_ASKII_ln, "AC");
        assertEquals("Hex与ASCII不匹配，请重新输入。", toastAfterTap(activity, R.id.iv_down_ln));
        // Nine bytes of hex, one over the model-number limit of 8.
        type(activity, R.id.tv_hex_value_mn, "313233343536373839");
        assertEquals("Model Number Max 8 Bytes", toastAfterTap(activity, R.id.iv_down_mn));
        // Nine ASCII characters of serial number, also over 8.
        type(activity, R.id.tv_ASKII_sn, "123456789");
        assertEquals("Serial Number Max 8 Bytes", toastAfterTap(activity, R.id.iv_down_sn));
        // FFF1 still holds the 18-byte name, so none of the refused taps sent a packet.
        assertEquals("A112" + new DataConvert().ASCIItoHexString("eighteen-byte-name"), sent());
        // All-first spinner positions send 0000 and all-second positions send FFFF.
        intervals(activity, 0, 0, 0);
        toastAfterTap(activity, R.id.iv_down_interval);
        assertEquals("AA020000", sent());
        intervals(activity, 1, 1, 1);
        toastAfterTap(activity, R.id.iv_down_interval);
        assertEquals("AA02FFFF", sent());
    }

    @Test
    public void confirmRunsTheCheckedItemsInOrder() {
        DeviceSettingActivity activity = settingsScreen(this);
        type(activity, R.id.tv_hex_value_dn, "414243");
        type(activity, R.id.tv_ASKII_ln, "Bough");
        type(activity, R.id.tv_ASKII_sn, "SN01");
        // cn_sn is the serial-number box.
        for (int id : new int[] {R.id.cb_dn, R.id.cb_ln, R.id.cn_sn}) {
            ((CheckBox) activity.findViewById(id)).setChecked(true);
        }
        List<String> toasts = new ArrayList<>();
        // A one-element array so the lambda can advance the count it has seen.
        int[] shown = {ShadowToast.shownToastCount()};
        activity.findViewById(R.id.bt_confirm_setting).performClick();
        // Each poll takes at most one new toast, so answers are collected in arrival order until
        // three are in.
        idleUntil("three answers", 5000, () -> {
            if (ShadowToast.shownToastCount() > shown[0]) {
                shown[0]++;
                toasts.add(ShadowToast.getTextOfLatestToast());
            }
            return toasts.size() == 3;
        });
        // Only the checked items answer, in screen order: name, local name, serial number.
        assertEquals(Arrays.asList("Setting DeviceName Success", "Setting  LocalName Success", "Setting Success"), toasts);
        // The last packet is the serial number's, so it ran last.
        assertEquals("AC04534E3031", sent());

        // a run that ends before serial number leaves later icon taps on their own
        for (int id : new int[] {R.id.cb_ln, R.id.cn_sn}) {
            ((CheckBox) activity.findViewById(id)).setChecked(false);
        }
        // With only dn left checked, confirm gives a single answer.
        assertEquals("Setting DeviceName Success", toastAfterTap(activity, R.id.bt_confirm_setting));
        ((CheckBox) activity.findViewById(R.id.cb_mn)).setChecked(true);
        type(activity, R.id.tv_hex_value_mn, "3132");
        // The icon answers with its own toast, and 300 ms later FFF1 still holds its packet rather
        // than one from a further step.
        assertEquals("Setting ModelNumber Success", toastAfterTap(activity, R.id.iv_down_mn));
        AppStart.idleUntil(300, () -> false);
        assertEquals("AB023132", sent());
    }

    @Test
    public void otaOnAModuleWithoutOadSaysSo() {
        DeviceSettingActivity activity = settingsScreen(this);
        // The OTA tap judges support from this static characteristic's value; V1 gets the
        // not-supported toast.
        DeviceConnectActivity.characteristic_2a28.setValue("V1");
        assertEquals("This device not support OADS...", toastAfterTap(activity, R.id.iv_deviceSetting_ds));
    }

    @Test
    public void iconsWaitForTheModulesSettingsService() {
        // No connectScreen and no MAC, so the settings service is never found and the icon only
        // asks the user to wait.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSettingActivity.class).putExtra("focus_Flag", true);
        DeviceSettingActivity activity = Robolectric.buildActivity(DeviceSettingActivity.class, intent).setup().get();
        type(activity, R.id.tv_hex_value_dn, "414243");
        activity.findViewById(R.id.iv_down_dn).performClick();
        assertEquals("Loading data wait a while please!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void defaultAsksThenSendsTheDefaultPacket() {
        DeviceSettingActivity activity = settingsScreen(this);
        activity.findViewById(R.id.bt_default_setting).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Default asks for confirmation first; the packet goes only after the positive button.
        assertEquals("Confirm Default ?", shadowOf(dialog).getMessage().toString());
        int shown = ShadowToast.shownToastCount();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the answer", 3000, () -> ShadowToast.shownToastCount() > shown);
        // The fixed default packet lands on FFF1, followed by the success toast.
        assertEquals("AF052429403F22", sent());
        assertEquals("Setting Success", ShadowToast.getTextOfLatestToast());
    }
}
