/*
 * Keeps one PublishSubject that subclasses push consent events into and that observeEvents
 * exposes; subscribers receive only events emitted after they subscribe.
 */
package com.lorrafen.consent.flow;

import com.lorrafen.consent.model.ConsentEvent;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Base consent flow holding the consent event stream.
 */
public abstract class AbstractConsentFlow implements ConsentFlow {

    protected final PublishSubject<ConsentEvent> events = PublishSubject.create();

    @Override
    public Observable<ConsentEvent> observeEvents() {
        return events;
    }

}
