/*
 * Checks varargs for nulls: a null array or any null element gives false, and zero arguments give
 * true.
 */
package com.lorrafen.utils;

public final class NullChecks {

    private NullChecks() {
    }

    public static boolean allNotNull(Object... values) {
        if (values == null) {
            return false;
        }
        for (Object value : values) {
            if (value == null) {
                return false;
            }
        }
        return true;
    }
}
