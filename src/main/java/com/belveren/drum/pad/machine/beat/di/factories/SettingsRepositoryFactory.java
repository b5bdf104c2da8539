/*
 * Exposes a BillingRepositoryImpl as BillingRepository through AppModule.bindSettingsRepository,
 * which returns it unchanged. Every get() asks the provider, which the component builds with
 * DependencyFactory from the context and SessionSettings, and throws NullPointerException if the
 * bound value is null. The component wraps this factory in DoubleCheck, so the application keeps
 * one BillingRepository.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import javax.inject.Provider;

import com.belveren.drum.pad.machine.beat.billing2.BillingRepository;
import com.belveren.drum.pad.machine.beat.billing2.BillingRepositoryImpl;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SettingsRepositoryFactory implements Factory<BillingRepository> {
  private final AppModule module;

  private final Provider<BillingRepositoryImpl> provider;

  public SettingsRepositoryFactory(
      AppModule module, Provider<BillingRepositoryImpl> provider) {
    this.module = module;
    this.provider = provider;
  }

  @Override
  public BillingRepository get() {
    return bindSettingsRepository();
  }

  public BillingRepository bindSettingsRepository() {
    return Preconditions.checkNotNull(
        module.bindSettingsRepository(provider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BillingRepository> create(
      AppModule module, Provider<BillingRepositoryImpl> provider) {
    return new SettingsRepositoryFactory(module, provider);
  }
}
