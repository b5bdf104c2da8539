package com.lorrafen.utils;

import android.app.Activity;

public final class MarketUtils {

    private MarketUtils() {
    }

    /**
     * Opens the app's own store page.
     */
    public static void openStore(Activity activity) {
        AppInfo.openStore(activity, "market://details?id=" + activity.getPackageName());
    }
}
