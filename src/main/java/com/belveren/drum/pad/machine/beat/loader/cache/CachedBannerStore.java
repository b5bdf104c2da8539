/*
 * A BannerLoader that also writes a list back; CachedBannerLoader persists it to a file.
 */
package com.belveren.drum.pad.machine.beat.loader.cache;

import com.belveren.drum.pad.machine.beat.loader.BannerLoader;
import com.belveren.drum.pad.machine.beat.storage.dto.BannerInfoListDTO;

public interface CachedBannerStore extends BannerLoader {
    void save(BannerInfoListDTO bannerList);
}
