/*
 * Stand-in for MoPub's native error codes (com.mopub.nativeads.NativeErrorCode of
 * com.mopub:mopub-sdk), which no registry here serves.
 */
package com.mopub.nativeads;

/**
 * MoPub's enum has more codes than these six.
 */
public enum NativeErrorCode {
    NETWORK_NO_FILL("Third-party network failed to provide an ad."),
    NETWORK_TIMEOUT("Third-party network failed to respond in a timely manner."),
    SERVER_ERROR_RESPONSE_CODE("Server returned erroneous response code."),
    NATIVE_RENDERER_CONFIGURATION_ERROR("A required renderer was not registered for the CustomEventNative."),
    EMPTY_AD_RESPONSE("Server returned empty response."),
    UNSPECIFIED("Unspecified error occurred.");

    private final String message;

    NativeErrorCode(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
