package com.lorrafen.consent.detection;

import com.a.a.a.f;
import com.lorrafen.consent.analytics.ConsentAnalytics;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.consent.network.ConsentSyncManager;
import com.lorrafen.consent.utils.ConsentStatusNames;
import com.lorrafen.web.NetworkClient;

import io.reactivex.v;
import io.reactivex.z;

import java.util.concurrent.TimeUnit;

public class GdprStateDetector extends BaseDetector<Integer> {

    private final ConsentSyncManager stateSource;
    private final NetworkClient connectivity;
    private final ConsentAnalytics analytics;

    private io.reactivex.j.e<Integer> stateSubject;
    private io.reactivex.b.b_2 timeoutTimer;

    public GdprStateDetector(ConsentSyncManager stateChecker, NetworkClient client, ConsentAnalytics analytics, f<Integer> valueSource, f<Boolean> enabled) {
        super(valueSource, enabled);
        this.stateSource = stateChecker;
        this.connectivity = client;
        this.analytics = analytics;
    }

    public v<Integer> detectGdprState() {
        stateSubject = io.reactivex.j.e.i();

        v.a(connectivity.isNetworkAvailable())
                .a(this::stateForConnection)
                .b(GdprStateDetector::logStateUpdate)
                .c(GdprStateDetector::logCheckError)
                .c(defaultState())
                .b(this::publish)
                .a(GdprStateDetector::logCheckStart)
                .d();
        return stateSubject;
    }

    private z<Integer> stateForConnection(Boolean isNetworkAvailable) throws Exception {
        if (isNetworkAvailable) {
            return awaitStateUpdate();
        } else {
            ConsentLog.logFine("No connection");
            return v.a(defaultState());
        }
    }

    private static void logStateUpdate(Integer value) throws Exception {
        ConsentLog.logFineFormatted("GDPRState update: %s", ConsentStatusNames.getGdprAppliesName(value));
    }

    private static void logCheckError(Throwable error) throws Exception {
        ConsentLog.logSevereThrowable("Error on GDPRApplies check", error);
    }

    private static void logCheckStart(io.reactivex.b.b_2 disposable) throws Exception {
        ConsentLog.logFine("Start GDPR Applies check");
    }


    @Override
    protected void publish(Integer newValue) {
        boolean gdprUpdated = value.b() && value.a().compareTo(newValue) != 0;

        super.publish(newValue);

        if (gdprUpdated) {
            analytics.sendAppliesChanged();
        }

        // A value arriving after the timeout fired is stored but not emitted again
        if (timeoutTimer != null) {
            if (timeoutTimer.n()) {
                ConsentLog.logConfigFormatted("GDPRState updated after timeout with value %s",
                        ConsentStatusNames.getGdprAppliesName(newValue));
            } else {
                timeoutTimer.m();
                stateSubject.b(newValue);
            }
        } else {
            stateSubject.b(newValue);
        }
    }

    protected Integer defaultState() {
        return value.a() == 0 ? 1 : value.a();
    }

    private v<Integer> awaitStateUpdate() {
        if (timeoutTimer != null) {
            timeoutTimer.m();
        }
        // Publishes the default state if the check does not answer in time
        timeoutTimer = io.reactivex.b_2
                .a(timeoutSeconds(), TimeUnit.SECONDS)
                .b(() -> ConsentLog.logFine("GDPRState update timeout"))
                .b(GdprStateDetector.this::onTimeout)
                .c(() -> ConsentLog.logFine("Timeout timer disposed"))
                .e();
        return stateSource
                .checkGdprApplies()
                .d(GdprStateDetector::toStateValue);
    }

    private void onTimeout() throws Exception {
        publish(defaultState());
    }

    private static Integer toStateValue(Boolean isGdprApplied) throws Exception {
        return isGdprApplied ? 1 : -1;
    }
}
