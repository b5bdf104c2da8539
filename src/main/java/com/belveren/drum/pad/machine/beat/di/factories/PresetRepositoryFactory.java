/*
 * Exposes a NetworkBannerSource as the network BannerSource through
 * BannerBindingModule.bindPresetsDataSource, which returns it unchanged. Each get() asks the
 * provider again and throws NullPointerException on null; the component memoizes the result in its
 * bannerSource field with DoubleCheck.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import javax.inject.Provider;

import com.belveren.drum.pad.machine.beat.network.BannerSource;
import com.belveren.drum.pad.machine.beat.network.NetworkBannerSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PresetRepositoryFactory implements Factory<BannerSource> {
  private final BannerBindingModule module;

  /**
   * Not memoized in the component, so each get() here reaches NetworkBannerSource_Factory.
   */
  private final Provider<NetworkBannerSource> provider;

  public PresetRepositoryFactory(
      BannerBindingModule module, Provider<NetworkBannerSource> provider) {
    this.module = module;
    this.provider = provider;
  }

  @Override
  public BannerSource get() {
    return bindPresetsDataSource();
  }

  public BannerSource bindPresetsDataSource() {
    return Preconditions.checkNotNull(
        module.bindPresetsDataSource(provider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BannerSource> create(
      BannerBindingModule module, Provider<NetworkBannerSource> provider) {
    return new PresetRepositoryFactory(module, provider);
  }
}
