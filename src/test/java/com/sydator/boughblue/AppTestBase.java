package com.sydator.boughblue;

import static org.junit.Assert.assertTrue;

import com.sydator.boughblue.service.BleService;
import com.sydator.boughblue.stubs.AppStart;
import com.sydator.boughblue.stubs.ModuleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** A phone with Bluetooth and GPS on, and a module in range. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String MAC = "11:22:33:44:55:66";
    protected ModuleStandIn module;

    @Before
    public void phoneAndModule() {
        ScanSplashActivity.mBleDevices.clear();
        BleService.logList.clear();
        BleService.logListEnd.clear();
        BleService.mBluetoothGatt = null;
        AppStart.phoneReady();
        module = new ModuleStandIn("BoughBlue Module", MAC, "OADS1609");
        module.start();
    }

    @After
    public void stopModule() {
        module.stop();
    }

    protected static void idleUntil(String what, long millis, BooleanSupplier condition) {
        assertTrue(what, AppStart.idleUntil(millis, condition));
    }
}
