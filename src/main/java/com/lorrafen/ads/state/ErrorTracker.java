/*
 * Keeps static, process-wide ad unit ids: two banner slots, one interstitial and one rewarded.
 * Each getter returns the stored id, or "invalid" when no id is stored and the invalid flag is
 * set. reset clears both the id and the flag for one format.
 */
package com.lorrafen.ads.state;

import com.lorrafen.ads.AdFormat;

public class ErrorTracker {

    /**
     * Both banner arrays have length 2, so a banner index must be 0 or 1; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static boolean[] bannerInvalid = new boolean[2];
    private static boolean interstitialInvalid;
    private static boolean rewardedInvalid;

    private static String[] bannerIds = new String[2];
    private static String interstitialId;
    private static String rewardedId;

    /**
     * Records the position passed to the most recent banner reset.
     */
    private static int lastBannerIndex;

    public static String getBannerId(int index) {
        // With a null id and the flag set, the result is "invalid"; with a null id and the flag
        // clear, it is null; a stored id is always returned as is.
        if (bannerIds[index] == null && bannerInvalid[index]) {
            return "invalid";
        } else {
            return bannerIds[index];
        }
    }

    public static String getInterstitialId() {
        if (interstitialId == null && interstitialInvalid) {
            return "invalid";
        } else {
            return interstitialId;
        }
    }

    public static String getRewardedId() {
        if (rewardedId == null && rewardedInvalid) {
            return "invalid";
        } else {
            return rewardedId;
        }
    }

    public static void reset(AdFormat format, int position) {
        switch (format) {
            case BANNER:
                // The position becomes lastBannerIndex and selects which of the two slots is
                // cleared.
                lastBannerIndex = position;
                bannerIds[lastBannerIndex] = null;
                bannerInvalid[lastBannerIndex] = false;
                break;
            case INTERSTITIAL:
                interstitialInvalid = false;
                interstitialId = null;
                break;
            case REWARDED:
                rewardedInvalid = false;
                rewardedId = null;
                break;
            // Any other format leaves all state unchanged, while a null format throws
            // NullPointerException in the switch.
            default:
                break;
        }
    }
}
