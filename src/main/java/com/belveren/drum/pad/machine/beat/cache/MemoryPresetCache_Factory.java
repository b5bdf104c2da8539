/*
 * Dagger factory returning a new in-memory preset cache per get, using one stateless factory
 * instance shared by all callers.
 */
package com.belveren.drum.pad.machine.beat.cache;

import dagger.internal.Factory;

public final class MemoryPresetCache_Factory implements Factory {

    private static final MemoryPresetCache_Factory INSTANCE = new MemoryPresetCache_Factory();

    @Override
    public Object get() {
        return newInstance();
    }


    /**
     * Each call creates a separate cache object.
     */
    public MemoryPresetCache newInstance() {
        return new MemoryPresetCache();
    }

    public static Factory<MemoryPresetCache> create() {
        return INSTANCE;

    }
}
