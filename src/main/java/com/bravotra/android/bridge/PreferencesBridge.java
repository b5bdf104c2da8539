/*
 * Lets script store, read and delete typed values in the persistent PreferenceStore, fetching the
 * store anew on every call from the context held here. For each type, create and update perform
 * the same put, and delete uses a store method chosen per type. Reads fall back to a fixed
 * default, so a missing key cannot be told apart from one holding that default.
 */
package com.bravotra.android.bridge;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.bravotra.android.core.PreferenceStore;
import com.bravotra.android.core.SdkUtils;

/**
 * Bridge implementation for MF Controller Ad JS adapter.
 * Implements API for PreferenceStore usage from JS engine.
 */

public class PreferencesBridge {
    /**
     * Used only to obtain the PreferenceStore and, in readString, to read asset files.
     */
    private Context context;

    public PreferencesBridge(Context context) {
        this.context = context;
    }

    /**
     * Like updateString, this overwrites any value already stored under the key.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void createString(String key, String value) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        prefStore.putString(key, value);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void updateString(String key, String value) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        prefStore.putString(key, value);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void deleteString(String key) {
        // String values are removed through removeKey.
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        prefStore.removeKey(key);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String readString(String key) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);

        // A missing key reads as an empty string.
        String value = prefStore.getString(key,"");

        // tag.html and player.html are taken from the asset files when available
        if (key.equalsIgnoreCase("tag.html") || key.equalsIgnoreCase("player.html")) {
            String lValue = SdkUtils.readAssetFile(context, key.toLowerCase());
            if (lValue != null) {
                value = lValue;
            }
        }

        return value;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void createDouble(String key, double value) {
        // Both createDouble and updateDouble go through putDouble, so creating an existing key
        // replaces its value.
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        prefStore.putDouble(key, value);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void updateDouble(String key, double value) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        prefStore.putDouble(key, value);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void deleteDouble(String key) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        // Double values are removed through eraseKey, not the removeKey used for strings.
        prefStore.eraseKey(key);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public double readDouble(String key) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        // A missing key reads as 0.0.
        return prefStore.getDouble(key, 0.0D);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void createInt(String key, int value) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        prefStore.putInt(key, value);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void updateInt(String key, int value) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        prefStore.putInt(key, value);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void deleteInt(String key) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        // Int values are removed through dropKey.
        prefStore.dropKey(key);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public int readInt(String key) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        // A missing key reads as 0.
        return prefStore.getInt(key, 0);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void createLong(String key, long value) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        prefStore.putLong(key, value);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void updateLong(String key, long value) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        prefStore.putLong(key, value);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void deleteLong(String key) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        // Long values are removed through deleteKey.
        prefStore.deleteKey(key);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public long readLong(String key) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        // A missing key reads as 0L.
        return prefStore.getLong(key, 0L);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void createBool(String key, boolean value) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        prefStore.putBoolean(key, value);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void updateBool(String key, boolean value) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        prefStore.putBoolean(key, value);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void deleteBool(String key) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        // Boolean values are removed through forgetKey.
        prefStore.forgetKey(key);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean readBool(String key) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        // A missing key reads as false, the same as a stored false.
        return prefStore.getBoolean(key, false);
    }
}
