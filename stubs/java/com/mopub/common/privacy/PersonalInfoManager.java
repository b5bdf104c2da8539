/*
 * Stand-in for MoPub's consent holder (com.mopub.common.privacy.PersonalInfoManager of
 * com.mopub:mopub-sdk), which no registry here serves. requestSyncOverForce is not in stock
 * MoPub; the project's fork has it. The stand-in keeps the status in memory and has no consent
 * server to sync with. Listeners are called on the main thread.
 */
package com.mopub.common.privacy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public class PersonalInfoManager {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<ConsentStatusChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile ConsentStatus status = ConsentStatus.UNKNOWN;
    private volatile Boolean gdprApplies;
    private volatile long lastSyncTime;

    public PersonalInfoManager(Context context, String adUnitId) {
    }

    public ConsentStatus getPersonalInfoConsentStatus() {
        return status;
    }

    public void grantConsent() {
        changeStatus(ConsentStatus.EXPLICIT_YES);
    }

    public void revokeConsent() {
        changeStatus(ConsentStatus.EXPLICIT_NO);
    }

    public void requestSyncOverForce() {
        lastSyncTime = System.currentTimeMillis();
    }

    public void subscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void unsubscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
        listeners.remove(listener);
    }

    /** As in MoPub: allowed where GDPR does not apply, else only with explicit consent. */
    public boolean canCollectPersonalInformation() {
        return Boolean.FALSE.equals(gdprApplies) || status == ConsentStatus.EXPLICIT_YES;
    }

    void setGdprApplies(boolean applies) {
        gdprApplies = applies;
    }

    private void changeStatus(ConsentStatus newStatus) {
        final ConsentStatus oldStatus = status;
        if (oldStatus == newStatus) {
            return;
        }
        status = newStatus;
        final boolean canCollect = canCollectPersonalInformation();
        for (ConsentStatusChangeListener listener : listeners) {
            main.post(() -> listener.onConsentStateChange(oldStatus, newStatus, canCollect));
        }
    }
}
