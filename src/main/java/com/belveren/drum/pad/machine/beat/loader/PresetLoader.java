package com.belveren.drum.pad.machine.beat.loader;

import com.belveren.drum.pad.machine.beat.storage.dto.PresetListDTO;

/**
 * Loader of a preset list; the bundled, cached, memory and network sources implement it.
 */
public interface PresetLoader extends Loader<PresetListDTO> {
}
