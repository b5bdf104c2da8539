/*
 * Stand-in for Amazon Publisher Services (com.amazon.device.ads.MRAIDPolicy of
 * com.amazon.android:aps-sdk), which no registry here serves.
 */
package com.amazon.device.ads;

public enum MRAIDPolicy {
    MOPUB
}
