package com.bravotra.android.core.analytics;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebSettings;

import com.bravotra.android.core.AdvertisingIdHelper;

/**
 * First-use set-up of the SDK from an activity or a context: the application context, the web
 * views' user agent, the advertising id fetch.
 */
public class ActivityInitializer {
    private static Context appContext;
    private static String userAgent;

    public static void initialize(Activity activity) {
        init(activity);
    }

    /** Runs once per process; later calls do nothing. */
    public static synchronized void init(Context context) {
        if (appContext != null) {
            return;
        }
        appContext = context.getApplicationContext();
        getUserAgent(appContext);
        AdvertisingIdHelper.getInstance(appContext);
    }

    /** The user agent of the system web view, else the JVM's http.agent, else "". */
    public static synchronized String getUserAgent(Context context) {
        if (userAgent == null) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Throwable t) {
                userAgent = System.getProperty("http.agent");
            }
            if (userAgent == null) {
                userAgent = "";
            }
        }
        return userAgent;
    }

    /**
     * The app's domain from its package name, the first two parts reversed:
     * "com.example.game" gives "example.com". A one-part name is returned as it is.
     */
    public static String getTopLevelDomain(Context context) {
        String[] parts = context.getPackageName().split("\\.");
        if (parts.length < 2) {
            return context.getPackageName();
        }
        return parts[1] + "." + parts[0];
    }
}
