/*
 * Adapts a MemoryBannerCache provider into a BannerCache factory by passing each instance through
 * BannerBindingModule.bindAudioEngine. Nothing is cached here: every get() asks the provider
 * again, and a null result throws NullPointerException with the fixed message.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import javax.inject.Provider;

import com.belveren.drum.pad.machine.beat.cache.BannerCache;
import com.belveren.drum.pad.machine.beat.cache.MemoryBannerCache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AudioEngineFactory implements Factory<BannerCache> {
  private final BannerBindingModule module;

  private final Provider<MemoryBannerCache> provider;

  public AudioEngineFactory(
      BannerBindingModule module, Provider<MemoryBannerCache> provider) {
    this.module = module;
    this.provider = provider;
  }

  @Override
  public BannerCache get() {
    return bindAudioEngine();
  }

  public BannerCache bindAudioEngine() {
    return Preconditions.checkNotNull(
        module.bindAudioEngine(provider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * AppComponentImpl wraps the result in DoubleCheck, so there only the first get() reaches this
   * code.
   */
  public static Factory<BannerCache> create(
      BannerBindingModule module, Provider<MemoryBannerCache> provider) {
    return new AudioEngineFactory(module, provider);
  }
}
