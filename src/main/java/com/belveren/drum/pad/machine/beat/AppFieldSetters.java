/*
 * Assigns service objects directly into package-level fields of a given DrumPadMachineApplication,
 * one static method per field, which is why the class has to live in the application's package.
 * The methods keep no state, check nothing and need no call order. Each call replaces whatever the
 * field held, and a null argument is stored as null.
 */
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
 * package. setDownloadService sets billing.
 */
public final class AppFieldSetters {

    /**
     * Field and method names do not always match, so when wiring a service, check which field a
     * setter assigns rather than going by the method name.
     */
    public static void setSettings(DrumPadMachineApplication application, SessionSettings settings) {
        application.settings = settings;
    }

    public static void setPresets(DrumPadMachineApplication application, PresetsDataSource presets) {
        application.presets = presets;
    }

    public static void setPresetsLoader(DrumPadMachineApplication application, PresetsLoader presetsLoader) {
        application.presetsLoader = presetsLoader;
    }

    /**
     * Writes the field named purchases, not a field named after the repository type.
     */
    public static void setBillingRepository(DrumPadMachineApplication application, BillingRepository purchases) {
        application.purchases = purchases;
    }

    public static void setDownloadService(DrumPadMachineApplication application, DownloadService billingRepository) {
        application.billing = billingRepository;
    }

    public static void setDatabase(DrumPadMachineApplication application, DPMDataBase database) {
        application.database = database;
    }

    public static void setTaskRunner(DrumPadMachineApplication application, TaskRunner taskRunner) {
        application.taskRunner = taskRunner;
    }

    public static void setRemoteConfig(DrumPadMachineApplication application, RemoteConfig config) {
        application.remoteConfig = config;
    }

    public static void setBannerSource(DrumPadMachineApplication application, BannerSource banners) {
        application.banners = banners;
    }
}
