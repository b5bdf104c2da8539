package com.belveren.drum.pad.machine.beat.di.factories;

import javax.inject.Provider;

import com.belveren.drum.pad.machine.beat.banners.BannerLoader;
import com.belveren.drum.pad.machine.beat.banners.BannerSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Exposes BannerLoader as BannerSource. Each get() pulls a new BannerLoader, because its provider
 * is unwrapped. AppComponentImpl caches this factory, so only one is ever built there.
 */
public final class BannerManagerFactory implements Factory<BannerSource> {
  private final BannerBindingModule module;

  private final Provider<BannerLoader> provider;

  public BannerManagerFactory(
      BannerBindingModule module, Provider<BannerLoader> provider) {
    this.module = module;
    this.provider = provider;
  }

  @Override
  public BannerSource get() {
    return bindBannerManager();
  }

  /**
   * A null from the module binding throws NullPointerException with the shared message.
   */
  public BannerSource bindBannerManager() {
    return Preconditions.checkNotNull(
        module.bindBannerManager(provider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BannerSource> create(
      BannerBindingModule module, Provider<BannerLoader> provider) {
    return new BannerManagerFactory(module, provider);
  }
}
