/*
 * Runs an ad SDK's banner against the test server: a banner load fetches the init config,
 * publications and scripts, stores values from them, loads the scripts' tag page into the banner's
 * WebView with its JavaScript bridges, and sends a tapped link to the SDK's BrowserActivity. Other
 * tests load a banner and an interstitial together and read the SDK's log database. Listener
 * callbacks are appended as strings to a thread-safe list, and await polls its size while running
 * the main looper, since loads finish off the main thread. The test support's resetSdk runs before
 * each test.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialAd;
import com.bravotra.android.core.BrowserActivity;
import com.bravotra.android.core.ConfigManager;
import com.bravotra.android.core.PreferenceStore;
import com.bravotra.android.core.ad.BannerView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;
import standin.StandInServerRule;

/** The ad SDK fetches its config from its server, and a banner loads, shows and opens a click. */
@RunWith(RobolectricTestRunner.class)
public class BravotraBannerTest {
    /**
     * INVH is passed to every ad created here and looked up among the fetched publications.
     */
    private static final String INVH = "5f1d7e2a9c4b3a8d6e0f1a2b3c4d5e6f";

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Before
    public void setUp() throws Exception {
        BravotraTestSupport.resetSdk();
    }

    @Test
    public void configIsFetchedAndBannerShowsTheAdPageWithItsBridges() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new CopyOnWriteArrayList<>();
        BannerInner banner = banner(activity, events);
        // The banner is made the activity's content so it sits in a window while it loads and
        // shows.
        activity.setContentView(banner);
        banner.load();
        // await does not fail on timeout; the assertEquals that follows catches a missing event.
        await(events, 1);
        assertEquals("[loaded]", events.toString());

        // the config, publications and scripts came from the SDK's server and were kept
        List<String> paths = new java.util.ArrayList<>();
        // Host and path are joined so the host is checked too.
        for (StandInServer.Received r : StandInServer.requests()) paths.add(r.host + r.path);
        assertTrue(paths.toString(), paths.containsAll(java.util.Arrays.asList(
                "sdk.ads.example/api/init", "sdk.ads.example/api/publications", "sdk.ads.example/api/scripts")));
        PreferenceStore store = PreferenceStore.getInstance(activity);
        // Values from the init answer kept in the SDK's preference store.
        assertEquals("https://sdk.ads.example/ssp/", store.getString("ssp_url", ""));
        assertEquals("4.0.8", store.getString("convoy_version", ""));
        assertNotNull(ConfigManager.getInstance(activity).getPublication(INVH));
        // The expected page is the "tag.html" field of the scripts answer file the server serves.
        String tag = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/www/sdk.ads.example/api/scripts.json")),
                StandardCharsets.UTF_8)).getString("tag.html");

        // the banner view shows the ad page, with the JavaScript bridges the page calls
        BannerView view = (BannerView) banner.getChildAt(0);
        ShadowWebView web = shadowOf(view);
        // The page was loaded as base64 data, so it is decoded before comparing with the tag.
        assertEquals(tag, new String(Base64.decode(web.getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8));
        for (String bridge : new String[]{"bravotra", "Android", "MFXController", "MFXSystem", "MFXStorage"}) {
            assertNotNull(bridge, web.getJavascriptInterface(bridge));
        }
        // The shadow WebView renders nothing, so page completion is signalled by calling the
        // client's onPageFinished directly; that produces "shown".
        web.getWebViewClient().onPageFinished(view, "data:");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded, shown]", events.toString());

        // a tap on the ad's link opens it in the SDK's browser
        String link = "https://sdk.ads.example/landing.html";
        long now = SystemClock.uptimeMillis();
        // A touch-down on the view comes before the navigation, as with a real tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        web.getWebViewClient().shouldOverrideUrlLoading(view, link);
        shadowOf(Looper.getMainLooper()).idle();
        // The click is the third event, after loaded and shown.
        assertEquals("clicked " + link, events.get(2));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
        // Advances the main looper 300 ms so the browser's delayed work runs before its WebView is
        // checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(link, shadowOf(findWebView(browser.getWindow().getDecorView())).getLastLoadedUrl());
    }

    @Test
    public void bannerAndInterstitialLoadedTogetherOnAFirstLaunchAreBothAnswered() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new CopyOnWriteArrayList<>();
        InterstitialAd interstitial = new InterstitialAd(activity, INVH);
        interstitial.setListener(new InterstitialAd.InterstitialListener() {
            public void loadFailed(InterstitialAd ad, String error) { events.add("interstitial failed " + error); }
            public void loaded(InterstitialAd ad) { events.add("interstitial loaded"); }
            public void shown(InterstitialAd ad) { }
            public void clicked(InterstitialAd ad, String url) { }
            public void finished(InterstitialAd ad) { }
            public void closed(InterstitialAd ad) { }
        });
        banner(activity, events).load();
        interstitial.load();
        await(events, 2);
        assertEquals("[loaded, interstitial loaded]", events.toString());
    }

    @Test
    public void anAdEventIsLoggedInTheSdkAnalyticsOnceTheInitConfigTurnsItsGroupOn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new CopyOnWriteArrayList<>();
        banner(activity, events).load();
        await(events, 1);
        String logs = "";
        // Polls the SDK's log database for up to 5 s; opening or querying throws SQLiteException
        // until the file and table exist, and such tries are ignored and repeated.
        for (long end = System.currentTimeMillis() + 5000; !logs.contains("onBannerLoaded") && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("bravotra_logs.db").getPath(),
                    null, SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery("SELECT logs_array FROM report_sessions", null)) {
                logs = c.moveToFirst() ? c.getString(0) : "";
            } catch (SQLiteException notYet) { }
        }
        // logs_array holds JSON text naming the event and its group.
        assertTrue(logs, logs.contains("\"Event\":\"onBannerLoaded\",\"group\":\"banner\""));
    }

    /**
     * A 320 x 50 banner for INVH whose listener appends each callback as a string, with failures
     * and clicks carrying their detail.
     */
    private static BannerInner banner(Activity activity, final List<String> events) {
        BannerInner banner = new BannerInner(activity, INVH, 320, 50);
        banner.setListener(new BannerInner.BannerListener() {
            public void loadFailed(BannerInner b, String error) { events.add("failed " + error); }
            public void loaded(BannerInner b) { events.add("loaded"); }
            public void shown(BannerInner b) { events.add("shown"); }
            public void clicked(BannerInner b, String url) { events.add("clicked " + url); }
            public void finished(BannerInner b) { events.add("finished"); }
            public void closed(BannerInner b) { events.add("closed"); }
        });
        return banner;
    }

    /**
     * Idles the main looper and sleeps 20 ms per round until the list holds count events or 15 s
     * pass.
     */
    private static void await(List<String> events, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; events.size() < count && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first search returning the first WebView under v, or null if there is none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
