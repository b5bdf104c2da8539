package com.belveren.drum.pad.machine.beat.mcgrath;

import android.content.Context;

/**
 * Called by SplashActivity once the consent flow has been set up. Nothing in the tree (no caller,
 * comment, resource or file beside it) says which tasks run here, so it starts none; the start-up
 * work of the app runs from the Application and the SDK initializer.
 */
public final class Launcher {

    private Launcher() {
    }

    public static void startTasks(Context context) {
    }
}
