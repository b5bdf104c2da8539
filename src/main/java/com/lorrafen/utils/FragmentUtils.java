/*
 * Helpers that check an activity's state and its support fragment manager around showing or
 * removing fragments. The two Single helpers run their check only when subscribed, so each
 * subscription reads the state at that moment.
 */
package com.lorrafen.utils;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import io.reactivex.Single;

public final class FragmentUtils {

    private FragmentUtils() {
    }

    public static boolean isActivityDead(Activity activity) {
        // A null activity counts as dead, so callers need no separate null check.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static boolean hasFragment(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    public static void removeFragment(FragmentActivity activity, String tag) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        final Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            // commitAllowingStateLoss lets the removal go ahead after the activity's state is
            // saved, where commit would throw; the removal may then be missing when that state is
            // restored.
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * True while the activity is at least started, so fragments can be shown on it.
     */
    public static Single<Boolean> observeActive(FragmentActivity activity) {
        return Single.fromCallable(() -> !isActivityDead(activity)
                && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));
    }

    /**
     * True when no fragment with the tag is attached, pending transactions included.
     */
    public static Single<Boolean> observeFragmentAbsent(FragmentActivity activity, String tag) {
        return Single.fromCallable(() -> {
            final FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // Runs any commits that are still queued, so a fragment added by a commit that has not
            // run yet is found by tag. The call must be made on the main thread.
            fragmentManager.executePendingTransactions();
            return fragmentManager.findFragmentByTag(tag) == null;
        });
    }
}
