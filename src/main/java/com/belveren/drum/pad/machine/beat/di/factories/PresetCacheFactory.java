/*
 * Produces the PresetCache binding: a MemoryPresetCache taken from the provider goes through the
 * module's bindAudioPlayer and comes back typed as PresetCache.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import com.belveren.drum.pad.machine.beat.cache.MemoryPresetCache;
import com.belveren.drum.pad.machine.beat.cache.PresetCache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PresetCacheFactory
implements Factory<PresetCache> {
    private final RepositoryBindingModule module;
    private final Provider<MemoryPresetCache> provider;

    @Override
    public PresetCache get() {
        return this.provideInstance();
    }

    public PresetCacheFactory(RepositoryBindingModule module, Provider<MemoryPresetCache> provider) {
        this.module = module;
        this.provider = provider;
    }

    /**
     * Runs on every get call, so each call asks the provider again; if bindAudioPlayer yields
     * null, checkNotNull throws NullPointerException with the message shown.
     */
    public PresetCache provideInstance() {
        return Preconditions.checkNotNull(this.module.bindAudioPlayer(this.provider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<PresetCache> create(RepositoryBindingModule module, Provider<MemoryPresetCache> provider) {
        return new PresetCacheFactory(module, provider);
    }
}
