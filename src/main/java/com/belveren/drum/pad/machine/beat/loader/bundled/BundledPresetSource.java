/*
 * Adds no members; BundledPresetLoader implements it to act as PresetLoader.
 */
package com.belveren.drum.pad.machine.beat.loader.bundled;

import com.belveren.drum.pad.machine.beat.loader.PresetLoader;

public interface BundledPresetSource extends PresetLoader {
}
