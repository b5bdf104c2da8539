package com.belveren.drum.pad.machine.beat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belveren.drum.pad.machine.beat.activities.PresetPopup;
import com.belveren.drum.pad.machine.beat.activities.PresetPopupActivity;
import com.belveren.drum.pad.machine.beat.activities.fragments.DownloadingDialogFragment;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;

/**
 * Download popup for one preset, by id. With openPads set (a preset picked in the library or from
 * a push) the preset is offered in PresetPopup, which downloads it and opens the pads itself.
 * Otherwise (pads, lesson, my music) it shows DownloadingDialogFragment over a translucent popup
 * and, when the download ends, reports it with the local broadcast
 * "com.belveren.drum.pad.machine.beat.load-preset" (extras extra_preset_id and resultSuccess)
 * that the main screen, the pads and the lesson listen to.
 */
public class DownloadingPresetPopup extends PresetPopupActivity implements DownloadingDialogFragment.DownloadCallback {

    private static final String EXTRA_PRESET_ID = "DownloadingPresetPopup.preset_id";

    private int presetId;
    private boolean reported;

    public static void show(Activity activity, int presetId, boolean openPads) {
        showWithTransition(activity, presetId, openPads, null);
    }

    public static void show(Activity activity, int presetId, boolean openPads, ImageView cover) {
        showWithTransition(activity, presetId, openPads, cover);
    }

    /**
     * The pads screen passes the preset's version and file count, which the download takes from
     * the preset itself; the result reaches it through the load-preset broadcast it listens to.
     */
    public static void launchPopup(Activity activity, ImageView cover, int presetId, int version, int fileCount,
                                   boolean openPads, boolean associate, Bundle extras) {
        showWithTransition(activity, presetId, openPads, cover);
    }

    /**
     * With an Activity and a cover the cover moves into the popup ("presetImage"), otherwise the
     * popup starts plainly.
     */
    public static void showWithTransition(Context context, int presetId, boolean openPads, ImageView cover) {
        PresetInfoDTO preset = DrumPadMachineApplication.getInstance().getPresets().getPreset(presetId);
        if (openPads && preset != null) {
            PresetPopup.start(context, preset, cover);
            return;
        }
        Intent intent = new Intent(context, DownloadingPresetPopup.class);
        intent.putExtra(EXTRA_PRESET_ID, presetId);
        if (cover != null && context instanceof Activity) {
            context.startActivity(intent,
                    ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, cover, "presetImage").toBundle());
        } else {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presetId = getIntent().getIntExtra(EXTRA_PRESET_ID, -1);
        if (savedInstanceState != null) {
            // The dialog fragment is restored with the activity.
            return;
        }
        PresetInfoDTO preset = DrumPadMachineApplication.getInstance().getPresets().getPreset(presetId);
        if (preset == null) {
            onDownloadFinished(presetId, false);
            return;
        }
        DownloadingDialogFragment.newInstance(this, preset);
    }

    @Override
    public void onDownloadFinished(int presetId, boolean success) {
        if (presetId != this.presetId || reported) {
            return;
        }
        reported = true;
        Intent result = new Intent("com.belveren.drum.pad.machine.beat.load-preset");
        result.putExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", presetId);
        result.putExtra("resultSuccess", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        finish();
    }
}
