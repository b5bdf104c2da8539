package com.bravotra.android.core.util;

import android.content.Context;

import com.bravotra.android.core.Logger;

/**
 * A Runnable posted to a Handler whose work is in execute(). A throwable from execute() is logged
 * and does not reach the Looper, so one failing ad callback does not take the app down.
 */
public abstract class RunnableTask implements Runnable {
    protected final Context context;

    public RunnableTask(Context context) {
        this.context = context;
    }

    public abstract void execute();

    @Override
    public final void run() {
        try {
            execute();
        } catch (Throwable t) {
            Logger.logError("BravotraSDK", "task failed: " + t);
        }
    }
}
