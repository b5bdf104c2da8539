/*
 * Keeps a small cache of MoPub native ads for the current Activity and turns a cached ad into a
 * rendered View on demand. configure sets the enabled flag and the ad unit, and builds a MoPub
 * static, Google Play Services and Facebook renderer for each of four styles. attach stores the
 * Activity, creates the MoPubNative client and requests an ad; detach destroys the client, and
 * release empties the cache and drops the Activity. Loaded ads arrive through networkListener and
 * are timestamped into adCache, with no new request made once it holds two. obtainView serves them
 * and posts a refill on the Handler, failed loads back off through RETRY_DELAYS_MS, and each
 * cached ad gets an AdEventListener that reports impressions and clicks with the placement and
 * style kept in adWrappers.
 */
package com.lorrafen.ads.nativead;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.LogCategory;
import com.lorrafen.ads.R;
import com.lorrafen.ads.TimestampWrapper;
import com.lorrafen.ads.mediation.AdsSdkInitializer;
import com.lorrafen.ads.nativead.config.NativeAdConfig;
import com.lorrafen.rx.RxTransformers;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubAdRenderer;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Declares Handler.Callback, but handleMessage declines every message, and the Handler is built
 * without this callback; it is used only to post fillCacheRunnable.
 */
public class MoPubNativeAdManager implements Handler.Callback, NativeAdManager {
    /**
     * Backoff delays indexed by retryCount. scheduleRetry increments before it reads, so a run of
     * failures from zero waits 3000, 5000, 25000, 60000 and 300000 ms; the next failure resets the
     * count and posts no retry.
     */
    private final static int[] RETRY_DELAYS_MS = new int[]{1000, 3000, 5000, 25000, 60000, 300000};

    /**
     * Oldest entry sits at index 0 and pollCachedAd takes from the front; the capacity of 2
     * matches the limit checked in loadNativeAd.
     */
    private final List<TimestampWrapper<NativeAd>> adCache;
    /**
     * Placement and style of each ad handed out by obtainView, keyed by the NativeAd instance, so
     * AdEventListener can attribute impressions and clicks; emptied by clearCache.
     */
    private final HashMap<NativeAd, NativeAdItem> adWrappers;
    /**
     * One Runnable instance, posted both by obtainView for refills and by scheduleRetry for
     * delayed retries.
     */
    private final Runnable fillCacheRunnable;
    private final Handler handler;
    /**
     * Set by configure and checked by loadNativeAd and obtainView; while false, neither requests
     * nor serves ads.
     */
    private final AtomicBoolean enabled;
    /**
     * Guards against overlapping makeRequest calls through compareAndSet in loadNativeAd; cleared
     * by onAdLoaded, onAdLoadFailed, clearCache and destroyMoPubNative.
     */
    private final AtomicBoolean loading;
    private final Context context;
    private String adUnitId;
    /**
     * Non-null only between attach and detach or release; both creating MoPubNative and inflating
     * ad views need it.
     */
    private Activity activity;
    /**
     * Created lazily by initMoPubNative and set back to null by destroyMoPubNative, so each attach
     * after a detach gets a fresh client.
     */
    private MoPubNative moPubNative;
    private RequestParameters requestParameters;
    private boolean loaded;

    /**
     * Each style row holds one renderer per network. All twelve stay null until configure runs
     * with a non-empty ad unit, and only the normal row is registered with MoPubNative; the other
     * rows are used solely by selectRenderer.
     */
    private MoPubStaticNativeAdRenderer mopubNormalRenderer;
    private GooglePlayServicesAdRenderer admobNormalRenderer;
    private FacebookAdRenderer fbNormalRenderer;

    private MoPubStaticNativeAdRenderer mopubSimpleRenderer;
    private GooglePlayServicesAdRenderer admobSimpleRenderer;
    private FacebookAdRenderer fbSimpleRenderer;

    private MoPubStaticNativeAdRenderer mopubFullRenderer;
    private GooglePlayServicesAdRenderer admobFullRenderer;
    private FacebookAdRenderer fbFullRenderer;

    private MoPubStaticNativeAdRenderer mopubFullNoTextRenderer;
    private GooglePlayServicesAdRenderer admobFullNoTextRenderer;
    private FacebookAdRenderer fbFullNoTextRenderer;
    private NativeAdAnalytics analytics;
    /**
     * Index into RETRY_DELAYS_MS, kept within 0 to length - 1 by increaseRetryCount and
     * getRetryDelay; reset on a successful load, when retries run out and in clearCache.
     */
    private int retryCount;

    /**
     * Callbacks for requests made by moPubNative; each result ends the in-flight request started
     * in loadNativeAd.
     */
    private MoPubNative.MoPubNativeNetworkListener networkListener = new MoPubNative.MoPubNativeNetworkListener() {
        @Override
        public void onNativeLoad(NativeAd nativeAd) {
            AdsLog.logInfo(LogCategory.NATIVE, "onLoaded # " + nativeAd.getAdUnitId() + " - " + NativeAdUtils.getNetworkName(nativeAd));
            // A success restarts the backoff, so the next failure again waits the shortest
            // scheduled delay.
            resetRetryCount();
            onAdLoaded(nativeAd);
        }

        @Override
        public void onNativeFail(NativeErrorCode errorCode) {
            AdsLog.logInfo(LogCategory.NATIVE, "onFailed # " + errorCode);
            // scheduleRetry runs before onAdLoadFailed, so the loading flag it sets is cleared
            // again here and the posted retry can claim it when it runs.
            scheduleRetry();
            onAdLoadFailed(errorCode);
        }
    };
    /**
     * A copy-on-write list lets deliverPendingView remove entries while notifyPendingRequests
     * iterates, because the loop walks a snapshot.
     */
    private List<NativeAdItem> pendingViewRequests;

    /**
     * Builds empty state only; nothing is loaded until configure and attach run. The no-argument
     * Handler binds to the calling thread's Looper, so construct this on a thread that has one.
     */
    public MoPubNativeAdManager(Context context, AdsSdkInitializer adapter) {
        this.context = context;
        this.enabled = new AtomicBoolean(false);
        this.loading = new AtomicBoolean(false);
        this.adCache = new ArrayList<>(2);
        this.adWrappers = new HashMap<>();
        this.pendingViewRequests = new CopyOnWriteArrayList<>();

        // Built eagerly here; loadNativeAd rebuilds it only if it has become null.
        this.requestParameters = buildRequestParameters();
        this.handler = new Handler();
        this.fillCacheRunnable = () -> fillCache();

        AdsLog.logInfo(LogCategory.NATIVE, "Native create " + this);
        // Analytics receives this manager as well as the context.
        analytics = new NativeAdAnalytics(context, this);
    }

    /**
     * All decisions about whether a request is really made sit in loadNativeAd; this only logs and
     * delegates.
     */
    private void fillCache() {
        AdsLog.logDebug(LogCategory.NATIVE, "Cache. Fill Up cache ");

        loadNativeAd();
    }

    @Override
    public void configure(NativeAdConfig config) {
        // The flag is updated even when the ad unit is empty; in that case the early return leaves
        // adUnitId and the renderers as they were, which is null on a first call, so
        // initMoPubNative declines.
        enabled.set(config.isEnabled());
        if (TextUtils.isEmpty(config.getAdUnit())) {
            return;
        }
        adUnitId = config.getAdUnit();
        //normal
        mopubNormalRenderer = new MoPubStaticNativeAdRenderer(buildNormalBinder());
        admobNormalRenderer = new GooglePlayServicesAdRenderer(buildAdmobNormalBinder());
        fbNormalRenderer = new FacebookAdRenderer(buildFbNormalBinder());
        //simple
        mopubSimpleRenderer = new MoPubStaticNativeAdRenderer(buildSimpleBinder());
        admobSimpleRenderer = new GooglePlayServicesAdRenderer(buildAdmobSimpleBinder());
        fbSimpleRenderer = new FacebookAdRenderer(buildFbSimpleBinder());
        //full
        mopubFullRenderer = new MoPubStaticNativeAdRenderer(buildFullBinder());
        admobFullRenderer = new GooglePlayServicesAdRenderer(buildAdmobFullBinder());
        fbFullRenderer = new FacebookAdRenderer(buildFbFullBinder());
        //full no text
        mopubFullNoTextRenderer = new MoPubStaticNativeAdRenderer(buildFullNoTextBinder());
        admobFullNoTextRenderer = new GooglePlayServicesAdRenderer(buildAdmobFullNoTextBinder());
        fbFullNoTextRenderer = new FacebookAdRenderer(buildFbFullNoTextBinder());
    }

    /**
     * Idempotent: does nothing without an Activity or ad unit, or when a client already exists.
     */
    private void initMoPubNative() {
        if (activity == null) {
            AdsLog.logDebug(LogCategory.NATIVE, "Activity is null. Ignore moPubNative init");
            return;
        }
        if (TextUtils.isEmpty(adUnitId)) {
            AdsLog.logDebug(LogCategory.NATIVE, "AdUnit is null. Ignore moPubNative init");
            return;
        }

        if (moPubNative != null) {
            return;
        }
        moPubNative = new MoPubNative(activity, adUnitId, networkListener);

        // Only the normal-style renderers are registered; the class of whichever one MoPub
        // attaches to an ad is what selectRenderer uses to tell the network apart.
        moPubNative.registerAdRenderer(admobNormalRenderer);
        moPubNative.registerAdRenderer(mopubNormalRenderer);
        moPubNative.registerAdRenderer(fbNormalRenderer);
        AdsLog.logDebug(LogCategory.NATIVE, "MoPubNative initialization");
    }

    @Override
    public void load() {
        AdsLog.logDebug(LogCategory.NATIVE, "onForeground");
    }

    @Override
    public void release() {
        // Empties the cache and drops the Activity but leaves moPubNative in place; detach is what
        // destroys the client.
        AdsLog.logDebug(LogCategory.NATIVE, "onBackground");
        clearOnBackground();
    }

    private void loadNativeAd() {

        // Guards run in order: SDK initialised, enabled, Activity present, client present (created
        // lazily), loading flag claimed, cache not full.
        if (!com.lorrafen.ads.mediation.AdsSdkInitializer.isInitialized()) {
            AdsLog.logDebug(LogCategory.SDK, "MoPub not initialized yet.");
            return;
        }
        if (!enabled.get()) {
            AdsLog.logDebug(LogCategory.NATIVE, "NativeAd disabled. Ignore load native");
            return;
        }
        if (activity == null) {
            AdsLog.logDebug(LogCategory.NATIVE, "Activity is null. Ignore load native");
            return;
        }
        if (moPubNative == null) {
            initMoPubNative();

            if (moPubNative == null) {
                return;
            }
        }
        // The flag is claimed before the cache-size check, so every later exit must release it
        // again, or all following calls would log "Already loading" and stop.
        if (!loading.compareAndSet(false, true)) {
            AdsLog.logDebug(LogCategory.NATIVE, "Already loading. Ignore load native");
            return;
        }

        // Two ads is the cache limit. Example: with two entries cached the flag is released and no
        // request goes out; after obtainView takes one, the next call proceeds.
        if (adCache.size() >= 2) {
            AdsLog.logDebug(LogCategory.NATIVE, "Cache already full. Ignore load native");
            loading.set(false);
            return;
        }

        if (requestParameters == null) {
            requestParameters = buildRequestParameters();
        }
        AdsLog.logDebug(LogCategory.NATIVE, "Make request to load native. MoPub instance " + moPubNative.toString());
        // The result arrives later through networkListener, which clears the loading flag in
        // onAdLoaded or onAdLoadFailed.
        moPubNative.makeRequest(requestParameters);
        analytics.trackRequest();
    }

    private void scheduleRetry() {
        // Example: at retryCount 4 the count becomes 5 and the retry waits 300000 ms; on the
        // failure after that the count is 5, so it resets to 0 and nothing is posted.
        if (retryCount >= RETRY_DELAYS_MS.length - 1) {
            AdsLog.logDebug(LogCategory.NATIVE, "Max number of retries reached. Ignore load native");
            resetRetryCount();
        } else {
            increaseRetryCount();

            AdsLog.logDebug(LogCategory.NATIVE, "Retry attempt to load native in " + TimeUnit.MILLISECONDS.toSeconds(getRetryDelay()) + "s.");
            // The delayed runnable calls loadNativeAd, so the retry is still subject to every
            // guard there, such as the Activity being present.
            handler.postDelayed(fillCacheRunnable, getRetryDelay());
            loading.set(true);
        }
    }

    /**
     * Returns an empty Maybe when disabled, when there is no Activity, for a null style or empty
     * placement, or when no unexpired ad is cached. Otherwise it takes one ad from the cache and
     * renders it in the given style.
     */
    private Maybe<View> obtainView(NativeAdStyle style, String placement) {
        if (!enabled.get()) {
            AdsLog.logDebug(LogCategory.NATIVE, "NativeAd disabled. Ignore");
            return Maybe.empty();
        }
        if (activity == null) {
            AdsLog.logError(LogCategory.NATIVE, "Activity is null. Ignore");
            return Maybe.empty();
        }
        if (style == null) {
            AdsLog.logError(LogCategory.NATIVE, "NativeType is null. Ignore");
            return Maybe.empty();
        }
        if (TextUtils.isEmpty(placement)) {
            AdsLog.logError(LogCategory.NATIVE, "NativePlacement is empty. Ignore");
            return Maybe.empty();
        }

        // Recorded before the cache lookup, so it counts misses as well as hits; trackNeededCached
        // below fires only on a hit.
        analytics.trackNeeded(placement, style.toString());

        // A refill is posted whenever nothing is loading, even on a cache hit. Example: with one
        // ad cached, the poll below empties the cache and the posted fill later requests a
        // replacement.
        if (!loading.get()) {
            handler.post(fillCacheRunnable);
        }

        /*From cache*/
        long start = System.currentTimeMillis();
        NativeAd nativeAd = pollCachedAd();
        if (nativeAd == null) {
            return Maybe.empty();
        }
        AdsLog.logDebug(LogCategory.NATIVE, "Get from cache time " + (System.currentTimeMillis() - start));
        analytics.trackNeededCached(NativeAdUtils.getNetworkName(nativeAd));

        // The placement and style are stored before rendering so AdEventListener can find them
        // when the ad reports an impression or a click.
        NativeAdItem item = new NativeAdItem(nativeAd, placement, style);
        adWrappers.put(nativeAd, item);
        return renderNativeAd(nativeAd, style);
    }

    /**
     * Removes entries from the front until one younger than an hour is found. Example: entries
     * aged 70 and 10 minutes; the first is destroyed, the second is returned and the cache ends
     * empty. Returns null when nothing usable is left.
     */
    private NativeAd pollCachedAd() {
        NativeAd result = null;
        final long now = SystemClock.uptimeMillis();
        while (!adCache.isEmpty()) {
            TimestampWrapper<NativeAd> cachedAd = adCache.remove(0);
            // Cached ads older than one hour are dropped
            if ((now - cachedAd.getCreatedAt()) < 3600000L) {
                AdsLog.logDebug(LogCategory.NATIVE, "Cache. Get Native Ad from cache " + adCache.size());
                result = cachedAd.getInstance();
                break;
            }
            // Expired ads leave the cache without being handed out, so they are destroyed here.
            cachedAd.getInstance().destroy();
        }
        return result;
    }

    /**
     * The renderer is picked eagerly, before the chain runs. The chain inflates a view, lets the
     * ad prepare it and then has the renderer fill in the assets; an exception in any step ends
     * the Maybe with an error.
     */
    private Maybe<View> renderNativeAd(NativeAd nativeAd, NativeAdStyle style) {
        if (nativeAd == null) {
            AdsLog.logDebug(LogCategory.NATIVE, "NativeAd is null. Cannot render native ad");
            return Maybe.empty();
        }
        MoPubAdRenderer adRenderer = selectRenderer(nativeAd, style);
        return Single.just(nativeAd).compose(RxTransformers.singleTransformer())
                .flatMap(ad -> createAdViewSingle(adRenderer, ad))
                .map(view -> prepareAdRx(nativeAd, view))
                .map(view -> bindAdViewRx(nativeAd, adRenderer, view))
                .toMaybe();
    }

    private SingleSource<View> createAdViewSingle(MoPubAdRenderer adRenderer, NativeAd ad) throws Exception {
        // Inflates with a null parent, so the returned view is not attached anywhere and the
        // subscriber must add it to a layout.
        return Single.just(adRenderer.createAdView(activity, null));
    }

    private View prepareAdRx(NativeAd nativeAd, View view) throws Exception {
        return prepareAd(nativeAd, view);
    }

    private View bindAdViewRx(NativeAd nativeAd, MoPubAdRenderer adRenderer, View view) throws Exception {
        return bindAdView(nativeAd, adRenderer, view);
    }

    private View prepareAd(NativeAd nativeAd, View view) {
        // Runs before renderAdView, matching the order of the chain in renderNativeAd.
        nativeAd.prepare(view);
        return view;
    }

    private View bindAdView(NativeAd nativeAd, MoPubAdRenderer adRenderer, View view) {
        adRenderer.renderAdView(view, nativeAd.getBaseNativeAd());
        return view;
    }

    /**
     * Chooses the style row and, inside it, the renderer matching the class of the renderer MoPub
     * attached to the ad. Example: FULL with a Facebook ad gives fbFullRenderer. Any other
     * renderer class falls back to mopubNormalRenderer; unknown styles behave like DEFAULT, and a
     * null style never reaches here because obtainView filters it.
     */
    private MoPubAdRenderer selectRenderer(NativeAd nativeAd, NativeAdStyle style) {
        MoPubAdRenderer renderer = this.mopubNormalRenderer;

        switch (style) {
            case DEFAULT:
                if (nativeAd.getMoPubAdRenderer() instanceof GooglePlayServicesAdRenderer) {
                    renderer = this.admobNormalRenderer;
                } else if (nativeAd.getMoPubAdRenderer() instanceof FacebookAdRenderer) {
                    renderer = this.fbNormalRenderer;
                } else if (nativeAd.getMoPubAdRenderer() instanceof MoPubStaticNativeAdRenderer) {
                    renderer = this.mopubNormalRenderer;
                }
                break;
            case SIMPLE:
                if (nativeAd.getMoPubAdRenderer() instanceof GooglePlayServicesAdRenderer) {
                    renderer = this.admobSimpleRenderer;
                } else if (nativeAd.getMoPubAdRenderer() instanceof FacebookAdRenderer) {
                    renderer = this.fbSimpleRenderer;
                } else if (nativeAd.getMoPubAdRenderer() instanceof MoPubStaticNativeAdRenderer) {
                    renderer = this.mopubSimpleRenderer;
                }
                break;
            case FULL:
                if (nativeAd.getMoPubAdRenderer() instanceof GooglePlayServicesAdRenderer) {
                    renderer = this.admobFullRenderer;
                } else if (nativeAd.getMoPubAdRenderer() instanceof FacebookAdRenderer) {
                    renderer = this.fbFullRenderer;
                } else if (nativeAd.getMoPubAdRenderer() instanceof MoPubStaticNativeAdRenderer) {
                    renderer = this.mopubFullRenderer;
                }
                break;
            case FULL_NO_TEXT:
                if (nativeAd.getMoPubAdRenderer() instanceof GooglePlayServicesAdRenderer) {
                    renderer = this.admobFullNoTextRenderer;
                } else if (nativeAd.getMoPubAdRenderer() instanceof FacebookAdRenderer) {
                    renderer = this.fbFullNoTextRenderer;
                } else if (nativeAd.getMoPubAdRenderer() instanceof MoPubStaticNativeAdRenderer) {
                    renderer = this.mopubFullNoTextRenderer;
                }
                break;
            default:
                if (nativeAd.getMoPubAdRenderer() instanceof GooglePlayServicesAdRenderer) {
                    renderer = this.admobNormalRenderer;
                } else if (nativeAd.getMoPubAdRenderer() instanceof FacebookAdRenderer) {
                    renderer = this.fbNormalRenderer;
                } else if (nativeAd.getMoPubAdRenderer() instanceof MoPubStaticNativeAdRenderer) {
                    renderer = this.mopubNormalRenderer;
                }

                break;
        }
        return renderer;
    }

    /**
     *
     ******************** Ad Loading and Caching *********************
     */

    private void onAdLoaded(NativeAd nativeAd) {
        // Clearing the flag first lets the next loadNativeAd, including ones started while serving
        // pending requests, claim it again.
        loading.set(false);
        loaded = true;

        analytics.trackCached(nativeAd, NativeAdUtils.getNetworkName(nativeAd));

/*
 * Maintain the cache
 */
        if (adCache != null) {
            // Attached to every ad as it enters the cache, so impression and click reporting works
            // whenever it is later served.
            nativeAd.setMoPubNativeEventListener(new AdEventListener(nativeAd));
            adCache.add(new TimestampWrapper<>(nativeAd));
            AdsLog.logDebug(LogCategory.NATIVE, "Cache Add. Size is " + adCache.size());
        }
        // Each pending request gets another chance now that an ad is cached.
        notifyPendingRequests();
    }

    /**
     * Each pending item calls obtainView, which takes from the cache, so with one ad cached only
     * the first item gets a view; the rest complete empty, stay in the list and wait for the next
     * load.
     */
    private synchronized void notifyPendingRequests() {
        if (!hasPendingViews()) {
            return;
        }

        for (NativeAdItem adItem : pendingViewRequests) {
            obtainView(adItem.getStyle(), adItem.getPlacement())
                    .subscribe(view -> deliverPendingView(adItem, view), Throwable::printStackTrace, () -> onPendingViewFailed());
        }
    }

    private void deliverPendingView(NativeAdItem adItem, View view) throws Exception {
        // Remove the request that was just completed from the pending list.
        pendingViewRequests.remove(adItem);
        AdsLog.logInfo(LogCategory.NATIVE, "Pending Native Ad View request complete. Size " + pendingViewRequests.size());
        notifyLoadListener(adItem.getListener(), view);
    }

    /**
     * The item is not removed, so it is tried again after the next successful load.
     */
    private static void onPendingViewFailed() throws Exception {
        AdsLog.logDebug(LogCategory.NATIVE, "failed to complete pending Native Ad View request. View is null");
    }

    /**
     * With a null listener the rendered view is dropped and only logged.
     */
    private void notifyLoadListener(NativeAdViewBinder listener, View view) {
        if (listener != null) {
            listener.bind(view);
        } else {
            AdsLog.logDebug(LogCategory.NATIVE, "Failed notify onLoad. Listener is null ");
        }
    }

    private void onAdLoadFailed(NativeErrorCode errorCode) {
        loading.set(false);
        loaded = false;

        // A null code is reported as "empty_error_code".
        analytics.trackFailed(errorCode != null ? errorCode.toString() : "empty_error_code");
    }

    private boolean hasPendingViews() {
        return pendingViewRequests != null && !pendingViewRequests.isEmpty();
    }

    /**
     * Nativ ad cache
     */

    private void clearCache() {
        // Destroys every cached ad and empties adWrappers, so later impressions or clicks on ads
        // served earlier find no entry and are only logged as errors.
        loading.set(false);
        AdsLog.logDebug(LogCategory.NATIVE, "Cache clear ");

        for (TimestampWrapper<NativeAd> adWrapper : adCache) {
            adWrapper.getInstance().destroy();
        }
        adCache.clear();
        adWrappers.clear();

        resetRetryCount();

        handler.removeMessages(0);
    }

    private void destroyMoPubNative() {
        // Drops the client and its registered renderers; the cache and retry count are left as
        // they are.
        AdsLog.logDebug(LogCategory.NATIVE, "Destroy MoPub native");
        loading.getAndSet(false);
        loaded = false;

        if (moPubNative != null) {
            moPubNative.destroy();
            moPubNative = null;
        }
    }

    /**
     * Retry attempt helper
     */

    private void increaseRetryCount() {
        // Caps the count at the last index, 5 with six delays.
        if (retryCount < RETRY_DELAYS_MS.length - 1) {
            retryCount++;
        }
    }

    private void resetRetryCount() {
        this.retryCount = 0;
    }

    private int getRetryDelay() {
        // Clamps before indexing, so the array read cannot go out of bounds.
        if (retryCount >= RETRY_DELAYS_MS.length) {
            retryCount = RETRY_DELAYS_MS.length - 1;
        }

        return RETRY_DELAYS_MS[retryCount];
    }

    @Override
    public void attach(Activity activity) {
        AdsLog.logInfo(LogCategory.NATIVE, "Try to show on activity resume");
        // The Activity must be stored first, because both initMoPubNative and loadNativeAd return
        // early without it.
        updateActivity(activity);
        initMoPubNative();
        loadNativeAd();
    }

    @Override
    public void detach(Activity activity) {
        AdsLog.logInfo(LogCategory.NATIVE, "Try to hide on activity pause");
        // The cache survives detach, so ads loaded earlier can still be served after the next
        // attach, which creates a new client.
        destroyMoPubNative();
        updateActivity(null);
    }

    private void clearOnBackground() {
        // Cache cleanup runs before the Activity is dropped; any pending retry still runs later
        // but stops at the missing Activity.
        clearCache();
        updateActivity(null);
    }

    private void updateActivity(Activity activity) {
        AdsLog.logDebug(LogCategory.NATIVE, "Update Activity " + activity);
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Reports every message as not handled.
        return false;
    }

    /**
     * One instance per cached ad; it holds the ad so events can be matched to the entry obtainView
     * stored in adWrappers.
     */
    private class AdEventListener implements NativeAd.MoPubNativeEventListener {
        private NativeAd ad;

        AdEventListener(final NativeAd ad) {
            this.ad = ad;
        }

        /**
         * Called when an impression has been recorded for an ad.
         *
         * @param view The view that was used to render the ad.
         */
        @Override
        public void onImpression(View view) {
            AdsLog.logInfo(LogCategory.NATIVE, "Impression " + ad.getAdUnitId() + " - " + NativeAdUtils.getNetworkName(ad));
            // No entry exists for an ad that was never handed out through obtainView or whose
            // entry clearCache removed.
            NativeAdItem adItem = adWrappers.get(ad);
            if (adItem == null) {
                AdsLog.logError(LogCategory.NATIVE, "Couldn't find related NativeAdWrapper");
                return;
            }

            analytics.trackImpression(ad, adItem.getStyle().toString(), adItem.getPlacement(),
                    NativeAdUtils.getNetworkName(ad));
        }

        /**
         * Called when an ad has been clicked.
         *
         * @param view The view that was used to render the ad.
         */
        @Override
        public void onClick(View view) {
            AdsLog.logInfo(LogCategory.NATIVE, "OnClick " + ad.getAdUnitId() + " - " + NativeAdUtils.getNetworkName(ad));
            NativeAdItem adItem = adWrappers.get(ad);
            if (adItem == null) {
                AdsLog.logError(LogCategory.NATIVE, "Couldn't find related NativeAdWrapper");
                return;
            }
            analytics.trackClick(adItem.getStyle().toString(), adItem.getPlacement(),
                    NativeAdUtils.getNetworkName(ad));
        }
    }

    /**
     * View Binders
     */

    private ViewBinder buildSimpleBinder() {
        // All layouts share the same view ids, so one set of ids works for every style; the simple
        // style has text but no main image.
        return new ViewBinder.Builder(R.layout.native_ad_simple)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .callToActionId(R.id.native_ad_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
    }

    private FacebookAdRenderer.FacebookViewBinder buildFbSimpleBinder() {
        // Facebook binders use adIconViewId and adChoicesRelativeLayoutId where the MoPub binder
        // uses an icon image and a privacy icon.
        return new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.native_ad_fb_simple)
                .adIconViewId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .callToActionId(R.id.native_ad_cta)
                .adChoicesRelativeLayoutId(R.id.native_privacy_information_icon_image)
                .build();
    }

    private MediaViewBinder buildAdmobSimpleBinder() {
        // The Google simple binder reuses the MoPub simple layout, while its other styles use
        // their own Google layouts.
        return new MediaViewBinder.Builder(R.layout.native_ad_simple)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .callToActionId(R.id.native_ad_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
    }

    private ViewBinder buildNormalBinder() {
        // The normal style shows a main image but no body text.
        return new ViewBinder.Builder(R.layout.native_ad_normal)
                .mainImageId(R.id.native_ad_main_image)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .callToActionId(R.id.native_ad_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
    }

    private FacebookAdRenderer.FacebookViewBinder buildFbNormalBinder() {
        return new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.native_ad_fb_normal)
                .mediaViewId(R.id.native_ad_main_image)
                .adIconViewId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .callToActionId(R.id.native_ad_cta)
                .adChoicesRelativeLayoutId(R.id.native_privacy_information_icon_image)
                .build();
    }

    private MediaViewBinder buildAdmobNormalBinder() {
        // Google ads place their media in a layout under the main-image id instead of an image
        // view.
        return new MediaViewBinder.Builder(R.layout.native_ad_admob_normal)
                .mediaLayoutId(R.id.native_ad_main_image)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .callToActionId(R.id.native_ad_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
    }

    private ViewBinder buildFullBinder() {
        // The full style binds every asset: main image, icon, title, text, call to action and
        // privacy icon.
        return new ViewBinder.Builder(R.layout.native_ad_full)
                .mainImageId(R.id.native_ad_main_image)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .callToActionId(R.id.native_ad_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
    }

    private FacebookAdRenderer.FacebookViewBinder buildFbFullBinder() {
        return new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.native_ad_fb_full)
                .mediaViewId(R.id.native_ad_main_image)
                .mediaViewId(R.id.native_ad_main_image)
                .adIconViewId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .callToActionId(R.id.native_ad_cta)
                .adChoicesRelativeLayoutId(R.id.native_privacy_information_icon_image)
                .build();
    }

    private MediaViewBinder buildAdmobFullBinder() {
        return new MediaViewBinder.Builder(R.layout.native_ad_admob_full)
                .mediaLayoutId(R.id.native_ad_main_image)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .callToActionId(R.id.native_ad_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
    }

    private ViewBinder buildFullNoTextBinder() {
        // Same as the full style without the text view.
        return new ViewBinder.Builder(R.layout.native_ad_full_no_text)
                .mainImageId(R.id.native_ad_main_image)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .callToActionId(R.id.native_ad_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
    }

    private FacebookAdRenderer.FacebookViewBinder buildFbFullNoTextBinder() {
        return new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.native_ad_fb_full_no_text)
                .mediaViewId(R.id.native_ad_main_image)
                .adIconViewId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .callToActionId(R.id.native_ad_cta)
                .adChoicesRelativeLayoutId(R.id.native_privacy_information_icon_image)
                .build();
    }

    private MediaViewBinder buildAdmobFullNoTextBinder() {
        return new MediaViewBinder.Builder(R.layout.native_ad_admob_full_no_text)
                .mediaLayoutId(R.id.native_ad_main_image)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .callToActionId(R.id.native_ad_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
    }

    private EnumSet requestedAssets() {
        // Asks for star rating as well, though none of the binders above bind a rating view.
        return EnumSet.of(RequestParameters.NativeAdAsset.TITLE, RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT, RequestParameters.NativeAdAsset.MAIN_IMAGE,
                RequestParameters.NativeAdAsset.ICON_IMAGE, RequestParameters.NativeAdAsset.STAR_RATING);
    }

    private RequestParameters buildRequestParameters() {
        // Called from the constructor and again from loadNativeAd only if the field is null.
        return new RequestParameters.Builder()
                .desiredAssets(requestedAssets()).build();
    }
}
