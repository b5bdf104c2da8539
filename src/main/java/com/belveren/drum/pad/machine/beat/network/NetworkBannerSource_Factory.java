/*
 * Dagger factory that builds a network banner source from four providers. It asks every provider
 * for a value on each get, so the scoping of those bindings decides whether instances are shared.
 */
package com.belveren.drum.pad.machine.beat.network;

import android.content.Context;

import com.belveren.drum.pad.machine.beat.loader.cache.CachedBannerStore;
import com.belveren.drum.pad.machine.beat.cache.BannerCache;
import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkBannerSource_Factory implements Factory {
  private final Provider<Context> contextProvider;
  private final Provider<Gson> gsonProvider;
  private final Provider<BannerCache> cacheProvider;
  private final Provider<CachedBannerStore> processorProvider;

  /**
   * Delegates to newInstance, so every get produces a distinct source.
   */
  @Override
  public Object get() {
    return newInstance();
  }

  public NetworkBannerSource_Factory(
      Provider<Context> contextProvider,
      Provider<Gson> gsonProvider,
      Provider<BannerCache> cacheProvider,
      Provider<CachedBannerStore> processorProvider) {
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
    this.cacheProvider = cacheProvider;
    this.processorProvider = processorProvider;
  }

  /**
   * Resolves the context, Gson, banner cache and store in constructor order for each new source.
   */
  public NetworkBannerSource newInstance() {
    return new NetworkBannerSource(contextProvider.get(), gsonProvider.get(), cacheProvider.get(), processorProvider.get());
  }

  /**
   * Returns a new factory on each call, unlike the single shared instances used by the memory
   * cache factories.
   */
  public static Factory<NetworkBannerSource> create(
      Provider<Context> contextProvider,
      Provider<Gson> gsonProvider,
      Provider<BannerCache> cacheProvider,
      Provider<CachedBannerStore> processorProvider) {
    return new NetworkBannerSource_Factory(contextProvider, gsonProvider, cacheProvider, processorProvider);
  }
}
