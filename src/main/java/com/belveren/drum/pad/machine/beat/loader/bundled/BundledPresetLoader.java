/*
 * Reads the preset list bundled as the zipped raw resource presets_config_v12, parses the first
 * zip entry with Gson into a PresetListDTO and, on success, hands it to PresetCache.savePresets.
 * The read runs on the io scheduler only once asMaybe's result is subscribed, and asSingle exposes
 * that Maybe as an Observable. A JSON or IO failure is logged and returns null, which completes
 * the Maybe empty and skips the cache write.
 */
package com.belveren.drum.pad.machine.beat.loader.bundled;

import android.content.Context;

import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.cache.PresetCache;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetListDTO;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.io.IOException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

public class BundledPresetLoader implements BundledPresetSource {
    private static final String TAG = BundledPresetLoader.class.getSimpleName();
    private final Context context;
    private final Gson gson;
    private final PresetCache loader;

    @Inject
    public BundledPresetLoader(Context context, Gson gson, PresetCache loader) {
        this.context = context;
        this.gson = gson;
        this.loader = loader;
    }

    @Override
    public Observable<PresetListDTO> asSingle() {
        return asMaybe().toObservable();
    }

    @Override
    public Maybe<PresetListDTO> asMaybe() {
        return Maybe.fromCallable(this::readBundledPresets)
                .subscribeOn(Schedulers.io())
                .doOnSuccess(loader::savePresets);
    }

    private PresetListDTO readBundledPresets() throws Exception {
        DebugLog.debug(TAG, "Start loading default config from internal resources");
        final ZipInputStream stream = new ZipInputStream(context.getResources().openRawResource(R.raw.presets_config_v12));
        PresetListDTO presets = null;
        try {
            // Positions the stream at the first entry, since ZipInputStream reads nothing before
            // an entry is opened; later entries are never read.
            stream.getNextEntry();
            presets = gson.fromJson(AppUtils.readStream(stream), PresetListDTO.class);
            if (presets.getPresets() != null) {
                DebugLog.debug(TAG, String.format("Extracting %s presets from default config", presets.getPresets().size()));
            }
        } catch (JsonSyntaxException | IOException e) {
            DebugLog.error(TAG, "Can't open internal presets config: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on both paths, so the zip stream reaches closeQuietly whether or not parsing failed.
            IOUtils.closeQuietly(stream);
        }
        return presets;
    }
}
