/*
 * Dagger factory that hands out a new in-memory banner cache on each get, served through a single
 * shared factory instance that holds no state.
 */
package com.belveren.drum.pad.machine.beat.cache;

import dagger.internal.Factory;

public final class MemoryBannerCache_Factory implements Factory {

    private static final MemoryBannerCache_Factory INSTANCE = new MemoryBannerCache_Factory();

    @Override
    public Object get() {
        return newInstance();
    }


    /**
     * Builds a separate cache object every time it is called.
     */
    public MemoryBannerCache newInstance() {
        return new MemoryBannerCache();
    }

    public static Factory<MemoryBannerCache> create() {
        return INSTANCE;

    }
}
