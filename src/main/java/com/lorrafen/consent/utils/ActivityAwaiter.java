/*
 * Yields the resumed activity as a Single: at once when the activity tracker already holds one,
 * otherwise from the first lifecycle event whose code equals ACTIVITY_RESUMED.
 */
package com.lorrafen.consent.utils;

import android.app.Activity;

import androidx.core.util.Pair;

import com.lorrafen.lifecycle.LifecycleManager;

import io.reactivex.Single;

/**
 * Activity wait utility
 */
public class ActivityAwaiter {
    /**
     * Return current activity or wait for next activity to appear
     */
    public static Single<Activity> getActivityOnce() {
        // The tracker is checked once, at call time; the first branch wraps that instance and does
        // not look again when the Single is subscribed later.
        Activity resumedActivity = LifecycleManager.getActivityTracker().getResumedActivity();
        if (resumedActivity != null) {
            return Single.just(resumedActivity);
        } else {
            // take(1) ends the stream after the first resumed event, so singleOrError emits that
            // pair; if the event stream completes without one, the Single errors.
            return LifecycleManager.observeActivities()
                    .filter((Pair<Integer, Activity> pair) -> isTargetEvent(pair))
                    .take(1)
                    .singleOrError()
                    .map(pair -> extractActivity(pair));
        }
    }

    private static boolean isTargetEvent(Pair pair) throws Exception {
        return ((Integer) pair.first).intValue() == LifecycleManager.ACTIVITY_RESUMED;
    }

    private static Activity extractActivity(Pair pair) throws Exception {
        return (Activity) pair.second;
    }
}
