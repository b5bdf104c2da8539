/*
 * Shows the user's preset packs and, when the layout has a records list, their six newest
 * recordings. Each appears in its own RecyclerView, fed by a LiveData from a view model.
 * onCreateView picks a linear or grid layout depending on whether the records list exists,
 * subscribes to both view models and starts their loads. onResume reloads them and onDestroyView
 * disposes them. Removing a pack runs from onContextItemSelected through removePreset and
 * scheduleRemoval to a five-second Timer, while a snackbar offers undo through undoRemove and
 * finishRemoval. The removeTimer field is shared by these steps, so only one pending release
 * exists at a time.
 */
package com.belveren.drum.pad.machine.beat.activities.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belveren.drum.pad.machine.beat.DownloadingPresetPopup;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.MainActivityDPM;
import com.belveren.drum.pad.machine.beat.PadsActivity;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.activities.a.MyMusicViewModel;
import com.belveren.drum.pad.machine.beat.activities.a.MyMusicViewModelFactory;
import com.belveren.drum.pad.machine.beat.activities.a.RecordsViewModel;
import com.belveren.drum.pad.machine.beat.activities.a.RecordsViewModelFactory;
import com.belveren.drum.pad.machine.beat.preset.PresetsDataSource;
import com.belveren.drum.pad.machine.beat.storage.dto.MyMusicDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.RecordInfoDTO;
import com.belveren.drum.pad.machine.beat.analytics.TaskRunner;
import com.belveren.drum.pad.machine.beat.ui.GridSpacingItemDecoration;
import com.belveren.drum.pad.machine.beat.ui.LinearSpacingItemDecoration;
import com.belveren.drum.pad.machine.beat.utils.AppUtils;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyMusicFragment extends Fragment {
    /**
     * Pack list. It is a grid when recordsListView exists and a linear list otherwise, and it
     * shows a placeholder grid when empty and the second add button exists.
     */
    RecyclerView listView;
    MyMusicViewModel presetsViewModel;
    /**
     * Stays null when the layout has no records list, so every use outside onCreateView checks it
     * first.
     */
    RecordsViewModel recordsViewModel;
    View myRecordsSection;
    RecyclerView recordsListView;
    /**
     * progressView and recordsEmptyView are looked up only in the records branch of onCreateView,
     * so they stay null for layouts without a records list.
     */
    View progressView = null;
    View recordsEmptyView = null;
    View myMusicProgress = null;
    private View addRecordsView;
    /**
     * Holds the one pending commit of a marked pack removal. scheduleRemoval and finishRemoval
     * cancel and clear it before acting, so an older removal's release never fires on its own.
     */
    private Timer removeTimer;
    /**
     * Anchor view for the removal snackbar built in scheduleRemoval.
     */
    private View coordinatorLayout;
    private View addRecords2View;

    public static MyMusicFragment newInstance() {
        return new MyMusicFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The third argument is false because the fragment manager attaches the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_my_music, container, false);

        TextView header = rootView.findViewById(R.id.label);
        header.setText(R.string.tabMyMysic);
        rootView.findViewById(R.id.back_btn).setVisibility(View.INVISIBLE);

        myMusicProgress = rootView.findViewById(R.id.my_music_progress);
        if (myMusicProgress != null) {
            myMusicProgress.setVisibility(View.VISIBLE);
        }

        listView = rootView.findViewById(R.id.list);
        recordsListView = rootView.findViewById(R.id.records_list);
        addRecordsView = rootView.findViewById(R.id.add_records);
        coordinatorLayout = rootView.findViewById(R.id.myCoordinatorLayout);

        // Preset sources are cleared every time this view is created, before any list is filled.
        DrumPadMachineApplication.getInstance().getSettings().clearSources();

        if (addRecordsView != null) {
            addRecordsView.setOnClickListener(this::onAddRecordsClick);
        }

        addRecords2View = rootView.findViewById(R.id.add_records2);
        if (addRecords2View != null) {
            addRecords2View.setOnClickListener(this::onAddRecords2Click);
        }

        myRecordsSection = rootView.findViewById(R.id.my_records_section);
        // Nested scrolling is turned off so the pack list scrolls with its enclosing layout
        // instead of on its own.
        listView.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = null;
        // A missing records list selects the simpler layout. There the packs use a vertical linear
        // list, and the records view model, permission check and records views are all skipped.
        if (recordsListView == null) {
            layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

            // The padding dimension is passed for three edges with 0 for the fourth. The trailing
            // 1 is passed as given to the decoration.
            LinearSpacingItemDecoration linearSpacingItemDecoration =
                    new LinearSpacingItemDecoration(
                            (int) getResources().getDimension(R.dimen.bs_card_padding)
                            , (int) getResources().getDimension(R.dimen.bs_card_padding)
                            , (int) getResources().getDimension(R.dimen.bs_card_padding)
                            , 0
                            ,1);
            listView.addItemDecoration(linearSpacingItemDecoration);
        } else {
            // The column count comes from resources, so it can differ per screen configuration.
            // The same value drives the pack grid's spacing here and the placeholder fading in
            // applyPositionAlpha.
            int spanCount = getResources().getInteger(R.integer.library_column_span);
            GridLayoutManager localLayoutManager =
                    new GridLayoutManager(getContext(), spanCount, RecyclerView.VERTICAL, false);

            GridSpacingItemDecoration localGridSpacingItemDecoration =
                    new GridSpacingItemDecoration(
                            spanCount
                            , (int) getResources().getDimension(R.dimen.bs_card_padding)
                            , true);
            listView.addItemDecoration(localGridSpacingItemDecoration);

            recordsEmptyView = rootView.findViewById(R.id.records_empty_section);
            progressView = rootView.findViewById(R.id.progress);

            // Records always use two columns, regardless of the pack grid's span count.
            final GridLayoutManager recordsLayoutManager =
                    new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false);

            GridSpacingItemDecoration recordsGridSpacingItemDecoration =
                    new GridSpacingItemDecoration(
                            2
                            , (int) getResources().getDimension(R.dimen.bs_card_padding)
                            , false);
            recordsListView.addItemDecoration(recordsGridSpacingItemDecoration);
            recordsListView.setLayoutManager(recordsLayoutManager);
            recordsListView.setHasFixedSize(true);
            // The records view model is created only here, so it exists only when the layout has a
            // records list. The observer is tied to the view lifecycle, so it is dropped when the
            // view is destroyed.
            recordsViewModel = ViewModelProviders.of(this, new RecordsViewModelFactory()).get(RecordsViewModel.class);
            recordsViewModel
                    .getRecords()
                    .observe(getViewLifecycleOwner(), records -> {
                        showRecords(records);
                    });
            // Loading starts straight after subscribing, so the first result reaches showRecords
            // through the observer.
            recordsViewModel.loadRecords();

            // A result other than 0 (PackageManager.PERMISSION_GRANTED) means storage write access
            // is missing. The rationale dialog or a direct request follows, and a grant is handled
            // in onRequestPermissionsResult.
            int permissionState = androidx.core.app.ActivityCompat.checkSelfPermission(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permissionState != 0) {
                // When Android says a rationale should be shown, the user first sees a dialog.
                // Allow forwards to the same permission request, and Deny only closes the dialog.
                if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    AlertDialog.Builder builder;
                    // The themed builder constructor takes a style argument and is used only on
                    // Lollipop and later. Older versions use the default theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(getContext(), R.style.popup_dialog_auto);
                    } else {
                        builder = new AlertDialog.Builder(getContext());
                    }
                    builder.setTitle(R.string.attention)
                            .setMessage(R.string.permission_request_save_records)
                            .setPositiveButton(R.string.allow, (dialog, which) -> {
                                requestStoragePermission(dialog, which);
                            })
                            .setNegativeButton(R.string.deny, (dialog, which) -> {
                                dismissDialog(dialog, which);
                            }).show();
                } else {
                    // This request code must match the one checked in onRequestPermissionsResult,
                    // or a grant will not trigger a reload.
                    requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 10987);
                }
            }
            // The grid manager is stored in the shared variable so that one setLayoutManager call
            // below serves both branches.
            layoutManager = localLayoutManager;
        }
        listView.setLayoutManager(layoutManager);
        listView.setHasFixedSize(true);

        // The packs view model is created for every layout, unlike the records one, which is why
        // onResume and onDestroyView use it without a null check.
        presetsViewModel = ViewModelProviders.of(this, new MyMusicViewModelFactory()).get(MyMusicViewModel.class);
        presetsViewModel
                .getMusic()
                .observe(getViewLifecycleOwner(), presets -> {
                    showPresets(rootView, presets);
                });
        presetsViewModel.loadMusic();

        // Nested scrolling is enabled on the records section through a helper. The section's click
        // opens the extra fragment in the main activity.
        new NestedScrollingChildHelper(myRecordsSection).setNestedScrollingEnabled(true);
        myRecordsSection.setOnClickListener(this::openMainMenu);
        return rootView;
    }

    /**
     * Records the placement for both the preselected and pads keys, then opens the pads screen
     * with the current preset. It does nothing if the fragment is no longer attached to an
     * activity.
     */
    private void onAddRecordsClick(View v) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            DrumPadMachineApplication.getInstance().getSettings().putPlacement("pre_selected", "mymusic");
            DrumPadMachineApplication.getInstance().getSettings().putPlacement("pads", "mymusic");
            PadsActivity.startWithCurrentPreset(activity, null);
        }
    }

    /**
     * Same steps as onAddRecordsClick, wired to the button shown in the empty-packs state.
     */
    private void onAddRecords2Click(View v) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            DrumPadMachineApplication.getInstance().getSettings().putPlacement("pre_selected", "mymusic");
            DrumPadMachineApplication.getInstance().getSettings().putPlacement("pads", "mymusic");
            PadsActivity.startWithCurrentPreset(activity, null);
        }
    }

    /**
     * Called by the records LiveData observer. It hides the spinner, stops the previous adapter
     * and switches between the empty state and the list of up to six records, newest first.
     */
    private void showRecords(List<RecordInfoDTO> records) {
        progressView.setVisibility(View.GONE);

        if (recordsListView != null) {
            // The old adapter is stopped before it is replaced or hidden, so it does not keep
            // running after the records change.
            RecyclerView.Adapter adapter = recordsListView.getAdapter();
            if (adapter instanceof RecordsFragment.RecordsAdapter) {
                ((RecordsFragment.RecordsAdapter)adapter).stop();
            }
        }

        // With null or no records, the empty section and the first add button appear, and both the
        // list and the whole records section are hidden.
        if (records == null || records.size() == 0) {
            recordsEmptyView.setVisibility(View.VISIBLE);
            if (addRecordsView != null) {
                addRecordsView.setVisibility(View.VISIBLE);
            }
            recordsListView.setVisibility(View.GONE);
            myRecordsSection.setVisibility(View.GONE);
        } else {
            myRecordsSection.setVisibility(View.VISIBLE);
            if (addRecordsView != null) {
                addRecordsView.setVisibility(View.GONE);
            }
            recordsEmptyView.setVisibility(View.GONE);
            recordsListView.setVisibility(View.VISIBLE);

            // Only the six newest records are shown here
            Collections.sort(records, MyMusicFragment::compareByDateDesc);
            // The list was sorted newest first, so subList(0, 6) keeps the six latest. With 9
            // records, indices 0 to 5 remain and the three oldest are dropped.
            if (records.size() > 6) {
                records = records.subList(0, 6);
            }

            // The adapter is given this fragment and the list view, and onPause and
            // onContextItemSelected later read it back from the list.
            recordsListView.setAdapter(new RecordsFragment.RecordsAdapter(records, this, recordsListView));
        }
    }

    /**
     * Orders nulls after all records and later dates before earlier ones. Dates 100 and 200 give
     * res = -1, negated to 1, so the record dated 200 comes first. Equal dates give 0 and keep no
     * particular order.
     */
    private static int compareByDateDesc(RecordInfoDTO first, RecordInfoDTO second) {
        if (first == null) {
            return 1;
        } else if (second == null) {
            return -1;
        } else {
            long date1 = first.getDate();
            long date2 = second.getDate();
            int res = date1 < date2 ? -1 : date1 == date2 ? 0 : 1;
            return res * -1;
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The request code matches the one checked in onRequestPermissionsResult. The dialog and
     * button arguments are unused.
     */
    private void requestStoragePermission(DialogInterface dialog, int which) {
        requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 10987);
    }

    /**
     * Called by the packs LiveData observer with the root view captured in onCreateView, which is
     * used to toggle the empty label.
     */
    private void showPresets(View rootView, List<MyMusicDTO> presets) {
        if (myMusicProgress != null) {
            myMusicProgress.setVisibility(View.GONE);
        }

        if (presets == null || presets.size() == 0) {
            rootView.findViewById(R.id.empty_list_label).setVisibility(View.VISIBLE);

            // With no packs, a layout that has the second add button shows a faded seven-item
            // placeholder grid behind it. Without that button the list is simply hidden.
            if (addRecords2View != null) {
                addRecords2View.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                listView.setAdapter(new PlaceholderAdapter());
            } else {
                listView.setVisibility(View.GONE);
            }
        } else {
            if (addRecords2View != null) {
                addRecords2View.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
            rootView.findViewById(R.id.empty_list_label).setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(new MyMusicAdapter(presets));
        }
    }

    /**
     * Only reacts when the host is MainActivityDPM. Any other activity ignores the click.
     */
    private void openMainMenu(View v) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity instanceof MainActivityDPM) {
            MainActivityDPM mainActivityDPM = (MainActivityDPM)activity;
            mainActivityDPM.showExtraFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant is detected only when the first permission in the result is the storage one and
        // its result is 0 (PERMISSION_GRANTED). The records are then reloaded. Empty arrays, as
        // delivered when a request is interrupted, are ignored.
        if (requestCode == 10987) {
            if (permissions.length > 0 && grantResults.length > 0) {
                if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permissions[0]) && grantResults[0] == 0) {
                    if (recordsViewModel != null) {
                        recordsViewModel.loadRecords();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both lists are reloaded each time the fragment resumes, so packs or records changed on
        // other screens show up on return.
        presetsViewModel.loadMusic();

        if (recordsViewModel != null) {
            // The records spinner is shown and the list hidden until showRecords receives the new
            // data and reverses this.
            progressView.setVisibility(View.VISIBLE);
            recordsListView.setVisibility(View.GONE);
            recordsViewModel.loadRecords();
        }

        AnalyticsTracker.trackEventWithParams(
                "screen_opened",
                AnalyticsTracker.EventParam.of("placement", "mymusic")
        );

        // Tells the main activity that tab 1 is now visible. Other host activities are skipped.
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity instanceof MainActivityDPM) {
            ((MainActivityDPM)activity).onTabShown(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the records adapter when the fragment leaves the foreground. onResume replaces it
        // through a fresh load.
        if (recordsListView != null) {
            RecyclerView.Adapter adapter = recordsListView.getAdapter();
            if (adapter instanceof RecordsFragment.RecordsAdapter) {
                ((RecordsFragment.RecordsAdapter)adapter).stop();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // For the remove item, the menu item's order holds the preset id set in showContextMenu,
        // so getOrder() is used to look the preset up. An unknown id returns false, and nothing is
        // removed.
        if (itemId == R.id.menu_remove) {
            PresetsDataSource presetsDataSource = DrumPadMachineApplication.getInstance().getPresets();
            TaskRunner taskRunner = DrumPadMachineApplication.getInstance().getTaskRunner();
            PresetInfoDTO presetInfo = presetsDataSource.getPreset(item.getOrder());
            if (presetInfo == null) {
                return false;
            }
            // The removal step is handed to the task runner, and the method returns at once. The
            // result reaches the UI later through listView.post.
            taskRunner.execute(() -> removePreset(presetsDataSource, presetInfo, taskRunner));
            return true;
        } else {
            // Any other item goes first to the shared record menu handler with this fragment's
            // records adapter and view model. Only if that declines does the platform default get
            // a chance.
            if (RecordsFragment.handleRecordMenu(
                    item
                    , (RecordsFragment.RecordsAdapter)recordsListView.getAdapter()
                    , getActivity()
                    , recordsViewModel
            )) {
                return true;
            } else if (super.onContextItemSelected(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Marks the pack for removal and, only when the data source accepts, logs the deletion and
     * posts scheduleRemoval to the list view's UI thread. A refused mark leaves the list and timer
     * unchanged.
     */
    private void removePreset(PresetsDataSource presetsDataSource, PresetInfoDTO presetInfo, TaskRunner taskRunner) {
        if (presetsDataSource.markForRemoval(presetInfo.getId())) {
            AnalyticsTracker.trackEventWithParams(
                    "preset_deleted",
                    AnalyticsTracker.EventParam.of("preset_id", "" + presetInfo.getId())
            );
            listView.post(() -> {
                scheduleRemoval(presetInfo, taskRunner, presetsDataSource);
            });
        }
    }

    /**
     * Runs on the UI thread. It replaces any pending timer, reloads the list so the marked pack
     * leaves the view, shows the undo snackbar and starts a new five-second timer for the release.
     */
    private void scheduleRemoval(PresetInfoDTO presetInfo, TaskRunner taskRunner, PresetsDataSource presetsDataSource) {
        // Cancelling the earlier timer means a second removal within five seconds drops the first
        // timer's task. Only the newest timer's release then runs.
        if (removeTimer != null) {
            removeTimer.cancel();
            removeTimer.purge();
            removeTimer = null;
        }

        if (presetsViewModel != null) {
            presetsViewModel.loadMusic();
        }

        Snackbar snackbar
                = Snackbar.make(coordinatorLayout, getString(R.string.remove_pack_title, presetInfo.getName()), Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, (view) -> {
                    undoRemove(taskRunner, presetsDataSource, presetInfo, view);
                });

        // The snackbar is styled before show(), so it appears with the app's look from the start.
        AppUtils.styleSnackbar(snackbar);

        snackbar.show();

        // The removal is committed once the undo window has passed
        removeTimer = new Timer();
        removeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The release goes through the application's preset source, not the passed one. It
                // runs on the Timer's own thread after 5000 ms unless finishRemoval or another
                // scheduleRemoval cancels it first.
                DrumPadMachineApplication.getInstance().getPresets().release();
            }
        }, 5000);
    }

    /**
     * The undo action only queues finishRemoval on the task runner. The snackbar view argument is
     * not used.
     */
    private void undoRemove(TaskRunner taskRunner, PresetsDataSource presetsDataSource, PresetInfoDTO presetInfo, View view) {
        taskRunner.execute(() -> {
            finishRemoval(presetsDataSource, presetInfo);
        });
    }

    /**
     * Cancels the pending release first so it cannot run during or after the undo. The list is
     * reloaded only if the data source reports that the mark was actually cancelled.
     */
    private void finishRemoval(PresetsDataSource presetsDataSource, PresetInfoDTO presetInfo) {
        if (removeTimer != null) {
            removeTimer.cancel();
            removeTimer.purge();
            removeTimer = null;
        }

        if (presetsDataSource.cancelRemoval(presetInfo.getId())) {
            if (presetsViewModel != null) {
                presetsViewModel.loadMusic();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code with RESULT_OK reloads the records, behind the spinner. Cancelled
        // results and other codes leave the list as it is.
        if (requestCode == 2564) {
            if (resultCode == Activity.RESULT_OK) {
                progressView.setVisibility(View.VISIBLE);
                recordsListView.setVisibility(View.GONE);
                recordsViewModel.loadRecords();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Elevation is set to zero on the fragment's root view once it exists.
        ViewCompat.setElevation(getView(), 0.0F);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view models are cleaned up with the view, matching the observers bound to the view
        // lifecycle in onCreateView. The records one exists only for layouts with a records list.
        presetsViewModel.dispose();
        if (recordsViewModel != null) {
            recordsViewModel.reset();
        }
    }

    /**
     * Copies the given packs into its own list, so later changes to the caller's list do not alter
     * what is displayed. A null list yields an empty adapter.
     */
    class MyMusicAdapter extends RecyclerView.Adapter {
        private List<MyMusicDTO> items = new ArrayList<>();

        public MyMusicAdapter(List<MyMusicDTO> presets) {
            if (presets != null) {
                items.addAll(presets);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((PresetViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public PresetViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_mymusic_item, parent, false);
            return new PresetViewHolder(view);
        }

        public void bindHolder(PresetViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Binds one pack row and owns its click and removal-menu wiring. presetId keeps the bound
     * pack's id for the popup menu.
     */
    class PresetViewHolder extends RecyclerView.ViewHolder {

        ImageView picView;
        TextView labelView;
        TextView dateView;
        ImageView menuButton;
        private int presetId;

        public PresetViewHolder(View itemView) {
            super(itemView);

            picView = itemView.findViewById(R.id.pic);
            labelView = itemView.findViewById(R.id.label);
            dateView = itemView.findViewById(R.id.date);
            menuButton = itemView.findViewById(R.id.context_menu);
        }

        public void bind(MyMusicDTO info) {

            // The full preset record is looked up by the row's id. Without it the row gets no
            // picture load and no click action.
            PresetInfoDTO presetInfoDTO = DrumPadMachineApplication.getInstance().getPresets().getPreset(info.getId());
            if (presetInfoDTO != null) {
                AppUtils.loadPreset(presetInfoDTO, picView);

                itemView.setOnClickListener(view -> {
                    onPresetClick(presetInfoDTO, view);
                });
            } else {
                // The click listener is cleared explicitly because recycled holders would
                // otherwise keep the previous pack's listener.
                itemView.setOnClickListener(null);
            }
            labelView.setText(info.getTitle());
            presetId = info.getId();

            // Date and menu are hidden for packs that are not downloaded, are built in, or are
            // currently selected. These rows therefore never offer the remove action.
            if (!info.isDownloaded()
                    || DrumPadMachineApplication.getInstance().getPresets().isBuiltInPreset(presetId)
                    || presetId == DrumPadMachineApplication.getInstance().getPresets().getCurrentPresetId()) {
                dateView.setVisibility(View.INVISIBLE);
                menuButton.setVisibility(View.GONE);
            } else {
                dateView.setVisibility(View.VISIBLE);
                // Size is divided by 1024 twice. 5,242,880 gives 5.0 for the formatted string.
                dateView.setText(getString(R.string.downloaded_x_mb, info.getSize() / 1024f / 1024));
                menuButton.setVisibility(View.VISIBLE);
                menuButton.setOnClickListener(view -> {
                    showContextMenu(view);
                });
            }
        }

        /**
         * Records the placement, clears the sources, then either opens the pads for a downloaded
         * pack or shows the download popup. In the latter case it stores the id as pending, so the
         * pack can be handled once the download finishes.
         */
        private void onPresetClick(PresetInfoDTO info, View view) {
            DrumPadMachineApplication application = DrumPadMachineApplication.getInstance();
            application.getSettings().putPlacement("pre_selected", "mymusic");
            application.getSettings().clearSources();
            if (DrumPadMachineApplication.getInstance().getPresets().isPresetDownloaded(info.getId())) {
                DrumPadMachineApplication.getInstance().getSettings().putPlacement("pads", "mymusic");
                PadsActivity.start(labelView.getContext(), info.getId(), false);
            } else {
                DrumPadMachineApplication.getInstance().getSettings().putPlacement("downloads", "mymusic");
                DownloadingPresetPopup.show(MyMusicFragment.this.getActivity(), info.getId(), false, picView);
                DrumPadMachineApplication.getInstance().getSettings().setPendingPresetId(info.getId());
            }
        }

        /**
         * Builds a one-item popup themed through a context wrapper. The size text uses the same
         * divide-by-1024-twice conversion as the date line.
         */
        private void showContextMenu(View view) {
            ContextWrapper contextWrapper = new ContextWrapper(MyMusicFragment.this.getContext());
            contextWrapper.setTheme(R.style.popupMenuStyle);

            androidx.appcompat.widget.PopupMenu popupMenu = new androidx.appcompat.widget.PopupMenu(contextWrapper, menuButton);
            String menuItem
                    = MyMusicFragment.this.getString(
                            R.string.remove_pack,
                            DrumPadMachineApplication.getInstance().getPresets().getPackSize(presetId)
                                    / 1024f
                                    / 1024
                    );
            // The preset id goes in the order slot because onContextItemSelected reads it back
            // with getOrder() to find the pack to remove.
            popupMenu.getMenu().add(0, R.id.menu_remove, presetId, menuItem);
            popupMenu.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
                @Override public boolean onMenuItemClick(MenuItem item) {
                    // The click is routed through the fragment's context menu handler, so popup
                    // and context menus share one removal path.
                    return MyMusicFragment.this.onContextItemSelected(item);
                }
            });

            popupMenu.show();
        }
    }

    /**
     * Shows seven faded dummy rows using the real item layout, as a backdrop for the empty state.
     */
    class PlaceholderAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((PlaceholderViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public PlaceholderViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_mymusic_item, parent, false);
            return new PlaceholderViewHolder(view);
        }

        public void bindHolder(PlaceholderViewHolder holder, int position) {
            holder.applyPositionAlpha(position);
        }

        @Override
        public int getItemCount() {
            return 7;
        }
    }

    /**
     * Turns the real item layout into grey blocks. The picture gets a flat colour, and label and
     * date get minimum widths, background colours and top margins converted from dp.
     */
    class PlaceholderViewHolder extends RecyclerView.ViewHolder {

        ImageView picView;
        TextView labelView;
        TextView dateView;
        Drawable placeholderDrawable = new ColorDrawable(Color.parseColor("#1cffffff"));

        public PlaceholderViewHolder(View itemView) {
            super(itemView);

            picView = itemView.findViewById(R.id.pic);
            picView.setImageDrawable(placeholderDrawable);

            labelView = itemView.findViewById(R.id.label);
            labelView.setMinEms(7);
            labelView.setBackgroundColor(Color.parseColor("#6dffffff"));
            ((LinearLayout.LayoutParams)labelView.getLayoutParams()).topMargin = AppUtils.dpToPx(5, getContext());

            dateView = itemView.findViewById(R.id.date);
            dateView.setMinEms(5);
            dateView.setBackgroundColor(Color.parseColor("#6dffffff"));
            ((LinearLayout.LayoutParams)dateView.getLayoutParams()).topMargin = AppUtils.dpToPx(4, getContext());
        }

        /**
         * Alternates alpha by position parity and flips the pattern inside a band of positions.
         * With spanCount 3, position 0 is full, 1 faded, 3 full, 4 faded and 6 faded. Positions 3
         * to 6 use the flipped pattern, which gives a checkered look across rows.
         */
        public void applyPositionAlpha(int position) {
            boolean odd = position % 2 != 0;
            int spanCount = getResources().getInteger(R.integer.library_column_span);

            // The band runs from spanCount to 2 × spanCount inclusive, so with 3 columns it covers
            // positions 3 through 6.
            if (position >= spanCount && position <= 2 * spanCount) {
                picView.setAlpha(odd ? 1f : .3f);
                labelView.setAlpha(odd ? 1f : .3f);
                dateView.setAlpha(odd ? .34f : .1f);
            } else {
                picView.setAlpha(odd ? .3f : 1f);
                labelView.setAlpha(odd ? .3f : 1f);
                dateView.setAlpha(odd ? .1f : .34f);
            }
        }
    }
}
