package com.lorrafen.analytics;

import com.lorrafen.ads.analytics.config.AnalyticsConfig;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.analytics.log.AnalyticsLog;
import com.lorrafen.consent.ConsentManager;

import io.reactivex.ObservableSource;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.subjects.UnicastSubject;

/**
 * Class that implements common logic for all analytics modules,
 * like the consent check before events are sent.
 */
public abstract class AnalyticsModule implements AnalyticsTracker {

    protected final CompletableSubject initTrigger = CompletableSubject.create();

    protected AnalyticsConfig config;

    /**
     * sendStream holds events that wait for consent; fallbackStream holds fallback events, which
     * are processed without any consent check.
     */
    private final UnicastSubject<AnalyticsEvent> sendStream;
    private final UnicastSubject<AnalyticsEvent> fallbackStream;
    private final String moduleName;

    protected AnalyticsModule(final String name) {
        moduleName = name;
        sendStream = UnicastSubject.create();
        fallbackStream = UnicastSubject.create();
        config = AnalyticsConfig.defaults();

        // Stream setup goes through initTrigger, with handleError taking any Throwable it reports.
        initTrigger.doOnComplete(() -> startEventStreams())
                .doOnComplete(() -> subscribeToConsent())
                .doOnError(this::handleError)
                .subscribe();
    }

    private void handleError(final Throwable error) throws Exception {
        AnalyticsLog.logError(error.getMessage(), error);
        sendStream.onComplete();
        fallbackStream.onComplete();
    }

    @Override
    public String getName() {
        return moduleName;
    }

    /**
     * Replaces the default config set in the constructor.
     */
    public void setConfig(final AnalyticsConfig config) {
        this.config = config;
    }

    private void startEventStreams() {
        fallbackStream
                .filter(this::shouldSendEvent)
                .doOnNext(this::logSendingEvent)
                .subscribe();
    }

    /**
     * Events from sendStream flow only after the consent observable emits true. Each passes
     * shouldSendEvent before logSendingEvent.
     */
    private void subscribeToConsent() {
        ConsentManager.consentObservable()
                .filter(consent -> AnalyticsModule.isConsentGranted(consent))
                .flatMap(consent -> getSendStream(consent))
                .filter(this::shouldSendEvent)
                .doOnNext(this::logSendingEvent)
                .subscribe();
    }

    /**
     * Intermediate method that passes the boolean consent value through unchanged.
     *
     * @param consent Current submitted consent value.
     * @return The submitted consent value.
     * @throws Exception Will never throw this exception.
     */
    private static boolean isConsentGranted(final Boolean consent) throws Exception {
        // Acts as the filter: false is dropped, and a null value fails when unboxed.
        return consent;
    }

    /**
     * Intermediate method that ignores submitted consent value and just returns {@link #sendStream}  stream.
     *
     * @param consent Current submitted consent value.
     * @return {@link #sendStream} event source.
     * @throws Exception Will never throw this exception.
     */
    private ObservableSource<AnalyticsEvent> getSendStream(Boolean consent) throws Exception {
        return sendStream;
    }

    /**
     * Final so subclasses cannot reroute events; they shape delivery through shouldSendEvent and
     * logSendingEvent.
     */
    @Override
    public final void sendEvent(AnalyticsEvent event) {
        sendStream.onNext(event);
    }

    @Override
    public final void sendFallbackEvent(AnalyticsEvent event) {
        fallbackStream.onNext(event);
    }

    protected void logSendingEvent(AnalyticsEvent event) {
        AnalyticsLog.log("Sending event %s to %s", event.getName(), moduleName);
    }

    /**
     * Extension logic for extended classes.
     *
     * @param event Tracked event.
     * @return true if event should be sent.
     */
    protected boolean shouldSendEvent(AnalyticsEvent event) {
        return true;
    }

}
