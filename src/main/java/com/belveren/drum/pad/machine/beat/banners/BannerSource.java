package com.belveren.drum.pad.machine.beat.banners;

import com.belveren.drum.pad.machine.beat.storage.dto.BannerInfoListDTO;

import io.reactivex.p;

/**
 * Source of banner lists. Implemented by BannerLoader.
 */
public interface BannerSource {
    p<BannerInfoListDTO> loadBanners();
}
