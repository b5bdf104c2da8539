/*
 * Exposes a RemoteConfigImpl as RemoteConfig through AppModule.bindImageLoader, which returns the
 * object unchanged. Each get() asks the provider again and throws NullPointerException on a null
 * result. AppComponentImpl wraps this factory in DoubleCheck, so the app keeps one RemoteConfig.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import javax.inject.Provider;

import com.belveren.drum.pad.machine.beat.session.RemoteConfig;
import com.belveren.drum.pad.machine.beat.session.RemoteConfigImpl;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ImageLoaderFactory implements Factory<RemoteConfig> {
  private final AppModule module;

  private final Provider<RemoteConfigImpl> provider;

  public ImageLoaderFactory(
      AppModule module, Provider<RemoteConfigImpl> provider) {
    this.module = module;
    this.provider = provider;
  }

  @Override
  public RemoteConfig get() {
    return bindImageLoader();
  }

  public RemoteConfig bindImageLoader() {
    return Preconditions.checkNotNull(
        module.bindImageLoader(provider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Same as the public constructor; the component uses this form.
   */
  public static Factory<RemoteConfig> create(
      AppModule module, Provider<RemoteConfigImpl> provider) {
    return new ImageLoaderFactory(module, provider);
  }
}
