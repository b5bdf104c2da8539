package com.belveren.drum.pad.machine.beat.mcgrath;

import android.app.Activity;

/**
 * Called by OperaActivity (a declared activity nothing in the app starts) under the names f, a
 * and c. Nothing in the tree says what they do, so they do nothing.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    public static void f(Activity activity) {
    }

    public static void a(Activity activity) {
    }

    public static void c(Activity activity) {
    }
}
