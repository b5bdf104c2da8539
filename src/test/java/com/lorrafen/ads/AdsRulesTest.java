/*
 * Checks how AdsConfigDeserializerV1 reads an ads1 section and how RetryBackoff spaces out banner
 * retries. Each test builds its config through parse, so keys left out of a snippet show the
 * defaults the deserializer fills in.
 */
package com.lorrafen.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.lorrafen.ads.config.AdsConfig;
import com.lorrafen.ads.config.AdsConfigDeserializerV1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules the ad jobs rest on: the ads1 section with its defaults, retry backoff. */
@RunWith(RobolectricTestRunner.class)
public class AdsRulesTest {

    /**
     * Wraps the given JSON object as the value of an ads1 key and reads it with a Gson instance
     * that has only this deserializer registered. The text is spliced in unescaped, so it must
     * already be a valid JSON object.
     */
    private static AdsConfig parse(String ads1) {
        return new GsonBuilder().registerTypeAdapter(AdsConfig.class, new AdsConfigDeserializerV1()).create()
                .fromJson("{\"ads1\":" + ads1 + "}", AdsConfig.class);
    }

    @Test
    public void ads1KeysAreReadAndMissingOnesTakeTheirDefaults() {
        AdsConfig config = parse("{\"banner_adunit\":\"b1\",\"banner_expiration_time\":60,"
                + "\"interstitial_placements\":{\"interstitial_pads\":1},\"interstitial_delay\":30,"
                + "\"analytics_events\":{\"ad_fire_avg_click_7d\":5}}");
        // The snippet has no separate on/off key for banners, yet the banner part reports itself
        // enabled.
        assertTrue(config.getBannerConfig().isEnabled());
        assertEquals("b1", config.getBannerConfig().getFirstAdUnit());
        // banner_expiration_time is given in seconds and read as milliseconds, so 60 becomes
        // 60_000. interstitial_delay below works the same way: 30 becomes 30_000.
        assertEquals(60_000L, config.getBannerConfig().getExpirationTime());
        assertEquals(15_000L, config.getBannerConfig().getPrecacheTimeShow());   // default 15 s
        assertFalse(config.getBannerConfig().isRetryBackoff());                        // no banner_retry_backoff
        assertTrue(config.getInterstitialConfig().hasPlacement("interstitial_pads"));
        assertFalse(config.getInterstitialConfig().hasPlacement("interstitial_back"));
        assertEquals(30_000L, config.getInterstitialConfig().getInterstitialDelay());
        // With no rewarded delay key in the snippet, the delay comes back as zero.
        assertEquals(0L, config.getInterstitialConfig().getRewardedDelay());
        assertEquals(5, config.getAnalyticsConfig().getInt("ad_fire_avg_click_7d"));
        assertEquals(7434, config.getAnalyticsConfig().getInt("ad_fire_avg_time_7d")); // built-in threshold
        // No header-bidding keys appear in the snippet, so that part stays off.
        assertFalse(config.getHeaderBiddingConfig().getAmazonConfig().isEnabled());
    }

    @Test
    public void retryDelayHoldsForThreeAttemptsThenGrowsToAMinuteAndResets() {
        RetryBackoff backoff = new RetryBackoff(parse("{\"banner_retry_backoff\":1}").getBannerConfig());
        List<Long> delays = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            delays.add(backoff.nextDelay());
        }
        // The expected list fits this pattern: three equal 10 s delays, then each delay is 1.5
        // times the last, cut to whole seconds. That gives 15, then 22.5 cut to 22, 33, then 49.5
        // cut to 49. The next, 73.5, is capped at 60. After reset the delays start again at 10 s.
        assertEquals(List.of(10_000L, 10_000L, 10_000L, 15_000L, 22_000L, 33_000L, 49_000L, 60_000L), delays);
        backoff.reset();
        assertEquals(10_000L, backoff.nextDelay());

        // Without banner_retry_backoff the delay stays at 10 s however many attempts pass.
        RetryBackoff fixed = new RetryBackoff(parse("{}").getBannerConfig());
        for (int i = 0; i < 5; i++) {
            fixed.nextDelay();
        }
        assertEquals(10_000L, fixed.nextDelay());
    }
}
