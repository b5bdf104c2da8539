package com.belveren.drum.pad.machine.beat.mcgrath;

import android.content.Context;

/**
 * Called only by SplashActivity.onCreate, with the application context, right after the consent
 * flow has been set going and inside the "onCreate - Splash act" performance trace (so its time
 * counts towards the splash start). Nothing in the tree (no other caller, comment, resource, or
 * code that reads what it would leave behind) says which tasks it starts, so it starts none; the
 * start-up work the app is known to need runs from the Application and the SDK initializer.
 */
public final class Launcher {

    private Launcher() {
    }

    public static void startTasks(Context context) {
    }
}
