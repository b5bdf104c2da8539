/*
 * Mediates rewarded ads over up to two MoPub ad unit slots built from the config's first and
 * second IDs. Once the ads SDK finishes starting up, the manager registers its MoPub listener and
 * reports itself initialized. loadAd picks one unit that can load, alternating between units when
 * both have IDs, and schedules another attempt when none qualifies or the cache request is
 * refused. MoPub callbacks reach ManagerListener, which finds the unit by its active ID, moves it
 * to a new state, and emits codes 1 to 5 on eventSubject. Activity lifecycle calls are forwarded
 * to MoPub, and every unit's impressions are republished on one stream.
 */
package com.lorrafen.ads.rewarded.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.LogCategory;
import com.lorrafen.ads.analytics.AdEvents;
import com.lorrafen.ads.mediation.AdsSdkInitializer;
import com.lorrafen.ads.rewarded.BaseRewardedMediator;
import com.lorrafen.ads.rewarded.RewardedAdState;
import com.lorrafen.ads.rewarded.config.RewardedConfig;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.lifecycle.session.SessionTracker;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.network.ImpressionData;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MoPubRewardedManager extends BaseRewardedMediator<MoPubRewardedUnit> {
    private final Context context;
    private final AdsSdkInitializer adsSdk;
    /**
     * Index i holds the unit with adId i + 1, and no more than two are ever added. The
     * copy-on-write list lets callbacks and streams iterate while onConfigUpdated adds units.
     */
    private final CopyOnWriteArrayList<MoPubRewardedUnit> adUnits;
    private ManagerListener listener;
    /**
     * Each unit's tracker impressions are fed into this subject. As a PublishSubject, it gives
     * subscribers only the impressions that arrive after they subscribe.
     */
    private PublishSubject<ImpressionData> impressionSubject;

    /**
     * The unit last chosen by loadAd; isUnitsTurn skips it when both units have IDs.
     */
    private MoPubRewardedUnit currentUnit;

    public MoPubRewardedManager(Context context, AdsSdkInitializer adsSdk, LifecycleManager lifecycleManager) {
        this.context = context;
        this.adsSdk = adsSdk;
        this.adUnits = new CopyOnWriteArrayList<>();
        this.listener = new ManagerListener(lifecycleManager.getSessionTracker());
        this.impressionSubject = PublishSubject.create();
    }

    @Override
    public Observable<ImpressionData> impressionStream() {
        return impressionSubject;
    }

    @Override
    protected void applyConfig(RewardedConfig config) {
        // The listener is registered, and the mediator reported initialized, only when SDK startup
        // completes; on error the failure is only logged.
        this.adsSdk.requestAds(AdapterNetworks.getAdapterClasses())
                .doOnComplete(() -> {
                    MoPubRewardedVideos.setRewardedVideoListener(listener);
                    onMediatorInitialized();
                }).subscribe(() -> { }, error -> AdsLog.logError(LogCategory.REWARDED, "Ads SDK initialization error", error));
    }

    @Override
    protected Observable<MoPubRewardedUnit> getAdStream() {
        return Observable.fromIterable(adUnits);
    }

    @Override
    protected void onConfigUpdated(RewardedConfig config, boolean highPriority) {
        super.onConfigUpdated(config, highPriority);
        // A null or empty ID still creates the slot for its index, but loadAdUnit ignores the ID,
        // so the slot keeps any earlier ID.
        String[] adUnitIds = new String[]{config.getFirstAdUnit(), config.getSecondAdUnit()};

        for (int i = 0; i < adUnitIds.length; i++) {
            MoPubRewardedUnit unit;
            if (adUnits.size() > i) {
                unit = adUnits.get(i);
            } else {
                // Slot numbering starts at 1, so the first unit reports load type "main" and the
                // second "fast".
                unit = new MoPubRewardedUnit(context, i + 1);
                adUnits.add(unit);
                // The subscription is made only when a unit is created, so reusing a unit on later
                // config updates adds no duplicate impression forwarding.
                unit.getTracker().impressionStream()
                        .doOnNext(this::publishImpression)
                        .subscribe();
            }
            unit.loadAdUnit(highPriority, adUnitIds[i]);
        }
    }

    private void publishImpression(ImpressionData data) throws Exception {
        impressionSubject.onNext(data);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);
        MoPub.onCreate(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        MoPub.onStart(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        MoPub.onResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        MoPub.onPause(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        MoPub.onStop(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        MoPub.onDestroy(activity);
    }

    /**
     * Patterns 100, 101 and 102 replay a playback error, a start or a close through the listener,
     * as if MoPub had sent them; each takes effect only if the unit accepts the matching state
     * change.
     */
    @Override
    protected void fixState(MoPubRewardedUnit unit, int pattern) {
        super.fixState(unit, pattern);
        switch (pattern) {
            case 100: {
                listener.onRewardedVideoPlaybackError(unit.getAdUnitId(), MoPubErrorCode.UNSPECIFIED);
                break;
            }
            case 101: {
                listener.onRewardedVideoStarted(unit.getAdUnitId());
                break;
            }
            case 102: {
                listener.onRewardedVideoClosed(unit.getAdUnitId());
                break;
            }
        }
    }

    /**
     * Blocks the calling thread until one cache attempt is decided. Example: with both IDs set and
     * currentUnit being unit 1, unit 1 is filtered out. Unit 2 is cached if it can load; if
     * cacheAd returns false, negate turns that into true and onCacheFailed schedules a retry. If
     * no unit passes the filters, onNoAdUnits schedules a retry instead.
     */
    @Override
    protected void loadAd() {
        getAdStream()
                .filter(RewardedAdState::canLoad)
                .filter((unit) -> isUnitsTurn(unit))
                .firstElement()
                .doOnComplete(this::onNoAdUnits)
                .doOnError(this::onCacheError)
                .doOnSuccess(this::setCurrentUnit)
                .map(this::cacheUnit)
                .filter((value) -> negate(value))
                .doOnSuccess(this::onCacheFailed)
                .onErrorComplete()
                .ignoreElement()
                .blockingAwait();
    }

    /**
     * Both units must exist and both must hold a non-empty active ID; a pending ID does not count.
     */
    private boolean hasBothAdUnits() {
        return adUnits.size() == 2 && adUnits.get(0).hasAdUnitId() && adUnits.get(1).hasAdUnitId();
    }

    /**
     * With fewer than two usable IDs any loadable unit may be picked; with two, the unit picked
     * last is skipped so caching alternates.
     */
    private boolean isUnitsTurn(MoPubRewardedUnit unit) throws Exception {
        return !hasBothAdUnits() || unit != currentUnit;
    }

    private void onNoAdUnits() throws Exception {
        AdsLog.logDebug(LogCategory.REWARDED, "No available AdUnit to cache");
        scheduleCache();
    }

    private void onCacheError(Throwable error) throws Exception {
        AdsLog.logError(LogCategory.REWARDED, "Cache attempt error", error);
        scheduleCache();
    }

    private void setCurrentUnit(MoPubRewardedUnit unit) throws Exception {
        this.currentUnit = unit;
    }

    private Boolean cacheUnit(MoPubRewardedUnit unit) throws Exception {
        return unit.cacheAd(adsSdk.newTagBuilder().build());
    }

    private static boolean negate(Boolean value) throws Exception {
        return !value;
    }

    private void onCacheFailed(Boolean value) throws Exception {
        scheduleCache();
    }

    /**
     * Matches only the active ID, not a pending one; on no match it logs and returns null, and
     * every callback stops on null.
     */
    private MoPubRewardedUnit findUnit(String adUnitId) {
        for (MoPubRewardedUnit unit : adUnits) {
            if (unit.hasAdUnitId() && unit.getAdUnitId().equals(adUnitId)) {
                return unit;
            }
        }

        AdsLog.logWarning(LogCategory.REWARDED, "Unable to get rewarded video for: " + adUnitId);
        return null;
    }

    /**
     * Codes sent on eventSubject: 1 loaded, 2 started, 3 clicked, 4 completed, 5 show finished by
     * close or playback error.
     */
    private final class ManagerListener extends MoPubRewardedListenerAdapter {
        private SessionTracker session;
        /**
         * Set from elapsedRealtime when a video starts and set to -1 after completion or a
         * finished show.
         */
        private long showStartTime;

        private ManagerListener(SessionTracker sessionTracker) {
            session = sessionTracker;
        }

        @Override
        public void onRewardedVideoLoadSuccess(String adUnitId) {
            AdsLog.logVerbose(LogCategory.REWARDED, "[CALLBACK] onRewardedVideoLoadSuccess: " + adUnitId);
            MoPubRewardedUnit unit = findUnit(adUnitId);
            if (unit == null) return;

            // A load counts only if MoPub also reports the video as available; otherwise the unit
            // is marked as failed and another cache attempt is scheduled.
            if (MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
                unit.applyState(RewardedAdState.STATE_LOADED);
                cacheScheduler.reset();
                eventSubject.onNext(1);
            } else {
                AdsLog.logInfo(LogCategory.REWARDED, "Load not confirmed by MoPub");
                unit.applyState(RewardedAdState.STATE_LOAD_FAILED);
                scheduleCache();
            }
        }

        @Override
        public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
            AdsLog.logVerbose(LogCategory.REWARDED, "[CALLBACK] onRewardedVideoLoadFailure: " + adUnitId);
            MoPubRewardedUnit unit = findUnit(adUnitId);
            // The error is reported and a retry scheduled only if the unit accepts the LOAD_FAILED
            // state.
            if (unit != null && unit.requestState(RewardedAdState.STATE_LOAD_FAILED)) {
                unit.handleError(errorCode);
                scheduleCache();
            }
        }

        @Override
        public void onRewardedVideoStarted(String adUnitId) {
            AdsLog.logVerbose(LogCategory.REWARDED, "[CALLBACK] onRewardedVideoStarted: " + adUnitId);
            MoPubRewardedUnit unit = findUnit(adUnitId);
            // Screen tracking is cleared, pending retries are cancelled and the view timer starts
            // only when the unit accepts state 6.
            if (unit != null && unit.requestState(6)) {
                AdEvents.trackScreen((String) null);
                cancelRetry();
                showStartTime = SystemClock.elapsedRealtime();
                eventSubject.onNext(2);

                // With two ad units, start caching the other one while this one is shown
                if (hasBothAdUnits()) {
                    tryCache();
                }
            }
        }

        @Override
        public void onRewardedVideoClicked(String adUnitId) {
            AdsLog.logVerbose(LogCategory.REWARDED, "[CALLBACK] onRewardedVideoClicked: " + adUnitId);
            MoPubRewardedUnit unit = findUnit(adUnitId);
            if (unit != null && unit.requestState(8)) {
                eventSubject.onNext(3);
            }
        }

        @Override
        public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
            AdsLog.logVerbose(LogCategory.REWARDED, "[CALLBACK] onRewardedVideoCompleted: " + adUnitIds);
            MoPubRewardedUnit unit = null;
            Iterator<String> iterator = adUnitIds.iterator();
            // The first ID in the set that matches an active unit ID is used; the other IDs are
            // ignored.
            while (iterator.hasNext() && unit == null) {
                unit = findUnit(iterator.next());
            }
            if (unit != null && unit.requestState(9)) {
                showStartTime = -1;
                eventSubject.onNext(4);
            }
        }

        @Override
        public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
            AdsLog.logVerbose(LogCategory.REWARDED, "[CALLBACK] onRewardedVideoPlaybackError: " + adUnitId);
            MoPubRewardedUnit unit = findUnit(adUnitId);
            if (unit != null && unit.requestState(7)) {
                unit.handleError(errorCode);
                finishShowing(unit);
            }
        }

        @Override
        public void onRewardedVideoClosed(String adUnitId) {
            AdsLog.logVerbose(LogCategory.REWARDED, "[CALLBACK] onRewardedVideoClosed");
            MoPubRewardedUnit unit = findUnit(adUnitId);
            if (unit == null) return;

            // For networks other than admob, a close after at least 12000 ms of viewing in an
            // active session is treated as a completion first. Example: started at 100000 and
            // closed at 113000 gives 13000, so a completion with a placeholder reward is sent
            // before the close.
            if (!"admob".equals(unit.getNetworkName())) {
                if (isViewTimeEnough(showStartTime)) {
                    AdsLog.logDebug(LogCategory.REWARDED, unit.getLogPrefix() + "Fix state: COMPLETE");
                    onRewardedVideoCompleted(Collections.singleton(adUnitId), MoPubReward.success("", -123));
                }
            }
            // If the unit rejects state 10, the show is left unfinished and no code 5 is emitted.
            if (!unit.requestState(10)) return;

            finishShowing(unit);
        }

        /**
         * A negative start, set after a completion or finished show, yields false, so a later
         * close cannot send a second completion.
         */
        private boolean isViewTimeEnough(long startTime) {
            return startTime >= 0 && session.isActive() &&
                    (SystemClock.elapsedRealtime() - startTime) >= 12000L;
        }

        /**
         * Shared by the close and playback-error paths: it clears MoPub's currently showing ad
         * unit, emits code 5 and starts the next cache attempt.
         */
        private void finishShowing(MoPubRewardedUnit unit) {
            showStartTime = -1;
            MoPubRewardedVideoManager.resetCurrentlyShowingAdUnitId();
            eventSubject.onNext(5);
            tryCache();
        }
    }
}
