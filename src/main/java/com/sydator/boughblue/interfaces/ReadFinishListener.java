/*
 * Callback receiving a command int, a MAC address string and the BluetoothGattCharacteristic
 * involved.
 */
package com.sydator.boughblue.interfaces;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 通知裝置讀取完成
 */
public interface ReadFinishListener {
    void ReadRespond(int Command, String MacAddress, BluetoothGattCharacteristic characteristic);
}
