/*
 * Drives AdUnitRotator through setAdUnits, current and advance. It checks that the empty middle id
 * is skipped, that the turn wraps back to the first id, and that a later setAdUnits call replaces
 * the whole list.
 */
package com.lorrafen.ads.banner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Banner ad-unit rotation (banner_adunit, banner_adunit_second): in turn, empty ids left out. */
@RunWith(RobolectricTestRunner.class)
public class AdUnitRotatorTest {

    @Test
    public void adUnitsRotateInTurnSkippingEmptyOnes() {
        AdUnitRotator rotator = new AdUnitRotator();
        rotator.setAdUnits("first", "", "second");
        assertEquals("first", rotator.current());
        rotator.advance();
        assertEquals("second", rotator.current());
        rotator.advance();
        assertEquals("first", rotator.current());
        // With a single id, advance lands on that same id again.
        rotator.setAdUnits("only");
        rotator.advance();
        assertEquals("only", rotator.current());
    }
}
