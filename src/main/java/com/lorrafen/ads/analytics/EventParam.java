/*
 * Parameter keys put on analytics events; personalized_ads is stamped by
 * AdEventTracker.buildEvent, and the nine banner, inter and rewarded keys carry the ad_count
 * totals.
 */
package com.lorrafen.ads.analytics;

public enum EventParam {
    orientation,
    count,
    networkName,
    placement,
    time_01s,
    time_1s,
    reason,
    mode,
    place,
    screen,
    type,
    connection,
    creativeId,
    n,
    issue,
    per_user,
    per_session,
    clickTrackingUrl,
    personalized_ads,
    device,

    /*
     * Event count aggregation
     */
    banner_request,
    banner_loaded,
    banner_failed,
    inter_request,
    inter_loaded,
    inter_failed,
    rewarded_request,
    rewarded_loaded,
    rewarded_failed,

    ad_type,
    revenue,
    currency
}
