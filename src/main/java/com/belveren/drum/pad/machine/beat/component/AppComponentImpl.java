/*
 * Wires the app's object graph from Dagger providers and hands the finished objects to
 * DrumPadMachineApplication. The Builder supplies four modules and fills any left null with
 * defaults. The constructor then runs initialize once, which builds two chains of the same shape.
 * The preset chain runs from a memory cache through bundled and cached loaders and a network
 * source to PresetsLoader and a repository; the banner chain ends in a banners BannerSource.
 * Providers wrapped in DoubleCheck keep one instance for the component's life, so the caches and
 * SessionSettings are shared down their chains. inject pulls from these providers and pushes each
 * result into the application through AppFieldSetters.
 */
package com.belveren.drum.pad.machine.beat.component;

import android.content.Context;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.AppFieldSetters;
import com.belveren.drum.pad.machine.beat.analytics.TaskExecutorFactory;
import com.belveren.drum.pad.machine.beat.analytics.TaskRunner;
import com.belveren.drum.pad.machine.beat.banners.BannerLoader;
import com.belveren.drum.pad.machine.beat.banners.BannerLoaderFactory;
import com.belveren.drum.pad.machine.beat.billing2.BillingRepository;
import com.belveren.drum.pad.machine.beat.billing2.BillingRepositoryImpl;
import com.belveren.drum.pad.machine.beat.billing2.DependencyFactory;
import com.belveren.drum.pad.machine.beat.di.factories.AppModule;
import com.belveren.drum.pad.machine.beat.di.factories.AudioEngineFactory;
import com.belveren.drum.pad.machine.beat.di.factories.BannerBindingModule;
import com.belveren.drum.pad.machine.beat.di.factories.BannerManagerFactory;
import com.belveren.drum.pad.machine.beat.di.factories.ConnectivityHelperFactory;
import com.belveren.drum.pad.machine.beat.di.factories.ContextFactory;
import com.belveren.drum.pad.machine.beat.di.factories.DatabaseFactory;
import com.belveren.drum.pad.machine.beat.di.factories.DatabaseModule;
import com.belveren.drum.pad.machine.beat.di.factories.FileHelperFactory;
import com.belveren.drum.pad.machine.beat.di.factories.GsonFactory;
import com.belveren.drum.pad.machine.beat.di.factories.ImageLoaderFactory;
import com.belveren.drum.pad.machine.beat.di.factories.PresetRepositoryFactory;
import com.belveren.drum.pad.machine.beat.di.factories.PresetsDataSourceFactory;
import com.belveren.drum.pad.machine.beat.di.factories.BundledPresetSourceFactory;
import com.belveren.drum.pad.machine.beat.di.factories.PresetSourceFactory;
import com.belveren.drum.pad.machine.beat.di.factories.CachedPresetStoreFactory;
import com.belveren.drum.pad.machine.beat.di.factories.PresetCacheFactory;
import com.belveren.drum.pad.machine.beat.di.factories.RepositoryBindingModule;
import com.belveren.drum.pad.machine.beat.di.factories.SettingsRepositoryFactory;
import com.belveren.drum.pad.machine.beat.di.factories.SoundEngineProvider;
import com.belveren.drum.pad.machine.beat.di.factories.SoundPlayerProvider;
import com.belveren.drum.pad.machine.beat.loader.bundled.BundledBannerLoader;
import com.belveren.drum.pad.machine.beat.loader.bundled.BundledBannerLoaderFactory;
import com.belveren.drum.pad.machine.beat.loader.bundled.BundledBannerSource;
import com.belveren.drum.pad.machine.beat.loader.bundled.BundledPresetLoader;
import com.belveren.drum.pad.machine.beat.loader.bundled.BundledPresetLoaderFactory;
import com.belveren.drum.pad.machine.beat.loader.bundled.BundledPresetSource;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedBannerLoader;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedBannerLoaderFactory;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedBannerStore;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedPresetLoader;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedPresetLoaderFactory;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedPresetStore;
import com.belveren.drum.pad.machine.beat.cache.BannerCache;
import com.belveren.drum.pad.machine.beat.cache.MemoryBannerCache_Factory;
import com.belveren.drum.pad.machine.beat.cache.MemoryPresetCache_Factory;
import com.belveren.drum.pad.machine.beat.cache.PresetCache;
import com.belveren.drum.pad.machine.beat.network.BannerSource;
import com.belveren.drum.pad.machine.beat.network.NetworkBannerSource;
import com.belveren.drum.pad.machine.beat.network.NetworkBannerSource_Factory;
import com.belveren.drum.pad.machine.beat.network.NetworkPresetSource;
import com.belveren.drum.pad.machine.beat.network.NetworkPresetSource_Factory;
import com.belveren.drum.pad.machine.beat.network.PresetSource;
import com.belveren.drum.pad.machine.beat.preset.PresetRepository;
import com.belveren.drum.pad.machine.beat.preset.PresetsDataSource;
import com.belveren.drum.pad.machine.beat.preset.PresetsLoader;
import com.belveren.drum.pad.machine.beat.preset.PresetsLoaderFactory;
import com.belveren.drum.pad.machine.beat.preset.PresetsRepositoryFactory;
import com.belveren.drum.pad.machine.beat.session.RemoteConfig;
import com.belveren.drum.pad.machine.beat.session.RemoteConfigImpl;
import com.belveren.drum.pad.machine.beat.session.RemoteConfigImpl_Factory;
import com.belveren.drum.pad.machine.beat.session.SessionSettings;
import com.belveren.drum.pad.machine.beat.session.SessionSettingsImpl;
import com.belveren.drum.pad.machine.beat.session.SessionSettingsImpl_Factory;
import com.belveren.drum.pad.machine.beat.storage.DPMDataBase;
import com.google.gson.Gson;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Only Builder.build() creates an instance, because the constructor is private. Each instance owns
 * its own memoized providers, so two components would not share singletons.
 */
public final class AppComponentImpl implements ApplicationInjector {
  /**
   * Left unwrapped, so each get() goes back to NetworkBannerSource_Factory; both bannerSource and
   * bannerLoader read it.
   */
  private Provider<NetworkBannerSource> networkBannerSource;

  private Provider<BannerSource> bannerSource;

  private Provider<BannerLoader> bannerLoader;

  /**
   * This is the banners package's BannerSource, a separate type from the imported network
   * BannerSource, so it is named in full; it is what the application finally receives.
   */
  private Provider<com.belveren.drum.pad.machine.beat.banners.BannerSource> bannerManager;

  /**
   * Unwrapped: each get() calls AppModule.provideContext, so
   * DrumPadMachineApplication.getInstance() is read when get() runs rather than when initialize
   * runs.
   */
  private Provider<Context> appContext;

  private Provider<SessionSettingsImpl> settingsImpl;

  /**
   * Memoized SessionSettings shared by the presets loader, the presets repository, billing, the
   * banner loader and inject itself.
   */
  private Provider<SessionSettings> settings;

  /**
   * Unwrapped, and AppModule.provideGson builds a new Gson on each call, so each consumer gets its
   * own instance.
   */
  private Provider<Gson> gson;

  /**
   * Memoized; the same PresetCache provider is passed to every preset loader and source factory
   * and to inject's PresetsLoader.
   */
  private Provider<PresetCache> presetCache;

  private Provider<BundledPresetLoader> bundledPresetLoader;

  private Provider<BundledPresetSource> bundledPresetSource;

  private Provider<CachedPresetLoader> cachedPresetLoader;

  private Provider<CachedPresetStore> cachedPresetStore;

  private Provider<NetworkPresetSource> networkPresetSource;

  private Provider<PresetSource> presetSource;

  /**
   * Unwrapped and read only by presetsRepositoryImpl; inject builds its own PresetsLoader with new
   * instead.
   */
  private Provider<PresetsLoader> presetsLoader;

  /**
   * Memoized, so DatabaseModule.provideDatabase, which builds the Room database, runs at most once
   * per component.
   */
  private Provider<DPMDataBase> database;

  private Provider<TaskRunner> taskRunner;

  private Provider<PresetRepository> presetsRepositoryImpl;

  private Provider<PresetsDataSource> presetsRepository;

  private Provider<BillingRepositoryImpl> billingRepositoryImpl;

  private Provider<BillingRepository> billingRepository;

  /**
   * Kept so injectApplication can call AppModule's provide methods directly to build the download
   * service.
   */
  private AppModule appModule;

  private Provider<RemoteConfigImpl> remoteConfigImpl;

  private Provider<RemoteConfig> remoteConfig;

  /**
   * Memoized banner-chain counterpart of presetCache, passed to every banner loader and source
   * factory.
   */
  private Provider<BannerCache> bannerCache;

  private Provider<BundledBannerLoader> bundledBannerLoader;

  private Provider<BundledBannerSource> bundledBannerSource;

  private Provider<CachedBannerLoader> cachedBannerLoader;

  private Provider<CachedBannerStore> cachedBannerStore;

  /**
   * Private and reached only through Builder.build(), which has already replaced any null module
   * with a default, so initialize can read all four builder modules.
   */
  private AppComponentImpl(Builder builder) {

    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds every provider in dependency order. Each factory captures the current value of the
   * fields it is given, so a field read before its own assignment would be captured as null and
   * fail on the first get().
   */
  private void initialize(final Builder builder) {
    this.appContext = ContextFactory.create(builder.appModule);
    this.settingsImpl = SessionSettingsImpl_Factory.create(appContext);
    this.settings =
        DoubleCheck.provider(ConnectivityHelperFactory.create(builder.appModule, settingsImpl));
    this.gson = GsonFactory.create(builder.appModule);
    // The DoubleCheck wraps the PresetCache binding, so the bundled loader, cached loader, network
    // source and PresetsLoader below all reach one PresetCache.
    this.presetCache =
        DoubleCheck.provider(
            PresetCacheFactory.create(
                builder.repositoryBindingModule, MemoryPresetCache_Factory.create()));
    this.bundledPresetLoader = BundledPresetLoaderFactory.create(appContext, gson, presetCache);
    this.bundledPresetSource =
        DoubleCheck.provider(
            BundledPresetSourceFactory.create(builder.repositoryBindingModule, bundledPresetLoader));
    this.cachedPresetLoader = CachedPresetLoaderFactory.create(gson, appContext, presetCache);
    this.cachedPresetStore =
        DoubleCheck.provider(
            CachedPresetStoreFactory.create(builder.repositoryBindingModule, cachedPresetLoader));
    // This captures cachedPresetStore, so it has to stay below that assignment.
    this.networkPresetSource =
        NetworkPresetSource_Factory.create(appContext, gson, presetCache, cachedPresetStore);
    this.presetSource =
        DoubleCheck.provider(
            PresetSourceFactory.create(builder.repositoryBindingModule, networkPresetSource));
    // Pulls together the three memoized preset sources, the shared cache and the settings; only
    // presetsRepositoryImpl reads this provider.
    this.presetsLoader =
        PresetsLoaderFactory.create(
            bundledPresetSource, presetCache, cachedPresetStore, presetSource, settings);
    this.database = DoubleCheck.provider(DatabaseFactory.create(builder.databaseModule, appContext));
    // TaskExecutorFactory.createProvider() supplies the executor, and DoubleCheck keeps one
    // TaskRunner for both the repository and the application.
    this.taskRunner =
        DoubleCheck.provider(
            FileHelperFactory.create(builder.appModule, TaskExecutorFactory.createProvider()));
    this.presetsRepositoryImpl =
        PresetsRepositoryFactory.create(
            appContext, settings, presetsLoader, gson, database, taskRunner);
    this.presetsRepository =
        DoubleCheck.provider(
            PresetsDataSourceFactory.create(builder.repositoryBindingModule, presetsRepositoryImpl));
    // Built from the context and the shared SessionSettings; the interface form below is memoized,
    // but this impl provider is not.
    this.billingRepositoryImpl =
        DependencyFactory.create(appContext, settings);
    this.billingRepository =
        DoubleCheck.provider(SettingsRepositoryFactory.create(builder.appModule, billingRepositoryImpl));
    this.appModule = builder.appModule;
    this.remoteConfigImpl = RemoteConfigImpl_Factory.create(appContext);
    this.remoteConfig = DoubleCheck.provider(ImageLoaderFactory.create(builder.appModule, remoteConfigImpl));
    // The banner chain begins here and mirrors the preset chain: one memoized BannerCache, bundled
    // and cached loaders behind memoized interfaces, then a network source.
    this.bannerCache =
        DoubleCheck.provider(
            AudioEngineFactory.create(
                builder.bannerBindingModule, MemoryBannerCache_Factory.create()));
    this.bundledBannerLoader = BundledBannerLoaderFactory.create(appContext, gson, bannerCache);
    this.bundledBannerSource =
        DoubleCheck.provider(SoundEngineProvider.create(builder.bannerBindingModule, bundledBannerLoader));
    this.cachedBannerLoader = CachedBannerLoaderFactory.create(gson, appContext, bannerCache);
    this.cachedBannerStore =
        DoubleCheck.provider(SoundPlayerProvider.create(builder.bannerBindingModule, cachedBannerLoader));
    // This captures cachedBannerStore, so it has to stay below that assignment.
    this.networkBannerSource =
        NetworkBannerSource_Factory.create(appContext, gson, bannerCache, cachedBannerStore);
    this.bannerSource =
        DoubleCheck.provider(
            PresetRepositoryFactory.create(builder.bannerBindingModule, networkBannerSource));
    // Receives the unwrapped networkBannerSource provider rather than the memoized bannerSource
    // field.
    this.bannerLoader =
        BannerLoaderFactory.create(
            bundledBannerSource, bannerCache, cachedBannerStore, networkBannerSource, settings);
    // DoubleCheck fixes a single banners BannerSource, so repeated get() calls, including the one
    // in injectApplication, return the same object.
    this.bannerManager =
        DoubleCheck.provider(BannerManagerFactory.create(builder.bannerBindingModule, bannerLoader));
  }

  /**
   * Delegates to injectApplication. Repeated calls reuse every memoized object but build a new
   * PresetsLoader and a new download service each time.
   */
  @Override
  public void inject(DrumPadMachineApplication application) {
    injectApplication(application);
  }

  /**
   * The first get() on each memoized provider builds its object, so the first inject call does
   * most of the construction work.
   */
  private DrumPadMachineApplication injectApplication(DrumPadMachineApplication instance) {
    // Example: settings.get() here builds the SessionSettings, and the settings.get() in the
    // PresetsLoader arguments below returns that same object, not a second one.
    AppFieldSetters.setSettings(instance, settings.get());
    AppFieldSetters.setPresets(instance, presetsRepository.get());
    // Built with new from the memoized providers, so it shares the cache, stores and settings of
    // the repository chain while being a separate loader object.
    AppFieldSetters.setPresetsLoader(
        instance,
        new PresetsLoader(
            bundledPresetSource.get(),
            presetCache.get(),
            cachedPresetStore.get(),
            presetSource.get(),
            settings.get()));
    AppFieldSetters.setBillingRepository(instance, billingRepository.get());
    // Builds the DownloadService inline, innermost first: the context, then a new Retrofit from
    // it, then the service from Retrofit. Each step is null-checked, and a null at any step throws
    // NullPointerException with the fixed message before the setter runs.
    AppFieldSetters.setDownloadService(
        instance,
        Preconditions.checkNotNull(
            appModule.provideApiService(
                Preconditions.checkNotNull(
                    appModule.provideRetrofit(
                        Preconditions.checkNotNull(
                            appModule.provideContext(),
                            "Cannot return null from a non-@Nullable @Provides method")),
                    "Cannot return null from a non-@Nullable @Provides method")),
            "Cannot return null from a non-@Nullable @Provides method"));
    AppFieldSetters.setDatabase(instance, database.get());
    AppFieldSetters.setTaskRunner(instance, taskRunner.get());
    AppFieldSetters.setRemoteConfig(instance, remoteConfig.get());
    AppFieldSetters.setBannerSource(instance, bannerManager.get());
    return instance;
  }

  /**
   * Collects the four modules; its constructor is private, so instances come only from
   * AppComponentImpl.builder().
   */
  public static final class Builder {
    private AppModule appModule;

    private RepositoryBindingModule repositoryBindingModule;

    private DatabaseModule databaseModule;

    private BannerBindingModule bannerBindingModule;

    private Builder() {}

    /**
     * Fills any module still null with a default instance before creating the component, so
     * initialize never receives a null module.
     */
    public ApplicationInjector build() {
      if (appModule == null) {
        this.appModule = new AppModule();
      }
      if (repositoryBindingModule == null) {
        this.repositoryBindingModule = new RepositoryBindingModule();
      }
      if (databaseModule == null) {
        this.databaseModule = new DatabaseModule();
      }
      if (bannerBindingModule == null) {
        this.bannerBindingModule = new BannerBindingModule();
      }
      return new AppComponentImpl(this);
    }

  }
}
