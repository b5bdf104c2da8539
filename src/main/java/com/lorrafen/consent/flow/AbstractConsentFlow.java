package com.lorrafen.consent.flow;

import com.lorrafen.consent.model.ConsentEvent;

import io.reactivex.p;

/**
 * Base consent flow holding the consent event stream.
 */
public abstract class AbstractConsentFlow implements ConsentFlow {

    /**
     * Shared by all subclasses; observeEvents returns this same final instance on every call.
     */
    protected final io.reactivex.j.c<ConsentEvent> events = io.reactivex.j.c.p();

    @Override
    public p<ConsentEvent> observeEvents() {
        return events;
    }

}
