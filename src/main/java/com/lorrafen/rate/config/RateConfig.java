/*
 * Read-only view of rate-dialog settings: scheduling values plus the dialog texts.
 */
package com.lorrafen.rate.config;

public interface RateConfig extends RateTexts {
    boolean isEnabled();
    int getStart();
    int getInterval();
    int getVersion();
    int getLimit();
}
