/*
 * Starts the shared SDK modules in a fixed order, guarded by the class lock and the initialized
 * flag. ModulesInitializer, BaseApplication.onCreate and reportFakeProcess all call it, so repeat
 * calls are expected and return early.
 */
package com.lorrafen.modules;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.lorrafen.abtest.AbTestManager;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.AnalyticsInitializer;
import com.lorrafen.config.ConfigManager;
import com.lorrafen.consent.ConsentManager;
import com.lorrafen.crosspromo.CrossPromoManager;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.rate.RateManager;
import com.lorrafen.web.identity.IdentityManager;
import com.google.firebase.FirebaseApp;

import io.fabric.sdk.android.Fabric;

class SdkInitializer {

    private static volatile boolean initialized;

    static synchronized void initialize(Context context) {
        // Crash reporting is set up on every call, before the guard, so repeat calls and non-main
        // processes still get it.
        Fabric.with(context, new Crashlytics());
        if (initialized || !BaseApplication.isMainProcess(context)) {
            return;
        }

        FirebaseApp.initializeApp(context);

        LifecycleManager.initialize(context);

        IdentityManager.initialize(context);

        ConsentManager.initialize(context);

        // ConfigManager is obtained before RateManager.initialize runs, because that method looks
        // it up through ConfigManager.requireInstance.
        ConfigManager.getInstance(context);

        RateManager.initialize(context);

        AnalyticsHub.getInstance().registerModules(AnalyticsInitializer.createModules(context));

        CrossPromoManager.getOrCreateInstance(context);

        AbTestManager.getInstance(context);

        IdentityManager.getInstance().observeIdentity()
                .doOnSuccess(Crashlytics::setUserIdentifier)
                .subscribe();

        // Set only after every step has finished, so if a step throws, the next call runs the
        // whole sequence again.
        initialized = true;
    }
}
