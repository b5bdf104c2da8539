/*
 * Extends the preset loader contract with a save call, letting the same object serve and store
 * preset lists.
 */
package com.belveren.drum.pad.machine.beat.cache;

import com.belveren.drum.pad.machine.beat.loader.PresetLoader;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetListDTO;

public interface PresetCache extends PresetLoader {

    void savePresets(PresetListDTO presetListDTO);
}
