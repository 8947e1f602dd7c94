/*
 * Single no-argument callback signalling that interval setting has finished.
 */
package com.sydator.boughblue.interfaces;

public interface IntervalSettingFinishListener {
    void intervalSettingFinish();
}
