/*
 * Builds PresetRepository objects for injection from six providers: Android Context,
 * SessionSettings, PresetsLoader, Gson, DPMDataBase and TaskRunner. get forwards to newInstance,
 * and create wraps the constructor. The result is the type that PresetsDataSourceFactory takes
 * from its provider and binds as PresetsDataSource.
 */
package com.belveren.drum.pad.machine.beat.preset;

import android.content.Context;

import com.belveren.drum.pad.machine.beat.analytics.TaskRunner;
import com.belveren.drum.pad.machine.beat.session.SessionSettings;
import com.belveren.drum.pad.machine.beat.storage.DPMDataBase;
import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PresetsRepositoryFactory
implements Factory<PresetRepository> {
    private final Provider<Context> context;
    private final Provider<SessionSettings> networkStatus;
    private final Provider<PresetsLoader> presetsLoader;
    private final Provider<Gson> gson;
    private final Provider<DPMDataBase> database;
    private final Provider<TaskRunner> settings;

    public static Factory<PresetRepository> create(Provider<Context> context, Provider<SessionSettings> networkStatus, Provider<PresetsLoader> presetsLoader, Provider<Gson> gson, Provider<DPMDataBase> database, Provider<TaskRunner> settings) {
        return new PresetsRepositoryFactory(context, networkStatus, presetsLoader, gson, database, settings);
    }

    @Override
    public PresetRepository get() {
        return this.newInstance();
    }

    public PresetsRepositoryFactory(Provider<Context> context, Provider<SessionSettings> networkStatus,
                                    Provider<PresetsLoader> presetsLoader, Provider<Gson> gson, Provider<DPMDataBase> database,
                                    Provider<TaskRunner> settings) {
        this.context = context;
        this.networkStatus = networkStatus;
        this.presetsLoader = presetsLoader;
        this.gson = gson;
        this.database = database;
        this.settings = settings;
    }

    /**
     * Each call creates a new PresetRepository and asks every provider once, in constructor order.
     * Because presetsLoader is a provider too, each repository gets whatever PresetsLoader that
     * provider returns, which is a new one per call if it is PresetsLoaderFactory.
     */
    public PresetRepository newInstance() {
        return new PresetRepository(
                this.context.get(),
                this.networkStatus.get(),
                this.presetsLoader.get(),
                this.gson.get(),
                this.database.get(),
                this.settings.get()
        );
    }
}
