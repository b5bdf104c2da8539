/*
 * Runs the ad jobs end to end under Robolectric: each test builds an activity, starts the ads with
 * AdsTesting.startAds, and waits through await or by idling the main looper. Tests with retry or
 * reload timers point RxJava's computation scheduler at a TestScheduler, so those timers fire only
 * when the test advances it, and restore the default in finally. Config replies are fed in through
 * ConfigManager.saveConfig and given a few looper rounds to take effect. Some tests register an
 * AnalyticsTracker that records each sent event as a "name value" string. loadedBanner and
 * hasKeyword inspect the banner the panel currently shows.
 */
package com.lorrafen.ads;

import static com.lorrafen.ads.AdsTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrafen.ads.banner.BannerPosition;
import com.lorrafen.ads.rewarded.pending.RewardedRequestQueue;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.AnalyticsTracker;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.config.ConfigManager;
import com.lorrafen.modules.SdkTestApp;
import com.mopub.mobileads.MoPubView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import standin.StandInServerRule;

/** The ads set going by AdsInitializer.init after consent, driven by the server's ads1 config. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class AdsJobTest {

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void bannerIsShownInThePanelAndHidden() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AdsManager ads = AdsTesting.startAds();
        FrameLayout panel = new FrameLayout(activity);
        activity.setContentView(panel);
        ads.enableBanners();

        ads.show(BannerPosition.BOTTOM, panel);
        // Idles up to 20 simulated seconds and stops as soon as a visible banner with an ad
        // response exists; if none appears, loadedBanner stays null and the assert below throws
        // NullPointerException.
        for (int s = 0; s < 20 && loadedBanner(panel) == null; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // precache: loaded hidden, then swapped in
        }
        // ads1 of the default config asset (dpm): the server's reply is applied when it arrives
        assertEquals("dpm-banner-phone", loadedBanner(panel).getAdResponse().getServerExtras().get("adunit"));

        ads.hide();
        // hide removes the banner container from the panel completely, not just the banner inside
        // it.
        assertEquals(0, panel.getChildCount());
    }

    @Test
    public void interstitialShownAtAConfiguredPlacementOnlyAfterItsDelay() throws Exception {
        Robolectric.buildActivity(AppCompatActivity.class).setup();
        AdsManager ads = AdsTesting.startAds();
        // Subscribed before enableInterstitials so no readiness value is missed; the test waits
        // for 1 before showing and for 5 after the ad is dismissed.
        TestObserver<Integer> ready = ads.observeReady().test();
        ads.enableInterstitials();
        await(() -> ready.values().contains(1));
        assertFalse(ads.show("interstitial_pads"));           // interstitial_delay 30 s not passed yet
        // ShadowSystemClock moves Robolectric's clock, so the 30 s delay passes without real
        // waiting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertFalse(ads.show("interstitial_level_finished")); // not one of interstitial_placements
        assertTrue(ads.show("interstitial_pads"));
        await(() -> ready.values().contains(5));             // dismissed
        // The clock was not advanced after the dismissal, so less than 30 s has passed since the
        // last interstitial and show returns false.
        assertFalse(ads.show("interstitial_back"));           // within 30 s of the last one
    }

    /** After a no-fill the retry loads the interstitial on the screen the user stays on. */
    @Test
    public void interstitialRetriedOnTheSameScreenAfterNoFill() throws Exception {
        Robolectric.buildActivity(AppCompatActivity.class).setup();   // the only screen
        AdsManager ads = AdsTesting.startAds();
        TestObserver<Integer> ready = ads.observeReady().test();
        ShadowLog.setLoggable("EBAds", Log.VERBOSE);
        TestScheduler clock = new TestScheduler();   // the retry timer runs on it
        // Installed before enableInterstitials, so the retry timer created after the failure is
        // scheduled on clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // While this property holds NO_FILL, loads fail with that error; it is cleared before the
        // retry so the retry can succeed.
        System.setProperty("mopub.standin.error", "NO_FILL");
        try {
            ads.enableInterstitials();
            // Waits for the failure to be logged under the EBAds tag, which the VERBOSE setting
            // above makes visible to ShadowLog.
            await(() -> ShadowLog.getLogsForTag("EBAds").stream().anyMatch(log -> log.msg.contains("onInterstitialFailed")));
            System.clearProperty("mopub.standin.error");
            // Advancing one minute fires the pending retry, which now loads normally and brings
            // ready to 1; without this advance the retry never runs.
            clock.advanceTimeBy(1, TimeUnit.MINUTES);
            await(() -> ready.values().contains(1));
        } finally {
            // Cleared again in finally in case await timed out, so later tests load normally.
            System.clearProperty("mopub.standin.error");
            // Passing null restores RxJava's default computation scheduler.
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
    }

    @Test
    public void rewardedResultReachesTheRequestQueueObserver() throws Exception {
        Robolectric.buildActivity(AppCompatActivity.class).setup();
        AdsManager ads = AdsTesting.startAds();
        ads.enable();
        await(ads::isCached);
        RewardedRequestQueue queue = new RewardedRequestQueue(ads);
        Bundle extras = new Bundle();
        extras.putInt("preset", 7);
        // Subscribed before tryShowRewarded so the single result for the request key unlock is not
        // missed.
        TestObserver<Pair<Boolean, Bundle>> result = queue.observeResult("unlock").test();

        assertTrue(queue.tryShowRewarded("rewarded_premium_pack", "unlock", extras));
        await(() -> result.valueCount() == 1);
        assertTrue(result.values().get(0).first);
        // The extras go in with preset 7 and come back out with 7, and first holds true for this
        // completed show.
        assertEquals(7, result.values().get(0).second.getInt("preset"));
    }

    @Test
    public void headerBiddingKeywordsGoWithTheBannerRequest() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AdsManager ads = AdsTesting.startAds();
        // a config reply that switches BidMachine header bidding on
        ConfigManager.requireInstance().saveConfig("{\"ads1\":{\"banner\":1,\"banner_adunit\":\"hb-banner\","
                + "\"precache\":0,\"bm_header_bidding\":{\"enabled\":1}}}");
        FrameLayout panel = new FrameLayout(activity);
        activity.setContentView(panel);
        ads.enableBanners();
        // Ten rounds of 200 ms of looper time plus 50 ms of real sleep give the saved config time
        // to reach the managers; no condition is checked here.
        for (int s = 0; s < 10; s++) {   // the config reaches the managers
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        TestScheduler clock = new TestScheduler();   // the banner's reload timer runs on it
        // Swapped only after the config has settled and just before show, so this banner's reload
        // timer is scheduled on clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            ads.show(BannerPosition.BOTTOM, panel);
            // the first request asks BidMachine for a bid; the reload after it carries the bid
            for (int s = 0; s < 40 && !hasKeyword(loadedBanner(panel), "bm_id:"); s++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // Each pass moves both the main looper and the TestScheduler forward by one
                // second, for at most 40 passes, stopping once the shown banner's keywords contain
                // bm_id:.
                clock.advanceTimeBy(1, TimeUnit.SECONDS);
                Thread.sleep(20);
            }
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
        java.util.Map<String, String> request = loadedBanner(panel).getAdResponse().getServerExtras();
        assertEquals("hb-banner", request.get("adunit"));
        // The keywords must hold a bm_id value running up to the next comma and a numeric bm_pf;
        // the failure message is the keywords string itself.
        assertTrue(request.get("keywords"), request.get("keywords").matches(".*bm_id:[^,]+.*")
                && request.get("keywords").matches(".*bm_pf:[0-9.]+.*"));
    }

    @Test
    public void nativeAdSwitchedOnByTheConfigIsLoadedWhenAScreenResumes() throws Exception {
        Robolectric.buildActivity(AppCompatActivity.class).setup();
        AdsTesting.startAds();
        List<String> sent = new CopyOnWriteArrayList<>();
        AnalyticsHub.getInstance().registerModule(new AnalyticsTracker() {
            // Registered under the name firebase after startAds; each sent event is recorded as
            // its name plus its networkName value.
            @Override public void sendEvent(AnalyticsEvent event) { sent.add(event.getName() + " " + event.getData().get("networkName")); }
            @Override public String getName() { return "firebase"; }
            @Override public void sendFallbackEvent(AnalyticsEvent event) { }
        });
        // the server's config has "native": 0; this reply switches native ads on
        ConfigManager.requireInstance().saveConfig("{\"ads1\":{\"native\":1,\"native_adunit\":\"dpm-native\"}}");
        for (int s = 0; s < 10; s++) {   // the config reaches the managers
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        Robolectric.buildActivity(AppCompatActivity.class).setup();   // the next screen: native ads attach and precache
        // ad_native_cached with networkName mopub shows that the native ad was precached once the
        // second activity came up.
        await(() -> sent.contains("ad_native_cached mopub"));
    }

    @Test
    public void clickThresholdEventIsSentOnceWhenTheAppCloses() throws Exception {
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AdsManager ads = AdsTesting.startAds();
        List<String> sent = new CopyOnWriteArrayList<>();
        AnalyticsHub.getInstance().registerModule(new AnalyticsTracker() {
            @Override public void sendEvent(AnalyticsEvent event) { sent.add(event.getName() + " " + event.getData().get("n")); }
            @Override public String getName() { return "firebase"; }
            @Override public void sendFallbackEvent(AnalyticsEvent event) { }
        });
        FrameLayout panel = new FrameLayout(screen.get());
        screen.get().setContentView(panel);
        ads.enableBanners();
        ads.show(BannerPosition.BOTTOM, panel);
        for (int s = 0; s < 20 && loadedBanner(panel) == null; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        for (int click = 0; click < 3; click++) {   // ad_fire_avg_click_7d: 3
            loadedBanner(panel).getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Three clicks alone do not send the event, because it waits for the session to close.
        assertFalse(sent.contains("ad_fire_avg_click_7d 3"));

        screen.pause().stop();                       // the app goes to the background: its session closes
        await(() -> sent.contains("ad_fire_avg_click_7d 3"));
        screen.start().resume();
        // A second trip to the background must not send the event again; the count of 1 below
        // checks it fires only once.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent.stream().filter("ad_fire_avg_click_7d 3"::equals).count());
    }

    private static boolean hasKeyword(MoPubView banner, String key) {
        // A null banner, or missing keywords that String.valueOf turns into "null", counts as not
        // having the key.
        return banner != null && String.valueOf(banner.getAdResponse().getServerExtras().get("keywords")).contains(key);
    }

    /**
     * The panel's first child holds the banner views, and each child is cast to MoPubView; the
     * first visible one with an ad response is returned, so a banner still loading hidden is
     * skipped.
     */
    private static MoPubView loadedBanner(FrameLayout panel) {
        android.view.ViewGroup switcher = (android.view.ViewGroup) panel.getChildAt(0);
        for (int i = 0; i < switcher.getChildCount(); i++) {
            MoPubView view = (MoPubView) switcher.getChildAt(i);
            if (view.getVisibility() == android.view.View.VISIBLE && view.getAdResponse() != null) {
                return view;
            }
        }
        return null;
    }
}
