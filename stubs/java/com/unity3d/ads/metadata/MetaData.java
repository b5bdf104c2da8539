/*
 * Stand-in for Unity Ads metadata (com.unity3d.ads.metadata.MetaData of
 * com.unity3d.ads:unity-ads), which no registry here serves. Values set take effect on commit,
 * kept in the app's shared preferences as Unity keeps its metadata.
 */
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class MetaData {

    private final Context context;
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public synchronized void commit() {
        SharedPreferences.Editor editor = context.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        editor.apply();
    }
}
