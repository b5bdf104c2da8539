/*
 * Tells interstitial time apart from rewarded time.
 */
package com.lorrafen.ads.analytics;

public enum AdTimeKind {
    INTER_TIME,
    REWARDED_TIME
}
