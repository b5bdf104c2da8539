/*
 * Lazily created singleton that fans analytics events out to registered trackers. Events go into
 * two replay buffers, primary and fallback, each keeping the last 50 items. A tracker registered
 * later still receives those buffered events and everything after them, delivered on the
 * computation scheduler. Primary events get the hub's shared extras merged into their data and
 * reach each tracker whose service they name, plus the crashlytics-log tracker. Fallback events
 * skip the extras and are routed by service name only.
 */
package com.lorrafen.analytics;

import android.os.Bundle;

import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.analytics.log.AnalyticsLog;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;

import java.util.Set;

public class AnalyticsHub implements AnalyticsTracker {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * hub.
     */
    private static volatile AnalyticsHub instance;

    private final ReplaySubject<AnalyticsEvent> primaryEvents = ReplaySubject.createWithSize(50);

    private final ReplaySubject<AnalyticsEvent> fallbackEvents = ReplaySubject.createWithSize(50);

    private final Bundle extras;

    public static AnalyticsHub getInstance() {
        if (instance == null) {
            synchronized (AnalyticsHub.class) {
                if (instance == null) {
                    instance = new AnalyticsHub();
                }
            }
        }

        return instance;
    }

    private AnalyticsHub() {
        extras = new Bundle();
        // Every primary event carries this entry until putExtra replaces its value.
        putExtra("nbo", "none");
    }

    @Override
    public void sendEvent(AnalyticsEvent event) {
        // Keeps the merge, log and onNext steps together per event, because a subject's onNext
        // must not be called concurrently.
        synchronized (primaryEvents) {
            // Mutates the caller's event data, and extras overwrite any keys of the same name
            // already in the event.
            event.getData().putAll(extras);
            AnalyticsLog.log("Register event %s", event);
            primaryEvents.onNext(event);
        }
    }

    @Override
    public void sendFallbackEvent(AnalyticsEvent event) {
        synchronized (fallbackEvents) {
            AnalyticsLog.log("Register event %s", event);
            fallbackEvents.onNext(event);
        }
    }

    public void registerModules(Set<AnalyticsTracker> modules) {
        for (AnalyticsTracker module : modules) {
            registerModule(module);
        }
    }

    /**
     * Registering the same tracker twice subscribes it twice, so it receives each event twice. An
     * exception thrown by the tracker is logged and ends that subscription, so the tracker stops
     * receiving events on that path.
     */
    public void registerModule(AnalyticsTracker tracker) {
        primaryEvents
                .observeOn(Schedulers.computation())
                .filter(event -> matchesModule(tracker, event))
                .doOnNext(tracker::sendEvent)
                .doOnError(AnalyticsHub::logTrackingError)
                .subscribe();
        fallbackEvents
                .observeOn(Schedulers.computation())
                .filter(event -> matchesFallbackModule(tracker, event))
                .doOnNext(tracker::sendFallbackEvent)
                .doOnError(AnalyticsHub::logSubscriptionError)
                .subscribe();
    }

    private static boolean matchesModule(AnalyticsTracker tracker, AnalyticsEvent event) throws Exception {
        // The crashlytics-log tracker receives every primary event, whatever services the event
        // names.
        return event.hasService(tracker.getName()) || AnalyticsService.CRASHLYTICS_LOG.equals(tracker.getName());
    }

    private static void logTrackingError(Throwable throwable) throws Exception {
        AnalyticsLog.logError(throwable.getMessage(), throwable);
    }

    private static boolean matchesFallbackModule(AnalyticsTracker tracker, AnalyticsEvent event) throws Exception {
        return event.hasService(tracker.getName());
    }

    private static void logSubscriptionError(Throwable throwable) throws Exception {
        AnalyticsLog.logError(throwable.getMessage(), throwable);
    }

    public void putExtra(String key, Object value) {
        // Values are stored as strings through String.valueOf, so null becomes "null". Changes
        // affect only events sent afterwards.
        extras.putString(key, String.valueOf(value));
    }

    @Override
    public String getName() {
        return "modules-analytics";
    }

}
