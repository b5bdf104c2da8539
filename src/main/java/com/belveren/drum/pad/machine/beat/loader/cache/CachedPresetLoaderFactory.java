/*
 * Builds CachedPresetLoader instances from three injection providers, pulling a Gson, Context and
 * PresetCache from them on every call. get and createLoader both construct a new loader per call,
 * and create is a static way to obtain the factory itself.
 */
package com.belveren.drum.pad.machine.beat.loader.cache;

import android.content.Context;

import com.belveren.drum.pad.machine.beat.cache.PresetCache;
import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CachedPresetLoaderFactory implements Factory {
  private final Provider<Gson> gsonProvider;

  private final Provider<Context> contextProvider;

  private final Provider<PresetCache> loaderProvider;

  public CachedPresetLoaderFactory(
      Provider<Gson> gsonProvider,
      Provider<Context> contextProvider,
      Provider<PresetCache> loaderProvider) {
    this.gsonProvider = gsonProvider;
    this.contextProvider = contextProvider;
    this.loaderProvider = loaderProvider;
  }

  @Override
  public Object get() {
    return createLoader();
  }

  public CachedPresetLoader createLoader() {
    // Arguments follow the loader's constructor order, Gson first and then Context, unlike the
    // bundled loaders.
    return new CachedPresetLoader(
        gsonProvider.get(), contextProvider.get(), loaderProvider.get());
  }

  /**
   * Static entry point returning this factory typed as Factory<CachedPresetLoader>.
   */
  public static Factory<CachedPresetLoader> create(
      Provider<Gson> gsonProvider,
      Provider<Context> contextProvider,
      Provider<PresetCache> loaderProvider) {
    return new CachedPresetLoaderFactory(gsonProvider, contextProvider, loaderProvider);
  }
}
