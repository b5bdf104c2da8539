/*
 * Builds the set of four trackers and, as part of construction, registers the analytics config
 * deserializer with ConfigManager and subscribes to config updates. Each emitted config is pushed
 * into the tracker named adjust and then logged. An error is logged and replaced by the default
 * config, which ends the stream.
 */
package com.lorrafen.analytics;

import android.content.Context;

import com.lorrafen.analytics.adjust.AdjustTracker;
import com.lorrafen.ads.analytics.config.AnalyticsConfig;
import com.lorrafen.analytics.config.AnalyticsConfigDeserializer;
import com.lorrafen.analytics.crashlytics.CrashlyticsTracker;
import com.lorrafen.analytics.facebook.FacebookTracker;
import com.lorrafen.analytics.firebase.FirebaseTracker;
import com.lorrafen.analytics.log.AnalyticsLog;
import com.lorrafen.config.ConfigManager;


import java.util.HashSet;
import java.util.Set;

public final class AnalyticsInitializer {

    private final Set<AnalyticsTracker> modules = new HashSet<>();

    public static Set<AnalyticsTracker> createModules(final Context context) {
        // Each call constructs new tracker instances and opens a new config subscription.
        return new AnalyticsInitializer(context).modules;
    }

    private AnalyticsInitializer(Context context) {
        // Trackers
        modules.add(new AdjustTracker(context));
        modules.add(new FirebaseTracker(context));
        modules.add(new FacebookTracker(context));
        modules.add(new CrashlyticsTracker());

        // Config
        ConfigManager
                .requireInstance()
                .registerConfigAdapter(AnalyticsConfig.class, new AnalyticsConfigDeserializer())
                .doOnNext(this::applyConfigToAdjust)
                .doOnNext(AnalyticsInitializer::logConfigUpdated)
                .doOnError(AnalyticsInitializer::logConfigError)
                .onErrorReturnItem(AnalyticsConfig.defaults())
                .subscribe();
    }

    private void applyConfigToAdjust(AnalyticsConfig analyticsConfig) throws Exception {
        for (AnalyticsTracker module : modules) {
            // The cast requires the tracker named adjust to extend AnalyticsModule, otherwise it
            // throws ClassCastException. Because onErrorReturnItem sits after the doOnNext steps,
            // a default config emitted on error never reaches this method.
            if (module.getName().equals(AnalyticsService.ADJUST)) {
                ((AnalyticsModule) module).setConfig(analyticsConfig);
            }
        }
    }

    private static void logConfigUpdated(AnalyticsConfig config) throws Exception {
        AnalyticsLog.log("Analytics config updated");
    }

    private static void logConfigError(Throwable throwable) throws Exception {
        AnalyticsLog.log("Error on config update", new Object[]{throwable});
    }
}
