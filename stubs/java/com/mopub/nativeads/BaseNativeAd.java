/*
 * Stand-in for MoPub (com.mopub.nativeads.BaseNativeAd of com.mopub:mopub-sdk), which no registry
 * here serves: the assets of one native ad, as the stand-in ad server answers them.
 */
package com.mopub.nativeads;

public class BaseNativeAd {

    final String title;
    final String text;
    final String callToAction;

    BaseNativeAd(String title, String text, String callToAction) {
        this.title = title;
        this.text = text;
        this.callToAction = callToAction;
    }
}
