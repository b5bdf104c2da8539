/*
 * Binds a preset card and overlays its preview state. It shows a play or stop icon and progress,
 * and while the preset is playing or paused it also shows an equalizer animation and an enlarged,
 * highlighted card. bindItem reads the payloads EasyListenAdapter sends: a progress marker updates
 * only the progress bar, and a sound or selection-sync marker only reapplies the sound state. Any
 * other or empty payload runs the full base bind plus click wiring. A row counts as active when
 * the id in the player's current source equals the preset id, independent of the adapter's
 * currentPreset.
 */
package com.belveren.drum.pad.machine.beat.activities.adapters.easylisten;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.activities.adapters.PresetCardItemHolder;
import com.belveren.drum.pad.machine.beat.soundengine.soundmanager.PreviewSoundManager;
import com.belveren.drum.pad.machine.beat.soundengine.soundmanager.SoundPlayer;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.utils.AppUtils;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EasyListenItemHolder extends PresetCardItemHolder {
    protected static final String TAG = EasyListenItemHolder.class.getSimpleName();
    private static final int SELECTED_PADDING = 5;
    /**
     * Working copy of the payloads; handled markers are removed so that any leftover entry still
     * leads to a full bind.
     */
    ArrayList<Object> targets = new ArrayList<>();
    protected EasyListenButton previewIndicator;
    protected VuMeterView mEqualizer;
    protected View mEqualizerBG;


    protected final static float DEFAULT_SCALE = 1.0f;
    /**
     * Card scale while its preview is playing or paused.
     */
    protected final static float SELECTED_SCALE = 1.08f;

    public EasyListenItemHolder(@NonNull View itemView, EasyListenAdapter adapter) {
        super(itemView, adapter);
        previewIndicator = itemView.findViewById(R.id.previewIndicator);
        mEqualizer = itemView.findViewById(R.id.equalizer);
        mEqualizerBG = itemView.findViewById(R.id.equalizerBG);
    }

    @Override
    public void bindItem(PresetInfoDTO preset, int position, List<Object> payloads) {
        // The list is reused across binds, so it is reset from this call's payloads.
        targets.clear();
        targets.addAll(payloads);
        int presetId = preset.getId();

        DebugLog.verbose(TAG, String.format(Locale.US, "bindItem called for presetId=%d and position=%d with args: %s", presetId, position, payloads.toString()));

        // Example: payloads [PROGRESS] only update progress and return; payloads [PROGRESS, SOUND]
        // continue to the sound branch below.
        if (isContainEvent(targets, EasyListenAdapter.SOUND_UPDATE_MARKER_PROGRESS)) {
            DebugLog.verbose(TAG, "bind conatin SOUND_UPDATE_MARKER_PROGRESS event, just update progress");
            applyProgress(preset);
            targets.remove(EasyListenAdapter.SOUND_UPDATE_MARKER_PROGRESS);
            if (targets.isEmpty()) {
                return;
            }
        }

        // Either marker reapplies the sound state and forces pic back to visible and fully opaque.
        if (isSoundEvent(payloads) || isContainEvent(payloads, "SelectableItemAdapter.syncMarker")) {
            applySoundEffects(preset);
            if (pic.getAlpha() < 0.0001) {
                pic.setAlpha(1.0f);
            }
            if (pic.getVisibility() == View.GONE || pic.getVisibility() == View.INVISIBLE) {
                pic.setVisibility(View.VISIBLE);
            }
            // remove drops only the first occurrence, so payloads [SOUND, SOUND] leave one entry
            // and still run the full bind.
            targets.remove("SelectableItemAdapter.syncMarker");
            targets.remove(EasyListenAdapter.SOUND_UPDATE_MARKER);
            if (targets.isEmpty()) {
                return;
            }
        }

        // The indicator is shown only when the preset has a non-empty first preview URL.
        previewIndicator.setVisibility(!TextUtils.isEmpty(preset.getAudioPreview1URL()) ? View.VISIBLE : View.GONE);
        // The lambda captures this bind's position and preset, which playPreview then receives on
        // click.
        previewIndicator.setOnClickListener(v -> {
            if (mAdapter instanceof EasyListenAdapter) {
                ((EasyListenAdapter)mAdapter).playPreview(position, preset);
            }
        });

        // applySoundEffects runs after the base bind so the preview state is applied on top of
        // whatever the base bind set.
        super.bindItem(preset, position, payloads);
        applySoundEffects(preset);
    }

    /**
     * Function used for checking by adapter to determine if bind to be recognised as sound update call
     *
     * @param payloads used arguments on current bind call
     * @return boolean
     */
    boolean isSoundEvent(List<Object> payloads) {
        return isContainEvent(payloads, EasyListenAdapter.SOUND_UPDATE_MARKER);
    }


    /**
     * Compares with event.equals, so null entries are fine; a null list gives false.
     */
    boolean isContainEvent(List<Object> payloads, String event) {
        if (payloads != null) {
            for (Object item:payloads) {
                if (event.equals(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void applyProgress(PresetInfoDTO preset) {
        // The cast requires the holder to be used with an EasyListenAdapter.
        SoundPlayer player = ((EasyListenAdapter)mAdapter).getSoundPlayer();
        // Progress appears only while this card's preset is the player's source and is playing; a
        // paused or foreign source hides it and zeroes the range.
        if (player != null && player.getSource() instanceof PreviewSoundManager.PreviewInfo && ((PreviewSoundManager.PreviewInfo)player.getSource()).Info.getId() == preset.getId()) {
            if (player.isPlaying()) {
                previewIndicator.setProgressVisible(true);
                // Max is set before progress so the position is not clamped against an old max.
                previewIndicator.setMax((int) player.getDuration());
                previewIndicator.setProgress((int) player.getPosition());
            } else {
                previewIndicator.setProgressVisible(false);
                previewIndicator.setMax(0);
                previewIndicator.setProgress(0);
            }
        } else {
            previewIndicator.setProgressVisible(false);
            previewIndicator.setMax(0);
            previewIndicator.setProgress(0);
        }
    }

    protected void applySoundEffects(PresetInfoDTO preset) {
        SoundPlayer player = ((EasyListenAdapter)mAdapter).getSoundPlayer();
        boolean isPlaying = false;
        boolean isPaused = false;

        if (player != null && player.getSource() instanceof PreviewSoundManager.PreviewInfo && ((PreviewSoundManager.PreviewInfo)player.getSource()).Info.getId() == preset.getId()) {
            isPlaying = player.isPlaying();
            isPaused = player.isPaused();
        }

        // Paused counts as active, so the card keeps its enlarged look while paused.
        boolean isActive = isPlaying || isPaused;
        if (isActive) {
            applyActive();
        } else {
            applyInactive();
        }

        // Paused shows an indeterminate spinner with the stop icon and a held equalizer; playing
        // shows determinate progress. In the inactive case applyInactive has already reset the
        // icon to play.
        if (isPaused) {
            previewIndicator.setProgressVisible(true);
            previewIndicator.setIndeterminate(true);
            previewIndicator.setIconRes(R.drawable.ic_cover_icon_stop);
            mEqualizer.pause(false);
        } else if (isPlaying) {
            previewIndicator.setIconRes(R.drawable.ic_cover_icon_stop);
            previewIndicator.setProgressVisible(true);
            previewIndicator.setIndeterminate(false);
            previewIndicator.setMax((int) player.getDuration());
            previewIndicator.setProgress((int) player.getPosition());
            // Equalizer speed follows tempo divided by 10; for example, tempo 120 gives 12.
            mEqualizer.setSpeed(preset.getTempo() / 10);
            mEqualizer.resume(true);
        }
    }


    /**
     * Sets only the card's look; the indicator icon is chosen by applySoundEffects after this
     * call.
     */
    protected void applyActive() {
        mEqualizer.setVisibility(View.VISIBLE);
        mEqualizerBG.setVisibility(View.VISIBLE);
        root.setScaleX(SELECTED_SCALE);
        root.setScaleY(SELECTED_SCALE);
        // 5 dp is converted to pixels for the current screen density.
        int padding1 = AppUtils.dpToPx(SELECTED_PADDING, root.getContext());
        title.setPadding(padding1, 0, padding1, 0);
        author.setPadding(padding1, 0, padding1, 0);
        root.setBackgroundResource(R.drawable.bg_item_selected);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setClipToOutline(true);
        }
    }

    /**
     * Undoes every change applyActive makes, and also resets the indicator to the play icon with
     * its progress hidden.
     */
    protected void applyInactive() {
        mEqualizer.setVisibility(View.GONE);
        mEqualizerBG.setVisibility(View.GONE);
        previewIndicator.setIconRes(R.drawable.ic_cover_icon_play);
        previewIndicator.setProgressVisible(false);
        previewIndicator.setIndeterminate(false);
        mEqualizer.pause(false);
        root.setScaleX(DEFAULT_SCALE);
        root.setScaleY(DEFAULT_SCALE);
        title.setPadding(0, 0, 0, 0);
        author.setPadding(0, 0, 0, 0);
        root.setBackground(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setClipToOutline(false);
        }
    }
}
