/*
 * Drives a two-view rotating banner: configure supplies ad unit ids and timing, enableBanners and
 * show attach a switcher holding two MoPub views to a container, and each view loads ads on demand
 * with header-bid keywords. Results come back through a per-slot listener that updates the
 * parallel loaded and loading flags. In precache mode a pausable swap timer shows whichever view
 * is loaded and asks the other to load; in standard mode each load schedules another load of view
 * 0 after the swap interval. The shown activity's start and stop pause and resume the timers, hide
 * tears down views, timers and the lifecycle subscription, and ad units rotate after a configured
 * number of swaps.
 */
package com.lorrafen.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.lorrafen.ads.AdFormat;
import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.LogCategory;
import com.lorrafen.ads.R;
import com.lorrafen.ads.RetryBackoff;
import com.lorrafen.ads.hb.BidStringParser;
import com.lorrafen.ads.hb.HeaderBidProvider;
import com.lorrafen.ads.mediation.AdsSdkInitializer;
import com.lorrafen.ads.banner.config.BannerConfig;
import com.lorrafen.ads.util.DeviceUtils;
import com.lorrafen.ads.util.PausableTimer;
import com.lorrafen.ads.util.ThreadUtils;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.lifecycle.session.Session;
import com.lorrafen.rx.Optional;
import com.mopub.common.MoPub;
import com.mopub.common.util.Views;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.network.ImpressionData;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BannerManager implements BannerApi {
    // Services
    private final Context context;
    /**
     * Supplies the header bid string that loadBanner puts into both the keywords and the local
     * extras before each request.
     */
    private final HeaderBidProvider headerBidding;
    /**
     * Used both to wait for SDK initialization before a load and to build the keyword tag string.
     */
    private final AdsSdkInitializer cacheInitializer;

    /**
     * Local on/off switch flipped atomically by enableBanners and disableBanners; doShow refuses
     * to build views while it is false.
     */
    private final AtomicBoolean enabled;
    /**
     * Mirrors enabled as a stream, starting from false and emitting only when compareAndSet
     * actually changes the value.
     */
    private final BehaviorSubject<Boolean> enabledSubject;

    /**
     * Records requests, impressions, clicks and failures per slot and builds the analytics events
     * published by this manager.
     */
    private final BannerEventTracker tracker;
    /**
     * Holds the configured ad unit ids and the current index; configure fills it, rotateAdUnit
     * advances it and a finished session resets it.
     */
    private final AdUnitRotator adUnits = new AdUnitRotator();

    // Banner related
    private BannerSwitcher switcher;
    /**
     * Sets the gravity of the switcher's layout params when attached; BOTTOM until show passes
     * another value.
     */
    private BannerPosition position;
    /**
     * Parent the switcher is added to; a null value makes doShow fall back to the activity's
     * content view, and detachFromParent clears it again.
     */
    private FrameLayout container;
    /**
     * Exactly two views while shown and null otherwise; being non-null is the marker doShow treats
     * as already shown and hideInternal as something to tear down.
     */
    private MoPubView[] views;
    /**
     * Created by the first successful load in precache mode and cleared when banners stop; while
     * it is null, resume requests are remembered in resumePending instead.
     */
    private SwapTimer swapTimer;
    /**
     * loaded[i] and loading[i] describe view i; both arrays are replaced with fresh all-false
     * arrays when the views are destroyed.
     */
    private boolean[] loaded;
    private boolean[] loading;

    /**
     * Set when a resume is requested before the swap timer exists, so the timer created later by a
     * load starts right away.
     */
    private boolean resumePending;
    /**
     * Counts swaps and standard-mode loads toward maxSwaps; reset to 0 when a session finishes.
     */
    private int swapCount;

    // Optimizations
    private RetryBackoff backoff;
    /**
     * Chooses between precache mode, where the swap timer alternates two views, and standard mode,
     * where view 0 is reloaded on a delay.
     */
    private boolean precacheEnabled;
    /**
     * Delay in ms before the swap timer asks an empty slot to load.
     */
    private long cacheDelay;
    /**
     * Interval handed to each new swap timer, and in standard mode the delay before view 0
     * reloads.
     */
    private long swapInterval;

    // System
    private boolean inForeground;
    /**
     * Swap count at which the ad unit advances; compared for equality with a pre-incremented
     * counter.
     */
    private int maxSwaps;
    /**
     * Elapsed-realtime when the tracked activity last stopped; 0 means it has not stopped since
     * the manager was created.
     */
    private long hiddenAt; // millis
    /**
     * If the activity stays stopped longer than this, measured against elapsed realtime in ms,
     * loaded ads are treated as stale when it starts again.
     */
    private long expireTime;
    /**
     * The single pending delayed load; scheduleCache, loadBanner and teardown cancel it before
     * anything else replaces it.
     */
    private Disposable cacheDisposable;

    private String placement;
    private boolean autoShow;
    private BannerConfig config;
    /**
     * Subscription to the shown activity's lifecycle events; disposed when the views are
     * destroyed.
     */
    private Disposable activityDisposable;


    /**
     * Starts from the default config, bottom position and slide animations; banners stay disabled
     * until enableBanners and no views exist until show. The session observer is registered here
     * once for the manager's whole life.
     */
    public BannerManager(Context context, HeaderBidProvider headerBidding, AdsSdkInitializer cacheInitializer) {
        this.context = context;
        this.headerBidding = headerBidding;
        this.cacheInitializer = cacheInitializer;
        enabled = new AtomicBoolean(false);
        enabledSubject = BehaviorSubject.createDefault(enabled.get());

        // Banner related
        resumePending = false;
        // One flag per slot; the size 2 matches the two views createViews builds.
        loaded = new boolean[2];
        loading = new boolean[2];

        inForeground = false;

        placement = "default";
        config = BannerConfig.createDefault();

        // The backoff is built from the default config and later refreshed in configure rather
        // than recreated, so its retry state carries over.
        backoff = new RetryBackoff(config);
        position = BannerPosition.BOTTOM;
        switcher = new BannerSwitcher(context);
        switcher.setInAnimation(context, android.R.anim.slide_in_left);
        switcher.setOutAnimation(context, android.R.anim.slide_out_right);

        tracker = new BannerEventTracker(context, this);

        observeLifecycle();
    }

    //region CONFIGURATION

    @Override
    public void configure(BannerConfig config, boolean autoShow) {
        // With no usable ids doShow returns early, so real ad units must be configured before
        // show; empty ids are dropped by the rotator, so a config with only a second id yields a
        // single unit.
        this.config = config;
        backoff.updateConfig(config);
        this.autoShow = autoShow;
        this.adUnits.setAdUnits(config.getFirstAdUnit(), config.getSecondAdUnit());

        this.maxSwaps = config.getSwitchBarrier();
        this.placement = config.getPlacement();
        this.expireTime = config.getExpirationTime();

        // Mode and timing are read later when loads and timers run; a swap timer that already
        // exists keeps the interval it was built with.
        this.precacheEnabled = config.isPrecacheEnabled();
        this.swapInterval = config.getPrecacheTimeShow();
        this.cacheDelay = config.getPrecacheTimeLoad();

        // Pushes the current ad unit onto existing views; before show there are none and this only
        // returns.
        applyAdUnitId();
    }

    /**
     * Sets the rotator's current id on both views so they always request the same unit; does
     * nothing for a null or empty id or when no views exist.
     */
    private synchronized void applyAdUnitId() {
        String adUnitId = adUnits.current();
        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }

        if (views != null) {
            AdsLog.logDebug(LogCategory.BANNER, "set adUnitId: " + adUnitId);
            for (MoPubView banner : views) {
                banner.setAdUnitId(adUnitId);
            }
        }
    }

    /**
     * Height comes from a dimension resource; a value of 0 makes isSupported false, which blocks
     * showing.
     */
    public int getBannerHeight() {
        return context.getResources().getDimensionPixelSize(R.dimen.banner_height);
    }
    //endregion

    //region BASIC ADS API
    private boolean isSupported() {
        return getBannerHeight() > 0;
    }

    @Override
    public void enableBanners() {
        AdsLog.logInfo(LogCategory.BANNER, "Enable called");

        // The server-side flag wins: with the config disabled, enabled stays false and nothing is
        // emitted.
        if (!config.isEnabled()) {
            AdsLog.logWarning(LogCategory.BANNER, "Unable to enable: banner disabled on server");
            return;
        }

        // compareAndSet makes repeated enables harmless; only the false-to-true change emits.
        if (enabled.compareAndSet(false, true)) {
            enabledSubject.onNext(true);

        } else {
            AdsLog.logWarning(LogCategory.BANNER, "Already enabled");
        }
    }

    @Override
    public void disableBanners() {
        AdsLog.logInfo(LogCategory.BANNER, "Disable called");

        if (enabled.compareAndSet(true, false)) {
            // ensure we hide loaded banner
            enabledSubject.onNext(false);
            // Hide is posted through the main-thread scheduler even when already on the main
            // thread, so teardown runs there after this call returns.
            Completable.complete().observeOn(AndroidSchedulers.mainThread()).doOnComplete(this::hide).subscribe();
        } else {
            AdsLog.logWarning(LogCategory.BANNER, "Already disabled");
        }
    }

    @Override
    public void show(BannerPosition position, FrameLayout parent) {
        // Position and parent are stored before dispatch so a posted doShow reads them; parent may
        // be null.
        this.position = position;
        this.container = parent;
        dispatchShow();
    }

    private void dispatchShow() {
        // View creation must happen on the main thread; calls from other threads are posted there.
        if (ThreadUtils.isMainThread()) {
            doShow();
        } else {
            postShow();
        }
    }

    private void postShow() {
        Completable.complete().observeOn(AndroidSchedulers.mainThread()).doOnComplete(this::doShow).subscribe();
    }

    /**
     * Each guard returns early: server flag, local flag, a positive banner height, at least one ad
     * unit and no views yet. Only when all pass are the views built, attached and a first load
     * requested.
     */
    private synchronized void doShow() {
        AdsLog.logInfo(LogCategory.BANNER, "Show attempt");

        if (!config.isEnabled()) {
            AdsLog.logInfo(LogCategory.BANNER, "Show attempt failed: disabled on server.");
            return;
        }

        if (!enabled.get()) {
            AdsLog.logInfo(LogCategory.BANNER, "Show attempt failed: disabled locally.");
            return;
        }

        if (!isSupported()) {
            AdsLog.logInfo(LogCategory.BANNER, "Show attempt failed: unsupported.");
            return;
        }

        if (!adUnits.hasAdUnits()) {
            AdsLog.logInfo(LogCategory.BANNER, "Show attempt failed: no adUnits.");
            return;
        }

        if (views != null) {
            AdsLog.logError(LogCategory.BANNER, "Show attempt failed: already shown");
            return;
        }

        // Binds the banner to a tracked activity that is created, started or resumed; that
        // activity's lifecycle then drives the timers and teardown.
        Activity activity = LifecycleManager.getActivityTracker().findActivity(LifecycleManager.ACTIVITY_CREATED, LifecycleManager.ACTIVITY_STARTED, LifecycleManager.ACTIVITY_RESUMED);
        if (activity == null) {
            AdsLog.logError(LogCategory.BANNER, "Show attempt failed: no valid activity found");
            return;
        }

        if (container == null) {
            container = activity.findViewById(android.R.id.content);
        }

        // Only this activity's events are handled; the destroyed event still reaches
        // onLifecycleEvent, which hides the banner, before takeUntil ends the stream.
        activityDisposable = LifecycleManager.observeActivities()
                .filter(pair -> isSameActivity(activity, pair))
                .doOnNext(this::onLifecycleEvent)
                .takeUntil(BannerManager::isStopEvent)
                .subscribe();

        // Order matters: views must exist before the ad unit is applied and the switcher is
        // attached, and the resume is recorded before the first load so a timer created by that
        // load starts immediately.
        createViews(activity);
        applyAdUnitId();

        this.attachToParent();
        resumeSwapTimer();

        scheduleNextLoad();
    }

    /**
     * Compares by identity; the parameter pairs a lifecycle code with the activity it concerns.
     */
    private static boolean isSameActivity(Activity activity, androidx.core.util.Pair<Integer, Activity> aVoid) throws Exception {
        return aVoid.second == activity;
    }

    private void onLifecycleEvent(androidx.core.util.Pair<Integer, Activity> pair) throws Exception {
        // Codes other than started, stopped and destroyed fall through without effect.
        switch (pair.first) {
            case LifecycleManager.ACTIVITY_STARTED:
                onActivityStarted();
                break;
            case LifecycleManager.ACTIVITY_STOPPED:
                onActivityStopped();
                break;
            case LifecycleManager.ACTIVITY_DESTROYED:
                onActivityDestroyed();
                break;
        }
    }

    private static boolean isStopEvent(androidx.core.util.Pair<Integer, Activity> pair) throws Exception {
        return pair.first == LifecycleManager.ACTIVITY_DESTROYED;
    }

    /**
     * Adds the switcher only when it has no parent, so a repeated call cannot add it twice; it
     * spans the full width at the resource height with gravity from position.
     */
    private synchronized void attachToParent() {
        AdsLog.logDebug(LogCategory.BANNER, "attach to parent view");
        if (switcher.getParent() == null) {
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            getBannerHeight(), position.getGravity());
            switcher.setLayoutParams(params);
            container.addView(switcher);
        }
    }

    /**
     * Builds two MoPub views with autorefresh off, since reloading is driven by this class's
     * timers, each with a listener bound to its slot index; tablets get the 90 height size, other
     * devices 50.
     */
    private synchronized void createViews(Activity activity) {
        AdsLog.logVerbose(LogCategory.BANNER, "MoPubViews createBuilder");
        views = new MoPubView[2];
        views[0] = new MoPubView(activity);
        views[1] = new MoPubView(activity);

        for (int i = 0; i < views.length; i++) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            views[i].setAutorefreshEnabled(false);
            views[i].setBannerAdListener(new MoPubListener(i));
            views[i].setAdSize(DeviceUtils.isTablet(activity) ?
                    MoPubView.MoPubAdSize.HEIGHT_90 : MoPubView.MoPubAdSize.HEIGHT_50);
            // ViewSwitcher accepts at most two children, which matches the two-slot arrays.
            switcher.addView(views[i], params);
        }
    }

    @Override
    public void hide() {
        // Teardown touches views, so it runs on the main thread and is posted there when called
        // from elsewhere.
        if (ThreadUtils.isMainThread()) {
            hideInternal();
        } else {
            hideDeferred();
        }
    }

    private void hideDeferred() {
        Completable.complete().observeOn(AndroidSchedulers.mainThread()).doOnComplete(this::hideInternal).subscribe();
    }

    /**
     * Does nothing when nothing is shown. Timers are cancelled before the views are destroyed so
     * no pending load or swap runs against destroyed views.
     */
    private synchronized void hideInternal() {
        AdsLog.logInfo(LogCategory.BANNER, "Hide");
        if (views == null) {
            return;
        }

        cancelCacheTimer();
        stopSwapTimer();
        detachFromParent();
        destroyViews();
    }

    private synchronized void detachFromParent() {
        AdsLog.logDebug(LogCategory.BANNER, "detach from parent view");

        //noinspection ConstantConditions
        Views.removeFromParent(switcher);

        // With container cleared, the next show falls back to the activity content view unless a
        // parent is passed again.
        container = null;
    }

    /**
     * Destroys each MoPub view, drops the activity subscription, empties the switcher and resets
     * both flag arrays, returning to the pre-show state while keeping position and ad unit
     * rotation.
     */
    private synchronized void destroyViews() {
        AdsLog.logVerbose(LogCategory.BANNER, "MoPubViews destroy");
        assert views != null;
        for (int i = 0; i < views.length; i++) {
            views[i].destroy();
            views[i] = null;
        }
        views = null;

        if (activityDisposable != null) {
            activityDisposable.dispose();
            activityDisposable = null;
        }

        switcher.removeAllViews();
        loaded = new boolean[2];
        loading = new boolean[2];
    }

    //endregion

    //region APPLICATION CALLBACKS
    private void onActivityStarted() {
        // Example: stopped at 10,000 ms and started at 50,000 ms with expireTime 30,000 gives
        // 40,000 > 30,000, so both loaded flags clear and the next load fetches fresh ads;
        // hiddenAt of 0 skips the check.
        if (adUnits.hasAdUnits() && hiddenAt > 0 && SystemClock.elapsedRealtime() - hiddenAt > expireTime) {
            expireLoaded();
        }

        // If the timer does not exist yet, the resume is recorded as pending for the timer a later
        // load creates.
        resumeSwapTimer();
        scheduleNextLoad();
    }

    private void onActivityStopped() {
        // Stopping cancels a pending delayed load and pauses, rather than discards, the swap
        // timer.
        hiddenAt = SystemClock.elapsedRealtime();
        cancelCacheTimer();
        suspendSwapTimer();
    }

    private void onActivityDestroyed() {
        hide();
    }

    @Override
    public void onForeground() {
        // inForeground gates retries after failed loads; the tracker's session counters restart
        // each time the app comes to the foreground.
        inForeground = true;
        tracker.resetSessionCounters();
    }

    //region RETRY LOGIC

    @Override
    public void onSessionState(int sessionState) {
        // A finished session clears the retry backoff so the next failure starts again from the
        // first delay.
        if (sessionState == Session.FINISHED) {
            backoff.reset();
        }
    }

    @Override
    public void setEnabled(boolean b) {
        // Only true has an effect here: the backoff restarts and a load is attempted; false is
        // ignored.
        if (b) {
            backoff.reset();
            scheduleNextLoad();
        }
    }
    //endregion

    @Override
    public void onBackground() {
        inForeground = false;
    }
    //endregion

    //region EVENKT API
    @Override
    public synchronized Optional<AnalyticsEvent> getShowingAdEvent() {
        // Returns an event only when the switcher is attached, a child is visible and that view
        // holds an ad response; otherwise the Optional is empty.
        AnalyticsEvent result = null;
        if (switcher.getParent() != null) {
            final int index = switcher.getVisibleChildIndex();
            if (index >= 0 && views != null) {
                final MoPubView banner = views[index];
                if (banner.getAdResponse() != null) {
                    result = tracker.createAdInfoEvent(banner, index);
                }
            }
        }

        return new Optional<>(result);
    }

    /**
     * Emits one event per successful load; as a PublishSubject it gives late subscribers nothing
     * from earlier loads.
     */
    public Observable<Optional<AnalyticsEvent>> getEvents() {
        return eventSubject;
    }

    private Subject<Optional<AnalyticsEvent>> eventSubject = PublishSubject.create();

    @Override
    public Observable<ImpressionData> impressionStream() {
        return tracker.impressionStream();
    }
    //endregion

    //region CACHE LOGIC
    private synchronized void scheduleNextLoad() {
        // Does nothing without views. Precache mode loads the first slot that is not loaded and is
        // currently hidden in the switcher, and loads nothing if no such slot exists; standard
        // mode always targets view 0.
        if (views == null) {
            return;
        }

        if (precacheEnabled) {
            for (int i = 0; i < views.length; i++) {
                if (!loaded[i] && switcher.getInvisibleChildIndex() == i) {
                    loadBanner(i);
                    break;
                }
            }
        } else {
            loadBanner(0);
        }
    }

    /**
     * Replaces any pending delayed load with a timer that loads the given slot on the main thread
     * after delay ms.
     */
    private void scheduleCache(final int index, final long delay) {
        AdsLog.logVerbose(LogCategory.BANNER, "Schedule cache in: " + delay);
        cancelCacheTimer();
        cacheDisposable = Completable.timer(delay, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> loadBannerDeferred(index)).subscribe();
    }

    private void loadBannerDeferred(int index) throws Exception {
        loadBanner(index);
    }

    /**
     * Requests an ad for one slot unless it is already loading or loaded. If the SDK is not
     * initialized it waits for initialization and then reruns scheduleNextLoad, which may pick a
     * different slot.
     */
    private synchronized void loadBanner(int index) {

        // In standard mode the flag is cleared first, so view 0 reloads even while it still holds
        // an ad.
        if (!precacheEnabled) {
            // mark as not loaded,
            // even for already loaded, not shown banners.
            loaded[index] = false;
        }

        // Wait until MoPub is initialized.
        if (!AdsSdkInitializer.isInitialized()) {
            AdsLog.logDebug(LogCategory.BANNER, "Cache attempt failed: MoPub not initialized yet");
            cacheInitializer.getInitialization().observeOn(AndroidSchedulers.mainThread()).doOnComplete(this::scheduleNextLoad).subscribe();
            return;
        }

        if (views == null) {
            AdsLog.logError(LogCategory.BANNER, "Cache attempt failed: no banner");
            return;
        }

        if (!loading[index] && !loaded[index]) {
            AdsLog.logInfo(LogCategory.SDK, "Banner cache attempt with MoPub.canCollectPers... = %s", MoPub.canCollectPersonalInformation());

            // A direct load supersedes any delayed load still pending.
            cancelCacheTimer();

            // The same bid string goes into the keywords through the tag builder and, parsed into
            // objects, into the local extras.
            String headerBid = headerBidding.getBid(AdFormat.BANNER);
            String keywords = cacheInitializer.newTagBuilder().add(headerBid).build();
            views[index].setKeywords(keywords);
            views[index].setLocalExtras(BidStringParser.parseParamsAsObjects(headerBid));

            // loading is set before loadAd so a second request in the meantime is rejected; the
            // listener clears it on load or failure.
            loading[index] = true;
            views[index].loadAd();

            tracker.sendRequest(index);

            AdsLog.logDebug(LogCategory.BANNER, "load # " + index);
        } else {
            AdsLog.logDebug(LogCategory.BANNER, "Cache attempt failed: already loading or loaded");
        }
    }

    private synchronized void cancelCacheTimer() {
        if (cacheDisposable != null) {
            cacheDisposable.dispose();
            cacheDisposable = null;
        }
    }

    /**
     * Clears loaded for both slots but leaves loading and the visible view alone, so the next
     * scheduleNextLoad requests fresh ads.
     */
    private void expireLoaded() {
        AdsLog.logDebug(LogCategory.BANNER, "expire");
        for (int i = 0; i < loaded.length; i++) {
            loaded[i] = false;
        }
    }
    //endregion


    private final class MoPubListener extends BannerAdListenerAdapter {
        /**
         * Slot this listener reports for, fixed at creation so each callback updates the matching
         * flags.
         */
        private final int index;

        private MoPubListener(int index) {
            this.index = index;
        }

        /**
         * Clears loading, sets loaded and publishes an event. In standard mode any swap timer is
         * dropped, view 0's next reload is scheduled after swapInterval, the unit may rotate and
         * an impression is counted; in precache mode the first load creates the swap timer, which
         * starts only if a resume is pending.
         */
        @Override
        public void onBannerLoaded(MoPubView banner) {
            String network = BannerAdInfo.getNetworkName(banner);
            AdsLog.logDebug(LogCategory.BANNER, "onLoaded # " + this.index + " - " + network);

            // Reset retry
            backoff.reset();

            // Mark this view as not loading
            loading[this.index] = false;
            loaded[this.index] = true;

            tracker.onBannerLoaded(banner, this.index);
            eventSubject.onNext(new Optional<>(tracker.createAdInfoEvent(banner, index)));

            if (!precacheEnabled) {
                if (swapTimer != null) {
                    swapTimer.pause();
                    swapTimer = null;
                }
                scheduleCache(0, swapInterval);
                rotateAdUnit();
                tracker.onBannerImpression(banner, this.index);
            } else {
                if (swapTimer == null) {
                    swapTimer = new SwapTimer(swapInterval);
                    if (resumePending) {
                        swapTimer.start();
                    }
                }
            }
        }

        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
            // Retries only while inForeground, which onForeground sets and onBackground clears. The delay
            // comes from the backoff, and a successful load resets the backoff.
            AdsLog.logDebug(LogCategory.BANNER, "onFailed # " + this.index + " " + errorCode.name());
            // Both flags clear so a retry or a later scheduleNextLoad can request this slot again.
            loading[this.index] = false;
            loaded[this.index] = false;
            if (inForeground) {
                scheduleCache(this.index, backoff.nextDelay());
            }
            tracker.onFailed(errorCode.name());
        }

        @Override
        public void onBannerClicked(MoPubView banner) {
            AdsLog.logDebug(LogCategory.BANNER, "onClicked # " + index);
            tracker.onBannerClick(banner, index);
        }
    }

    /**
     * Swap logic run on each tick of a pausable timer built with swapInterval.
     */
    private final class SwapTimer extends PausableTimer {
        private SwapTimer(long interval) {
            super(interval);
        }

        @Override
        public boolean onTick(int tickNumber, long millisLeft) {
            // Both loaded: slot 0 is marked unloaded without a swap, so a later tick sees only
            // slot 1 and shows it. Exactly one loaded: it is shown and the other slot is scheduled
            // to load. Example: loaded {false, true} schedules slot 0 in cacheDelay ms, then shows
            // view 1 and marks it unloaded.
            if (loaded[0] && loaded[1]) {
                loaded[0] = false;
            } else if (loaded[0] || loaded[1]) {
                for (int i = 0; i < loaded.length; i++) {
                    if (loaded[i]) {
                        swapView(i);
                    } else {
                        scheduleCache(i, cacheDelay);
                    }
                }
            } else {
                AdsLog.logDebug(LogCategory.BANNER, "swap skipped");
            }
            return false;
        }
    }

    /**
     * Shows the slot without animation, marks it unloaded so it will be refilled, counts a swap
     * toward ad unit rotation and reports an impression if views still exist.
     */
    private synchronized void swapView(int index) {
        AdsLog.logDebug(LogCategory.BANNER, "swap # " + index);

        // Mark shown ad as not loaded
        loaded[index] = false;
        switcher.setVisibleChild(index, false);
        rotateAdUnit();

        if (views != null) {
            tracker.onBannerImpression(views[index], index);
        }
    }

    /**
     * Pauses and discards the timer, so a new one appears only with the next successful precache
     * load.
     */
    private void stopSwapTimer() {
        AdsLog.logDebug(LogCategory.BANNER, "stop swap timer");
        if (swapTimer != null) {
            swapTimer.pause();
            swapTimer = null;
        }
    }

    /**
     * Pauses an existing timer; with no timer it clears any pending resume, so a timer created
     * while stopped does not start.
     */
    private void suspendSwapTimer() {
        if (swapTimer != null) {
            AdsLog.logDebug(LogCategory.BANNER, "suspend swap timer");
            swapTimer.pause();
        } else {
            resumePending = false;
        }
    }

    /**
     * Restarts an existing timer, or marks a resume as pending for the timer a later precache load
     * creates.
     */
    private void resumeSwapTimer() {
        if (swapTimer != null) {
            AdsLog.logDebug(LogCategory.BANNER, "resume swap timer");
            swapTimer.start();
        } else {
            resumePending = true;
        }
    }

    BannerPosition getPosition() {
        return position;
    }

    String getPlacement() {
        return placement;
    }

    String getMode() {
        return precacheEnabled ? "precache" : "standard";
    }


    boolean isAutoShow() {
        return autoShow;
    }

    /**
     * Resets swap count and ad unit rotation on session start (event 104)
     */
    private void observeLifecycle() {
        // Follows the state of whichever session is current; switchMap drops the previous
        // session's state stream when a new session appears, and only the finished state passes
        // the filter.
        LifecycleManager.observeCurrentSessions()
                .switchMap(Session::observeState)
                .filter(BannerManager::isSessionFinished)
                .doOnNext(this::onSessionStart)
                .subscribe();
    }

    private static boolean isSessionFinished(Integer event) throws Exception {
        return event == Session.FINISHED;
    }

    /**
     * Runs for each finished state let through: the swap count restarts and rotation returns to
     * the first ad unit, applied to the views if shown.
     */
    private void onSessionStart(Integer event) throws Exception {
        swapCount = 0;
        adUnits.reset();
        applyAdUnitId();
    }

    /**
     * Pre-increments and compares for equality, so the unit advances only when the count first
     * reaches maxSwaps. Example: with maxSwaps 3 it advances on the third swap, later counts 4, 5
     * and so on never match again until a finished session resets the count, and a maxSwaps of 0
     * never matches.
     */
    private void rotateAdUnit() {
        if (maxSwaps == ++swapCount) {
            adUnits.advance();
            applyAdUnitId();
        }
    }
}
