/*
 * Stand-in for MoPub (com.mopub.common.privacy.ConsentStatusChangeListener of
 * com.mopub:mopub-sdk), which no registry here serves.
 */
package com.mopub.common.privacy;

public interface ConsentStatusChangeListener {
    void onConsentStateChange(ConsentStatus oldConsentStatus, ConsentStatus newConsentStatus,
                              boolean canCollectPersonalInformation);
}
