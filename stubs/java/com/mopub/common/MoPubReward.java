/*
 * Stand-in for MoPub (com.mopub.common.MoPubReward of com.mopub:mopub-sdk), which no registry here
 * serves: the reward a completed rewarded video grants.
 */
package com.mopub.common;

public final class MoPubReward {

    private final boolean success;
    private final String label;
    private final int amount;

    private MoPubReward(boolean success, String label, int amount) {
        this.success = success;
        this.label = label;
        this.amount = amount;
    }

    public static MoPubReward success(String label, int amount) {
        return new MoPubReward(true, label, amount);
    }
}
