/*
 * Shows the user's saved recordings in a list, or a two-column grid on tablets, and plays them
 * back, with seeking, inside each row. The fragment observes the record list from RecordsViewModel
 * and builds a new RecordsAdapter for each list it receives. The adapter owns one MediaPlayer, a
 * 100 ms progress timer and the currently playing record, and updates rows with partial
 * notifications. Share, rename and delete actions run from a per-row popup menu that goes back
 * through onContextItemSelected into handleRecordMenu. Storage permission is requested on first
 * view, and the list is reloaded on resume, on permission grant, after a rename and after a
 * confirmed delete.
 */
package com.belveren.drum.pad.machine.beat.activities.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.DubstepClubPreset;
import com.belveren.drum.pad.machine.beat.MainActivityDPM;
import com.belveren.drum.pad.machine.beat.PadsActivity;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.activities.a.RecordsViewModel;
import com.belveren.drum.pad.machine.beat.activities.a.RecordsViewModelFactory;
import com.belveren.drum.pad.machine.beat.storage.dto.RecordInfoDTO;
import com.belveren.drum.pad.machine.beat.ui.EqualizerProgress;
import com.belveren.drum.pad.machine.beat.ui.GridSpacingItemDecoration;
import com.belveren.drum.pad.machine.beat.ui.LinearSpacingItemDecoration;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.belveren.drum.pad.machine.beat.utils.FileNameInputFilter;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lifecycle callbacks drive loading and playback: onCreateView wires the views and starts a load,
 * onResume reloads, and onPause and showRecords stop any playback before it can outlive the
 * visible list.
 */
public class RecordsFragment extends Fragment {

    private static final String LOG_TAG = RecordsFragment.class.getSimpleName();

    public static final String TAG = RecordsFragment.class.getSimpleName();

    /**
     * These view references are assigned in onCreateView and are used by showRecords and
     * onActivityResult, so those callbacks depend on the view having been created.
     */
    private View progressView;
    private View emptyView;
    private RecyclerView recyclerView;

    /**
     * The model is assigned in onCreateView; onResume and onRequestPermissionsResult check it for
     * null because they can run before it exists, while onDestroyView calls it without a check.
     */
    RecordsViewModel viewModel;

    public static RecordsFragment newInstance() {
        return new RecordsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list's look depends on the is_tablet resource flag: a two-column grid with grid
        // spacing on tablets, otherwise one vertical column with card padding above and below each
        // item.
        View view = inflater.inflate(R.layout.fragment_my_records, container, false);

        ((TextView) view.findViewById(R.id.label)).setText(R.string.myRecords);

        ImageView backButton = view.findViewById(R.id.back_btn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this::onBackClicked);

        recyclerView = view.findViewById(R.id.list);
        LinearLayoutManager linearLayoutManager;
        // GridLayoutManager is a subclass of LinearLayoutManager, so one variable can hold either
        // layout manager.
        if (DrumPadMachineApplication.getInstance().getResources().getBoolean(R.bool.is_tablet)) {
            linearLayoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, (int) getResources().getDimension(R.dimen.bs_card_padding), false));
        } else {
            linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            int padding = (int) getResources().getDimension(R.dimen.bs_card_padding);
            recyclerView.addItemDecoration(new LinearSpacingItemDecoration(padding, padding, 0, 0, RecyclerView.VERTICAL));
        }
        // The add button stores a "pads"/"records" placement in the settings before it opens the
        // pads screen with the current preset.
        AppCompatImageView addRecordsButton = view.findViewById(R.id.add_records);
        addRecordsButton.setOnClickListener(this::onAddRecordsClicked);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        progressView = view.findViewById(R.id.progress);

        emptyView = view.findViewById(R.id.empty_section);

        // Records reach the screen only through the observer: loadRecords fills getRecords, and
        // each value that arrives goes to showRecords.
        viewModel = ViewModelProviders.of(this, new RecordsViewModelFactory()).get(RecordsViewModel.class);
        viewModel.getRecords().observe(getViewLifecycleOwner(), this::showRecords);
        viewModel.loadRecords();

        // When write access to external storage is missing, a rationale dialog is shown first if
        // the platform asks for one; otherwise the permission is requested directly.
        if (androidx.core.app.ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                com.belveren.drum.pad.machine.beat.utils.AppUtils.createPopupDialogBuilder(getContext())
                        .setTitle(R.string.attention)
                        .setMessage(R.string.permission_request_save_records)
                        .setPositiveButton(R.string.allow, this::onGrantPermission)
                        .setNegativeButton(R.string.deny, RecordsFragment::onDenyPermission)
                        .show();
            } else {
                // Request code 10987 is the same code that onRequestPermissionsResult checks
                // before it reloads.
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10987);
            }
        }

        return view;
    }

    /**
     * Popping inclusively by TAG removes this fragment's back-stack entry along with any entries
     * added above it.
     */
    private void onBackClicked(View view) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * No activity means the fragment is detached, so the click does nothing.
     */
    private void onAddRecordsClicked(View view) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            DrumPadMachineApplication.getInstance().getSettings()
                    .putPlacement("pads", "records");
            PadsActivity.startWithCurrentPreset(activity, null);
        }
    }

    /**
     * Any adapter already on the list is stopped first, so a record playing from the old list does
     * not keep sounding when the list is replaced.
     */
    private void showRecords(List<RecordInfoDTO> records) {
        progressView.setVisibility(View.GONE);
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof RecordsAdapter) {
                ((RecordsAdapter) adapter).stop();
            }
        }

        // A null or empty list shows the empty section and hides the list; the old adapter stays
        // attached but is stopped.
        if (records == null || records.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            // Sorting happens in place on the list that was delivered, newest first, before the
            // adapter copies it.
            Collections.sort(records, RecordsFragment::compareByDate);
            recyclerView.setAdapter(new RecordsAdapter(records, this, recyclerView));
        }
    }

    /**
     * Sorts newest first with null entries last. For dates 100 and 200 the plain comparison gives
     * -1, which negated becomes 1, so the record dated 200 comes first.
     */
    private static int compareByDate(RecordInfoDTO o1, RecordInfoDTO o2) {
        if (o1 == null) {
            return 1;
        } else if (o2 == null) {
            return -1;
        } else {
            long x = o1.getDate();
            long y = o2.getDate();
            // The ternary is an ascending long comparison, and the multiplication by -1 turns it
            // into descending order.
            return ((x < y) ? -1 : ((x == y) ? 0 : 1)) * -1;
        }
    }

    /**
     * Reached from the rationale dialog's allow button and uses the same request code as the
     * direct request.
     */
    private void onGrantPermission(DialogInterface dialog, int which) {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10987);
    }

    /**
     * Deny only closes the dialog, so the permission is asked for again the next time the view is
     * created.
     */
    private static void onDenyPermission(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up records written while the screen was hidden.
        if (viewModel != null) {
            viewModel.loadRecords();
        }
        // The screen-open event is sent on each resume, not only on first display, and the host is
        // notified only when it is a MainActivityDPM.
        AnalyticsTracker.trackEventWithParams("screen_opened", AnalyticsTracker.EventParam.of("placement", "myrecords"));
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivityDPM) {
            ((MainActivityDPM) activity).onTabShown(3);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops when the fragment pauses, which also releases the MediaPlayer and cancels
        // the progress timer.
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof RecordsAdapter) {
                ((RecordsAdapter) adapter).stop();
            }
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission and result are checked, which matches the single-permission
        // requests this fragment makes with code 10987.
        if (requestCode == 10987
                && permissions.length > 0
                && grantResults.length > 0
                && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (viewModel != null) {
                viewModel.loadRecords();
            }
        }
    }

    /**
     * The adapter is also the listener for its MediaPlayer. Playback state lives in playingRecord,
     * mediaPlayer, paused and prepared, and stop() resets all of them. The two control methods are
     * named the other way round from their effect: resume() pauses the player and sets paused,
     * pause() restarts it, and isPlaying() is true while playback is paused.
     */
    static class RecordsAdapter extends RecyclerView.Adapter<RecordsAdapter.RecordViewHolder> implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

        /**
         * The adapter keeps its own list, so a null list from the constructor leaves it empty, not
         * null.
         */
        private List<RecordInfoDTO> records = new ArrayList<>();

        /**
         * One bitmap cache is shared by every row's equalizer view, because each view holder
         * receives it.
         */
        private EqualizerProgress.EqualizerBitmapCache resourceHandler = new EqualizerProgress.EqualizerBitmapCache();

        /**
         * The record object that is playing now; rows compare against it with equals to decide
         * their icon and seek behaviour.
         */
        private RecordInfoDTO playingRecord = null;

        private MediaPlayer mediaPlayer;
        private Timer progressTimer;
        private Handler handler = new Handler();

        /**
         * prepared becomes true only in onPrepared; paused is true only between resume() and
         * pause() while prepared.
         */
        private boolean paused = false;
        private boolean prepared = false;

        private Fragment fragment;

        private RecyclerView recyclerView;

        /**
         * The fragment is kept so popup menu choices can be sent to its onContextItemSelected; the
         * RecyclerView is handed to holders so seeking can freeze its layout.
         */
        RecordsAdapter(List<RecordInfoDTO> records, Fragment fragment, RecyclerView recyclerView) {
            if (records != null) {
                this.records.addAll(records);
            }
            this.fragment = fragment;
            this.recyclerView = recyclerView;
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecordViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.section_myrecords_item, parent, false),
                    resourceHandler,
                    recyclerView);
        }

        @Override
        public void onBindViewHolder(RecordViewHolder holder, int position) {
            holder.bind(records.get(position), position, null);
        }

        /**
         * The payload overload lets a progress-only notification update two views instead of
         * rebinding the whole row.
         */
        @Override
        public void onBindViewHolder(RecordViewHolder holder, int position, List<Object> payloads) {
            holder.bind(records.get(position), position, payloads);
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        /**
         * Used by handleRecordMenu with a menu item's order as the position, so an index outside
         * the list throws and is caught there.
         */
        RecordInfoDTO getRecord(int position) {
            return records.get(position);
        }

        /**
         * Reaching the end of the file resets everything through stop(), which puts the row back
         * to its full duration and the play icon.
         */
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            DebugLog.debug(LOG_TAG, "MediaPlayer completed play");
            stop();
        }

        /**
         * Any playback error stops and releases the player. Returning false means the error is not
         * treated as handled by this listener.
         */
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            DebugLog.debug(LOG_TAG, String.format(Locale.US, "MediaPlayer generate error: %d, extra: %d", what, extra));
            stop();
            return false;
        }

        /**
         * Playback begins only here, once prepareAsync has finished, and prepared is set so the
         * pause and seek paths start to act.
         */
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            DebugLog.debug(LOG_TAG, "MediaPlayer prepared");
            prepared = true;
            mediaPlayer.start();
        }

        /**
         * Starts one record, replacing any current playback. Preparation runs asynchronously while
         * the row is marked playing and the progress timer already runs; until onPrepared fires,
         * the timer only reads the player's position.
         */
        public void play(RecordInfoDTO record) {
            // Calling stop() first guarantees a single MediaPlayer and timer at a time, even when
            // another record was playing.
            stop();
            try {
                playingRecord = record;

                DebugLog.debug(LOG_TAG, "Starting playing");
                paused = false;
                prepared = false;
                // A fresh player is created for each play because stop() always releases the
                // previous one.
                mediaPlayer = new MediaPlayer();
                DebugLog.debug(LOG_TAG, "Create and init MediaPlayer");
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setDataSource(playingRecord.getPath());
                DebugLog.debug(LOG_TAG, String.format("Set data source for MediaPlayer as %s", playingRecord.getPath()));

                // Exceptions from setDataSource or prepareAsync go to the catch, which stops and
                // clears the half-built state.
                mediaPlayer.prepareAsync();
                playingRecord.setPlaying(true);
                notifyDataSetChanged();

                DebugLog.debug(LOG_TAG, "Starting update timer");
                progressTimer = new Timer();
                // The timer fires right away and then every 100 ms on its own thread; each tick
                // posts the update to the handler, so row updates run on the thread that built the
                // adapter.
                progressTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(this::updateProgress);
                    }

                    private void updateProgress() {
                        // After stop() the field is null, so a tick already posted can finish
                        // without touching a released player.
                        if (mediaPlayer == null) {
                            return;
                        }
                        playingRecord.setProgress(mediaPlayer.getCurrentPosition());
                        // The row is found by equals on each tick, and the Boolean payload makes
                        // bind take its progress-only path.
                        int pos = records.indexOf(playingRecord);
                        if (pos >= 0) {
                            notifyItemChanged(pos, true);
                        }
                    }
                }, 0, 100);
            } catch (Exception e) {
                DebugLog.errorWithThrowable(LOG_TAG, String.format("Can't play record due reason: %s", e.getMessage()), e);
                stop();
            }
        }

        /**
         * Pauses the player: it acts only when prepared and not already paused, then rebinds all
         * rows so the action icon changes.
         */
        public void resume() {
            if (prepared && !paused) {
                paused = true;
                pauseMediaPlayer(mediaPlayer);
                notifyDataSetChanged();
            }
        }

        /**
         * Restarts a paused player: it acts only when prepared and paused, then rebinds rows to
         * show the pause icon again.
         */
        public void pause() {
            if (prepared && paused) {
                paused = false;
                startMediaPlayer(mediaPlayer);
                notifyDataSetChanged();
            }
        }

        /**
         * Safe to call repeatedly: each part is guarded by null checks, and all rows are redrawn
         * only when a record was playing.
         */
        void stop() {
            DebugLog.debug(LOG_TAG, "Stopping playing");
            if (progressTimer != null) {
                DebugLog.debug(LOG_TAG, "Stopping progress timer");
                progressTimer.cancel();
                progressTimer.purge();
                progressTimer = null;
            }
            paused = false;
            prepared = false;
            // stop() can throw IllegalStateException when the player never finished preparing, so
            // that error is ignored and release still runs.
            if (mediaPlayer != null) {
                DebugLog.debug(LOG_TAG, "Stopping and releasing MediaPlayer");
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    // just ignore it
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // The record's flags are cleared before the reference is dropped, so its row shows the
            // full duration again.
            if (playingRecord != null) {
                playingRecord.setPlaying(false);
                playingRecord.setProgress(0);
                playingRecord = null;
                notifyDataSetChanged();
            }
        }

        /**
         * True only while a prepared player is paused, and bind and onActionClicked read it that
         * way.
         */
        boolean isPlaying() {
            return prepared && paused;
        }

        /**
         * Errors from pausing are swallowed, so an invalid player state does not break the touch
         * handling that called it.
         */
        private void pauseMediaPlayer(MediaPlayer mp) {
            try {
                mp.pause();
            } catch (Exception e) {
                // just ignore it
            }
        }

        /**
         * The position is in milliseconds and is cast to int; seek errors, including a null
         * player, are ignored.
         */
        private void seekTo(long position) {
            try {
                mediaPlayer.seekTo((int)position);
            } catch (Exception e) {

            }
        }

        private void startMediaPlayer(MediaPlayer mp) {
            try {
                mp.start();
            } catch (Exception e) {
            }
        }

        class RecordViewHolder extends RecyclerView.ViewHolder {

            /**
             * Starts at Integer.MAX_VALUE and holds the adapter position from the last full bind;
             * the popup menu uses it as the order of each item.
             */
            int position = Integer.MAX_VALUE;

            TextView labelView;
            TextView dateView;
            TextView durationView;
            ImageView actionButton;
            EqualizerProgress equalizer;
            ImageView contextMenuButton;
            RecyclerView recyclerView;

            /**
             * The views are looked up once per holder, and the shared bitmap cache is attached to
             * the equalizer here.
             */
            RecordViewHolder(View itemView, EqualizerProgress.EqualizerBitmapCache resourceHandler, RecyclerView recyclerView) {
                super(itemView);
                labelView = itemView.findViewById(R.id.label);
                dateView = itemView.findViewById(R.id.date);
                durationView = itemView.findViewById(R.id.duration);
                equalizer = itemView.findViewById(R.id.equalizer_progress);
                equalizer.setResourceHandler(resourceHandler);
                actionButton = itemView.findViewById(R.id.action);
                contextMenuButton = itemView.findViewById(R.id.context_menu);
                this.recyclerView = recyclerView;
            }

            /**
             * Any payload whose first element is a Boolean updates only progress and the elapsed
             * time. Every other bind sets all texts, icons, the seek listener and click handlers.
             */
            void bind(RecordInfoDTO record, int position, List<Object> payloads) {
                // On the partial path the click handlers and seek listener from the last full bind
                // are kept.
                if (payloads != null && payloads.size() > 0 && payloads.get(0) instanceof Boolean) {
                    equalizer.setProgress(record.getProgress());
                    durationView.setText(formatDuration(record.getProgress()));
                } else {
                    labelView.setText(record.getName());
                    dateView.setText(DateUtils.formatDateTime(itemView.getContext(), record.getDate(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
                    // A playing row shows its elapsed time and any other row its total duration,
                    // both formatted by formatDuration.
                    durationView.setText(formatDuration(record.isPlaying() ? record.getProgress() : record.getDuration()));
                    this.position = position;
                    // The pause icon appears only for the record marked playing while the player
                    // is not paused; a paused or idle row shows the play icon.
                    actionButton.setImageResource(record.isPlaying() && !isPlaying() ? R.drawable.ic_button_pause : R.drawable.ic_button_play);
                    equalizer.setMax(record.getDuration());
                    equalizer.setProgress(record.getProgress());
                    // Only the active record, playing or paused, gets a seek listener; other rows
                    // clear it so dragging their equalizer does nothing.
                    if (record.isPlaying() || (isPlaying() && record.equals(playingRecord))) {
                        equalizer.setRemoteListener(new EqualizerProgress.EqualizerListener() {
                            /**
                             * Called when listening the seeking events
                             */
                            @Override
                            public void onPress(float progress) {
                                DebugLog.debug(LOG_TAG, String.format("Seek started to: %f", progress));
                                // Freezing the layout keeps the list from scrolling while the
                                // finger drags the equalizer.
                                recyclerView.setLayoutFrozen(true);
                                resume();
                                // Progress is a fraction of the total duration. For example, 0.25
                                // of a 60000 ms record gives 15000 ms, which updates the view, the
                                // record and the player together.
                                long newPosition = (long)((float)record.getDuration()*progress);
                                equalizer.setProgress(newPosition);
                                durationView.setText(formatDuration(newPosition));
                                record.setProgress(newPosition);
                                seekTo(newPosition);
                            }

                            /**
                             * Called when stop listening the seeking events
                             */
                            @Override
                            public void onRelease() {
                                DebugLog.debug(LOG_TAG, "Seek stopped");
                                // On release the layout unfreezes and pause() restarts playback
                                // that resume() held on press.
                                recyclerView.setLayoutFrozen(false);
                                pause();
                            }

                            /**
                             * Called when seeking events
                             */
                            @Override
                            public void onMove(float progress) {
                                DebugLog.debug(LOG_TAG, String.format("Seek to: %f", progress));
                                long newPosition = (long)((float)record.getDuration()*progress);
                                equalizer.setProgress(newPosition);
                                durationView.setText(formatDuration(newPosition));
                                record.setProgress(newPosition);
                                seekTo(newPosition);
                            }
                        });
                    } else {
                        equalizer.setRemoteListener(null);
                    }
                    // The lambda captures this bind's record, so a recycled holder acts on
                    // whichever record was bound to it last.
                    actionButton.setOnClickListener(v -> onActionClicked(record, v));
                    contextMenuButton.setOnClickListener(this::showContextMenu);
                }
            }

            /**
             * Records with an empty path do nothing. Tapping the current record toggles between
             * paused and playing, and tapping any other record starts it from the beginning.
             */
            private void onActionClicked(RecordInfoDTO record, View v) {
                if (!TextUtils.isEmpty(record.getPath())) {
                    if (record.equals(playingRecord)) {
                        if (isPlaying()) {
                            pause();
                        } else {
                            resume();
                        }
                    } else {
                        play(record);
                    }
                }
            }

            /**
             * The popup is themed through a ContextWrapper so its style applies without changing
             * the row's own context.
             */
            private void showContextMenu(View view) {
                ContextWrapper ctx = new ContextWrapper(contextMenuButton.getContext());
                ctx.setTheme(R.style.popupMenuStyle);
                PopupMenu popupMenu = new PopupMenu(ctx, contextMenuButton);
                // The row position goes into each item's order, which is how handleRecordMenu
                // later finds the record.
                popupMenu.getMenu().add(Menu.NONE, R.id.menu_share, position, R.string.share);
                popupMenu.getMenu().add(Menu.NONE, R.id.menu_rename, position, R.string.rename);
                popupMenu.getMenu().add(Menu.NONE, R.id.menu_delete, position, R.string.delete);
                popupMenu.setOnMenuItemClickListener(this::onMenuItemSelected);
                popupMenu.show();
            }

            /**
             * Choices are routed to the fragment's onContextItemSelected, so popup actions and
             * context-menu actions share the same handling.
             */
            private boolean onMenuItemSelected(MenuItem item) {
                if (fragment != null) {
                    return fragment.onContextItemSelected(item);
                }
                return false;
            }
        }

        /**
         * Converts milliseconds to m:s or h:mm:ss with zero-padded minutes and seconds. For
         * example, 65000 gives "01:05" and 3723000 gives "1:02:03".
         */
        static String formatDuration(long duration) {
            int hrs = (int) (duration / 3600000);
            int mns = (int) ((duration % 3600000) / 60000);
            int scs = (int) ((duration % 60000) / 1000);
            String time = "";

            // Hours appear only when the duration is at least 3600000 ms.
            if (hrs > 0) {
                time += hrs + ":";
            }

            time += (mns < 10) ? "0" + mns : mns;
            time += ":" + ((scs < 10) ? "0" + scs : "" + scs);
            return time;
        }
    }

    /**
     * Carries out share, rename or delete for the record at the item's order. It returns false
     * when an argument is null, the path cannot be found or the item id is not one of the three,
     * so the caller falls back to the default handling.
     */
    static boolean handleRecordMenu(MenuItem item, RecordsAdapter adapter, Activity activity, RecordsViewModel viewModel) {
        if (adapter != null && item != null && activity != null && viewModel != null) {
            String path = null;
            String name = null;
            String ext = null;
            try {
                // A lookup failure, such as an order outside the list, leaves the values null, and
                // the empty-path check below then rejects the item.
                path = adapter.getRecord(item.getOrder()).getPath();
                name = adapter.getRecord(item.getOrder()).getName();
                ext = adapter.getRecord(item.getOrder()).getExt();
            } catch (Exception e) {
                // fallback values
            }
            // Every action needs the file path, so an empty path leaves the item unhandled.
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            final String filePath = path;
            switch (item.getItemId()) {
                // Sharing also asks for the rate dialog, then sends a content URI from the app's
                // FileProvider authority with an audio MIME type through a chooser.
                case R.id.menu_share:
                    DubstepClubPreset.requestRateDialog(activity);
                    Uri fileUri = FileProvider.getUriForFile(activity,
                            "com.belveren.drum.pad.machine.beat.provider",
                            new File(filePath).getAbsoluteFile());
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    shareIntent.setType("audio/*");
                    try {
                        activity.startActivity(Intent.createChooser(shareIntent, "Share record"));
                    } catch (Exception e) {
                        DebugLog.error(LOG_TAG, String.format("Can't share record due reason: %s", e.getMessage()));
                    }
                    return true;
                // Rename prefills the current name and filters input through FileNameInputFilter;
                // the extension is not edited here and is added back on save.
                case R.id.menu_rename:
                    final AlertDialog.Builder builder = com.belveren.drum.pad.machine.beat.utils.AppUtils.createPopupDialogBuilder(activity);
                    builder.setMessage(R.string.enter_record_name);
                    final View dialogView = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_edit, null);
                    final EditText edit = dialogView.findViewById(R.id.edit);
                    edit.setFilters(new InputFilter[] { new FileNameInputFilter() });
                    if (!TextUtils.isEmpty(name)) {
                        edit.setText(name);
                        edit.setSelection(name.length());
                    }

                    builder.setView(dialogView);
                    final String finalExt = ext;
                    // Saving passes the typed name, the stored extension and the original path to
                    // renameRecord.
                    builder.setPositiveButton(R.string.save, (dialog, id) -> renameRecord(edit, finalExt, filePath, activity, viewModel, builder, dialog, id));
                    builder.setNegativeButton(R.string.cancel, RecordsFragment::cancelDialogOnClick);
                    final AlertDialog dialog = builder.create();
                    // Cancelling the dialog hides the keyboard that was forced visible before
                    // showing.
                    dialog.setOnCancelListener(dialog1 -> hideSoftInput(dialog, dialog1));
                    try {
                        // Showing can fail, for example when getWindow returns null, so the error
                        // is logged and reported to Crashlytics while the item still counts as
                        // handled.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        dialog.show();
                    } catch (Exception e) {
                        DebugLog.errorWithThrowable(LOG_TAG, String.format("Can't show Rename Record Dlg due reason: %s", e.getMessage()), e);
                        Crashlytics.logException(e);
                    }
                    return true;
                // Delete only asks for confirmation here, with request code 2564 and a bundle
                // naming the action and path; onActivityResult checks the same code before
                // reloading.
                case R.id.menu_delete:
                    Bundle data = new Bundle();
                    data.putString("action", "removeFile");
                    data.putString("filePath", filePath);
                    AppUtils.showPopup(activity, R.string.delete_record, R.string.delete_record_confirmation, -1, R.string.delete, R.string.cancel, true, 2564, data);
                    return true;
            }
        }
        return false;
    }

    /**
     * Builds the target name in the record's own folder. For example, "beat" with extension "wav"
     * becomes beat.wav next to the original file, and an empty extension leaves the name as typed.
     */
    private static void renameRecord(EditText edit, String finalExt, String filePath, Activity activity, RecordsViewModel viewModel, AlertDialog.Builder builder, DialogInterface dialog, int id) {
        String newName = edit.getText().toString();
        if (!TextUtils.isEmpty(finalExt)) {
            newName += "." + finalExt;
        }

        final File tmp = new File(filePath);
        final File newFile = new File(tmp.getParent(), newName);

        // An existing target needs an explicit yes before the overwrite; cancelling or dismissing
        // that prompt also cancels the rename dialog.
        if (newFile.exists()) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
            builder2.setTitle(R.string.overwrite)
                    .setMessage(R.string.file_already_exists)
                    .setPositiveButton(R.string.yes, (dialog1, id1) -> overwriteRecord(tmp, newFile, viewModel, dialog1, id1))
                    .setNegativeButton(R.string.no, RecordsFragment::cancelDialog)
                    .setOnCancelListener(dialog1 -> cancelDialogOnCancel(dialog, dialog1));
            // The builder's dismiss listener is set only on API 17 and later, where
            // AlertDialog.Builder.setOnDismissListener exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder2.setOnDismissListener(dialog1 -> cancelDialogOnDismiss(dialog, dialog1));
            }
            builder2.show();
        } else {
            // The list is reloaded after the rename attempt, and any exception from the reload is
            // ignored.
            tmp.renameTo(newFile);
            try {
                viewModel.loadRecords();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Runs on the overwrite confirmation: it renames onto the existing file and reloads, ignoring
     * reload errors.
     */
    private static void overwriteRecord(File tmp, File newFile, RecordsViewModel viewModel, DialogInterface dialog1, int id1) {
        tmp.renameTo(newFile);
        try {
            viewModel.loadRecords();
        } catch (Exception e1) {
        }
    }

    /**
     * Cancels the overwrite prompt; the listener on that prompt then cancels the rename dialog as
     * well.
     */
    private static void cancelDialog(DialogInterface dialog1, int id1) {
        dialog1.cancel();
    }

    /**
     * The prompt's own argument is ignored; the rename dialog passed in is the one cancelled.
     */
    private static void cancelDialogOnCancel(DialogInterface dialog, DialogInterface dialog1) {
        dialog.cancel();
    }

    private static void cancelDialogOnDismiss(DialogInterface dialog, DialogInterface dialog1) {
        dialog.cancel();
    }


    private static void cancelDialogOnClick(DialogInterface dialog1, int id1) {
        dialog1.cancel();
    }

    /**
     * Applies SOFT_INPUT_STATE_ALWAYS_HIDDEN to the rename dialog's window to undo the
     * ALWAYS_VISIBLE mode set before it was shown.
     */
    private static void hideSoftInput(final AlertDialog dialog, DialogInterface dialog1) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The adapter is cast directly, and anything handleRecordMenu rejects goes to the default
        // Fragment handling.
        return handleRecordMenu(item, (RecordsAdapter) recyclerView.getAdapter(), getActivity(), viewModel) || super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The progress view stays visible until showRecords hides it.
        if (requestCode == 2564 && resultCode == Activity.RESULT_OK) {
            // The list is hidden during the reload, so the deleted record is not seen before the
            // new list arrives.
            progressView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            viewModel.loadRecords();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A high elevation draws this fragment's view above sibling views in the same container.
        ViewCompat.setElevation(getView(), 100.0f);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The model is reset each time the view is destroyed, even though the fragment itself can
        // stay on the back stack.
        viewModel.reset();
    }
}
