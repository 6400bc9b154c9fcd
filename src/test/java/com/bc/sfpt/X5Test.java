package com.bc.sfpt;

import static org.robolectric.Shadows.shadowOf;

import android.app.QueuedWork;
import android.os.HandlerThread;

import org.junit.After;

/**
 * Every test starts MyApp, whose X5 start has X5's TbsHandlerThread write its settings. Robolectric
 * drops preference writes still queued when a test ends; that thread would then wait for ever,
 * holding the X5 lock the next start needs. So each test lets it finish writing first.
 */
public abstract class X5Test {

    @After
    public void letX5FinishWriting() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && "TbsHandlerThread".equals(thread.getName())) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        QueuedWork.waitToFinish();
    }
}
