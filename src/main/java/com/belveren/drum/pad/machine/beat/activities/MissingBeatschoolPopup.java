/*
 * Asks once per preset whether the player wants beat school lessons for it, and stores the answer
 * in shared preferences under a key built from the preset id. onCreate reads that key. If an
 * answer already exists, it disables the not-interested button, shows the earlier answer on it and
 * turns the other button into OK. doWant records true only when no answer is stored, while
 * notInterested always writes false; both then close the popup.
 */
package com.belveren.drum.pad.machine.beat.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.crashlytics.android.Crashlytics;
import com.facebook.android.gms.ads.m;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

public class MissingBeatschoolPopup extends PresetPopupActivity {
    private static final String tag = MissingBeatschoolPopup.class.getSimpleName();

    @BindView(R.id.bs_btn_not_interested)
    Button notInterestedBtn;
    @BindView(R.id.bs_btn_do_want)
    Button interestedBtn;

    private Unbinder unbinder;
    private int presetId;

    public static void start(Activity activity, int presetId) {
        Intent intent = new Intent(activity, MissingBeatschoolPopup.class);
        // onCreate reads this same literal key back.
        intent.putExtra("MissingBeatschoolPopup.presetId", presetId);

        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            DebugLog.errorWithThrowable(tag, String.format("Can't start activity due reason: %s", e.toString()), e);
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m.loadAds(this);
        setContentView(R.layout.activity_bs_missing_bs);
        unbinder = ButterKnife.bind(this);

        // A missing extra gives -1, so the key becomes "bs_not_interested-1".
        this.presetId = getIntent().getIntExtra("MissingBeatschoolPopup.presetId", -1);
        String keyPres = getPrefKey();

        if (DrumPadMachineApplication.getPrefs().contains(keyPres)) {
            boolean stat = DrumPadMachineApplication.getPrefs().getBoolean(keyPres, false);
            // A stored true shows the do-want text, and a stored false shows the not-interested
            // text.
            notInterestedBtn.setText(stat ? R.string.do_want : R.string.bs_not_interested);
            notInterestedBtn.setEnabled(false);
            interestedBtn.setText(R.string.ok);
        } else {
            notInterestedBtn.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }

    @OnClick
    protected void doWant() {
        String key = getPrefKey();
        // An earlier stored answer, including false, is kept rather than overwritten.
        if (!DrumPadMachineApplication.getPrefs().contains(key)) {
            DrumPadMachineApplication.getPrefs().edit().putBoolean(key, true).apply();
        }
        finish();
    }

    @OnClick
    protected void notInterested() {
        DrumPadMachineApplication.getPrefs().edit().putBoolean(getPrefKey(), false).apply();
        notInterestedBtn.setEnabled(false);
        finish();
    }

    private String getPrefKey() {
        // For example, presetId 12 gives "bs_not_interested12".
        return "bs_not_interested" + presetId;
    }
}
