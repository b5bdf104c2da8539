/*
 * Dagger factory that builds a network preset source from four providers. It calls every provider
 * on each get, so whether collaborators are shared depends on how those bindings are scoped.
 */
package com.belveren.drum.pad.machine.beat.network;

import android.content.Context;

import com.belveren.drum.pad.machine.beat.loader.cache.CachedPresetStore;
import com.belveren.drum.pad.machine.beat.cache.PresetCache;
import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkPresetSource_Factory implements Factory {
  private final Provider<Context> contextProvider;
  private final Provider<Gson> gsonProvider;
  private final Provider<PresetCache> cacheProvider;
  private final Provider<CachedPresetStore> processorProvider;

  /**
   * Delegates to newInstance, so every get yields a separate source.
   */
  @Override
  public Object get() {
    return newInstance();
  }

  public NetworkPresetSource_Factory(
      Provider<Context> contextProvider,
      Provider<Gson> gsonProvider,
      Provider<PresetCache> cacheProvider,
      Provider<CachedPresetStore> processorProvider) {
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
    this.cacheProvider = cacheProvider;
    this.processorProvider = processorProvider;
  }

  /**
   * Pulls the context, Gson, preset cache and preset store in constructor order for each new
   * source.
   */
  public NetworkPresetSource newInstance() {
    return new NetworkPresetSource(contextProvider.get(), gsonProvider.get(), cacheProvider.get(), processorProvider.get());
  }

  /**
   * Creates a fresh factory on every call rather than reusing a shared instance.
   */
  public static Factory<NetworkPresetSource> create(
      Provider<Context> contextProvider,
      Provider<Gson> gsonProvider,
      Provider<PresetCache> cacheProvider,
      Provider<CachedPresetStore> processorProvider) {
    return new NetworkPresetSource_Factory(contextProvider, gsonProvider, cacheProvider, processorProvider);
  }
}
