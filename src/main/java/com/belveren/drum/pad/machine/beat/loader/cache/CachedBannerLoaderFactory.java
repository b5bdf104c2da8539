/*
 * Builds CachedBannerLoader instances from three injection providers, pulling a Gson, Context and
 * BannerCache from them on every call. get and createLoader both construct a new loader per call,
 * and create is a static way to obtain the factory itself.
 */
package com.belveren.drum.pad.machine.beat.loader.cache;

import android.content.Context;

import com.belveren.drum.pad.machine.beat.cache.BannerCache;
import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CachedBannerLoaderFactory implements Factory {
  private final Provider<Gson> gsonProvider;

  private final Provider<Context> contextProvider;

  private final Provider<BannerCache> loaderProvider;

  public CachedBannerLoaderFactory(
      Provider<Gson> gsonProvider,
      Provider<Context> contextProvider,
      Provider<BannerCache> loaderProvider) {
    this.gsonProvider = gsonProvider;
    this.contextProvider = contextProvider;
    this.loaderProvider = loaderProvider;
  }

  @Override
  public Object get() {
    return createLoader();
  }

  public CachedBannerLoader createLoader() {
    // Arguments follow the loader's constructor order, Gson first and then Context, unlike the
    // bundled loaders.
    return new CachedBannerLoader(
        gsonProvider.get(), contextProvider.get(), loaderProvider.get());
  }

  /**
   * Static entry point returning this factory typed as Factory<CachedBannerLoader>.
   */
  public static Factory<CachedBannerLoader> create(
      Provider<Gson> gsonProvider,
      Provider<Context> contextProvider,
      Provider<BannerCache> loaderProvider) {
    return new CachedBannerLoaderFactory(gsonProvider, contextProvider, loaderProvider);
  }
}
