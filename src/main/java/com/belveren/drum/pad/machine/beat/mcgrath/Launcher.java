package com.belveren.drum.pad.machine.beat.mcgrath;

import android.content.Context;

import com.belveren.drum.pad.machine.beat.rating.RatingHelper;

/**
 * Called only by SplashActivity.onCreate, with the application context, right after the consent
 * flow has been set going and inside the "onCreate - Splash act" performance trace. The tasks are
 * the app's rating prompt, the one part nothing else starts: RatingHelper's config is refreshed in
 * the background (when due), and the prompt (started with FLAG_ACTIVITY_NEW_TASK, as from this
 * application context) is shown once when the config last fetched switches it on.
 */
public final class Launcher {

    private Launcher() {
    }

    public static void startTasks(Context context) {
        RatingHelper.loadRemoteConfig(context);
        if (RatingHelper.isRatingEnabled(context)) {
            RatingHelper.showRatingIfNeeded(context);
        }
    }
}
