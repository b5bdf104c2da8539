/*
 * Stand-in for MoPub (com.mopub.common.privacy.ConsentStatus of com.mopub:mopub-sdk), which no
 * registry here serves.
 */
package com.mopub.common.privacy;

public enum ConsentStatus {
    EXPLICIT_YES,
    EXPLICIT_NO,
    UNKNOWN
}
