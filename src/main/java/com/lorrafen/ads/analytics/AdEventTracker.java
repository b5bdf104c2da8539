/*
 * Base for per-format ad trackers: each ad callback bumps a stored counter in the shared
 * EventStorage and an in-memory per-session AtomicInteger. The per-session counters are zeroed
 * when the current lifecycle session finishes, while the stored counters named "_counter_" are the
 * ones AggregatedEventReporter later reads and resets. Two consent streams keep the
 * personalized-ads and LAT flags current so buildEvent can stamp them on every event it starts,
 * and impressions that carry data are pushed to subscribers of impressionStream.
 */
package com.lorrafen.ads.analytics;

import static com.lorrafen.ads.LogCategory.EVENTS;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.analytics.revenue.ImpressionDataProvider;
import com.lorrafen.ads.events.EventStorage;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.consent.analytics.ConsentParam;
import com.lorrafen.consent.ConsentManager;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.lifecycle.session.Session;
import com.mopub.network.ImpressionData;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base ad event tracker class.
 * Contains all analytic events related with all formats.
 */

public abstract class AdEventTracker implements ImpressionDataProvider {

    @Nullable
    protected final AnalyticsHub analytics;
    /**
     * Per-session counts, each bumped by its matching on* method and all zeroed together when the
     * current session finishes.
     */
    protected final AtomicInteger requests = new AtomicInteger(0);
    protected final AtomicInteger loaded = new AtomicInteger(0);
    protected final AtomicInteger impressions = new AtomicInteger(0);
    protected final AtomicInteger needed = new AtomicInteger(0);
    protected final AtomicInteger neededCached = new AtomicInteger(0);
    protected final AtomicInteger clicks = new AtomicInteger(0);
    private final EventStorage counters;
    /**
     * Consent flags stored as 1 (true), 0 (false) or -1 (not yet known, or the consent stream
     * failed).
     */
    private int personalizedAds;
    private int lat;
    private PublishSubject<ImpressionData> impressionSubject;

    protected AdEventTracker(@Nullable AnalyticsHub analytics) {
        this.analytics = analytics;
        this.counters = EventStorage.peekInstance();
        this.impressionSubject = PublishSubject.create();

        // switchMap follows only the newest session's state stream, so a finished older session
        // cannot trigger a reset once a new one has begun.
        LifecycleManager
                .observeCurrentSessions()
                .switchMap(Session::observeState)
                .filter(AdEventTracker::isSessionFinished)
                .doOnNext(this::onSessionReset)
                .subscribe();

        // startWith emits -1 before any consent value, so events built before consent resolves
        // carry -1 rather than the int default 0; onErrorReturnItem also falls back to -1.
        ConsentManager
                .observePersonalizedAdsAllowed()
                .map(AdEventTracker::personalizedToInt)
                .onErrorReturnItem(-1)
                .startWith(-1)
                .doOnNext(this::setPersonalizedAds)
                .subscribe();

        // Same mapping and -1 fallback for the limit-ad-tracking flag.
        ConsentManager.getInstance()
                .observeLatChanges()
                .map(AdEventTracker::latToInt)
                .onErrorReturnItem(-1)
                .startWith(-1)
                .doOnNext(this::setLat)
                .subscribe();
    }

    private static boolean isSessionFinished(Integer state) throws Exception {
        return state == Session.FINISHED;
    }

    private void onSessionReset(Integer state) throws Exception {
        resetSessionCounters();
    }

    private static Integer personalizedToInt(Boolean personal) throws Exception {
        return personal ? 1 : 0;
    }

    private void setPersonalizedAds(Integer personal) throws Exception {
        personalizedAds = personal;
    }

    private static Integer latToInt(Boolean lat) throws Exception {
        return lat ? 1 : 0;
    }

    private void setLat(Integer lat) throws Exception {
        this.lat = lat;
    }

    @Override
    public Observable<ImpressionData> impressionStream() {
        return impressionSubject;
    }

    protected long nowMillis() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Pairs with nowMillis: both read elapsedRealtime, which counts from boot and ignores
     * wall-clock changes; e.g. start 1000 and now 4500 give 3500 ms.
     */
    protected long elapsedSince(long start) {
        return SystemClock.elapsedRealtime() - start;
    }

    protected abstract String getAdName();

    public void onRequest() {
        sendCounter("<ad_name>_requests");
        sendCounter("<ad_name>_counter_requests");
        requests.incrementAndGet();
    }

    public void onLoaded() {
        sendCounter("<ad_name>_cached");
        sendCounter("<ad_name>_counter_loaded");
        loaded.incrementAndGet();
    }

    /**
     * Null data still counts the impression; only non-null data reaches impressionStream
     * subscribers.
     */
    public void onImpression(@Nullable ImpressionData impressionData) {
        if (impressionData != null) {
            impressionSubject.onNext(impressionData);
        }

        sendCounter("<ad_name>_impressions");
        impressions.incrementAndGet();
    }

    public void onNeeded() {
        sendCounter("<ad_name>_needed");
        needed.incrementAndGet();
    }

    public void onNeededCached() {
        sendCounter("<ad_name>_needed_cached");
        neededCached.incrementAndGet();
    }

    public void onClick() {
        sendCounter("<ad_name>_clicks");
        clicks.incrementAndGet();
    }

    public void onFailed(String reason) {
        sendCounter("<ad_name>_counter_failed");
    }

    /**
     * Hands the ad name, the "<ad_name>" token and the pattern to the shared EventStorage,
     * matching how AggregatedEventReporter reads counts back per format name.
     */
    private void sendCounter(final String pattern) {
        counters.incrementByTemplate(getAdName(), "<ad_name>", pattern);
    }

    /**
     * Reads the stored count for the same name and pattern and returns it as a decimal string,
     * e.g. 7 becomes "7".
     */
    protected String getCounter(String pattern) {
        return String.valueOf(counters.getEventCountByTemplate(getAdName(), "<ad_name>", pattern));
    }

    /**
     * Allow to reset session counters.
     */
    private void resetSessionCounters() {
        // Only the in-memory counters are zeroed here; the counts held in EventStorage are left as
        // they are.
        AdsLog.logDebug(EVENTS, "Reset per_session counters");
        requests.set(0);
        loaded.set(0);
        impressions.set(0);
        needed.set(0);
        neededCached.set(0);
        clicks.set(0);
    }

    /**
     * Every event built here starts with the current personalized_ads and lat values, so -1 shows
     * when consent had not resolved at build time.
     */
    protected AnalyticsEvent.Builder buildEvent(Object eventId) {
        return AnalyticsEvent
                .create(eventId)
                .put(EventParam.personalized_ads, personalizedAds)
                .put(ConsentParam.lat, lat);
    }
}
