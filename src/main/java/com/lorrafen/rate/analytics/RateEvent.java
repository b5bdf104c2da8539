/*
 * Analytics event names that RateEventTracker sends when the prompt is shown and when each button
 * is clicked.
 */
package com.lorrafen.rate.analytics;

public enum RateEvent {
    rate_popup_shown_rate,
    rate_popup_shown_later,
    rate_popup_shown

    ;
}
