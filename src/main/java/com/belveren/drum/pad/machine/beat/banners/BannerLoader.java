/*
 * Loads banner lists by trying several sources in a fixed order until one emits. loadBanners
 * starts one background chain over the banner cache, the cached store, the network source and the
 * bundled source. It keeps that chain's Disposable so overlapping calls share one chain, and it
 * returns the cache's own Observable at once rather than the chain's result.
 */
package com.belveren.drum.pad.machine.beat.banners;

import com.belveren.drum.pad.machine.beat.loader.bundled.BundledBannerSource;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedBannerStore;
import com.belveren.drum.pad.machine.beat.network.NetworkBannerSource;
import com.belveren.drum.pad.machine.beat.cache.BannerCache;
import com.belveren.drum.pad.machine.beat.preset.PresetsLoader;
import com.belveren.drum.pad.machine.beat.session.SessionSettings;
import com.belveren.drum.pad.machine.beat.storage.dto.BannerInfoListDTO;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import javax.inject.Inject;

public class BannerLoader implements BannerSource {

    protected static final String tag = PresetsLoader.class.getSimpleName();
    private NetworkBannerSource lessonRepo;
    private BundledBannerSource bannerApi;
    private CachedBannerStore packRepo;
    private BannerCache presetInfoRepo;
    private final SessionSettings scoreThresholds;
    /**
     * Holds the background load; a new chain starts only when none exists yet or the previous one
     * reports itself disposed.
     */
    private Disposable loadDisposable;

    @Inject
    public BannerLoader(BundledBannerSource bundledBannerSource,
                        BannerCache presetInfoRepo,
                        CachedBannerStore pack,
                        NetworkBannerSource lesson,
                        SessionSettings scoreThresholds) {
        bannerApi = bundledBannerSource;
        this.presetInfoRepo = presetInfoRepo;
        packRepo = pack;
        lessonRepo = lesson;
        this.scoreThresholds = scoreThresholds;
    }

    @Override
    public Observable<BannerInfoListDTO> loadBanners() {
        // The cache is read as a Maybe, so an empty cache completes without emitting and concat
        // goes on to the next source.
        Observable<BannerInfoListDTO> bannerApiCache =
                presetInfoRepo.asMaybe().toObservable();
        Observable<BannerInfoListDTO> lessonCache = lessonRepo.asSingle();
        Observable<BannerInfoListDTO> bannerApiServer = bannerApi.asSingle();
        Observable<BannerInfoListDTO> packCache = packRepo.asSingle();

        if (loadDisposable == null || loadDisposable.isDisposed()) {
            // Each source is subscribed only after the one before it finishes, and firstElement
            // stops at the first list. With delayed errors a failing source just hands over to the
            // next, so logError runs only if nothing is emitted and some source failed.
            loadDisposable = Observable.concatArrayDelayError(bannerApiCache, packCache, lessonCache, bannerApiServer)
                    .firstElement()
                    .subscribe(BannerLoader::onBannersLoaded, this::logError);
        }

        return presetInfoRepo.asSingle();
    }

    private void logError(Throwable error) {
        DebugLog.errorWithThrowable(tag, String.format("Unhandled error while loading presets info: %s", error.getMessage()), error);
    }

    private static void onBannersLoaded(BannerInfoListDTO presetInfoDTO) throws Exception {
    }
}
