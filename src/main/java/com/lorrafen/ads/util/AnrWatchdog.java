package com.lorrafen.ads.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Observable;

/**
 * Watches the main thread for ANRs: a background thread posts a no-op to the main looper and, if
 * it has not run within five seconds, reports an ANR. Each ANR is reported once (the running
 * count), and watching goes on until the subscription is disposed.
 */
public final class AnrWatchdog {

    private static final long TIMEOUT_MS = 5000L;

    private AnrWatchdog() {
    }

    public static Observable<Integer> create() {
        return Observable.create(emitter -> {
            final Handler main = new Handler(Looper.getMainLooper());
            Thread watcher = new Thread(() -> {
                int anrCount = 0;
                boolean reported = false;
                while (!emitter.isDisposed()) {
                    final AtomicBoolean answered = new AtomicBoolean(false);
                    main.post(() -> answered.set(true));
                    try {
                        Thread.sleep(TIMEOUT_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (answered.get()) {
                        reported = false;
                    } else if (!reported) {
                        // the same hang is reported once, however long it lasts
                        reported = true;
                        emitter.onNext(++anrCount);
                    }
                }
            }, "AnrWatchdog");
            watcher.setDaemon(true);
            emitter.setCancellable(watcher::interrupt);
            watcher.start();
        });
    }
}
