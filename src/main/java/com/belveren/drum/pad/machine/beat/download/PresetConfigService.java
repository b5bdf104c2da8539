/*
 * Fetches the metadata of one preset by its numeric id as an RxJava Single.
 */
package com.belveren.drum.pad.machine.beat.download;

import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Path;

public interface PresetConfigService {

    @GET("dpm/presets_config_v10/presets/{id}")
    Single<PresetInfoDTO> getPresetInfo(@Path("id") int id);
}
