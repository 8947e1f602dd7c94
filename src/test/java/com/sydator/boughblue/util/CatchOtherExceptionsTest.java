/*
 * Checks that an exception thrown on a worker thread is logged under tag BoughBlue and still
 * reaches the default handler that existed before onCreate ran.
 */
package com.sydator.boughblue.util;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CatchOtherExceptionsTest {

    @Test
    public void uncaughtExceptionIsLoggedThenHandedOn() throws Exception {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // This is set before onCreate so that a handler installed there finds this one as the
        // default to hand on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.set(ex));
        RuntimeEnvironment.getApplication().onCreate();
        RuntimeException boom = new RuntimeException("boom");
        Thread worker = new Thread(() -> {
            throw boom;
        });
        worker.start();
        // join also waits for the uncaught handlers, which run on the worker before it ends.
        worker.join();
        assertSame(boom, handedOn.get());
        assertSame(boom, ShadowLog.getLogsForTag("BoughBlue").get(0).throwable);
    }
}
