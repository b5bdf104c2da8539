package com.lorrafen.consent.detection;

import com.a.a.a.f;

abstract class BaseDetector<T> {

    final f<T> value;
    private final f<Boolean> enabled;

    BaseDetector(f<T> valueSource, f<Boolean> enabled) {
        this.enabled = enabled;
        value = valueSource;
    }

    int timeoutSeconds() {
        return enabled.a() ? 1 : 3;
    }

    protected void publish(T newValue) {
        value.a(newValue);
    }

}
