/*
 * Supplies the content experiment's name, preference key and group rules. The hard, light and
 * medium groups are returned unchanged, while any other name, such as an unknown or misspelled
 * one, resolves to the out group that also serves as the default.
 */
package com.belveren.drum.pad.machine.beat.utils.abtest;

/**
 * Realization of Content ab-test segmentation rules. Content A/B-Test abstraction layer.
 */
public class ContentAbTestModule implements AbTestModule {

    @Override
    public String resolveGroup(String inputGroupName) {
        // Matching is exact and case-sensitive, and a null name throws NullPointerException.
        switch (inputGroupName) {
            case "ab_test_content_hard":
                return "ab_test_content_hard";
            case "ab_test_content_light":
                return "ab_test_content_light";
            case "ab_test_content_medium":
                return "ab_test_content_medium";
            default:
                return "ab_test_content_out";
        }
    }

    @Override
    public String getName() {
        return "ab_test_content";
    }

    @Override
    public String getDefaultGroup() {
        return "ab_test_content_out";
    }

    @Override
    public String getPrefsKey() {
        return "prefs_ab_group";
    }
}
