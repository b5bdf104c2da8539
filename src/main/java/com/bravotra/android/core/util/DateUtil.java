package com.bravotra.android.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /** The time now, in the form of formatTimestamp. */
    public static String currentTimestamp() {
        return formatTimestamp(System.currentTimeMillis());
    }

    /** Milliseconds since the epoch as UTC ISO 8601 text, e.g. "2020-01-31T12:00:00.000Z". */
    public static String formatTimestamp(long millis) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(millis));
    }
}
