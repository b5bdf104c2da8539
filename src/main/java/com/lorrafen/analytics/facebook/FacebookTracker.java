package com.lorrafen.analytics.facebook;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.lorrafen.analytics.AnalyticsModule;
import com.lorrafen.analytics.AnalyticsService;
import com.lorrafen.analytics.event.AnalyticsEvent;

/**
 * Logs the events meant for Facebook as app events. Events flow once the Facebook SDK has
 * started; an SDK that cannot start (no app id in the manifest) ends the module's streams.
 */
public class FacebookTracker extends AnalyticsModule {

    private final Context context;
    private AppEventsLogger logger;

    public FacebookTracker(Context context) {
        super(AnalyticsService.FACEBOOK);
        this.context = context.getApplicationContext();
        try {
            FacebookSdk.sdkInitialize(this.context, this::onSdkInitialized);
        } catch (RuntimeException e) {
            initTrigger.onError(e);
        }
    }

    private void onSdkInitialized() {
        logger = AppEventsLogger.newLogger(context);
        initTrigger.onComplete();
    }

    @Override
    protected void logSendingEvent(AnalyticsEvent event) {
        super.logSendingEvent(event);
        logger.logEvent(event.getName(), event.getData());
    }
}
