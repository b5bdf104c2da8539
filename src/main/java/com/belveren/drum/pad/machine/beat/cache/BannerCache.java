/*
 * Adds a save operation to the banner loader contract, so one object can both serve and store
 * banner lists.
 */
package com.belveren.drum.pad.machine.beat.cache;

import com.belveren.drum.pad.machine.beat.loader.BannerLoader;
import com.belveren.drum.pad.machine.beat.storage.dto.BannerInfoListDTO;

public interface BannerCache extends BannerLoader {
    void saveBanners(BannerInfoListDTO banners);
}
