/*
 * Supplies the banner experiment's name, preference key and group rules. A group name is kept only
 * if it is one of the three known banner groups; anything else resolves to the out group, which is
 * also the default.
 */
package com.belveren.drum.pad.machine.beat.utils.abtest;

/**
 * Realization of Banner ab-test segmentation rules. Banner A/B-Test abstraction layer.
 */
public class BannerAbTestModule implements AbTestModule {

    @Override
    public String resolveGroup(String inputGroupName) {
        // Switching on a null string throws NullPointerException, so callers must pass a non-null
        // name.
        switch (inputGroupName) {
            case "ab_test_banner_mainscreens":
                return "ab_test_banner_mainscreens";
            case "ab_test_banner_padsonly":
                return "ab_test_banner_padsonly";
            case "ab_test_banner_allscreens":
                return "ab_test_banner_allscreens";
            default:
                return "ab_test_banner_out";
        }
    }

    @Override
    public String getName() {
        return "ab_test_banner";
    }

    @Override
    public String getDefaultGroup() {
        return "ab_test_banner_out";
    }

    @Override
    public String getPrefsKey() {
        return "prefs_ab_banner";
    }
}
