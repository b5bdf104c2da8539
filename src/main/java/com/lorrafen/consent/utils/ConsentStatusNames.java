/*
 * Maps integer consent and GDPR-applies codes to display strings, with every unlisted code falling
 * to an unknown name.
 */
package com.lorrafen.consent.utils;

/**
 * Returns string names of statuses.
 */
public class ConsentStatusNames {

    /**
     * Returns consent status name
     */
    public static String getConsentStatusName(int consentStatus) {
        // Only -1 and 1 have names; 0 or any other value, e.g. 2, gives "unknown".
        switch (consentStatus) {
            case -1:
                return "rejected";

            case 1:
                return "accepted";

            default:
                return "unknown";
        }
    }

    /**
     * Returns gdpr applies status name
     */
    public static String getGdprAppliesName(int gdprStatus) {
        switch (gdprStatus) {
            case -1:
                return "NOT_APPLIES";

            case 1:
                return "APPLIES";

            // 0 shares the default branch, so 0 and every unlisted value both give "UNKNOWN".
            case 0:
            default:
                return "UNKNOWN";
        }
    }
}
