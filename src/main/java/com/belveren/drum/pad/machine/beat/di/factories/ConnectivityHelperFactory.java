/*
 * Turns a SessionSettingsImpl provider into a SessionSettings factory through
 * AppModule.bindConnectivityHelper, which returns the same object. get() does no caching and
 * throws NullPointerException if the bound value is null. AppComponentImpl wraps this factory in
 * DoubleCheck, so one SessionSettings serves the whole app.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import javax.inject.Provider;

import com.belveren.drum.pad.machine.beat.session.SessionSettings;
import com.belveren.drum.pad.machine.beat.session.SessionSettingsImpl;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ConnectivityHelperFactory implements Factory<SessionSettings> {
  private final AppModule module;

  private final Provider<SessionSettingsImpl> provider;

  public ConnectivityHelperFactory(
      AppModule module, Provider<SessionSettingsImpl> provider) {
    this.module = module;
    this.provider = provider;
  }

  @Override
  public SessionSettings get() {
    return bindConnectivityHelper();
  }

  public SessionSettings bindConnectivityHelper() {
    return Preconditions.checkNotNull(
        module.bindConnectivityHelper(provider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static creator used by AppComponentImpl; it does the same as the public constructor.
   */
  public static Factory<SessionSettings> create(
      AppModule module, Provider<SessionSettingsImpl> provider) {
    return new ConnectivityHelperFactory(module, provider);
  }
}
