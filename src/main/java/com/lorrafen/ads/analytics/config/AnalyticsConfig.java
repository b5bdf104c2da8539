/*
 * Read-only integer settings looked up by key; defaults() gives the built-in values.
 */
package com.lorrafen.ads.analytics.config;

public interface AnalyticsConfig {

    int getInt(String key);

    static AnalyticsConfig defaults() {
        return new AnalyticsConfigImpl.Builder().build();
    }
}
