/*
 * Shows one category's presets as a grid of cards with audio previews. The category name comes
 * from the arguments or saved state and selects a PresetsViewModel, whose LiveData rebuilds the
 * adapter through showPresets. CategoryAdapter starts the next preview when one finishes, and a
 * local broadcast rebinds a single changed card. refreshItems resyncs selection markers on resume
 * and when the AB-test group changes. onStart and onStop adjust a shared pause counter in the
 * settings, and onDestroyView tears down what onCreateView set up.
 */
package com.belveren.drum.pad.machine.beat.activities.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.activities.adapters.PresetCardAdapter;
import com.belveren.drum.pad.machine.beat.activities.adapters.easylisten.EasyListenAdapter;
import com.belveren.drum.pad.machine.beat.activities.adapters.easylisten.EasyListenItemHolder;
import com.belveren.drum.pad.machine.beat.activities.a.PresetsViewModel;
import com.belveren.drum.pad.machine.beat.activities.a.PresetsViewModelFactory;
import com.belveren.drum.pad.machine.beat.soundengine.soundmanager.PreviewSoundManager;
import com.belveren.drum.pad.machine.beat.soundengine.soundmanager.SoundPlayer;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.ui.GridSpacingItemDecoration;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

public class FragmentCategory extends Fragment {

    public static final String TAG = FragmentCategory.class.getSimpleName();
    private static final String PARAM_NAME = "FragmentCategory.name";

    /**
     * The back-stack entry name that onBackClicked pops.
     */
    public static final String BACK_STACK_NAME = FragmentCategory.class.getSimpleName();
    private TextView label;
    private RecyclerView list;
    private SoundPlayer previewManager = new PreviewSoundManager();
    private PresetsViewModel viewModel;
    private View backButton;

    private void onBackClicked(View v) {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            // 1: pop the named entry inclusively
            activity.getSupportFragmentManager().popBackStack(BACK_STACK_NAME, 1);
        }
    }

    /**
     * Holds the AB-test subscription; clear() in onDestroyView disposes it but keeps the container
     * usable for the next view.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Any group change just resyncs markers on the current adapter.
     */
    private void onSubscriptionGroupChanged(String newGroup) throws Exception {
        Log.d(TAG, String.format("Subscription group changed to %s", newGroup));
        refreshItems();
    }

    private BroadcastReceiver infoChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts while no view or adapter exists.
            RecyclerView rv = list;
            if(rv == null || rv.getAdapter() == null) {
                return;
            }
            try {
                // Finds the first card with the broadcast id (-2 when the extra is absent) and
                // rebinds only that card, passing the id as payload. Any exception, such as the
                // adapter not being a PresetCardAdapter, is swallowed.
                int id = intent
                        .getIntExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", -2);
                PresetCardAdapter adapter = (PresetCardAdapter) rv.getAdapter();
                for(int pos = 0; pos < rv.getAdapter().getItemCount(); ++pos) {
                    if(adapter.getPreset(pos).getId() == id) {
                        //trigger rebind item on list
                        adapter.notifyItemChanged(pos, id);
                        return;
                    }
                }
            } catch (Exception e) {
                //do nothing
            }
        }
    };

    /**
     * Grid variant of the easy-listen holder: it stretches the picture, the equalizer background,
     * the root width and the picture container to fill the grid cell, and reports "category" as
     * its placement.
     */
    public static class ItemHolder extends EasyListenItemHolder {

        public ItemHolder(View view, CategoryAdapter adapter) {
            super(view, adapter);
            pic.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            pic.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            mEqualizerBG.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            mEqualizerBG.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            root.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            picContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        @Override
        protected String getPlacement() {
            return "category";
        }
    }

    private class CategoryAdapter extends EasyListenAdapter<ItemHolder> {

        public CategoryAdapter(String screenId, List<PresetInfoDTO> presets, Class<ItemHolder> itemClass) {
            super(screenId, presets, itemClass);
        }

        @Override
        protected void notifySoundUpdate(PresetInfoDTO preset) {
            // The index is looked up before the base update; -1 means the preset is not in the
            // list, so no auto-advance happens.
            int curr = indexOfPreset(preset);
            super.notifySoundUpdate(preset);
            if(curr >= 0) {
                // move on to the next preset that has a preview to play
                int pos = curr + 1;
                while(pos < getItemCount()) {
                    PresetInfoDTO next = getPreset(pos);
                    if(TextUtils.isEmpty(next.getAudioPreview1URL())
                            && TextUtils.isEmpty(next.getAudioPreview2URL())) {
                        ++pos;
                        continue;
                    }
                    playPreview(pos, next);
                    break;
                }

            }
        }
    }


    /**
     * Only the category name is stored; the presets are loaded by name later.
     */
    public static FragmentCategory newInstance(String name) {
        Bundle args = new Bundle();
        args.putString(PARAM_NAME, name);
        FragmentCategory result = new FragmentCategory();
        result.setArguments(args);
        return result;
    }

    public FragmentCategory() {
    }

    /**
     * The preview sound manager registration, the info-changed receiver and the subscription-group
     * subscription set up here are all released in onDestroyView; the manager itself in onDestroy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_category, container, false);
        this.label = (TextView) root.findViewById(R.id.label);
        DrumPadMachineApplication.getInstance().getSettings().addSoundListener(previewManager);

        backButton = root.findViewById(R.id.back_btn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(v -> onBackClicked(v));

        this.list = (RecyclerView) root.findViewById(R.id.list);
        // The spacing decoration gets the same span count, so its gaps line up with the grid
        // columns.
        int spanCount = getResources().getInteger(R.integer.library_column_span);
        GridLayoutManager layoutManager = new GridLayoutManager(inflater.getContext(), spanCount);
        list.addItemDecoration(new GridSpacingItemDecoration(spanCount,
                (int) getResources().getDimension(R.dimen.bs_card_padding), true));
        list.setLayoutManager(layoutManager);
        // Without arguments nothing loads here; onViewStateRestored can still load from the
        // restored label.
        if(getArguments() != null) {
            String categoryName = getArguments().getString(PARAM_NAME);
            label.setText(categoryName);
            loadPresets();
            AnalyticsTracker.trackEventWithParams("category_opened",
                    AnalyticsTracker.EventParam.of("category", categoryName));
        }
        LocalBroadcastManager.getInstance(DrumPadMachineApplication.getInstance()).registerReceiver(infoChangedReceiver,
                new IntentFilter("com.belveren.drum.pad.machine.beat.info_cahnged"));
        AnalyticsTracker.trackEventWithParams("screen_opened", AnalyticsTracker.EventParam.of("placement", "category"));
        // Runs before onStart, whose increment then starts from the reset value.
        DrumPadMachineApplication.getInstance().getSettings().resetPauseCount();
        // Group changes are delivered on the main thread because refreshItems touches the adapter.
        disposables.add(DrumPadMachineApplication.getInstance().getSettings().observeAbTest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> onSubscriptionGroupChanged(s)));

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the decrement in onStop.
        DrumPadMachineApplication.getInstance().getSettings().incrementPauseCount();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshItems();
    }

    @Override
    public void onStop() {
        super.onStop();
        DrumPadMachineApplication.getInstance().getSettings().decrementPauseCount();
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(DrumPadMachineApplication.getInstance()).unregisterReceiver(infoChangedReceiver);
        super.onDestroyView();
        viewModel.clear();
        disposables.clear();
        // The old adapter gets refresh() before the view goes, just as showPresets does when it
        // replaces an adapter.
        RecyclerView.Adapter adapter = list.getAdapter();
        if(adapter instanceof PresetCardAdapter) {
            ((PresetCardAdapter) adapter).refresh();
        }
        DrumPadMachineApplication.getInstance().getSettings().removeSoundListener(previewManager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released only after onDestroyView has removed it as a sound listener.
        previewManager.release();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the visible category name so that restoring state reloads the same category.
        if(label != null && !TextUtils.isEmpty(label.getText())) {
            outState.putString(PARAM_NAME, label.getText().toString());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            if(label != null) {
                if(savedInstanceState.containsKey(PARAM_NAME)) {
                    label.setText(savedInstanceState.getString(PARAM_NAME));
                }
            }
            // Reloads after a restore whether or not the name key was present, using whatever the
            // label now shows.
            loadPresets();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An elevation of 100 makes this view draw above sibling views with lower elevation.
        ViewCompat.setElevation(getView(), 100);
    }

    /**
     * Reads the name from the label, so arguments and restored state both pass through it; the
     * previous view model is cleared first.
     */
    private void loadPresets() {
        String categoryName = label.getText().toString();
        if(viewModel != null) {
            viewModel.clear();
        }

        viewModel = ViewModelProviders.of(this, new PresetsViewModelFactory(categoryName)).get(PresetsViewModel.class);
        // Observed with the view lifecycle owner, so the observer ends with the view; each
        // emission passes the captured name to the new adapter.
        viewModel.getPresets().observe(getViewLifecycleOwner(), presets -> showPresets(categoryName, presets));
    }

    /**
     * Every emission replaces the adapter: the old one is refreshed, and the new one shares
     * previewManager.
     */
    private void showPresets(final String categoryName, List<PresetInfoDTO> presets) {
        RecyclerView.Adapter adapter = list.getAdapter();
        if(adapter instanceof PresetCardAdapter) {
            ((PresetCardAdapter) adapter).refresh();
        }
        CategoryAdapter categoryAdapter = new CategoryAdapter(categoryName, presets, ItemHolder.class);
        categoryAdapter.setSoundPlayer(previewManager);
        list.setAdapter(categoryAdapter);
    }

    /**
     * Does nothing before the view exists or when the adapter is not a CategoryAdapter.
     */
    public void refreshItems() {
        if(list == null) {
            return;
        }
        RecyclerView.Adapter adapter = list.getAdapter();
        if(adapter instanceof CategoryAdapter) {
            ((CategoryAdapter) adapter).syncSelectionMarkers();
        }
    }

}
