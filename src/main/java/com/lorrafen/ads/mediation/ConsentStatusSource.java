package com.lorrafen.ads.mediation;

import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.ConsentStatusChangeListener;
import com.mopub.common.privacy.PersonalInfoManager;

import io.reactivex.h_2;
import io.reactivex.p;
import io.reactivex.q;
import io.reactivex.r;

/**
 * Turns MoPub consent status into a stream: the current status first, then every change.
 */
public class ConsentStatusSource implements ConsentStatusChangeListener, io.reactivex.c.e, r<ConsentStatus> {

    private h_2<ConsentStatus> observer;
    private PersonalInfoManager personalInfoManager;

    public static p<ConsentStatus> create(PersonalInfoManager personalInfoManager) {
        return p.a(new ConsentStatusSource(personalInfoManager));
    }

    private ConsentStatusSource(PersonalInfoManager personalInfoManager) {
        this.personalInfoManager = personalInfoManager;
    }

    @Override
    public void subscribe(q<ConsentStatus> emitter) {
        this.observer = emitter;
        this.observer.a(personalInfoManager.getPersonalInfoConsentStatus());
        this.personalInfoManager.subscribeConsentStatusChangeListener(this);
        emitter.a(this);
    }

    @Override
    public void a() {
        personalInfoManager.unsubscribeConsentStatusChangeListener(this);
    }

    @Override
    public void onConsentStateChange(ConsentStatus oldConsentStatus, ConsentStatus newConsentStatus, boolean canCollectPersonalInformation) {
        this.observer.a(newConsentStatus);
    }
}
