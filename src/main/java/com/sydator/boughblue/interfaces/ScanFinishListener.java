/*
 * Callback handing over a whole list of BroadcastScan results in one call.
 */
package com.sydator.boughblue.interfaces;

import com.sydator.boughblue.domain.BroadcastScan;

import java.util.ArrayList;

// 通知掃描完成
public interface ScanFinishListener {
    void ScanRespond(ArrayList<BroadcastScan> data);
}
