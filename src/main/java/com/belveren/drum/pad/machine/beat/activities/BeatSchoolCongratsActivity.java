/*
 * Shows the screen after a finished lesson. It names the completed preset and offers a horizontal,
 * center-snapping list of up to ten presets whose lessons have no recorded best score. start puts
 * the preset id in the intent, and both onCreate and onNewIntent pass that intent to loadPreset.
 * loadPreset shows a spinner and asks the nested view model to collect presets on a single
 * background thread. The posted list comes back through LiveData to showPresets, which either
 * builds the adapter and wires the button to open the selected preset, or turns the button into a
 * way to the library. Each list item holder highlights the selected card and, 800 ms after it is
 * selected, may ask the adapter to play its preview.
 */
package com.belveren.drum.pad.machine.beat.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.facebook.android.gms.ads.m;
import com.belveren.drum.pad.machine.beat.BaseActivity;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.MainActivityDPM;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.activities.adapters.easylisten.EasyListenAdapter;
import com.belveren.drum.pad.machine.beat.activities.adapters.easylisten.EasyListenItemHolder;
import com.belveren.drum.pad.machine.beat.activities.adapters.CenterSnapHelper;
import com.belveren.drum.pad.machine.beat.preset.PresetsDataSource;
import com.belveren.drum.pad.machine.beat.soundengine.soundmanager.PreviewSoundManager;
import com.belveren.drum.pad.machine.beat.soundengine.soundmanager.SoundPlayer;
import com.belveren.drum.pad.machine.beat.storage.dto.BeatSchoolDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.BeatSchoolStatsDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.ui.LinearSpacingItemDecoration;
import com.belveren.drum.pad.machine.beat.utils.AppUtils;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker.EventParam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BeatSchoolCongratsActivity extends BaseActivity {

    @BindView(R.id.list)
    RecyclerView mList;

    @BindView(R.id.progress)
    ProgressBar mProgress;

    @BindView(R.id.bs_btn_next)
    Button mBtnNext;

    @BindView(R.id.congratsText)
    AppCompatTextView mLabel;

    @BindView(R.id.root)
    View mRoot;

    @BindView(R.id.listLabel)
    View mListLabel;

    private CenterSnapHelper snapHelper;

    SoundPlayer soundManager = new PreviewSoundManager();

    Unbinder unbinder;

    private static final String TAG = BeatSchoolCongratsActivity.class.getSimpleName();

    /**
     * Tags skipped when collecting presets from the finished preset's own tags; with one entry
     * here, a target list of "#new" and "rock" only queries "rock".
     */
    static HashSet<String> disabledTags = new HashSet<>(2);
    static {
        disabledTags.add("#new");
    }

    /**
     * Created once on the first loadPreset call and reused for later intents, which only overwrite
     * its targets.
     */
    PresetsViewModel viewModel;

    /**
     * Records the analytics event before launching. SINGLE_TOP with REORDER_TO_FRONT brings an
     * existing instance forward, and the new preset id then arrives through onNewIntent rather
     * than onCreate.
     */
    public static void start(Context context, int presetId) {
        AnalyticsTracker.trackEventWithParams(
                "lesson_winscreen_shown",
                EventParam.of("preset_id", presetId + ""));

        Intent intent = new Intent(context, BeatSchoolCongratsActivity.class);
        intent.putExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", presetId);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reloads the screen for the new preset id; a null result, which loadPreset gives for a
        // null intent, closes the screen.
        if (loadPreset(intent) == null) finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m.loadAds(this);
        setContentView(R.layout.activity_bs_congrats);

        // Registers the shared sound player with the app settings; onDestroy removes it, so the
        // two calls must stay paired.
        DrumPadMachineApplication.getInstance().getSettings().addSoundListener(soundManager);
        unbinder = ButterKnife.bind(this);

        // On a display with a top cutout, fullscreen is cleared so content sits below the cutout;
        // the system window insets are consumed so they are not passed on further.
        ViewCompat.setOnApplyWindowInsetsListener(mRoot, (view, insets) -> {
            DisplayCutoutCompat cutout = insets.getDisplayCutout();
            if (cutout != null) {
                if (cutout.getSafeInsetTop() > 0) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }

            return insets.consumeSystemWindowInsets();
        });

        // The gap between cards is the card padding dimension minus 7 dp in pixels; if
        // bs_card_padding resolves to 20 px and 7 dp to 14 px, the gap is 6 px.
        int gap = (int) getResources().getDimension(R.dimen.bs_card_padding) - AppUtils.dpToPx(7, this);
        mList.addItemDecoration(new LinearSpacingItemDecoration(gap, 0));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        mList.setClipToPadding(true);
        mList.setLayoutManager(layoutManager);
        // The same snap helper is handed to the adapter in showPresets, and item holders scroll
        // through it.
        snapHelper = new CenterSnapHelper();
        mList.setHasFixedSize(true);
        snapHelper.attachToRecyclerView(mList);

        if (loadPreset(getIntent()) == null) finish();
    }

    /**
     * Looks up the preset by the id extra, using -2 when the extra is absent. It then resets the
     * UI to its loading state (spinner shown, list hidden, button disabled) and starts a
     * background load. The view model and its observer are created only on the first call, so
     * repeated intents add no second observer; later calls just replace the targets before
     * reloading.
     */
    PresetInfoDTO loadPreset(Intent intent) {
        PresetInfoDTO preset = null;
        if (intent != null) {
            preset = DrumPadMachineApplication.getInstance()
                    .getPresets()
                    .getPreset(intent.getIntExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", -2));

            if (viewModel == null) {
                viewModel = ViewModelProviders.of(this, new ViewModelFactory(preset.getTags())).get(PresetsViewModel.class);
                viewModel.getPresets().observe(this, this::showPresets);
            }
            viewModel.targets = preset.getTags();

            mLabel.setText(getString(R.string.beatSchoolCongratsDescription, preset.getName()));

            mProgress.setVisibility(View.VISIBLE);
            mList.setVisibility(View.GONE);
            mBtnNext.setEnabled(false);

            viewModel.loadPresets();
        }

        return preset;
    }

    /**
     * Runs on the main thread with the list posted by the view model, and ends the loading state
     * in both branches. With results, the first card is preselected and the button opens it; with
     * a null or empty list, the label is hidden and the button leads to the library.
     */
    private void showPresets(List<PresetInfoDTO> info) {
        mList.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
        mBtnNext.setEnabled(true);

        if (info != null && info.size() > 0) {
            mListLabel.setVisibility(View.VISIBLE);
            mBtnNext.setText(R.string.bs_next);
            mBtnNext.setOnClickListener(this::onNextClicked);
            // Each result gets an ItemHolder inflated from section_congrats_item; the adapter
            // shares this activity's snap helper and sound player with its holders.
            EasyListenAdapter adapter = new EasyListenAdapter<>("New",
                    info,
                    ItemHolder.class,
                    R.layout.section_congrats_item);

            adapter.setSelectable(true);
            adapter.setSelectedPosition(0);
            adapter.setSnapHelper(snapHelper);
            adapter.setSoundPlayer(soundManager);
            mList.setAdapter(adapter);
            return;
        }

        mListLabel.setVisibility(View.GONE);
        mBtnNext.setText(R.string.ok);
        mBtnNext.setOnClickListener(this::onLibraryClicked);
    }

    /**
     * Button listener used while presets are shown; it reports "next" as the analytics option.
     */
    private void onNextClicked(View view) {
        openSelectedPreset("next");
    }

    private void onLibraryClicked(View view) {
        goToLibrary();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any playing preview when the screen leaves view.
        soundManager.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shuts down the loader thread. The adapter refresh sits in a try because the list may
        // hold no adapter, and any exception there is ignored.
        viewModel.release();
        try {
            ((EasyListenAdapter) mList.getAdapter()).refresh();
        } catch (Exception ignore) {
        }
        // After unbind, the bound view fields are null, so nothing below may touch them.
        unbinder.unbind();
        DrumPadMachineApplication.getInstance().getSettings().removeSoundListener(soundManager);
        soundManager.stop();
    }

    /**
     * Bound to the go_to_lib_action view and also used as the fallback when a lesson can't be
     * opened; the reported preset id is -1 when nothing is selected.
     */
    @OnClick(R.id.go_to_lib_action)
    void goToLibrary() {
        AnalyticsTracker.trackEventWithParams(
                "lesson_winscreen_action",
                EventParam.of("option_selected", "library"),
                EventParam.of("preset_id", getSelectedPresetId() + ""));
        MainActivityDPM.launch(this);
    }

    /**
     * Opens the first lesson of the given preset.
     *
     * @param context context
     * @param source option reported to analytics
     * @param info preset to open
     * @return true if the lesson was opened
     */
    public static boolean openPreset(Context context, String source, PresetInfoDTO info, View previewIndicator) {
        AnalyticsTracker.trackEventWithParams(
                "lesson_winscreen_action",
                EventParam.of("option_selected", source),
                EventParam.of("preset_id", info.getId() + ""));

        DrumPadMachineApplication.getInstance().getPresets().stopAllSounds(info.getId());
        // Any exception from the lesson lookup or launch, such as an empty lesson list at get(0),
        // becomes false so the caller can fall back to the library.
        try {
            MainActivityDPM.launchLesson(context,
                    info.getBeatSchoolLessons().get(0).getId(),
                    info.getId());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Opens the preset at the adapter's selected position. It passes the card's pic view when the
     * card is laid out and null when the card has scrolled away. If openPreset returns false, the
     * library opens instead. Nothing happens when there is no adapter or no preset at that
     * position.
     */
    void openSelectedPreset(String source) {
        EasyListenAdapter adapter = (EasyListenAdapter) mList.getAdapter();
        if (adapter != null) {
            int position = adapter.getSelectedPosition();
            PresetInfoDTO info = adapter.getPreset(position);
            if (info != null) {
                DrumPadMachineApplication.getInstance().getPresets();
                RecyclerView.LayoutManager layoutManager = mList.getLayoutManager();
                View v = layoutManager.findViewByPosition(position);
                boolean beatSchoolPresetLaunched = BeatSchoolCongratsActivity.openPreset(
                        this,
                        source,
                        info,
                        v != null ? v.findViewById(R.id.pic) : null);
                if (!beatSchoolPresetLaunched) {
                    goToLibrary();
                }
            }
        }
    }

    /**
     * Returns the selected preset's id, or -1 when the list has no adapter or the selection maps
     * to no preset.
     */
    int getSelectedPresetId() {
        EasyListenAdapter adapter = (EasyListenAdapter) mList.getAdapter();
        int id = -1;
        if (adapter != null) {
            PresetInfoDTO info = adapter.getPreset(adapter.getSelectedPosition());
            if (info != null) return info.getId();
        }
        return id;
    }

    /**
     * Supplies the finished preset's tags to the view model constructor; any other requested class
     * yields null.
     */
    private class ViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        private List<String> tags;

        public ViewModelFactory(List<String> tags) {
            this.tags = tags;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            if (modelClass == PresetsViewModel.class) {
                return (T) new PresetsViewModel(tags);
            }

            return null;
        }
    }

    /**
     * Collects presets with unfinished lessons, first from the given tags and then from the common categories.
     */
    private class PresetsViewModel extends ViewModel {
        private final String tag = TAG + "_VM";
        /**
         * One thread runs loads one at a time, so a second loadPresets call queues behind the
         * first and each load posts its own result.
         */
        ExecutorService executor = Executors.newSingleThreadExecutor();

        MutableLiveData<List<PresetInfoDTO>> presets = new MutableLiveData<>();
        /**
         * Upper bound on the result size; the one-argument constructor sets it to 10.
         */
        int presetCount = 10;

        /**
         * Replaced by the activity before each load and read by collectPresets on the executor
         * thread.
         */
        List<String> targets;

        public PresetsViewModel(List<String> targets, int presetCount) {
            this.targets = targets;
            this.presetCount = presetCount;
        }

        public PresetsViewModel(List<String> targets) {
            this(targets, 10);
        }

        LiveData<List<PresetInfoDTO>> getPresets() {
            return presets;
        }

        /**
         * Queues a load. Exceptions from execute, such as a rejection after release has shut the
         * executor down, are ignored, and then no result is posted.
         */
        public void loadPresets() {
            try {
                executor.execute(this::publishPresets);
            } catch (Exception ignore) {
            }
        }

        private void publishPresets() {
            // postValue hands the list to observers on the main thread, since this method runs on
            // the executor.
            presets.postValue(collectPresets());
        }

        /**
         * Builds the list in three steps. First come presets from each non-disabled target tag,
         * minus completed ones. If that gives fewer than presetCount, presets are added from each
         * category except the localized "New" and "Other", stopping once the list reaches the
         * limit. Finally the list is trimmed to presetCount. Example with presetCount 10: tags
         * give 4, category A adds 3 (7), category B adds 5 (12) and the loop stops, so the first
         * 10 are returned. Duplicates across tags and categories are kept.
         */
        private List<PresetInfoDTO> collectPresets() {
            List<PresetInfoDTO> presets = new ArrayList<>(presetCount);
            DebugLog.verbose(tag, "Requesting target presets");
            if (targets != null) {
                DebugLog.verbose(tag, String.format("Targets array is not empty: %s", targets.toString()));
                for (String target : targets) {
                    if (disabledTags.contains(target)) {
                        DebugLog.verbose(tag, String.format("Tag %s is disabled, skip it", target));
                        continue;
                    }
                    presets.addAll(loadCategory(target));
                }

                DebugLog.verbose(tag, String.format("Extracting %s presets", presets.size()));
            }

            if (presets.size() < presetCount) {
                DebugLog.verbose(tag, "Extracting presets count is less tnan COUNT, try to load from common cats");
                List<String> cats = getDao().getCategoryTitles();
                String newCat = DrumPadMachineApplication.getInstance().getString(R.string.category_new);
                String otherCat = DrumPadMachineApplication.getInstance().getString(R.string.other);
                for (String cat : cats) {
                    DebugLog.verbose(tag, String.format("Loading presets from '%s' category", cat));
                    // Titles are matched against the localized "New" and "Other" strings, skipping
                    // those two categories.
                    if (!newCat.equals(cat) && !otherCat.equals(cat)) {
                        List<PresetInfoDTO> pr = removeCompleted(getDao().getPresetsForCategory(cat));
                        DebugLog.verbose(tag, String.format(Locale.US, "Extracted %d presets", pr.size()));
                        presets.addAll(pr);

                        if (presets.size() >= presetCount) {
                            DebugLog.verbose(tag, String.format(Locale.US, "Result list contain %d presets, skip loading", presets.size()));
                            break;
                        }
                    } else {
                        DebugLog.verbose(tag, String.format("Category '%s' is 'New' or 'Other', skip it", cat));
                    }
                }
            }

            if (presets.size() > presetCount) {
                DebugLog.verbose(tag, String.format(Locale.US,
                                "Result list contain %d presets, trim to target count = %d",
                                presets.size(),
                                presetCount));

                // subList returns a view backed by the full list, not a copy.
                return presets.subList(0, presetCount);
            }

            DebugLog.verbose(tag, String.format(Locale.US, "Result list contain %d presets", presets.size()));
            return presets;
        }

        /**
         * Removes in place each preset with no lessons, and each preset where any lesson has stats
         * with a best above 0, then returns the same list, which must support Iterator.remove.
         * Example: a preset whose second of three lessons has best 5 is dropped; one whose stats
         * are all null or 0 stays.
         */
        List<PresetInfoDTO> removeCompleted(List<PresetInfoDTO> presets) {
            Iterator<PresetInfoDTO> it = presets.iterator();
            while (it.hasNext()) {
                PresetInfoDTO info = it.next();
                List<BeatSchoolDTO> lessons = info.getBeatSchoolLessons();
                if (lessons == null || lessons.size() == 0) {
                    it.remove();
                    continue;
                }

                for (BeatSchoolDTO bs :
                        lessons) {
                    BeatSchoolStatsDTO dto = getDao().getBeatSchoolStats(info.getId(), bs.getId());
                    if (dto != null && dto.getBest() > 0) {
                        it.remove();
                        break;
                    }
                }
            }

            return presets;
        }

        private PresetsDataSource getDao() {
            return DrumPadMachineApplication.getInstance().getPresets();
        }

        /**
         * Presets for one target tag, with completed ones removed.
         */
        private List<PresetInfoDTO> loadCategory(String category) {
            List<PresetInfoDTO> presets = getDao().getPresetsByTag(category);
            presets = removeCompleted(presets);

            DebugLog.verbose(tag, String.format(Locale.US,
                    "Presets List for category '%s' contain %d presets without beatschools results",
                    category,
                    presets.size()));

            return presets;
        }

        /**
         * Stops the executor from accepting new loads; a load already queued or running still
         * finishes and may post to the LiveData.
         */
        public void release() {
            try {
                executor.shutdown();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Card holder that the adapter builds from its class; both bind variants record the item and
     * position so the delayed preview and the selection checks can use them.
     */
    public static class ItemHolder extends EasyListenItemHolder {
        PresetInfoDTO mInfo;
        int mPosition;

        PreviewStartRunnable delayedStart = new PreviewStartRunnable();

        public ItemHolder(View itemView, EasyListenAdapter adapter) {
            super(itemView, adapter);
        }

        @Override
        public void bindItem(PresetInfoDTO info, int position) {
            mInfo = info;
            mPosition = position;
            super.bindItem(info, position);
            // Selection styling is reapplied on every bind because holders are reused across
            // positions; on tablets, title and author are forced visible.
            applySelectionChanged(mAdapter.getSelectedPosition() == mPosition);
            if (AppUtils.isTablet()) {
                title.setVisibility(View.VISIBLE);
                author.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void bindItem(PresetInfoDTO item, int position, List<Object> payloads) {
            mInfo = item;
            mPosition = position;

            super.bindItem(item, position, payloads);
            // Tapping an unselected card only selects it and scrolls it to the center. Tapping the
            // selected card opens its lesson and reports "recommended".
            root.setOnClickListener(view -> {
                if (position != mAdapter.getSelectedPosition()) {
                    moveToPosition(position);
                    return;
                }

                BeatSchoolCongratsActivity.openPreset(previewIndicator.getContext(), "recommended", item, pic);
            });

            // The listener already on the preview indicator is captured and wrapped, so the card
            // is selected first and the original action still runs.
            View.OnClickListener onClick = previewIndicator.getOnClickListener();
            previewIndicator.setOnClickListener(v -> {
                moveToPosition(position);
                if (onClick != null) onClick.onClick(v);
            });

            applySelectionChanged(mAdapter.getSelectedPosition() == mPosition);
            if (AppUtils.isTablet()) {
                title.setVisibility(View.VISIBLE);
                author.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Updates the adapter's selection and scrolls through the shared snap helper so the card
         * lands centered.
         */
        void moveToPosition(int position) {
            EasyListenAdapter adapter = (EasyListenAdapter) mAdapter;
            adapter.setSelectedPosition(position);
            adapter.getSnapHelper().scrollToPosition(position);
        }

        @Override
        protected void applySoundEffects(PresetInfoDTO item) {
            SoundPlayer soundManager = ((EasyListenAdapter) mAdapter).getSoundPlayer();
            PreviewSoundManager.PreviewInfo source = (PreviewSoundManager.PreviewInfo) soundManager.getSource();
            if (source != null && source.Info.getId() == item.getId()) {
                soundManager.isPlaying();
                soundManager.isPaused();
            }

            super.applySoundEffects(item);

            // Resets scale to 1 after the base effects, keeping cards at normal size.
            root.setScaleX(1f);
            root.setScaleY(1f);
        }

        @Override
        protected void applySelectionChanged(boolean selected) {
            // Any pending preview from an earlier selection of this holder is cancelled first, so
            // fast swipes only start a preview for a card that stays selected for 800 ms.
            mAdapter.getRecyclerView().getHandler().removeCallbacks(delayedStart);
            if (selected) {
                root.setBackgroundResource(R.drawable.bg_congrats_item);
                delayedStart.preset = mInfo;

                mAdapter.getRecyclerView().getHandler().postDelayed(delayedStart, 800);
            } else {
                root.setBackground(null);
            }
        }

        /**
         * Posted to the RecyclerView's handler; it uses the preset stored when it was scheduled
         * and the holder's position when it runs.
         */
        class PreviewStartRunnable implements Runnable {
            public PresetInfoDTO preset;

            @Override
            public void run() {
                if (mAdapter instanceof EasyListenAdapter) {
                    EasyListenAdapter adapter = (EasyListenAdapter) mAdapter;
                    SoundPlayer player = adapter.getSoundPlayer();
                    if (player != null && player.isPlaying()) {
                        adapter.playPreview(mPosition, preset);
                    }
                }
            }
        }
    }
}
