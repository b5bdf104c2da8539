/*
 * Coordinates caching and showing of interstitials across the network states that a subclass
 * supplies through getStates. A cache attempt runs only when the server config, the local enable
 * flag, foreground and mediator initialization all hold, and then it runs on the main thread for
 * states that can load. Retry timers are kept in scheduled, keyed by fix action, with delays from
 * backoff; going to the background or disabling disposes them all. show checks config, placement
 * and two time limits, then asks states in turn to show while a watcher waits for an activity. Ad
 * activity status events, delayed 500 ms, are paired with each state and passed to fixState.
 */
package com.lorrafen.ads.interstitial;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Pair;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.lorrafen.ads.AdActivities;
import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.LogCategory;
import com.lorrafen.ads.RetryBackoff;
import com.lorrafen.ads.analytics.AdTimeKind;
import com.lorrafen.ads.interstitial.config.InterstitialConfig;
import com.lorrafen.ads.util.ThreadUtils;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.lifecycle.session.Session;
import com.lorrafen.rx.Optional;
import com.mopub.network.ImpressionData;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base interstitial mediation logic: enables and disables caching,
 * schedules cache retries and limits how often interstitials are shown.
 */
public abstract class BaseInterstitial<I extends InterstitialState> implements InterstitialMediator {

    /* Fix state kinds */
    private static final int FIX_STATE_NOT_SHOWN = 100;
    /**
     * Compared with statuses from AdActivities.observeAdActivityState in matchesFixState, like
     * FIX_STATE_CLOSED; FIX_STATE_NOT_SHOWN is used only by startCacheLoop.
     */
    private static final int FIX_STATE_SHOWN = 101;
    private static final int FIX_STATE_CLOSED = 102;

    /**
     * enableInterstitials and disableInterstitials always change this flag and enabledSubject together.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(false);
    private final BehaviorSubject<Boolean> enabledSubject = BehaviorSubject.createDefault(false);

    /* State flags */
    private final AtomicBoolean configured = new AtomicBoolean(false);
    /**
     * Set only by onMediatorInitialized and never cleared here.
     */
    private final AtomicBoolean mediatorInitialized = new AtomicBoolean(false);
    /**
     * Starts false, so no cache attempt or retry can happen before the first onForeground.
     */
    private final AtomicBoolean foreground = new AtomicBoolean(false);

    /* Watches for an activity after a show request; disposed when the show fails */
    private Disposable cacheTask;

    /**
     * Sends events of ad status.
     */
    protected final PublishSubject<Integer> events = PublishSubject.create();

    /**
     * Sends a limited event each time show is refused by a time limit.
     */
    private final LimitEventTracker limitTracker = new LimitEventTracker();

    /**
     * Holds scheduled tasks for retries.
     * They are disposed once cancelled.
     */
    private final ArrayMap<Integer, Disposable> scheduled = new ArrayMap<>();

    /**
     * This default is used until updateConfig; backoff is built from it and later receives every
     * new config.
     */
    private InterstitialConfig config = InterstitialConfig.createDefault();

    /**
     * Provides delays before cache retries.
     */
    protected RetryBackoff backoff = new RetryBackoff(config);

    public BaseInterstitial() {
        // The Disposable returned by this subscription is not kept, so it stays subscribed for the
        // object's life.
        observeEvents();
    }

    /**
     * Runs once, on the first updateConfig, after config and backoff already hold that config.
     */
    protected abstract void initialize(@NonNull InterstitialConfig config);

    /**
     * Runs on every updateConfig, after initialize on the first call.
     */
    protected void onConfigChanged(@NonNull InterstitialConfig next, boolean showImmediately) {
        // Nothing to do
    }

    /**
     * Get all underlying network states.
     */
    @NonNull
    protected abstract Observable<I> getStates();

    @Override
    public final void updateConfig(@NonNull InterstitialConfig next, boolean showImmediately) {
        // config and backoff are updated before initialize, so the first initialize already sees
        // the new config.
        config = next;
        backoff.updateConfig(next);
        // Only the first call sees false here, so later calls update config without initializing
        // again.
        if (!configured.getAndSet(true)) {
            initialize(config);
        }
        onConfigChanged(next, showImmediately);
    }

    @NonNull
    @Override
    public final Observable<Integer> observeReady() {
        // events is a PublishSubject and does not replay, so the merged one-shot source lets a
        // late subscriber learn at once that something is already loaded.
        return events.mergeWith(Observable.create((ObservableOnSubscribe<Integer>) this::emitIfLoaded));
    }

    /* Emits 1 if any interstitial is already loaded, then completes */
    private void emitIfLoaded(ObservableEmitter<Integer> emitter) throws Exception {
        // hasLoaded blocks on getStates until a loaded state appears or the stream completes.
        if (hasLoaded()) {
            emitter.onNext(Integer.valueOf(1));
        }
        emitter.onComplete();
    }

    @MainThread
    @Override
    public final void enableInterstitials() {
        AdsLog.logInfo(LogCategory.INTER, "Enable called");
        // compareAndSet makes a repeated enableInterstitials only log a warning instead of starting another
        // cache attempt.
        if (enabled.compareAndSet(false, true)) {
            enabledSubject.onNext(true);
            // Enabling is one of four conditions, so this may still do nothing; onForeground or
            // onMediatorInitialized then retry.
            tryCache();
        } else {
            AdsLog.logWarning(LogCategory.INTER, "Already enabled");
        }
    }

    @MainThread
    @Override
    public final void disableInterstitials() {
        AdsLog.logInfo(LogCategory.INTER, "Disable called");
        if (enabled.compareAndSet(true, false)) {
            // Pending retries are disposed before false is published.
            cancelAllScheduled();
            enabledSubject.onNext(false);
        } else {
            AdsLog.logWarning(LogCategory.INTER, "Already disabled");
        }
    }

    protected final void onMediatorInitialized() {
        AdsLog.logInfo(LogCategory.INTER, "Mediator successfully initialized");
        mediatorInitialized.set(true);
        // Initialization is one of canCache's conditions, so a cache attempt follows right away.
        tryCache();
    }

    private long uptime() {
        return SystemClock.uptimeMillis();
    }

    private long elapsedSince(long lastTime) {
        return uptime() - lastTime;
    }

    @CallSuper
    @MainThread
    @Override
    public void onForeground() {
        AdsLog.logInfo(LogCategory.INTER, "Move foreground");
        foreground.set(true);
        tryCache();
    }

    @CallSuper
    @MainThread
    @Override
    public void onSessionState(int sessionState) {
        if (sessionState == Session.FINISHED) {
            // Only Session.FINISHED resets backoff; other session states leave it as is.
            backoff.reset();
        }
    }

    @CallSuper
    @MainThread
    @Override
    public void setEnabled(boolean enabled) {
        // The parameter shadows the enabled field, which is not changed here; false does nothing
        // in this class.
        if (enabled) {
            backoff.reset();
            tryCache();
        }
    }

    @CallSuper
    @MainThread
    @Override
    public void onBackground() {
        AdsLog.logInfo(LogCategory.INTER, "Move background");
        foreground.set(false);
        // scheduleFix also refuses while in the background, so no new timers start until
        // onForeground.
        cancelAllScheduled();
    }

    private void startCacheLoop() {
        // Takes the first activity, switches to the state stream, and sends each state still in
        // SHOW_REQUESTED to fixState as NOT_SHOWN; the Disposable is kept so a failed show can
        // cancel the watch.
        cacheTask = AdActivities.waitForActivity(3)
                .take(1L)
                .switchMap(activity -> loadOnPing(activity))
                .filter(InterstitialState::isShowRequested)
                .doOnNext(this::onFixNotShown)
                .subscribe();
    }

    @NonNull
    private ObservableSource<I> loadOnPing(Activity activity) throws Exception {
        return getStates();
    }

    private void onFixNotShown(I state) throws Exception {
        fixState(state, FIX_STATE_NOT_SHOWN);
    }

    protected final void cancelCacheTask() {
        // Nulling the field makes a second call a no-op.
        if (cacheTask != null) {
            cacheTask.dispose();
            cacheTask = null;
        }
    }

    private void observeEvents() {
        // Each status is delayed, moved to the main thread, paired with every state from
        // getStates, kept if matchesFixState accepts it, then handed to fixState.
        AdActivities.observeAdActivityState()
                .flatMap(BaseInterstitial::delayedEmit)
                .observeOn((AndroidSchedulers.mainThread()))
                .flatMap(this::onStateEvent)
                .filter(BaseInterstitial::matchesFixState)
                .doOnNext(this::fixFromPair)
                .subscribe();
    }

    @NonNull
    private static ObservableSource<Integer> delayedEmit(Integer status) throws Exception {
        // delay runs on a background scheduler, which is why observeEvents switches back to the
        // main thread after it.
        return Observable.just(status).delay(500L, TimeUnit.MILLISECONDS);
    }

    @NonNull
    private static Pair pairWithState(Integer state, InterstitialState interstitial) throws Exception {
        // first holds the state object and second the status, the order matchesFixState and
        // fixFromPair read.
        return new Pair<>(interstitial, state);
    }

    @NonNull
    private ObservableSource<Pair> onStateEvent(Integer status) throws Exception {
        return getStates().map(interstitialState -> pairWithState(status, interstitialState));
    }

    private static boolean matchesFixState(@NonNull Pair pair) throws Exception {
        // SHOWN keeps states in SHOW_REQUESTED, CLOSED keeps states requested, playing or clicked,
        // and every other status is dropped; for example status 102 with a state in STATE_PLAYING
        // passes.
        if (((int) pair.second) == FIX_STATE_SHOWN) {
            return ((InterstitialState) pair.first).isShowRequested();
        } else if (((int) pair.second) == FIX_STATE_CLOSED) {
            return ((InterstitialState) pair.first).isInProgress();
        } else {
            return false;
        }
    }

    private void fixFromPair(@NonNull Pair pair) throws Exception {
        // pair.first came from getStates, which emits I, so this cast matches.
        fixState((I) pair.first, (int) pair.second);
    }

    /**
     * Execute state-fixing action.
     *
     * @param interstitialState Provided state.
     * @param fixStateKind      What action should be executed.
     * @see #FIX_STATE_NOT_SHOWN
     * @see #FIX_STATE_SHOWN
     * @see #FIX_STATE_CLOSED
     */
    protected void fixState(I interstitialState, int fixStateKind) {
        String fixReason;
        switch (fixStateKind) {
            case FIX_STATE_NOT_SHOWN: {
                fixReason = "NOT SHOWN";
                break;
            }
            case FIX_STATE_SHOWN: {
                fixReason = "SHOWN";
                break;
            }
            case FIX_STATE_CLOSED: {
                fixReason = "CLOSED";
                break;
            }
            default: {
                fixReason = "NotImplemented";
                break;
            }
        }
        // Only logs the fix reason, the state itself is not changed
        AdsLog.logInfo(LogCategory.INTER, "Fix state: " + fixReason);
    }

    private boolean canCache() {
        AdsLog.logVerbose(LogCategory.INTER, "Cache attempt");
        // Checks run in this order and the first failing one is logged; all four must hold.
        if (!config.isEnabled()) {
            AdsLog.logInfo(LogCategory.INTER, "Cache attempt failed: disabled on server.");
            return false;
        }
        if (!enabled.get()) {
            AdsLog.logInfo(LogCategory.INTER, "Cache attempt failed: disabled locally.");
            return false;
        }
        if (!foreground.get()) {
            AdsLog.logInfo(LogCategory.INTER, "Cache attempt failed: retry now allowed.");
            return false;
        }
        if (!mediatorInitialized.get()) {
            AdsLog.logInfo(LogCategory.INTER, "Cache attempt failed: mediator not initialized.");
            return false;
        }
        return true;
    }

    private void tryCache() {
        if (canCache()) {
            // Disposing all timers first keeps a pending retry from firing a second attempt right
            // after this one.
            cancelAllScheduled();
            if (ThreadUtils.isMainThread()) {
                cacheReady();
            } else {
                // Off the main thread, cacheReady is posted to the main thread and tryCache
                // returns before it runs.
                Completable.complete()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(this::cacheReady)
                        .subscribe();
            }
        }
    }

    protected final void fixIfReady(int fixStateAction) {
        if (canCache()) {
            // Unlike tryCache, only the timer for this action is cancelled and only the matching
            // state is cached.
            cancelScheduled(fixStateAction);
            if (ThreadUtils.isMainThread()) {
                fixByType(fixStateAction);
            } else {
                Completable.complete()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(() -> fixNow(fixStateAction))
                        .subscribe();
            }
        }
    }

    private void fixNow(int fixStateAction) throws Exception {
        fixByType(fixStateAction);
    }

    protected void cacheReady() {
        // Calls cache(null) on every state that can load; the base cache only logs and returns
        // false.
        getStates()
                .filter(InterstitialState::canLoad)
                .doOnNext(BaseInterstitial::cacheOne)
                .subscribe();
    }

    private static void cacheOne(@NonNull InterstitialState interstitial) throws Exception {
        interstitial.cache(null);
    }

    protected void fixByType(int type) {
        getStates().filter(interstitial -> matchesType(type, interstitial))
                .doOnNext(BaseInterstitial::cacheInterstitial)
                .subscribe();
    }

    private static boolean matchesType(int type, InterstitialState interstitial) throws Exception {
        // The fix action value is compared with getInterstitialId, so it selects one state by its
        // id.
        return interstitial.canLoad() && interstitial.getInterstitialId() == type;
    }

    private static void cacheInterstitial(@NonNull InterstitialState interstitial) throws Exception {
        interstitial.cache(null);
    }

    public final boolean hasLoaded() {
        // true if any state is loaded; false if none is or getStates emits nothing, through
        // defaultIfEmpty.
        return getStates().map(InterstitialState::isLoaded)
                .filter(BaseInterstitial::isTrue)
                .defaultIfEmpty(false)
                .blockingFirst();
    }

    private static boolean isTrue(@NonNull Boolean b) throws Exception {
        return b;
    }

    /**
     * Schedules a cache retry after the next backoff delay while in foreground.
     *
     * @param fixStateAction Fix action type.
     */
    protected final void fixAfterDelay(int fixStateAction) {
        // Returning here in the background leaves backoff.nextDelay unconsumed.
        if (!foreground.get()) {
            return;
        }
        // Each call takes the next delay from backoff, which session FINISHED or setEnabled(true)
        // reset.
        scheduleFix(backoff.nextDelay(), fixStateAction);
    }

    /**
     * Schedules cache attempt after the given delay.
     *
     * @param delayMillis    Millisec to wait.
     * @param fixStateAction Fix action type.
     */
    protected final void scheduleFix(long delayMillis, int fixStateAction) {
        if (!foreground.get()) {
            return;
        }
        // The lock is needed because timers call tryCache, and so cancelAllScheduled, off the main
        // thread.
        synchronized (scheduled) {
            // At most one timer per action: scheduleFix(2000, 1) then scheduleFix(5000, 1) leaves
            // only the 5000 ms timer.
            cancelScheduled(fixStateAction);
            AdsLog.logVerbose(LogCategory.INTER, "Schedule cache in: " + delayMillis);
            final Disposable scheduledTask =
                    Completable.timer(delayMillis, TimeUnit.MILLISECONDS)
                            .doOnComplete(this::tryCache)
                            .subscribe();
            scheduled.put(fixStateAction, scheduledTask);
        }
    }

    private void cancelScheduled(Integer fixStateAction) {
        synchronized (scheduled) {
            Disposable scheduledTask = scheduled.remove(fixStateAction);
            if (scheduledTask != null) {
                scheduledTask.dispose();
            }
        }
    }

    private void cancelAllScheduled() {
        synchronized (scheduled) {
            // Removing through the iterator lets entries go while iterating without a concurrent
            // modification error.
            Iterator<Map.Entry<Integer, Disposable>> entryIterator = scheduled.entrySet().iterator();
            while (entryIterator.hasNext()) {
                entryIterator.next().getValue().dispose();
                entryIterator.remove();
            }
        }
    }

    @MainThread
    @Override
    public final boolean show(@NonNull String placementName) {
        AdsLog.logInfo(LogCategory.INTER, "Show attempt");
        // Stays false on every refusal branch below.
        boolean canShow = false;
        if (!config.isEnabled()) {
            AdsLog.logInfo(LogCategory.INTER, "Show attempt failed: disabled on server.");
        } else if (!enabled.get()) {
            AdsLog.logInfo(LogCategory.INTER, "Show attempt failed: disabled locally.");
        } else if (!config.hasPlacement(placementName)) {
            AdsLog.logInfo(LogCategory.INTER, "Show attempt failed: placement " + placementName + " disabled");
        } else if (elapsedSince(lastInterstitialTime) < config.getInterstitialDelay()) {
            AdsLog.logInfo(LogCategory.INTER, "Show attempt failed: limited.");
            limitTracker.trackLimit(AdTimeKind.INTER_TIME, config.getInterstitialDelay());
        } else if (elapsedSince(lastRewardedTime) < config.getRewardedDelay()) {
            AdsLog.logInfo(LogCategory.INTER, "Show attempt failed: limited by rewarded.");
            limitTracker.trackLimit(AdTimeKind.REWARDED_TIME, config.getRewardedDelay());
        } else {
            if (ThreadUtils.isMainThread()) {
                // On the main thread the watch starts synchronously before showRequest; a false
                // result or error disposes it and the call returns false.
                canShow = Completable.fromAction(this::startCacheLoop)
                        .andThen(showRequest(placementName))
                        .doOnSuccess(this::onShowComplete)
                        .doOnError(this::onShowFailed)
                        .onErrorReturnItem(false)
                        .blockingGet();
            } else {
                // From another thread, startCacheLoop is posted to the main thread and the caller
                // blocks on blockingGet for the result.
                canShow = Completable.complete()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(this::startCacheLoop)
                        .andThen(showRequest(placementName))
                        .doOnSuccess(this::onCacheComplete)
                        .doOnError(this::onCacheFailed)
                        .onErrorReturnItem(false)
                        .blockingGet();
            }
        }
        return canShow;
    }

    private void onShowComplete(Boolean success) throws Exception {
        if (!success) cancelCacheTask();
    }

    private void onShowFailed(Throwable ignore) throws Exception {
        cancelCacheTask();
    }

    private void onCacheComplete(Boolean success) throws Exception {
        if (!success) cancelCacheTask();
    }

    private void onCacheFailed(Throwable ignore) throws Exception {
        cancelCacheTask();
    }

    private Single<Boolean> showRequest(@NonNull String placementName) {
        // Asks states in order until one returns true from show; firstOrError then ends the
        // stream, and if none accepts or there are none the error becomes false.
        return getStates()
                .filter(interstitialState -> showPlacement(placementName, interstitialState))
                .map(BaseInterstitial::alwaysTrue)
                .firstOrError()
                .onErrorReturnItem(false);
    }

    private static boolean showPlacement(String placementName, @NonNull InterstitialState interstitialState)
            throws Exception {
        return interstitialState.show(placementName);
    }

    private static Boolean alwaysTrue(@NonNull InterstitialState interstitialState) throws Exception {
        return true;
    }

    @NonNull
    @Override
    public final Optional<AnalyticsEvent> getShowingAdEvent() {
        // Uses the first state that is requested, playing or clicked; with none, an Optional
        // holding null is returned.
        return getStates().filter(InterstitialState::isInProgress)
                .map(BaseInterstitial::wrapEvent)
                .defaultIfEmpty(new Optional<>(null))
                .blockingFirst();
    }

    @NonNull
    private static Optional wrapEvent(@NonNull InterstitialState interstitialState) throws Exception {
        return new Optional<>(interstitialState.getAnalyticsEvent());
    }

    @NonNull
    @Override
    public Observable<ImpressionData> impressionStream() {
        // Merges the impression streams of every state's analytics tracker into one stream.
        return Observable.merge(getStates().map(BaseInterstitial::impressionsOf));
    }

    @NonNull
    private static Observable<ImpressionData> impressionsOf(@NonNull InterstitialState interstitialState) throws Exception {
        return interstitialState.getEvent().impressionStream();
    }

    /**
     * Both times start at 0, so before a setter is called a limit applies only while device uptime
     * is below its delay.
     */
    private long lastInterstitialTime;
    private long lastRewardedTime;

    @CallSuper
    @MainThread
    @Override
    public void setRewardedInterval(long lastRewardedTime) {
        this.lastRewardedTime = lastRewardedTime;
    }

    @CallSuper
    @MainThread
    @Override
    public void setInterstitialInterval(long lastInterstitialTime) {
        this.lastInterstitialTime = lastInterstitialTime;
    }

}
