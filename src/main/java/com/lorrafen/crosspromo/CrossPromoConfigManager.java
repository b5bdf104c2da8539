/*
 * Keeps the current cross-promo config in step with updates from ConfigManager, and the cached
 * campaign content in step with that config. Each update passes shouldApply: an equal config is
 * dropped, a disabled one first deletes the current campaigns' files and is then published, and an
 * enabled new one goes to handleConfig. handleConfig removes files of campaigns missing from the
 * new config, stores it, hands it to the CampaignScheduler, starts precaching and finally emits
 * it. The config field and the BehaviorSubject both hold the latest accepted config. The session,
 * replaced by onSessionChanged, decides which campaigns get precached.
 */
package com.lorrafen.crosspromo;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.util.ObjectsCompat;

import com.lorrafen.config.ConfigManager;
import com.lorrafen.crosspromo.config.CrossPromoConfigAdapterV1;
import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.model.CrossPromoConfig;
import com.lorrafen.crosspromo.request.UrlRequest;
import com.lorrafen.crosspromo.schedule.CampaignScheduler;
import com.lorrafen.lifecycle.session.Session;
import com.lorrafen.utils.AppInfo;
import com.lorrafen.utils.StringUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;

/**
 * Manages config for cross promo. Watches for config changes via {@link ConfigManager}
 */
class CrossPromoConfigManager implements SessionListener {
    private final ConfigManager configSource;
    private final CrossPromoConfigAdapterV1 configAdapter;
    /**
     * Seeded with the default config, so every observer gets a value as soon as it subscribes,
     * even before any update arrives.
     */
    private final BehaviorSubject<CrossPromoConfig> configSubject;

    private final CampaignCache campaignCache;
    private final UrlRequest downloader;

    private final Context context;
    private final CampaignScheduler campaignProvider;

    /**
     * Last accepted config, starting as CrossPromoConfig.create(); each incoming config is
     * compared against it, and it is the old side when outdated cache is worked out.
     */
    private CrossPromoConfig config;
    private Session session;

    CrossPromoConfigManager(@NonNull final Context context,
                            @NonNull final ConfigManager configSource,
                            @NonNull final CampaignCache campaignCache,
                            @NonNull final UrlRequest downloader,
                            @NonNull final Session session,
                            @NonNull final CampaignScheduler campaignProvider) {

        this.context = context;
        this.session = session;
        this.configSource = configSource;
        this.config = CrossPromoConfig.create();
        this.campaignCache = campaignCache;
        this.downloader = downloader;
        this.configAdapter = new CrossPromoConfigAdapterV1();
        this.configSubject = BehaviorSubject.createDefault(config);
        this.campaignProvider = campaignProvider;

        // Runs last, so every field the update callbacks read is already set when updates start
        // arriving.
        subscribeToConfig();
    }

    @Override
    public void onSessionChanged(@NonNull Session session) {
        this.session = session;
    }

    Observable<CrossPromoConfig> observeConfig() {
        return configSubject;
    }

    /**
     * Subscribes and handles changes in config, clear up outdated campaign content, downloads and updates realtime config data.
     */
    private void subscribeToConfig() {
        // The subscription is not stored. doOnError only logs, so an error still terminates this
        // stream and no later config updates are handled.
        configSource.registerCrossPromoAdapter(CrossPromoConfig.class, configAdapter)
                .subscribeOn(Schedulers.computation())
                .filter((CrossPromoConfig newConfig) -> shouldApply(newConfig))
                .flatMapCompletable(newConfig -> handleConfig(newConfig))
                .doOnError(CrossPromoConfigManager::logConfigError)
                .subscribe();
    }

    private static void logConfigError(Throwable throwable) throws Exception {
        CrossPromoLogger.logError("Error on processing config update", throwable);
    }

    private boolean shouldApply(@NonNull CrossPromoConfig newConfig) {
        // Equality comes from CrossPromoConfig.equals via ObjectsCompat, so a re-sent equal config
        // changes nothing.
        if (ObjectsCompat.equals(config, newConfig)) {
            CrossPromoLogger.logConfig("Config is up to date");
            return false;
        }
        // A disabled config is published through handleConfigDisabled and never reaches
        // handleConfig, so the scheduler does not get it and nothing is precached.
        if (!newConfig.isEnabled()) {
            CrossPromoLogger.logConfig("Disabled via config");
            handleConfigDisabled(newConfig);
            return false;
        }
        return true;
    }

    /**
     * Sets the field and emits on the subject together, so readers of either see the same config.
     */
    private void setConfig(@NonNull CrossPromoConfig config) {
        this.config = config;
        configSubject.onNext(config);
    }

    private Completable handleConfig(@NonNull CrossPromoConfig newConfig) {
        // The steps run in order, and only after outdated files are removed. The field is set
        // first because precache reads this.config, the scheduler gets the config before precache
        // selects campaigns from it, and observers are told last.
        return clearOutdatedCache(newConfig)
                .doOnComplete(() -> updateConfig(newConfig))
                .doOnComplete(() -> cacheCampaigns(newConfig))
                .doOnComplete(() -> precacheOnStart())
                .doOnComplete(() -> emitConfig(newConfig));
    }

    private void updateConfig(CrossPromoConfig config) throws Exception {
        this.config = config;
    }

    private void cacheCampaigns(CrossPromoConfig newConfig) throws Exception {
        campaignProvider.applyConfig(newConfig);
    }

    private void precacheOnStart() throws Exception {
        precache();
    }

    private void emitConfig(CrossPromoConfig newConfig) throws Exception {
        configSubject.onNext(newConfig);
    }

    private Completable precacheCampaigns(@NonNull CrossPromoConfig newConfig) {
        //Cache prepared campaign
        if (!newConfig.hasCampaigns()) {
            return Completable.complete();
        }
        // The session number is read once, and selectCampaigns uses it to choose the candidate
        // campaigns.
        final int sessionNumber = session.getSessionNumber();
        // Campaigns whose app is installed are skipped and only playable ones kept; they are
        // flattened to URLs and already cached URLs dropped, then each remaining URL is downloaded
        // on the io scheduler and written to the cache. toList().ignoreElement() completes once
        // every download is saved and errors if any fails.
        return Observable.fromIterable(campaignProvider.selectCampaigns(newConfig, sessionNumber))
                .filter((Campaign campaign) -> needsDownload(campaign))
                .filter(Campaign::isPlayable)
                .flatMapIterable(Campaign::getUrls) //get the list of urls
                .filter((String url) -> isNotCached(url))
                .observeOn(Schedulers.io())
                .flatMapSingle(url -> downloadCampaignData(url))
                .toList()
                .ignoreElement();
    }

    /**
     * Main and rewarded lists are handled separately and merged. this.config is still the old
     * config here, because updateConfig runs only after this completes.
     */
    private Completable clearOutdatedCache(@NonNull CrossPromoConfig newConfig) {
        //Clear old campaign cache
        return Completable.mergeArray(
                removeOutdatedCampaigns(config.getMain().getCampaigns(), newConfig.getMain().getCampaigns()),
                removeOutdatedCampaigns(config.getRewarded().getCampaigns(), newConfig.getRewarded().getCampaigns()));
    }

    /**
     * Removes outdated campaign files for single type of promo
     */
    private Completable removeOutdatedCampaigns(
            ArrayList<Campaign> oldCampaigns,
            ArrayList<Campaign> newCampaigns) {
        // Before the first real config the old lists are empty, so there is nothing to remove.
        if (oldCampaigns.isEmpty()) {
            return Completable.complete();
        }
        return Observable.fromIterable(oldCampaigns)
                .filter((Campaign campaign) -> isNotInList(newCampaigns, campaign))
                .subscribeOn(Schedulers.io())
                .flatMapCompletable(campaignCache::clearCampaignCache)
                .doOnError(CrossPromoConfigManager::logClearOldError)
                .onErrorComplete();
    }

    private static boolean isNotInList(ArrayList campaigns, Campaign campaign) throws Exception {
        return !campaigns.contains(campaign);
    }

    private static void logClearOldError(Throwable throwable) throws Exception {
        CrossPromoLogger.logSevere("Error on clearing old campaigns cached data");
    }


    /**
     * Deletes every campaign given, not just outdated ones, and lets errors through;
     * handleConfigDisabled is the caller that swallows them.
     */
    private Completable deleteCampaigns(ArrayList<Campaign> oldCampaigns) {
        if (oldCampaigns.isEmpty()) {
            return Completable.complete();
        }
        return Observable.fromIterable(oldCampaigns)
                .subscribeOn(Schedulers.io())
                .flatMapCompletable(campaignCache::clearCampaignCache)
                .doOnError(CrossPromoConfigManager::logClearError);
    }

    private static void logClearError(Throwable throwable) throws Exception {
        CrossPromoLogger.logSevere("Error on clearing campaigns cached data");
    }

    private Single<String> downloadCampaignData(String url) {
        CrossPromoLogger.logInfo("Downloading CrossPromo data: %s", url);
        // The fetched response is saved under its request URL, and the Single emits the result of
        // saveResponseToFile.
        return downloader.fetch(url)
                .flatMap(campaignCache::cacheResponse);
    }

    private void handleConfigDisabled(@NonNull CrossPromoConfig newConfig) {
        // If the old config has campaigns, their files are deleted first and the disabled config
        // is published only when deletion ends, even after an error. Otherwise it is published at
        // once. The deletion is subscribed here, apart from the main config stream.
        if (config.hasCampaigns()) {
            Completable.mergeArray(
                    deleteCampaigns(config.getMain().getCampaigns()),
                    deleteCampaigns(config.getRewarded().getCampaigns()))
                    .doOnError(CrossPromoConfigManager::logCacheClearError)
                    .onErrorComplete()
                    .doOnComplete(() -> applyConfig(newConfig))
                    .subscribe();
        } else {
            setConfig(newConfig);
        }
    }

    private static void logCacheClearError(Throwable throwable) throws Exception {
        CrossPromoLogger.logError("Error on clearing cache data", throwable);
    }

    private void applyConfig(CrossPromoConfig newConfig) throws Exception {
        setConfig(newConfig);
    }

    /**
     * Starts caching campaign data
     */
    void precache() {
        // Works from this.config as it is at call time. Errors are logged and swallowed, and the
        // call subscribes and returns without waiting.
        precacheCampaigns(config)
                .doOnError(CrossPromoConfigManager::logPrecacheError)
                .onErrorComplete()
                .doOnSubscribe(disposable -> logStartCaching(disposable))
                .subscribe();
    }

    private static void logPrecacheError(Throwable throwable) throws Exception {
        CrossPromoLogger.logError("Error on preCache campaigns data", throwable);
    }

    private static void logStartCaching(Disposable disposable) throws Exception {
        CrossPromoLogger.logFine("Start caching");
    }

    private boolean isNotCached(String url) {
        // isCached checks for the encoded file of this exact URL string.
        final boolean cached = campaignCache.isCached(url);
        if (cached) {
            CrossPromoLogger.logConfig("File %s already cached", url);
        }

        return !cached;
    }

    private boolean needsDownload(@NonNull final Campaign campaign) {
        // A campaign is skipped only when it names a package and that app is installed. Example:
        // package "x" installed gives false; an empty package name always gives true.
        return !(StringUtils.isNotEmpty(campaign.getAppPackageName()) && AppInfo.isAppInstalled(context, campaign.getAppPackageName()));
    }
}
