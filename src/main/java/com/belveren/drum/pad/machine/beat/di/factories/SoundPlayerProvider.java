/*
 * Exposes a CachedBannerLoader as CachedBannerStore through BannerBindingModule.bindSoundPlayer,
 * which returns it unchanged, and throws NullPointerException on a null result. The component
 * memoizes this factory with DoubleCheck and passes that one provider to both
 * NetworkBannerSource_Factory and BannerLoaderFactory, so both reach the same store.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import javax.inject.Provider;

import com.belveren.drum.pad.machine.beat.loader.cache.CachedBannerLoader;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedBannerStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SoundPlayerProvider implements Factory<CachedBannerStore> {
  private final BannerBindingModule module;

  private final Provider<CachedBannerLoader> provider;

  public SoundPlayerProvider(
      BannerBindingModule module, Provider<CachedBannerLoader> provider) {
    this.module = module;
    this.provider = provider;
  }

  @Override
  public CachedBannerStore get() {
    return bindSoundPlayer();
  }

  public CachedBannerStore bindSoundPlayer() {
    return Preconditions.checkNotNull(
        module.bindSoundPlayer(provider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CachedBannerStore> create(
      BannerBindingModule module, Provider<CachedBannerLoader> provider) {
    return new SoundPlayerProvider(module, provider);
  }
}
