package com.lorrafen.ads.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A repeating timer on the main thread that can be paused and resumed. A pause keeps the time left
 * until the next tick, and start() resumes from there. onTick gets the tick number (from 1) and
 * the time until the following tick; returning true stops the timer.
 */
public abstract class PausableTimer {

    private final long intervalMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::onTimer;

    private long remainingMs;
    private long scheduledAt;
    private int tickNumber;
    private boolean running;

    public PausableTimer(long intervalMs) {
        this.intervalMs = intervalMs;
        this.remainingMs = intervalMs;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        schedule(remainingMs);
    }

    public synchronized void pause() {
        if (!running) {
            return;
        }
        running = false;
        handler.removeCallbacks(tick);
        long elapsed = SystemClock.elapsedRealtime() - scheduledAt;
        remainingMs = Math.max(0L, remainingMs - elapsed);
    }

    public abstract boolean onTick(int tickNumber, long millisLeft);

    private void schedule(long delayMs) {
        remainingMs = delayMs;
        scheduledAt = SystemClock.elapsedRealtime();
        handler.postDelayed(tick, delayMs);
    }

    private void onTimer() {
        int number;
        synchronized (this) {
            if (!running) {
                return;
            }
            number = ++tickNumber;
            schedule(intervalMs);
        }
        if (onTick(number, intervalMs)) {
            synchronized (this) {
                running = false;
                handler.removeCallbacks(tick);
                remainingMs = intervalMs;
            }
        }
    }
}
