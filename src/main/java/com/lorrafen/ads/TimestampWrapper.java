package com.lorrafen.ads;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

/**
 * Simple object wrapper with inner timestamp
 *
 * @param <T> Wrapped object type
 */
public class TimestampWrapper<T> {

    @NonNull
    private final T instance;

    private long createdAt;

    public TimestampWrapper(@NonNull T instance) {
        this.instance = instance;
        // elapsedRealtime keeps counting through deep sleep, so reported ages include sleep time.
        this.createdAt = SystemClock.elapsedRealtime();
    }

    /**
     * Return object created time in milliseconds
     */
    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Return wrapped object instance
     */
    @NonNull
    public T getInstance() {
        return instance;
    }

    @Override
    @NonNull
    public String toString() {
        // The age is truncated to whole minutes, so 119999 ms shows as "1m. ago".
        return "TimestampWrapper{" +
                "mInstance=" + instance +
                " created=" + TimeUnit.MILLISECONDS.toMinutes(SystemClock.elapsedRealtime() - createdAt) + "m. ago" +
                '}';
    }
}
