/*
 * Constants naming the native ad analytics events that NativeAdAnalytics passes to
 * AnalyticsEvent.create.
 */
package com.lorrafen.ads.nativead;

enum NativeAdEvent {
    ad_native_request,
    ad_native_cached,
    ad_native_impression,
    ad_native_needed,
    ad_native_needed_cached,
    ad_native_click,
    ad_native_failed,
    AdClick,
    AdImpression
}
