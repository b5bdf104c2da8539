/*
 * Duration granularities for TimeFormatter; the decimal flag, true only for STEP_01S and STEP_05S,
 * selects one-decimal output.
 */
package com.lorrafen.ads.analytics;

public enum TimeStep {

    STEP_1MS(false),
    STEP_01S(true),
    STEP_05S(true),
    STEP_1S(false),
    STEP_5S(false),
    STEP_30S(false),
    STEP_1M(false),
    STEP_1H(false);

    private final boolean decimal;

    TimeStep(boolean decimal) {
        this.decimal = decimal;
    }

    public boolean isDecimal() {
        return decimal;
    }
}
