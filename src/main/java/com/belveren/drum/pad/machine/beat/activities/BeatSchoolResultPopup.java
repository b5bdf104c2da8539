/*
 * Shows the result of a beat school lesson in a popup and hands the player's choice back to the
 * activity that started it. start packs a BeatSchoolStatsDTO and a last-lesson flag into extras.
 * showStats reads the same keys back from the launch intent, a new intent or a saved state bundle,
 * then fills the score texts and stars and decides what the two buttons do. Each button handler
 * ends the activity with RESULT_OK and either an extraRestart flag or an extraResultComplete flag
 * for the caller to read.
 */
package com.belveren.drum.pad.machine.beat.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.crashlytics.android.Crashlytics;
import com.facebook.android.gms.ads.m;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.beatschool.RhythmScorer;
import com.belveren.drum.pad.machine.beat.session.SessionSettings;
import com.belveren.drum.pad.machine.beat.storage.dto.BeatSchoolStatsDTO;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

public class BeatSchoolResultPopup extends PresetPopupActivity {
    private static String tag = BeatSchoolResultPopup.class.getSimpleName();
    /**
     * These keys serve the launch intent, the saved state bundle and the result intent alike, so
     * callers must read the result with these same constants.
     */
    public static String extraStats = "BeatSchoolResultPopup.extra_stats";
    public static String extraLastLesson = "BeatSchoolResultPopup.extra_last_lesson";
    public static String extraRestart = "BeatSchoolResultPopup.extra_result_restart";
    public static String extraResultComplete = "BeatSchoolResultPopup.extra_result_complete";

    private Unbinder unbinder;

    @BindView(R.id.bs_last)
    TextView mLast;
    @BindView(R.id.bs_best)
    TextView mBest;
    @BindView(R.id.bs_star1)
    ImageView mStar1;
    @BindView(R.id.bs_star2)
    ImageView mStar2;
    @BindView(R.id.bs_star3)
    ImageView mStar3;
    @BindView(R.id.bs_btn_restart)
    Button mBtnRestart;
    @BindView(R.id.bs_btn_next)
    Button mBtnNext;
    @BindView(R.id.bs_tip)
    TextView mTip;

    private BeatSchoolStatsDTO stats;
    private boolean lastLesson = false;

    public static void start(Activity caller, int requestCode, BeatSchoolStatsDTO stats, boolean lastLesson) {
        Intent intent = new Intent(caller, BeatSchoolResultPopup.class);
        intent.putExtra(extraStats, stats);
        intent.putExtra(extraLastLesson, lastLesson);

        // A failed launch is logged and sent to Crashlytics rather than thrown, so the caller
        // never sees the exception.
        try {
            caller.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            DebugLog.errorWithThrowable(tag, String.format("Can't start activity due reason: %s", e.toString()), e);
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m.loadAds(this);

        setContentView(R.layout.activity_bs_result);
        unbinder = ButterKnife.bind(this);

        // A saved state bundle takes priority over the launch extras. saveStats writes the same
        // keys, so a recreated popup shows the stats it had before.
        Bundle data = savedInstanceState;
        if (data == null) {
            data = getIntent().getExtras();
        }

        showStats(data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This re-renders from the new extras. If they lack extraStats, showStats returns early
        // and the previous display stays as it was.
        showStats(intent.getExtras());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveStats(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        showStats(savedInstanceState);
    }

    private void showStats(Bundle data) {
        // Without the stats key nothing is touched, so the views keep their layout defaults or
        // their earlier content.
        if (data == null || !data.containsKey(extraStats)) return;

        stats = (BeatSchoolStatsDTO) data.getSerializable(extraStats);
        lastLesson = data.getBoolean(extraLastLesson);
        int starCount = 0;

        if (stats != null) {
            mLast.setText(RhythmScorer.formatPercent(stats.getLast()));
            // The best score is multiplied by 100 before formatting, so a best of 0.85 reaches the
            // string resource as 85.0. The last score goes through RhythmScorer.formatPercent
            // instead.
            mBest.setText(getString(R.string.bs_best, stats.getBest() * 100.0));

            int lastLevel = RhythmScorer.difficultyLevel(stats.getLast());
            int bestLevel = RhythmScorer.difficultyLevel(stats.getBest());
            // The buttons follow the best score, while the stars below follow the last attempt. A
            // weaker retry therefore shows fewer stars but keeps Next unlocked.
            starCount = bestLevel;

            if (bestLevel > 0) {
                mBtnNext.setEnabled(true);
            } else {
                mTip.setVisibility(View.VISIBLE);
                SessionSettings settings = DrumPadMachineApplication.getInstance().getSettings();
                // The threshold is scaled and truncated to a whole percent, so 0.5F becomes 50.
                mTip.setText(getString(R.string.lessonCompletionTip, (int) (settings.getStar1Threshold() * 100.0F)));
            }

            // Stars fill cumulatively. A last level of 2 fills the first two stars and leaves the
            // third empty, and level 0 leaves all three empty.
            mStar1.setImageResource(lastLevel > 0 ? R.drawable.ic_star_yellow_filled : R.drawable.ic_star_yellow_empty_result);
            mStar2.setImageResource(lastLevel > 1 ? R.drawable.ic_star_yellow_filled : R.drawable.ic_star_yellow_empty_result);
            mStar3.setImageResource(lastLevel > 2 ? R.drawable.ic_star_yellow_filled : R.drawable.ic_star_yellow_empty_result);
        }

        // A null stats object also lands here because starCount stays 0, and Next then replays the
        // lesson. Each branch sets new listeners, which replace those from an earlier showStats
        // call.
        if (starCount == 0) {
            mBtnRestart.setVisibility(View.INVISIBLE);
            mBtnNext.setText(R.string.replay);
            mBtnNext.setOnClickListener(this::onReplayClick);
        } else if (lastLesson) {
            mBtnRestart.setVisibility(View.INVISIBLE);
            mBtnNext.setText(R.string.ok);
            mBtnNext.setOnClickListener(this::onOkClick);
        } else {
            mBtnRestart.setOnClickListener(this::onRestartClick);
            mBtnNext.setOnClickListener(this::onNextClick);
        }
    }

    private void onReplayClick(View view) {
        finishWithRestart();
    }

    private void onOkClick(View view) {
        finishWithComplete();
    }

    private void onRestartClick(View view) {
        finishWithRestart();
    }

    private void onNextClick(View view) {
        finishWithoutRestart();
    }

    private void saveStats(Bundle data) {
        if (data != null && stats != null) {
            data.putSerializable(extraStats, stats);
            data.putBoolean(extraLastLesson, lastLesson);
        }
    }

    private void finishWithResult(boolean restart) {
        // The caller tells Restart from Next only by the boolean under extraRestart, since both
        // return RESULT_OK.
        Intent result = new Intent();
        result.putExtra(extraRestart, restart);
        setResult(RESULT_OK, result);
        finish();
    }

    void finishWithComplete() {
        // This result carries extraResultComplete and no extraRestart entry, so a caller reading
        // extraRestart gets its default value.
        Intent intent = new Intent();
        intent.putExtra(extraResultComplete, true);
        setResult(RESULT_OK, intent);
        finish();
    }

    void finishWithoutRestart() {
        finishWithResult(false);
    }

    void finishWithRestart() {
        finishWithResult(true);
    }

}
