package com.belveren.drum.pad.machine.beat.utils.abtest;

/**
 * Defines interface for Ab-Test abstraction layer
 */

public interface AbTestModule {
    /** Name of Ab-Test section */
    String getName();
    /** Default group for Ab-Test section */
    String getDefaultGroup();
    /** Returns the known group matching the given name, or the default group */
    String resolveGroup(String inputGroupName);
    /** Name of preference for group name save */
    String getPrefsKey();
}
