/*
 * Exposes a NetworkPresetSource under the PresetSource type. provideInstance obtains it from the
 * provider and passes it to the module's bindPresetsLocalSource, and get simply forwards to
 * provideInstance. PresetsLoader receives this PresetSource type and uses it in requestPresetList.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import com.belveren.drum.pad.machine.beat.network.NetworkPresetSource;
import com.belveren.drum.pad.machine.beat.network.PresetSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PresetSourceFactory
implements Factory<PresetSource> {
    private final RepositoryBindingModule module;
    private final Provider<NetworkPresetSource> provider;

    public static Factory<PresetSource> create(RepositoryBindingModule module,
                                           Provider<NetworkPresetSource> provider) {
        return new PresetSourceFactory(module, provider);
    }

    @Override
    public PresetSource get() {
        return this.provideInstance();
    }

    public PresetSourceFactory(RepositoryBindingModule module,
                                 Provider<NetworkPresetSource> provider) {
        this.module = module;
        this.provider = provider;
    }

    /**
     * A null value from the module is rejected by checkNotNull with a NullPointerException, and
     * the provider is consulted anew on each call.
     */
    public PresetSource provideInstance() {
        return Preconditions.checkNotNull(this.module.bindPresetsLocalSource(this.provider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
