package com.belveren.drum.pad.machine.beat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.Switch;

import com.belveren.drum.pad.machine.beat.DownloadingPresetPopup;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.MainActivityDPM;
import com.belveren.drum.pad.machine.beat.PadsActivity;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.ShowApp;
import com.belveren.drum.pad.machine.beat.activities.fragments.AboutFragment;
import com.belveren.drum.pad.machine.beat.activities.fragments.MoreFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lorrafen.consent.PlayServicesShadows;
import com.lorrafen.consent.browser.ConsentBrowserActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import standin.StandInServerRule;

/**
 * The More tab, the subscription link (with launchWithPreset, launchLesson) and a
 * preset's usage status and the app's analytics events in the SDK's hub), each from the app's
 * start (ShowApp, as AppStartTest), then the rules they rest on. Legacy graphics, as
 * PushesAndRatingTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.AdvertisingId.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.ads.identifier"})
public class MoreAndLinksTest {

    private static final String PRESET_ID = "com.belveren.drum.pad.machine.beat.extra_preset_id";

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private Application app;
    private MainActivityDPM main;
    /** What the first launch opened on its own (pads, asking for the subscription sync). */
    private Intent firstPads;

    @Before
    public void startApp() throws Exception {
        main = (MainActivityDPM) ShowApp.start();
        app = RuntimeEnvironment.getApplication();
        firstPads = shadowOf(app).getNextStartedActivity();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // nothing else is asked about here
        }
    }

    @Test
    public void moreTab_settingsKept_aboutLinks_paywall_support() throws Exception {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.menu_more);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MoreFragment);
        assertEventLogged("Adjust", "app_settings_click", "consent_ads_state=");

        // settings: both switches flipped, and a new settings screen shows them as left
        main.findViewById(R.id.action_settings).performClick();
        Intent settings = started(is(SimpleSettingsActivity.class));
        ActivityController<SimpleSettingsActivity> first = Robolectric.buildActivity(SimpleSettingsActivity.class, settings).setup();
        Switch lock = first.get().findViewById(R.id.settings_auto_lock), clean = first.get().findViewById(R.id.settings_auto_clean);
        assertFalse(lock.isChecked());
        assertTrue(clean.isChecked());
        lock.performClick();
        clean.performClick();
        first.pause().stop().destroy();
        SimpleSettingsActivity again = Robolectric.buildActivity(SimpleSettingsActivity.class, settings).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.settings_auto_lock)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.settings_auto_clean)).isChecked());
        // auto lock on: pads no longer keep the screen on
        PadsActivity pads = Robolectric.buildActivity(PadsActivity.class, firstPads).setup().get();
        assertFalse(pads.findViewById(R.id.bpmLabelPads).getKeepScreenOn());

        // about: terms and privacy in the consent browser, back to More
        main.findViewById(R.id.action_about).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof AboutFragment);
        main.findViewById(R.id.action_terms).performClick();
        Intent terms = started(is(ConsentBrowserActivity.class));
        assertEquals(main.getString(R.string.consent_url_terms), terms.getStringExtra("url"));
        main.findViewById(R.id.action_pp).performClick();
        assertEquals(main.getString(R.string.consent_url_privacy), started(is(ConsentBrowserActivity.class)).getStringExtra("url"));
        main.findViewById(R.id.back_btn).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MoreFragment);

        // the paywall for the "settings" placement
        main.findViewById(R.id.action_subs).performClick();
        assertEquals("settings", started(is(SubscriptionIntroActivity.class)).getStringExtra("SubscriptionIntroActivity.placement"));

        // support and feedback: the help center, the event in the hub's modules
        ShadowLog.clear();
        main.findViewById(R.id.action_support).performClick();
        assertTrue(ShadowLog.getLogsForTag("Zendesk").get(0).msg.contains("MainActivityDPM"));
        assertEventLogged("FirebaseAnalytics", "support_opened", "");
    }

    @Test
    public void subscriptionLinkOpensThePaywall_launchWithPresetAndLaunchLessonOpenThem() throws Exception {
        // a link naming the subscription resolves to the paywall, which shows both offers
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getPackageName() + "://subscription"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(SubscriptionIntroActivity.class.getName(), target.activityInfo.name);
        SubscriptionIntroActivity paywall = Robolectric.buildActivity(SubscriptionIntroActivity.class,
                link.setClassName(app, target.activityInfo.name)).setup().get();
        assertTrue(paywall.findViewById(R.id.subs_year).isShown());
        assertEquals("promo_slider", DrumPadMachineApplication.getInstance().getSettings().getPlacement("subs"));
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getPackageName() + "://library")).setClassName(app, target.activityInfo.name);
        assertFalse(Robolectric.buildActivity(SubscriptionIntroActivity.class, other).setup().get().findViewById(R.id.subs_year).isShown());

        // launchWithPreset: the main screen opens that preset in pads
        MainActivityDPM.launchWithPreset(paywall, 87);
        Robolectric.buildActivity(MainActivityDPM.class, started(is(MainActivityDPM.class))).setup();
        Intent pads = started(is(PadsActivity.class));
        assertEquals(87, pads.getIntExtra(PRESET_ID, -1));
        PadsActivity opened = Robolectric.buildActivity(PadsActivity.class, pads).setup().get();
        assertEquals(DrumPadMachineApplication.getInstance().getPresets().getPreset(87).getName(),
                ((android.widget.TextView) opened.findViewById(R.id.label)).getText().toString());

        // launchLesson of preset 142 (not on the device): pads download it, then open its lessons
        MainActivityDPM.launchLesson(opened, 1, 142);
        Robolectric.buildActivity(MainActivityDPM.class, started(is(MainActivityDPM.class))).setup();
        pads = started(is(PadsActivity.class));
        assertEquals(1, pads.getIntExtra("lesonId", -1));
        Robolectric.buildActivity(PadsActivity.class, pads).setup();
        Activity download = Robolectric.buildActivity(DownloadingPresetPopup.class,
                started(is(DownloadingPresetPopup.class))).setup().get();
        waitFor(download::isFinishing);
        Intent lessons = started(is(BeatSchoolActivity.class));
        assertEquals(142, lessons.getIntExtra("BeatSchoolActivity.presetID", -1));
        BeatSchoolActivity list = Robolectric.buildActivity(BeatSchoolActivity.class, lessons).setup().get();
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) list.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    /** A link naming a preset the server doesn't have (HTTP 404): the app runs on, the error is logged. */
    @Test
    public void unknownPresetFromALink_appRunsOn_errorLogged() throws Exception {
        ShadowLog.clear();
        MainActivityDPM.launchWithPreset(main, 9999);
        MainActivityDPM opened = Robolectric.buildActivity(MainActivityDPM.class, started(is(MainActivityDPM.class))).setup().get();
        waitFor(() -> ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(l -> String.valueOf(l.throwable).contains("HTTP 404")));
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(opened.isFinishing());
    }

    @Test
    public void presetOpenedAndClosed_statusKept_eventsReachTheHub() throws Exception {
        // the first launch's pads: preset 87 is new; they sync the subscription state first
        assertEquals("new", PadsActivity.getPresetStatus(87));
        ActivityController<PadsActivity> pads = Robolectric.buildActivity(PadsActivity.class, firstPads).setup();
        assertEquals("continued", PadsActivity.getPresetStatus(87));
        waitFor(() -> DrumPadMachineApplication.getPrefs().contains("subs_f_l"));
        pads.pause().stop().destroy();

        // opened again from the main screen's sound bar: opened and closed reported with its status
        ShadowLog.clear();
        main.findViewById(R.id.soundbar_action).performClick();
        pads = Robolectric.buildActivity(PadsActivity.class,
                started(is(PadsActivity.class))).setup();
        assertEventLogged("FirebaseAnalytics", "preset_opened", "status=continued");
        assertEventLogged("FirebaseAnalytics", "preset_selected", "placement=toolbar");
        pads.pause().stop().destroy();
        assertEventLogged("FirebaseAnalytics", "preset_closed", "preset_id=87");
        assertEquals("continued", PadsActivity.getPresetStatus(87));
    }

    /** A preset opened is "continued"; opening another one marks the last one "reopened". */
    @Test
    public void presetStatus_anotherPresetOpenedMarksTheLastOneReopened() throws Exception {
        Robolectric.buildActivity(PadsActivity.class, firstPads).setup();
        PadsActivity.start(main, 142, false);
        Robolectric.buildActivity(PadsActivity.class, started(is(PadsActivity.class))).setup();
        assertEquals("reopened", PadsActivity.getPresetStatus(87));
        assertEquals("continued", PadsActivity.getPresetStatus(142));
        assertEquals("new", PadsActivity.getPresetStatus(203));
    }

    /** The event reached the hub's module that logs under the tag (the Firebase or Adjust stand-in). */
    private void assertEventLogged(String tag, String name, String params) throws Exception {
        waitFor(() -> ShadowLog.getLogsForTag(tag).stream()
                .anyMatch(l -> l.msg.startsWith("Event " + name + " ") && l.msg.contains(params)));
    }

    private static Predicate<Intent> is(Class<? extends Activity> type) {
        return i -> type.getName().equals(i.getComponent().getClassName());
    }

    /** The first started activity that matches; those before it are dropped. */
    private Intent started(Predicate<Intent> match) throws Exception {
        List<Intent> seen = new ArrayList<>();
        waitFor(() -> {
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                seen.add(i);
                if (match.test(i)) return true;
            }
            return false;
        });
        return seen.get(seen.size() - 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }
}
