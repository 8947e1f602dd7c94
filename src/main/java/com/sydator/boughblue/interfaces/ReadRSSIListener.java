/*
 * Callback delivering a single int RSSI value, returning nothing.
 */
package com.sydator.boughblue.interfaces;

/**
 * RSSI更新
 */
public interface ReadRSSIListener {

    void getRSSI(int RSSI);

}
