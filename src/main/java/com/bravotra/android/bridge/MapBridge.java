/*
 * Keeps a string-to-string map in memory for the lifetime of this bridge object. setItem replaces
 * any earlier value for a key, and getItem returns null for keys never set.
 */
package com.bravotra.android.bridge;

import android.webkit.JavascriptInterface;

import java.util.HashMap;

/**
 * Bridge implementation for maintaining map object for JS engine.
 */
public class MapBridge {
    private HashMap<String, String> items = new HashMap<>();

    public MapBridge() {
        super();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setItem(String key, String value) {
        items.put(key, value);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getItem(String key) {
        if (items != null) {
            return items.get(key);
        }

        return null;
    }

}
