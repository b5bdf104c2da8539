/*
 * Read access to an enabled flag and a flush interval; defaults() returns a fresh instance holding
 * true and 180.
 */
package com.lorrafen.ads.analytics.config;

public interface EventAggregatorConfig {

    boolean isEnabled();

    int getFlushInterval();

    static EventAggregatorConfigImpl defaults() {
        return new EventAggregatorConfigImpl.Builder().build();
    }
}
