/*
 * Contract for persisting rate-dialog counters and flags and for deciding whether to show the
 * dialog.
 */
package com.lorrafen.rate.storage;

import com.lorrafen.rate.config.RateConfig;

public interface RateStorage {
    boolean shouldShowDialog(RateConfig rateConfig);

    void markAsRated();

    boolean isDisabled();

    void disable();

    int getRateCount();

    int getViewCount();

    void recordView();

    void recordRateAttempt();
}
