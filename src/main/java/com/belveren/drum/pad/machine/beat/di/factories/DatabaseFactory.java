/*
 * Builds the DPMDataBase by passing the Context provider's current value to
 * DatabaseModule.provideDatabase. Each get() runs a new Room builder chain, so the component wraps
 * this factory in DoubleCheck to keep a single database. A null result throws
 * NullPointerException.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import android.content.Context;

import com.belveren.drum.pad.machine.beat.storage.DPMDataBase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseFactory implements Factory<DPMDataBase> {
  private final DatabaseModule module;

  private final Provider<Context> provider;

  public DatabaseFactory(DatabaseModule module, Provider<Context> provider) {
    this.module = module;
    this.provider = provider;
  }

  @Override
  public DPMDataBase get() {
    return provideDatabase();
  }

  public DPMDataBase provideDatabase() {
    return Preconditions.checkNotNull(
        module.provideDatabase(provider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Takes a provider rather than a Context, so the Context is read only when get() runs.
   */
  public static Factory<DPMDataBase> create(
      DatabaseModule module, Provider<Context> provider) {
    return new DatabaseFactory(module, provider);
  }
}
