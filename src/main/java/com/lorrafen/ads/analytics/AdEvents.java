/*
 * Builds and sends ad analytics events through the shared analytics hub for session starts, app
 * open and close, background time, screen dwell time, periodic pings, screenshots and one-time
 * usage milestones. Most senders are static synchronized methods, so they take turns on the class
 * lock. currentScreen and screenChangedAt hold the screen state: trackScreen updates it, and the
 * close, ping and getter methods read the current screen. Durations come from
 * SystemClock.elapsedRealtime and are formatted to whole seconds by TimeFormatter. Consent values
 * are read by briefly blocking on the consent streams, falling back to -1.
 */
package com.lorrafen.ads.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lorrafen.ads.AdsManager;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.ads.analytics.config.AnalyticsConfig;
import com.lorrafen.ads.events.EventStorage;
import com.lorrafen.consent.ConsentManager;
import com.lorrafen.consent.analytics.ConsentParam;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class AdEvents {

    /**
     * Elapsed-realtime timestamp of the last screen change; it stays 0 until trackScreen first
     * records a change.
     */
    private static final AtomicLong screenChangedAt = new AtomicLong();
    private static final AtomicReference<String> currentScreen = new AtomicReference<>();

    private static final AnalyticsHub analytics = AnalyticsHub.getInstance();

    /**
     * The type is "launch" when sessionCount is 1 and "altTab" for any other count; each consent
     * field may block this thread for up to about 100 ms while its stream is awaited.
     */
    public static void sendStartSession(int sessionCount) {
        AnalyticsEvent.create(AdEvent.ad_start_session)
                .put(EventParam.type, sessionCount == 1 ? "launch" : "altTab")
                .put(EventParam.time_1s, "0")
                .put(ConsentParam.lat, getLatValue())
                .put(EventParam.personalized_ads, getPersonalizedAdsValue())
                .build()
                .send(analytics);
    }

    public static synchronized void sendAppOpened() {
        AnalyticsEvent.create(AdEvent.ad_app_opened)
                .build()
                .send(analytics);
    }

    public static synchronized void sendAppClosed(long resumeTime, AppExitReason reason) {
        // A missing resume time (zero or negative) is replaced with now, so the reported duration
        // comes out as "0" rather than the time since boot.
        if (resumeTime <= 0) {
            resumeTime = SystemClock.elapsedRealtime();
        }
        long current = SystemClock.elapsedRealtime();
        AnalyticsEvent.create(AdEvent.ad_app_closed)
                .put(EventParam.reason, reason.name())
                .put(EventParam.screen, currentScreen.get())
                .put(EventParam.time_1s, TimeFormatter.formatDuration(resumeTime, current, TimeStep.STEP_1S))
                .build()
                .send(analytics);
    }

    public static synchronized void sendAppInBackground(long resumeTime) {

        EventStorage storage = EventStorage.peekInstance();

        long current = SystemClock.elapsedRealtime();
        // Adds the raw milliseconds since resume to the stored total that trackAdFireAverages
        // later compares with its time threshold.
        storage.addTotalAppTime(current - resumeTime);

        AnalyticsEvent.create(AdEvent.ad_app_inBackground)
                .put(EventParam.time_1s, TimeFormatter.formatDuration(resumeTime, current, TimeStep.STEP_1S))
                .build()
                .send(analytics);
    }

    public static synchronized void trackScreen(String screen) {

        // getAndSet swaps in the new screen and returns the old one in one step; passing null
        // clears the screen, as done when the app closes.
        String from = currentScreen.getAndSet(screen);
        if (TextUtils.equals(from, screen)) {
            // ignore if screen was not changed
            return;
        }

        long current = SystemClock.elapsedRealtime();
        // The change time is updated even when no event is sent below, so the next dwell time is
        // measured from this change.
        long prevChangedAt = screenChangedAt.getAndSet(current);

        // Dwell time is reported only for a non-empty previous screen held longer than one second;
        // for example, a change at 5000 ms and the next at 7500 ms gives 2500 > 1000 and reports
        // time_1s "2".
        if ((current - prevChangedAt) > 1000L && !TextUtils.isEmpty(from)) {
            AnalyticsEvent.create(AdEvent.ad_screen_time)
                    .put(EventParam.time_1s, TimeFormatter.formatDuration(prevChangedAt, current, TimeStep.STEP_1S))
                    .put(EventParam.screen, from)
                    .build()
                    .send(analytics);
        }
    }

    /**
     * Runs only during the first seven days after install; each of the four milestones is sent
     * once its stored count or time reaches the remote-config threshold named after the event, and
     * its flag is then set so later calls skip it.
     */
    public static synchronized void trackAdFireAverages(Context context) {
        AnalyticsConfig analyticsConfig = AdsManager.getInstance().getAnalyticsConfig();
        EventStorage storage = EventStorage.peekInstance();
        EventSettings eventSettings = new EventSettings(context);

        if (!storage.isInstalledWithin(7L, TimeUnit.DAYS)) {
            return;
        }

        // The time threshold is in seconds while the stored total is in milliseconds; e.g. a
        // threshold of 600 with 615000 ms stored converts to 615 and fires with n "600".
        int adFireAvgTime = analyticsConfig.getInt(AdEvent.ad_fire_avg_time_7d.name());
        long totalAppTime = storage.getTotalAppTime();
        if (TimeUnit.MILLISECONDS.toSeconds(totalAppTime) >= adFireAvgTime && !eventSettings.isEventEnabled(AdEvent.ad_fire_avg_time_7d)) {
            AnalyticsEvent.create(AdEvent.ad_fire_avg_time_7d)
                    .put(EventParam.n, String.valueOf(adFireAvgTime))
                    .build()
                    .send(analytics);
            eventSettings.setEventEnabled(AdEvent.ad_fire_avg_time_7d);
        }

        int adFireImpressionsCount = analyticsConfig.getInt(AdEvent.ad_fire_avg_impression_7d.name());
        int impressionsCount = storage.getEventCount("interstitial_impressions");
        if (impressionsCount >= adFireImpressionsCount && !eventSettings.isEventEnabled(AdEvent.ad_fire_avg_impression_7d)) {
            AnalyticsEvent.create(AdEvent.ad_fire_avg_impression_7d)
                    .put(EventParam.n, String.valueOf(adFireImpressionsCount))
                    .build()
                    .send(analytics);
            eventSettings.setEventEnabled(AdEvent.ad_fire_avg_impression_7d);
        }

        int adFireClicksCount = analyticsConfig.getInt(AdEvent.ad_fire_avg_click_7d.name());
        // Clicks from banners and interstitials are summed against one shared threshold.
        int clicksCount = storage.getEventCount("banner_clicks") + storage.getEventCount("interstitial_clicks");
        if (clicksCount >= adFireClicksCount && !eventSettings.isEventEnabled(AdEvent.ad_fire_avg_click_7d)) {
            AnalyticsEvent.create(AdEvent.ad_fire_avg_click_7d)
                    .put(EventParam.n, String.valueOf(adFireClicksCount))
                    .build()
                    .send(analytics);
            eventSettings.setEventEnabled(AdEvent.ad_fire_avg_click_7d);
        }

        int adFireBannerImpressionsCount = analyticsConfig.getInt(AdEvent.ad_fire_avg_banner_impression_7d.name());
        int bannerImpressionsCount = storage.getEventCount("banner_impressions");
        if (bannerImpressionsCount >= adFireBannerImpressionsCount && !eventSettings.isEventEnabled(AdEvent.ad_fire_avg_banner_impression_7d)) {
            AnalyticsEvent.create(AdEvent.ad_fire_avg_banner_impression_7d)
                    .put(EventParam.n, String.valueOf(adFireBannerImpressionsCount))
                    .build()
                    .send(analytics);
            eventSettings.setEventEnabled(AdEvent.ad_fire_avg_banner_impression_7d);
        }
    }

    /**
     * Carries the screen current at tick time, which may be null if no screen has been tracked
     * yet.
     */
    public static synchronized void sendPing() {
        String screen = currentScreen.get();
        AnalyticsEvent.create(AdEvent.ad_ping_10_min)
                .put(EventParam.screen, screen)
                .build()
                .send(analytics);
    }

    public static void sendScreenshotTaken(ScreenshotObserver.Screenshot screenshot) {
        AnalyticsEvent.create(AdEvent.ad_screenshot_taken)
                .build()
                .send(analytics);
    }

    public static String getCurrentScreen() {
        return currentScreen.get();
    }

    /**
     * Waits up to 100 ms for the first value of the lat stream, mapping true to 1 and false to 0;
     * a timeout or error yields -1.
     */
    private static int getLatValue() {
        return ConsentManager.getInstance()
                .observeLatChanges()
                .map(AdEvents::latToInt)
                .timeout(100L, TimeUnit.MILLISECONDS)
                .onErrorReturnItem(-1)
                .blockingFirst();
    }

    private static Integer latToInt(Boolean lat) throws Exception {
        return lat ? 1 : 0;
    }

    /**
     * Same pattern as getLatValue for the personalized-ads consent stream: 1 or 0 from the first
     * value, -1 if none arrives within 100 ms or the stream errors.
     */
    private static int getPersonalizedAdsValue() {
        return ConsentManager.observePersonalizedAdsConsent()
                .map(AdEvents::personalizedToInt)
                .timeout(100L, TimeUnit.MILLISECONDS)
                .onErrorReturnItem(-1)
                .blockingFirst();
    }

    private static Integer personalizedToInt(Boolean personalized) throws Exception {
        return personalized ? 1 : 0;
    }
}
