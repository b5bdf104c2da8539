package com.belveren.drum.pad.machine.beat.preset;

import com.belveren.drum.pad.machine.beat.loader.bundled.BundledPresetSource;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedPresetStore;
import com.belveren.drum.pad.machine.beat.cache.PresetCache;
import com.belveren.drum.pad.machine.beat.network.PresetSource;
import com.belveren.drum.pad.machine.beat.session.SessionSettings;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetListDTO;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

import io.reactivex.disposables.Disposable;
import io.reactivex.p;

import javax.inject.Inject;

/**
 * Loads preset lists from the bundled, cached and in-memory sources, and requests updates from the
 * network when SessionSettings allows it.
 */
public class PresetsLoader {

    protected static final String TAG = PresetsLoader.class.getSimpleName();

    private final SessionSettings networkStatus;

    private PresetCache presetInfoSource;

    private BundledPresetSource soundEngine;

    private CachedPresetStore presetStatsSource;

    private PresetSource presetsSource;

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

    public p<PresetListDTO> loadPresets() {
        final p<PresetListDTO> presetInfo = presetInfoSource.asMaybe().d();
        final p<PresetListDTO> presets = soundEngine.asSingle();
        final p<PresetListDTO> presetsBeatProgress = presetStatsSource.asSingle();

        // Subscribe to the local sources only if no earlier subscription is still active
        if (disposable == null || disposable.isDisposed()) {
            // The subscription keeps no value from these sources, and errors are only logged.
            disposable = p.a(presetInfo, presetsBeatProgress, presets)
                    .g()
                    .a(PresetsLoader::onPresetsLoaded, this::logLoadError);
        }

        // Callers always get the in-memory cache stream, whether or not a new subscription started
        // above.
        return presetInfoSource.asSingle();
    }

    /**
     * The returned subject carries either the network result or an error. When the network is
     * disabled it ends with no items, so callers must accept an empty finish.
     */
    public p<PresetListDTO> requestPresetList() {
        final io.reactivex.j.a_2<PresetListDTO> subject = io.reactivex.j.a_2.p();

        if (networkStatus.isNetworkEnabled()) {
            DebugLog.debug(TAG, "Request updates from network");
            presetsSource.asSingle()
                    .e(1L)
                    .b(io.reactivex.i.a_2.b())
                    .a((presets) -> emitPresets(subject, presets),
                            (throwable) -> emitError(subject, throwable),
                            () -> emitComplete(subject));
        } else {
            DebugLog.debug(TAG, "Request updates from network, but network temporary disabled skip updating");

            // Ends the subject in the same way emitComplete does, so a subscriber is not left
            // waiting.
            subject.a();
        }

        return subject;
    }

    private static void onPresetsLoaded(PresetListDTO cfg) throws Exception {

    }

    private static void emitPresets(io.reactivex.j.a_2<PresetListDTO> subject, PresetListDTO presets) throws Exception {
        subject.a_(presets);
    }

    /**
     * Logs first, then forwards the same throwable to the subject's subscribers.
     */
    private void emitError(io.reactivex.j.a_2<PresetListDTO> subject, Throwable throwable) throws Exception {
        logLoadError(throwable);

        subject.a(throwable);
    }

    private static void emitComplete(io.reactivex.j.a_2<PresetListDTO> subject) throws Exception {
        subject.a();
    }

    private void logLoadError(Throwable throwable) {
        // getMessage() may return null, and String.format then writes "null" into the text.
        DebugLog.errorWithThrowable(TAG, String.format("Unhandled error while loading presets info: %s", throwable.getMessage()), throwable);
    }
}
