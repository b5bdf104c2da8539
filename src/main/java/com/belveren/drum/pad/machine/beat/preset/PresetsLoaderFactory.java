/*
 * Creates PresetsLoader instances for dependency injection, drawing each constructor argument from
 * its own provider. get forwards to newInstance, which builds a brand-new PresetsLoader on every
 * call. Each loader therefore keeps its own subscription state, and the overlap guard in
 * loadPresets applies per instance, not across loaders. create is a static shortcut for the
 * constructor.
 */
package com.belveren.drum.pad.machine.beat.preset;

import com.belveren.drum.pad.machine.beat.loader.bundled.BundledPresetSource;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedPresetStore;
import com.belveren.drum.pad.machine.beat.cache.PresetCache;
import com.belveren.drum.pad.machine.beat.network.PresetSource;
import com.belveren.drum.pad.machine.beat.session.SessionSettings;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PresetsLoaderFactory
implements Factory<PresetsLoader> {

    private final Provider<BundledPresetSource> engineProvider;
    private final Provider<PresetCache> presetInfoProvider;
    private final Provider<CachedPresetStore> statsProvider;
    private final Provider<PresetSource> presetsSourceProvider;
    private final Provider<SessionSettings> networkStatusProvider;

    public static Factory<PresetsLoader> create(Provider<BundledPresetSource> engineProvider, Provider<PresetCache> presetInfoProvider, Provider<CachedPresetStore> statsProvider, Provider<PresetSource> presetsSourceProvider, Provider<SessionSettings> networkStatusProvider) {
        return new PresetsLoaderFactory(engineProvider, presetInfoProvider, statsProvider, presetsSourceProvider, networkStatusProvider);
    }

    @Override
    public PresetsLoader get() {
        return this.newInstance();
    }

    public PresetsLoaderFactory(Provider<BundledPresetSource> engineProvider,
                                Provider<PresetCache> presetInfoProvider,
                                Provider<CachedPresetStore> statsProvider,
                                Provider<PresetSource> presetsSourceProvider,
                                Provider<SessionSettings> networkStatusProvider) {
        this.engineProvider = engineProvider;
        this.presetInfoProvider = presetInfoProvider;
        this.statsProvider = statsProvider;
        this.presetsSourceProvider = presetsSourceProvider;
        this.networkStatusProvider = networkStatusProvider;
    }

    /**
     * Arguments follow the PresetsLoader constructor order: bundled source, preset cache, cached
     * store, network source, then session settings. Each provider is asked once per call, and
     * whether the objects are shared across loaders depends on how those providers are scoped.
     */
    public PresetsLoader newInstance() {
        return new PresetsLoader(
                this.engineProvider.get(),
                this.presetInfoProvider.get(),
                this.statsProvider.get(),
                this.presetsSourceProvider.get(),
                this.networkStatusProvider.get()
        );
    }
}
