/*
 * Single no-argument callback signalling that model-number setting has finished.
 */
package com.sydator.boughblue.interfaces;

public interface ModelNumberSettingFinishListener {
    void modelNumberSettingFinish();
}
