/*
 * Runs the shared rewarded-ad flow over an ad stream that subclasses provide. tryCache re-checks
 * the caching gates whenever enable, onForeground, mediator initialization or a session re-enable
 * may have opened them, and scheduleCache retries it later on a backoff timer. showAd checks the
 * server flag, the local flag, the placement and the cache in that order, and falls back to cross
 * promo when nothing is cached. The show itself runs on the main thread, while a retry loop
 * watches for ads left in the show-requested state. A pipeline started in the constructor pairs
 * delayed ad activity events with each ad and sends the matching pairs to fixState.
 */
package com.lorrafen.ads.rewarded;

import android.app.Activity;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import com.lorrafen.ads.AdActivities;
import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.LogCategory;
import com.lorrafen.ads.RetryBackoff;
import com.lorrafen.ads.rewarded.config.RewardedConfig;
import com.lorrafen.ads.util.ThreadUtils;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.crosspromo.CrossPromoManager;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.lifecycle.session.Session;
import com.lorrafen.rx.Optional;
import com.mopub.network.ImpressionData;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gates caching on the server config, enable(), the onForeground/onBackground flag, mediator
 * initialization and no ad already loaded or loading. Subclasses supply getAdStream, loadAd and
 * applyConfig.
 */
public abstract class BaseRewardedMediator<R extends RewardedAdState> implements RewardedAdController {
    /**
     * Local on/off switch, changed only by compareAndSet in enable and disable, so repeated calls
     * to either are ignored.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(false);
    /**
     * Mirrors enabled for observers and starts at false, so a new subscriber sees the current
     * value at once.
     */
    private final BehaviorSubject<Boolean> enabledSubject = BehaviorSubject.createDefault(false);
    /**
     * Guards applyConfig so that it runs only for the first updateConfig call.
     */
    private final AtomicBoolean configured = new AtomicBoolean(false);
    /**
     * Set by onMediatorInitialized; nothing in this class clears it.
     */
    private final AtomicBoolean mediatorInitialized = new AtomicBoolean(false);
    /**
     * Starts false, so no load happens before the first onForeground call.
     */
    private final AtomicBoolean inForeground = new AtomicBoolean(false);

    /**
     * Subclasses push rewarded events here; observeEvents merges it with the cached-state and
     * cross promo sources.
     */
    protected final PublishSubject<Integer> eventSubject = PublishSubject.create();

    private final CrossPromoManager crossPromo;

    /**
     * Holds the default config until updateConfig replaces it; canCache and showAd read it on
     * every call.
     */
    private RewardedConfig config;

    /**
     * Supplies retry delays to scheduleCache; it is reset when a session finishes or is
     * re-enabled.
     */
    protected RetryBackoff cacheScheduler;
    /**
     * Pending timer from scheduleCache, or null; cancelScheduledCache disposes it and clears it.
     */
    private Disposable cacheDisposable;

    /**
     * Subscription of the show retry loop, or null; cancelRetry clears it.
     */
    private Disposable retryDisposable;

    public BaseRewardedMediator() {
        crossPromo = CrossPromoManager.getInstance();

        config = RewardedConfig.createDefault();
        cacheScheduler = new RetryBackoff(config);

        // The pipeline starts at construction, so activity events are handled even before enable
        // is called or a config arrives.
        startEventPipeline();
    }

    @Override
    public final void updateConfig(RewardedConfig config, boolean forceUpdate) {
        this.config = config;
        // The backoff sees every new config, while applyConfig below sees only the first.
        cacheScheduler.updateConfig(config);

        // getAndSet makes applyConfig run on the first update only; later updates reach subclasses
        // only through onConfigUpdated.
        if (!configured.getAndSet(true)) {
            applyConfig(config);
        }

        onConfigUpdated(config, forceUpdate);
    }

    protected abstract void applyConfig(RewardedConfig config);

    /**
     * Hook called after every updateConfig, including the first; forceUpdate is passed through
     * unchanged.
     */
    protected void onConfigUpdated(RewardedConfig config, boolean forceUpdate) {
    }

    @Override
    public final Observable<Integer> observeEvents() {
        // Each subscriber gets the subclass events, a one-shot 1 if anything is cached, and cross
        // promo events mapped through mapEventToState.
        return eventSubject
                .mergeWith(Observable.create(this::emitCachedState))
                .mergeWith(crossPromo.observeRewardedEvents()
                        .map(BaseRewardedMediator::mapEventToState));
    }

    @SuppressWarnings("unchecked")
    private void emitCachedState(ObservableEmitter e) throws Exception {
        // Runs once per subscriber, at subscription time. It emits 1 when either a mediated ad or
        // a cross promo campaign is cached, then completes so this source does not hold the merged
        // stream open.
        if (isCached() || crossPromo.hasCachedCampaign()) {
            e.onNext(1);
        }
        e.onComplete();
    }

    // Maps cross promo events to rewarded events
    private static Integer mapEventToState(Integer adCloseEvent) throws Exception {
        // Example: a cross promo 102 becomes 5, and any code other than 101, 102 or 103 becomes 0.
        switch (adCloseEvent) {
            case 101:
                return 2;
            case 102:
                return 5;
            case 103:
                return 4;
            default:
                return 0;
        }
    }

    @Override
    public final void enable() {
        AdsLog.logInfo(LogCategory.REWARDED, "Enable called");

        // Only the false-to-true transition publishes and tries caching; a second enable just logs
        // a warning.
        if (enabled.compareAndSet(false, true)) {
            enabledSubject.onNext(true);
            tryCache();
        } else {
            AdsLog.logWarning(LogCategory.REWARDED, "Already enabled");
        }
    }

    @Override
    public final void disable() {
        AdsLog.logInfo(LogCategory.REWARDED, "Disable called");

        // The pending cache timer is cancelled before observers hear false; a load that is already
        // running is not touched.
        if (enabled.compareAndSet(true, false)) {
            cancelScheduledCache();
            enabledSubject.onNext(false);
        } else {
            AdsLog.logWarning(LogCategory.REWARDED, "Already disabled");
        }
    }

    protected final void onMediatorInitialized() {
        AdsLog.logInfo(LogCategory.REWARDED, "Mediator successfully initialized");
        // The flag must be set before tryCache, because canCache checks it.
        mediatorInitialized.set(true);
        tryCache();
    }

    @Override
    public final void onForeground() {
        AdsLog.logInfo(LogCategory.REWARDED, "Move foreground");
        inForeground.set(true);
        tryCache();
    }

    @Override
    public void onSessionState(int sessionState) {
        // Only FINISHED resets the backoff; every other session state is ignored.
        if (sessionState == Session.FINISHED) {
            cacheScheduler.reset();
        }
    }

    @Override
    public void setEnabled(boolean isSessionEnabled) {
        // false is ignored; true restarts the backoff from its start and tries to cache at once.
        if (isSessionEnabled) {
            cacheScheduler.reset();
            tryCache();
        }
    }

    @Override
    public final void onBackground() {
        AdsLog.logInfo(LogCategory.REWARDED, "Move background");
        inForeground.set(false);
        // Only the pending timer is cancelled; caching resumes through tryCache on the next
        // onForeground.
        cancelScheduledCache();
    }

    private void startRetryLoop() {
        // Takes the first value from waitForActivity(3), then watches every ad. Any ad in
        // STATE_SHOW_REQUESTED is passed to fixState as 100 (NOT SHOWN). showAd starts this loop
        // before each show and cancels it when the show fails.
        retryDisposable = AdActivities.waitForActivity(3)
                .take(1L)
                .switchMap(it -> getRetryAdStream(it))
                .filter(RewardedAdState::isShowRequested)
                .doOnNext(this::markNotShown)
                .subscribe();
    }

    @SuppressWarnings("unchecked")
    private ObservableSource<R> getRetryAdStream(Activity activity) throws Exception {
        // The activity is not used; the loop watches the ads whichever activity arrived.
        return getAdStream();
    }

    private void markNotShown(RewardedAdState state) throws Exception {
        // Unchecked cast that relies on getAdStream emitting only R.
        R rewardedAdState = (R) state;
        fixState(rewardedAdState, 100);
    }

    /**
     * A second call finds the field null and does nothing.
     */
    protected final void cancelRetry() {
        if (retryDisposable != null) {
            retryDisposable.dispose();
            retryDisposable = null;
        }
    }

    private void startEventPipeline() {
        // delay each event by two seconds
        AdActivities.observeAdActivityState()
                .flatMap(BaseRewardedMediator::delayEvent)
                // pair event with each ad
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(this::combineWithAds)
                .filter(BaseRewardedMediator::isEventApplicable)
                // On each event we must set correct rewarded state
                .doOnNext(this::applyEvent)
                .subscribe();
    }

    /**
     * delay runs on RxJava's computation scheduler, which is why the observeOn to the main thread
     * follows it.
     */
    private static ObservableSource<Integer> delayEvent(Integer event) throws Exception {
        return Observable.just(event).delay(2L, TimeUnit.SECONDS);
    }

    private static Pair pairWithAd(Integer event, RewardedAdState adState) throws Exception {
        return new Pair(adState, event);
    }

    @SuppressWarnings("unchecked")
    private ObservableSource<Pair> combineWithAds(Integer event) throws Exception {
        return getAdStream()
                .map(it -> pairWithAd(event, it));
    }

    private static boolean isEventApplicable(Pair result) throws Exception {
        // Example: event 101 with an ad in STATE_SHOW_REQUESTED passes, but 101 with an ad already
        // playing is dropped. Event 102 passes for any showing state, and every other event is
        // dropped.
        if (result.second.equals(101)) {
            return ((RewardedAdState) result.first).isShowRequested();
        } else if (result.second.equals(102)) {
            return ((RewardedAdState) result.first).isShowing();
        }

        return false;
    }

    private void applyEvent(Pair result) throws Exception {
        RewardedAdState state = (RewardedAdState) result.first;
        int event = (int) result.second;
        fixState((R) state, event);
    }

    /**
     * The base version only logs a name for the event, and subclasses may override it to act on
     * the event. It receives 101 and 102 from the activity pipeline and 100 from the retry loop.
     */
    protected void fixState(R state, int event) {
        String eventName;

        switch (event) {
            case 101:
                eventName = "SHOWN";
                break;
            case 102:
                eventName = "CLOSED";
                break;
            case 100:
                eventName = "NOT SHOWN";
                break;
            default:
                eventName = "NotImplemented";
                break;
        }

        AdsLog.logInfo(LogCategory.REWARDED, "Fix state: " + eventName);
    }

    /**
     * The checks run in a fixed order and stop at the first failure, so the log names the first
     * unmet gate. The ad stream is queried only after the flag checks pass.
     */
    private boolean canCache() {
        AdsLog.logVerbose(LogCategory.REWARDED, "Cache attempt");

        if (!config.isEnabled()) {
            AdsLog.logInfo(LogCategory.REWARDED, "Cache attempt failed: disabled on server.");
            return false;
        }

        if (!enabled.get()) {
            AdsLog.logInfo(LogCategory.REWARDED, "Cache attempt failed: disabled locally.");
            return false;
        }

        // Check if we are in foreground
        if (!inForeground.get()) {
            AdsLog.logInfo(LogCategory.REWARDED, "Cache attempt failed: retry now allowed.");
            return false;
        }

        // Make sure mediator is initialized. If not postpone attempt
        if (!mediatorInitialized.get()) {
            AdsLog.logInfo(LogCategory.REWARDED, "Cache attempt failed: mediator not initialized.");
            return false;
        }

        // Stops a second load from starting while any ad is loaded or still loading.
        if (hasCachedOrLoading()) {
            AdsLog.logInfo(LogCategory.REWARDED, "Cache attempt failed: already cached or loading.");
            return false;
        }

        return true;
    }

    protected final void tryCache() {
        if (canCache()) {
            // A pending backoff timer is dropped because a load is starting now.
            cancelScheduledCache();

            if (ThreadUtils.isMainThread()) {
                loadAd();
            } else {
                // Off the main thread the load is posted to the main thread, so loadAd runs there
                // in both branches.
                Completable.complete()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(this::loadAd)
                        .subscribe();
            }
        }
    }

    /**
     * Subclasses call this to retry later; each call replaces the previous timer with one that
     * uses the next backoff delay.
     */
    protected final void scheduleCache() {
        cancelScheduledCache();

        final long delay = cacheScheduler.nextDelay();
        AdsLog.logVerbose(LogCategory.REWARDED, "Schedule cache in: " + delay);

        // tryCache re-checks every gate when the timer fires, so a retry that fires after a gate
        // has closed does nothing.
        cacheDisposable = Completable.timer(delay, TimeUnit.MILLISECONDS)
                .doOnComplete(this::tryCache)
                .subscribe();
    }

    private void cancelScheduledCache() {
        if (cacheDisposable != null) {
            cacheDisposable.dispose();
            cacheDisposable = null;
        }
    }

    @Override
    public boolean isCached() {
        // Blocks until the first loaded ad is seen (true) or the stream ends without one (false);
        // an error also yields false.
        return getAdStream()
                .map(RewardedAdState::isLoaded)
                .filter(BaseRewardedMediator::unbox)
                .defaultIfEmpty(false)
                .onErrorReturnItem(false)
                .blockingFirst();
    }

    private static boolean unbox(Boolean loaded) throws Exception {
        return loaded;
    }

    private boolean hasCachedOrLoading() {
        // Same pattern as isCached, but an ad that is still loading also counts as true.
        return getAdStream()
                .map(it -> it.isLoaded() || it.isLoading())
                .filter(BaseRewardedMediator::passThrough)
                .defaultIfEmpty(false)
                .onErrorReturnItem(false)
                .blockingFirst();
    }

    private static boolean passThrough(Boolean cachedOrLoading) throws Exception {
        return cachedOrLoading;
    }

    protected abstract void loadAd();

    @Override
    public final boolean showAd(String placement) {
        AdsLog.logInfo(LogCategory.REWARDED, "Show attempt");

        // The gates run in order: server flag, local flag, placement, cache.
        if (!config.isEnabled()) {
            AdsLog.logInfo(LogCategory.REWARDED, "Show attempt failed: disabled on server.");
            return false;
        }
        if (!enabled.get()) {
            AdsLog.logInfo(LogCategory.REWARDED, "Show attempt failed: disabled locally.");
            return false;
        }

        if (!config.hasPlacement(placement)) {
            AdsLog.logInfo(LogCategory.REWARDED, "Show attempt failed: placement " + placement + " disabled");
            return false;
        }

        if (!isCached()) {
            AdsLog.logInfo(LogCategory.REWARDED, "Show attempt failed: not cached.");

            // Cross promo is tried only when nothing is cached and the resumed activity is a
            // FragmentActivity; otherwise the method returns false.
            if (crossPromo.hasCachedCampaign()) {
                Activity activity = LifecycleManager.getActivityTracker().getResumedActivity();
                if (activity instanceof FragmentActivity) {
                    AdsLog.logInfo(LogCategory.REWARDED, "Attempt to show CrossPromo");
                    return crossPromo.forceShow((FragmentActivity) activity);
                }
            } else {
                AdsLog.logInfo(LogCategory.REWARDED, "Attempt to show CrossPromo failed. Not cached");
            }
            return false;
        }

        // ad is cached. we can show it

        if (ThreadUtils.isMainThread()) {
            // On the main thread every step runs inline: start the retry loop, show, then cancel
            // the loop if the show returned false or failed. blockingGet hands the show result
            // back to the caller.
            return Completable.fromAction(this::startRetryLoop)
                    .andThen(attemptShow(placement))
                    .doOnSuccess(this::onShowResultAsync)
                    .doOnError(this::onShowErrorAsync)
                    .onErrorReturnItem(false)
                    .blockingGet();
        } else {
            // From another thread, the retry loop start and the show are moved to the main thread
            // while the calling thread blocks for the result.
            return Completable.complete()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(this::startRetryLoop)
                    .andThen(attemptShow(placement))
                    .doOnSuccess(this::onShowResult)
                    .doOnError(this::onShowError)
                    .onErrorReturnItem(false)
                    .blockingGet();
        }
    }

    private void onShowResultAsync(Boolean showResult) throws Exception {
        if (!showResult) {
            cancelRetry();
        }
    }

    private void onShowErrorAsync(Throwable throwable) throws Exception {
        cancelRetry();
    }

    private void onShowResult(Boolean showResult) throws Exception {
        if (!showResult) {
            cancelRetry();
        }
    }

    private void onShowError(Throwable throwable) throws Exception {
        cancelRetry();
    }

    private Single<Boolean> attemptShow(String placement) {
        // Tries each loaded ad in turn and stops at the first whose showAd returns true. If none
        // does, firstOrError fails and the result becomes false.
        return getAdStream()
                .filter(RewardedAdState::isLoaded)
                .filter(adState -> showAdForPlacement(placement, adState))
                .map(BaseRewardedMediator::mapToTrue)
                .firstOrError()
                .onErrorReturnItem(false);
    }

    private static boolean showAdForPlacement(String placement, RewardedAdState adState) throws Exception {
        return adState.showAd(placement);
    }

    private static Boolean mapToTrue(RewardedAdState adState) throws Exception {
        return true;
    }

    @Override
    public final Optional<AnalyticsEvent> getShowingAdEvent() {
        // Returns the event of the first showing ad, or an empty Optional when no ad is showing.
        return getAdStream()
                .filter(RewardedAdState::isShowing)
                .map(BaseRewardedMediator::wrapAnalyticsEvent)
                .defaultIfEmpty(new Optional(null))
                .blockingFirst();
    }

    private static Optional wrapAnalyticsEvent(RewardedAdState adState) throws Exception {
        return new Optional(adState.getAnalyticsEvent());
    }

    @Override
    public Observable<ImpressionData> impressionStream() {
        // Flattens the impression stream of each ad into one stream, subscribing to each ad's
        // stream as that ad appears.
        return Observable.merge(getAdStream()
                .map(BaseRewardedMediator::impressionStream));
    }

    private static Observable<ImpressionData> impressionStream(RewardedAdState adState) throws Exception {
        return adState.getAnalytics().impressionStream();
    }

    protected abstract Observable<R> getAdStream();

    /**
     * These activity callbacks do nothing here; subclasses may override them because none is
     * final.
     */
    @Override
    public void onActivityCreated(Activity activity) {/*noop*/}

    @Override
    public void onActivityStarted(Activity activity) {/*noop*/}

    @Override
    public void onActivityResumed(Activity activity) {/*noop*/}

    @Override
    public void onActivityPaused(Activity activity) {/*noop*/}

    @Override
    public void onActivityStopped(Activity activity) {/*noop*/}

    @Override
    public void onActivityDestroyed(Activity activity) {/*noop*/}
}
