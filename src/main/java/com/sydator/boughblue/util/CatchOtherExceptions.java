package com.sydator.boughblue.util;

import android.content.Context;
import android.util.Log;

/**
 * 捕獲未處理的異常: logs the throwable, then hands it to the handler that was installed before.
 */
public class CatchOtherExceptions implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "BoughBlue";
    private static CatchOtherExceptions instance;
    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    private CatchOtherExceptions(Context context) {
        this.context = context;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static synchronized CatchOtherExceptions getInstance(Context context) {
        if (instance == null) {
            instance = new CatchOtherExceptions(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "Uncaught exception in " + thread.getName() + " (" + context.getPackageName() + ")", ex);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
