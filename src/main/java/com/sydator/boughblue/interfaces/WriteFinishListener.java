/*
 * Callback receiving a command int, a MAC address string and the BluetoothGattCharacteristic
 * involved.
 */
package com.sydator.boughblue.interfaces;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 通知裝置寫入完成
 */
public interface WriteFinishListener {
    void WriteRespond(int Command, String MacAddress, BluetoothGattCharacteristic characteristic);
}
