/*
 * Holds the string service names that trackers return from getName and that events are matched
 * against. SOURCE retention means the annotation is discarded after compilation.
 */
package com.lorrafen.analytics;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Supported analytics services.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface AnalyticsService {

    String ADJUST = "adjust";

    String FACEBOOK = "facebook";

    String FIREBASE = "firebase";

    String CUSTOM = "custom";

    String CRASHLYTICS_LOG = "crashlytics_log";

    String ALL = "all";

}
