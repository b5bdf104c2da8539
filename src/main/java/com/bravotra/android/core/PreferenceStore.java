/*
 * Stores key-value settings in the private SharedPreferences file "MFX_Storage" through a lazily
 * created singleton. Every key is lowercased on both write and read, so keys differing only in
 * case share one entry. Most accessors run between JsEngine.lock() and JsEngine.unlock().
 * Higher-level store methods gather advertising ID, SDK, ad space, location and GDPR values from
 * other helpers and write them as strings under fixed keys. buildQueryString turns a parameter map
 * into a URL query string.
 */
package com.bravotra.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.bravotra.android.core.analytics.ActivityInitializer;
import com.bravotra.android.core.consent.GdprConsent;
import com.bravotra.android.core.consent.GdprConsentStore;
import com.bravotra.android.core.javascriptengine.JsEngine;
import com.bravotra.android.core.location.LocationService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PreferenceStore {
    /**
     * prefs is filled by the first getInstance call that finds it null; the Contexts passed in
     * later calls are not used for it.
     */
    private static PreferenceStore instance = null;
    private SharedPreferences prefs;

    private PreferenceStore() {
    }

    public static PreferenceStore getInstance(Context ctx) {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        if (instance.prefs == null) {
            instance.prefs = ctx.getSharedPreferences("MFX_Storage",Context.MODE_PRIVATE);
        }

        return instance;
    }

    /**
     * Because of the lowercasing, putString("Rt", v) and getString("rt", d) address the same
     * entry.
     */
    public void putString(String key, String value) {
        JsEngine.lock();
        if (instance != null && instance.prefs != null) {
            prefs.edit().putString(key.toLowerCase(), value).apply();
        }
        JsEngine.unlock();
    }

    public String getString(String key, String defaultValue) {
        String value = defaultValue;
        if (instance != null && instance.prefs != null) {
            JsEngine.lock();
            try {
                // The finally block releases the JsEngine lock even if the stored value is not a
                // String and getString throws.
                value = prefs.getString(key.toLowerCase(), defaultValue);
            } finally {
                JsEngine.unlock();
            }
        }
        return value;
    }

    /**
     * Removes the key without taking the JsEngine lock; deleteKey, removeKey, eraseKey and dropKey
     * do the same removal inside the lock.
     */
    public void forgetKey(String key) {
        if (instance != null && instance.prefs != null) {
            prefs.edit().remove(key.toLowerCase()).apply();
        }
    }

    public void deleteKey(String key) {
        JsEngine.lock();
        if (instance != null && instance.prefs != null) {
            prefs.edit().remove(key.toLowerCase()).apply();
        }
        JsEngine.unlock();
    }

    public void removeKey(String key) {
        JsEngine.lock();
        if (instance != null && instance.prefs != null) {
            prefs.edit().remove(key.toLowerCase()).apply();
        }
        JsEngine.unlock();
    }

    public void eraseKey(String key) {
        JsEngine.lock();
        if (instance != null && instance.prefs != null) {
            prefs.edit().remove(key.toLowerCase()).apply();
        }
        JsEngine.unlock();
    }

    public void dropKey(String key) {
        JsEngine.lock();
        if (instance != null && instance.prefs != null) {
            prefs.edit().remove(key.toLowerCase()).apply();
        }
        JsEngine.unlock();
    }

    public int getInt(String key, int defaultValue) {
        int value = defaultValue;
        if (instance != null && instance.prefs != null) {
            JsEngine.lock();
            try {
                // If the key holds a String, getInt throws ClassCastException and the fallback
                // parses it: a stored "42" yields 42, while "abc" or "" leaves the default.
                value = prefs.getInt(key.toLowerCase(), defaultValue);

            }
            catch (ClassCastException e) {
                // the value may have been stored as a string
                try {
                    String strValue = prefs.getString(key.toLowerCase(), "");
                    if (strValue != null && strValue.length() > 0) {
                        try {
                            value = Integer.valueOf(strValue);
                        } catch (NumberFormatException ex) {
                        }
                    }
                } catch (ClassCastException ex) {

                }
            }
            JsEngine.unlock();
        }
        return value;
    }

    public void putInt(String key, int value) {
        JsEngine.lock();
        if (instance != null && instance.prefs != null) {
            prefs.edit().putInt(key.toLowerCase(), value).apply();
        }
        JsEngine.unlock();
    }

    public long getLong(String key, long defaultValue) {
        long value = defaultValue;
        if (instance != null && instance.prefs != null) {
            JsEngine.lock();
            value = prefs.getLong(key.toLowerCase(), defaultValue);
            JsEngine.unlock();
        }
        return value;
    }

    public void putLong(String key, long value) {
        JsEngine.lock();
        if (instance != null && instance.prefs != null) {
            prefs.edit().putLong(key.toLowerCase(), value).apply();
        }
        JsEngine.unlock();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        boolean value = defaultValue;
        if (instance != null && instance.prefs != null) {
            JsEngine.lock();
            value = prefs.getBoolean(key.toLowerCase(), defaultValue);
            JsEngine.unlock();
        }
        return value;
    }

    public void putBoolean(String key, boolean value) {
        JsEngine.lock();
        if (instance != null && instance.prefs != null) {
            prefs.edit().putBoolean(key.toLowerCase(), value).apply();
        }
        JsEngine.unlock();
    }

    /**
     * Doubles are kept as floats, so precision is lost: putDouble(k, 0.1) reads back as
     * 0.10000000149011612.
     */
    public double getDouble(String key, double defaultValue) {
        double value = defaultValue;
        if (instance != null && instance.prefs != null) {
            JsEngine.lock();
            value = prefs.getFloat(key.toLowerCase(), (float) defaultValue);
            JsEngine.unlock();
        }
        return value;
    }

    public void putDouble(String key, double value) {
        JsEngine.lock();
        if (instance != null && instance.prefs != null) {
            prefs.edit().putFloat(key.toLowerCase(), (float) value).apply();
        }
        JsEngine.unlock();
    }

    /**
     * Writes the ad request parameters as strings. The ID and flag come from the
     * AdvertisingIdHelper cache, so until its fetch completes they are the stored values (on a
     * fresh install, "" and "1").
     */
    public void storeAdRequestParams(Context context, String ver) {
        String deviceId = AdvertisingIdHelper.getInstance(context).getAdvertisingId();
        String dnt = AdvertisingIdHelper.getInstance(context).isDoNotTrack() ? "1" : "0";

        this.putString("o_andadvid", deviceId);
        this.putString("dev_dnt", dnt);
        this.putString("c_mraid", "2");
        this.putString("rt", "android_app");
        this.putString("sub_bundle_id", SdkUtils.getAppPackageName(context));
        this.putString("c_customevents", "1");

        // For ver "7" the stored value is "4.0.8_7".
        String sdkVersionString = "4.0.8_" + ver;
        this.putString("v", sdkVersionString);
        this.putString("r_resp", "json");

        String topLevelDomain = ActivityInitializer.getTopLevelDomain(context);
        this.putString("u", topLevelDomain);

        // The flag is only ever set to "1" here; without the permissions, an earlier value is left
        // in place.
        if (SdkUtils.hasNetworkPermissions(context)) {
            this.putString("f_audience_reporting_enabled", "1");
        }
    }

    /**
     * Width and height become decimal strings, so 320 and 50 are stored as "320" and "50".
     */
    public void storeAdspaceSize(int width, int height, String adspace_type ) {
        this.putString("adspace_width", "" + width);
        this.putString("adspace_height", "" + height);
        this.putString("s", adspace_type);
    }

    //backwards compatible
    public void storeAdspaceInfo(int width, int height, String adspace_type) {
        storeAdspaceSize(width, height, adspace_type);
    }

    public void storeLocation(Context context) {
        double customLat = this.getDouble("adapter_latitude", 0f);
        double customLon = this.getDouble("adapter_longitude", 0f);
        // Adapter coordinates win only when both are non-zero; latitude 0 with longitude 10 falls
        // back to the device location. Values are formatted with six decimals and a dot, so 51.5
        // becomes "51.500000".
        if (customLat != 0f && customLon != 0f) {
            this.putString("latitude", String.format(Locale.US, "%f", customLat));
            this.putString("longitude", String.format(Locale.US, "%f", customLon));
        } else {
            try {
                Location location = LocationService.getInstance().getLastLocation(context);
                if (location != null) {
                    this.putString("latitude", "" + String.format(Locale.US, "%f", location.getLatitude()));
                    this.putString("longitude", "" + String.format(Locale.US, "%f", location.getLongitude()));
                } else {
                    // Without a known location, old coordinates are removed; if the lookup throws,
                    // the existing keys are left untouched.
                    this.removeKey("latitude");
                    this.removeKey("longitude");
                }
            }
            catch (Throwable throwable) {
            }
        }
    }

    /**
     * Does nothing when the flag is null. Otherwise the consent string is stored first. A flag of
     * "1" then runs the vendor check for 311, ignoring its exceptions, and writes gdpr "1". A flag
     * of "0" or "Nil" (any case) clears stored consent and writes gdpr "0", while gdpr_consent
     * keeps the string written before the clear. Any other flag value leaves the gdpr key as it
     * was.
     */
    public void storeGdprConsent(Context context) {

        String gdpr = GdprConsentStore.getGdprFlag(context);
        if (gdpr != null) {
            GdprConsent gdprConsent = new GdprConsent(context);
            this.putString("gdpr_consent", gdprConsent.toString());
            if(gdpr.equalsIgnoreCase("1")) {                                                       // if subject to GDPR
                try {
                    gdprConsent.checkVendorConsent(311);
                } catch (Exception e) {
                }
                this.putString("gdpr", "1");
            }
            if (gdpr.equalsIgnoreCase("0") || gdpr.equalsIgnoreCase("Nil")) {
                GdprConsentStore.clearConsent(context);
                this.putString("gdpr", "0");
            }
        }
    }

    /**
     * Given a map containing a collection of parameters, return a formatted query string.
     *
     * @param paramsMap Map containing parameter name-value pairs
     *
     * @return Percent-encoded query string
     */
    public static String buildQueryString(HashMap<String, String> paramsMap) {
        List<String> params = new ArrayList<String>();

        // Iteration follows HashMap order, so parameter order is not fixed. Only values are
        // percent-encoded and keys go in as given, so {"s":"a b"} gives "s=a+b".
        for (String key : paramsMap.keySet()) {
            String value = paramsMap.get(key);
            if (value == null) { // Don't send nulls!
                continue;
            }

            try {
                value = URLEncoder.encode(value, "UTF-8");
                params.add(String.format("%s=%s", key, value));
            }
            catch (UnsupportedEncodingException e) {
                // Couldn't encode value
            }
        }

        StringBuffer sb = new StringBuffer();
        for (String pair : params) {
            sb.append(pair + "&");
        }

        // Strips the trailing '&'; an empty map or all-null values give "".
        String result = sb.toString();
        if (result.length() >= 1) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

}
