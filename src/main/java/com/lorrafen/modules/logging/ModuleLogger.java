/*
 * Applies one log level, in a single call, to the logging classes of the A/B test, analytics,
 * config, consent, cross-promo, lifecycle, rate and web modules.
 */
package com.lorrafen.modules.logging;

import com.lorrafen.abtest.logging.AbTestLogger;
import com.lorrafen.analytics.log.AnalyticsLog;
import com.lorrafen.config.log.ConfigLogger;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.lifecycle.logging.LifecycleLog;
import com.lorrafen.rate.logging.RateLogger;
import com.lorrafen.web.logging.WebLog;

import java.util.logging.Level;

public final class ModuleLogger {

    public static void setLogLevel(Level logLevel) {
        AbTestLogger.setLevel(logLevel);
        AnalyticsLog.setLevel(logLevel);
        ConfigLogger.setLevel(logLevel);
        ConsentLog.setLevel(logLevel);
        CrossPromoLogger.setLevel(logLevel);
        LifecycleLog.setLevel(logLevel);
        // For the rate module this changes only the logcat handler's threshold, because its logger
        // stays at Level.ALL.
        RateLogger.setLogLevel(logLevel);
        WebLog.setLevel(logLevel);
    }
}
