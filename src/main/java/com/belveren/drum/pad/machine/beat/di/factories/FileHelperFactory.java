/*
 * Exposes a TaskExecutor as a TaskRunner through AppModule.bindFileHelper. It asks the executor
 * provider on each get() and throws NullPointerException if the bound value is null. In
 * AppComponentImpl the provider comes from TaskExecutorFactory.createProvider() and this factory
 * sits inside DoubleCheck, so one TaskRunner is shared.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import javax.inject.Provider;

import com.belveren.drum.pad.machine.beat.analytics.TaskExecutor;
import com.belveren.drum.pad.machine.beat.analytics.TaskRunner;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FileHelperFactory implements Factory<TaskRunner> {
  private final AppModule module;

  private final Provider<TaskExecutor> provider;

  public FileHelperFactory(AppModule module, Provider<TaskExecutor> provider) {
    this.module = module;
    this.provider = provider;
  }

  @Override
  public TaskRunner get() {
    return bindFileHelper();
  }

  public TaskRunner bindFileHelper() {
    return Preconditions.checkNotNull(
        module.bindFileHelper(provider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TaskRunner> create(AppModule module, Provider<TaskExecutor> provider) {
    return new FileHelperFactory(module, provider);
  }
}
