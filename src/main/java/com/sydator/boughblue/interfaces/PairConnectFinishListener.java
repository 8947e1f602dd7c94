package com.sydator.boughblue.interfaces;

/**
 * 通知 PairConnect 設定完成
 */
public interface PairConnectFinishListener {
    /**
     * Gets an int Command code when PairConnect setup completes.
     */
    void PairConnectState(int Command);
}
