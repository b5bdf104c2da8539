package com.lorrafen.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.gson.GsonBuilder;
import com.lorrafen.consent.ConsentManager;
import com.lorrafen.crosspromo.config.CrossPromoConfigAdapterV1;
import com.lorrafen.crosspromo.model.CrossPromoConfig;
import com.lorrafen.crosspromo.renderer.WebRenderer;
import com.lorrafen.crosspromo.ui.CrossPromoActivity;
import com.lorrafen.modules.SdkTestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.TestScheduler;

import standin.StandInServer;
import standin.StandInServerRule;

/** Cross-promo campaigns from the promo config on the stand-in server, shown when the ads part asks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class CrossPromoJobTest {

    /**
     * Base of every campaign URL and cache path checked here; awaitRequest matches its host name
     * literally.
     */
    private static final String PROMO = "https://promo.apps.example";

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Event codes in arrival order; copy-on-write so the test can read and clear the list while
     * the subscription may still add to it.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    /**
     * The activity forceShow is called with; renderers that need CrossPromoActivity record their
     * start intent on its shadow.
     */
    private AppCompatActivity host;
    /** The main thread's Rx clock, moved on by the test (Rx reads the wall clock, not Robolectric's). */
    private static final TestScheduler mainThread = new TestScheduler();

    @Before
    public void appInForeground() {
        // Every request for the main-thread scheduler gets the TestScheduler, so Rx delays on the
        // main thread fire only when passTime advances it.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> mainThread);
        // setup() takes the activity through create, start and resume, so the app is in the
        // foreground before any test step.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Subscribed before any show, so the first event of each campaign is recorded.
        CrossPromoManager.getInstance().observeCrossPromoEvents().subscribe(events::add);
    }

    @After
    public void realMainThread() {
        // Puts the default main-thread scheduler back so the TestScheduler does not carry into
        // other test classes.
        RxAndroidPlugins.reset();
    }

    @Test
    public void rewardedCampaignsAreCachedShownInTheirDialogsAndReported() throws Exception {
        passTime(10);   // the config API is asked at most once in 10 s of uptime
        // Both consent states are set to 1 before waiting; the wait then polls until the manager
        // reports enabled and holds a cached campaign.
        ConsentManager.getInstance().onConsentStateChanged("consent_easy", 1);
        ConsentManager.getInstance().onConsentStateChanged("consent_ads", 1);
        CrossPromoManager promo = CrossPromoManager.getInstance();
        await(() -> promo.isEnabled() && promo.hasCachedCampaign());
        // The cache path is derived from the playable page URL; the file must be there before the
        // first show so the WebView can load it from disk.
        String cached = CampaignCache.getCachePath(context, PROMO + "/playable/index.html");
        assertTrue(new File(cached).isFile());

        // 1st rewarded campaign: playable, from the cache; reward after 5 s of play, then its call to action
        assertTrue(promo.forceShow(host));
        // A playable is not shown on host: forceShow starts CrossPromoActivity, which the test
        // builds itself from the recorded intent.
        CrossPromoActivity activity = startedPromoActivity(host);
        DialogFragment playable = dialog(activity, "CrossPromoPlayableDialog");
        WebView web = playable.requireView().findViewById(R.id.webview);
        assertEquals("file://" + cached, shadowOf(web).getLastLoadedUrl());
        awaitRequest("/impression/rewarded_playable");
        pageLoaded(web);
        passTime(5);
        // Worked timeline: 101 when shown, 103 once the page has been loaded for 5 s of test time.
        assertEquals(List.of(101, 103), events);
        // The page's JavaScript bridge registered as "Android"; ctaClick is called by reflection,
        // as the page script would.
        Object page = shadowOf(web).getJavascriptInterface("Android");
        Method ctaClick = page.getClass().getMethod("ctaClick");
        ctaClick.invoke(page);
        awaitRequest("/click/rewarded_playable");
        await(() -> !playable.isAdded());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.promo.playable", store.getDataString());
        assertEquals(List.of(101, 103, 102), events);
        assertTrue(activity.isFinishing());

        // 2nd: web page; closed with its close button once the reward is earned
        events.clear();
        assertTrue(promo.forceShow(host));
        activity = startedPromoActivity(host);
        DialogFragment page2 = dialog(activity, "CrossPromoWebDialog");
        web = page2.requireView().findViewById(R.id.webview);
        // A web campaign loads its campaign_url straight from the network rather than from the
        // cache.
        assertEquals(PROMO + "/web/index.html", shadowOf(web).getLastLoadedUrl());
        awaitRequest("/impression/rewarded_web");
        pageLoaded(web);
        passTime(5);
        // Clicked after 5 s of loaded page, when the reward has come and the close button is
        // shown.
        page2.requireView().findViewById(R.id.btnClose).performClick();
        idle();
        assertFalse(page2.isAdded());
        assertEquals(List.of(101, 103, 102), events);

        // 3rd: the simple dialog, on the asking activity itself; "not now" closes it
        events.clear();
        assertTrue(promo.forceShow(host));
        // The simple dialog sits in host's own fragment manager; no CrossPromoActivity is started
        // for it.
        DialogFragment simple = dialog(host, "CrossPromoSimpleDialog");
        AlertDialog alert = (AlertDialog) simple.requireDialog();
        awaitRequest("/impression/rewarded_dialog");
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(simple.isAdded());
        // No 103: declining the simple dialog gives only 101 and 102.
        assertEquals(List.of(101, 102), events);
    }

    @Test
    public void rewardedCloseButtonAppearsAfterFiveSecondsOfLoadedPage() {
        // Parsed through the V1 adapter as the config path does, so the campaign sits in the
        // rewarded placement and gets the timed close button.
        CrossPromoConfig config = new GsonBuilder()
                .registerTypeAdapter(CrossPromoConfig.class, new CrossPromoConfigAdapterV1()).create()
                .fromJson("{\"rewarded\":{\"enabled\":1,\"campaigns\":[{\"promo_type\":\"web\",\"promo_id\":\"r\","
                        + "\"app_package_name\":\"com.example.r\",\"campaign_url\":\"" + PROMO + "/web/index.html\"}]}}",
                        CrossPromoConfig.class);
        // Rendered directly, without the manager, so no consent or config fetch is needed.
        new WebRenderer().render(host, config.getRewarded().getCampaigns().get(0));
        DialogFragment dialog = dialog(startedPromoActivity(host), "CrossPromoWebDialog");
        View close = dialog.requireView().findViewById(R.id.btnClose);
        WebView web = dialog.requireView().findViewById(R.id.webview);

        // Worked timeline: 10 s before the page loads leave the button GONE; after the load, 4 s
        // still GONE and not cancelable; the 5th second shows it, makes the dialog cancelable and
        // emits 103.
        passTime(10);   // page still loading: no count
        assertEquals(View.GONE, close.getVisibility());
        pageLoaded(web);
        passTime(4);
        assertEquals(View.GONE, close.getVisibility());
        assertFalse(dialog.isCancelable());
        passTime(1);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertTrue(dialog.isCancelable());
        assertTrue(events.contains(103));
    }

    /** The CrossPromoActivity the renderer asked for, started as the system would. */
    private static CrossPromoActivity startedPromoActivity(Activity from) {
        // getNextStartedActivity consumes the intent, so each call expects a new start by the
        // renderer; null fails the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(CrossPromoActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch started activities, so it is built from the same intent to
        // carry the campaign extras.
        return Robolectric.buildActivity(CrossPromoActivity.class, intent).setup().get();
    }

    private static void passTime(int seconds) {
        // Looper first for Handler delays, then the TestScheduler for Rx timers; the final idle
        // runs whatever either made due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        mainThread.advanceTimeBy(seconds, TimeUnit.SECONDS);
        idle();
    }

    private static void idle() {
        // Looper, Rx actions, looper again, because work on one side can post more work to the
        // other.
        shadowOf(Looper.getMainLooper()).idle();
        mainThread.triggerActions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The WebView engine's report that the page has loaded. */
    private static void pageLoaded(WebView web) {
        // Robolectric's WebView never loads pages, so the client callbacks are called by hand,
        // started before finished, with the last loaded URL.
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    private static DialogFragment dialog(AppCompatActivity activity, String tag) {
        // Idling first lets pending fragment transactions commit before the tag lookup; a missing
        // dialog fails with its tag.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    private static void awaitRequest(String path) throws Exception {
        await(() -> {
            for (StandInServer.Received r : StandInServer.requests()) {
                // Any received request with this host and exact path satisfies the wait.
                if (r.host.equals("promo.apps.example") && r.path.equals(path)) {
                    return true;
                }
            }
            return false;
        });
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 300 rounds of idle, check and 50 ms sleep, about 15 s of wall time; idling before
        // each check runs main-thread work started by network replies.
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
