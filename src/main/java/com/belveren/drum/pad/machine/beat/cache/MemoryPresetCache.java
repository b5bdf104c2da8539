/*
 * Holds the latest preset list in memory and republishes every saved list through a behavior
 * subject. Callers can read a snapshot through asMaybe or follow updates through asSingle.
 */
package com.belveren.drum.pad.machine.beat.cache;

import com.belveren.drum.pad.machine.beat.storage.dto.PresetListDTO;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

import io.reactivex.Maybe;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.Observable;

import javax.inject.Inject;

public class MemoryPresetCache implements PresetCache {
    private static final String TAG = MemoryPresetCache.class.getSimpleName();

    private PresetListDTO presets;
    /**
     * Emits the last saved list immediately to late subscribers and then each new save. The
     * subject never terminates.
     */
    private BehaviorSubject<PresetListDTO> subject = BehaviorSubject.create();

    @Inject
    public MemoryPresetCache() {
    }

    @Override
    public void savePresets(PresetListDTO presets) {
        // A null argument cannot be stored, since the size lookup in this log line dereferences it
        // first.
        DebugLog.debug(TAG, String.format("Save presets in memory cache, saved %s presets", presets.getPresets() != null ? presets.getPresets().size() : 0));

        this.presets = presets;
        this.subject.onNext(this.presets);
    }

    @Override
    public Maybe<PresetListDTO> asMaybe() {
        DebugLog.debug(TAG, String.format("Requested presets from memory cache, size: %s", presets != null && presets.getPresets() != null ? presets.getPresets().size() : 0));

        // Snapshot taken when asMaybe is called. With nothing saved yet, the Maybe completes
        // without a value.
        return presets == null ? Maybe.empty() : Maybe.just(presets);
    }

    @Override
    public Observable<PresetListDTO> asSingle() {
        DebugLog.debug(TAG, "Requested presets as observable");

        return subject;
    }
}
