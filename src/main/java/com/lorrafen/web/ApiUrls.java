/*
 * Builds the HTTPS endpoints of the web API. The host comes from an app key derived from the
 * package name and from whether the app is a debug build.
 */
package com.lorrafen.web;

import android.content.Context;

import com.lorrafen.utils.AppInfo;

public class ApiUrls {

    public static String getGdprUrl(Context context) {
        return getBaseUrl(context) + "/api.php/gdpr";
    }

    /**
     * Returns the same URL as getGdprUrl.
     */
    public static String getGdprEndpoint(Context context) {
        return getBaseUrl(context) + "/api.php/gdpr";
    }

    public static String getApiUrl(Context context) {
        return getBaseUrl(context) + "/api.php";
    }

    private static String getBaseUrl(Context context) {
        return "https://" + getHost(context);
    }

    public static String getHost(Context context) {
        String appKey = getAppKey(context);
        if (AppInfo.isDebug(context)) {
            return "api-" + appKey + "-test-android.apps.example";
        } else {
            return "api-" + appKey + "-android.apps.example";
        }
    }

    /**
     * Matched by exact string equality on the running package name, so a package with any suffix
     * falls through to the default.
     */
    public static String getAppKey(Context context) {
        String packageName = context.getPackageName();
        switch (packageName) {
            case "com.europosit.pixelcoloring":
                return "colorbox";
            case "com.lorrafen.pixel.art.build":
                return "pixelartbuild";
            case "com.lorrafen.sudoku.android":
                return "sudoku";
            case "com.lorrafen.poly.art":
                return "polyart";
            case "com.lorrafen.jigsaw.puzzles":
                return "puzzles";
            case "com.lorrafen.chamy":
                return "chamy";
            case "com.belveren.drum.pad.machine.beat":
                return "dpm";
            case "com.lorrafen.differences":
                return "differences";
            case "com.lorrafen.make.music":
                return "groovepad";
            case "com.lorrafen.nonogram":
                return "nonogram";
            case "com.lorrafen.block.puzzle.games":
                return "blockudoku";
            // Any package name not listed above falls back to the "sample" key instead of failing.
            default:
                return "sample";
        }
    }
}
