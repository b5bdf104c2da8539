package com.belveren.drum.pad.machine.beat.mcgrath;

import android.app.Activity;

/**
 * Called only by OperaActivity.onCreate, in this order: the music-stream volume is saved in
 * OperaActivity.volume, then f(activity), a(activity), Facebook AudienceNetworkAds.initialize,
 * then c(activity). OperaActivity is declared but nothing in the app starts it, it has no layout
 * and never finishes itself. Nothing in the tree (no other caller, comment, resource, or code that
 * reads what these would leave behind) says what the three steps do, so they do nothing here.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /** First step, right after the volume is saved. Its job is not known. */
    public static void f(Activity activity) {
    }

    /** Second step, before the Audience Network starts. Its job is not known. */
    public static void a(Activity activity) {
    }

    /** Last step, after the Audience Network has started. Its job is not known. */
    public static void c(Activity activity) {
    }
}
