/*
 * Hands out Gson instances from AppModule.provideGson, which builds a new default Gson on each
 * call. Nothing here caches, so every consumer in AppComponentImpl gets its own instance, and a
 * null result throws NullPointerException.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/** A creation functor for instances of {@link Gson}. */
public final class GsonFactory implements Factory<Gson> {
  private final AppModule module;

  public GsonFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    return provideGson();
  }

  public Gson provideGson() {
    return Preconditions.checkNotNull(
        module.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Gson> create(AppModule module) {
    return new GsonFactory(module);
  }
}
