package com.belveren.drum.pad.machine.beat;

import com.belveren.drum.pad.machine.beat.analytics.TaskRunner;
import com.belveren.drum.pad.machine.beat.banners.BannerSource;
import com.belveren.drum.pad.machine.beat.billing2.BillingRepository;
import com.belveren.drum.pad.machine.beat.download.DownloadService;
import com.belveren.drum.pad.machine.beat.preset.PresetsDataSource;
import com.belveren.drum.pad.machine.beat.preset.PresetsLoader;
import com.belveren.drum.pad.machine.beat.session.RemoteConfig;
import com.belveren.drum.pad.machine.beat.session.SessionSettings;
import com.belveren.drum.pad.machine.beat.storage.DPMDataBase;

/**
 * Writes package-level fields of DrumPadMachineApplication, so the class has to stay in that
 * package. Method names differ from the fields written. setPresetDelegate sets dataSyncer,
 * setDownloadService sets billing, setAnalyticsComponent sets sessionTracker, setRemoteConfig sets
 * serviceInitializer and setConfigComponent sets settings.
 */
public final class AppFieldSetters {

    public static void setConfigComponent(DrumPadMachineApplication application, SessionSettings component) {
        application.settings = component;
    }

    public static void setDataComponent(DrumPadMachineApplication application, PresetsDataSource dataComponent) {
        application.presets = dataComponent;
    }

    public static void setPresetDelegate(DrumPadMachineApplication application, PresetsLoader delegate) {
        application.dataSyncer = delegate;
    }

    public static void setBillingRepository(DrumPadMachineApplication application, BillingRepository purchases) {
        application.purchases = purchases;
    }

    public static void setDownloadService(DrumPadMachineApplication application, DownloadService billingRepository) {
        application.billing = billingRepository;
    }

    public static void setDatabase(DrumPadMachineApplication application, DPMDataBase database) {
        application.database = database;
    }

    public static void setAnalyticsComponent(DrumPadMachineApplication application, TaskRunner component) {
        application.sessionTracker = component;
    }

    public static void setRemoteConfig(DrumPadMachineApplication application, RemoteConfig config) {
        application.serviceInitializer = config;
    }

    public static void setBannerSource(DrumPadMachineApplication application, BannerSource banners) {
        application.banners = banners;
    }
}
