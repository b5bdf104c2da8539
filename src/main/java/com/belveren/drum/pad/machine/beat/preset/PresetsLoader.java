/*
 * Gathers preset lists with RxJava. loadPresets starts a one-shot read over three local sources
 * and returns the PresetCache's own stream. requestPresetList asks the network PresetSource once,
 * only when SessionSettings reports the network online, and relays the reply through a
 * BehaviorSubject. The disposable field is the only state kept between calls.
 */
package com.belveren.drum.pad.machine.beat.preset;

import com.belveren.drum.pad.machine.beat.loader.bundled.BundledPresetSource;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedPresetStore;
import com.belveren.drum.pad.machine.beat.cache.PresetCache;
import com.belveren.drum.pad.machine.beat.network.PresetSource;
import com.belveren.drum.pad.machine.beat.session.SessionSettings;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetListDTO;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import javax.inject.Inject;

public class PresetsLoader {

    protected static final String TAG = PresetsLoader.class.getSimpleName();

    private final SessionSettings networkStatus;

    private PresetCache presetInfoSource;

    private BundledPresetSource soundEngine;

    private CachedPresetStore presetStatsSource;

    private PresetSource presetsSource;

    /**
     * Null until the first loadPresets call; after that it refers to the latest local-source
     * subscription.
     */
    private Disposable disposable;

    @Inject
    public PresetsLoader(BundledPresetSource soundEngine, PresetCache presetInfoSource, CachedPresetStore presetStatsSource,
                         PresetSource presetsSource, SessionSettings networkStatus) {
        this.soundEngine = soundEngine;
        this.presetInfoSource = presetInfoSource;
        this.presetStatsSource = presetStatsSource;
        this.presetsSource = presetsSource;
        this.networkStatus = networkStatus;
    }

    public Observable<PresetListDTO> loadPresets() {
        final Observable<PresetListDTO> presetInfo = presetInfoSource.asMaybe().toObservable();
        final Observable<PresetListDTO> presets = soundEngine.asSingle();
        final Observable<PresetListDTO> presetsBeatProgress = presetStatsSource.asSingle();

        // Subscribe to the local sources only if no earlier subscription is still active
        if (disposable == null || disposable.isDisposed()) {
            // concat subscribes to the cache, then the CachedPresetStore, then the bundled source,
            // each only after the previous one completes. firstElement stops at the first item, so
            // if the cache holds a list the later two are never read. If all three complete empty,
            // nothing is delivered, and an error from any of them goes to logLoadError.
            disposable = Observable.concat(presetInfo, presetsBeatProgress, presets)
                    .firstElement()
                    .subscribe(PresetsLoader::onPresetsLoaded, this::logLoadError);
        }

        return presetInfoSource.asSingle();
    }

    public Observable<PresetListDTO> requestPresetList() {
        // A BehaviorSubject replays its latest item, so a caller that subscribes after the network
        // reply still receives the list.
        final BehaviorSubject<PresetListDTO> subject = BehaviorSubject.create();

        if (networkStatus.isNetworkOnline()) {
            DebugLog.debug(TAG, "Request updates from network");
            // take(1L) keeps at most one list, and subscribeOn runs the request on the io
            // scheduler, so the subject is returned before any reply arrives.
            presetsSource.asSingle()
                    .take(1L)
                    .subscribeOn(Schedulers.io())
                    .subscribe((presets) -> emitPresets(subject, presets),
                            (throwable) -> emitError(subject, throwable),
                            () -> emitComplete(subject));
        } else {
            DebugLog.debug(TAG, "Request updates from network, but network temporary disabled skip updating");

            // Offline, callers get an immediate completion with no item rather than an error.
            subject.onComplete();
        }

        return subject;
    }

    private static void onPresetsLoaded(PresetListDTO cfg) throws Exception {

    }

    private static void emitPresets(BehaviorSubject<PresetListDTO> subject, PresetListDTO presets) throws Exception {
        subject.onNext(presets);
    }

    private void emitError(BehaviorSubject<PresetListDTO> subject, Throwable throwable) throws Exception {
        logLoadError(throwable);

        subject.onError(throwable);
    }

    private static void emitComplete(BehaviorSubject<PresetListDTO> subject) throws Exception {
        subject.onComplete();
    }

    private void logLoadError(Throwable throwable) {
        DebugLog.errorWithThrowable(TAG, String.format("Unhandled error while loading presets info: %s", throwable.getMessage()), throwable);
    }
}
