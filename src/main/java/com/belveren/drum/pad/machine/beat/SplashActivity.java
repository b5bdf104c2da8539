/*
 * Entry screen: onCreate starts the app's background tasks, and once consent is settled the screen
 * opens MainActivityDPM and finishes. Both consent paths end in launchMainAndFinish:
 * finishConsentFlow with the launch intent, and onNewIntent with the consent result after
 * filtering. launchMainAndFinish asks handlePushIntent to send notification intents to a preset,
 * the library or a lesson. When handlePushIntent returns false, it does a plain launch instead.
 * Settings placements record how the app was started.
 */
package com.belveren.drum.pad.machine.beat;

import android.content.Intent;
import android.os.Bundle;

import com.lorrafen.consent.ConsentActivity;
import com.lorrafen.consent.ConsentManager;
import com.belveren.drum.pad.machine.beat.fcm.PushHelper;
import com.belveren.drum.pad.machine.beat.mcgrath.Launcher;
import com.belveren.drum.pad.machine.beat.utils.AppUtils;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;


import java.util.Locale;

public class SplashActivity extends ConsentActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();
    private static final String LOG_TAG = PushHelper.getPushTag(SplashActivity.class);

    /**
     * Holds the latest consent request from onNewIntent. It is disposed before a new request
     * starts and in onDestroy, so an older request's result never reaches onConsentGranted.
     */
    private io.reactivex.disposables.Disposable consentDisposable;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A null intent gives a null action, which only means consent is not forced. False results
        // are filtered out, so a refusal launches nothing here, and errors are only logged.
        final String action = intent != null ? intent.getAction() : null;

        if (consentDisposable != null) {
            consentDisposable.dispose();
            consentDisposable = null;
        }

        // Consent acquisition is forced only when the intent action is
        // com.lorrafen.consent.ACTION_FORCE_ACQUIRE. The resulting Boolean is routed to
        // onConsentGranted with this intent.
        consentDisposable = ConsentManager.getInstance()
                .acquireConsent(this, "com.lorrafen.consent.ACTION_FORCE_ACQUIRE".equals(action))
                .filter(b -> b)
                .doOnNext(b -> onConsentGranted(intent, b))
                .subscribe(b -> { }, e -> DebugLog.errorWithThrowable(TAG, "Error on consent acquire", e));
    }

    /**
     * Because of the filter, this only ever receives true, so it launches without checking
     * hasConsent.
     */
    private void onConsentGranted(Intent intent, Boolean hasConsent) throws Exception {
        launchMainAndFinish(intent);
    }

    @Override
    protected void finishConsentFlow() {
        // getIntent returns the intent that created the activity, or the last one passed to
        // setIntent.
        final Intent intent = getIntent();
        launchMainAndFinish(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Trace myTrace = FirebasePerformance.getInstance().newTrace("onCreate - Splash act");
        myTrace.start();

        super.onCreate(savedInstanceState);
        Launcher.startTasks(getApplicationContext());

        myTrace.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (consentDisposable != null) {
            consentDisposable.dispose();
            consentDisposable = null;
        }
    }

    private void launchMainAndFinish(Intent intent) {
        // A null intent, or false from handlePushIntent, opens MainActivityDPM with no extras. The
        // splash finishes in every case.
        if (intent == null || !handlePushIntent(intent)) {
            Intent mainIntent = new Intent(this, MainActivityDPM.class);
            startActivity(mainIntent);
        }
        finish();
    }

    protected boolean handlePushIntent(Intent intent) {
        // "new" is written on every call, before any routing.
        DrumPadMachineApplication.getInstance().getSettings().putPlacement("load_type", "new");
        String action;
        DebugLog.debug(LOG_TAG, "Check if activity launched from push message");
        // Check if activity was launched from push
        if (intent != null && (intent.hasExtra("SplashActivity.extra_from_push") || intent.hasExtra("action")) && ConsentManager.getInstance().observeConsentUpdates().blockingFirst()) {
            // The "action" extra marks a remote push and takes precedence over the local-push
            // flag. AppUtils here is the imported utils class, which shadows the AppUtils in this
            // package.
            if (intent.hasExtra("action")) {
                DebugLog.debug(LOG_TAG, "Remote push action exist");
                DrumPadMachineApplication.getInstance().getSettings().putPlacement("started_by", "push");

                int id = AppUtils.parseIntOrDefault(intent.getStringExtra("presetId"), -1);
                // A negative id, including the -1 default, returns false. The plain main screen
                // then opens, with started_by already set to push.
                if (id >= 0) {
                    // push with presetID extra

                    DebugLog.debug(LOG_TAG, String.format(Locale.US, "Launched from remote push, try to open library for presetId %d", id));
                    MainActivityDPM.launchWithPreset(this, id);
                } else {
                    DebugLog.debug(LOG_TAG, "Can't extract preset id from remote push");
                    return false;
                }
            } else {
                // A local push must carry SplashActivity.action, because a switch on a null string
                // throws NullPointerException.
                action = intent.getStringExtra("SplashActivity.action");
                DebugLog.debug(LOG_TAG, String.format("Push action: %s", action));
                switch (action) {
                    case "action_open_library":
                        DebugLog.debug(LOG_TAG, "Launched from push, try to open library");
                        MainActivityDPM.launch(this);
                        AnalyticsTracker.trackEventWithParams("local_push_opened",
                                AnalyticsTracker.EventParam.of("day", intent.getStringExtra("SplashActivity.extra_local_push_day")),
                                AnalyticsTracker.EventParam.of("text", intent.getStringExtra("SplashActivity.extra_local_push_text")));
                        DrumPadMachineApplication.getInstance().getSettings().putPlacement("started_by", "local");
                        // The library and lesson branches finish here, and launchMainAndFinish
                        // calls finish again afterwards.
                        finish();
                        break;
                    case "action_open_preset":
                        // When the extra is absent, the id defaults to getCurrentPresetId().
                        final int presetId = intent.getIntExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", DrumPadMachineApplication.getInstance().getPresets().getCurrentPresetId());
                        DebugLog.debug(LOG_TAG, String.format("Launched from push, try to open preset with id %s", presetId));
                        MainActivityDPM.launchWithPreset(this, presetId);
                        AnalyticsTracker.trackEventWithParams("push_opened");
                        DrumPadMachineApplication.getInstance().getSettings().putPlacement("started_by", "push");
                        break;
                    case "action_open_beatschool":
                        final int preset = intent.getIntExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", DrumPadMachineApplication.getInstance().getPresets().getCurrentPresetId());
                        final int lesson = intent.getIntExtra("SplashActivity.extra_lesson_id", -1);
                        DebugLog.debug(LOG_TAG, String.format("Launched from push, try to open beatschool lesson=%s for presetId=%s", lesson, preset));
                        MainActivityDPM.launchLesson(this, lesson, preset);
                        DrumPadMachineApplication.getInstance().getSettings().putPlacement("started_by", "local");
                        finish();
                        break;
                    default:
                        return false;
                }
            }
        } else {
            // Manual launch
            DebugLog.debug(LOG_TAG, "Manual launch");
            DrumPadMachineApplication.getInstance().getSettings().putPlacement("started_by", "icon");
            return false;
        }
        // true tells launchMainAndFinish that MainActivityDPM has already been started with a
        // route, so no plain launch follows.
        return true;
    }
}
