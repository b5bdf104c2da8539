package com.bravotra.android.bridge;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.bravotra.android.core.BrowserActivity;
import com.bravotra.android.core.SdkUtils;
import com.bravotra.android.core.analytics.ActivityInitializer;
import com.bravotra.android.core.location.LocationService;

/**
 * Bridge implementation for the ad JS adapter ("MFXSystem"): what the ad page asks of the device
 * and the app.
 */
public class SystemJsBridge {
    private final Context context;

    public SystemJsBridge(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getUserAgent() {
        return ActivityInitializer.getUserAgent(context);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getAppIdentifier() {
        return SdkUtils.getAppPackageName(context);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isNetworkAvailable() {
        return SdkUtils.isNetworkAvailable(context);
    }

    /** The last known location as JSON, "{}" without one. */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getLocation() {
        try {
            return LocationService.getInstance().getLocationData(context).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** The location fixes gathered since the last call, as a JSON array. */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getLocations() {
        LocationService service = LocationService.getInstance();
        String all = service.getBufferedLocations().toString();
        service.clearBuffer();
        return all;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void openUrl(String url, String key) {
        BrowserActivity.openUrl(context, url, key);
    }
}
