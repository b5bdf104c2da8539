/*
 * Stand-in for a class of the project's MoPub fork (com.mopub.common.privacy.MoPubConsentRouter;
 * not in stock com.mopub:mopub-sdk), which no registry here serves: it tells MoPub whether GDPR
 * applies.
 */
package com.mopub.common.privacy;

public class MoPubConsentRouter {

    public static void setGdprApplies(PersonalInfoManager personalInfoManager, boolean gdprApplies) {
        personalInfoManager.setGdprApplies(gdprApplies);
    }
}
