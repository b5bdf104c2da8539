/*
 * Amazon header-bidding cache built on BidCache. initialize registers the Amazon SDK once and then
 * starts cache observation, and updateConfig switches between initialize and clearCache.
 * requestBids asks for banner and interstitial bids only for formats that have no cached bid, runs
 * at most one request at a time on the io scheduler, and caches the response's keyword string
 * under the format matched by slot UUID. getBidString hands out a cached bid and removes it from
 * the cache.
 */
package com.lorrafen.ads.hb.amazon;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.lorrafen.ads.AdFormat;
import com.lorrafen.ads.hb.BidCache;
import com.lorrafen.ads.hb.amazon.config.AmazonConfig;
import com.lorrafen.ads.util.DeviceUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import static com.lorrafen.ads.AdsLog.logDebug;
import static com.lorrafen.ads.AdsLog.logError;
import static com.lorrafen.ads.AdsLog.logVerbose;
import static com.lorrafen.ads.AdsLog.logWarning;
import static com.lorrafen.ads.LogCategory.SDK;

/**
 * Extends the raw BidCache type, so the inherited getBid returns Object and getBidString casts it
 * to String.
 */
public class AmazonBidProvider extends BidCache implements DTBAdCallback {

    private final boolean isTablet;

    private AmazonConfig config;

    private Disposable bidRequest;

    public AmazonBidProvider(Context context) {
        super(context);
        this.isTablet = DeviceUtils.isTablet(context);
        this.config = AmazonConfig.createDefault();
    }

    @Override
    public Object getBid(AdFormat adFormat) {
        // Sends the generic getBid through getBidString so that the enabled check and logging
        // apply; getBidString calls super.getBid, so this does not recurse.
        return getBidString(adFormat);
    }

    @Override
    protected void initialize() {
        // When the SDK is already registered, setup is skipped, but observation is still
        // restarted; observeCacheChanges clears all disposables, which also disposes any in-flight
        // bid request.
        if (AdRegistration.isInitialized()) { // check that it's already initialized
            observeCacheChanges();
            return;
        }

        logVerbose(SDK, "%s HB. Initialization", getName());

        AdRegistration.getInstance(config.getAppKey(), context);
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB);

        if (debugMode) {
            AdRegistration.enableLogging(true);
            AdRegistration.enableTesting(true);
        }

        logVerbose(SDK, "%s HB. Initialized", getName());

        observeCacheChanges();
    }

    /**
     * Updates entity's configuration and reset state from it.
     *
     * @param config - new {@link AmazonConfig} for entity.
     */
    public synchronized void updateConfig(final AmazonConfig config) {
        // On devices below KitKat every config update is ignored, so the default config stays in
        // place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        // An equal config is a no-op, which avoids re-initializing and resetting the cache
        // observer.
        if (this.config.equals(config)) {
            return;
        }
        this.config = config;

        logVerbose(SDK, "Amazon HB. Config update");

        if (isEnabled()) {
            initialize();
        } else {
            // When disabled, clearCache disposes the subscriptions and drops all cached bids.
            clearCache();
            logVerbose(SDK, "Amazon HB. Disabled via config");
        }
    }

    @Override
    protected void requestBids() {
        if (!isEnabled()) {
            return;
        }

        List<DTBAdSize> slots = new ArrayList<>();
        int w;
        int h;
        String slotUuid;

        slotUuid = config.getBannerSlotUuid();
        // A slot is requested only when its UUID is set and the cache holds no bid for that
        // format. The banner size is 728x90 on tablets and 320x50 otherwise.
        if (!TextUtils.isEmpty(slotUuid) && hasRoomFor(AdFormat.BANNER)) {
            w = isTablet ? 728 : 320;
            h = isTablet ? 90 : 50;
            slots.add(new DTBAdSize(w, h, slotUuid));
        }

        slotUuid = config.getInterstitialSlotUuid();
        if (!TextUtils.isEmpty(slotUuid) && hasRoomFor(AdFormat.INTERSTITIAL)) {
            slots.add(new DTBAdSize.DTBInterstitialAdSize(slotUuid));
        }

        // If every configured format already has a bid, or no UUID is set, no request is made.
        if (slots.isEmpty()) {
            // do not request a new bid if everything is in cache
            logDebug(SDK, "Amazon HB. Cache is full");
            return;
        }

        Disposable bidRequest = this.bidRequest;
        // A subscription that is not yet disposed means the previous request is still running, so
        // this call is dropped rather than queued.
        if (bidRequest != null && !bidRequest.isDisposed()) {
            // skip this attempt if a request is in progress already
            return;
        }

        if (this.bidRequest != null) {
            // Removes the finished subscription from the composite without disposing it again, so
            // old requests do not pile up there.
            disposables.delete(this.bidRequest);
        }

        logVerbose(SDK, "Amazon HB. Request Bid");

        // loadBids runs on an io thread. The first error handler logs load failures, and the
        // second also sees exceptions thrown by cacheBids. The empty error consumer in subscribe
        // keeps failures from reaching the global error handler.
        this.bidRequest = Single.create((SingleOnSubscribe<DTBAdResponse>) emitter -> loadBids(slots, emitter))
                .doOnError(AmazonBidProvider::onBidRequestError)
                .doOnSuccess(this::cacheBids)
                .doOnError(AmazonBidProvider::onCacheError)
                .subscribeOn(Schedulers.io())
                .subscribe(bidInfo -> { }, throwable -> { });

        disposables.add(this.bidRequest);
    }

    private void loadBids(List<DTBAdSize> slots, SingleEmitter<DTBAdResponse> emitter) throws Exception {
        DTBAdRequest bidLoader = new DTBAdRequest();
        bidLoader.setSizes(slots.toArray(new DTBAdSize[0]));

        logDebug(SDK, "Amazon HB. Fill up cache: " + slots.toString());
        // Bridges the SDK callback into the Single: a failure becomes an Exception carrying the
        // SDK message, and a success is emitted as is.
        bidLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError bidError) {
                emitter.onError(new Exception(bidError.getMessage()));
            }

            @Override
            public void onSuccess(DTBAdResponse bidInfo) {
                emitter.onSuccess(bidInfo);
            }
        });
    }

    private static void onBidRequestError(Throwable throwable) throws Exception {
        logError(SDK, "Amazon HB. Failed to load a bid", throwable);
    }

    private void cacheBids(DTBAdResponse bidInfo) throws Exception {
        // Each returned size is matched to a format by its slot UUID, and sizes with unknown UUIDs
        // are skipped. The same keyword string from the whole response is cached for every matched
        // format.
        for (DTBAdSize size : bidInfo.getDTBAds()) {
            AdFormat adFormat = toAdFormat(size.getSlotUUID());
            if (adFormat == null) {
                continue;
            }
            String bid = bidInfo.getMoPubKeywords();
            cacheBid(adFormat, bid);
        }
    }

    private static void onCacheError(Throwable throwable) throws Exception {
        logError(SDK, "Amazon HB. Error on parsing response", throwable);
    }

    public String getBidString(AdFormat adType) {
        // Returns null while disabled. Otherwise the cached bid is taken out of the cache; a
        // missing bid triggers requestBids and returns null, and a bid older than ten minutes also
        // returns null.
        if (!isEnabled()) {
            return null;
        }
        String bid = (String) super.getBid(adType);
        logVerbose(SDK, "Amazon HB. Bid for %s = %s", adType, bid);
        return bid;
    }

    public boolean isEnabled() {
        return config.isEnabled();
    }

    /*
     * #DTBAdCallback interface
     */
    @Override
    public void onFailure(AdError bidError) {
        // Callback for requests that name this instance as their listener; a failure is only
        // logged, and nothing is retried.
        logWarning(SDK, "Amazon HB. Failed to load a bid: " + bidError.getMessage());
    }

    @Override
    public void onSuccess(DTBAdResponse bidInfo) {
        // Caches the response the same way as cacheBids, for responses delivered directly to this
        // instance.
        for (DTBAdSize size : bidInfo.getDTBAds()) {
            AdFormat adFormat = toAdFormat(size.getSlotUUID());
            if (adFormat == null) {
                continue;
            }
            String bid = bidInfo.getMoPubKeywords();
            cacheBid(adFormat, bid);
        }
    }

    private AdFormat toAdFormat(String slotUuid) {
        // Matches against the current config, so a response for a UUID that a config update has
        // replaced is dropped. If both UUIDs are equal, the banner wins.
        if (slotUuid.equals(config.getBannerSlotUuid())) {
            return AdFormat.BANNER;
        } else if (slotUuid.equals(config.getInterstitialSlotUuid())) {
            return AdFormat.INTERSTITIAL;
        } else {
            return null;
        }
    }

    @Override
    public String getName() {
        return "Amazon";
    }

}
