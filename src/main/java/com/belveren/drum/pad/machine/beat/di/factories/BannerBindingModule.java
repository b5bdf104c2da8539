/*
 * Declares how the banner chain's concrete classes stand in for their interfaces. Every method
 * returns its argument unchanged, so the only effect is the upcast the factories rely on. Two
 * types named BannerSource appear, told apart by package: the banners one is bound from
 * BannerLoader and the network one from NetworkBannerSource.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import javax.inject.Singleton;

import com.belveren.drum.pad.machine.beat.banners.BannerLoader;
import com.belveren.drum.pad.machine.beat.loader.bundled.BundledBannerLoader;
import com.belveren.drum.pad.machine.beat.loader.bundled.BundledBannerSource;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedBannerLoader;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedBannerStore;
import com.belveren.drum.pad.machine.beat.cache.BannerCache;
import com.belveren.drum.pad.machine.beat.cache.MemoryBannerCache;
import com.belveren.drum.pad.machine.beat.network.BannerSource;
import com.belveren.drum.pad.machine.beat.network.NetworkBannerSource;

public class BannerBindingModule {

    public BannerBindingModule(){}

    /**
     * Fully qualified to keep it apart from the imported network BannerSource.
     */
    @Singleton
    com.belveren.drum.pad.machine.beat.banners.BannerSource bindBannerManager(BannerLoader impl) {
        return impl;
    }

    @Singleton
    BundledBannerSource bindSoundEngine(BundledBannerLoader impl) {
        return impl;
    }

    @Singleton
    CachedBannerStore bindSoundPlayer(CachedBannerLoader impl) {
        return impl;
    }

    @Singleton
    BannerCache bindAudioEngine(MemoryBannerCache impl) {
        return impl;
    }

    @Singleton
    BannerSource bindPresetsDataSource(NetworkBannerSource impl) {
        return impl;
    }

}
