/*
 * Caches the device advertising ID and a do-not-track flag in static fields backed by the default
 * SharedPreferences, and refreshes them from Google Play services through reflection on a
 * background AsyncTask. The first getInstance call builds the singleton, which loads the stored
 * values and immediately starts a fetch with no callback. When a fetch finishes, handleResult
 * persists the result through saveAdvertisingId and notifies any callback. requestAdvertisingId
 * either answers from the static cache or starts a new fetch. The class also reads and writes
 * three reporting preferences kept in the same preference file.
 */
package com.bravotra.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bravotra.android.core.javascriptengine.JsEngine;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class AdvertisingIdHelper {

    /**
     * The cached values are static, so every caller sees what the last load or fetch wrote.
     */
    private static AdvertisingIdHelper instance = null;
    private static String advertisingId;
    private static Boolean doNotTrack = true;
    private static String packageName = "";
    private static String deviceIdKey = "AndroidDeviceId";
    private static String doNotTrackKey = "DoNotTrackInSP";
    private static String lastUpdatedKey = "LastUpdated";
    private static String reportEventGroupsKey = "prefReportEventGroups1";
    private static String reportCrashEventsKey = "prefReportCrashEvents";
    private static String reportDmpEventsKey = "prefReportDMPEvents1";

    public static AdvertisingIdHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AdvertisingIdHelper(context);
        }
        return instance;
    }

    private AdvertisingIdHelper (Context context) {
        packageName = context.getPackageName();
        this.loadPreferences(context);
    }

    private void loadPreferences(Context context) {
        // Load previous values if exist
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing keys give an empty ID and do-not-track true, which is what a fresh install
        // reports until the first fetch completes.
        String deviceIdFromSharedPreferences = prefs.getString(deviceIdKey, "");
        boolean doNotTrackFromSharedPreferences = prefs.getBoolean(doNotTrackKey, true);

        advertisingId = deviceIdFromSharedPreferences;
        doNotTrack = doNotTrackFromSharedPreferences;

        (new AdIdFetchTask(context, null)).execute();
    }

    /**
     * Called synchronously on the caller's thread for cached answers, and from onPostExecute on
     * the main thread after a fetch.
     */
    public interface AdIdCallback {
        void onAdIdReceived(String advertisingId, boolean doNotTrack);
    }

    public void requestAdvertisingId(Context context, boolean refreshRequired, AdIdCallback callback) {
        if (!refreshRequired && (advertisingId != null)) {
            if (callback != null) {
                callback.onAdIdReceived(advertisingId, doNotTrack);
            }
            return;
        }
        // A refresh ignores the cache and answers only after the background fetch finishes.
        if (refreshRequired) {
            (new AdIdFetchTask(context, callback)).execute();
            return;
        }
        // Reached only without refresh while advertisingId is null; the stored values are reread
        // and returned synchronously.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceIdFromSharedPreferences = prefs.getString(deviceIdKey, "");
        boolean doNotTrackFromSharedPreferences = prefs.getBoolean(doNotTrackKey, true);
        advertisingId = deviceIdFromSharedPreferences;
        doNotTrack = doNotTrackFromSharedPreferences;
        if (callback != null) {
            callback.onAdIdReceived(advertisingId, doNotTrack);
        }
    }

    /**
     * Updates the static cache, then writes the ID, the flag and the current time in milliseconds
     * inside the JsEngine lock; apply() commits to disk asynchronously.
     */
    private void saveAdvertisingId (Context context, String id, boolean doNotTrack) {
        advertisingId = id;
        this.doNotTrack = doNotTrack;
        JsEngine.lock();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(deviceIdKey, id);
        editor.putBoolean(doNotTrackKey, doNotTrack);
        editor.putLong(lastUpdatedKey, System.currentTimeMillis());
        editor.apply();
        JsEngine.unlock();
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public boolean isDoNotTrack() {
        return doNotTrack;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Reads a JSON array of strings stored under one key, defaulting to "[]"; on a JSONException
     * the entries added before the failure are returned, possibly none.
     */
    public Set<String> getReportEventGroups(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> reportEventGroups = new HashSet<>();
        String reportEventGroupsStr = prefs.getString(reportEventGroupsKey, "[]");
        try {
            JSONArray jsonArray = new JSONArray(reportEventGroupsStr);
            int len = jsonArray.length();
            for (int i = 0; i < len; i++){
                reportEventGroups.add(jsonArray.getString(i));
            }
        } catch (JSONException ignored) {
        }
        return reportEventGroups;
    }

    /**
     * For a set {"a","b"} the stored string is ["a","b"], in the set's iteration order.
     */
    public void setReportEventGroups(Context context, Set<String> reportEventGroups) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        JSONArray jsonArray = new JSONArray(reportEventGroups);
        String jsonArrayString = jsonArray.toString();
        editor.putString(reportEventGroupsKey, jsonArrayString);
        editor.apply();
    }

    public void setReportCrashEvents(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(reportCrashEventsKey, value);
        editor.apply();
    }

    public boolean isReportCrashEvents(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(reportCrashEventsKey, false);
    }

    public void setReportDmpEvents(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as 2 for enabled and 1 for disabled rather than as a boolean.
        editor.putInt(reportDmpEventsKey, value ? 2: 1);
        editor.apply();
    }

    public boolean isReportDmpEvents(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only an explicit 1 disables: an absent key reads as 0 and, like 2, returns true.
        return prefs.getInt(reportDmpEventsKey, 0) != 1;
    }

    private class AdIdFetchTask extends AsyncTask<Void, Void, String> {
        Context context;
        AdIdCallback callback;

        AdIdFetchTask (Context context, AdIdCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... args) {
            return fetchAdId();
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected String fetchAdId() {
            String advertisingId = "";
            try {

                // Looked up by name at run time; if the Play services class is absent the failure
                // lands in the Throwable catch.
                Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                Method m = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
                Object o = m.invoke(null, context);

                String infoText = o.toString();

                // Drops the first character of the info's toString and splits on '}', taking piece
                // 0 as the ID and testing piece 1 against "true"; "{abc}true" gives ID "abc" with
                // limited tracking on, and "{abc}false" gives the same ID with it off.
                String idPart = infoText.substring(1).split("\\}")[0];
                boolean didNotTrack = infoText.substring(1).split("\\}")[1].equals("true");

                // With limited tracking the ID stays "", which handleResult treats as opted out.
                if (didNotTrack) {
                    Logger.logWarning("BravotraSDK", "dbg: ### Querying info.. ###");
                } else {
                    if (idPart == null || idPart.length() <= 0) {
                        Logger.logWarning("BravotraSDK", "dbg: ### Querying info.... ###");
                    } else {
                        Logger.logWarning("BravotraSDK", "dbg: ### Querying info... ###");
                    }
                    advertisingId = idPart;
                }
            } catch (Throwable t) {
                // A null info object, fewer than two pieces after the split, or any other failure
                // returns "", which is also counted as opted out.
                Logger.logWarning("BravotraSDK", "dbg: ### Read info ###");
                if (t.getMessage() != null) {
                    Logger.logDebug("BravotraSDK", "google play throwable " + t.getMessage());
                } else {
                    Logger.logDebug("BravotraSDK", "google play throwable");
                }
                return "";

            }

            return advertisingId;
        }

        /**
         * Null or empty means opted out; the result is persisted either way, so a failed fetch
         * replaces a stored ID with "" and do-not-track true.
         */
        protected void handleResult(String adId) {
            boolean optedOut = adId == null || adId.isEmpty();
            if (optedOut) {
                Logger.logWarning("BravotraSDK", "dbg: ### Got info.. ###");
            } else {
                Logger.logWarning("BravotraSDK", "dbg: ### Got info... ###");
            }
            AdvertisingIdHelper.this.saveAdvertisingId(context, adId, optedOut);
            if (callback != null) {
                callback.onAdIdReceived(adId, optedOut);
            }
        }
    }

}
