/*
 * Funnels every activity lifecycle callback, save-instance-state included, into the single
 * abstract onActivityEvent, so a subclass can react to any change of any activity by overriding
 * one method.
 */
package com.lorrafen.lifecycle.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity callbacks that hand every lifecycle callback to one method, onActivityEvent.
 */
public abstract class BaseActivityCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Only the activity is passed, not which callback fired; a subclass that needs the kind of
     * event has to read it from the activity itself.
     */
    public abstract void onActivityEvent(Activity activity);

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        onActivityEvent(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        onActivityEvent(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onActivityEvent(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        onActivityEvent(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        onActivityEvent(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Unlike ActivityTracker, which ignores this callback, saving instance state counts as an
        // event here.
        onActivityEvent(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        onActivityEvent(activity);
    }
}
