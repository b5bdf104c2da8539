/*
 * Builds BundledBannerLoader instances from three injection providers, pulling a Context, Gson and
 * BannerCache from them on every call. get and createLoader both construct a new loader per call,
 * and create is a static way to obtain the factory itself.
 */
package com.belveren.drum.pad.machine.beat.loader.bundled;

import android.content.Context;

import com.belveren.drum.pad.machine.beat.cache.BannerCache;
import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BundledBannerLoaderFactory implements Factory {
  private final Provider<Context> contextProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<BannerCache> loaderProvider;

  public BundledBannerLoaderFactory(
      Provider<Context> contextProvider,
      Provider<Gson> gsonProvider,
      Provider<BannerCache> loaderProvider) {
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
    this.loaderProvider = loaderProvider;
  }

  /**
   * The class implements the raw Factory type, so get returns Object; createLoader gives the typed
   * result.
   */
  @Override
  public Object get() {
    return createLoader();
  }

  public BundledBannerLoader createLoader() {
    return new BundledBannerLoader(contextProvider.get(), gsonProvider.get(), loaderProvider.get());
  }

  /**
   * Static entry point returning this factory typed as Factory<BundledBannerLoader>.
   */
  public static Factory<BundledBannerLoader> create(
      Provider<Context> contextProvider,
      Provider<Gson> gsonProvider,
      Provider<BannerCache> loaderProvider) {
    return new BundledBannerLoaderFactory(contextProvider, gsonProvider, loaderProvider);
  }
}
