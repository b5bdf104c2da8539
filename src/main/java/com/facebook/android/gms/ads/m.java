package com.facebook.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * In-house helper the screens call under this name: loadAds(Activity) at the start of nearly every
 * screen's onCreate, and small typed preferences that RatingHelper keeps (whether its rating
 * prompt was shown, when its remote config is next due, the config it fetched).
 */
public final class m {

    private static final String PREFS_NAME = "m";

    private m() {
    }

    /**
     * Called from onCreate of MainActivityDPM, PadsActivity, PopupMessage, the beat-school screens,
     * PresetPopup, MissingBeatschoolPopup, SubscriptionIntroActivity and SimpleSettingsActivity,
     * before the screen sets its content. Nothing in the tree says which ads it loads or where it
     * shows them (the app's banners, interstitials and rewarded videos run through the SDK's
     * AdsManager and DubstepClubPreset), so this loads nothing.
     */
    public static void loadAds(Activity activity) {
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
