/*
 * Stand-in for MoPub's error codes (com.mopub.mobileads.MoPubErrorCode of com.mopub:mopub-sdk),
 * which no registry here serves. The stand-in ad server fails with these (see
 * com.mopub.network.AdLoader).
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL("No ads found."),
    NETWORK_NO_FILL("Third-party network failed to provide an ad."),
    NETWORK_TIMEOUT("Third-party network failed to respond in a timely manner."),
    SERVER_ERROR("Unable to connect to MoPub adserver."),
    MISSING_AD_UNIT_ID("Unable to make ad request: missing ad unit ID."),
    VIDEO_NOT_AVAILABLE("No video loaded for ad unit."),
    EXPIRED("Ad expired since it was not shown within 4 hours."),
    UNSPECIFIED("Unspecified error.");

    private final String message;

    MoPubErrorCode(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
