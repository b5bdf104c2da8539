/*
 * Periodically sends one ad_count event holding nine per-format totals (requests, loaded and
 * failed for banner, interstitial and rewarded) read from EventStorage, then zeroes those totals.
 * While enabled, start() runs an IO-scheduler interval that reports every flushInterval seconds
 * plus a listener that reports when a session starts; stop() clears both. A separate visibility
 * subscription, kept outside compositeDisposable so stop() leaves it running, restarts reporting
 * on foreground and on background stops it and flushes once. setConfig swaps the configuration and
 * restarts only when it differs.
 */
package com.lorrafen.ads.analytics;

import static com.lorrafen.ads.LogCategory.SDK;

import com.lorrafen.ads.AdFormat;
import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.analytics.config.EventAggregatorConfig;
import com.lorrafen.ads.events.EventStorage;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.lifecycle.session.Session;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Report aggregated events to Analytics.
 * Depending on configuration it can be sent every X time.
 */
public class AggregatedEventReporter {
    private final AnalyticsHub analytics;
    private final EventStorage counters;
    private final LifecycleManager lifecycle;

    /**
     * Starts at the defaults and is replaced only through setConfig.
     */
    private EventAggregatorConfig config;

    /**
     * Created once by startLifecycleMonitoring and never cleared by stop().
     */
    private Disposable monitorDisposable;
    /**
     * Holds the interval and session-start subscriptions; its size doubles as the started flag
     * read by hasPendingFlush and stop.
     */
    private final CompositeDisposable compositeDisposable;

    public AggregatedEventReporter(EventStorage eventStorage, AnalyticsHub singleAnalytic, LifecycleManager lifecycle) {
        this.analytics = singleAnalytic;
        this.counters = eventStorage;
        this.lifecycle = lifecycle;

        config = EventAggregatorConfig.defaults();
        compositeDisposable = new CompositeDisposable();

        // Starts at once with the defaults; if they are disabled, nothing, not even lifecycle
        // monitoring, begins until an enabled config arrives.
        start();
    }

    public void setConfig(EventAggregatorConfig config) {
        // An equal config returns early, so repeated identical updates do not reset the flush
        // timer.
        if (this.config.equals(config)) {
            return;
        }

        AdsLog.logVerbose(SDK, "Event Aggregator configuration update");

        this.config = config;

        // stop before start keeps a single interval running; start adds without checking, so
        // skipping stop would leave the old timer beside the new one.
        stop();
        start();
    }

    private void start() {
        // A disabled config starts nothing; the foreground branch of any existing monitoring also
        // checks isEnabled, so reporting stays off.
        if (!config.isEnabled()) {
            AdsLog.logVerbose(SDK, "Event Aggregator disable via config");
            return;
        }

        // Guarded internally, so repeated start calls create just one visibility subscription.
        startLifecycleMonitoring();

        AdsLog.logVerbose(SDK, "Event Aggregator start with interval = " + config.getFlushInterval());

        // interval's first tick comes one full period after start, e.g. flushInterval 60 gives
        // reports at 60 s, 120 s, 180 s, never at once.
        compositeDisposable.add(
                Observable
                        .interval(config.getFlushInterval(), TimeUnit.SECONDS, Schedulers.io())
                        .map(this::getCounters)
                        .doOnNext(this::reportCounters)
                        .subscribe()
        );

        // Also reports whenever a session enters STARTED; errors on the session stream are logged.
        compositeDisposable.add(
                lifecycle
                        .getSessionTracker().observeSessions()
                        .filter(AggregatedEventReporter::isSessionStarted)
                        .doOnNext(this::onSessionStarted)
                        .doOnError(AggregatedEventReporter::logStartError)

                        .subscribe()
        );
    }

    /**
     * Ignores the tick number and returns the shared storage for reportCounters.
     */
    private EventStorage getCounters(Long interval) throws Exception {
        return counters;
    }

    private static boolean isSessionStarted(Session session) throws Exception {
        return session.getState() == Session.STARTED;
    }

    private void onSessionStarted(Session session) throws Exception {
        reportCounters(counters);
    }

    private static void logStartError(Throwable error) throws Exception {
        AdsLog.logError(SDK, "Error on Event Aggregator start", error);
    }

    private void startLifecycleMonitoring() {
        // Returns while a live subscription exists; a disposed one is replaced.
        if (monitorDisposable != null && !monitorDisposable.isDisposed()) {
            return;
        }

        AdsLog.logDebug(SDK, "Event Aggregator start lifecycle monitoring");
        monitorDisposable = lifecycle
                .observeCurrentVisibility()
                .skip(1L) // the current state replays at once; start() is already running in it
                .doOnNext(this::onLifecycleEvent)
                .subscribe();
    }

    /**
     * Runs for every visibility change after the first.
     */
    private void onLifecycleEvent(Integer state) throws Exception {
        switch (state) {
            case LifecycleManager.APP_FOREGROUND:
                // hasPendingFlush is true while start()'s subscriptions are held, so a foreground
                // without a preceding background does not add a duplicate timer.
                if (config.isEnabled() && !hasPendingFlush()) {
                    start();
                }
                break;

            case LifecycleManager.APP_BACKGROUND:
                // Timer and session listener stop before the flush, so this background report is
                // the last until the next foreground.
                stop();

                if (config.isEnabled()) {
                    AdsLog.logVerbose(SDK, "Flushing aggregated events");
                    reportCounters(counters);
                }

                break;
        }
    }

    /**
     * True while start()'s interval and session subscriptions are held; false after stop() or when
     * start returned early.
     */
    private boolean hasPendingFlush() {
        return compositeDisposable.size() > 0;
    }

    /**
     * clear disposes the subscriptions yet keeps the container usable, so a later start can add to
     * it again; the size check only keeps the log from firing when nothing ran.
     */
    private void stop() {
        if (compositeDisposable.size() > 0) {
            compositeDisposable.clear();

            AdsLog.logVerbose(SDK, "Event Aggregator dispose");
        }
    }

    /**
     * Builds the event from the current nine counts, sends it, then zeroes those same nine keys,
     * so each count is reported once. synchronized keeps the interval, session and background
     * paths from interleaving their read, send and reset. Single.just receives an event already
     * built on the calling thread. If sending or resetting throws, doOnError logs it and later
     * steps are skipped, e.g. a failed send leaves the counts in place for the next report.
     */
    private synchronized void reportCounters(final EventStorage counters) {
        Single.just(AnalyticsEvent
                .create(AdEvent.ad_count)
                // Banner
                .put(EventParam.banner_request, counters.getAdEventCount(AdFormat.BANNER.name, "<ad_name>_counter_requests"))
                .put(EventParam.banner_loaded, counters.getAdEventCount(AdFormat.BANNER.name, "<ad_name>_counter_loaded"))
                .put(EventParam.banner_failed, counters.getAdEventCount(AdFormat.BANNER.name, "<ad_name>_counter_failed"))
                // Inter
                .put(EventParam.inter_request, counters.getAdEventCount(AdFormat.INTERSTITIAL.name, "<ad_name>_counter_requests"))
                .put(EventParam.inter_loaded, counters.getAdEventCount(AdFormat.INTERSTITIAL.name, "<ad_name>_counter_loaded"))
                .put(EventParam.inter_failed, counters.getAdEventCount(AdFormat.INTERSTITIAL.name, "<ad_name>_counter_failed"))
                // Rewarded
                .put(EventParam.rewarded_request, counters.getAdEventCount(AdFormat.REWARDED.name, "<ad_name>_counter_requests"))
                .put(EventParam.rewarded_loaded, counters.getAdEventCount(AdFormat.REWARDED.name, "<ad_name>_counter_loaded"))
                .put(EventParam.rewarded_failed, counters.getAdEventCount(AdFormat.REWARDED.name, "<ad_name>_counter_failed"))
                .build())
                .doOnSuccess(AggregatedEventReporter::logSending)
                .doOnSuccess(this::sendEvent)
                .doOnSuccess(event -> clearCounters(counters, event))
                .doOnSuccess(AggregatedEventReporter::logErased)
                .doOnError(AggregatedEventReporter::logSendError)
                .subscribe();
    }

    private static void logSending(AnalyticsEvent event) throws Exception {
        AdsLog.logDebug(SDK, "Sending aggregated event " + AdEvent.ad_count + " " + describe(event));
    }

    private void sendEvent(AnalyticsEvent event) throws Exception {
        event.send(analytics);
    }

    /**
     * Resets exactly the nine keys reportCounters reads, format by format.
     */
    private static void clearCounters(EventStorage counters, AnalyticsEvent event) throws Exception {
        // Banner
        counters.resetAdEvent(AdFormat.BANNER.name, "<ad_name>_counter_requests");
        counters.resetAdEvent(AdFormat.BANNER.name, "<ad_name>_counter_loaded");
        counters.resetAdEvent(AdFormat.BANNER.name, "<ad_name>_counter_failed");
        // Inter
        counters.resetAdEvent(AdFormat.INTERSTITIAL.name, "<ad_name>_counter_requests");
        counters.resetAdEvent(AdFormat.INTERSTITIAL.name, "<ad_name>_counter_loaded");
        counters.resetAdEvent(AdFormat.INTERSTITIAL.name, "<ad_name>_counter_failed");
        // Rewarded
        counters.resetAdEvent(AdFormat.REWARDED.name, "<ad_name>_counter_requests");
        counters.resetAdEvent(AdFormat.REWARDED.name, "<ad_name>_counter_loaded");
        counters.resetAdEvent(AdFormat.REWARDED.name, "<ad_name>_counter_failed");
    }

    private static void logErased(AnalyticsEvent event) throws Exception {
        AdsLog.logDebug(SDK, "Erased aggregated event " + AdEvent.ad_count + " data");
    }

    private static void logSendError(Throwable error) throws Exception {
        AdsLog.logError(SDK, "Error on aggregated event " + AdEvent.ad_count, error);
    }

    /**
     * Produces the debug summary, e.g. B{3,2,1} I{0,0,0} R{5,4,1} for banner, interstitial and
     * rewarded request, loaded and failed values read back from the event data.
     */
    private static String describe(AnalyticsEvent event) {
        return String.format(Locale.US, "B{%s,%s,%s} I{%s,%s,%s} R{%s,%s,%s}",
                event.getData().getString(EventParam.banner_request.name()),
                event.getData().getString(EventParam.banner_loaded.name()),
                event.getData().getString(EventParam.banner_failed.name()),
                event.getData().getString(EventParam.inter_request.name()),
                event.getData().getString(EventParam.inter_loaded.name()),
                event.getData().getString(EventParam.inter_failed.name()),
                event.getData().getString(EventParam.rewarded_request.name()),
                event.getData().getString(EventParam.rewarded_loaded.name()),
                event.getData().getString(EventParam.rewarded_failed.name()));
    }
}
