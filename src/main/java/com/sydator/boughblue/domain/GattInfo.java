/*
 * Bundles per-device GATT objects under a MAC address: a BluetoothGatt, one service and one
 * characteristic. It only stores and returns references, printing them through their own toString.
 */
package com.sydator.boughblue.domain;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class GattInfo {
    private String MacAddress;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mFFF3;
    private BluetoothGattService mFFF0;

    public String getMacAddress() {
        return MacAddress;
    }

    public void setMacAddress(String macAddress) {
        MacAddress = macAddress;
    }

    public BluetoothGatt getmGatt() {
        return mGatt;
    }

    public void setmGatt(BluetoothGatt mGatt) {
        this.mGatt = mGatt;
    }

    /**
     * Accessor names drop the m prefix here: getFFF3 and setFFF3 use mFFF3, getFFF0 and setFFF0
     * use mFFF0, while getmGatt keeps it.
     */
    public BluetoothGattCharacteristic getFFF3() {
        return mFFF3;
    }

    public void setFFF3(BluetoothGattCharacteristic FFF3) {
        this.mFFF3 = FFF3;
    }

    public BluetoothGattService getFFF0() {
        return mFFF0;
    }

    public void setFFF0(BluetoothGattService FFF0) {
        this.mFFF0 = FFF0;
    }

    @Override
    public String toString() {
        return "GattInfo [MacAddress=" + MacAddress
                + ", mGatt=" + mGatt
                + ", FFF3=" + mFFF3
                + ", FFF0=" + mFFF0 + "]";
    }

}
