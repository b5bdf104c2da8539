/*
 * Declares storage operations for score rows keyed by preset and lesson id. It adds an upsert that
 * tries an insert first and, when that is ignored (a negative result), updates the row instead
 * while keeping the higher best score.
 */
package com.belveren.drum.pad.machine.beat.storage.dao;

import androidx.lifecycle.LiveData;

import com.belveren.drum.pad.machine.beat.storage.dto.BeatSchoolStatsDTO;

import java.util.List;

public abstract class BeatSchoolStatsDAO {

    public abstract LiveData<List<BeatSchoolStatsDTO>> queryStats();

    public abstract long insert(BeatSchoolStatsDTO dto);

    public abstract int update(BeatSchoolStatsDTO dto);

    public abstract int clear();

    public abstract BeatSchoolStatsDTO queryStats(int presetId, int lessonId);

    public long upsert(BeatSchoolStatsDTO dto) {
        // Seeds best from last so a brand-new row starts with both equal; this changes the
        // caller's object.
        dto.setBest(dto.getLast());
        long result = insert(dto);

        if (result < 0) {
            BeatSchoolStatsDTO old = queryStats(dto.getPresetId(), dto.getLessonId());

            // Keep the stored best result if it beats the new one
            if (old != null) {
                // For example, a stored best of 80 with a new last of 70 keeps best at 80, while a
                // new last of 90 leaves best at 90.
                if (old.getBest() > dto.getLast()) {
                    dto.setBest(old.getBest());
                }
            }
            result = update(dto);
        }
        return result;
    }
}
