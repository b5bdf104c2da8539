package com.belveren.drum.pad.machine.beat.preset;

import com.belveren.drum.pad.machine.beat.soundengine.SoundKit;
import com.belveren.drum.pad.machine.beat.storage.dto.BeatSchoolStatsDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.CategoryInfoDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

/**
 * Access to presets and their state. Most methods take a preset index, but cancelRemoval takes a
 * preset id. The observe methods return streams that report categories, presets and preset
 * updates.
 */
public interface PresetsDataSource {

    int getCurrentPresetId();

    boolean isPresetAvailable(int presetIndex);

    boolean cancelRemoval(int presetId);

    PresetInfoDTO getPreset(int presetIndex);

    SoundKit getPresetKit(int presetId);

    SoundKit getBuiltInKit();

    SoundKit getDevPresetKit();

    boolean stopAllSounds(int presetId);

    boolean markForRemoval(int presetId);

    boolean hasBeatSchoolLessons(int presetId);

    List<String> getCategoryTitles();

    Single<PresetInfoDTO> getPresetAsync(int presetIndex);

    void loadPresets();

    long getPackSize(int presetId);

    boolean isPresetDownloaded(int presetId);

    boolean isPresetPurchased(int presetIndex);

    boolean isBuiltInPreset(int presetId);

    PresetInfoDTO getRandomPreset();

    int getBuiltInPresetId();

    List<PresetInfoDTO> getPresetsForCategory(String categoryId);

    List<PresetInfoDTO> getPresetsByTag(String tag);

    BeatSchoolStatsDTO getBeatSchoolStats(int preset, int mode);

    BeatSchoolStatsDTO saveBeatSchoolScore(int preset, int mode, double score);

    boolean updatePresetState(int presetIndex, boolean locked, int downloadProgress);

    void selectPreset(int index);

    void markPresetOpened(int presetId);

    void reset();

    Observable<List<CategoryInfoDTO>> observeCategories();

    Observable<List<PresetInfoDTO>> observePresets();

    Observable<List<PresetInfoDTO>> observePresetsUpdates();

    void release();
}
