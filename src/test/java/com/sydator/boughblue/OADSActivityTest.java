/*
 * Robolectric tests for over-the-air image loading. An image file is written to external storage
 * under the version name, and the OAD screen is reached from the settings screen, from a loader
 * row in the scan list, or directly. The module must end up holding the image in 16-byte blocks
 * padded with FF. Helpers create seeded random images, compute the padded form, and read and wait
 * on the screen's progress text. Further tests cover retry at the chosen interval, closing the
 * screen mid-run, a missing image and a refused pairing, each checked against module.oadBlocks or
 * receivedImage.
 */
package com.sydator.boughblue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydator.boughblue.service.BleService;
import com.sydator.boughblue.stubs.AppStart;
import com.sydator.boughblue.stubs.ModuleStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;

public class OADSActivityTest extends AppTestBase {

    private static File imagePath(String version) {
        // The image is looked up as BoughBlue/<version>.bin under external storage.
        return new File(Environment.getExternalStorageDirectory(), "BoughBlue/" + version + ".bin");
    }

    private static byte[] imageFile(String version, int size) throws Exception {
        byte[] image = new byte[size];
        // Seeded with the size, so an image of a given size always has the same bytes.
        new Random(size).nextBytes(image);
        // mkdirs returns false when the folder already exists, which is ignored here.
        imagePath(version).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(imagePath(version))) {
            out.write(image);
        }
        return image;
    }

    /** The image as the module must hold it: whole 16-byte blocks, the last padded with FF. */
    private static byte[] padded(byte[] image) {
        // Rounds the length up to a multiple of 16: 300 bytes become 304, which is 19 blocks.
        byte[] blocks = Arrays.copyOf(image, (image.length + 15) / 16 * 16);
        // Bytes past the image's end are FF.
        Arrays.fill(blocks, image.length, blocks.length, (byte) 0xFF);
        return blocks;
    }

    private static String info(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_upload_info)).getText().toString();
    }

    private static void idleUntilInfo(Activity activity, String text) {
        // Prefix match, because the text may carry more after it; waits up to 10 s.
        idleUntil("the OAD screen shows " + text, 10000, () -> info(activity).startsWith(text));
    }

    /** The OAD screen as a "Bough OADS" row of the scan list opens it. */
    private ActivityController<OADSActivity> oadScreenController() {
        // Loader mode on the module and the scan screen's OAD flag are set before the screen
        // starts.
        module.oadMode = true;
        ScanSplashActivity.toOADActivityFlag = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OADSActivity.class)
                .putExtra("mac", MAC).putExtra("manufacturerData", manufacturerData()).putExtra("OAD_Version", "OADS1609");
        return Robolectric.buildActivity(OADSActivity.class, intent).setup();
    }

    private OADSActivity oadScreen() {
        return oadScreenController().get();
    }

    private void assertUpdated(Activity activity, byte[] image) {
        idleUntilInfo(activity, "OAD finished");
        // The progress bar ends at 100, and the module's copy equals the padded image.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.oads_progressBar)).getProgress());
        assertArrayEquals(padded(image), module.receivedImage());
    }

    /** OTA on the settings screen, then Yes on its warning: the OAD screen for the version that FFF6 gave. */
    private static OADSActivity otaYes(DeviceSettingActivity settings, String version) {
        settings.findViewById(R.id.iv_deviceSetting_ds).performClick();
        // Waits for the warning dialog that carries the Yes button.
        idleUntil("the warning dialog", 3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_yes) != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_yes).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        // The version carried to the OAD screen selects which image file is read.
        assertEquals(version, next.getStringExtra("OAD_Version"));
        return Robolectric.buildActivity(OADSActivity.class, next).setup().get();
    }

    @Test
    public void updateFromTheSettingsScreen() throws Exception {
        byte[] image = imageFile("OADS1609", 300);
        assertUpdated(otaYes(DeviceSettingActivityTest.settingsScreen(this), "OADS1609"), image);
        // 300 bytes pad to 304, which is 19 blocks of 16, the count logged at the end.
        assertTrue(BleService.logList.stream().anyMatch(e -> e.getContent().startsWith("OAD finished: 19 blocks")));
    }

    @Test
    public void updateFromABoughOadsRow() throws Exception {
        byte[] image = imageFile("OADS1609", 200);
        // Loader mode is set before launch, so the scan lists the module as Bough OADS.
        module.oadMode = true;
        Activity scan = AppStart.launch();
        idleUntil("the loader is listed", 15000, () -> ScanSplashActivity.mBleDevices.size() > 0);
        assertEquals("Bough OADS", ScanSplashActivity.mBleDevices.get(0).getLoaclName());
        ScanSplashActivity.mAdapter.getView(0, null, scan.findViewById(R.id.device_list)).findViewById(R.id.iv_connect).performClick();
        Intent next = shadowOf(scan).getNextStartedActivity();
        // A loader row opens the OAD screen directly, not the connect screen.
        assertEquals(OADSActivity.class.getName(), next.getComponent().getClassName());
        assertUpdated(Robolectric.buildActivity(OADSActivity.class, next).setup().get(), image);
    }

    @Test
    public void updateAnOads1606ModuleFromItsScanRow() throws Exception {
        // Replaces the module with one having another name, MAC and the OADS1606 version, so the
        // version must come from the module.
        module.stop();
        module = new ModuleStandIn("Alpha Probe", "C0:FF:EE:00:12:34", "OADS1606");
        module.start();
        byte[] image = imageFile("OADS1606", 250);
        Activity scan = AppStart.launch();
        idleUntil("the module is listed", 15000, () -> ScanSplashActivity.mBleDevices.size() > 0);
        // Row text begins with name, MAC, the FFF0 service and local name, separated by bars.
        assertTrue(AppStart.rows(scan).get(0).startsWith("Alpha Probe | C0:FF:EE:00:12:34 | FFF0 | Alpha Probe |"));
        ScanSplashActivity.mAdapter.getView(0, null, scan.findViewById(R.id.device_list)).findViewById(R.id.iv_connect).performClick();
        DeviceConnectActivity connect = Robolectric.buildActivity(DeviceConnectActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
        TextView title = connect.findViewById(R.id.tv_1);
        idleUntil("the connect screen shows the module", 5000, () -> title.getText().toString().equals("Alpha Probe"));
        connect.findViewById(R.id.iv_deviceSet).performClick();
        Intent settings = startedNext(connect);
        assertEquals(DeviceSettingActivity.class.getName(), settings.getComponent().getClassName());
        // 250 bytes make 16 blocks, and the image file is chosen by OADS1606.
        assertUpdated(otaYes(Robolectric.buildActivity(DeviceSettingActivity.class, settings).setup().get(), "OADS1606"), image);
    }

    @Test
    public void retryStartsAgainAtTheSpinnersInterval() throws Exception {
        // 320 bytes are exactly 20 blocks, with no padding.
        byte[] image = imageFile("OADS1609", 320);
        OADSActivity activity = oadScreen();
        assertUpdated(activity, image);
        ((Spinner) activity.findViewById(R.id.oad_spinner)).setSelection(2);
        AppStart.idleUntil(100, () -> false);
        assertEquals(100, BleService.transmitInterval);
        // Clears the first run's blocks under the list's lock, so only the retry's blocks are
        // compared.
        synchronized (module.oadBlocks) {
            module.oadBlocks.clear();
        }
        long start = System.currentTimeMillis();
        activity.findViewById(R.id.bt_re_oad).performClick();
        // 1/20 shows the retry starting again from the first block.
        idleUntilInfo(activity, "1/20");
        assertUpdated(activity, image);
        // 20 blocks at 100 ms each take at least 2000 ms.
        assertTrue(System.currentTimeMillis() - start >= 20 * 100);
        activity.onBackPressed();
        // Back on the OAD screen asks before leaving.
        assertEquals("Are you sure exit ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aClosedOadScreenIsNoLongerUpdated() throws Exception {
        // 1600 bytes are 100 blocks, long enough to close the screen mid-run.
        imageFile("OADS1609", 1600);
        ActivityController<OADSActivity> controller = oadScreenController();
        idleUntil("the OAD screen shows progress", 10000, () -> info(controller.get()).endsWith("/100"));
        controller.pause().stop().destroy();
        AppStart.idleUntil(100, () -> false);
        // Read 100 ms after closing; the text must not change over the next 500 ms.
        String shown = info(controller.get());
        AppStart.idleUntil(500, () -> false);
        assertEquals(shown, info(controller.get()));
    }

    @Test
    public void missingImageIsShown() {
        OADSActivity activity = oadScreen();
        // No image file was written, so the screen names the path it looked for.
        idleUntilInfo(activity, "No OAD image: " + imagePath("OADS1609"));
        // No blocks reached the module.
        assertEquals(0, module.oadBlocks.size());
    }

    @Test
    public void refusedPairingIsShown() throws Exception {
        imageFile("OADS1609", 100);
        // Changes the pairing code the module's loader expects; the screen must then report
        // failure and send no blocks.
        module.loaderPairingCode = "0000000000000000";
        OADSActivity activity = oadScreen();
        idleUntilInfo(activity, "OAD pairing failed");
        assertEquals(0, module.oadBlocks.size());
    }
}
