/*
 * Fetches BidMachine header-bidding bids for banner and interstitial and stores them in the
 * BidCache superclass as keyword strings. initialize starts the SDK once and calls
 * observeCacheChanges when it is ready. requestBids starts at most one live request per format;
 * each runs on the io scheduler and caches only non-empty results. getBid reads the cached string
 * and rewrites its bm_pf price floor into coarse buckets. updateConfig swaps the config, then
 * either initializes or clears the cache.
 */
package com.lorrafen.ads.hb.bidmachine;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lorrafen.ads.AdFormat;
import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.LogCategory;
import com.lorrafen.ads.hb.BidCache;
import com.lorrafen.ads.hb.BidStringParser;
import com.lorrafen.ads.hb.bidmachine.config.BidMachineConfig;
import com.lorrafen.utils.StringUtils;
import com.mopub.mobileads.BidMachineUtils;

import io.bidmachine.AdRequest;
import io.bidmachine.BidMachine;
import io.bidmachine.BidMachineFetcher;
import io.bidmachine.banner.BannerRequest;
import io.bidmachine.banner.BannerSize;
import io.bidmachine.interstitial.InterstitialRequest;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Locale;

public class BidMachineBidder extends BidCache {

    @NonNull
    private BidMachineConfig config = BidMachineConfig.createDefault();

    /**
     * Handles to the latest banner and interstitial request chains. A format gets a new request
     * only once its handle reports disposed.
     */
    private Disposable bannerDisposable;
    private Disposable interstitialDisposable;

    public BidMachineBidder(final Context context) {
        super(context);
    }

    @Override
    public void initialize() {
        // When the SDK is already up, only observeCacheChanges runs. This is the path taken when
        // updateConfig re-enables the bidder after an earlier initialization.
        if (BidMachine.isInitialized()) {
            observeCacheChanges();
            return;
        }

        AdsLog.logVerbose(LogCategory.SDK, "%s HB. Initialization", getName());

        if (debugMode) {
            BidMachine.setLoggingEnabled(true);
        }

        // observeCacheChanges is deferred to the SDK's completion callback, so cache observation
        // begins only after initialization finishes.
        BidMachine.initialize(context, "YOUR_SELLER_ID", this::onInitialized);

    }

    private void onInitialized() {
        AdsLog.logVerbose(LogCategory.SDK, "%s HB. Initialized", getName());
        observeCacheChanges();
    }

    public synchronized void updateConfig(@NonNull final BidMachineConfig config) {
        // Equal configs are ignored. For BidMachineConfigImpl, equality compares only the enabled
        // flag, so sending the same flag twice neither re-initializes nor clears the cache.
        if (this.config.equals(config)) {
            return; //nothing to update
        }
        this.config = config;
        AdsLog.logVerbose(LogCategory.SDK, "BidMachine HB. Config update");

        if (isEnabled()) {
            initialize();
        } else {
            // Disabling drops any bids already cached, so nothing stale is served if the bidder is
            // enabled again later.
            clearCache();
            AdsLog.logVerbose(LogCategory.SDK, "BidMachine HB. Disabled via config");
        }
    }

    @Override
    public String getBid(final AdFormat format) {
        if (!isEnabled()) {
            return null;
        }

        final String bid = (String) super.getBid(format);
        // The cache keeps the raw string and rounding is redone on every read. The log shows both
        // forms.
        final String roundedBid = roundPriceFloor(bid, format);
        AdsLog.logVerbose(LogCategory.SDK, "BidMachine HB. Bid for %s = %s ( %s )", format, roundedBid, bid);
        return roundedBid;
    }

    public boolean isEnabled() {
        return config.isEnabled();
    }

    @Override
    protected void requestBids() {
        if (!isEnabled()) {
            return;
        }

        // A new banner request starts only if none exists yet or the previous one is disposed, and
        // only when hasRoomFor allows it. The previous one is first removed from disposables.
        if (bannerDisposable == null || bannerDisposable.isDisposed()) {
            if (bannerDisposable != null) {
                disposables.delete(bannerDisposable);
            }
            if (hasRoomFor(AdFormat.BANNER)) {
                // filter drops the "" that requestBannerBid emits after any failure, so only real
                // bids reach cacheBanner. doOnError here logs failures raised while caching.
                bannerDisposable = requestBannerBid()
                        .filter(StringUtils::isNotEmpty)
                        .doOnSuccess(this::cacheBanner)
                        .doOnError(BidMachineBidder::logBannerCacheError)
                        .defaultIfEmpty("")
                        .subscribe();
                disposables.add(bannerDisposable);
            }
        }

        if (interstitialDisposable == null || interstitialDisposable.isDisposed()) {
            if (interstitialDisposable != null) {
                disposables.delete(interstitialDisposable);
            }
            if (hasRoomFor(AdFormat.INTERSTITIAL)) {
                // Same pipeline as the banner branch; it runs independently, so one format can be
                // refilled while the other still has a request in flight.
                interstitialDisposable = requestInterstitialBid()
                        .filter(StringUtils::isNotEmpty)
                        .doOnSuccess(this::cacheInterstitial)
                        .doOnError(BidMachineBidder::logInterstitialCacheError)
                        .defaultIfEmpty("")
                        .subscribe();
                disposables.add(interstitialDisposable);
            }
        }
    }

    private void cacheBanner(final String bid) throws Exception {
        cacheBid(AdFormat.BANNER, bid);
    }

    private static void logBannerCacheError(final Throwable e) throws Exception {
        AdsLog.logError(LogCategory.SDK, "BidMachine HB. Error on caching", e);
    }

    private void cacheInterstitial(final String bid) throws Exception {
        cacheBid(AdFormat.INTERSTITIAL, bid);
    }

    private static void logInterstitialCacheError(final Throwable throwable) throws Exception {
        AdsLog.logError(LogCategory.SDK, "BidMachine HB. Error on caching", throwable);
    }

    private Single<String> requestBannerBid() {
        AdsLog.logVerbose(LogCategory.SDK, "BidMachine HB. Request Bid for Banner");

        // create yields the loaded request, which BidMachineFetcher.fetch and toMopubKeywords turn
        // into a keyword string. Any error is logged and replaced by "", so callers never receive
        // an error from this Single. subscribeOn moves the request start onto an io thread.
        return Single
                .<BannerRequest>create(this::loadBannerRequest)
                .map(BidMachineFetcher::fetch)
                .map(BidMachineUtils::toMopubKeywords)
                .doOnError(BidMachineBidder::logBannerBidError)
                .onErrorReturnItem("")
                .subscribeOn(Schedulers.io());
    }

    private void loadBannerRequest(final SingleEmitter<BannerRequest> emitter) throws Exception {
        // Banner requests always use the 320x50 size. Success emits the request itself rather than
        // the auction result, while failure and expiry become Exceptions carrying the SDK message
        // or "onRequestExpired".
        new BannerRequest.Builder()
                .setSize(BannerSize.Size_320x50)
                .setListener(new AdRequest.AdRequestListener<BannerRequest>() {
                    @Override
                    public void onRequestSuccess(final BannerRequest request, final AuctionResult auctionResult) {
                        handleSuccess(request, auctionResult);
                    }

                    @Override
                    public void onRequestFailed(final BannerRequest request, final BMError bmError) {
                        handleFailure(request, bmError);

                    }

                    @Override
                    public void onRequestExpired(final BannerRequest bannerRequest) {
                        handleExpired(bannerRequest);
                    }

                    public void handleSuccess(final BannerRequest request, final AuctionResult auctionResult) {
                        emitter.onSuccess(request);
                    }

                    public void handleFailure(final BannerRequest request, final BMError bmError) {
                        emitter.onError(new Exception(bmError.getMessage()));
                    }

                    public void handleExpired(final BannerRequest request) {
                        emitter.onError(new Exception("onRequestExpired"));
                    }
                })
                .build()
                .request(context);
    }

    private static void logBannerBidError(final Throwable e) throws Exception {
        AdsLog.logError(LogCategory.SDK, "BidMachine HB. Error on Banner bid request: %s", e.getLocalizedMessage());
    }

    private Single<String> requestInterstitialBid() {
        AdsLog.logVerbose(LogCategory.SDK, "BidMachine HB. Request Bid for Inter");

        // Interstitial counterpart of requestBannerBid: failures are logged through onCacheError
        // and mapped to "".
        return Single
                .<InterstitialRequest>create(this::loadInterstitialRequest)
                .map(BidMachineFetcher::fetch)
                .map(BidMachineUtils::toMopubKeywords)
                .doOnError(BidMachineBidder::onCacheError)
                .onErrorReturnItem("")
                .subscribeOn(Schedulers.io());
    }

    private void loadInterstitialRequest(final SingleEmitter<InterstitialRequest> emitter) throws Exception {
        // Same listener wiring as the banner request, without a size. Expiry also ends the Single
        // with an error.
        new InterstitialRequest.Builder()
                .setListener(new AdRequest.AdRequestListener<InterstitialRequest>() {
                    @Override
                    public void onRequestSuccess(final InterstitialRequest request, final AuctionResult auctionResult) {
                        handleSuccess(request, auctionResult);
                    }

                    @Override
                    public void onRequestFailed(final InterstitialRequest request, final BMError bmError) {
                        handleFailure(request, bmError);

                    }

                    @Override
                    public void onRequestExpired(final InterstitialRequest bannerRequest) {
                        handleExpired(bannerRequest);
                    }

                    public void handleSuccess(final InterstitialRequest request, final AuctionResult auctionResult) {
                        emitter.onSuccess(request);
                    }

                    public void handleFailure(final InterstitialRequest request, final BMError bmError) {
                        emitter.onError(new Exception(bmError.getMessage()));
                    }

                    public void handleExpired(final InterstitialRequest request) {
                        emitter.onError(new Exception("onRequestExpired"));
                    }
                })
                .build()
                .request(context);
    }

    /**
     * Logs failures of interstitial bid requests made by requestInterstitialBid.
     */
    private static void onCacheError(final Throwable e) throws Exception {
        AdsLog.logError(LogCategory.SDK, "BidMachine HB. Error on Inter bid request: %s", e.getLocalizedMessage());
    }

    // Rounds the bm_pf price floor up: banners to the next 0.1 below 10, other formats to the next integer below 30.
    private String roundPriceFloor(final String bid, final AdFormat format) {
        if (bid != null && bid.contains("bm_pf")) {
            // Only the bm_pf entry is replaced; every other parameter goes back unchanged through
            // toParamString.
            final HashMap<String, String> map = BidStringParser.parseParams(bid);
            // A bm_pf value that is missing from the parsed map or is not numeric makes parseFloat
            // throw out of getBid.
            float bmPriceFloor = Float.parseFloat(map.get("bm_pf"));
            if (format == AdFormat.BANNER) {
                if (bmPriceFloor < 10) {
                    // Truncate, then add one step. For example, 2.37 / 0.1 is about 23.7, giving
                    // 23 + 1 = 24 and "2.4". Values of 10 or more collapse to "10+".
                    final int multiplier = (int) (bmPriceFloor / 0.1F) + 1;
                    map.put("bm_pf", String.format(Locale.US, "%.1f", 0.1F * multiplier));
                } else {
                    map.put("bm_pf", "10+");
                }
            } else {
                if (bmPriceFloor < 30) {
                    // Same rule in whole units. For example, 7.9 gives 7 + 1 = 8, an exact 3 still
                    // moves up to 4, and 29.5 becomes "30". Values of 30 or more become "30+".
                    final int multiplier = (int) (bmPriceFloor / 1) + 1;
                    map.put("bm_pf", String.format(Locale.US, "%d", 1 * multiplier));
                } else {
                    map.put("bm_pf", "30+");
                }
            }
            return BidStringParser.toParamString(map);
        }
        return bid;
    }

    @Override
    public String getName() {
        return "BidMachine";
    }
}
