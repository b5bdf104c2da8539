/*
 * Callbacks for an ads component: enabling, session state, foreground and background changes, and
 * the event of the ad currently showing, if any.
 */
package com.lorrafen.ads;

import com.lorrafen.ads.analytics.revenue.ImpressionDataProvider;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.rx.Optional;

public interface AdsListener extends ImpressionDataProvider {

    void setEnabled(boolean isEnabled);

    void onSessionState(int sessionState);

    void onForeground();

    void onBackground();

    Optional<AnalyticsEvent> getShowingAdEvent();
}
