/*
 * Names of the analytics events, one for each tracked cross-promo action.
 */
package com.lorrafen.crosspromo.analytics;

enum AdEvent {
    ad_crosspromo_requested,
    ad_crosspromo_show,
    ad_crosspromo_click,
    ad_crosspromo_close,
    ad_crosspromo_missclick,
    ad_crosspromo_trackStatus;
}
