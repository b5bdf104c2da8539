package com.lorrafen.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and for a sequence of length 0.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }
}
