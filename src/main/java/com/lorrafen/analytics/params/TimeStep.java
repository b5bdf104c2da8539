/*
 * Lists the granularities TimeFormatter accepts; enabled is true only for STEP_01S and STEP_05S
 * and selects its one-decimal output.
 */
package com.lorrafen.analytics.params;

public enum TimeStep {
    STEP_1MS(false),
    STEP_01S(true),
    STEP_05S(true),
    STEP_1S(false),
    STEP_5S(false),
    STEP_30S(false),
    STEP_1M(false),
    STEP_1H(false);

    private final boolean enabled;

    TimeStep(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
