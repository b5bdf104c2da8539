package com.lorrafen.ads;

import static com.lorrafen.ads.AdsTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrafen.ads.banner.BannerPosition;
import com.lorrafen.ads.rewarded.pending.RewardedRequestQueue;
import com.lorrafen.modules.SdkTestApp;
import com.mopub.mobileads.MoPubView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import io.reactivex.observers.TestObserver;

import standin.StandInServerRule;

/** J24-J26: the ads set going by AdsInitializer.init after consent, driven by the server's ads1 config. */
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
        ads.enable3();

        ads.show(BannerPosition.BOTTOM, panel);
        for (int s = 0; s < 20 && loadedBanner(panel) == null; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // precache: loaded hidden, then swapped in
        }
        // ads1 of the default config asset (dpm): the server's reply is applied when it arrives
        assertEquals("dpm-banner-phone", loadedBanner(panel).getAdResponse().getServerExtras().get("adunit"));

        ads.hide();
        assertEquals(0, panel.getChildCount());
    }

    @Test
    public void interstitialShownAtAConfiguredPlacementOnlyAfterItsDelay() throws Exception {
        Robolectric.buildActivity(AppCompatActivity.class).setup();
        AdsManager ads = AdsTesting.startAds();
        TestObserver<Integer> ready = ads.observeReady().test();
        ads.enable2();
        Robolectric.buildActivity(AppCompatActivity.class).setup();   // the next screen: the load waits for an activity
        await(() -> ready.values().contains(1));
        assertFalse(ads.show("interstitial_pads"));           // interstitial_delay 30 s not passed yet
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertFalse(ads.show("interstitial_level_finished")); // not one of interstitial_placements
        assertTrue(ads.show("interstitial_pads"));
        await(() -> ready.values().contains(5));             // dismissed
        assertFalse(ads.show("interstitial_back"));           // within 30 s of the last one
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
        TestObserver<Pair<Boolean, Bundle>> result = queue.observeResult("unlock").test();

        assertTrue(queue.tryShowRewarded("rewarded_premium_pack", "unlock", extras));
        await(() -> result.valueCount() == 1);
        assertTrue(result.values().get(0).first);
        assertEquals(7, result.values().get(0).second.getInt("preset"));
    }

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
