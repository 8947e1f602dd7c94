/*
 * Callback receiving a device name string and a BluetoothGattCharacteristic.
 */
package com.sydator.boughblue.interfaces;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 通知OAD開始
 */
public interface OADStartListener {
    void StartRespond(String DeviceName, BluetoothGattCharacteristic characteristic);
}
