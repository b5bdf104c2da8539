package com.belveren.drum.pad.machine.beat.banners;

import com.belveren.drum.pad.machine.beat.storage.dto.BannerInfoListDTO;

import io.reactivex.Observable;

/**
 * Supplies banner lists as an Observable for callers to subscribe to.
 */
public interface BannerSource {
    Observable<BannerInfoListDTO> loadBanners();
}
