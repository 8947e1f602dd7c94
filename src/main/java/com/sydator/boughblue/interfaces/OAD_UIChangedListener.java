/*
 * Callback receiving a device name and an int progress value.
 */
package com.sydator.boughblue.interfaces;

/**
 * 通知OAD裝置進度更新
 */
public interface OAD_UIChangedListener {
    void setUIChange(String DeviceName, int progress);
}
