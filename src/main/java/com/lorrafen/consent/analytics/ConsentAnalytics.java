/*
 * Turns consent-flow moments into analytics events and sends them through one tracker taken from
 * the analytics hub. Each public method starts from a builder that already holds the
 * limit-ad-tracking flag, the GDPR-applies flag and the fixed provider string, adds its own
 * parameters, then builds and sends. The five preferences are read each time an event is sent, so
 * every event reflects the stored values at that moment rather than at construction. sendEvent is
 * the one entry that takes a builder made elsewhere and stamps the same common parameters onto it.
 */
package com.lorrafen.consent.analytics;

import com.f2prateek.rx.preferences2.Preference;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.AnalyticsTracker;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.analytics.params.EventParam;
import com.lorrafen.consent.log.ConsentLog;

public class ConsentAnalytics {

    /**
     * Stored consent states as integers; stateName maps 1 to "accepted", -1 to "rejected" and
     * anything else to "unknown".
     */
    private final Preference<Integer> easyState;
    private final Preference<Integer> adsState;
    private final Preference<Boolean> limitAdTracking;
    /**
     * Compared against 1 only, so a stored 1 is sent as 1 and every other stored value, including
     * -1 and 0, is sent as 0.
     */
    private final Preference<Integer> gdprApplies;
    private final Preference<String> region;

    public ConsentAnalytics(Preference<Integer> easyState, Preference<Integer> adsState, Preference<Boolean> limitAdTracking, Preference<Integer> gdprApplies, Preference<String> region) {
        this.easyState = easyState;
        this.adsState = adsState;
        this.limitAdTracking = limitAdTracking;
        this.gdprApplies = gdprApplies;
        this.region = region;
    }

    /**
     * Field initialisers run before the constructor body, so the tracker is fixed for the lifetime
     * of this instance.
     */
    private final AnalyticsTracker tracker = AnalyticsHub.getInstance();

    public void sendConsentSent() {
        // Sends both consent states plus the region preference exactly as stored, with no mapping
        // applied to the region string.
        createEvent(GdprEvent.gdpr_consent_sent)
                .put(ConsentParam.consent_easy_state, stateName(easyState.get()))
                .put(ConsentParam.consent_ads_state, stateName(adsState.get()))
                .put(ConsentParam.region_detection, region.get())
                .build()
                .send(tracker);
    }

    public void sendAppliesChanged() {
        // Carries the same parameters as the consent-sent event; GdprStateDetector.publish calls
        // this only when a previously stored applies value differs from the new one.
        createEvent(GdprEvent.gdpr_applies_changed)
                .put(ConsentParam.consent_easy_state, stateName(easyState.get()))
                .put(ConsentParam.consent_ads_state, stateName(adsState.get()))
                .put(ConsentParam.region_detection, region.get())
                .build()
                .send(tracker);
    }

    public void sendTermsImpression() {
        createEvent(GdprEvent.gdpr_terms_impression)
                .build()
                .send(tracker);
    }

    public void sendTermsOptionsImpression() {
        createEvent(GdprEvent.gdpr_terms_options_impression)
                .build()
                .send(tracker);
    }

    /**
     * The screen argument is a page name that is mapped onto a short analytics screen label; both
     * easy-page variants collapse to "terms".
     */
    public void sendLinkClick(String link, String screen) {
        AnalyticsEvent.Builder event = createEvent(GdprEvent.gdpr_link_click)
                .put(ConsentParam.link, link);

        switch (screen) {
            case "CONSENT_PAGE_EASY":
            case "CONSENT_PAGE_EASY_OPTIONS":
                event.put(EventParam.screen, "terms");
                break;
            case "CONSENT_PAGE_ADS":
                event.put(EventParam.screen, "ads_1");
                break;
            case "CONSENT_PAGE_ADS_OPTIONS":
                event.put(EventParam.screen, "ads_2");
                break;
            case "CONSENT_PAGE_ADS_PREFERENCES":
                event.put(EventParam.screen, "ads_3");
                break;
            // An unrecognised page is logged, but the event is still sent, just without a screen
            // parameter.
            default:
                ConsentLog.logSevereFormatted("Unknown Consent Page %s", screen);
                break;
        }

        event.build().send(tracker);
    }

    public void sendTermsAccepted() {
        createEvent(GdprEvent.gdpr_terms_accepted)
                .build()
                .send(tracker);
    }

    public void sendAds1Impression() {
        createEvent(GdprEvent.gdpr_ads_1_impression)
                .build()
                .send(tracker);
    }

    public void sendAds2Impression() {
        createEvent(GdprEvent.gdpr_ads_2_impression)
                .build()
                .send(tracker);
    }

    public void sendAds3Impression() {
        createEvent(GdprEvent.gdpr_ads_3_impression)
                .build()
                .send(tracker);
    }

    public void sendSave(boolean consent) {
        // option_state is the caller's boolean as 1 or 0, sent next to the stored ads state, which
        // is read as it is at this moment.
        createEvent(GdprEvent.gdpr_save)
                .put(ConsentParam.consent_ads_state, stateName(adsState.get()))
                .put(ConsentParam.option_state, consent ? 1 : 0)
                .build()
                .send(tracker);
    }

    public void sendAdsAccepted() {
        createEvent(GdprEvent.gdpr_ads_accepted)
                .build()
                .send(tracker);
    }

    public void sendScreensClosed(int screens) {
        // Sets the provider to the same value createEvent already set, so the event goes to the
        // same provider as every other one here.
        createEvent(GdprEvent.gdpr_screens_closed)
                .put(ConsentParam.pages, screens)
                .put(ConsentParam.consent_ads_state, stateName(adsState.get()))
                .setProvider("adjust")
                .build()
                .send(tracker);
    }

    /**
     * Used by ConsentBrowserActivity.handleEvent for events named by the web page; the common
     * parameters are put after the page's own query parameters, and unlike createEvent this also
     * adds the stored ads state.
     */
    public void sendEvent(AnalyticsEvent.Builder event) {
        event
                .put(ConsentParam.lat, limitAdTrackingValue())
                .put(ConsentParam.applies, gdprAppliesValue())
                .put(ConsentParam.consent_ads_state, stateName(adsState.get()))
                .setProvider("adjust")
                .build()
                .send(tracker);
    }

    /**
     * Takes Object so any event key accepted by AnalyticsEvent.create can be passed; every call in
     * this class passes a GdprEvent constant.
     */
    private AnalyticsEvent.Builder createEvent(Object event) {
        return AnalyticsEvent.create(event)
                .put(ConsentParam.lat, limitAdTrackingValue())
                .put(ConsentParam.applies, gdprAppliesValue())
                .setProvider("adjust");
    }

    private int gdprAppliesValue() {
        // Example: a stored 1 gives 1, while a stored -1 or 0 gives 0.
        return gdprApplies.get() == 1 ? 1 : 0;
    }

    private int limitAdTrackingValue() {
        return limitAdTracking.get() ? 1 : 0;
    }

    /**
     * Example: stateName(1) is "accepted", stateName(-1) is "rejected", stateName(0) is "unknown".
     */
    private String stateName(int state) {
        switch (state) {
            case 1: return "accepted";
            case -1: return "rejected";
            default: return "unknown";
        }
    }

}
