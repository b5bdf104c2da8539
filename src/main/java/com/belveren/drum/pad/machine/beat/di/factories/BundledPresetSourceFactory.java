/*
 * Supplies a BundledPresetSource for dependency injection. get delegates to provideInstance, which
 * pulls a BundledPresetLoader from the provider and hands it to the module's bindSoundRepository;
 * create is a static shortcut for the constructor.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import com.belveren.drum.pad.machine.beat.loader.bundled.BundledPresetLoader;
import com.belveren.drum.pad.machine.beat.loader.bundled.BundledPresetSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BundledPresetSourceFactory
implements Factory<BundledPresetSource> {
    private final RepositoryBindingModule module;
    private final Provider<BundledPresetLoader> provider;

    public static Factory<BundledPresetSource> create(RepositoryBindingModule module, Provider<BundledPresetLoader> provider) {
        return new BundledPresetSourceFactory(module, provider);
    }

    @Override
    public BundledPresetSource get() {
        return this.provideInstance();
    }

    public BundledPresetSourceFactory(RepositoryBindingModule module, Provider<BundledPresetLoader> provider) {
        this.module = module;
        this.provider = provider;
    }

    /**
     * The provider is queried on every call, so whether callers share one loader depends on that
     * provider; a null result from the module throws NullPointerException with the given message.
     */
    public BundledPresetSource provideInstance() {
        return Preconditions.checkNotNull(this.module.bindSoundRepository(this.provider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
