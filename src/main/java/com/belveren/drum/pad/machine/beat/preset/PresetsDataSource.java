/*
 * Declares the preset operations that PresetsDataSourceFactory makes available, obtained by
 * passing a PresetRepository to the module's bindPresetsRepository. Most methods answer
 * synchronously with plain values. getPresetAsync returns a Single for a one-off result, and the
 * observe methods return Observables.
 */
package com.belveren.drum.pad.machine.beat.preset;

import com.belveren.drum.pad.machine.beat.soundengine.SoundKit;
import com.belveren.drum.pad.machine.beat.storage.dto.BeatSchoolStatsDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.CategoryInfoDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

/**
 * Access to presets and their state. The int arguments are preset ids. The observe methods return
 * streams that report categories, presets and preset updates.
 */
public interface PresetsDataSource {

    int getCurrentPresetId();

    boolean isPresetAvailable(int presetId);

    boolean cancelRemoval(int presetId);

    PresetInfoDTO getPreset(int presetId);

    SoundKit getPresetKit(int presetId);

    SoundKit getBuiltInKit();

    SoundKit getDevPresetKit();

    boolean stopAllSounds(int presetId);

    boolean markForRemoval(int presetId);

    boolean hasBeatSchoolLessons(int presetId);

    List<String> getCategoryTitles();

    Single<PresetInfoDTO> getPresetAsync(int presetId);

    void loadPresets();

    long getPackSize(int presetId);

    boolean isPresetDownloaded(int presetId);

    boolean isPresetPurchased(int presetId);

    boolean isBuiltInPreset(int presetId);

    PresetInfoDTO getRandomPreset();

    int getBuiltInPresetId();

    List<PresetInfoDTO> getPresetsForCategory(String categoryTitle);

    List<PresetInfoDTO> getPresetsByTag(String tag);

    /**
     * Statistics are keyed by both a preset id and a lesson id within that preset.
     */
    BeatSchoolStatsDTO getBeatSchoolStats(int presetId, int lessonId);

    /**
     * Takes the score as a double and returns a BeatSchoolStatsDTO, the same type
     * getBeatSchoolStats returns for a preset and lesson pair.
     */
    BeatSchoolStatsDTO saveBeatSchoolScore(int presetId, int lessonId, double score);

    /**
     * Carries both a downloaded flag and a version number for the preset, and reports its outcome
     * as a boolean.
     */
    boolean updatePresetState(int presetId, boolean downloaded, int version);

    void selectPreset(int presetId);

    void markPresetOpened(int presetId);

    void reset();

    Observable<List<CategoryInfoDTO>> observeCategories();

    Observable<List<PresetInfoDTO>> observePresets();

    Observable<List<PresetInfoDTO>> observePresetsUpdates();

    void release();
}
