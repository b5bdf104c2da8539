package com.belveren.drum.pad.machine.beat.loader;

import com.belveren.drum.pad.machine.beat.storage.dto.BannerInfoListDTO;

/**
 * Loader of a banner list; the bundled, cached, memory and network sources implement it.
 */
public interface BannerLoader extends Loader<BannerInfoListDTO> {
}
