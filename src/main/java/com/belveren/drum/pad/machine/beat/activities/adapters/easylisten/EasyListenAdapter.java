/*
 * Plays an audio preview for one preset at a time through a shared SoundPlayer, and refreshes the
 * matching list row whenever playback changes. setSoundPlayer registers a listener that turns
 * player callbacks into partial notifyItemChanged calls with marker payloads. EasyListenItemHolder
 * reads those payloads to redraw only the sound state or the progress bar. playPreview always
 * stops what is playing first. It then either leaves playback stopped, when the active preset is
 * tapped again, or starts the new preset and records it as currentPreset. Rows are found by preset
 * id in presetList, and a preset missing from the list is skipped without any update.
 */
package com.belveren.drum.pad.machine.beat.activities.adapters.easylisten;

import android.widget.Toast;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.activities.adapters.PresetCardAdapter;
import com.belveren.drum.pad.machine.beat.soundengine.soundmanager.PreviewSoundManager;
import com.belveren.drum.pad.machine.beat.soundengine.soundmanager.SoundListener;
import com.belveren.drum.pad.machine.beat.soundengine.soundmanager.SoundPlayer;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

import java.util.List;

public class EasyListenAdapter<T extends EasyListenItemHolder> extends PresetCardAdapter<T> {
    private static final String TAG = EasyListenAdapter.class.getSimpleName();
    /**
     * Payload strings passed with notifyItemChanged; the holder matches them with equals to choose
     * a partial redraw over a full bind.
     */
    public static String SOUND_UPDATE_MARKER = "PresetItemAdapterEasyListen.SOUND_UPDATE_MARKER";
    public static String SOUND_UPDATE_MARKER_PROGRESS = "PresetItemAdapterEasyListen.SOUND_UPDATE_MARKER_PROGRESS";
    public static String SOUND_UPDATE_CHECK_STATE = "PresetItemAdapterEasyListen.SOUND_UPDATE_CHECK_STATE";

    protected SoundPlayer soundPlayer;
    /**
     * Preset whose preview playPreview last started; it is not cleared when playback is stopped,
     * so later callbacks still update that row.
     */
    private PresetInfoDTO currentPreset;

    /**
     * Every callback except onError updates the row of currentPreset: start, prepare, stop and
     * completion all send SOUND_UPDATE_MARKER, while progress is posted to the RecyclerView as a
     * progress-only update.
     */
    private SoundListener playerListener = new SoundListener() {
        @Override
        public void onStart() {
            DebugLog.debug(TAG, "MediaManager starting preview");
            notifySoundStateChanged(getCurrentPreset());
        }

        @Override
        public void onPrepared() {
            DebugLog.debug(TAG, "MediaManager prepared");
            notifySoundStateChanged(getCurrentPreset());
        }

        @Override
        public void onCompletion() {
            DebugLog.debug(TAG, "MediaManager completed");
            notifySoundUpdate(getCurrentPreset());
        }

        @Override
        public void onStop() {
            DebugLog.debug(TAG, "MediaManager stopped");
            notifySoundStateChanged(getCurrentPreset());
        }

        @Override
        public void onError(int what) {
            DebugLog.error(TAG, String.format("MediaManager return error code: %d", what));
            // Only negative codes show a toast; the text depends on whether the network is
            // reachable, so an offline device is told about the connection instead of an
            // unexpected error.
            if (what < 0) {
                int msgRes = AppUtils.isNetworkAvailable(DrumPadMachineApplication.getInstance())
                        ? R.string.soundPackDetailsLoadingErrorUnexpectedMessage
                        : R.string.soundPackDetailsLoadingErrorInternetConnectionMessage;

                Toast.makeText(DrumPadMachineApplication.getInstance(), msgRes, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onProgress(long currentPosition, long duration) {
            scheduleProgressUpdate(getCurrentPreset());
        }
    };

    public EasyListenAdapter(String category, List presetList, Class holderClass) {
        super(category, presetList, holderClass);
    }

    public EasyListenAdapter(String category, List<PresetInfoDTO> presetList, Class<T> holderClass, int itemLayoutId) {
        super(category, presetList, holderClass, itemLayoutId);
    }

    /**
     * Moves the listener from the old player to the new one so callbacks are not delivered twice;
     * player must be non-null because addListener is called on it directly.
     */
    public void setSoundPlayer(SoundPlayer player) {
        if (soundPlayer != null)
            soundPlayer.removeListener(playerListener);
        soundPlayer = player;
        soundPlayer.addListener(playerListener);
    }

    public SoundPlayer getSoundPlayer() {
        return soundPlayer;
    }

    protected PresetInfoDTO getCurrentPreset() {
        return currentPreset;
    }

    /**
     * After this, playPreview does nothing beyond redrawing the row until setSoundPlayer supplies
     * a player again.
     */
    @Override
    public void refresh() {
        super.refresh();
        if (soundPlayer != null) {
            if (playerListener != null) {
                soundPlayer.removeListener(playerListener);
            }
            soundPlayer.stop();
            soundPlayer = null;
        }
    }

    /**
     * Playing preview from preset on item with specified position
     *
     * @param position used to determine item of item
     * @param preset   contan data for preview
     */
    public void playPreview(int position, PresetInfoDTO preset) {
        // The payload is the position itself, which matches no marker in the holder, so the row
        // gets a full bind even when no player is set.
        notifyItemChanged(position, position);

        if (soundPlayer == null) {
            return;
        }
        try {
            // A paused player also counts as in use, so tapping a paused preset stops it instead
            // of restarting it.
            boolean isOriginalPlaying = soundPlayer.isPlaying() || soundPlayer.isPaused();
            // Same id as the active currentPreset means this tap is a stop toggle rather than a
            // switch.
            boolean isPlayerUsedForRequestedPreview = isOriginalPlaying && currentPreset != null && currentPreset.getId() == preset.getId();

            // stopWithTracking is used only for a PreviewSoundManager stopping its own preset;
            // switching presets or other player types use plain stop.
            if (isPlayerUsedForRequestedPreview && soundPlayer instanceof PreviewSoundManager) {
                ((PreviewSoundManager) soundPlayer).stopWithTracking();
            } else {
                soundPlayer.stop();
            }

            // Redraws the previously active row so its playing look is cleared before the new
            // preset starts.
            notifySoundStateChanged(currentPreset);
            syncSelectionMarkers();

            // Toggle case ends here with nothing playing.
            if (isPlayerUsedForRequestedPreview) {
                return;
            }

            // currentPreset is assigned only after play returns, so a callback fired inside play
            // still targets the old preset's row.
            soundPlayer.play(new PreviewSoundManager.PreviewInfo(category, preset));
            currentPreset = preset;

            notifySoundStateChanged(currentPreset);
            syncSelectionMarkers();

        } catch (Exception ex) {
            // A failure while stopping or starting is only logged, so currentPreset can still be
            // the previous preset.
            DebugLog.errorWithThrowable(TAG, String.format("Can't start preview due reason: %s", ex.getMessage()), ex);
        }

    }

    /**
     * Update information and indication about sound state
     *
     * @param preset item passed to update for
     */
    protected void notifySoundUpdate(PresetInfoDTO preset) {
        int position = indexOfPreset(preset);
        if (position < 0) {
            return;
        }
        // Same payload as notifySoundStateChanged, so both lead to the same redraw in the holder.
        notifyItemChanged(position, SOUND_UPDATE_MARKER);
    }

    /**
     * Update information and indication about sound state
     *
     * @param preset item passed to update for
     */
    protected void notifySoundStateChanged(PresetInfoDTO preset) {
        int position = indexOfPreset(preset);
        if (position < 0) {
            return;
        }
        notifyItemChanged(position, SOUND_UPDATE_MARKER);
    }

    protected void scheduleProgressUpdate(PresetInfoDTO preset) {
        int position = indexOfPreset(preset);
        if (position < 0) {
            return;
        }
        if (recyclerView != null) {
            // The update is posted to the view's UI-thread queue; the position is captured now, so
            // the update goes to whatever row sits at that index when it runs. With no
            // recyclerView attached, the update is dropped.
            recyclerView.post(() -> notifyProgressUpdate(position));
        }
    }

    private void notifyProgressUpdate(int position) {
        notifyItemChanged(position, SOUND_UPDATE_MARKER_PROGRESS);
    }

    /**
     * Linear scan by id that returns the first match; for example, id 7 in a list with ids [3, 5,
     * 7] gives 2. A null or absent preset gives -1.
     */
    protected int indexOfPreset(PresetInfoDTO preset) {
        if (preset == null) {
            return -1;
        }
        for (int i = 0; i < presetList.size(); i++) {
            if (presetList.get(i).getId() == preset.getId()) {
                return i;
            }
        }
        return -1;
    }
}
