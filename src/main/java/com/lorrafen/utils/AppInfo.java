/*
 * Reads facts about the installed package (version name and code, debuggable flag, label) and
 * keeps a random per-install id in its own prefs. It guesses from telephony and locale country
 * codes whether the device is in the EEA or the UK, opens store pages and links through
 * ACTION_VIEW intents, and clears cache or user data. Package lookups go through getPackageInfo,
 * which turns a missing package into null, so the version getters return an empty string instead
 * of throwing.
 */
package com.lorrafen.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Facts about the installed app and small app-level actions (store, links, clearing data).
 */
public final class AppInfo {

    private static final String PREFS_NAME = "com.lorrafen.utils.APP_INFO";
    private static final String LORRAFEN_ID_KEY = "lorrafen_id";

    /**
     * EU member states, the other EEA states and the United Kingdom, as ISO 3166 country codes.
     */
    private static final Set<String> EU_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB"));

    private AppInfo() {
    }

    public static String getAppVersionName(Context context) {
        final PackageInfo info = getPackageInfo(context);
        // The result is an empty string both when the package cannot be read and when the manifest
        // sets no versionName.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getAppVersionCode(Context context) {
        final PackageInfo info = getPackageInfo(context);
        if (info == null) {
            return "";
        }
        // From API 28 the long version code is used, which also carries versionCodeMajor; older
        // releases fall back to the int field.
        return String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
    }

    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * An id of this installation, made once and kept in prefs.
     */
    public static synchronized String getLorrafenId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The method is synchronized so that two first calls cannot each create and store a
        // different id. apply writes to disk later, but the prefs already hold the new value in
        // memory for the next read.
        String id = prefs.getString(LORRAFEN_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(LORRAFEN_ID_KEY, id).apply();
        }
        return id;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens a market:// link in the store app, or on the store's web site when no store app
     * takes it.
     */
    public static void openStore(Activity activity, String marketUrl) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        } catch (ActivityNotFoundException e) {
            openUrl(activity, marketUrl.replaceFirst("^market://", "https://play.google.com/store/apps/"));
        }
    }

    public static void openUrl(Activity activity, String url) {
        try {
            // When no app handles the URL, nothing opens and the caller is not told.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Decided by the SIM country, then the network country, then the locale's country.
     */
    public static boolean isEuRegion(Context context) {
        String country = null;
        final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            country = telephony.getSimCountryIso();
            if (StringUtils.isEmpty(country)) {
                country = telephony.getNetworkCountryIso();
            }
        }
        if (StringUtils.isEmpty(country)) {
            // With no SIM or network country, as on a device without a SIM, the locale decides; an
            // empty locale country gives false.
            country = Locale.getDefault().getCountry();
        }
        // Telephony returns lowercase codes such as "de". Uppercasing with Locale.US gives "DE"
        // for the set lookup and avoids locale-specific case rules.
        return country != null && EU_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }

    public static void clearCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    /**
     * Clears all of the app's data; the system ends the app's process.
     */
    public static void clearData(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // The boolean result of the clear request is not checked.
            activityManager.clearApplicationUserData();
        }
    }

    private static void deleteContents(File dir) {
        // listFiles returns null for a missing directory or on an I/O error, which ends the walk
        // without deleting anything.
        final File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // A subdirectory is emptied first because File.delete fails on a non-empty
                // directory. The cache directory itself is kept, and failed deletes are ignored.
                deleteContents(file);
            }
            file.delete();
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
