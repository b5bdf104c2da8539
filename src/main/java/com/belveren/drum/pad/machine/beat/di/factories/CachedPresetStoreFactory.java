/*
 * Builds CachedPresetStore instances for injection by passing a CachedPresetLoader from its
 * provider to the module's bindSoundsProvider; get and provideInstance do the same work, and
 * create only wraps the constructor.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import com.belveren.drum.pad.machine.beat.loader.cache.CachedPresetLoader;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedPresetStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CachedPresetStoreFactory
implements Factory<CachedPresetStore> {
    private final RepositoryBindingModule module;
    private final Provider<CachedPresetLoader> provider;

    public CachedPresetStoreFactory(RepositoryBindingModule module, Provider<CachedPresetLoader> provider) {
        this.module = module;
        this.provider = provider;
    }

    @Override
    public CachedPresetStore get() {
        return this.provideInstance();
    }

    public static Factory<CachedPresetStore> create(RepositoryBindingModule module, Provider<CachedPresetLoader> provider) {
        return new CachedPresetStoreFactory(module, provider);
    }

    /**
     * Fetches a loader from the provider on each call, and checkNotNull turns a null binding
     * result into a NullPointerException rather than letting null reach callers.
     */
    public CachedPresetStore provideInstance() {
        return Preconditions.checkNotNull(this.module.bindSoundsProvider(this.provider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
