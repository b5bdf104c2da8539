/*
 * Formats the time between two timestamps as a string at the granularity of a TimeStep. The
 * divisors show the timestamps are treated as milliseconds. format clamps the difference to zero
 * when start is not positive or end does not follow start. Steps whose isEnabled flag is true go
 * through toDecimal and give one decimal place; all others go through truncate and give a whole
 * number.
 */
package com.lorrafen.analytics.params;

import java.util.Locale;

public final class TimeFormatter {
    private static long truncate(long interval, TimeStep timeStep) {
        switch (timeStep) {
            case STEP_1MS:
                break;
            case STEP_1S: {
                interval = interval / 1000;
                break;
            }
            case STEP_5S: {
                // Rounds down to a multiple of five seconds: 12345 ms gives 12345 / 5000 = 2,
                // times 5 = 10.
                interval = (interval / 5000) * 5;
                break;
            }
            case STEP_30S: {
                interval = (interval / 30000) * 30;
                break;
            }
            case STEP_1M: {
                interval = interval / 60000;
                break;
            }
            case STEP_1H: {
                interval = interval / 3600000;
                break;
            }
        }

        return interval;
    }

    private static float toDecimal(long interval, TimeStep timeStep) {
        switch (timeStep) {
            case STEP_01S: {
                // Integer division drops the remainder first: 1234 ms becomes 12 tenths, giving
                // about 1.2.
                interval = interval / 100;
                return 0.1f * interval;
            }
            case STEP_05S: {
                interval = interval / 500;
                return 0.5f * interval;
            }
        }
        return interval;
    }

    public static String format(long start, long end, TimeStep timeStep) {
        // format(0, 5000, STEP_1S) returns "0", because a start of 0 fails the start > 0 check.
        long diff = (start > 0 && end > start) ? end - start : 0;

        if (timeStep.isEnabled()) {
            // Locale.US keeps a dot as the decimal separator; for example, 1234 ms at STEP_05S
            // gives 1234 / 500 = 2, times 0.5 = "1.0".
            return String.format(Locale.US, "%.1f", toDecimal(diff, timeStep));
        } else {
            return String.valueOf(truncate(diff, timeStep));
        }
    }
}
