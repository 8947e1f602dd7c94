/*
 * Writes an info-level message under the given tag to the Android log.
 */
package com.sydator.boughblue.util;

import android.util.Log;

// 日誌工具
public class LogUtil {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
