package com.lorrafen.lifecycle.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.lorrafen.lifecycle.LifecycleManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Keeps the last lifecycle code of every live activity, in the order of their latest events, and
 * publishes each event as a (code, activity) pair. The codes are the ACTIVITY_* codes of
 * {@link LifecycleManager}.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Most recent event last. A destroyed activity leaves the map.
     */
    private final LinkedHashMap<Activity, Integer> states = new LinkedHashMap<>();
    private final PublishSubject<Pair<Integer, Activity>> events = PublishSubject.create();
    private Activity currentActivity;

    public Observable<Pair<Integer, Activity>> asObservable() {
        return events;
    }

    /**
     * The latest activity in the resumed state, or null.
     */
    @Nullable
    public Activity getResumedActivity() {
        return findActivity(LifecycleManager.ACTIVITY_RESUMED);
    }

    /**
     * The latest activity that is started and not yet stopped (resumed or paused included).
     */
    @Nullable
    public Activity getVisibleActivity() {
        return findActivity(LifecycleManager.ACTIVITY_STARTED, LifecycleManager.ACTIVITY_RESUMED,
                LifecycleManager.ACTIVITY_PAUSED);
    }

    /**
     * The activity resumed last, until it is destroyed.
     */
    @Nullable
    public synchronized Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The live activity with the most recent lifecycle event, whatever its state.
     */
    @Nullable
    public synchronized Activity getLatestActivity() {
        Activity latest = null;
        for (Activity activity : states.keySet()) {
            latest = activity;
        }
        return latest;
    }

    /**
     * The live activity with the most recent event among those whose last code is one of states.
     */
    @Nullable
    public synchronized Activity findActivity(int... states) {
        final List<Map.Entry<Activity, Integer>> entries = new ArrayList<>(this.states.entrySet());
        for (int i = entries.size() - 1; i >= 0; i--) {
            for (int state : states) {
                if (entries.get(i).getValue() == state) {
                    return entries.get(i).getKey();
                }
            }
        }
        return null;
    }

    private void onEvent(int code, Activity activity) {
        synchronized (this) {
            states.remove(activity);
            if (code == LifecycleManager.ACTIVITY_DESTROYED) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            } else {
                states.put(activity, code);
                if (code == LifecycleManager.ACTIVITY_RESUMED) {
                    currentActivity = activity;
                }
            }
        }
        events.onNext(new Pair<>(code, activity));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        onEvent(LifecycleManager.ACTIVITY_CREATED, activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        onEvent(LifecycleManager.ACTIVITY_STARTED, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onEvent(LifecycleManager.ACTIVITY_RESUMED, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        onEvent(LifecycleManager.ACTIVITY_PAUSED, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        onEvent(LifecycleManager.ACTIVITY_STOPPED, activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        onEvent(LifecycleManager.ACTIVITY_DESTROYED, activity);
    }
}
