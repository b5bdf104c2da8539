/*
 * Persists ad counters and related state as a single process-wide BasePrefs instance. A counter
 * key is built from a template: the event name must contain a placeholder such as "<ad_name>",
 * which is replaced by the ad format, and the int under that key is raised by one on each
 * increment. The same file also holds longs for install time and accumulated app time and a
 * one-shot background-event flag. AnalyticsEvent objects are stored as JSON under caller-chosen
 * tags and deleted when loaded.
 */
package com.lorrafen.ads.events;

import android.content.Context;
import android.text.TextUtils;

import com.f2prateek.rx.preferences2.RxSharedPreferences;
import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.LogCategory;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.analytics.event.EventAdapter;
import com.lorrafen.prefs.BasePrefs;
import com.lorrafen.rx.Optional;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

/**
 * Holds event counters, install time, app time and saved events, all in the
 * "com.lorrafen.ads.SETTINGS" preferences file.
 */
public class EventStorage extends BasePrefs {

    /**
     * Volatile so the double-checked locking in getInstance never exposes a partly constructed
     * object to another thread.
     */
    private static volatile EventStorage instance;

    /**
     * Returns null until getInstance has been called at least once.
     */
    public static EventStorage peekInstance() {
        return instance;
    }

    /**
     * Only the first call uses its context to create the instance; later calls return the existing
     * one and ignore the argument.
     */
    public static EventStorage getInstance(Context context) {
        if (instance == null) {
            synchronized (EventStorage.class) {
                if (instance == null) {
                    instance = new EventStorage(context);
                }
            }
        }

        return instance;
    }

    /**
     * Created lazily by getGson on first save or load.
     */
    private Gson gson;

    private EventStorage(Context context) {
        super(context);
    }

    /**
     * Exposes BasePrefs' reactive wrapper, which reads and writes the same preferences file as
     * this class.
     */
    public RxSharedPreferences getTracker() {
        return rxPrefs;
    }

    public boolean hasKey(String key) {
        return prefs.contains(key);
    }

    private long getInstallTime() {
        return getLong("new_install_time", 0L);
    }

    public void setInstallTime(long time) {
        putLong("new_install_time", time);
    }

    /**
     * Separates "never stored" from a stored value, since getInstallTime returns 0 in both cases.
     */
    public boolean isInstallTimeUnset() {
        return !prefs.contains("new_install_time");
    }

    // True if an install time is stored and no more than the given duration has passed since it
    public boolean isInstalledWithin(long duration, TimeUnit unit) {
        // A stored 0 or a missing key counts as not installed; for example, an install 3 days ago
        // with duration 7 and unit DAYS gives 3 days ≤ 7 days, so the result is true.
        final long installTime = getInstallTime();
        return installTime != 0L && System.currentTimeMillis() - installTime <= unit.toMillis(duration);
    }

    public long getTotalAppTime() {
        return getLong("total_app_time", 0L);
    }

    public void addTotalAppTime(long time) {
        // Read-add-write on the stored long, where a missing key counts as 0.
        putLong("total_app_time", getTotalAppTime() + time);
    }

    /**
     * Uses the fixed "<ad_name>" placeholder; for example, adFormat "banner" and event
     * "<ad_name>_click" read key "banner_click".
     */
    public int getAdEventCount(String adFormat, String event) {
        return getEventCountByTemplate(adFormat, "<ad_name>", event);
    }

    /**
     * An event without the placeholder maps to "UNKNOWN_KEY", so that shared counter is
     * incremented instead of being skipped.
     */
    public void incrementByTemplate(String adFormat, String appNameResolver, String event) {
        final String key = buildEventKey(adFormat, appNameResolver, event);
        incrementEvent(key);
    }

    public void incrementEvent(String event) {
        // A null or empty name is ignored, so nothing is written.
        if (TextUtils.isEmpty(event)) {
            return;
        }

        // A missing key reads as 0, so the first increment stores 1.
        final int newCount = getEventCount(event) + 1;
        putInt(event, newCount);

        AdsLog.logDebug(LogCategory.EVENTS, "Increment " + event + " to " + newCount);
    }

    public int getEventCountByTemplate(String adFormat, String appNameResolver, String event) {

        final String key = buildEventKey(adFormat, appNameResolver, event);
        return getEventCount(key);
    }

    public int getEventCount(String event) {
        if (TextUtils.isEmpty(event)) {
            // -1 marks a null or empty name, distinct from 0, which means the counter was never
            // incremented.
            return -1;
        }

        return getInt(event, 0);
    }

    public void resetAdEvent(String adFormat, String event) {
        resetEventByTemplate(adFormat, "<ad_name>", event);
    }

    public void resetEventByTemplate(String adFormat, String appNameResolver, String event) {

        final String key = buildEventKey(adFormat, appNameResolver, event);
        // commit() writes synchronously, and once the key is removed a later read returns 0 again.
        prefs.edit().remove(key).commit();
    }

    /**
     * Returns the sentinel "UNKNOWN_KEY" and logs an error when the event is empty or lacks the
     * template text.
     */
    private String buildEventKey(String adFormat, String appNameResolverTemplate, String event) {

        if (TextUtils.isEmpty(event)) {
            AdsLog.logError(LogCategory.EVENTS, "Event key cannot be null");
            return "UNKNOWN_KEY";
        }

        if (!event.contains(appNameResolverTemplate)) {
            AdsLog.logError(LogCategory.EVENTS, "Wrong event key. Should contain " + appNameResolverTemplate);
            return "UNKNOWN_KEY";
        }

        // String.replace substitutes every occurrence, so "<ad_name>_<ad_name>" with "banner"
        // gives "banner_banner".
        return event.replace(appNameResolverTemplate, adFormat);
    }

    @Override
    protected String prefsName() {
        return "com.lorrafen.ads.SETTINGS";
    }

    public boolean consumeHasBackgroundEvent() {
        // An absent key counts as true, and the key is removed on each call; so after
        // setHasBackgroundEvent(false), the first call returns false and the next returns true.
        final boolean result = !hasKey("has_background_event") || getBoolean("has_background_event", false);
        removeKey("has_background_event");
        return result;
    }

    public void setHasBackgroundEvent(boolean value) {
        prefs.edit().putBoolean("has_background_event", value).commit();
    }

    public void saveEvent(String tag, AnalyticsEvent event) {
        // Serializes through the EventAdapter-backed Gson and overwrites any earlier value under
        // the same tag.
        prefs.edit().putString(tag, getGson().toJson(event)).commit();
    }

    public void removeKey(String tag) {
        prefs.edit().remove(tag).commit();
    }

    public Optional<AnalyticsEvent> loadEvent(String tag) {
        // A missing tag gives a null string, which Gson turns into a null event; that null is
        // wrapped, and the tag is removed in every case, so a second load finds nothing.
        final String st = prefs.getString(tag, null);
        final AnalyticsEvent event = getGson().fromJson(st, AnalyticsEvent.class);
        removeKey(tag);
        return new Optional<>(event);
    }

    private Gson getGson() {
        if (gson == null) {
            final EventAdapter eventAdapter = new EventAdapter();
            gson = new GsonBuilder()
                    .registerTypeAdapter(AnalyticsEvent.class, eventAdapter)
                    .registerTypeAdapter(AnalyticsEvent.class, eventAdapter)
                    .create();
        }
        return gson;
    }
}
