/*
 * Dagger factory that builds a new BannerLoader on every request, pulling each dependency from its
 * Provider at that moment; get and newBannerLoader both construct a fresh instance, create only
 * wraps the five providers, and no instance is cached here.
 */
package com.belveren.drum.pad.machine.beat.banners;

import com.belveren.drum.pad.machine.beat.loader.bundled.BundledBannerSource;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedBannerStore;
import com.belveren.drum.pad.machine.beat.network.NetworkBannerSource;
import com.belveren.drum.pad.machine.beat.cache.BannerCache;
import com.belveren.drum.pad.machine.beat.session.SessionSettings;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BannerLoaderFactory implements Factory<BannerLoader> {
  /**
   * Each provider is asked for a value on every build, so whether dependencies are shared depends
   * on how the providers are scoped.
   */
  private final Provider<BundledBannerSource> bannerApiProvider;

  private final Provider<BannerCache> presetInfoRepoProvider;

  private final Provider<CachedBannerStore> packRepoProvider;

  private final Provider<NetworkBannerSource> lessonRepoProvider;

  private final Provider<SessionSettings> scoreThresholdsProvider;

  public BannerLoaderFactory(
      Provider<BundledBannerSource> bannerApiProvider,
      Provider<BannerCache> presetInfoRepoProvider,
      Provider<CachedBannerStore> packRepoProvider,
      Provider<NetworkBannerSource> lessonRepoProvider,
      Provider<SessionSettings> scoreThresholdsProvider) {
    this.bannerApiProvider = bannerApiProvider;
    this.presetInfoRepoProvider = presetInfoRepoProvider;
    this.packRepoProvider = packRepoProvider;
    this.lessonRepoProvider = lessonRepoProvider;
    this.scoreThresholdsProvider = scoreThresholdsProvider;
  }

  @Override
  public BannerLoader get() {
    return newBannerLoader();
  }

  public BannerLoader newBannerLoader() {
    // Arguments follow BannerLoader's constructor order: bundled source, cache, cached store,
    // network source, then settings.
    return new BannerLoader(bannerApiProvider.get(), presetInfoRepoProvider.get(), packRepoProvider.get(), lessonRepoProvider.get(), scoreThresholdsProvider.get());
  }

  /**
   * Static entry point returning the factory typed as the Factory interface.
   */
  public static Factory<BannerLoader> create(
      Provider<BundledBannerSource> bannerApiProvider,
      Provider<BannerCache> presetInfoRepoProvider,
      Provider<CachedBannerStore> packRepoProvider,
      Provider<NetworkBannerSource> lessonRepoProvider,
      Provider<SessionSettings> scoreThresholdsProvider) {
    return new BannerLoaderFactory(bannerApiProvider, presetInfoRepoProvider, packRepoProvider, lessonRepoProvider, scoreThresholdsProvider);
  }
}
