/*
 * Turns a PresetRepository into the PresetsDataSource interface via the module's
 * bindPresetsRepository, so anything injected with PresetsDataSource sees only the interface
 * methods. get forwards to provideInstance, and create wraps the constructor.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import com.belveren.drum.pad.machine.beat.preset.PresetRepository;
import com.belveren.drum.pad.machine.beat.preset.PresetsDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PresetsDataSourceFactory
implements Factory<PresetsDataSource> {
    private final RepositoryBindingModule module;
    private final Provider<PresetRepository> provider;

    public static Factory<PresetsDataSource> create(RepositoryBindingModule module, Provider<PresetRepository> provider) {
        return new PresetsDataSourceFactory(module, provider);
    }

    @Override
    public PresetsDataSource get() {
        return this.provideInstance();
    }

    public PresetsDataSourceFactory(RepositoryBindingModule module,
                                Provider<PresetRepository> provider) {
        this.module = module;
        this.provider = provider;
    }

    /**
     * Asks the provider for a repository on each call; whether that is one shared instance depends
     * on the provider's scope, and a null binding result throws NullPointerException.
     */
    public PresetsDataSource provideInstance() {
        return Preconditions.checkNotNull(this.module.bindPresetsRepository(this.provider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
