/*
 * Parameter keys that ConsentAnalytics attaches to the events it sends.
 */
package com.lorrafen.consent.analytics;

public enum ConsentParam {
    consent_easy_state,
    consent_ads_state,
    lat,
    applies,
    region_detection,
    link,
    pages,
    option_state
}
