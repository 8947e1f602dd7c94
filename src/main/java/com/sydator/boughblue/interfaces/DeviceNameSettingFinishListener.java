/*
 * Single-method callback with no arguments or result, signalling completion.
 */
package com.sydator.boughblue.interfaces;

public interface DeviceNameSettingFinishListener {
    void deviceNameSettingFinish();
}
