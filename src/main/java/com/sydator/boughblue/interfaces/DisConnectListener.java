/*
 * Callback with one no-argument method, DisConnect, returning nothing.
 */
package com.sydator.boughblue.interfaces;

/**
 * 通知裝置斷線
 */
public interface DisConnectListener {
    void DisConnect();
}
