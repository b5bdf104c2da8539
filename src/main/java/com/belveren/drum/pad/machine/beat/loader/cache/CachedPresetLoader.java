/*
 * Keeps the preset list as JSON in the app's files directory under presets_config_v12.json. save
 * serializes a list over that file, and asMaybe reads it back on the io scheduler once subscribed,
 * passing each parsed list to PresetCache.savePresets. A failed read is logged, calls
 * NetworkPresetSource.clearCache, and completes the Maybe empty instead of with an error.
 */
package com.belveren.drum.pad.machine.beat.loader.cache;

import android.content.Context;

import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.network.NetworkPresetSource;
import com.belveren.drum.pad.machine.beat.cache.PresetCache;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetListDTO;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.google.gson.Gson;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

public class CachedPresetLoader implements CachedPresetStore {
    private final String TAG = CachedPresetLoader.class.getSimpleName();
    /**
     * Evaluates to presets_config_v12.json, carrying the same version number as the bundled zip
     * resource.
     */
    private static final String FILE_NAME = String.format("presets_config_v%s.json", "12");
    private final String encoding = "UTF-8";
    private final Context context;
    private final PresetCache loader;
    private final Gson gson;

    @Inject
    public CachedPresetLoader(Gson gson, Context context, PresetCache loader) {
        this.context = context;
        this.loader = loader;
        this.gson = gson;
    }

    /**
     * Static so the path can be built from any Context without a loader instance; save and reads
     * both go through it.
     */
    public static File fileIn(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    @Override
    public void save(PresetListDTO presetListDTO) {
        File file = fileIn(context);
        // append is false, so each save rewrites the whole file, and try-with-resources closes it
        // on success or failure.
        try (OutputStream stream = new FileOutputStream(file, false)) {
            DebugLog.debug(TAG, String.format("Try to save %s presets into %s",
                    presetListDTO.getPresets() != null ? presetListDTO.getPresets().size() : 0,
                    file.getAbsolutePath()));
            stream.write(gson.toJson(presetListDTO).getBytes(encoding));
            stream.flush();
            DebugLog.debug(TAG, String.format("%s presets saved successful",
                    presetListDTO.getPresets() != null ? presetListDTO.getPresets().size() : 0));
        } catch (IOException e) {
            DebugLog.errorWithThrowable(TAG, String.format("Can't save presets into %s due reason: %s",
                    file.getAbsolutePath(), e.toString()), e);
        }
    }

    @Override
    public Maybe<PresetListDTO> asMaybe() {
        return Maybe.fromCallable(this::readCachedPresets)
                .subscribeOn(Schedulers.io())
                .doOnSuccess(loader::savePresets);
    }

    private PresetListDTO readCachedPresets() throws Exception {
        final File file = fileIn(context);
        DebugLog.debug(TAG, String.format("Try to load presets from %s", file.getAbsolutePath()));
        FileInputStream is = null;
        PresetListDTO presets = null;
        try {
            is = new FileInputStream(file);
            presets = gson.fromJson(AppUtils.readStream(is), PresetListDTO.class);
            DebugLog.debug(TAG, String.format("Successfully extracted %s presets from %s",
                    presets.getPresets() != null ? presets.getPresets().size() : 0, file.getAbsolutePath()));
        } catch (Exception e) {
            DebugLog.errorWithThrowable(TAG, String.format("Can't extract presets from %s due reason: %s",
                    file.getAbsolutePath(), e.getMessage()), e);
            // Runs only on this failure path, after logging, for any exception from opening or
            // parsing the file.
            NetworkPresetSource.clearCache();
        } finally {
            // is stays null if opening the file failed, and that null still is closed quietly.
            IOUtils.closeQuietly(is);
        }
        // Null unless parsing finished; Maybe.fromCallable turns null into an empty completion, so
        // savePresets is skipped.
        return presets;
    }

    /**
     * Exposes the asMaybe read as an Observable that emits at most one list and then completes.
     */
    @Override
    public Observable<PresetListDTO> asSingle() {
        return asMaybe().toObservable();
    }
}
