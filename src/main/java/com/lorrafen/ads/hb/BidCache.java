package com.lorrafen.ads.hb;

import android.content.Context;
import android.os.SystemClock;

import com.lorrafen.ads.AdFormat;
import com.lorrafen.ads.TimestampWrapper;
import com.lorrafen.ads.util.ObservableHashMap;
import com.lorrafen.utils.AppInfo;

import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.TimeUnit;

import static com.lorrafen.ads.AdsLog.logDebug;
import static com.lorrafen.ads.AdsLog.logError;
import static com.lorrafen.ads.AdsLog.logVerbose;
import static com.lorrafen.ads.LogCategory.SDK;

/**
 * Keeps at most one bid per AdFormat. A bid is handed out once and dropped if it is older than ten
 * minutes.
 */
public abstract class BidCache<T> {

    protected final boolean debugMode;
    protected final CompositeDisposable disposables;
    private ObservableHashMap<AdFormat, TimestampWrapper<T>> bids;
    protected Context context;

    public BidCache(Context context) {
        this.context = context;
        this.debugMode = AppInfo.isDebug(context);
        this.bids = new ObservableHashMap<>();
        this.disposables = new CompositeDisposable();
    }

    /**
     * Start initialization for header-bidding related logic.
     */
    protected abstract void initialize();

    public String getName() {
        return "";
    }

    /**
     * Starts listening for cache updates and triggers request for a new bids
     * if there's no bid for some {@link AdFormat}.
     */
    protected void observeCacheChanges() {
        logVerbose(SDK, "%s HB. reset bid cache observable", getName());
        disposables.clear();
        // The timer branch is what drives requestBids, so cache changes lead to a new bid request.
        // onCacheChanged only logs.
        disposables.add(bids.observeChanges()
                .debounce(1, TimeUnit.SECONDS)
                .doOnNext(this::onCacheChanged)
                .delay(1, TimeUnit.SECONDS)
                .doOnNext(this::onTimerTick)
                .doOnError(this::onCacheError)
                .subscribe()
        );
    }

    /**
     * Requests header-bidding data and updates local cache of the provider.
     */
    protected abstract void requestBids();

    private void onCacheChanged(Integer upd) throws Exception {
        logVerbose(SDK, "%s HB. Cache has changed", getName());
    }

    private void onTimerTick(Integer integer) throws Exception {
        requestBids();
    }

    private void onCacheError(Throwable throwable) throws Exception {
        logError(SDK, String.format("%s B. Error on MapChange observable", getName()), throwable);
    }

    /**
     * Returns cached bid {@code T} for the {@code adType} or {@code null} if absent or expired.
     *
     * @param adType - adType to load bid for
     * @return cached value of a bid or {@code null} if absent or expired
     */
    public T getBid(AdFormat adType) {
        // The bid is removed on read, so every caller gets a fresh bid or null, and the same bid
        // is never reused.
        TimestampWrapper<T> timeBid = bids.remove(adType);
        if (timeBid == null) {
            // A miss starts a request, but this call still returns null. The bid arrives for a
            // later call.
            requestBids();
            return null;
        }
        // createdAt must be on the elapsedRealtime clock, which keeps counting during sleep and
        // ignores wall-clock changes.
        long timeElapsed = SystemClock.elapsedRealtime() - timeBid.getCreatedAt();
        // 600000 ms is 10 minutes. An older entry has already been removed above, so it is simply
        // discarded.
        if (timeElapsed < 600000L) {
            return timeBid.getInstance();
        }

        return null;
    }

    /**
     * Adds bid to the cache. Doesn't check for empty or null strings.
     *
     * @param adFormat - format of ad to cache bid for
     * @param bid      - value to cache
     */
    protected void cacheBid(AdFormat adFormat, T bid) {
        logDebug(SDK, "%s HB. New %s bid in cache: %s", getName(), adFormat, bid);
        // This replaces any bid already cached for the format.
        bids.put(adFormat, new TimestampWrapper<>(bid));
    }

    /**
     * Called when a provider is disabled, so nothing cached earlier can be handed out afterwards.
     */
    protected void clearCache() {
        disposables.clear();
        bids.clear();
    }

    /**
     * Checks if cache doesn't have bid for {@link AdFormat}
     *
     * @param forAdFormat - format of ad to check
     * @return {@code true} if there's no cached bid for the format
     */
    protected boolean hasRoomFor(AdFormat forAdFormat) {
        if (bids.containsKey(forAdFormat)) {
            logVerbose(SDK, "%s HB. %s bid cache is full", getName(), forAdFormat);
            return false;
        }

        return true;
    }

}
