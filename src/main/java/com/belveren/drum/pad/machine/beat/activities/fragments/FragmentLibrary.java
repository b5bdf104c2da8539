/*
 * Shows a library screen: a vertical list of categories, each row holding a horizontal,
 * center-snapped list of preset cards that play audio previews through one preview player shared
 * by every row. Categories come from a view model. The banner config, premium state, A/B group and
 * preset updates come from RxJava streams delivered on the main thread, and two local broadcasts
 * also feed in. Most handlers look up the CategoryAdapter on the list view and walk the category
 * rows that are currently built. The banner config is kept in a static field so that later
 * premium, group and resume events can rebuild the banners without loading again. Receivers,
 * subscriptions and the sound listener are set up in onCreateView and released in onDestroyView.
 */
package com.belveren.drum.pad.machine.beat.activities.fragments;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.MainActivityDPM;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.activities.a.CategoriesViewModel;
import com.belveren.drum.pad.machine.beat.activities.a.CategoriesViewModelFactory;
import com.belveren.drum.pad.machine.beat.activities.adapters.CenterSnapHelper;
import com.belveren.drum.pad.machine.beat.activities.adapters.PresetCardAdapter;
import com.belveren.drum.pad.machine.beat.activities.adapters.easylisten.EasyListenAdapter;
import com.belveren.drum.pad.machine.beat.activities.adapters.easylisten.EasyListenItemHolder;
import com.belveren.drum.pad.machine.beat.banners.BannerPagerAdapter;
import com.belveren.drum.pad.machine.beat.banners.TopBannerViewPager;
import com.belveren.drum.pad.machine.beat.soundengine.soundmanager.PreviewSoundManager;
import com.belveren.drum.pad.machine.beat.soundengine.soundmanager.SoundPlayer;
import com.belveren.drum.pad.machine.beat.storage.dto.BannerInfoDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.BannerInfoListDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.CategoryInfoDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.ui.LinearListView;
import com.belveren.drum.pad.machine.beat.ui.LinearSpacingItemDecoration;
import com.belveren.drum.pad.machine.beat.utils.AppUtils;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;
import com.rd.PageIndicatorView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FragmentLibrary extends Fragment {
    private static final String TAG = FragmentLibrary.class.getSimpleName();
    /**
     * Static, so it is shared by every instance and outlives any one view. Each setupBanners call
     * overwrites it, a null config included, and a recreated fragment can apply it in onResume
     * before its own load finishes.
     */
    private static BannerInfoListDTO cachedBannerConfig;
    /**
     * Every row's LibraryPresetAdapter gets this same instance in bindPresetList, so a preview
     * started in one row shows up in the others through getSource. It is added as a sound listener
     * in onCreateView, then removed and stopped in onDestroyView.
     */
    SoundPlayer previewPlayer = new PreviewSoundManager();
    CategoriesViewModel libraryViewModel;
    ProgressBar progressBar;
    /**
     * Has a CategoryAdapter only after bindCategories first runs, so every handler checks for a
     * null adapter: broadcasts and streams can arrive before the categories do.
     */
    LinearListView listView;
    private View rootView;
    /**
     * Reads the preset id extra (-2 when the extra is absent) and hands it to updatePresetItem.
     * Any exception from the cast or the update is swallowed, so a failed update leaves the rows
     * as they were.
     */
    private BroadcastReceiver bannerChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.debug(TAG, "Intent for banner changed received");
            int presetId = intent.getIntExtra(
                    "com.belveren.drum.pad.machine.beat.extra_preset_id", -2);

            LinearListView listView = FragmentLibrary.this.listView;
            if (listView != null && listView.getAdapter() != null) {
                try {
                    presetId = intent.getIntExtra(
                            "com.belveren.drum.pad.machine.beat.extra_preset_id", -2);

                    ((CategoryAdapter) listView.getAdapter()).updatePresetItem(presetId);
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Forces every built category row to fetch its preset list again. As with the banner receiver,
     * failures are swallowed.
     */
    private BroadcastReceiver presetsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            LinearListView listView = FragmentLibrary.this.listView;
            if (listView != null && listView.getAdapter() != null) {
                try {
                    ((CategoryAdapter) listView.getAdapter()).reloadPresetLists(true);
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Holds the four stream subscriptions made in onCreateView. onDestroyView calls clear(), which
     * disposes them but leaves the container usable, so a recreated view can add new subscriptions
     * to it.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * One runnable reused for every delayed preview switch. onItemSelectionChanged fills its
     * fields before posting it, and every post is preceded by removeCallbacks, so at most one
     * switch is ever pending.
     */
    PreviewRunnable previewRunnable = new PreviewRunnable();

    public static FragmentLibrary newInstance() {
        return new FragmentLibrary();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with removeSoundListener in onDestroyView.
        DrumPadMachineApplication.getInstance().getSettings().addSoundListener(previewPlayer);

        rootView = inflater.inflate(R.layout.fragment_library, container, false);
        listView = rootView.findViewById(android.R.id.list);
        progressBar = rootView.findViewById(R.id.progress);
        // Stays visible until bindCategories receives the first category list.
        progressBar.setVisibility(View.VISIBLE);

        final FragmentLibrary fragment = this;
        // The view model is scoped to the fragment, but the observer is tied to the view
        // lifecycle. A recreated view therefore gets one fresh observer, and emissions stop while
        // no view exists.
        libraryViewModel = ViewModelProviders.of(this, new CategoriesViewModelFactory()).get(CategoriesViewModel.class);
        libraryViewModel.getCategories().observe(getViewLifecycleOwner(), fragment::bindCategories);

        // Both receivers are registered on the application's LocalBroadcastManager and
        // unregistered at the start of onDestroyView.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(DrumPadMachineApplication.getInstance()).registerReceiver(this.bannerChangedReceiver, new IntentFilter("com.belveren.drum.pad.machine.beat.info_cahnged"));
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(DrumPadMachineApplication.getInstance()).registerReceiver(this.presetsChangedReceiver, new IntentFilter("com.belveren.drum.pad.machine.beat.presets_config_changed"));

        DebugLog.debug(TAG, "Request banner config");
        // Loads on the io scheduler and delivers on the main thread, because setupBanners touches
        // views.
        disposables.add(DrumPadMachineApplication.getInstance().getBanners().loadBanners()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(fragment::onBannerConfigLoaded));

        disposables.add(DrumPadMachineApplication.getInstance().getPurchases().observePremiumState()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(fragment::onPremiumStateChanged));

        // No subscribeOn here, so the upstream runs on the thread that subscribes. Only delivery
        // is moved to the main thread.
        disposables.add(DrumPadMachineApplication.getInstance().getSettings().observeAbTest()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(fragment::onSubscriptionGroupChanged));

        disposables.add(DrumPadMachineApplication.getInstance().getPresets().observePresets()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(fragment::onPresetsUpdated));

        DrumPadMachineApplication.getInstance().getSettings().getAbTestGroup();
        return rootView;
    }

    /**
     * Builds a new CategoryAdapter for each emission. The previous one is released first, while
     * the list still shows its rows, because releaseAdapters walks those rows and then removes
     * them.
     */
    private void bindCategories(List<CategoryInfoDTO> categories) {
        // Copied so that the ArrayAdapter works on its own list and not on the list held by the
        // observed value.
        ArrayList<CategoryInfoDTO> categoryItems = new ArrayList<>(categories);

        CategoryAdapter adapter = new CategoryAdapter(
                this.listView.getContext(),
                R.layout.section_library_item,
                categoryItems,
                listView
        );

        CategoryAdapter currentAdapter = (CategoryAdapter) listView.getAdapter();
        if (currentAdapter != null) {
            currentAdapter.releaseAdapters();
        }
        listView.setAdapter(adapter);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * A null config is passed on as well. setupBanners then caches null and hides the banner
     * container.
     */
    private void onBannerConfigLoaded(BannerInfoListDTO bannerInfoListDTO) throws Exception {
        DebugLog.debug(TAG,
                String.format("Banner's config loaded: %s", (bannerInfoListDTO == null ? "null" : bannerInfoListDTO.toString())));
        FragmentLibrary.setupBanners(rootView, bannerInfoListDTO);
    }

    /**
     * The count is only logged. The method reapplies any cached banners and redraws the visible
     * preset cards through CategoryAdapter.notifyDataSetChanged, which leaves the category rows in
     * place.
     */
    private void onPremiumStateChanged(Integer premiumCount) throws Exception {
        DebugLog.debug(TAG,
                String.format("Premium state changed to %s", premiumCount));
        if (cachedBannerConfig != null) {
            DebugLog.debug(TAG, "Banner's config exists, try to apply");
            setupBanners(rootView, cachedBannerConfig);
        } else {
            DebugLog.debug(TAG, "Banner's config missing, wait while receive");
        }
        LinearListView listView = this.listView;
        if (listView != null) {
            CategoryAdapter adapter = (CategoryAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same steps as onPremiumStateChanged, run when the A/B group emits. setupBanners reads the
     * group while it filters.
     */
    private void onSubscriptionGroupChanged(String group) throws Exception {
        DebugLog.debug(TAG,
                String.format("Subscription group changed to %s", group));
        if (cachedBannerConfig != null) {
            DebugLog.debug(TAG, "Banner's config exists, try to apply");
            setupBanners(rootView, cachedBannerConfig);
        } else {
            DebugLog.debug(TAG, "Banner's config missing, wait while receive");
        }
        LinearListView listView = this.listView;
        if (listView != null) {
            CategoryAdapter adapter = (CategoryAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A non-forced reload. Each row fetches its category's presets again from the presets store.
     */
    private void onPresetsUpdated(List<PresetInfoDTO> presetInfoDTOS) throws Exception {
        if (this.listView != null) {
            DebugLog.debug(TAG, "Preset config updated, try to load new presets");
            Adapter adapter = this.listView.getAdapter();
            if (adapter instanceof CategoryAdapter) {
                ((CategoryAdapter) adapter).reloadPresetLists(false);
            }
        }
    }

    /**
     * Increments the settings pause count. onStop decrements it, so the count stays balanced
     * across visible periods.
     */
    @Override
    public void onStart() {
        super.onStart();
        DrumPadMachineApplication.getInstance().getSettings().incrementPauseCount();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The screen-opened event is sent only for non-premium users, once per resume.
        if (!DrumPadMachineApplication.getInstance().getSettings().isPremium()) {
            AnalyticsTracker.trackEventWithParams(
                    "screen_opened",
                    AnalyticsTracker.EventParam.of("placement", "library")
            );
        }

        // Reapplies the banner config cached by this or an earlier instance. The check in
        // setupBanners keeps the current pager when banner types have not changed.
        if (cachedBannerConfig != null) {
            DebugLog.debug(TAG, "Banner's config exists, try to apply");
            setupBanners(rootView, cachedBannerConfig);
        }

        // Resyncs the selection markers on the visible cards.
        refreshPresetAdapters();
    }

    /**
     * Receivers go first so that no broadcast reaches the adapters during teardown. Then
     * subscriptions are cleared, the row adapters released, and the preview player detached and
     * stopped.
     */
    @Override
    public void onDestroyView() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(DrumPadMachineApplication.getInstance()).unregisterReceiver(this.bannerChangedReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(DrumPadMachineApplication.getInstance()).unregisterReceiver(this.presetsChangedReceiver);
        super.onDestroyView();
        libraryViewModel.clear();
        disposables.clear();

        // listView is set in onCreateView. Its adapter is still null if no categories ever
        // arrived, hence the check.
        CategoryAdapter adapter = (CategoryAdapter) listView.getAdapter();
        if (adapter != null) {
            adapter.releaseAdapters();
        }
        DrumPadMachineApplication.getInstance().getSettings().removeSoundListener(previewPlayer);
        previewPlayer.stop();
    }

    @Override
    public void onStop() {
        super.onStop();
        DrumPadMachineApplication.getInstance().getSettings().decrementPauseCount();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewCompat.setElevation(this.getView(), 0.0F);
    }

    /**
     * Does nothing until the list view holds a CategoryAdapter.
     */
    public void refreshPresetAdapters() {
        LinearListView listView = this.listView;
        if (listView != null) {
            Adapter adapter = listView.getAdapter();
            if (adapter instanceof CategoryAdapter) {
                ((CategoryAdapter) adapter).refreshVisibleHolders();
            }
        }
    }

    /**
     * Static, so it works only from the passed root view and the shared cache. The cache is
     * written before filtering, so even a config that fails to filter is stored.
     */
    static void setupBanners(View rootView, BannerInfoListDTO bannerList) {
        cachedBannerConfig = bannerList;
        DebugLog.verbose(TAG, "Try to create banners");
        // 3 is only the initial capacity. Any number of banners can be added.
        final ArrayList<BannerInfoDTO> banners = new ArrayList<>(3);

        // If filtering throws, the error is logged and the banners collected up to that point are
        // still shown.
        try {
            if (bannerList != null && bannerList.getFeedBanners() != null) {
                DebugLog.debug(TAG, String.format(Locale.US, "Banner's config contains %d records", bannerList.getFeedBanners().size()));
                for (BannerInfoDTO s : bannerList.getFeedBanners()) {
                    // Skipped: app-promo with an empty store URL or an installed app,
                    // notifications when notifications are already enabled, and every new-pack.
                    // For example, an app-promo whose app is not installed passes this check.
                    if (!(("app-promo".equals(s.getType())
                            && (TextUtils.isEmpty(s.getAppstoreURL()) || AppUtils.isAppInstalled(rootView.getContext(), s.getAppstoreURL())))
                            || ("notifications".equals(s.getType()) && AppUtils.areNotificationsEnabled())
                            || "new-pack".equals(s.getType()))) {
                        DrumPadMachineApplication.getInstance().getSettings().getAbTestGroup();
                        // Together with the check above, subscription and new-pack banners are
                        // never added. Every other type that passes the first check is kept.
                        if (!"new-pack".equals(s.getType()) && !"subscription".equals(s.getType())) {
                            String abTestGroup = DrumPadMachineApplication.getInstance().getSettings().getAbTestGroup();
                            if (!"ab_test_subscription_inside".equals(abTestGroup) && !"ab_test_subscription_no".equals(abTestGroup)
                                    || !"subscription".equals(s.getType())) {
                                banners.add(s);
                            }
                        }
                    }
                }

                DebugLog.debug(TAG, String.format(Locale.US, "Filter complite, %d banners to show", banners.size()));
            }
        } catch (Exception e) {
            DebugLog.error(TAG, "Can't work with banner's config: " + e.getMessage());
            e.printStackTrace();
        }

        View bannerContainer = rootView.findViewById(R.id.feed_banners);
        PageIndicatorView indicatorView = rootView.findViewById(R.id.view_pager_indicator);
        // The page indicator shows only with two or more banners. INVISIBLE keeps its layout
        // space.
        indicatorView.setVisibility(banners.size() > 1 ? View.VISIBLE : View.INVISIBLE);

        if (banners.size() != 0) {
            DebugLog.debug(TAG, String.format(Locale.US, "Init scroller with %d banners", banners.size()));
            TopBannerViewPager bannerViewPager = rootView.findViewById(R.id.banner_view_pager);
            androidx.viewpager.widget.PagerAdapter bannersAdapter = bannerViewPager.getAdapter();
            bannerContainer.setVisibility(View.VISIBLE);

            // The current pager adapter is kept only when it has the same count and the same types
            // in the same order. Example: existing [app-promo, notifications] with new [app-promo,
            // notifications] is kept, while new [notifications, app-promo] fails at index 0 and is
            // rebuilt. Only types are compared, so a changed banner of the same type keeps the old
            // pages.
            boolean needRecreate = true;
            if (bannersAdapter instanceof BannerPagerAdapter) {
                DebugLog.debug(TAG, "BannerViewPager contains data, check if it is relevant to new config");
                if (bannersAdapter.getCount() == banners.size()) {
                    needRecreate = false;
                    for (int i = 0; i < banners.size(); i++) {
                        if (!TextUtils.equals(banners.get(i).getType(), ((BannerPagerAdapter) bannersAdapter).getBanner(i).getType())) {
                            needRecreate = true;
                            DebugLog.debug(TAG, "New banners in not consistent to existing data in BannerViewPager, need reload it");
                            break;
                        }
                    }
                } else {
                    DebugLog.debug(TAG, String.format("BannerViewPager contains %d records, but we must display %d, need to reload pager", bannersAdapter.getCount(), banners.size()));
                }
            } else {
                DebugLog.debug(TAG, "BannerViewPager is empty, need to fill it with new data");
            }
            if (needRecreate) {
                DebugLog.debug(TAG, "Setting new data to BannerViewPager");
                // Each rebuild gets a new page transformer built from the pager's context.
                bannerViewPager.setPageTransformer(false, new BannerPageTransformer(bannerViewPager.getContext()));
                bannerViewPager.setAdapter(new BannerPagerAdapter(banners));
            } else {
                DebugLog.debug(TAG, "BannerViewPager already contain relevant data, skip recreate");
            }
        } else {
            DebugLog.debug(TAG, "Empty banners array, hide scroller");
            bannerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter for one category row. It is an inner class so that it can reach the fragment's root
     * view and its shared previewRunnable.
     */
    private class LibraryPresetAdapter extends EasyListenAdapter<LibraryItemHolder> {

        public LibraryPresetAdapter(String category, List<PresetInfoDTO> presetList, Class holderType) {
            super(category, presetList, holderType);
        }

        /**
         * Replaces the contents in place. A null list leaves the row empty.
         */
        public void setPresets(List<PresetInfoDTO> presetList) {
            this.presetList.clear();
            if (presetList != null) {
                this.presetList.addAll(presetList);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the preset from the shared player's source, whatever row started it, or null
         * when the source is not a PreviewInfo.
         */
        @Override
        protected PresetInfoDTO getCurrentPreset() {
            if (soundPlayer != null) {
                Object source = soundPlayer.getSource();
                if (source instanceof PreviewSoundManager.PreviewInfo) {
                    return ((PreviewSoundManager.PreviewInfo) source).Info;
                }
            }
            return null;
        }

        @Override
        public void playPreview(int position, PresetInfoDTO preset) {
            // Cancels any pending delayed switch, so a direct play request wins over a scheduled
            // one.
            FragmentLibrary.this.rootView.removeCallbacks(FragmentLibrary.this.previewRunnable);
            if (soundPlayer == null) {
                return;
            }

            PreviewSoundManager.PreviewInfo sourceInfo = (PreviewSoundManager.PreviewInfo) soundPlayer.getSource();

            // When the same category and preset is already playing or paused, it returns without
            // restarting. Otherwise the current preview stops before the new one starts.
            if (sourceInfo != null && (soundPlayer.isPaused() || soundPlayer.isPlaying())) {
                // Requires a non-empty category. A row with an empty category never counts as the
                // same source, so its previews always restart.
                boolean isSame = !TextUtils.isEmpty(category) && category.equals(sourceInfo.Category) && preset.getId() == sourceInfo.Info.getId();
                if (isSame) {
                    if (soundPlayer instanceof PreviewSoundManager) {
                        ((PreviewSoundManager) soundPlayer).getMediaCache();
                    }
                    return;
                }
                soundPlayer.stop();
            }
            try {
                // A preset with neither preview URL plays nothing. Any other preview has already
                // been stopped above.
                if (TextUtils.isEmpty(preset.getAudioPreview1URL()) && TextUtils.isEmpty(preset.getAudioPreview2URL())) {
                    return;
                }
                soundPlayer.play(new PreviewSoundManager.PreviewInfo(category, preset));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void notifySoundUpdate(PresetInfoDTO preset) {
            // The index is taken before super runs.
            int position = indexOfPreset(preset);
            super.notifySoundUpdate(preset);
            if (soundPlayer == null) {
                return;
            }
            Object source = soundPlayer.getSource();
            // Advances only when the player's source belongs to this row's category and the preset
            // is in this row. Example: the preview at index 2 ends, index 3 has no URLs and index
            // 4 has one, so index 4 is selected, scrolled to and played. Past the last item
            // nothing plays.
            if (source instanceof PreviewSoundManager.PreviewInfo && !TextUtils.isEmpty(category) && category.equals(((PreviewSoundManager.PreviewInfo) source).Category)) {
                if (position >= 0) {
                    // Move on to the next preset in this category that has a preview
                    while (++position < getItemCount()) {
                        PresetInfoDTO nextPreset = getPreset(position);
                        if (!TextUtils.isEmpty(nextPreset.getAudioPreview1URL()) || !TextUtils.isEmpty(nextPreset.getAudioPreview2URL())) {
                            notifyProgressUpdate(position);
                            playPreview(position, nextPreset);
                            return;
                        }
                    }
                }
            }
        }

        /**
         * Marks the card selected and scrolls to it through the row's snap helper, which
         * bindPresetList sets.
         */
        void notifyProgressUpdate(int position) {
            setSelectedPosition(position);
            getSnapHelper().scrollToPosition(position);
        }

        /**
         * While a preview is playing or paused, moving the selection to a different preset
         * schedules the switch 800 ms later. Selecting the preset already playing schedules
         * nothing, and the pending switch was removed just above.
         */
        @Override
        protected void onItemSelectionChanged(int itemSelected) {
            super.onItemSelectionChanged(itemSelected);
            SoundPlayer player = getSoundPlayer();
            FragmentLibrary.this.rootView.removeCallbacks(FragmentLibrary.this.previewRunnable);

            if (player != null && (player.isPlaying() || player.isPaused())) {
                PreviewSoundManager.PreviewInfo playingPreviewInfo = (PreviewSoundManager.PreviewInfo) player.getSource();
                PresetInfoDTO preset = getPreset(itemSelected);
                if (preset != null && playingPreviewInfo != null) {
                    if (!TextUtils.isEmpty(category) && (!category.equals(playingPreviewInfo.Category) || preset.getId() != playingPreviewInfo.Info.getId())) {
                        // Switch the preview to the newly selected preset after a short delay
                        FragmentLibrary.this.previewRunnable.presetsAdapter = this;
                        FragmentLibrary.this.previewRunnable.presetToPlay = preset;
                        FragmentLibrary.this.previewRunnable.positionToPlay = itemSelected;
                        FragmentLibrary.this.rootView.postDelayed(FragmentLibrary.this.previewRunnable, 800L);
                    }
                }
            }
        }
    }

    /**
     * Its fields are filled by onItemSelectionChanged before each post.
     */
    class PreviewRunnable implements Runnable {
        public LibraryPresetAdapter presetsAdapter;
        public PresetInfoDTO presetToPlay;
        public int positionToPlay;

        PreviewRunnable() {
        }

        @Override
        public void run() {
            // Plays only if the player is still playing when the delay ends. A preview paused
            // meanwhile is left alone.
            SoundPlayer soundPlayer = presetsAdapter.getSoundPlayer();
            if (soundPlayer != null && soundPlayer.isPlaying()) {
                this.presetsAdapter.playPreview(this.positionToPlay, this.presetToPlay);
            }
        }
    }

    /**
     * Category rows for the vertical list. Each row hosts a horizontal RecyclerView. The methods
     * below walk only the rows currently built in categoryListView and skip rows without a
     * PresetCardAdapter list.
     */
    private class CategoryAdapter extends ArrayAdapter<CategoryInfoDTO> {
        LinearListView categoryListView;

        public CategoryAdapter(Context context, int resourceId, List<CategoryInfoDTO> categories, LinearListView listView) {
            super(context, resourceId, categories);
            this.categoryListView = listView;
        }

        /**
         * The title and see-all listener are set on every call. The RecyclerView gets its layout
         * manager, spacing decoration and adapter only when the row is first inflated, so
         * decorations do not stack on reuse.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean createRecycler = false;
            View result = convertView;
            if (result == null) {
                result = LayoutInflater.from(getContext()).inflate(R.layout.section_library_item, parent, false);
                createRecycler = true;
            }
            final CategoryInfoDTO item = getItem(position);

            TextView tvTitle = result.findViewById(android.R.id.text1);
            tvTitle.setText(item.getTitle());

            final CategoryAdapter self = this;
            TextView tvSeeAll = result.findViewById(R.id.see_all);
            tvSeeAll.setOnClickListener(x -> {
                self.openCategory(item, x);
            });

            RecyclerView list = result.findViewById(R.id.category_list);
            if (createRecycler) {
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
                list.addItemDecoration(new LinearSpacingItemDecoration((int) FragmentLibrary.this.getResources().getDimension(R.dimen.bs_card_padding), 0));
                list.setLayoutManager(linearLayoutManager);
                list.setClipToPadding(true);

                bindPresetList(list, item.getTitle(), null);
                list.setHasFixedSize(true);
            }
            return result;
        }

        private void openCategory(CategoryInfoDTO item, View itemView) {
            androidx.fragment.app.FragmentActivity activity = FragmentLibrary.this.getActivity();
            // Opens the category only when the host is MainActivityDPM. Other hosts ignore the
            // click.
            if (activity instanceof MainActivityDPM) {
                ((MainActivityDPM) activity).showCategoryFragment(item.getTitle());
            }
        }

        /**
         * With a null adapter it creates one with the shared preview player, selection turned on
         * and its own snap helper. With an existing adapter it swaps in a fresh preset list for
         * the category.
         */
        private void bindPresetList(RecyclerView list, String category, LibraryPresetAdapter existingAdapter) {
            if (existingAdapter == null) {
                existingAdapter = new LibraryPresetAdapter(category, DrumPadMachineApplication.getInstance().getPresets().getPresetsForCategory(category), LibraryItemHolder.class);
                existingAdapter.setSoundPlayer(previewPlayer);
                existingAdapter.setSelectable(true);

                // The snap helper is stored on the adapter for notifyProgressUpdate and attached
                // after the adapter is set on the list.
                PresetListBinder snapHelper = new PresetListBinder();
                existingAdapter.setSnapHelper(snapHelper);
                list.setAdapter(existingAdapter);
                snapHelper.attachToRecyclerView(list);
            } else {
                existingAdapter.setPresets(DrumPadMachineApplication.getInstance().getPresets().getPresetsForCategory(category));
            }
        }

        /**
         * Does not call super, so the category rows are not rebuilt. Only each built row's card
         * list redraws.
         */
        @Override
        public void notifyDataSetChanged() {
            try {
                for (int i = 0; i < categoryListView.getChildCount(); i++) {
                    View item = categoryListView.getChildAt(i);
                    RecyclerView list = item.findViewById(R.id.category_list);
                    if (list == null || !(list.getAdapter() instanceof PresetCardAdapter)) {
                        continue;
                    }
                    list.getAdapter().notifyDataSetChanged();
                }
            } catch (Exception e) {
                DebugLog.errorWithThrowable(TAG, String.format("Can't update presets list due reason: %s", e.getMessage()), e);
            }
        }

        /**
         * Only rows whose list adapter is a LibraryPresetAdapter are reloaded, each with its own
         * category.
         */
        public void reloadPresetLists(boolean force) {
            try {
                for (int i = 0; i < categoryListView.getChildCount(); i++) {
                    View item = categoryListView.getChildAt(i);
                    RecyclerView list = item.findViewById(R.id.category_list);
                    if (list == null || !(list.getAdapter() instanceof LibraryPresetAdapter)) {
                        continue;
                    }
                    bindPresetList(list, ((PresetCardAdapter) list.getAdapter()).getCategory(), (LibraryPresetAdapter) list.getAdapter());
                }
            } catch (Exception e) {
                DebugLog.errorWithThrowable(TAG, String.format("Can't update presets list due reason: %s", e.getMessage()), e);
            }
        }

        public void updatePresetItem(int presetId) {
            try {
                // The preset is marked opened before the rows are notified. Each visible row
                // holding that id is notified with the id as payload. A preset listed in several
                // categories is updated in every one of them.
                DrumPadMachineApplication.getInstance().getPresets().markPresetOpened(presetId);
                for (int i = 0; i < categoryListView.getChildCount(); i++) {
                    View item = categoryListView.getChildAt(i);
                    RecyclerView list = item.findViewById(R.id.category_list);
                    if (list == null || !(list.getAdapter() instanceof PresetCardAdapter)) {
                        continue;
                    }
                    PresetCardAdapter presetAdapter = (PresetCardAdapter) list.getAdapter();
                    for (int j = 0; j < presetAdapter.getItemCount(); j++) {
                        PresetInfoDTO item2 = presetAdapter.getPreset(j);
                        if (item2 != null) {
                            // Example: id 7 at indexes 1 and 4 of one row gives two
                            // notifyItemChanged calls with payload 7, and other rows are checked
                            // the same way.
                            if (item2.getId() == presetId) {
                                presetAdapter.notifyItemChanged(j, item2.getId());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.errorWithThrowable(TAG, String.format("Can't update presets list due reason: %s", e.getMessage()), e);
            }
        }

        /**
         * Errors here are dropped without logging.
         */
        public void refreshVisibleHolders() {
            try {
                for (int i = 0; i < categoryListView.getChildCount(); i++) {
                    View item = categoryListView.getChildAt(i);
                    RecyclerView list = item.findViewById(R.id.category_list);
                    if (list == null || !(list.getAdapter() instanceof PresetCardAdapter)) {
                        continue;
                    }
                    ((PresetCardAdapter) list.getAdapter()).syncSelectionMarkers();
                }
            } catch (Exception e) {
            }
        }

        /**
         * Calls refresh on each row's card adapter, then removes every row view so that the next
         * adapter builds its rows fresh.
         */
        public void releaseAdapters() {
            try {
                for (int i = 0; i < categoryListView.getChildCount(); i++) {
                    View item = categoryListView.getChildAt(i);
                    RecyclerView list = item.findViewById(R.id.category_list);
                    if (list == null || !(list.getAdapter() instanceof PresetCardAdapter)) {
                        continue;
                    }
                    ((PresetCardAdapter) list.getAdapter()).refresh();
                }
                categoryListView.removeAllViews();
            } catch (Exception e) {
                DebugLog.errorWithThrowable(TAG, String.format("Can't dispose adapters: %s", e.getMessage()), e);
            }
        }
    }

    /**
     * A CenterSnapHelper with nothing added. Each row gets its own instance.
     */
    private class PresetListBinder extends CenterSnapHelper {
    }

    /**
     * Shows progress and sound effects only when the shared player's source is in this holder's
     * category. The same preset in another category row is drawn inactive.
     */
    public static class LibraryItemHolder extends EasyListenItemHolder {
        PresetInfoDTO mInfo;
        int mPosition;

        public LibraryItemHolder(View itemView, LibraryPresetAdapter adapter) {
            super(itemView, adapter);
        }

        @Override
        public void bindItem(PresetInfoDTO item, int position) {
            this.mInfo = item;
            this.mPosition = position;
            super.bindItem(item, position);
        }

        @Override
        public void bindItem(PresetInfoDTO item, int position, List<Object> payloads) {
            this.mInfo = item;
            this.mPosition = position;

            super.bindItem(item, position, payloads);

            // Wraps the current click handler. It runs first, then the card is selected and
            // scrolled to using the position from this bind.
            View.OnClickListener originalHandler = previewIndicator.getOnClickListener();
            previewIndicator.setOnClickListener(x -> {
                if (originalHandler != null) {
                    originalHandler.onClick(x);
                }

                ((LibraryPresetAdapter) mAdapter).notifyProgressUpdate(position);
            });
        }

        @Override
        protected void applyProgress(PresetInfoDTO item) {
            if (isCategoryCorrect()) {
                super.applyProgress(item);
            }
        }

        @Override
        protected void applySoundEffects(PresetInfoDTO item) {
            if (isCategoryCorrect()) {
                super.applySoundEffects(item);
            } else {
                applyInactive();
            }
        }

        /**
         * No body, so selection changes make no visual change in this holder.
         */
        @Override
        protected void applySelectionChanged(boolean isSelected) {
        }

        /**
         * Returns an empty string when there is no adapter or its category is empty.
         * isCategoryCorrect then compares against a non-null value.
         */
        protected String getCategory() {
            return mAdapter != null && !TextUtils.isEmpty(mAdapter.getCategory())
                    ? mAdapter.getCategory() : "";
        }

        /**
         * Example: a holder in the Rock row with the player's source category Rock gives true.
         * With source category Jazz it gives false, so applySoundEffects draws the card inactive.
         * A null source also gives false.
         */
        protected boolean isCategoryCorrect() {
            PreviewSoundManager.PreviewInfo sourceInfo = (PreviewSoundManager.PreviewInfo) ((EasyListenAdapter) mAdapter).getSoundPlayer().getSource();
            return sourceInfo != null && getCategory().equals(sourceInfo.Category);
        }
    }

    /**
     * When a page settles at position 0, its two background layers slide from their offsets to 0
     * over 800 ms and fade in over 450 ms. At position plus or minus 1 they are reset, transparent
     * and offset. The sign of the offsets comes from the last fractional position seen.
     */
    static class BannerPageTransformer implements ViewPager.PageTransformer {
        ValueAnimator leftAnimator;
        ValueAnimator rightAnimator;
        ValueAnimator alphaAnimator;
        Context context;

        /**
         * Static, so every new transformer overwrites them for all instances.
         */
        static int smallOffset;
        static int largeOffset;

        private float direction = 1.0f;

        public BannerPageTransformer(Context context) {
            this.context = context;

            // Both offsets are negative dp values, so with direction 1 the layers start left of
            // their rest place, and with direction -1 to the right.
            smallOffset = AppUtils.dpToPx(-50, this.context);
            leftAnimator = ValueAnimator.ofInt(smallOffset, 0);
            leftAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            leftAnimator.setDuration(800);

            largeOffset = AppUtils.dpToPx(-200, this.context);
            rightAnimator = ValueAnimator.ofInt(largeOffset, 0);
            rightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            rightAnimator.setDuration(800);

            alphaAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
            alphaAnimator.setDuration(450);
        }

        @Override
        public void transformPage(View page, float position) {
            // Updated only for positions strictly between 0 and 1: 0.7 gives 1 and 0.3 gives -1.
            // The last value stays in use after the page settles.
            if (position > 0 && position < 1) {
                direction = 0.5 < position ? 1.0f : -1.0f;
            }

            View bgTopLeft = page.findViewById(R.id.banner_bg_top);
            View bgTopRight = page.findViewById(R.id.banner_bg_top1);

            // A tolerance is used because pager positions are floats that may not land exactly on
            // 0.
            if (Math.abs(position) < 0.0001f) {
                // Old listeners are removed and the animator cancelled before a new listener is
                // added, so each animator moves only the page that has just settled.
                leftAnimator.removeAllUpdateListeners();
                leftAnimator.cancel();
                leftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        bgTopLeft.setTranslationX((int) animation.getAnimatedValue() * direction);
                    }
                });
                leftAnimator.start();

                rightAnimator.removeAllUpdateListeners();
                rightAnimator.cancel();
                rightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        bgTopRight.setTranslationX((int) animation.getAnimatedValue() * direction);
                    }
                });
                rightAnimator.start();

                alphaAnimator.cancel();
                alphaAnimator.removeAllUpdateListeners();
                alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        bgTopLeft.setAlpha((float) animation.getAnimatedValue());
                        bgTopRight.setAlpha((float) animation.getAnimatedValue());
                    }
                });
                alphaAnimator.start();
            }
            // Pages one step away from the center are reset, so they start hidden and offset when
            // they next settle.
            if (Math.abs(Math.abs(position) - 1.0f) < 0.0001f) {
                bgTopLeft.setAlpha(0.0F);
                bgTopRight.setAlpha(0.0F);
                bgTopLeft.setTranslationX(smallOffset * direction);
                bgTopRight.setTranslationX(largeOffset * direction);
            }
        }
    }
}
