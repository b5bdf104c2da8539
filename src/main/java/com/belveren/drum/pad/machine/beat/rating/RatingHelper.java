/*
 * Drives a one-time rating prompt and the remote switch for it. loadRemoteConfig runs on a
 * background thread and, at most once per throttle interval, downloads text with fetchText and
 * stores it under local_placement. isRatingEnabled later reads that stored JSON.
 * showRatingIfNeeded launches VikkiActivity once, guarded by the stored is_show flag.
 * openStorePage is called from that activity to open this app's store listing, and dpToPx is a
 * sizing helper the activity uses for its icon.
 */
package com.belveren.drum.pad.machine.beat.rating;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.android.gms.ads.m;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RatingHelper {
    /**
     * Multiplies by the display density factor; for example 50 dp at density 2.0 gives 100.0 px,
     * and callers that cast the float to int truncate any fraction.
     */
    public static float dpToPx(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    public static String fetchText(String url) {
        HttpURLConnection connection = null;
        try {
            // Only literal spaces are percent-encoded; every other character reaches the URL
            // constructor unchanged.
            String spacelessUrl = url.replace(" ", "%20");
            URL urlObject = new URL(spacelessUrl);
            connection = (HttpURLConnection) urlObject.openConnection();
            // Any status other than 200 skips reading and falls through to return null, as does an
            // IOException thrown while connecting or reading.
            if (connection.getResponseCode() == 200) {
                InputStream inputStream = connection.getInputStream();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"), 8);
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = reader.readLine() + "\n";

                    String builderString;
                    // The loop body is empty: the update clause appends each further line plus a
                    // newline, so the result always ends with a newline, e.g. lines "a" and "b"
                    // give "a\nb\n".
                    for (builderString = stringBuilder.append(line).toString(); (line = reader.readLine()) != null; builderString = stringBuilder.append(line + "\n").toString()) {
                    }

                    return builderString;
                } finally {
                    // Closing the stream here happens before the outer finally disconnects the
                    // connection.
                    inputStream.close();
                }
            }
        } catch (IOException ignored) {
        } finally {
            if (connection != null) {
                // Runs on the success, non-200 and exception paths alike once a connection object
                // exists.
                connection.disconnect();
            }
        }
        return null;
    }

    public static boolean showRatingIfNeeded(Context context) {
        // The flag is written before the launch, so later calls return false and the prompt starts
        // at most once while that stored value stays true.
        if (!m.getBoolean(context, "is_show")) {
            m.putBoolean(context, "is_show", true);
            Intent intent = new Intent(context, VikkiActivity.class);
            // Needed because the context passed in need not be an Activity, and starting an
            // activity from a non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * The switch of the rating config last fetched by loadRemoteConfig (a JSON object whose
     * "show_rating" is true); off while none has arrived.
     */
    public static boolean isRatingEnabled(Context context) {
        try {
            // Malformed stored text makes the JSONObject constructor throw, and the catch turns
            // that into false; a missing show_rating key also gives false.
            return new JSONObject(m.getString(context, "local_placement", "{}")).optBoolean("show_rating", false);
        } catch (JSONException e) {
            return false;
        }
    }

    public static void openStorePage(Context context) {
        String appPackageName = context.getPackageName();
        try {
            // The market scheme targets the store app; if no activity handles it, the catch
            // retries with the web listing URL for the same package.
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Returns at once; the check and download run on a new thread because network calls are not
     * allowed on Android's main thread.
     */
    public static void loadRemoteConfig(final Context context) {
        (new Thread(new Runnable() {

            @Override
            public void run() {
                long nextCheck = m.getLong(context, "time_load");
                // A stored time of 0 or one that has already passed lets the fetch proceed;
                // otherwise the thread ends without touching the network.
                if (nextCheck == 0L || nextCheck < System.currentTimeMillis()) {
                    // The next allowed time, 1,440,000 ms (24 minutes) from now, is saved before
                    // fetching, so a failed download also waits out the full interval.
                    nextCheck = System.currentTimeMillis() + 1440000L;
                    m.putLong(context, "time_load", nextCheck);
                    String result = RatingHelper.fetchText("http://config-server.example/api/get_config.php?a=" + context.getPackageName());
                    // A failed fetch leaves any previously stored config in place rather than
                    // clearing it.
                    if (result != null) {
                        m.putString(context, "local_placement", result);
                    }
                }

            }
        })).start();
    }
}
