/*
 * Creates maximum-priority threads named CustomThread1, CustomThread2 and so on, each logging any
 * uncaught exception with its thread name through DebugLog.
 */
package com.belveren.drum.pad.machine.beat.soundengine;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

import java.util.concurrent.ThreadFactory;

/**
 * CustomThreadFactory class used for logging all thread exceptions errors.
 */
public class CustomThreadFactory implements ThreadFactory {

    /**
     * Static, so numbering continues across every factory instance in the process.
     */
    private static int threadCount = 1;

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setName("CustomThread" + threadCount++);
        t.setPriority(Thread.MAX_PRIORITY);
        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                DebugLog.errorWithThrowable(DrumPadMachineApplication.TAG, t.getName() + " encountered an error: " + e.getMessage(), e);
            }
        });
        return t;
    }
}
