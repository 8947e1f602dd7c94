package com.sydator.boughblue.util;

import android.content.Context;
import android.util.Log;

/**
 * 捕獲未處理的異常: logs the throwable, then hands it to the handler that was installed before.
 */
public class CatchOtherExceptions implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "BoughBlue";
    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    private CatchOtherExceptions(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context;
        this.previousHandler = previousHandler;
    }

    /**
     * The installed instance, or a new one that hands on to the handler installed now.
     */
    public static CatchOtherExceptions getInstance(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof CatchOtherExceptions) {
            return (CatchOtherExceptions) current;
        }
        return new CatchOtherExceptions(context.getApplicationContext(), current);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "Uncaught exception in " + context.getPackageName() + " on thread " + thread.getName(), ex);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
