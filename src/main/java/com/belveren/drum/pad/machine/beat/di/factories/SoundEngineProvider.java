/*
 * Exposes a BundledBannerLoader as BundledBannerSource through
 * BannerBindingModule.bindSoundEngine, which returns it unchanged. It caches nothing and throws
 * NullPointerException on a null result. The component wraps it in DoubleCheck, so the bundled
 * banner source is built once and shared wherever bundledBannerSource is read, including
 * BannerLoaderFactory.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import javax.inject.Provider;

import com.belveren.drum.pad.machine.beat.loader.bundled.BundledBannerLoader;
import com.belveren.drum.pad.machine.beat.loader.bundled.BundledBannerSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SoundEngineProvider implements Factory<BundledBannerSource> {
  private final BannerBindingModule module;

  private final Provider<BundledBannerLoader> provider;

  public SoundEngineProvider(
      BannerBindingModule module, Provider<BundledBannerLoader> provider) {
    this.module = module;
    this.provider = provider;
  }

  @Override
  public BundledBannerSource get() {
    return bindSoundEngine();
  }

  public BundledBannerSource bindSoundEngine() {
    return Preconditions.checkNotNull(
        module.bindSoundEngine(provider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BundledBannerSource> create(
      BannerBindingModule module, Provider<BundledBannerLoader> provider) {
    return new SoundEngineProvider(module, provider);
  }
}
