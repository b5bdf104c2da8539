/*
 * Works out whether GDPR applies and stores the answer as 1 (applies) or -1 (does not).
 * detectGdprState makes a fresh subject, asks the sync manager when the network is up, and falls
 * back to the stored value when offline or on error. A timer races the check: whichever of the
 * answer or the timeout publishes first completes the subject, and a later answer is still stored.
 * Each new value that differs from an earlier stored one fires the applies-changed analytics
 * event.
 */
package com.lorrafen.consent.detection;

import com.f2prateek.rx.preferences2.Preference;
import com.lorrafen.consent.analytics.ConsentAnalytics;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.consent.network.ConsentSyncManager;
import com.lorrafen.consent.utils.ConsentStatusNames;
import com.lorrafen.web.NetworkClient;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.SingleSubject;

import java.util.concurrent.TimeUnit;

public class GdprStateDetector extends BaseDetector<Integer> {

    private final ConsentSyncManager stateSource;
    private final NetworkClient connectivity;
    private final ConsentAnalytics analytics;

    /**
     * Replaced on each detectGdprState call and completed by publish.
     */
    private SingleSubject<Integer> stateSubject;
    /**
     * Null after the offline path, which makes publish complete the subject directly.
     */
    private Disposable timeoutTimer;

    public GdprStateDetector(ConsentSyncManager stateChecker, NetworkClient client, ConsentAnalytics analytics, Preference<Integer> valueSource, Preference<Boolean> enabled) {
        super(valueSource, enabled);
        this.stateSource = stateChecker;
        this.connectivity = client;
        this.analytics = analytics;
    }

    public Single<Integer> detectGdprState() {
        stateSubject = SingleSubject.create();

        // Network availability is sampled once per call; the error fallback is computed when the
        // chain is built, from the value stored before the check, so the chain always ends by
        // publishing something.
        Single.just(connectivity.isNetworkAvailable())
                .flatMap(this::stateForConnection)
                .doOnSuccess(GdprStateDetector::logStateUpdate)
                .doOnError(GdprStateDetector::logCheckError)
                .onErrorReturnItem(defaultState())
                .doOnSuccess(this::publish)
                .doOnSubscribe(GdprStateDetector::logCheckStart)
                .subscribe();
        // Offline, this chain runs synchronously, so the subject is already completed here and
        // replays its value to later subscribers.
        return stateSubject;
    }

    private SingleSource<Integer> stateForConnection(Boolean isNetworkAvailable) throws Exception {
        if (isNetworkAvailable) {
            return awaitStateUpdate();
        } else {
            ConsentLog.logFine("No connection");
            // Clearing the timer lets publish complete the subject straight away instead of
            // looking at a timer from an earlier run.
            timeoutTimer = null;
            return Single.just(defaultState());
        }
    }

    private static void logStateUpdate(Integer value) throws Exception {
        ConsentLog.logFineFormatted("GDPRState update: %s", ConsentStatusNames.getGdprAppliesName(value));
    }

    private static void logCheckError(Throwable error) throws Exception {
        ConsentLog.logSevereThrowable("Error on GDPRApplies check", error);
    }

    private static void logCheckStart(Disposable disposable) throws Exception {
        ConsentLog.logFine("Start GDPR Applies check");
    }


    @Override
    protected void publish(Integer newValue) {
        // Only a stored value that differs counts as a change, so the first value ever stored
        // fires no event.
        boolean gdprUpdated = value.isSet() && value.get().compareTo(newValue) != 0;

        super.publish(newValue);

        if (gdprUpdated) {
            analytics.sendAppliesChanged();
        }

        // A value arriving after the timeout fired is stored but not emitted again
        if (timeoutTimer != null) {
            if (timeoutTimer.isDisposed()) {
                ConsentLog.logConfigFormatted("GDPRState updated after timeout with value %s",
                        ConsentStatusNames.getGdprAppliesName(newValue));
            } else {
                timeoutTimer.dispose();
                stateSubject.onSuccess(newValue);
            }
        } else {
            stateSubject.onSuccess(newValue);
        }
    }

    protected Integer defaultState() {
        // A stored 0 becomes 1, so the fallback assumes GDPR applies; a stored 1 or -1 is kept.
        return value.get() == 0 ? 1 : value.get();
    }

    private Single<Integer> awaitStateUpdate() {
        // A timer left from an earlier run is cancelled so it cannot publish into the new subject.
        if (timeoutTimer != null) {
            timeoutTimer.dispose();
        }
        // Publishes the default state if the check does not answer in time
        timeoutTimer = Completable
                .timer(timeoutSeconds(), TimeUnit.SECONDS)
                .doOnComplete(() -> ConsentLog.logFine("GDPRState update timeout"))
                .doOnComplete(GdprStateDetector.this::onTimeout)
                .doOnDispose(() -> ConsentLog.logFine("Timeout timer disposed"))
                .subscribe();
        return stateSource
                .checkGdprApplies()
                .map(GdprStateDetector::toStateValue);
    }

    /**
     * Publishes the fallback so callers are not left waiting on a slow check; an answer arriving
     * later is still stored by publish.
     */
    private void onTimeout() throws Exception {
        publish(defaultState());
    }

    /**
     * true becomes 1 and false becomes -1, matching the values defaultState keeps.
     */
    private static Integer toStateValue(Boolean isGdprApplied) throws Exception {
        return isGdprApplied ? 1 : -1;
    }
}
