package com.belveren.drum.pad.machine.beat.loader.cache;

import com.belveren.drum.pad.machine.beat.loader.Loader;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetListDTO;

/**
 * Typed as Loader<PresetListDTO>, like the banner store. It can also write a list back for
 * later reads.
 */
public interface CachedPresetStore extends Loader<PresetListDTO> {
    void save(PresetListDTO presetList);
}
