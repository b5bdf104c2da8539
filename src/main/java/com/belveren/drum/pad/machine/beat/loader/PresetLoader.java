package com.belveren.drum.pad.machine.beat.loader;

/**
 * Extends the raw Loader, so the element type is not fixed here. Implementers narrow it through
 * their return types.
 */
public interface PresetLoader extends Loader {
}
