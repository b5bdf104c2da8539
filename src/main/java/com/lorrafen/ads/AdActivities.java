/*
 * Recognises ad screens by class names held in a fixed set, and uses the lifecycle tracker to wait
 * for, watch, finish or list activities. Every method shares that set and the ActivityTracker from
 * LifecycleManager: lookups compare Activity.getLocalClassName() against the set, and the
 * tracker's current or visible activity decides whether an activity still counts. waitForActivity
 * and observeActivities merge a live lifecycle stream with a one-time snapshot taken at
 * subscription, so subscribers also learn about an activity that was already on screen.
 */
package com.lorrafen.ads;

import android.app.Activity;

import androidx.core.util.Pair;

import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.lifecycle.activity.ActivityTracker;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public final class AdActivities {

    /**
     * Fully qualified activity class names to treat as ad screens, filled by the instance
     * initializer of an anonymous HashSet subclass. Entries are compared with getLocalClassName(),
     * which strips the app's own package prefix but returns the full name for classes outside that
     * package. Each entry must therefore be spelled exactly as that method reports it; nothing is
     * matched by prefix or by subclass.
     */
    private static final HashSet<String> adActivityClasses = new HashSet<String>() {
        {
            /* amazon */
            add("com.amazon.device.ads.DTBActivity");

            /* mopub */
            add("com.mopub.mobileads.MoPubActivity");
            add("com.mopub.mobileads.MraidActivity");
            add("com.mopub.common.MoPubBrowser");
            add("com.mopub.mobileads.MraidVideoPlayerActivity");
            add("com.mopub.mobileads.RewardedMraidActivity");
            add("com.mopub.common.privacy.ConsentDialogActivity");

            /* smaato */
            add("com.smaato.soma.interstitial.InterstitialActivity");
            add("com.smaato.soma.video.VASTAdActivity");
            add("com.smaato.soma.ExpandedBannerActivity");

            /* ironsource */
            add("com.ironsource.sdk.controller.ControllerActivity");
            add("com.ironsource.sdk.controller.InterstitialActivity");
            add("com.ironsource.sdk.controller.OpenUrlActivity");

            /* vungle */
            add("com.vungle.warren.ui.VungleActivity");
            add("com.vungle.warren.ui.VungleFlexViewActivity");
            add("com.vungle.warren.ui.VungleWebViewActivity");

            /* applovin */
            add("com.applovin.adview.AppLovinInterstitialActivity");
            add("com.applovin.impl.adview.AppLovinOrientationAwareInterstitialActivity");
            add("com.applovin.mediation.MaxDebuggerActivity");
            add("com.applovin.mediation.MaxDebuggerDetailActivity");

            /* facebook */
            add("com.facebook.ads.AudienceNetworkActivity");
            add("com.facebook.ads.internal.ipc.RemoteANActivity");

            /* google */
            add("com.google.android.gms.ads.AdActivity");
            add("com.google.android.gms.common.api.GoogleApiActivity");

            /* mytarget */
            add("com.belveren.drum.pad.machine.beat.target.common.MyTargetActivity");

            /* unity */
            add("com.unity3d.services.ads.adunit.AdUnitActivity");
            add("com.unity3d.services.ads.adunit.AdUnitTransparentActivity");
            add("com.unity3d.services.ads.adunit.AdUnitTransparentSoftwareActivity");
            add("com.unity3d.services.ads.adunit.AdUnitSoftwareActivity");

            /* fyber */
            add("com.fyber.inneractive.sdk.activities.InneractiveInternalBrowserActivity");
            add("com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity");
            add("com.fyber.inneractive.sdk.activities.InneractiveRichMediaVideoPlayerActivity");
            add("com.fyber.inneractive.sdk.activities.InneractiveRichMediaVideoPlayerActivityCore");

            /* yandex */
            add("com.yandex.mobile.ads.AdActivity");

            /* pubnative */
            add("net.pubnative.lite.sdk.consent.UserConsentActivity");
            add("net.pubnative.lite.sdk.interstitial.activity.MraidInterstitialActivity");
            add("net.pubnative.lite.sdk.interstitial.activity.VastInterstitialActivity");

            /* iqzone */
            add("com.iqzone.activities.InterstitialActivity");

            /* tapjoy */
            add("com.tapjoy.TJAdUnitActivity");
            add("com.tapjoy.mraid.view.ActionHandler");
            add("com.tapjoy.mraid.view.Browser");
            add("com.tapjoy.TJContentActivity");

            /* inmobi */
            add("com.inmobi.rendering.InMobiAdActivity");

            /* mintegral */
            add("com.mintegral.msdk.activity.MTGCommonActivity");
            add("com.mintegral.msdk.interstitial.view.MTGInterstitialActivity");
            add("com.mintegral.msdk.reward.player.MTGRewardVideoActivity");

            /* presage */
            add("io.presage.EulaActivity");
            add("io.presage.interstitial.InterstitialActivity");
            add("io.presage.interstitial.InterstitialAndroid8TransparentActivity");
            add("io.presage.interstitial.InterstitialAndroid8RotableActivity");
            add("io.presage.mraid.browser.ShortcutActivity");

            add("com.playableads.presenter.PlayableADActivity");
            add("com.playableads.presenter.NativeAdLandingPageActivity");
            add("com.playableads.activity.PlayableADActivity");

            add("com.applovin.sdk.AppLovinWebViewActivity");

            /* verizon */
            add("com.verizon.ads.interstitialvastadapter.VASTActivity");
            add("com.verizon.ads.interstitialwebadapter.WebViewActivity");
            add("com.verizon.ads.webview.MRAIDExpandedActivity");

            add("com.iqzone.activities.PostitialActivity");

            add("com.inmobi.ads.rendering.InMobiAdActivity");

            /* NEXAGE VAST SDK */
            add("org.nexage.sourcekit.vast.activity.VASTActivity");
            add("org.nexage.sourcekit.vast.activity.VPAIDActivity");

            /* BidMachine */
            add("io.bidmachine.adapters.mraid.MraidActivity");
            add("io.bidmachine.nativead.view.VideoPlayerActivity");
            add("io.bidmachine.ads.networks.mraid.MraidActivity");

            /* ralrero */
            add("com.ralrero.iab.mraid.activity.MraidActivity");
            add("com.ralrero.iab.vast.activity.VastActivity");

            /* cross-promo */
            add("com.lorrafen.crosspromo.ui.CrossPromoActivity");

            /* rate */
            add("com.lorrafen.rate.VikkiActivity");

            /* IQZoneSDK */
            add("com.iqzone.sautils.android.publish.ads.list3d.List3DActivity");
            add("com.iqzone.sautils.android.publish.adsCommon.activities.OverlayActivity");
            add("com.iqzone.sautils.android.publish.adsCommon.activities.FullScreenActivity");

            // These are separate from the similar names above because matching uses the whole
            // string, so each package variant of a class needs its own entry.
            add("io.presage.interstitial.ui.InterstitialActivity");
            add("io.presage.interstitial.ui.InterstitialAndroid8TransparentActivity");
            add("io.presage.interstitial.ui.InterstitialAndroid8RotableActivity");
            add("io.presage.mraid.browser.Android8AndLaterShortcutActivity");

            add("com.ogury.consent.manager.ConsentActivity");

            add("io.presage.core.activity.SBActivity");
        }
    };

    /**
     * True when the activity's local class name is not in the set. finishAdActivity negates it to
     * detect an ad screen.
     */
    public static boolean isNotAdActivity(Activity activity) {
        return !adActivityClasses.contains(activity.getLocalClassName());
    }

    /**
     * secondsToWait is given in seconds: watching starts that long after subscribing, so a show
     * gets that time to bring its ad up. Only activities that are not in the list and are still
     * the tracker's current activity come through.
     */
    public static Observable<Activity> waitForActivity(int secondsToWait) {
        // Fetched once per call and shared by the snapshot source and the current-activity filter
        // below.
        final ActivityTracker tracker = LifecycleManager.getActivityTracker();

        // One-shot source: at subscription it emits the tracker's current activity, if there is
        // one, then completes. This lets an activity that resumed before watching began still be
        // considered.
        final Observable<Activity> activitySource = Observable.create(new ObservableOnSubscribe<Activity>() {
            @Override
            public void subscribe(ObservableEmitter<Activity> emitter) throws Exception {
                Activity currentActivity = tracker.getCurrentActivity();
                if (currentActivity != null) {
                    emitter.onNext(currentActivity);
                }
                // Completing this source does not end the merged stream; resume events keep
                // flowing until that stream ends or the subscriber disposes.
                emitter.onComplete();
            }
        });

        // Order of operators matters: resume events and the snapshot are merged first, then ad
        // screens are dropped, then anything no longer current. delaySubscription postpones
        // subscribing to all of this, so both the snapshot and the resume stream start only after
        // the wait, and the snapshot shows the activity current at that moment, not at call time.
        // delaySubscription uses RxJava's computation scheduler by default, so the filters can run
        // off the main thread until observeOn. Example: waitForActivity(3) with an ordinary screen
        // on top emits that screen about three seconds after subscribing.
        return LifecycleManager.observeActivities()
                .filter(new Predicate<Pair<Integer, Activity>>() {
                    @Override
                    public boolean test(Pair<Integer, Activity> event) throws Exception {
                        // Only resume events pass; every other lifecycle event type is dropped
                        // before the activity is taken from the pair.
                        return (event.first == LifecycleManager.ACTIVITY_RESUMED);
                    }
                })
                .map(event -> event.second)
                .mergeWith(activitySource)
                .filter(new Predicate<Activity>() {
                    @Override
                    public boolean test(Activity activity) throws Exception {
                        // Same test as isNotAdActivity, applied to live and snapshot activities
                        // alike.
                        return !adActivityClasses.contains(activity.getLocalClassName());
                    }
                })
                .filter(new Predicate<Activity>() {
                    @Override
                    public boolean test(Activity activity) throws Exception {
                        // Identity comparison drops an activity that has already been replaced,
                        // such as a resume event processed after another activity became current.
                        return tracker.getCurrentActivity() == activity;
                    }
                })
                .delaySubscription(secondsToWait, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits 101 or 102 whenever a resumed activity that is still current switches between ad and
     * non-ad. Filtering runs on the computation scheduler, but the hop to the main thread happens
     * before the current-activity check, so that check and every emitted value are on the main
     * thread. There is no snapshot, so nothing arrives before the next resume event. Example:
     * resumes of screen A, ad X, ad Y, screen B give 102, 101, then nothing (duplicate 101
     * dropped), then 102.
     */
    public static Observable<Integer> observeAdActivityState() {
        final ActivityTracker tracker = LifecycleManager.getActivityTracker();
        // Reads events from the tracker's own observable, unlike waitForActivity, which uses
        // LifecycleManager.observeActivities.
        return tracker.asObservable()
                .observeOn(Schedulers.computation())
                .filter(new Predicate<Pair<Integer, Activity>>() {
                    @Override
                    public boolean test(Pair<Integer, Activity> event) throws Exception {
                        // Resume events only; the pair's second element is the resumed activity.
                        return (event.first == LifecycleManager.ACTIVITY_RESUMED);
                    }
                })
                .map(event -> event.second)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Predicate<Activity>() {
                    @Override
                    public boolean test(Activity activity) throws Exception {
                        // Compares against the tracker's state at delivery on the main thread, so
                        // an activity already replaced by then is discarded.
                        return tracker.getCurrentActivity() == activity;
                    }
                })
                .map(activity -> {
                    // 101 while an ad activity is on top, 102 otherwise
                    if (adActivityClasses.contains(activity.getLocalClassName())) {
                        return 101;
                    } else {
                        return 102;
                    }
                })
                .distinctUntilChanged();
    }

    /**
     * Finishes the visible activity only when its local class name is in the set. With no visible
     * activity, or a non-ad one, nothing happens. It uses the visible activity, not the current
     * one that the observables above use.
     */
    public static void finishAdActivity() {
        Activity visibleActivity = LifecycleManager.getActivityTracker().getVisibleActivity();
        if (visibleActivity != null) {
            if (!isNotAdActivity(visibleActivity)) {
                visibleActivity.finish();
            }
        }
    }

    /**
     * Returns observable of activities from {@link LifecycleManager} events together with
     * the visible activity, if any, skipping finishing ones
     */
    public static Observable<Activity> observeActivities() {
        // Unlike waitForActivity, every tracker event's activity passes regardless of event type,
        // not just resumes, and the snapshot uses the visible activity rather than the current
        // one. Nothing is deduplicated, and no scheduler is chosen here.
        final ActivityTracker tracker = LifecycleManager.getActivityTracker();
        return Observable.merge(tracker.asObservable()
                        .map(event -> event.second),
                Observable.create(new ObservableOnSubscribe<Activity>() {
                    @Override
                    public void subscribe(ObservableEmitter<Activity> emitter) throws Exception {
                        // Read at subscription time and emitted before completing, so a late
                        // subscriber still sees the activity already on screen.
                        Activity activity = tracker.getVisibleActivity();
                        if (activity != null) {
                            emitter.onNext(activity);
                        }
                        emitter.onComplete();
                    }
                }))
                .filter(new Predicate<Activity>() {
                    @Override
                    public boolean test(Activity activity) throws Exception {
                        // keep only activities that are not finishing
                        return !activity.isFinishing();
                    }
                });
    }
}
