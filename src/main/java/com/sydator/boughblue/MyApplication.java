/*
 * At process start, installs CatchOtherExceptions as the default handler for uncaught exceptions
 * on threads without their own handler.
 */
package com.sydator.boughblue;

import android.app.Application;

import com.sydator.boughblue.util.CatchOtherExceptions;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		CatchOtherExceptions catchImpl = CatchOtherExceptions
				.getInstance(this);
		Thread.setDefaultUncaughtExceptionHandler(catchImpl);
	}
}
