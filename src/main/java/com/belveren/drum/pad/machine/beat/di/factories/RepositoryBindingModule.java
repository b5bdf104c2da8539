/*
 * Maps each concrete class of the preset chain onto the interface its consumers ask for. Every
 * method returns its argument unchanged, so the only effect is the upcast. Single instances come
 * not from this class but from the DoubleCheck wrappers AppComponentImpl puts around the matching
 * factories. An unwrapped factory would hand out whatever its inner provider yields on each call.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import javax.inject.Singleton;

import com.belveren.drum.pad.machine.beat.loader.bundled.BundledPresetLoader;
import com.belveren.drum.pad.machine.beat.loader.bundled.BundledPresetSource;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedPresetLoader;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedPresetStore;
import com.belveren.drum.pad.machine.beat.cache.MemoryPresetCache;
import com.belveren.drum.pad.machine.beat.cache.PresetCache;
import com.belveren.drum.pad.machine.beat.network.NetworkPresetSource;
import com.belveren.drum.pad.machine.beat.network.PresetSource;
import com.belveren.drum.pad.machine.beat.preset.PresetRepository;
import com.belveren.drum.pad.machine.beat.preset.PresetsDataSource;

public class RepositoryBindingModule {

    public RepositoryBindingModule(){}

    @Singleton
    PresetsDataSource bindPresetsRepository(PresetRepository impl) {
        return impl;
    }

    @Singleton
    BundledPresetSource bindSoundRepository(BundledPresetLoader impl) {
        return impl;
    }

    @Singleton
    PresetCache bindAudioPlayer(MemoryPresetCache impl) {
        return impl;
    }

    @Singleton
    CachedPresetStore bindSoundsProvider(CachedPresetLoader impl) {
        return impl;
    }

    @Singleton
    PresetSource bindPresetsLocalSource(NetworkPresetSource impl) {
        return impl;
    }

}
