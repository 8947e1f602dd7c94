/*
 * Callback whose single method receives one int command value.
 */
package com.sydator.boughblue.interfaces;

/**
 * 通知 DirectConnect 設定完成
 */
public interface DirectConnectFinishListener {
    void DirectConnectState(int Command);
}
