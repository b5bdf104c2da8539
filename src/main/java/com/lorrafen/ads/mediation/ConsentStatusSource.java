/*
 * Wraps a PersonalInfoManager's consent-status listener as an Observable. Each subscription first
 * emits the current status, then forwards every change passed to onConsentStateChange. Cancelling
 * the subscription unregisters the listener.
 */
package com.lorrafen.ads.mediation;

import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.ConsentStatusChangeListener;
import com.mopub.common.privacy.PersonalInfoManager;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

public class ConsentStatusSource implements ConsentStatusChangeListener, Cancellable, ObservableOnSubscribe<ConsentStatus> {

    /**
     * Holds the emitter of the most recent subscription; onConsentStateChange forwards to it.
     */
    private Emitter<ConsentStatus> observer;
    private PersonalInfoManager personalInfoManager;

    public static Observable<ConsentStatus> create(PersonalInfoManager personalInfoManager) {
        return Observable.create(new ConsentStatusSource(personalInfoManager));
    }

    private ConsentStatusSource(PersonalInfoManager personalInfoManager) {
        this.personalInfoManager = personalInfoManager;
    }

    @Override
    public void subscribe(ObservableEmitter<ConsentStatus> emitter) {
        this.observer = emitter;
        // The current status goes out before the listener is registered, so a subscriber has a
        // value to combine with at once.
        this.observer.onNext(personalInfoManager.getPersonalInfoConsentStatus());
        this.personalInfoManager.subscribeConsentStatusChangeListener(this);
        emitter.setCancellable(this);
    }

    @Override
    public void cancel() {
        personalInfoManager.unsubscribeConsentStatusChangeListener(this);
    }

    @Override
    public void onConsentStateChange(ConsentStatus oldConsentStatus, ConsentStatus newConsentStatus, boolean canCollectPersonalInformation) {
        this.observer.onNext(newConsentStatus);
    }
}
