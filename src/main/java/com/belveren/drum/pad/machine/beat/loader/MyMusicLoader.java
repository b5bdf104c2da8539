/*
 * Builds the recordings list from the private shared-preferences file "recs", keyed by preset id
 * with a date as the value. Each entry that names a known preset with a positive date becomes a
 * MyMusicDTO with the preset's name, download state and pack size from PresetsDataSource, and the
 * list is sorted newest first. load attaches no scheduler, so the read runs on the subscribing
 * thread.
 */
package com.belveren.drum.pad.machine.beat.loader;

import android.content.Context;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.preset.PresetsDataSource;
import com.belveren.drum.pad.machine.beat.storage.dto.MyMusicDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.utils.AppUtils;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MyMusicLoader {
    public static final String TAG = MyMusicLoader.class.getSimpleName();

    /**
     * readRecords sits inside a lambda, so nothing is read when this method runs. Reading happens
     * only when Single.fromCallable invokes the lambda.
     */
    public Single<List<MyMusicDTO>> load() {
        return Single.fromCallable(() -> readRecords());
    }

    private static List<MyMusicDTO> readRecords() throws Exception {
        final List<MyMusicDTO> outList = new ArrayList<>();
        final Map<String, ?> rawRecords = DrumPadMachineApplication.getInstance().getSharedPreferences("recs", Context.MODE_PRIVATE).getAll();
        for (final Map.Entry<String, ?> entry : rawRecords.entrySet()) {
            final int presetId = AppUtils.parseIntOrDefault(entry.getKey(), -1);
            long date;
            if (entry.getValue() != null) {
                try {
                    // toString lets a stored Long and a numeric String both parse; a failed parse
                    // falls back to -1.
                    date = Long.valueOf(entry.getValue().toString());
                } catch (Exception e) {
                    DebugLog.errorWithThrowable(TAG, "String ca't parse date as long due reason: " + e.toString(), e);
                    date = -1;
                }
            } else {
                date = -1;
            }
            // The -1 fallbacks and a date of 0 all fail here; an id whose getPreset returns null
            // is dropped below too.
            if (presetId >= 0 && date > 0) {
                final PresetsDataSource presets = DrumPadMachineApplication.getInstance().getPresets();
                final PresetInfoDTO preset = presets.getPreset(presetId);
                if (preset != null) {
                    outList.add(new MyMusicDTO(presetId, preset.getName(), date, presets.isPresetDownloaded(preset.getId()), presets.getPackSize(preset.getId())));
                }
            }
        }
        Collections.sort(outList, (lhs, rhs) -> compareByDate(lhs, rhs));
        return outList;
    }

    // Newest first; null entries go to the end.
    private static int compareByDate(final MyMusicDTO lhs, final MyMusicDTO rhs) {
        if (lhs == null) {
            return 1;
        }
        if (rhs == null) {
            return -1;
        }
        // Operands are swapped so later dates sort first: lhs 200 and rhs 100 compares 100 with
        // 200, returns -1, and lhs comes first.
        final long date1 = rhs.getDate();
        final long date2 = lhs.getDate();
        return date1 < date2 ? -1 : (date1 == date2 ? 0 : 1);
    }
}
