/*
 * Builds BundledPresetLoader instances from three injection providers, pulling a Context, Gson and
 * PresetCache from them on every call. get and createLoader both construct a new loader per call,
 * and create is a static way to obtain the factory itself.
 */
package com.belveren.drum.pad.machine.beat.loader.bundled;

import android.content.Context;

import com.belveren.drum.pad.machine.beat.cache.PresetCache;
import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BundledPresetLoaderFactory implements Factory {
  private final Provider<Context> contextProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<PresetCache> loaderProvider;

  public BundledPresetLoaderFactory(
      Provider<Context> contextProvider,
      Provider<Gson> gsonProvider,
      Provider<PresetCache> loaderProvider) {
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

  public BundledPresetLoader createLoader() {
    return new BundledPresetLoader(contextProvider.get(), gsonProvider.get(), loaderProvider.get());
  }

  /**
   * Static entry point returning this factory typed as Factory<BundledPresetLoader>.
   */
  public static Factory<BundledPresetLoader> create(
      Provider<Context> contextProvider,
      Provider<Gson> gsonProvider,
      Provider<PresetCache> loaderProvider) {
    return new BundledPresetLoaderFactory(contextProvider, gsonProvider, loaderProvider);
  }
}
