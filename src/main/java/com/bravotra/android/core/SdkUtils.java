/*
 * Static helpers shared across the SDK: a built-in fallback publication config parsed from an
 * embedded JSON string, permission and connectivity checks, and CPM extraction from ad responses
 * with case-tolerant key lookup. They also provide JSON getters that return defaults instead of
 * throwing, asset reading gated by a preference, crash forwarding to a class found by reflection,
 * and readable Volley error messages. No state is kept beyond the constant config string. Methods
 * that catch exceptions return a neutral value such as null, false or "" in place of throwing.
 */
package com.bravotra.android.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkUtils {
    private static String defaultConfigJson = "  {\n" +
            "    \"_id\": \"5d513eb32d888c14fe7570fd\",\n" +
            "    \"invh\": \"YOUR_INVENTORY_HASH\",\n" +
            "    \"publisher_id\": 0,\n" +
            "    \"device\": \"android\",\n" +
            "    \"app_identifier\": \"com.bravotra.mfxsdkcore.MFXTester\",\n" +
            "    \"createdAt\": \"2019-08-12T10:25:55.609Z\",\n" +
            "    \"updatedAt\": \"2019-08-12T10:25:55.609Z\",\n" +
            "    \"sdk\": {\n" +
            "      \"platform\": \"\",\n" +
            "      \"version\": \"\"\n" +
            "    },\n" +
            "    \"waterfall\": {\n" +
            "      \"interstitial\": [\n" +
            "        \n" +
            "      ],\n" +
            "      \"banner\": [\n" +
            "        \"html\"\n" +
            "      ]\n" +
            "    },\n" +
            "    \"features\": {\n" +
            "      \"enableMoat\": true,\n" +
            "      \"reporting\": false,\n" +
            "      \"monitoring\": false,\n" +
            "      \"backgroundColor\": \"#ffffff\",\n" +
            "      \"override\": false,\n" +
            "      \"openInExternal\": true\n" +
            "    },\n" +
            "    \"videoSettings\": {\n" +
            "      \"muted\": false,\n" +
            "      \"skip\": true,\n" +
            "      \"skipAfter\": null,\n" +
            "      \"skipIfDurationIsGreater\": null,\n" +
            "      \"minDuration\": null,\n" +
            "      \"maxDuration\": null\n" +
            "    },\n" +
            "    \"override\": null,\n" +
            "    \"glispa\": {\n" +
            "      \"pub_id\": null,\n" +
            "      \"placement\": null\n" +
            "    },\n" +
            "    \"kill\": false\n" +
            "  },\n";

    /**
     * Parses a new JSONObject on every call, so callers may modify the result; returns null if
     * parsing fails.
     */
    public static JSONObject getBuiltInPublication() {
        try {
            return new JSONObject(defaultConfigJson);
        } catch (JSONException e) {

            return null;
        }
    }

    /**
     * True only when both Wi-Fi permissions are granted and at least one of the coarse or fine
     * location permissions is also granted; any exception while checking gives false.
     */
    public static boolean hasNetworkPermissions(Context context) {
        try {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                    androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                return androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Exception ex) {
            Logger.logDebug("hasPermissions", "error checking for permissions");
        }
        return false;
    }


    public static String getAppPackageName(Context context) {
        String packageName = "";
        try {
            packageName = context.getPackageName();
        } catch (Throwable t) {
            Logger.logDebug("BravotraSDK", "bundle error");
        }
        return packageName;
    }

    /**
     * Tries four places in order and returns the first value that is zero or greater: top-level
     * cpm, then ad.request.cpmPrice, then ad.headers.X-Pricing-CPM, then top-level
     * headers.X-Pricing-CPM. optDouble turns numeric strings into numbers, and -1 marks a missing
     * or unparsable value, so a negative price such as -2 is skipped like a missing one. Returns
     * null when the response is null or no place yields a price.
     */
    public static Double getCpm(JSONObject jsonResponse) {
        if (jsonResponse == null) {
            return null;
        }

        String key = resolveKey(jsonResponse, "cpm");
        double cpm = jsonResponse.optDouble(key, -1);
        if (cpm >= 0) { //case 1 (best case) "cpm":52.96
            return cpm;
        }

        JSONObject adObj = jsonResponse.optJSONObject(resolveKey(jsonResponse, "ad"));
        JSONObject requestObj = (adObj != null) ? (adObj.optJSONObject(resolveKey(adObj, "request"))) : null;
        if (requestObj != null) { //case 2 - best-case alternative "ad":{"request":{"cpmPrice":"0.5"
            cpm = requestObj.optDouble(resolveKey(requestObj, "cpmPrice"), -1);
            if (cpm >= 0) {
                return cpm;
            }
        }


        JSONObject headerObj = (adObj != null) ? (adObj.optJSONObject(resolveKey(adObj, "headers"))) : null;
        if (headerObj != null) { //case 3 - mid-case "ad":{"headers":{"X-Pricing-CPM":"3"
            cpm = headerObj.optDouble(resolveKey(headerObj, "X-Pricing-CPM"), -1);
            if (cpm >= 0) {
                return cpm;
            }
        }

        headerObj = jsonResponse.optJSONObject(resolveKey(jsonResponse, "headers")); //case 4 - alternate mid-case "headers":{"X-Pricing-CPM":"0.07
        cpm = (headerObj != null) ? headerObj.optDouble(resolveKey(headerObj, "X-Pricing-CPM"), -1) : -1;
        if (cpm >= 0) {
            return cpm;
        }

        return null;
    }

    /**
     * Tries the exact key, then all lower case, then all upper case, so "X-Pricing-CPM" matches a
     * stored "x-pricing-cpm". If none exists the original key is returned, so a mixed form such as
     * "Cpm" for "cpm" is not found and the optional getters fall back to their defaults.
     */
    public static String resolveKey(JSONObject jsonObject, String key) {
        if (jsonObject.has(key))
            return key;

        String s = key.toLowerCase();
        if (jsonObject.has(s))
            return s;

        s = key.toUpperCase();
        if (jsonObject.has(s))
            return s;

        return key;
    }

    /**
     * Each of these getters returns a fixed default instead of throwing when the key is missing or its
     * value cannot be converted: "", null, null, 0 or false.
     */
    public static String getString(JSONObject object,String key) {
        String value = "";

        try {
            value = object.getString(key);
        } catch (JSONException e) {

        }

        return value;
    }

    public static JSONObject getJsonObject(JSONObject object,String key) {
        JSONObject value = null;

        try {
            value = object.getJSONObject(key);
        } catch (JSONException e) {

        }

        return value;
    }

    public static JSONArray getArraySafe(JSONObject object,String key) {
        JSONArray value = null;

        try {
            value = object.getJSONArray(key);
        } catch (JSONException e) {

        }

        return value;
    }

    public static int getInt(JSONObject object,String key) {
        int value = 0;

        try {
            value = object.getInt(key);
        } catch (JSONException e) {

        }

        return value;
    }

    public static boolean getBoolean(JSONObject object,String key) {
        boolean value = false;

        try {
            value = object.getBoolean(key);
        } catch (JSONException e) {

        }

        return value;
    }

    /**
     * Checks Wi-Fi first, then mobile, and returns true if either is connected or connecting. A
     * null Context or ConnectivityManager gives false, and a null mobile NetworkInfo raises an
     * exception that the catch turns into false.
     */
    public static boolean isNetworkAvailable(Context context) {

            // CHECK IF CONTEXT IS NOT NULL
            if (context == null) {

                return false;
            }

            try {

                // CHECK CONNECTIVITY STATUS
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {

                    return false;
                }

                NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (wifiNetwork != null && wifiNetwork.isConnectedOrConnecting()) {

                    return true;
                }

                if (mobileNetwork.isConnectedOrConnecting()) {

                    return true;
                }

            } catch (Exception e) {

            }

            return false;

    }

    /**
     * Returns null unless the ReadLocalJS preference is true (stored lowercased by
     * PreferenceStore). Otherwise it reads the named asset as UTF-8, and any IOException,
     * including a missing file, also yields null.
     */
    public static String readAssetFile(Context context, String filename) {
        PreferenceStore ps = PreferenceStore.getInstance(context);
        boolean readJs = ps.getBoolean("ReadLocalJS", false);
        if (!readJs) {
            return null;
        }

        AssetManager assetManager = context.getAssets();
        InputStream ims = null;
        try {
            ims = assetManager.open(filename, AssetManager.ACCESS_BUFFER);
            String s = readStream(ims);
            ims.close();
            return s;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Copies the stream into a String in 1024-char chunks decoded as UTF-8; a null stream gives
     * "", and read errors propagate to the caller.
     */
    private static String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        Reader reader = null;


        reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

        int n;
        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }

        return writer.toString();
    }

    /**
     * Finds the class by name at run time and invokes the named static method with a null receiver
     * and the crash data. If the class or method is absent or the call throws, the exception is
     * swallowed and nothing happens.
     */
    public static void reportBannerCrash(Context context, String crashData) {
        try {
            String className = "com.bravotra.android" + "." + "BravotraSDK";

            Class<?> productClass = Class.forName(className);
            Method method = productClass.getMethod("ReportBannerCrash", new Class<?>[]{String.class});
            method.invoke(null, new Object[]{
                    crashData});
        } catch (Exception ex) {

        }
    }

    /**
     * Same reflective forwarding as reportBannerCrash, with its own method name.
     */
    public static void reportInterstitialCrash(Context context, String crashData) {
        try {
            String className = "com.bravotra.android" + "." + "BravotraSDK";

            Class<?> productClass = Class.forName(className);
            Method method = productClass.getMethod("ReportInterstitialCrash", new Class<?>[]{String.class});

            method.invoke(null, new Object[]{
                    crashData});
        } catch (Exception ex) {

        }
    }

    /**
     * Same reflective forwarding as reportBannerCrash, with its own method name.
     */
    public static void reportNativeCrash(Context context, String crashData) {
        try {
            String className = "com.bravotra.android" + "." + "BravotraSDK";

            Class<?> productClass = Class.forName(className);
            Method method = productClass.getMethod("ReportBativeCrash", new Class<?>[]{String.class});

            method.invoke(null, new Object[]{
                    crashData});
        } catch (Exception ex) {

        }
    }

    /**
     * Matches on the exact class name through Class.toString(), which prefixes "class ", so only
     * those three Volley types themselves are recognised and subclasses fall through. A response
     * with status code 0 is reported as a format problem; anything else returns getMessage(),
     * which may be null.
     */
    public static String describeVolleyError(VolleyError error) {
        String errorMessage;
        if (error == null) {
            errorMessage = "Unknown volley error(1)";
        } else {


            String className = error.getClass().toString();
            if (className.equalsIgnoreCase("class com.android.volley.NoConnectionError"))
                errorMessage = "There seems to be a problem with your internet connection";
            else if (className.equalsIgnoreCase("class com.android.volley.TimeoutError"))
                errorMessage = "Request timed out";
            else if (className.equalsIgnoreCase("class com.android.volley.ParseError"))
                errorMessage = "Error parsing response";
            else if (error.networkResponse != null && error.networkResponse.statusCode == 0) {
                errorMessage = "Bad response format";
            } else {
                errorMessage = error.getMessage();
            }

        }
        return errorMessage;

    }
}
