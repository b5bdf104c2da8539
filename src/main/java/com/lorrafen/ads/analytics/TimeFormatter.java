/*
 * Converts the gap between two millisecond timestamps into a string in the units of a TimeStep,
 * rounding down.
 */
package com.lorrafen.ads.analytics;

import java.util.Locale;

public final class TimeFormatter {

    /**
     * Integer division truncates: STEP_5S turns 12345 ms into 12345 / 5000 = 2, times 5 = 10
     * seconds; STEP_30S likewise rounds down to a multiple of 30 seconds.
     */
    @SuppressWarnings("IntegerDivisionInFloatingPointContext")
    private static long convertToStep(long duration, TimeStep step) {
        switch (step) {
            case STEP_1MS:
                return duration;
            case STEP_1S:
                return duration / 1_000;
            case STEP_5S:
                return (duration / (5 * 1_000) * 5);
            case STEP_30S:
                return (duration / (30 * 1_000) * 30);
            case STEP_1M:
                return duration / (60 * 1_000);
            case STEP_1H:
                return duration / (60 * 60 * 1_000);
            default:
                return duration;
        }
    }

    /**
     * Truncates to whole tenths or halves of a second: 1234 ms gives 12 * 0.1 = 1.2 for STEP_01S
     * and 2 * 0.5 = 1.0 for STEP_05S.
     */
    private static float convertToDecimalStep(long duration, TimeStep step) {
        switch (step) {
            case STEP_01S:
                return (duration / 100) * 0.1f;
            case STEP_05S:
                return (duration / 500) * 0.5f;
            default:
                return duration;
        }
    }

    public static String formatDuration(long from, long current, TimeStep step) {
        long duration = 0L;
        // A non-positive start or a current time not after it yields a zero duration, so the
        // result is "0" or "0.0".
        if (from > 0 && current > from) {
            // sanity check
            duration = current - from;
        }

        if (step.isDecimal()) {
            float result = convertToDecimalStep(duration, step);
            // Locale.US keeps the decimal point a dot regardless of device locale.
            return String.format(Locale.US, "%.1f", result);
        } else {
            return String.valueOf(convertToStep(duration, step));
        }
    }
}
