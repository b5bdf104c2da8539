/*
 * Keeps the app's catalogue of drum-pad presets and categories, and answers questions about
 * presets: lookup, download and purchase state, playable sound kits, beat-school scores and disk
 * cleanup. Preset lists arrive from the injected remote loader and from a bundled light config,
 * and both pass through applyPresetList, which fills presetCache and the categories list and
 * pushes snapshots to two BehaviorSubjects. Lookups read the cache first and fall back to the
 * built-in preset, a JSON snapshot of the current preset kept in shared preferences, and finally a
 * blocking wait for the first published list. Download state lives in the database and is checked
 * against files in each preset's download folder. Changes are announced through local broadcasts.
 */
package com.belveren.drum.pad.machine.beat.preset;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.DubstepClubPreset;
import com.belveren.drum.pad.machine.beat.PresetConfig;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.loader.MyMusicLoader;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedPresetLoader;
import com.belveren.drum.pad.machine.beat.download.PresetConfigService;
import com.belveren.drum.pad.machine.beat.session.SessionSettings;
import com.belveren.drum.pad.machine.beat.soundengine.SoundKit;
import com.belveren.drum.pad.machine.beat.storage.DPMDataBase;
import com.belveren.drum.pad.machine.beat.storage.dto.BeatSchoolStatsDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.CategoryInfoDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.MyMusicDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetListDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetSettingsDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.SampleInfoDTO;
import com.belveren.drum.pad.machine.beat.analytics.TaskRunner;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.belveren.drum.pad.machine.beat.utils.PresetOrderComparator;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PresetRepository implements PresetsDataSource, Disposable {

    private static final String TAG = PresetRepository.class.getSimpleName();

    private final Context context;
    private final SessionSettings settings;
    private final PresetsLoader remote;
    private final DPMDataBase database;
    private final Gson gson;

    /**
     * Shared instance returned by getPreset for id -1, so every dev-preset lookup gets the same
     * object.
     */
    private static final PresetInfoDTO DEV_PRESET = new PresetInfoDTO();
    /**
     * Presets keyed by id. Entries are only added or replaced, never removed, so an id dropped
     * from a later list stays cached. The map object also serves as the lock that keeps the
     * light-config and remote list updates from interleaving.
     */
    private ConcurrentHashMap<Integer, PresetInfoDTO> presetCache = new ConcurrentHashMap<>();

    ////////////////////////////////////////////////////////////
    //SOUND RELATED INFO
    private int currentPresetId = -1;
    /**
     * Built lazily by getBuiltInKit, under that method's lock, and then reused.
     */
    private SoundKit builtInKit = null;
    //info for current internal preset
    private PresetInfoDTO internalPreset = null;

    /**
     * Both subjects are created before the remote subscription. If the loader emits during
     * subscribe, updatePresets calls applyPresetList, which calls onNext on these subjects, so
     * they must already exist.
     */
    @Inject
    public PresetRepository(Context context, SessionSettings settings, PresetsLoader remote, Gson gson,
                            DPMDataBase database, TaskRunner executor) {
        this.context = context;
        this.settings = settings;
        this.remote = remote;
        this.database = database;
        this.gson = gson;
        this.executor = executor;

        this.presetsSubject = BehaviorSubject.create();
        this.categoriesSubject = BehaviorSubject.create();

        // This subscription is kept in disposables, so dispose() ends it. Every list it emits is
        // applied through updatePresets.
        disposables.add(this.remote.loadPresets().subscribe(presetListDTO -> updatePresets(presetListDTO)));
    }

    /**
     * Returns the cache, waiting for it if necessary. If the cache is empty, this starts a load
     * and then blocks the calling thread until presetsSubject has a value. A subject that already
     * holds a value, even an empty list, returns at once, so the returned map can still be empty.
     */
    private ConcurrentHashMap<Integer, PresetInfoDTO> getLoadedPresets() {
        loadInternalPresetsIfEmpty();

        if (presetCache.isEmpty()) {
            // firstElement().blockingGet() returns when the first list is published. Only the wait
            // matters here; the list itself is read back from presetCache.
            presetsSubject.firstElement().blockingGet();
        }

        return presetCache;
    }

    /**
     * Starts both loads in loadPresets when nothing is cached yet. It does not wait;
     * getLoadedPresets does the waiting.
     */
    private void loadInternalPresetsIfEmpty() {
        if (presetCache.isEmpty()) {
            loadPresets();
        }
    }

    /**
     * Callers hold the presetCache lock, so this body runs for one list at a time. It merges
     * presets into the cache, replaces the categories wholesale, publishes both, and broadcasts a
     * list change only when the set of ids changed. Example: cache {1,2} and list {2,3} have the
     * same size, but 3 is not cached, so isListUpdated becomes true.
     */
    private void applyPresetList(PresetListDTO presetListDTO) {
        boolean isListUpdated = false;

        // a different preset count or a preset not found in the cache marks the list as changed
        isListUpdated = isListUpdated || presetListDTO.getPresets().size() != presetCache.size();

        // Categories are cleared even when the list has none, so a list without categories leaves
        // the category list empty.
        categories.clear();

        // Once a new id is found, the flag stays true and the containsKey check is skipped. Every
        // preset is still put into the cache.
        for (PresetInfoDTO presetInfoDTO : presetListDTO.getPresets().values()) {
            if (!isListUpdated) {
                isListUpdated = !presetCache.containsKey(presetInfoDTO.getId());
            }
            presetCache.put(presetInfoDTO.getId(), presetInfoDTO);
        }

        final List<CategoryInfoDTO> remoteCategories = presetListDTO.getCategories();
        if (remoteCategories != null) {
            for (CategoryInfoDTO category : remoteCategories) {
                // Known placeholder titles, matched case-insensitively, are replaced with
                // localized strings before they are stored. findCategory later compares titles
                // exactly, so it has to be given the localized form.
                if ("category.new".equalsIgnoreCase(category.getTitle())
                        || "new".equalsIgnoreCase(category.getTitle())) {
                    category.setTitle(DrumPadMachineApplication.getInstance().getString(R.string.category_new));
                } else if ("Other".equalsIgnoreCase(category.getTitle())) {
                    category.setTitle(DrumPadMachineApplication.getInstance().getString(R.string.other));
                }
            }
            this.categories.addAll(remoteCategories);
        }

        // Publishes a copied snapshot of the cache values, so later cache changes do not alter a
        // list that subscribers already hold.
        presetsSubject.onNext(Collections.unmodifiableList(new ArrayList<>(presetCache.values())));
        // Collections.unmodifiableList wraps the live CopyOnWriteArrayList rather than copying it.
        // Subscribers therefore see the next clear() and addAll() through the same list.
        categoriesSubject.onNext(Collections.unmodifiableList(categories));

        if (isListUpdated) {
            notifyPresetsChanged();
        }
    }

    ////////////////////////////////////////////////////////////
    @Override
    public PresetInfoDTO getPreset(int id) {
        // Lookup runs from cheapest to most costly: dev preset, cache, built-in info, preferences
        // snapshot, then a blocking wait for the loaded list. The last step can block the calling
        // thread.
        DebugLog.debug(TAG, String.format("getPesetInfo called for presetId %d", id));
        // Id -1 is reserved for the dev preset. Any other negative id gives null.
        if (id == -1) {
            DebugLog.debug(TAG, "presetId = -1, use dev preset info");
            return DEV_PRESET;
        }

        if (id < 0) {
            DebugLog.debug(TAG, "presetId is negative, something wrong, return null info");
            return null;
        }

        PresetInfoDTO presetInfoDTO = presetCache.get(id);
        if (presetInfoDTO != null) {
            DebugLog.debug(TAG, String.format("PresetInfo for presetId=%d exist in cache, use it", id));
            return presetInfoDTO;
        }

        // getInternalPreset returns the cached entry for the built-in id if there is one, and
        // otherwise info parsed once from DubstepClubPreset. Matching ids return it, and a
        // background load is started if the cache is still empty.
        presetInfoDTO = getInternalPreset();
        if (presetInfoDTO != null && presetInfoDTO.getId() == id) {
            DebugLog.debug(TAG, String.format("Preset for presetId=%d is internal, use internal info", id));
            loadInternalPresetsIfEmpty();
            return presetInfoDTO;
        }

        // The JSON snapshot written by saveCurrentPresetConfig can answer for the selected preset
        // before any list has loaded, for example on a cold start.
        presetInfoDTO = getCurrentPresetFromPrefs();
        if (presetInfoDTO != null && presetInfoDTO.getId() == id) {
            DebugLog.debug(TAG, String.format("Preset for presetId=%d is current and stored in settings, use cached info", id));
            loadInternalPresetsIfEmpty();
            return presetInfoDTO;
        }

        // Can still return null if the id is absent from the first list that is published.
        DebugLog.debug(TAG, String.format("Preset for presetId=%d is not found, waiting for loading", id));
        return getLoadedPresets().get(id);
    }


    /**
     * Built-in ids always count as downloaded. Other ids need preset info and a passing
     * isPresetValid check. That check can write to the database as it runs, so this query has side
     * effects.
     */
    @Override
    public boolean isPresetDownloaded(int id) {
        DebugLog.debug(TAG, String.format("Check if preset with id=%s is downloaded", id));

        // The id is turned into a string because AppUtils.isBuiltInPreset takes a string.
        if (AppUtils.isBuiltInPreset("" + id)) {
            DebugLog.debug(TAG, String.format("Preset with id=%s is internal, always available", id));
            return true;
        }

        DebugLog.debug(TAG, String.format("Extract PresetInfo with id=%s", id));
        PresetInfoDTO presetInfoDTO = getPreset(id);

        if (presetInfoDTO != null) {
            final boolean isValid = isPresetValid(presetInfoDTO);
            DebugLog.debug(TAG, String.format("PresetInfo available for preset with id=%s, preset %s", id,
                    isValid ? "pass verification and is downloaded" : "faild verification and not downloaded"));
            return isValid;
        } else {
            DebugLog.debug(TAG, String.format("Can't extract PresetInfo for preset with id=%s, mark as not downloaded", id));
        }

        return false;
    }

    /**
     * The id is ignored. All sounds are stopped through the session settings, and the result is
     * always true.
     */
    @Override
    public boolean stopAllSounds(int id) {
        settings.stopAllSounds();

        return true;
    }

    /**
     * Returns the result of DubstepClubPreset.purchasePreset. A per-preset change broadcast is
     * sent only when that result is true.
     */
    @Override
    public boolean isPresetPurchased(int id) {
        final boolean newlyPurchased = DubstepClubPreset.purchasePreset(context, id);
        if (newlyPurchased) {
            notifyPresetChanged(id);
        }

        return newlyPurchased;
    }


    /**
     * Decides whether a preset can be opened without payment. Users in the
     * "ab_test_subscription_no" group get every preset.
     */
    @Override
    public boolean isPresetAvailable(int id) {
        if ("ab_test_subscription_no".equals(DrumPadMachineApplication.getInstance().getSettings().getAbTestGroup())) {
            return true;
        }

        final PresetInfoDTO presetInfoDTO = getPreset(id);
        if (presetInfoDTO != null) {
            // A price for purchase or for the session makes the preset unavailable, unless its id
            // is -1. Unknown presets (null info) are also unavailable.
            if ((presetInfoDTO.getPrice() > 0 || presetInfoDTO.getPriceForSession() > 0) && presetInfoDTO.getId() != -1) {
                return false;
            } else {
                return true;
            }
        }

        return false;
    }


    @Override
    public boolean isBuiltInPreset(int id) {
        return AppUtils.isBuiltInPreset("" + id);
    }

    @Override
    public int getBuiltInPresetId() {
        return PresetConfig.builtInPresetId;
    }

    /**
     * Writes the download flag and version for one preset id as an upsert. The row id returned by
     * upsertSettings counts as success when it is above zero.
     */
    @Override
    public boolean updatePresetState(int id, boolean downladed, int version) {
        PresetSettingsDTO settings = new PresetSettingsDTO();
        settings.setId(id);
        settings.setDownloaded(downladed);
        settings.setVersion(version);

        DebugLog.debug(TAG, String.format("Store preset settings in database, preset id=%s, settings is %s", id, settings.toString()));

        long tmp = database.presetSettings().upsertSettings(settings);

        DebugLog.debug(TAG, String.format("Saved in database %s", (tmp > 0) ? "successful" : "failed"));

        return tmp > 0;
    }

    /**
     * Each subject replays its latest list to new subscribers, so observers added after the first
     * load still get the current state. Both are completed in dispose().
     */
    private BehaviorSubject<List<PresetInfoDTO>> presetsSubject;
    private BehaviorSubject<List<CategoryInfoDTO>> categoriesSubject;
    /**
     * Set to null in dispose(), and isDisposed() tests for exactly that.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private final TaskRunner executor;

    /**
     * Returns the subject itself, so subscribers see each applied list and also the completion
     * sent by dispose().
     */
    @Override
    public Observable<List<PresetInfoDTO>> observePresets() {
        return presetsSubject;
    }

    /**
     * Maps each list from requestPresetList to its presets. Nothing here touches presetCache or
     * the subjects, so results are not cached.
     */
    @Override
    public Observable<List<PresetInfoDTO>> observePresetsUpdates() {
        return remote.requestPresetList()
                .map(presetListDTO -> new ArrayList<>(presetListDTO.getPresets().values()));
    }


    /**
     * Removes the stored preference key and deletes the file from CachedPresetLoader.fileIn, so
     * that loader's cache is emptied. A failed delete is only logged.
     */
    @Override
    public void reset() {
        DrumPadMachineApplication.getPrefs().edit().remove("PRESET_E_TAG12").apply();
        try {
            File f = CachedPresetLoader.fileIn(context);
            f.delete();
        } catch (Exception e) {
            DebugLog.errorWithThrowable(TAG,
                    String.format("Can't delete cache file from FileProvider due reason: %s", e.getMessage()), e);
        }
    }

    /**
     * This method checks if preset with specified id is available on device and files are accessible
     */
    private boolean isPresetValid(PresetInfoDTO presetInfoDTO) {
        DebugLog.debug(TAG, String.format("Check if downloaded preset with id=%s", presetInfoDTO.getId()));
        // A null download path or a missing folder fails the check before the database is
        // consulted.
        String parentDir = AppUtils.getDownloadPath(context, "" + presetInfoDTO.getId());
        DebugLog.debug(TAG, String.format("ParentDir for preset with id=%s is '%s'", presetInfoDTO.getId(), parentDir));
        if (parentDir == null) {
            DebugLog.debug(TAG, "Invalid ParentDir, mark as failed");
            return false;
        }
        if (!new File(parentDir).exists()) {
            DebugLog.debug(TAG, String.format("ParentDir for preset with id=%s not found, mark as failed", presetInfoDTO.getId()));
            return false;
        }


        DebugLog.debug(TAG, String.format("Extract settings info from database for preset with id=%s", presetInfoDTO.getId()));
        // A missing settings row sends the preset down the old-format branch below. An existing
        // row is trusted only for the matching version.
        PresetSettingsDTO settings = database.presetSettings().getSettingForPresetId(presetInfoDTO.getId());

        if (settings == null) {
            DebugLog.debug(TAG, String.format("Can't load settings info from database for preset with id=%s, possible preset stored in old format", presetInfoDTO.getId()));

            //for presets downloaded in old format need to check files
            //since we can be in inconsistent state

            boolean valid = validateOldFormat(parentDir, presetInfoDTO);
            DebugLog.debug(TAG, String.format("Old format validation %s", (valid) ? "successful" : "failed"));
            if (valid) {
                // A successful old-format check is recorded as downloaded with the preset's
                // version. The result of that database write becomes the return value, so a failed
                // write reports the preset as not downloaded.
                return updatePresetState(presetInfoDTO.getId(), true, presetInfoDTO.getVersion());
            }

            return valid;
        } else {
            DebugLog.debug(TAG, String.format("Settings for preset with id=%s is '%s'", presetInfoDTO.getId(), settings.toString()));
            // Both conditions are needed. A row marked downloaded for version 2 does not validate
            // a preset whose info says version 3.
            if (settings.isDownloaded() && settings.getVersion() == presetInfoDTO.getVersion()) {
                DebugLog.debug(TAG, "Check if all files available");
                // Every sample file must have a name, resolve inside the preset folder and exist.
                // The first failure ends the check.
                for (SampleInfoDTO sampleInfoDTO : presetInfoDTO.getFiles().values()) {
                    String fName = sampleInfoDTO.getFilename();
                    DebugLog.debug(TAG, String.format("Validate file '%s'", fName));
                    if (TextUtils.isEmpty(fName)) {
                        DebugLog.debug(TAG, "File name empty mark as failed");
                        return false;
                    }
                    if (!isInsideDir(parentDir, fName)) {
                        DebugLog.debug(TAG, "File name points outside of preset folder, mark as failed");
                        return false;
                    }

                    File file = new File(parentDir, fName);
                    if (!file.exists()) {
                        DebugLog.debug(TAG, "File not available, mark as failed");
                        // The row is rewritten as not downloaded, with version 1. Later calls then
                        // fail at the version/downloaded test without scanning files again.
                        updatePresetState(presetInfoDTO.getId(), false, 1);
                        return false;
                    } else {
                        DebugLog.debug(TAG, "File exist");
                    }
                }

                DebugLog.debug(TAG, String.format("All looks ok for preset with id=%s, mark as success", presetInfoDTO.getId()));
                return true;
            } else {
                DebugLog.debug(TAG, "In settings preset marked as not downloaded or with incompatible version, mark as failed");
            }
        }

        return false;
    }

    /**
     * Checks files for presets that have no settings row, converting "dpm_" files to WAV along the
     * way. If the preset lists no files, the loop never runs, so the version file is not read and
     * the result is true.
     */
    private boolean validateOldFormat(String parentDir, PresetInfoDTO presetInfoDTO) {
        for (SampleInfoDTO sampleInfoDTO : presetInfoDTO.getFiles().values()) {
            String fName = sampleInfoDTO.getFilename();
            if (TextUtils.isEmpty(fName)) {
                return false;
            }
            // Both the plain name and its "dpm_" variant must stay inside the folder, because
            // either one may be opened or renamed below.
            if (!isInsideDir(parentDir, fName) || !isInsideDir(parentDir, String.format("dpm_%s", fName))) {
                return false;
            }

            // The version file is read again for each sample. Any mismatch with the preset info
            // fails the whole preset.
            int version = AppUtils.readIntFromFile(new File(parentDir, "version"));
            if (presetInfoDTO.getVersion() != version) {
                return false;
            }

            String dpmFile = String.format("dpm_%s", fName);
            File dpmFileF = new File(parentDir, dpmFile);

            // When the "dpm_" form exists, it is converted and renamed to the plain name, so the
            // existence check that follows can succeed on the same pass.
            if (dpmFileF.exists()) {
                convertDpmToWav(parentDir, dpmFile);
            }

            File file = new File(parentDir, sampleInfoDTO.getFilename());
            if (!file.exists()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Guards against file names that resolve outside the preset folder. Both paths are
     * canonicalized, which resolves ".." and symlinks, and then compared by prefix. Example: dir
     * "/a/b" with name "../c" gives "/a/c", which does not start with "/a/b/", so the result is
     * false.
     */
    private static boolean isInsideDir(String dir, String name) {
        if (dir == null || name == null) {
            return false;
        }
        try {
            String base = new File(dir).getCanonicalPath();
            String path = new File(dir, name).getCanonicalPath();
            // The trailing separator stops a sibling such as "/a/bc" from matching the base
            // "/a/b".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Disposes the constructor's subscription and completes both subjects. A second call skips the
     * disposal and sends completion again to subjects that are already completed.
     */
    @Override
    public void dispose() {
        if (disposables != null) {
            disposables.dispose();
        }

        disposables = null;

        presetsSubject.onComplete();
        categoriesSubject.onComplete();
    }

    @Override
    public boolean isDisposed() {
        return disposables == null;
    }


    /**
     * Starts two loads. The first remote emission is applied on an io thread, and the bundled
     * light config is parsed on the executor. Neither is awaited.
     */
    @Override
    public void loadPresets() {
        // explicit update
        remote.loadPresets()
                .take(1L)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext(presetListDTO -> updatePresets(presetListDTO))
                .subscribe();

        // The bundled config is applied only if the cache is still empty under the lock. A remote
        // list that arrived first is therefore never overwritten, while a later remote list still
        // replaces entries the light config added.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                try {
                    DebugLog.debug(TAG, "Start loading light config from internal resources");
                    inputStream = context.getResources().openRawResource(R.raw.presets_config_v12_light);

                    // Gson builds the list from the raw resource text. A parse failure or a
                    // missing resource is caught below, logged, and leaves the cache unchanged.
                    PresetListDTO presetListDTO = gson.fromJson(AppUtils.readStream(inputStream), PresetListDTO.class);
                    if (presetListDTO.getPresets() != null) {
                        DebugLog.debug(TAG, String.format("Extracting %s presets from light config", presetListDTO.getPresets().size()));
                        // The saved snapshot of the current preset is merged into the bundled
                        // list, so the selected preset resolves even if the bundled list does not
                        // include it.
                        final PresetInfoDTO current = getCurrentPresetFromPrefs();
                        if (current != null) {
                            presetListDTO.getPresets().put(current.getId(), current);
                        }

                        synchronized (presetCache) {
                            if (presetCache.isEmpty()) {
                                DebugLog.debug(TAG, String.format(Locale.US, "Looks like presets info still not availible, try to use from fast launch"));
                                applyPresetList(presetListDTO);
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugLog.error(TAG, "Can't open internal presets config: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
            }
        });
    }

    /**
     * Applies a non-null list under the cache lock that the light-config path also uses. A null
     * list is ignored.
     */
    private void updatePresets(PresetListDTO presetListDTO) throws Exception {
        synchronized (presetCache) {
            if (presetListDTO != null) {
                DebugLog.debug(TAG, String.format(Locale.US, "Presets info updated from storage"));
                applyPresetList(presetListDTO);
            }
        }
    }

    /**
     * Saves the current preset's info as JSON in the application preferences.
     * getCurrentPresetFromPrefs reads it back for lookups made before any list has loaded.
     */
    private void saveCurrentPresetConfig() {
        PresetInfoDTO cfg = getPreset(getCurrentPresetId());
        if (cfg != null) {
            DebugLog.debug(TAG, String.format(Locale.US, "Save preset info for current preset %d for future fast launch", cfg.getId()));
            final SharedPreferences prefs = DrumPadMachineApplication.getPrefs();
            prefs.edit().putString(PREFS_CURRENT_PRESET_CONFIG, gson.toJson(cfg)).apply();
        }
    }

    /**
     * AppUtils.wasOpened and AppUtils.markOpened track whether a preset id has been opened before.
     * Only the first opening marks it and sends a change broadcast.
     */
    @Override
    public void markPresetOpened(int presetId) {
        if (!AppUtils.wasOpened(context, presetId + "")) {
            // mark as opened
            AppUtils.markOpened(context, presetId + "");
            notifyPresetChanged(presetId);
        }
    }

    /**
     * The in-memory id is updated first, so the getCurrentPresetId call inside
     * saveCurrentPresetConfig returns it without reading preferences again, as long as the id is
     * not negative.
     */
    @Override
    public void selectPreset(int presetId) {
        currentPresetId = presetId;

        // The id is stored in the "prefs" file of this context. The preset snapshot, by contrast,
        // goes to the application preferences.
        final SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("cur_preset_id", "" + presetId).apply();

        saveCurrentPresetConfig();
    }

    /**
     * A negative id means the value has not been restored yet. It is read from preferences once
     * and then kept in memory.
     */
    @Override
    public int getCurrentPresetId() {
        if (currentPresetId < 0) {
            final SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            try {
                // A missing value defaults to the built-in id, and a value that does not parse
                // also falls back to it.
                currentPresetId = Integer.valueOf(prefs.getString("cur_preset_id", PresetConfig.builtInPresetId + ""));
            } catch (Exception e) {
                DebugLog.errorWithThrowable(TAG,
                        String.format("Can't restore currentPresetId, due reason: %s", e.getMessage()), e);
                currentPresetId = PresetConfig.builtInPresetId;
            }
            // The preset with PresetConfig.primaryCode is kept only if its files pass the download
            // check. Otherwise the built-in preset becomes the current one, and that choice is
            // saved.
            if (currentPresetId == PresetConfig.primaryCode) {
                if (!isPresetDownloaded(currentPresetId)) {
                    currentPresetId = PresetConfig.builtInPresetId;
                    selectPreset(currentPresetId);
                }
            }
        }
        return currentPresetId;
    }


    /**
     * Synchronized so that concurrent first calls build the kit only once.
     */
    @Override
    public synchronized SoundKit getBuiltInKit() {
        if (builtInKit == null) {
            builtInKit = DubstepClubPreset.buildPreset(PresetConfig.builtInPresetId);
        }

        return builtInKit;
    }

    /**
     * Prefers the cached entry for the built-in id, which reflects the latest list. Otherwise it
     * parses the bundled info once and keeps it in internalPreset.
     */
    public synchronized PresetInfoDTO getInternalPreset() {
        PresetInfoDTO presetInfoDTO = presetCache.get(PresetConfig.builtInPresetId);

        if (presetInfoDTO != null) {
            return presetInfoDTO;
        }

        if (internalPreset == null) {
            internalPreset = DubstepClubPreset.parsePresetInfo();
        }
        return internalPreset;
    }

    private static final String PREFS_CURRENT_PRESET_CONFIG = "prefs.current_preset_config";

    /**
     * Returns the stored snapshot, or null when it is absent, empty or unparsable. Parse errors
     * are swallowed.
     */
    public PresetInfoDTO getCurrentPresetFromPrefs() {
        final SharedPreferences prefs = DrumPadMachineApplication.getPrefs();
        String snapshot = prefs.getString(PREFS_CURRENT_PRESET_CONFIG, "");

        PresetInfoDTO cfg = null;
        if (!TextUtils.isEmpty(snapshot)) {
            try {
                DebugLog.debug(TAG, String.format("Try to extract preset info for current preset "));
                cfg = gson.fromJson(snapshot, PresetInfoDTO.class);
                // The inner try keeps a failure while logging the id from discarding an object
                // that parsed successfully.
                try {
                    DebugLog.debug(TAG, String.format(Locale.US, "Extracted preset info for current preset %d", cfg.getId()));
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        }

        return cfg;
    }

    /**
     * Built-in ids always use the cached built-in kit. Other ids need preset info, and unknown ids
     * give null.
     */
    public SoundKit getSoundPreset(int presetId) {
        if (AppUtils.isBuiltInPreset("" + presetId)) {
            return getBuiltInKit();
        }


        PresetInfoDTO presetInfo = getPreset(presetId);

        return presetInfo != null ? toSoundPreset(presetInfo) : null;
    }

    /**
     * Never returns null. Any id that yields no kit is given the built-in kit.
     */
    @Override
    public SoundKit getPresetKit(int presetId) {
        final SoundKit kit = getSoundPreset(presetId);
        return kit == null ? getBuiltInKit() : kit;
    }


    /**
     * Builds a kit from a JSON preset file in the app's private files. If the file cannot be read
     * or the JSON is invalid, an empty dev kit is returned instead.
     */
    @Override
    public SoundKit getDevPresetKit() {
        try {
            InputStream devPresetIn = context.openFileInput("dev_preset.pr");
            String developmentPreset = AppUtils.readStream(devPresetIn);
            PresetInfoDTO pib = gson.fromJson(developmentPreset, PresetInfoDTO.class);

            HashMap<Integer, SampleInfoDTO> files = pib.getFiles();
            int tempo = pib.getTempo();

            final int size = files.size();

            byte colorIndexes[] = new byte[size];
            boolean stops[] = new boolean[size];
            boolean looping[] = new boolean[size];
            int chokes[] = new int[size];
            int beatLoopDuration[] = new int[size];
            String filenames[] = new String[size];

            for (int i = 0; i < size; i++) {
                // Sample keys must run from 1 to size, so the kit index is the key minus one. A
                // missing key throws an exception that the catch below does not handle.
                SampleInfoDTO sampleInfo = files.get(i + 1);
                colorIndexes[i] = AppUtils.colorNameToIndex(sampleInfo.getColor());
                stops[i] = sampleInfo.getStopOnRelease() == 1;

                filenames[i] = sampleInfo.getFilename();
                // File names are used as written, with no base folder. If the name does not exist,
                // the same name with "dpm_" removed is tried.
                if (filenames[i] == null || !new File(filenames[i]).exists()) {
                    try {
                        filenames[i] = sampleInfo.getFilename().replace("dpm_", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A sample whose file exists in neither form is left null.
                if (filenames[i] == null || !new File(filenames[i]).exists()) {
                    filenames[i] = null;
                }
                looping[i] = sampleInfo.isLooped();
                chokes[i] = sampleInfo.getChoke();
                beatLoopDuration[i] = 125;
            }

            return new SoundKit(pib.getName(), "-1", filenames, colorIndexes, stops, looping, chokes, beatLoopDuration, tempo);
        } catch (IOException | JsonSyntaxException e) {
            // no readable dev preset, fall back to an empty one
        }

        return new SoundKit("Dev Preset", "-1", 24);
    }

    /**
     * Turns the preset's sample info into the arrays SoundKit takes, one slot per pad. Without a
     * download path, the built-in kit is returned instead.
     */
    private SoundKit toSoundPreset(PresetInfoDTO presetInfo) {
        String parentDir = AppUtils.getDownloadPath(context, presetInfo.getId() + "");

        if (parentDir == null) {
            return getBuiltInKit();
        }

        HashMap<Integer, SampleInfoDTO> files = presetInfo.getFiles();

        final int size = files.size();

        byte colorIndexes[] = new byte[size];
        boolean stops[] = new boolean[size];
        boolean looping[] = new boolean[size];
        int chokes[] = new int[size];
        int beatLoopDuration[] = new int[size];
        String filenames[] = new String[size];

        for (int i = 0; i < size; i++) {
            // As in getDevPresetKit, sample keys are expected to run from 1 to the number of
            // files.
            SampleInfoDTO sampleInfo = files.get(i + 1);
            colorIndexes[i] = AppUtils.colorNameToIndex(sampleInfo.getColor());
            stops[i] = sampleInfo.getStopOnRelease() == 1;
            looping[i] = sampleInfo.isLooped();
            chokes[i] = sampleInfo.getChoke();
            beatLoopDuration[i] = 125;

            // Names that resolve outside the folder give a null slot. The path is joined by plain
            // concatenation, unlike isInsideDir's File(dir, name), so the two paths match only
            // when parentDir ends with a separator.
            filenames[i] = isInsideDir(parentDir, sampleInfo.getFilename())
                    ? parentDir + sampleInfo.getFilename()
                    : null;
        }

        return new SoundKit(presetInfo.getName(), presetInfo.getId() + "", filenames, colorIndexes, stops, looping, chokes, beatLoopDuration, presetInfo.getTempo());
    }

    /**
     * Changes a "dpm_" sample in place into a WAV file, then renames it without the prefix. The
     * rename is attempted even when the file does not start with "DPM ".
     */
    private static void convertDpmToWav(String root, String dpmFile) {
        final File sampleFile = new File(root, dpmFile);
        if (!sampleFile.exists()) {
            return;
        }

        final String sfn = sampleFile.getAbsolutePath();
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(sfn, "rw");

            //dpm format converting
            byte[] byteBuffer = new byte[4];
            raf.read(byteBuffer);
            // Only files whose first four bytes read "DPM " get the header rewrite. The RIFF tag
            // replaces those four bytes.
            if (new String(byteBuffer, StandardCharsets.US_ASCII).equals("DPM ")) {
                //set RIFF
                raf.seek(0);
                ByteBuffer riff = ByteBuffer.wrap("RIFF".getBytes(StandardCharsets.US_ASCII));
                riff.order(ByteOrder.BIG_ENDIAN);
                raf.write(riff.array());

                // Offset 20 is where the standard WAV fmt chunk fields begin. They are written in
                // order as little-endian values: format, channels, sample rate, byte rate, block
                // align and bits per sample.
                raf.seek(20);
                ByteBuffer buf2 = ByteBuffer.allocate(2);
                buf2.order(ByteOrder.LITTLE_ENDIAN);
                ByteBuffer buf4 = ByteBuffer.allocate(4);
                buf4.order(ByteOrder.LITTLE_ENDIAN);

                //audiofmt
                buf2.asShortBuffer().put((short) 1);
                raf.write(buf2.array());

                //channels
                buf2.clear();
                buf2.asShortBuffer().put((short) 2);
                raf.write(buf2.array());

                //sample rate
                buf4.clear();
                buf4.asIntBuffer().put(44100);
                raf.write(buf4.array());

                //byte rate
                buf4.clear();
                // Byte rate is 44100 samples × 2 channels × 2 bytes = 176400.
                buf4.asIntBuffer().put(176400);
                raf.write(buf4.array());

                //blockalign
                buf2.clear();
                // Block align is 2 channels × 16 bits / 8 = 4 bytes per frame.
                buf2.asShortBuffer().put((short) 4);
                raf.write(buf2.array());

                //bitspersample
                buf2.clear();
                buf2.asShortBuffer().put((short) 16);
                raf.write(buf2.array());
            }
            // String.replace removes every "dpm_" in the absolute path, including any in the names
            // of parent folders.
            File dest = new File(sfn.replace("dpm_", ""));
            sampleFile.renameTo(dest);
        } catch (Exception e) {
            DebugLog.error(TAG, "corruptSoundFile() while loading sound file " + e.toString());
            Crashlytics.logException(e);
        } finally {
            IOUtils.closeQuietly(raf);
        }
    }

    /**
     * True only when the preset is known and its beat-school list is non-null and non-empty.
     */
    @Override
    public boolean hasBeatSchoolLessons(int id) {
        final PresetInfoDTO presetInfoDTO = getPreset(id);
        return presetInfoDTO != null && presetInfoDTO.getBeatSchool() != null && presetInfoDTO.getBeatSchool().size() > 0;
    }

    /**
     * Unknown pairs give a new record built with 0.0 that has not been saved yet.
     * saveBeatSchoolScore saves it.
     */
    @Override
    public BeatSchoolStatsDTO getBeatSchoolStats(int presetId, int lessonId) {
        final BeatSchoolStatsDTO r = database.stats().queryStats(presetId, lessonId);
        return r == null ? new BeatSchoolStatsDTO(presetId, lessonId, 0.0) : r;
    }

    /**
     * last always takes the new value, and best only rises. Example: with best 0.7, saving 0.5
     * sets last to 0.5 and leaves best at 0.7.
     */
    @Override
    public BeatSchoolStatsDTO saveBeatSchoolScore(int presetId, int lessonId, double value) {
        final BeatSchoolStatsDTO r = getBeatSchoolStats(presetId, lessonId);
        r.setLast(value);
        if (r.getBest() < value) {
            r.setBest(value);
        }

        database.stats().upsert(r);
        return r;
    }

    @Override
    public PresetInfoDTO getRandomPreset() {
        PresetInfoDTO randomDTO = null;
        try {
            ConcurrentHashMap<Integer, PresetInfoDTO> presets = getLoadedPresets();

            final double random = Math.random();
            // Math.random() is below 1, so the index falls in the range from 0 to size − 1. For an
            // empty map the index is 0, indexing fails, the error is logged, and null is returned.
            int index = (int) (random * presets.size());
            try {
                DebugLog.debug(TAG, String.format("Random index is %s", index));
                final Object[] infoDTOs = presets.values().toArray();
                randomDTO = (PresetInfoDTO) infoDTOs[index];
                DebugLog.debug(TAG, String.format("Id for random preset is %s", randomDTO.getId()));
            } catch (Exception e) {
                DebugLog.errorWithThrowable(TAG,
                        String.format("Can't find random preset due reason: %s", e.getMessage()), e);
            }
        } catch (Exception e) {
            DebugLog.errorWithThrowable(TAG,
                    String.format("Can't find random preset due reason: %s", e.getMessage()), e);
        }

        return randomDTO;
    }

    /**
     * Returns a copy of the current titles in category order.
     */
    @Override
    public List<String> getCategoryTitles() {
        final List<String> list = new ArrayList<>(categories.size());
        for (final CategoryInfoDTO dto : categories) {
            list.add(dto.getTitle());
        }

        return list;
    }

    /**
     * A copy-on-write list, so readers iterating here do not fail while applyPresetList clears and
     * refills it on another thread.
     */
    CopyOnWriteArrayList<CategoryInfoDTO> categories = new CopyOnWriteArrayList<>();

    @Override
    public Observable<List<CategoryInfoDTO>> observeCategories() {
        return categoriesSubject;
    }

    /**
     * Returns the first category whose title equals the name exactly, case included. An empty name
     * or no match gives null.
     */
    private CategoryInfoDTO findCategory(String name) {
        if (TextUtils.isEmpty(name)) return null;

        for (CategoryInfoDTO dto : categories) {
            if (name.equals(dto.getTitle())) {
                return dto;
            }
        }

        return null;
    }

    /**
     * Returns visible presets in the named category, sorted by PresetOrderComparator. An unknown
     * title gives an empty list. This may block while presets load.
     */
    @Override
    public List<PresetInfoDTO> getPresetsForCategory(String categoryTitle) {
        CategoryInfoDTO category = findCategory(categoryTitle);

        final List<PresetInfoDTO> list = new ArrayList<>();
        if (category != null) {
            for (PresetInfoDTO presetInfoDTO : getLoadedPresets().values()) {
                // Hidden presets are listed only once AppUtils reports them unlocked. Deleted
                // presets are always skipped.
                if (presetInfoDTO.isHidden() && !AppUtils.isPresetUnlockedByName(context, "" + presetInfoDTO.getId())) {
                    continue;
                }
                if (presetInfoDTO.isDELETED()) {
                    continue;
                }

                if (category.contains(presetInfoDTO)) {
                    list.add(presetInfoDTO);
                }
            }
        }

        Collections.sort(list, new PresetOrderComparator());

        return list;
    }

    @Override
    public List<PresetInfoDTO> getPresetsByTag(String searchParams) {
        final List<PresetInfoDTO> list = new ArrayList<>();
        // An empty search returns at once, without waiting for presets to load.
        if (TextUtils.isEmpty(searchParams)) {
            return list;
        }

        for (PresetInfoDTO presetInfoDTO : getLoadedPresets().values()) {
            if (presetInfoDTO.isHidden() && !AppUtils.isPresetUnlockedByName(context, "" + presetInfoDTO.getId())) {
                continue;
            }
            if (presetInfoDTO.isDELETED()) {
                continue;
            }

            final List<String> tags = presetInfoDTO.getTags();
            if (tags != null) {
                for (String name : tags) {
                    // Tags must match exactly. A preset that lists the same tag twice is added
                    // twice.
                    if (searchParams.equals(name)) {
                        list.add(presetInfoDTO);
                    }
                }
            }
        }

        Collections.sort(list, new PresetOrderComparator());

        return list;
    }

    /////////////////////////// MY MUSIC RELATED ///////////////////////////////

    @Override
    public long getPackSize(int presetId) {
        // Adds up the lengths of the direct children of the preset folder, without recursing into
        // subfolders. If the path is a plain file, its own length is returned. Any exception, such
        // as a null path or a listing that fails, gives 0.
        long lastSize = 0;
        String rootParth = AppUtils.getDownloadPath(context, presetId + "");
        try {
            File rootDir = new File(rootParth);
            if (rootDir.isDirectory()) {
                long rootSize = 0;
                for (final File f : rootDir.listFiles()) {
                    rootSize += f.length();
                }
                return rootSize;
            } else {
                return rootDir.length();
            }
        } catch (Exception e) {
            DebugLog.errorWithThrowable(TAG,
                    String.format("Can't calculate pack size for preset with id = %d, due reason: %s", presetId, e.getMessage()), e);
        }

        return lastSize;
    }

    /**
     * Moves the preset folder to the trash path built from "t" plus the id, so cancelRemoval can
     * undo the move until release() empties the trash. Returns true only when the rename succeeds.
     */
    @Override
    public boolean markForRemoval(int presetId) {
        try {
            DebugLog.debug(TAG, String.format(Locale.US, "Try to move to trash preset with id %d", presetId));
            final String srcPath = AppUtils.getDownloadPath(context, presetId + "");
            DebugLog.debug(TAG, String.format(Locale.US, "Store path for preset with id %d is %s", presetId, srcPath));
            final File src = new File(srcPath);

            if (src.exists() && src.isDirectory()) {
                DebugLog.debug(TAG, String.format(Locale.US, "Local folder for preset with id %d exists, try to move it to trash", presetId));
                final String destPath = AppUtils.getDownloadPath(context, "t" + presetId);
                DebugLog.debug(TAG, String.format(Locale.US, "Trash folder for preset with id %d is %s", presetId, destPath));
                final File dest = new File(destPath);

                // A trash folder left from an earlier removal is deleted first, so the rename
                // target is free. A failed delete is only logged.
                if (dest.exists()) {
                    DebugLog.debug(TAG, String.format(Locale.US, "Trash folder %s exist, try to delete first", destPath));
                    boolean result = com.belveren.drum.pad.machine.beat.utils.AppUtils.deleteRecursively(dest);
                    if (result) {
                        DebugLog.debug(TAG, String.format(Locale.US, "Trash folder for preset %d is succesfully deleted in path %s", presetId, destPath));
                    } else {
                        DebugLog.error(TAG, String.format(Locale.US, "Can't delete trash folder in path %s", destPath));
                    }
                }

                boolean success = src.renameTo(new File(destPath));
                if (success) {
                    DebugLog.debug(TAG,
                            String.format(Locale.US,
                                    String.format("Music files for preset with id %d was successfully moved to trash folder: %s",
                                            presetId, dest)));

                    return true;
                }
            }
        } catch (Exception e) {
            DebugLog.errorWithThrowable(TAG,
                    String.format(Locale.US, "Can't move to trash preset with id = %d, due reason: %s", presetId, e.getMessage()), e);
            Crashlytics.logException(e);
        }
        DebugLog.debug(TAG,
                String.format(Locale.US, "Somesing wrong, can't move preset with id %d into trash", presetId));

        return false;
    }

    /**
     * Restores a trashed preset folder. A folder already at the preset path is deleted first, and
     * after a successful move the preset is marked downloaded again.
     */
    @Override
    public boolean cancelRemoval(int presetId) {
        try {
            DebugLog.debug(TAG, String.format(Locale.US, "Try to move from trash preset with id %d", presetId));
            final String trashPath = AppUtils.getDownloadPath(context, "t" + presetId);
            DebugLog.debug(TAG, String.format(Locale.US, "Trash folder for preset with id %d is %s", presetId, trashPath));
            final File trash = new File(trashPath);
            if (trash.exists() && trash.isDirectory()) {
                DebugLog.debug(TAG, String.format(Locale.US, "Trash folder for preset with id %d exists, try to restore it", presetId));
                final String srcPath = AppUtils.getDownloadPath(context, "" + presetId);
                final File src = new File(srcPath);

                if (src.exists()) {
                    DebugLog.debug(TAG, String.format(Locale.US, "Sample folder %s exist, try to delete first", srcPath));
                    boolean deleted = com.belveren.drum.pad.machine.beat.utils.AppUtils.deleteRecursively(src);
                    if (deleted) {
                        DebugLog.debug(TAG, String.format(Locale.US, "Sample folder for preset %d is succesfully deleted in path %s", presetId, srcPath));
                    } else {
                        DebugLog.error(TAG, String.format(Locale.US, "Can't delete sample folder in path %s", srcPath));
                    }
                }

                boolean success = trash.renameTo(src);
                if (success) {
                    com.belveren.drum.pad.machine.beat.utils.AppUtils.deleteRecursively(trash);

                    // The version comes from the preset info. If the id is not known, the folder
                    // is restored without a database update.
                    final PresetInfoDTO pConfig = getPreset(presetId);
                    if (pConfig != null) {
                        updatePresetState(presetId, true, pConfig.getVersion());
                    }

                    DebugLog.debug(TAG,
                            String.format(Locale.US,
                                    String.format("Music files for preset with id %d was successfully restored to sample folder: %s",
                                            presetId, srcPath)));

                    return true;
                }
            } else {
                DebugLog.debug(TAG, String.format(Locale.US, "Can't find trash folder for preset with id %d, failed to restore", presetId));
            }
        } catch (Exception e) {
            DebugLog.errorWithThrowable(TAG,
                    String.format(Locale.US, "Can't move to trash preset with id = %d, due reason: %s", presetId, e.getMessage()), e);
            Crashlytics.logException(e);
        }
        DebugLog.debug(TAG,
                String.format(Locale.US, "Somesing wrong, can't restore preset with id %d from trash", presetId));

        return false;
    }

    // trash handle
    @Override
    public void release() {
        // Deletes every directory in the download root whose name starts with "t", which are the
        // folders markForRemoval creates. Then it runs auto-clean unless the preference turns it
        // off; the preference defaults to on.
        final String srcPath = AppUtils.getDownloadPath(context, "");
        final File trash = new File(srcPath);
        if (trash.exists() && trash.isDirectory()) {
            final File[] files = trash.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    if (!f.isDirectory() || !f.getName().startsWith("t")) {
                        continue;
                    }
                    final boolean deleted = com.belveren.drum.pad.machine.beat.utils.AppUtils.deleteRecursively(f);
                    if (deleted) {
                        DebugLog.debug(TAG, String.format("Deleted trash dir from path %s", f.getAbsolutePath()));
                    }
                }
            } else {
                DebugLog.debug(TAG, String.format("Samples dir is empty or permissions still not granted, skip cleaun trashes"));
            }
        }

        // Cleanup runs after the trash is emptied, so the free-space reading counts the space just
        // released.
        if (DrumPadMachineApplication.getPrefs().getBoolean("prefs_auto_clean", true)) {
            autoCleanSpace();
        }
    }

    /**
     * Picks how many recent packs to keep from the free space on the download volume. Above 1.5 GB
     * it does nothing; above 1 GB it keeps 12, above 0.7 GB it keeps 6, and otherwise 3. Example:
     * 0.9 GB keeps 6.
     */
    public void autoCleanSpace() {
        final String srcPath = AppUtils.getDownloadPath(context, "");
        final File trash = new File(srcPath);
        if (trash.exists() && trash.isDirectory()) {
            // Converts bytes to GB by dividing by 1024 three times.
            float freeSpaceG = trash.getFreeSpace() / 1024f / 1024 / 1024f;
            DebugLog.debug(TAG, String.format("Availible free space: %f GB", freeSpaceG));

            if (freeSpaceG > 1.5f) {
                DebugLog.debug(TAG, "Availible free space is more than 1.5GB skip clean up step");
                return;
            }

            if (freeSpaceG > 1f) {
                DebugLog.debug(TAG, "Availible free space is from 1GB to 1.5GB, delete all after 12 packs");
                deleteOldPacks(12, -1);
            } else if (freeSpaceG > 0.7f) {
                DebugLog.debug(TAG, "Availible free space is from 0.7GB to 1GB, delete all after 6 packs");
                deleteOldPacks(6, -1);
            } else {
                DebugLog.debug(TAG, "Free space is too low, delete all after 3 packs");
                deleteOldPacks(3, -1);
            }
        }
    }

    /**
     * Runs asynchronously on io threads and returns at once. My Music entries are sorted newest
     * first, filtered to those that may be deleted, and every entry after the first packsToKeep is
     * deleted. An after of -1 turns off the date filter.
     */
    private void deleteOldPacks(final int packsToKeep, final long after) {
        final MyMusicLoader loader = new MyMusicLoader();

        // Checks go through the application's data source instance rather than through this
        // object.
        final PresetsDataSource pds = DrumPadMachineApplication.getInstance().getPresets();

        loader.load()
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMapIterable(items -> items)
                .sorted(new Comparator<MyMusicDTO>() {
                    @Override
                    public int compare(MyMusicDTO o1, MyMusicDTO o2) {
                        return compareByDate(o1, o2);
                    }

                    // Sorts in descending date order because right's date is compared first.
                    // Example: dates 5 and 9 put 9 first. Null entries sort last.
                    public int compareByDate(MyMusicDTO left, MyMusicDTO right) {
                        if (left == null) return 1;
                        else if (right == null) return -1;
                        else {
                            long tL = right.getDate();
                            long tR = left.getDate();

                            return tL < tR ? -1 : tL == tR ? 0 : 1;
                        }
                    }
                })
                .filter(new Predicate<MyMusicDTO>() {
                    @Override
                    public boolean test(MyMusicDTO myMusicDTO) throws Exception {
                        // Filtering comes before skip, so only deletable packs count toward
                        // packsToKeep.
                        return isDeletable(after, pds, myMusicDTO);
                    }
                })
                .skip(packsToKeep)
                .doOnNext(new Consumer<MyMusicDTO>() {
                    @Override
                    public void accept(MyMusicDTO myMusicDTO) throws Exception {
                        // Deletion happens as a side effect for each item that passes the skip.
                        PresetRepository.this.deletePack(pds, myMusicDTO);
                    }
                })
                .distinctUntilChanged()
                .subscribe();
    }

    /**
     * A pack may be deleted when it is older than after (or after is negative), is not built in,
     * and passes the download check. That check may itself update the database.
     */
    private static boolean isDeletable(long after, PresetsDataSource pds, MyMusicDTO myMusicDTO) throws Exception {
        return (after < 0
                || myMusicDTO.getDate() < after)
                && !pds.isBuiltInPreset(myMusicDTO.getId())
                && pds.isPresetDownloaded(myMusicDTO.getId());
    }

    /**
     * The preset that is current at deletion time is never deleted. Errors during deletion are
     * swallowed.
     */
    private void deletePack(PresetsDataSource pds, MyMusicDTO myMusicDTO) throws Exception {
        DebugLog.verbose(TAG, String.format("Need to delete %s", myMusicDTO.getTitle()));

        try {
            if (pds.getCurrentPresetId() != myMusicDTO.getId()) {
                String rootParth = AppUtils.getDownloadPath(context, myMusicDTO.getId() + "");
                boolean result = com.belveren.drum.pad.machine.beat.utils.AppUtils.deleteRecursively(new File(rootParth));
                if (result) {
                    DebugLog.verbose(TAG, String.format("Pack %s with id %s was succesfully deleted", myMusicDTO.getTitle(), myMusicDTO.getId()));
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public Single<PresetInfoDTO> getPresetAsync(int presetId) {
        // Known presets complete at once. getPreset can block until the first list is loaded.
        PresetInfoDTO dto = getPreset(presetId);

        if (dto != null) {
            return Single.just(dto);
        }

        // A fresh Retrofit client is built for each request that misses, and its calls run on the
        // io scheduler.
        final Retrofit presetLoader = new Retrofit.Builder()
                .baseUrl("http://presets.example:3600/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build();

        final PresetConfigService service = presetLoader.create(PresetConfigService.class);
        final Single<PresetInfoDTO> v = service.getPresetInfo(presetId);
        // Only a successful fetch is cached. Errors pass to the subscriber unchanged.
        return v.doOnSuccess(new Consumer<PresetInfoDTO>() {
            @Override
            public void accept(PresetInfoDTO presetInfoDTO) throws Exception {
                PresetRepository.this.cachePreset(presetId, presetInfoDTO);
            }
        });
    }

    /**
     * Adds a preset fetched on its own to the cache and sends a list change broadcast without
     * going through applyPresetList, so the subjects do not re-emit.
     */
    private void cachePreset(int presetId, PresetInfoDTO presetInfoDTO) throws Exception {
        presetCache.put(presetId, presetInfoDTO);
        notifyPresetsChanged();

        remote.requestPresetList();
    }

    /**
     * Per-preset broadcast carrying the preset id as an extra. It is sent after a purchase and
     * after a first opening.
     */
    void notifyPresetChanged(int presetId) {
        Intent intent = new Intent("com.belveren.drum.pad.machine.beat.info_cahnged");
        intent.putExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", presetId);
        LocalBroadcastManager.getInstance(DrumPadMachineApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * List-level broadcast with no extras. It is sent when applyPresetList sees new ids and when a
     * single preset is cached.
     */
    private void notifyPresetsChanged() {
        Intent intent = new Intent("com.belveren.drum.pad.machine.beat.presets_config_changed");
        LocalBroadcastManager.getInstance(DrumPadMachineApplication.getInstance()).sendBroadcast(intent);
    }
}
