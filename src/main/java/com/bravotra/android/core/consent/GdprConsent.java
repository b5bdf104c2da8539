package com.bravotra.android.core.consent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The consent a consent tool stored for the user: the consent string and the per-vendor consents
 * (a text of '0'/'1', the character at index vendorId - 1 for each vendor).
 */
public class GdprConsent {
    private final String consentString;
    private final String vendorConsents;

    public GdprConsent(Context context) {
        SharedPreferences prefs = GdprConsentStore.prefs(context);
        consentString = prefs.getString(GdprConsentStore.CONSENT_STRING, "");
        vendorConsents = prefs.getString(GdprConsentStore.PARSED_VENDOR_CONSENTS, null);
    }

    /**
     * Whether the vendor has the user's consent. Throws IllegalStateException when no vendor
     * consents are stored or the vendor is not among them.
     */
    public boolean checkVendorConsent(int vendorId) {
        if (vendorConsents == null || vendorId < 1 || vendorId > vendorConsents.length()) {
            throw new IllegalStateException("no consent stored for vendor " + vendorId);
        }
        return vendorConsents.charAt(vendorId - 1) == '1';
    }

    /** The consent string, "" when none is stored. */
    @Override
    public String toString() {
        return consentString;
    }
}
