/*
 * Base for detectors that store their result in a preference. The enabled flag picks how long to
 * wait, one second when set and three otherwise, and publish writes the detected value.
 */
package com.lorrafen.consent.detection;

import com.f2prateek.rx.preferences2.Preference;

abstract class BaseDetector<T> {

    final Preference<T> value;
    private final Preference<Boolean> enabled;

    BaseDetector(Preference<T> valueSource, Preference<Boolean> enabled) {
        this.enabled = enabled;
        value = valueSource;
    }

    int timeoutSeconds() {
        return enabled.get() ? 1 : 3;
    }

    protected void publish(T newValue) {
        value.set(newValue);
    }

}
