/*
 * Callback receiving a command int, a MAC address string and the BluetoothGattCharacteristic
 * involved.
 */
package com.sydator.boughblue.interfaces;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 通知裝置資料有被更新
 */
public interface NotifyFinishListener {
    void NotificationRespond(int Command, String MacAddress, BluetoothGattCharacteristic characteristic);
}
