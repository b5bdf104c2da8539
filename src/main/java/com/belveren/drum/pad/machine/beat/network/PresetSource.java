/*
 * Preset loader contract implemented by the network preset source, adding no members.
 */
package com.belveren.drum.pad.machine.beat.network;

import com.belveren.drum.pad.machine.beat.loader.PresetLoader;

public interface PresetSource extends PresetLoader {
}
