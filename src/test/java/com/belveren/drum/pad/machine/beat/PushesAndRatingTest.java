/*
 * Exercises local and remote push handling and the rating prompt, after startApp has started the
 * app as on a first launch. Local pushes are driven through the shadowed AlarmManager. alarms()
 * lists the scheduled alarms by trigger time, their PendingIntents are sent to post notifications,
 * and each notification's content intent goes through route. route feeds it to SplashActivity to
 * see which MainActivityDPM intent comes out. waitFor handles background work by idling the main
 * looper between 20 ms sleeps, for up to 20 seconds. started and startedThrough drain the
 * application's queue of started activities up to the first match.
 */
package com.belveren.drum.pad.machine.beat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.belveren.drum.pad.machine.beat.fcm.DPMFirebaseMessagingService;
import com.belveren.drum.pad.machine.beat.rating.VikkiActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorrafen.consent.PlayServicesShadows;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import standin.StandInServer;
import standin.StandInServerRule;

/**
 * Pushes and the rating prompt from the app's start (ShowApp, as AppStartTest), then the push rules. Legacy graphics:
 * the sandbox of native graphics stays AppStartTest's own (a first launch, consent not yet given).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.AdvertisingId.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.ads.identifier"})
public class PushesAndRatingTest {

    // Extra key under which routed intents are checked for a preset id.
    private static final String PRESET_ID = "com.belveren.drum.pad.machine.beat.extra_preset_id";
    // One day in milliseconds: 24 × 60 × 60 × 1000.
    private static final long DAY = 86_400_000L;

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private Application app;

    @Before
    public void startApp() throws Exception {
        ShowApp.start();
        app = RuntimeEnvironment.getApplication();
        // Drains every activity the start queued, so later started() calls see only what each test
        // itself causes.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the first launch opened on its own (pads) is not asked about here
        }
    }

    @Test
    public void comeBackPushScheduledPostedAndOpensLibrary() throws Exception {
        // the app goes to the background once the config has switched local pushes on
        waitFor(() -> DrumPadMachineApplication.getInstance().getSettings().isLocalPushEnabled());
        // Once the session is marked inactive, seven come-back alarms are expected.
        DrumPadMachineApplication.getInstance().getSettings().markSessionInactive();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(7, alarms.size());

        // the first alarm's broadcast reaches LocalPusheReceiver, which posts the notification
        alarms.get(0).operation.send();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may be posted by background work, so this polls until one appears.
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        // getSavedIntent returns the Intent the notification's PendingIntent wraps, which is what
        // a tap would start.
        Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();

        Intent main = route(tapped);
        assertEquals(MainActivityDPM.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("openLib", false));
        // Routing a local push stores "local" as the started_by placement.
        assertEquals("local", DrumPadMachineApplication.getInstance().getSettings().getPlacement("started_by"));

        // the beat-school reminder (a lesson of preset 142 played) opens that lesson
        nm.cancelAll();
        // Schedules push type 2 for preset 142 and lesson 2; the filter below finds its alarm by
        // the saved push-type extra.
        com.belveren.drum.pad.machine.beat.fcm.PushScheduler.scheduleBeatschoolPush(142, 2);
        ShadowAlarmManager.ScheduledAlarm reminder = alarms().stream().filter(a ->
                shadowOf(a.operation).getSavedIntent().getIntExtra("PushHelper.extraPushType", -1) == 2).findFirst().get();
        reminder.operation.send();
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Intent lesson = route(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
        assertEquals(2, lesson.getIntExtra("lesonId", -1));
        assertEquals(142, lesson.getIntExtra(PRESET_ID, -1));

        // none for a premium user (the background tasks drained before looking)
        DrumPadMachineApplication.getPrefs().edit().putBoolean("prefs.premium_user", true).apply();
        nm.cancelAll();
        // Fires the second come-back alarm with the premium flag already set.
        alarms.get(1).operation.send();
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled first, so the broadcast's work gets queued. A countDown is then put
        // on the same task runner, and waiting for it gives the earlier tasks on that runner their
        // turn before notifications are checked.
        DrumPadMachineApplication.getInstance().getTaskRunner().execute(drained::countDown);
        assertTrue(drained.await(30, java.util.concurrent.TimeUnit.SECONDS));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** After a reboot (alarms cleared, BOOT_COMPLETED sent): the come-back pushes and the reminder are back. */
    @Test
    public void rebootSchedulesThePushesAgain() throws Exception {
        waitFor(() -> DrumPadMachineApplication.getInstance().getSettings().isLocalPushEnabled());
        DrumPadMachineApplication.getInstance().getSettings().markSessionInactive();
        // With the lesson reminder added, eight alarms are expected: seven come-back plus one.
        com.belveren.drum.pad.machine.beat.fcm.PushScheduler.scheduleBeatschoolPush(142, 2);
        // Each alarm becomes "triggerTime:pushType" and the list is sorted, so the lists before
        // and after the reboot compare regardless of scheduling order. For example, an alarm at
        // 1000 of type 4 becomes "1000:4".
        Callable<List<String>> scheduled = () -> alarms().stream().map(a -> a.triggerAtTime + ":" + shadowOf(a.operation)
                .getSavedIntent().getIntExtra("PushHelper.extraPushType", -1)).sorted().collect(Collectors.toList());
        List<String> before = scheduled.call();
        assertEquals(8, before.size());
        // Cancelling every scheduled alarm empties the shadow's list, as a reboot would.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms()) ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Polls until the boot receiver has put all eight back; the next line then requires the
        // same times and types.
        waitFor(() -> scheduled.call().size() == 8);
        assertEquals(before, scheduled.call());
    }

    @Test
    public void tokenHandedOnAndRemotePushOpensItsPreset() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, DrumPadMachineApplication.getPushToken()); // none broadcast yet: the device's
        // Handing a new token to the messaging service must leave the app reporting that token.
        Robolectric.buildService(DPMFirebaseMessagingService.class).create().get().onNewToken(token);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(token, DrumPadMachineApplication.getPushToken());

        // tapping a remote push starts the launcher with the push's data as extras
        Intent push = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("action", "open").putExtra("presetId", "87");
        // A remote push carries presetId as the string "87"; the routed main intent must hold it
        // as int 87 under PRESET_ID.
        Intent main = route(push);
        assertEquals(87, main.getIntExtra(PRESET_ID, -1));
        Robolectric.buildActivity(MainActivityDPM.class, main).setup();
        // Building the main screen from that intent must start some screen with 87 in any extra:
        // the pads, or the preset download popup.
        Intent opened = started(i -> i.getExtras() != null && i.getExtras().keySet().stream()
                .anyMatch(k -> Integer.valueOf(87).equals(i.getExtras().get(k))));
        assertTrue(opened.getComponent().getClassName(), opened.getComponent().getClassName().endsWith("PadsActivity")
                || opened.getComponent().getClassName().endsWith("DownloadingPresetPopup"));
    }

    @Test
    public void ratingPromptOnceFromItsConfigThenStorePage() throws Exception {
        // Waits for the config request, then requires that its "a" field is the package name.
        waitFor(() -> StandInServer.requests().stream().anyMatch(r -> r.path.equals("/api/get_config.php")));
        assertEquals(app.getPackageName(), StandInServer.requests().stream()
                .filter(r -> r.path.equals("/api/get_config.php")).findFirst().get().field("a"));
        // Waits until prefs "m" holds local_placement, before any launch goes through
        // SplashActivity.
        waitFor(() -> app.getSharedPreferences("m", 0).contains("local_placement"));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // On the first launch the prompt is started, and started drops any intents queued before
        // it.
        Intent prompt = started(i -> VikkiActivity.class.getName().equals(i.getComponent().getClassName()));
        Predicate<Intent> isMain = i -> MainActivityDPM.class.getName().equals(i.getComponent().getClassName());
        started(isMain);
        // On a second launch, every intent up to its main screen is checked, and none may be the
        // prompt.
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        for (Intent i : startedThrough(isMain)) {
            assertFalse("shown once", VikkiActivity.class.getName().equals(i.getComponent().getClassName()));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, nothing further has been started.
        assertNull(shadowOf(app).getNextStartedActivity());

        VikkiActivity vikki = Robolectric.buildActivity(VikkiActivity.class, prompt).setup().get();
        // The prompt's views are reached by position: root child 2 is the rating bar, and child 1
        // of root child 3 is the button pressed after five stars.
        LinearLayout root = (LinearLayout) ((android.view.ViewGroup) vikki.findViewById(android.R.id.content)).getChildAt(0);
        ((RatingBar) root.getChildAt(2)).setRating(5);
        ((Button) ((LinearLayout) root.getChildAt(3)).getChildAt(1)).performClick();
        Intent store = shadowOf(vikki).getNextStartedActivity();
        // Five stars lead to the store details page for this package, and the prompt finishes.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(vikki.isFinishing());
    }

    /** Come-back pushes on days 1, 3, 6, 10, 15, 21, 28 (the offset summed), each to its own type. */
    @Test
    public void pushScheduleDays() throws Exception {
        waitFor(() -> DrumPadMachineApplication.getInstance().getSettings().isLocalPushEnabled());
        DrumPadMachineApplication.getInstance().getSettings().markSessionInactive();
        // base is the saved push time the day offsets are added to; -1 marks it as absent.
        long base = DrumPadMachineApplication.getPrefs().getLong("prefs_local_push_time", -1);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        int[] days = {1, 3, 6, 10, 15, 21, 28};
        // Alarm i fires at base + days[i] days with push type 4 + i. For example, i = 2 gives base
        // + 6 × 86400000 ms and type 6.
        for (int i = 0; i < days.length; i++) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(i);
            assertEquals(base + days[i] * DAY, alarm.triggerAtTime);
            assertEquals(4 + i, shadowOf(alarm.operation).getSavedIntent().getIntExtra("PushHelper.extraPushType", -1));
        }
    }

    /** Library, lesson and remote-with-id routes are in the job tests; the others here. */
    @Test
    public void splashRoutesEachPushAction() throws Exception {
        // A local open-preset push passes its preset id on and also sets openLib.
        Intent preset = route(local("action_open_preset").putExtra(PRESET_ID, 87));
        assertEquals(87, preset.getIntExtra(PRESET_ID, -1));
        assertTrue(preset.getBooleanExtra("openLib", false));

        // An unrecognised action still reaches the main screen, but without openLib.
        Intent unknown = route(local("something_else"));
        assertEquals(MainActivityDPM.class.getName(), unknown.getComponent().getClassName());
        assertFalse(unknown.hasExtra("openLib"));

        // A remote push whose presetId is not a number opens no library, yet still records
        // started_by as "push".
        Intent remoteWithoutId = route(new Intent(app, SplashActivity.class).putExtra("action", "open").putExtra("presetId", "x"));
        assertFalse(remoteWithoutId.hasExtra("openLib"));
        assertEquals("push", DrumPadMachineApplication.getInstance().getSettings().getPlacement("started_by"));
    }

    private Intent local(String action) {
        // The action is set both as the intent's action and under the SplashActivity.action extra,
        // flagged as coming from a push.
        return new Intent(app, SplashActivity.class).setAction(action)
                .putExtra("SplashActivity.extra_from_push", true).putExtra("SplashActivity.action", action);
    }

    /** Starts SplashActivity with the intent; the MainActivityDPM intent it starts. */
    private Intent route(Intent intent) throws Exception {
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        // The routed intent is the first MainActivityDPM start, found by the class name of its
        // component.
        return started(i -> MainActivityDPM.class.getName().equals(i.getComponent().getClassName()));
    }

    /** The first started activity that matches; those before it are dropped, those after it kept. */
    private Intent started(Predicate<Intent> match) throws Exception {
        List<Intent> through = startedThrough(match);
        // The match is always the last element, because startedThrough stops right after adding
        // it; if nothing matches, waitFor's timeout assertion fails first.
        return through.get(through.size() - 1);
    }

    /** The started activities up to the first that matches. */
    private List<Intent> startedThrough(Predicate<Intent> match) throws Exception {
        List<Intent> seen = new ArrayList<>();
        waitFor(() -> {
            // Each poll drains the queue until it finds a match, so intents from earlier polls
            // stay in seen. It stops right after the match, leaving any later intents queued.
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                seen.add(i);
                if (match.test(i)) return true;
            }
            return false;
        });
        return seen;
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>(
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
        // Sorted by trigger time, so index i is the i-th alarm to fire; List.sort is stable, so
        // ties keep the shadow's order.
        alarms.sort((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime));
        return alarms;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            // Fails with "timed out" once 20 seconds pass and the condition is still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round idles the main looper, so posted work can move the condition forward.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
