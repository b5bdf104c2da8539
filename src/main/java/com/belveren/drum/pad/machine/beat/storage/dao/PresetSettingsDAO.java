/*
 * Declares storage operations for settings rows keyed by id. It adds an upsert that inserts first
 * and, when insetSettings returns a negative value for an existing id, updates instead, returning
 * either the insert result or the updated-row count.
 */
package com.belveren.drum.pad.machine.beat.storage.dao;

import com.belveren.drum.pad.machine.beat.storage.dto.PresetSettingsDTO;

public abstract class PresetSettingsDAO {

    public abstract long insetSettings(PresetSettingsDTO dto);

    public abstract int deleteSettings(PresetSettingsDTO... dtos);

    public abstract int updateSettings(PresetSettingsDTO dto);

    public long upsertSettings(PresetSettingsDTO dto) {
        long result = insetSettings(dto);
        if (result < 0) {
            result = updateSettings(dto);
        }
        return result;
    }

    public abstract int deleteSettingsForId(int id);

    public abstract PresetSettingsDTO getSettingForPresetId(int id);
}
