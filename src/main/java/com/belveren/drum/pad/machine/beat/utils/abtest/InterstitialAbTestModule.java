/*
 * Supplies the interstitial experiment's name, preference key and group rules. Only the start and
 * current groups are kept as given; every other name falls back to the out group, the same value
 * getDefaultGroup returns.
 */
package com.belveren.drum.pad.machine.beat.utils.abtest;

/**
 * Realization of Interstitial ab-test segmentation rules. Interstitial A/B-Test abstraction layer.
 */
public class InterstitialAbTestModule implements AbTestModule {

    @Override
    public String resolveGroup(String inputGroupName) {
        // A null name throws NullPointerException here.
        switch (inputGroupName) {
            case "ab_test_inter_start":
                return "ab_test_inter_start";
            case "ab_test_inter_current":
                return "ab_test_inter_current";
            default:
                return "ab_test_inter_out";
        }
    }

    @Override
    public String getName() {
        return "ab_test_inter";
    }

    @Override
    public String getDefaultGroup() {
        return "ab_test_inter_out";
    }

    @Override
    public String getPrefsKey() {
        return "prefs_ab_inter";
    }
}
