/*
 * Stand-in for MoPub (com.mopub.nativeads.RequestParameters of com.mopub:mopub-sdk), which no
 * registry here serves: the assets a native request asks for.
 */
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {

    public enum NativeAdAsset {
        TITLE, TEXT, CALL_TO_ACTION_TEXT, MAIN_IMAGE, ICON_IMAGE, STAR_RATING
    }

    final EnumSet<NativeAdAsset> desiredAssets;

    private RequestParameters(Builder builder) {
        this.desiredAssets = builder.desiredAssets;
    }

    public static final class Builder {
        private EnumSet<NativeAdAsset> desiredAssets;

        public Builder desiredAssets(EnumSet<NativeAdAsset> desiredAssets) {
            this.desiredAssets = desiredAssets == null ? null : EnumSet.copyOf(desiredAssets);
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
