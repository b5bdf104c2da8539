/*
 * Keeps the most recent banner list in memory and pushes each saved list into a behavior subject.
 * Readers can take either a one-shot snapshot through asMaybe or a live stream through asSingle.
 */
package com.belveren.drum.pad.machine.beat.cache;

import com.belveren.drum.pad.machine.beat.storage.dto.BannerInfoListDTO;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

import io.reactivex.Maybe;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.Observable;

import javax.inject.Inject;

public class MemoryBannerCache implements BannerCache {
    private static final String TAG = MemoryBannerCache.class.getSimpleName();

    private BannerInfoListDTO banners;
    /**
     * Replays the most recently saved list to each new subscriber and then emits every later save.
     * It never completes, so stream subscribers stay attached.
     */
    private BehaviorSubject<BannerInfoListDTO> subject = BehaviorSubject.create();

    @Inject
    public MemoryBannerCache() {
    }

    @Override
    public void saveBanners(BannerInfoListDTO banners) {
        // The argument must be non-null, because this log line reads its feed banners before the
        // list is stored.
        DebugLog.debug(TAG, String.format("Save banners in memory cache, saved %s banners", banners.getFeedBanners() != null ? banners.getFeedBanners().size() : 0));
        this.banners = banners;
        this.subject.onNext(this.banners);
    }

    @Override
    public Maybe<BannerInfoListDTO> asMaybe() {
        DebugLog.debug(TAG, String.format("Requested banners from memory cache, size: %s",
                banners != null && banners.getFeedBanners() != null ? banners.getFeedBanners().size() : 0));

        // Captures whatever value is held at call time. Before the first save the Maybe completes
        // empty rather than failing.
        return banners == null ? Maybe.empty() : Maybe.just(banners);
    }

    @Override
    public Observable<BannerInfoListDTO> asSingle() {
        DebugLog.debug(TAG, "Requested banners as observable");

        return subject;
    }
}
