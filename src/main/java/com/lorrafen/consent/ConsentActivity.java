/*
 * A portrait-locked screen that runs the consent flow. On creation it subscribes to the singleton
 * ConsentManager, which must already be initialized. It forces the prompt only when launched with
 * the force-acquire action that ConsentManager itself sets. It finishes on the first true consent
 * value and disposes the subscription in onDestroy.
 */
package com.lorrafen.consent;

import static com.lorrafen.consent.log.ConsentLog.logFine;
import static com.lorrafen.consent.log.ConsentLog.logSevereThrowable;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.disposables.Disposable;

public class ConsentActivity extends AppCompatActivity {
    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        String action = getIntent() != null ? getIntent().getAction() : null;
        // The empty error consumer in subscribe keeps RxJava from reporting errors as unhandled;
        // doOnError has already logged them. When forced, the manager sees this ConsentActivity
        // and attaches its presenter here instead of launching another screen.
        disposable = ConsentManager.getInstance().acquireConsent(this, "com.lorrafen.consent.ACTION_FORCE_ACQUIRE".equals(action))
                .doOnNext(ConsentActivity::logConsentState)
                .filter(ConsentActivity::isConsented)
                .doOnNext(this::onConsentAcquired)
                .doOnError(ConsentActivity::logConsentError)
                .subscribe(hasConsent -> { }, e -> { });
    }

    private static void logConsentState(Boolean hasConsent) throws Exception {
        logFine("ConsentActivity. hasConsent " + hasConsent);
    }

    private static boolean isConsented(Boolean hasConsent) throws Exception {
        return hasConsent;
    }

    private void onConsentAcquired(Boolean hasConsent) throws Exception {
        finishConsentFlow();
    }

    private static void logConsentError(Throwable e) throws Exception {
        logSevereThrowable("Error on consent acquire", e);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (disposable != null) {
            // Disposing also triggers the manager's doOnDispose, which resets the presenter.
            disposable.dispose();
            disposable = null;
        }
    }

    /**
     * This is protected, so a subclass can replace what happens once consent is acquired.
     */
    protected void finishConsentFlow() {
        Log.i("ConsentModule", "Start next screen finish " + this);
        finish();
    }
}
