package com.lorrafen.ads;

import androidx.annotation.NonNull;

/**
 * Type of logger category for message identification.
 *
 */
public enum LogCategory {

    @SuppressWarnings("unused")
    SDK,
    BANNER,
    INTER,
    REWARDED,
    NATIVE,
    HTTP,
    APP,
    EVENTS;

    @NonNull
    private final String prefix;

    /**
     * The prefix is the name in brackets plus a trailing space, e.g. "[HTTP] ".
     */
    LogCategory() {
        this.prefix = "[" + name() + "] ";
    }

    /**
     * @return Logs prefix where category is contains inside brackets.
     */
    @NonNull
    public String getPrefix() {
        return prefix;
    }
}
