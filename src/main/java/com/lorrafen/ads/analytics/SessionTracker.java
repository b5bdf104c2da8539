/*
 * Turns lifecycle session states into app analytics calls on AdEvents and schedules a 10-minute
 * ping while the app is open. init creates one instance with double-checked locking, and its
 * constructor subscribes to the state of whichever session is current. A STARTED state counts a
 * start and then also runs the open path, and RESUMED runs only the open path. CLOSED reports
 * close, screen, background time and milestones in that order before cancelling the ping.
 */
package com.lorrafen.ads.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.LogCategory;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.lifecycle.session.Session;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class SessionTracker {

    /**
     * volatile makes the instance written inside the lock visible to the unlocked first null
     * check.
     */
    private static volatile SessionTracker instance;

    private Application application;

    /**
     * Counts STARTED states; the first yields the "launch" session type and later ones "altTab".
     */
    private int activityCount = 0;
    private long resumeTime = 0L;

    private Disposable pingDisposable;

    public static void init(Context context) {
        if (instance == null) {
            synchronized (SessionTracker.class) {
                if (instance == null) {
                    instance = new SessionTracker(context);
                }
            }
        }
    }

    private SessionTracker(Context context) {

        application = (Application) context.getApplicationContext();

        // switchMap drops the previous session's state stream whenever a new session is emitted,
        // so only the current session drives events.
        LifecycleManager.observeCurrentSessions()
                .switchMap(Session::observeState)
                .doOnNext(this::onLifecycleEvent)
                .subscribe();
    }

    private void onLifecycleEvent(Integer state) throws Exception {
        switch (state) {
            case Session.STARTED:
                onSessionStarted();
                // falls through: a new session also opens the app
            case Session.RESUMED:
                onAppOpened();
                break;
            case Session.CLOSED:
                onAppClosed(getCloseReason());
                break;
            default:
                break;
        }
    }

    private void onSessionStarted() {
        activityCount++;
        AdEvents.sendStartSession(activityCount);
    }

    private void onAppOpened() {
        // Stored so the later close can measure time open from this moment.
        resumeTime = SystemClock.elapsedRealtime();
        AdEvents.sendAppOpened();
        startPing();
    }

    private void onAppClosed(AppExitReason reason) {
        // sendAppInBackground must run before trackAdFireAverages, because it adds this visit's
        // time to the stored total that the milestone check reads; trackScreen(null) reports the
        // last screen's dwell time and clears it.
        AdEvents.sendAppClosed(resumeTime, reason);
        AdEvents.trackScreen(null);
        AdEvents.sendAppInBackground(resumeTime);
        AdEvents.trackAdFireAverages(application);
        stopPing();
    }

    private AppExitReason getCloseReason() {
        Activity activity = LifecycleManager.getActivityTracker().getLatestActivity();
        // No latest activity is reported as a crash, a finishing activity as back navigation,
        // anything else as backgrounding.
        if (activity == null) {
            return AppExitReason.CRASH;
        } else if (activity.isFinishing()) {
            return AppExitReason.BACK;
        } else {
            return AppExitReason.BACKGROUND;
        }
    }

    /**
     * Returns early while a previous subscription is held and not disposed, so repeated starts
     * keep a single ping.
     */
    private void startPing() {
        if (pingDisposable != null && !pingDisposable.isDisposed()) {
            AdsLog.logInfo(LogCategory.SDK, "Ping 10 min already scheduled. Ignore");
            return;
        }

        AdsLog.logInfo(LogCategory.SDK, "Start ping 10");
        // The timer emits once after 10 minutes, so each scheduling sends at most one ping.
        pingDisposable = Observable.timer(10L, TimeUnit.MINUTES)
                .subscribe(SessionTracker::onPingTick, Throwable::printStackTrace);
    }

    private static void onPingTick(Long aLong) throws Exception {
        AdEvents.sendPing();
    }

    /**
     * The disposed subscription is kept, which lets startPing schedule again on the next open.
     */
    private void stopPing() {
        if (pingDisposable == null) {
            // no ping was scheduled. ignore.
        } else if (!pingDisposable.isDisposed()) {
            // dispose the scheduled ping
            pingDisposable.dispose();
        }
    }
}
