/*
 * Supplies the subscription experiment's name, preference key and group rules. The inside, all and
 * no groups pass through unchanged, and any other name falls back to the out group that is also
 * returned as the default.
 */
package com.belveren.drum.pad.machine.beat.utils.abtest;

/**
 * Realization of Subscription ab-test segmentation rules. Subscription A/B-Test abstraction layer.
 */
public class SubscriptionAbTestModule implements AbTestModule {

    @Override
    public String resolveGroup(String inputGroupName) {
        // Matching is exact, so "AB_TEST_SUBSCRIPTION_ALL", for example, resolves to the out
        // group; a null name throws NullPointerException.
        switch (inputGroupName) {
            case "ab_test_subscription_inside":
                return "ab_test_subscription_inside";
            case "ab_test_subscription_all":
                return "ab_test_subscription_all";
            case "ab_test_subscription_no":
                return "ab_test_subscription_no";
            default:
                return "ab_test_subscription_out";
        }
    }

    @Override
    public String getName() {
        return "ab_subs_configuration";
    }

    @Override
    public String getDefaultGroup() {
        return "ab_test_subscription_out";
    }

    @Override
    public String getPrefsKey() {
        return "prefs_ab_start_subscription";
    }
}
