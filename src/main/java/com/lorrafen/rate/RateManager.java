/*
 * Singleton that decides when to show the rate prompt and reports what happens with it. Config
 * comes from an Observable, and each emission replaces config, tracker and callback on the main
 * thread. DefaultRateConfig covers the time before the first emission. showRateDialogAfter checks
 * the config and the stored counters. After the delay, presentDialog records a view and starts
 * VikkiActivity, whose onCreate calls presentDialogOn to build and show the dialog.
 */
package com.lorrafen.rate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.lorrafen.config.ConfigManager;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.rate.analytics.RateEvent;
import com.lorrafen.rate.analytics.RateEventTracker;
import com.lorrafen.rate.config.DefaultRateConfig;
import com.lorrafen.rate.config.RateConfig;
import com.lorrafen.rate.config.RateConfigAdapter;
import com.lorrafen.rate.config.RateConfigImpl;
import com.lorrafen.rate.logging.RateLogger;
import com.lorrafen.rate.storage.RatePrefs;
import com.lorrafen.rate.storage.RateStorage;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class RateManager {

    private static volatile RateManager instance;

    /**
     * Throws NullPointerException until initialize or initializeWithConfig has run.
     */
    public static RateManager getInstance() {
        Objects.requireNonNull(instance);
        return instance;
    }

    public static RateManager initialize(Context context) {
        final Observable<RateConfigImpl> rateConfig = ConfigManager.requireInstance().registerConfigAdapter(RateConfigImpl.class, new RateConfigAdapter());
        return initializeWithConfig(context, rateConfig);
    }

    /**
     * Double-checked locking on the volatile instance. Only the first call's context and
     * configSource are used; later calls return the existing manager.
     */
    public static RateManager initializeWithConfig(Context context,
                                                   Observable<? extends RateConfig> configSource) {
        if (instance == null) {
            synchronized (RateManager.class) {
                if (instance == null) {
                    instance = new RateManager(Objects.requireNonNull(context), configSource);
                }
            }
        }
        return getInstance();
    }


    private final RateStorage storage;
    // Emits 1 when shown, 2 when dismissed, 3 on rate click, 4 on later click
    private final PublishSubject<Integer> events;

    private RateDialogCallback callback;
    private RateEventTracker tracker;
    /**
     * Starts as DefaultRateConfig. tracker and callback stay null until the first config emission.
     */
    private RateConfig config;

    private int theme = R.style.Theme_AppCompat_Light_Dialog_Alert;

    private RateManager(Context context, Observable<? extends RateConfig> configSource) {
        // Only the application context is passed on to RatePrefs.
        final Context appContext = context.getApplicationContext();
        this.storage = new RatePrefs(appContext);
        this.events = PublishSubject.create();
        this.config = new DefaultRateConfig();

        // The config source is subscribed on a computation thread, but updates are applied on the
        // main thread, where presentDialog also reads them.
        configSource.subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onConfigUpdated)
                .subscribe();

        RateLogger.logInfo("Rate module is initialized");
    }

    private void onConfigUpdated(RateConfig config) {
        this.config = config;
        this.tracker = new RateEventTracker(storage, config);
        this.callback = new DialogCallbackImpl(storage, tracker, events);

        RateLogger.logDebugFormatted("Rate config updated %s", config);
    }

    public boolean showRateDialog() {
        return showRateDialogAfter(0L);
    }

    /**
     * The two disable checks return before anything is recorded. recordRateAttempt runs before
     * shouldShowDialog, so a skipped call still counts as an attempt. Returns true once the dialog
     * is scheduled, even though presentDialog can still stop when no activity is resumed.
     */
    public boolean showRateDialogAfter(long delayMillis) {
        if (!config.isEnabled()) {
            RateLogger.logDebug("Unable to create rate dialog: disabled in config");
            return false;
        }

        if (storage.isDisabled()) {
            RateLogger.logDebug("Unable to create rate dialog: functionality completed");
            return false;
        }

        storage.recordRateAttempt();
        if (!storage.shouldShowDialog(config)) {
            RateLogger.logInfoFormatted("Rate dialog was skipped, rateCount = %d", storage.getRateCount());
            return false;
        }

        // Emits once after delayMillis, so even a delay of 0 moves presentation to a later
        // main-thread pass.
        io.reactivex.Observable.timer(delayMillis, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onDelayElapsed)
                .subscribe();
        return true;
    }

    private void onDelayElapsed(Long aLong) throws Exception {
        presentDialog();
    }

    public Observable<Integer> getEvents() {
        return events;
    }

    private void presentDialog() {
        Activity activity = LifecycleManager.getActivityTracker().getResumedActivity();
        if (activity == null) {
            RateLogger.logDebug("Unable to create rate dialog: resumed activity is null");
            return;
        }

        // The view is counted before the limit check. With a limit of 3, the third presentation
        // still shows and then disables later prompts.
        storage.recordView();
        if (tracker != null) {
            tracker.trackEvent(RateEvent.rate_popup_shown);
        }
        RateLogger.logInfo("Rate dialog was shown");
        if (storage.getViewCount() >= config.getLimit()) {
            storage.disable();
            RateLogger.logDebug("Rate functionality disabled: limit reached");
        }

        // The dialog is shown from its own activity rather than directly on the resumed one.
        Intent intent = new Intent(activity, VikkiActivity.class);
        activity.startActivity(intent);

        // Emitted as soon as the host activity is started, before the dialog itself appears.
        events.onNext(1);
    }

    /**
     * Called by VikkiActivity. Passes the current config as the dialog texts, together with the
     * current callback, which is null before any config emission.
     */
    void presentDialogOn(Activity activity) {
        AlertDialog dialog = RateDialogFactory.buildDialog(activity, config, callback, theme);
        // After a negative click, events gets 4 from the callback and then 2 when the dialog is
        // dismissed.
        dialog.setOnDismissListener(this::onDialogDismissed);
        dialog.show();
    }

    private void onDialogDismissed(DialogInterface dialog) {
        events.onNext(2);
    }

    /**
     * A new instance is made on each config update and holds that update's tracker, so clicks are
     * reported with the config that was current when it was built.
     */
    private static class DialogCallbackImpl implements RateDialogCallback {

        private final RateStorage storage;
        private final RateEventTracker tracker;
        private final PublishSubject<Integer> events;

        DialogCallbackImpl(RateStorage storage, RateEventTracker tracker,
                           PublishSubject<Integer> events) {
            this.storage = storage;
            this.tracker = tracker;
            this.events = events;
        }

        /**
         * Sends 3 after storing that the user chose to rate; the store itself is opened by
         * RateDialogFactory.
         */
        @Override
        public void onRateClicked() {
            storage.markAsRated();

            tracker.trackEvent(RateEvent.rate_popup_shown_rate);
            events.onNext(3);

            RateLogger.logDebug("Positive button clicked");
        }

        @Override
        public void onLaterClicked() {
            tracker.trackEvent(RateEvent.rate_popup_shown_later);
            events.onNext(4);

            RateLogger.logDebug("Negative button clicked");
        }
    }
}
