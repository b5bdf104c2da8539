/*
 * Base for preference stores. A subclass supplies the file name, and the constructor opens that
 * private SharedPreferences file and wraps it in RxSharedPreferences. Writes use apply and so
 * return before reaching disk, while clear uses commit and waits. The get, put and remove helpers
 * pass keys through key(), whereas the observe methods use the raw key.
 */
package com.lorrafen.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.f2prateek.rx.preferences2.RxSharedPreferences;

import io.reactivex.Observable;

public abstract class BasePrefs {
    protected final Context context;
    protected final SharedPreferences prefs;
    protected final RxSharedPreferences rxPrefs;

    /**
     * prefsName runs inside this constructor, before subclass fields are set, so an override must
     * not depend on them.
     */
    protected BasePrefs(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(prefsName(), Context.MODE_PRIVATE);
        this.rxPrefs = RxSharedPreferences.create(prefs);
    }

    protected abstract String prefsName();

    /**
     * Identity mapping by default; an override affects the get, put and remove helpers but not
     * observeString, observeInt or direct prefs edits in subclasses.
     */
    protected String key(String key) { return key; }

    /**
     * A missing key emits the empty string, which is why consumers filter out empty values.
     */
    protected Observable<String> observeString(String key) {
        return rxPrefs.getString(key, "").asObservable();
    }

    protected Observable<Integer> observeInt(String key, int defaultValue) {
        return rxPrefs.getInteger(key, defaultValue).asObservable();
    }

    protected void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key(key), value);
        editor.apply();
    }

    protected void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key(key), value);
        editor.apply();
    }

    protected void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key(key), value);
        editor.apply();
    }

    protected void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key(key), value);
        editor.apply();
    }

    protected void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key(key));
        editor.apply();
    }

    protected String getString(String key, String defaultValue) {
        return prefs.getString(key(key), defaultValue);
    }

    protected int getInt(String key, int defaultValue) {
        return prefs.getInt(key(key), defaultValue);
    }

    protected long getLong(String key, long defaultValue) {
        return prefs.getLong(key(key), defaultValue);
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key(key), defaultValue);
    }

    public void clear() {
        prefs.edit().clear().commit();
    }
}
