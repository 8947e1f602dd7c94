/*
 * Single no-argument callback signalling that local-name setting has finished.
 */
package com.sydator.boughblue.interfaces;

public interface LocalNameSettingFinishListener {
    void localNameSettingFinish();
}
