package com.lorrafen.consent.flow;

import com.lorrafen.consent.model.ConsentEvent;
import com.lorrafen.consent.model.ConsentPage;

import io.reactivex.Observable;

/**
 * Base interface for consent flow
 */
public interface ConsentFlow {

    /**
     * Observe consent events, called when consent controls are interacted.
     * @return Rx stream with consent events
     */
    Observable<ConsentEvent> observeEvents();

    /**
     * Show first consent page.
     * @param page consent page configuration
     */
    void showFirstPage(ConsentPage page);

    /**
     * Dismiss current page.
     */
    void dismiss();

    /**
     * Shows second consent page.
     * @param page consent page configuration
     */
    void showSecondPage(ConsentPage page);

    /**
     * Shows third consent page.
     * @param page consent page configuration
     */
    void showThirdPage(ConsentPage page);

    /**
     * Shows fourth consent page.
     * @param page consent page configuration
     */
    void showFourthPage(ConsentPage page);

    /**
     * Shows fifth consent page.
     * @param page consent page configuration
     */
    void showFifthPage(ConsentPage page);

}
