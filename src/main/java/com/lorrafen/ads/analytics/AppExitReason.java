/*
 * Reasons recorded for an app exit: crash, back or background.
 */
package com.lorrafen.ads.analytics;

public enum AppExitReason {
    CRASH,

    BACK,

    BACKGROUND
}
