/*
 * Adds no members; BundledBannerLoader implements it to act as BannerLoader.
 */
package com.belveren.drum.pad.machine.beat.loader.bundled;

import com.belveren.drum.pad.machine.beat.loader.BannerLoader;

public interface BundledBannerSource extends BannerLoader {
}
