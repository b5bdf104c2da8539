/*
 * Shows a preset's cover with three options: unlock it with a rewarded video, go premium, or
 * close. It then sends the player on to the pads screen or to the preset's first beat school
 * lesson. When online, getSound either shows a cached video at once or waits seven seconds and
 * then runs showOrDownload. Ad results come back through the "preset_popup" stream subscribed in
 * onStart and reach onDownloadResult through rewardListener. openPadsIfReady is the common exit,
 * called on resume, after a reward and after a finished download; it acts only once the preset is
 * downloaded and the activity is resumed. The awaitingReward flag decides whether a later ad-ready
 * state or download result is acted on.
 */
package com.belveren.drum.pad.machine.beat.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.crashlytics.android.Crashlytics;
import com.lorrafen.ads.AdsInitializer;
import com.lorrafen.ads.rewarded.pending.RewardedRequestQueue;
import com.facebook.android.gms.ads.m;
import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.DubstepClubPreset;
import com.belveren.drum.pad.machine.beat.MainActivityDPM;
import com.belveren.drum.pad.machine.beat.PadsActivity;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.activities.fragments.DownloadingDialogFragment;
import com.belveren.drum.pad.machine.beat.preset.PresetsDataSource;
import com.belveren.drum.pad.machine.beat.session.SessionSettings;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.ui.ClickLayout;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Popup that offers a preset through a rewarded video or premium. It opens pads, or the first beat
 * school lesson, once presetStore.isPresetDownloaded returns true for the preset.
 */
public class PresetPopup extends FragmentActivity implements DownloadingDialogFragment.DownloadCallback {
    public static final String tag = PresetPopup.class.getSimpleName();

    @BindView(R.id.root)
    View mRoot;

    @BindView(R.id.content_frame)
    ViewGroup mContentFrame;

    @BindView(R.id.cover)
    ImageView mCover;

    @BindView(R.id.get_sound_btn)
    ClickLayout mGetSoundBtn;

    @BindView(R.id.waitProgress)
    View mProgress;

    @BindView(R.id.content)
    View mContent;

    Unbinder unbinder;

    PresetInfoDTO preset;
    RewardedRequestQueue rewardedAds;
    /**
     * Stays null until the player picks close, premium or video. onDestroy then logs it, or logs
     * "close" when nothing was picked.
     */
    private String closeReason;

    /**
     * Set from the launch extra. It makes openPadsIfReady try the first lesson before pads.
     */
    private boolean openBeatSchool = false;

    interface RewardListener {
        void onComplete(int result);
    }

    private RewardListener rewardListener;
    private DownloadingDialogFragment downloadDialog;
    /**
     * Cleared rather than disposed in onStop, so the same container accepts new subscriptions in
     * the next onStart.
     */
    CompositeDisposable disposables = new CompositeDisposable();
    PresetsDataSource presetStore = DrumPadMachineApplication.getInstance().getPresets();
    /**
     * True from the end of the seven-second wait until an ad is shown, hideProgress runs, or a
     * download of this preset finishes.
     */
    private boolean awaitingReward = false;

    public static void start(final Context context, PresetInfoDTO presetInfo, View coverView) {
        start(context, presetInfo, coverView, false);
    }

    public static void start(final Context context, PresetInfoDTO presetInfo, View coverView, boolean beatschoolFlow) {
        Intent intent = new Intent(context, PresetPopup.class);
        intent.putExtra("PresetPopup.preset_info", presetInfo);
        if (beatschoolFlow) {
            intent.putExtra("PresetPopup.open_beatschool", true);
        }

        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        // The shared element transition needs both an activity and a cover view. Otherwise the
        // popup opens without it.
        if (coverView != null && activity != null) {
            context.startActivity(intent,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity, coverView, "presetImage").toBundle());
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Postponed before super.onCreate, so the transition waits until onCoverLoaded reports the
        // cover as either loaded or failed.
        supportPostponeEnterTransition();

        super.onCreate(savedInstanceState);
        m.loadAds(this);

        setContentView(R.layout.screen_preset_popup);
        unbinder = ButterKnife.bind(this);

        preset = (PresetInfoDTO) getIntent().getSerializableExtra("PresetPopup.preset_info");
        openBeatSchool = getIntent().getBooleanExtra("PresetPopup.open_beatschool", false);

        rewardedAds = DrumPadMachineApplication.getInstance().getRewardedAd();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mContentFrame.setClipToOutline(true);
        }

        com.belveren.drum.pad.machine.beat.utils.AppUtils.loadPresetWithCallback(preset, mCover, -1,
                -1, R.drawable.no_cover_large, this::onCoverLoaded);

        DrumPadMachineApplication.getInstance().getPresets().markPresetOpened(preset.getId());

        ViewCompat.setOnApplyWindowInsetsListener(mRoot, this::onWindowInsets);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // This listener is the only path from ad results into onDownloadResult, and the onStart
        // subscriptions rely on it being set here.
        this.rewardListener = this::onDownloadResult;
    }

    private void onCoverLoaded(boolean result, Throwable throwable) {
        supportStartPostponedEnterTransition();
    }

    private WindowInsetsCompat onWindowInsets(View v, WindowInsetsCompat insets) {
        DisplayCutoutCompat cutout = insets.getDisplayCutout();
        // A top cutout turns off fullscreen mode. The insets are then consumed so they are not
        // dispatched further down the view tree.
        if (cutout != null && cutout.getSafeInsetTop() > 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return insets.consumeSystemWindowInsets();
    }

    // 0 - reward granted, 1 - video not completed, 2 and 4 - no video available, 3 - no network
    private void onDownloadResult(int result) {
        // Any result other than a granted reward sends a local download-cancelled broadcast
        // carrying the preset id.
        if (result != 0) {
            Intent intent = new Intent("com.belveren.drum.pad.machine.beat.download_cancelled");
            intent.putExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", preset.getId());
            LocalBroadcastManager.getInstance(DrumPadMachineApplication.getInstance()).sendBroadcast(intent);
        }

        SessionSettings settings = DrumPadMachineApplication.getInstance().getSettings();
        switch (result) {
            case 0: {
                presetStore.isPresetPurchased(this.preset.getId());
                // A granted reward goes through openPadsIfReady, which still waits for the
                // download and for the resumed state.
                openPadsIfReady();
                break;
            }
            case 2:
            case 4:
                AppUtils.showDialogShort(this, R.string.oops, R.string.no_video_ads_available,
                        R.string.ok);
                break;
            case 3:
                AppUtils.showDialogShort(this, R.string.warning, R.string.check_connection,
                        R.string.ok);
                break;
            default:
                break;
        }
    }

    /**
     * Runs when the 7 s wait ends. With a preset and no cached video, it opens pads right away
     * when the preset is downloaded, otherwise it shows the download dialog. In every other case
     * it tries the ad.
     */
    private void showOrDownload() {
        mContent.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
        // Only the download dialog path leaves this flag set. That lets the ad-ready subscription
        // in onStart and onDownloadFinished act later, while the other two paths clear it through
        // hideProgress.
        awaitingReward = true;

        if (preset != null && !DubstepClubPreset.isRewardedVideoCached()) {
            if (presetStore.isPresetDownloaded(preset.getId())){
                presetStore.isPresetPurchased(preset.getId());
                // This path opens pads directly rather than through openPadsIfReady, so it checks
                // neither the lifecycle state nor the beat school flag.
                PadsActivity.start(this, preset, true);
                hideProgress();
                finish();
            } else {
                showDownloadDialog(preset);
            }
        } else {
            showRewardedAd();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The "preset_popup" key matches the one passed to tryShowRewarded, so this stream
        // receives results of ads shown from here. A completed video maps to 0 and anything else
        // maps to 1.
        disposables.add(
                rewardedAds.observeResult("preset_popup")
                        .subscribe(pair -> {
                            boolean isRewarded = pair.first;

                            DebugLog.debug(tag, isRewarded
                                    ? "User successfully watch and close rewarded video, notify listener to make some rewards"
                                    : "Something wrong - user just close rewarded video without completion, notify failed result");
                            rewardListener.onComplete(isRewarded ? 0 : 1);
                        }));

        // Only state 1 is handled, and only while awaitingReward is true. In practice that means
        // after the seven-second wait has ended in the download dialog.
        disposables.add(AdsInitializer.rewardedStates()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(integer -> integer == 1)
                .subscribe(integer -> {
                    if (awaitingReward) {
                        hideProgress();
                        showRewardedAd();
                    }
                })
        );
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Checked on every resume, so a preset that became downloaded while another screen was on
        // top opens now.
        openPadsIfReady();
    }

    private void openPadsIfReady() {
        if (preset != null && presetStore.isPresetDownloaded(preset.getId())) {
            presetStore.stopAllSounds(preset.getId());
            // Calls made while paused stop here and are retried by onPostResume.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                if (openBeatSchool) {
                    // Any failure here, such as a preset with no lessons, is reported to
                    // Crashlytics and falls through to opening pads.
                    try {
                        int lessonId = preset.getBeatSchoolLessons().get(0).getId();
                        MainActivityDPM.launchLesson(this, lessonId, preset.getId());
                        finish();
                        return;
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                SessionSettings settings = DrumPadMachineApplication.getInstance().getSettings();
                String tab = settings.getPlacement("pads");
                // An empty "pads" placement defaults to "library" and is stored back, so it is
                // never left empty after this point.
                if (TextUtils.isEmpty(tab)) {
                    tab = "library";
                }

                settings.putPlacement("pads", tab);

                PadsActivity.start(this, preset, true);
                finish();
            }
        }
    }

    @Override
    protected void onStop() {
        // Removing the pending timeout keeps showOrDownload from running while the activity is
        // stopped.
        mProgress.removeCallbacks(hideProgressRunnable);
        super.onStop();
        disposables.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
        logEvent("rewarded_popup_shown", TextUtils.isEmpty(closeReason) ? "close": closeReason);
    }

    private void logEvent(String eventName, String reason) {
        // Nothing is logged when no preset was passed in.
        if (preset != null) {
            AnalyticsTracker.trackEventWithParams(
                    eventName,
                    AnalyticsTracker.EventParam.of("preset_id", ""+preset.getId()),
                    AnalyticsTracker.EventParam.of("option_selected", reason)
            );
        }
    }

    @OnClick
    void close() {
        hideProgress();
        setResult(Activity.RESULT_CANCELED);
        closeReason = "close";
        logEvent("rewarded_popup_action", closeReason);
        onBackPressed();
    }

    @OnClick
    void unlockAll() {
        hideProgress();
        closeReason = "premium";
        logEvent("rewarded_popup_action", closeReason);
        SubscriptionIntroActivity.startWithOptions(this, "library", getString(R.string.premium_access), true, preset.getId());
        finish();
    }

    @OnClick
    void getSound() {
        closeReason = "video";
        logEvent("rewarded_popup_action", closeReason);

        // A cached video plays at once. Otherwise, when online, the content is swapped for the
        // spinner and showOrDownload runs after 7000 ms, unless hideProgress or onStop removes it
        // first.
        if (!DubstepClubPreset.isRewardedVideoCached()) {
            if (!AppUtils.isNetworkAvailable(this)) {
                AppUtils.showDialogShort(this, R.string.warning, R.string.check_connection,
                        R.string.ok);
                return;
            }

            mContent.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
            mProgress.postDelayed(hideProgressRunnable, 7 * 1000);
        } else {
            showRewardedAd();
        }
    }

    /**
     * Both removeCallbacks calls need this same instance to cancel the posted timeout.
     */
    Runnable hideProgressRunnable = () -> showOrDownload();

    void hideProgress() {
        mProgress.removeCallbacks(hideProgressRunnable);

        mContent.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
        awaitingReward = false;
    }

    private void showRewardedAd() {
        hideProgress();
        DebugLog.debug(tag, String.format("Request to show rewarded video for placement '%s'", "rewarded_premium_pack"));

        DebugLog.verbose(tag, "Check if network available");
        if (!AppUtils.isNetworkAvailable(this)) {
            DebugLog.verbose(tag, "Network check failed, skip show rewarded video");
            // Code 3 reaches onDownloadResult, which sends the cancel broadcast and shows the
            // connection dialog.
            notifyListener(rewardListener, 3);
            return;
        }

        // A missing download opens the download dialog, and the ad is still requested right after
        // it.
        if (!presetStore.isPresetDownloaded(preset.getId())) {
            showDownloadDialog(preset);
        }

        DebugLog.debug(tag, "All validations passed show rewarded video to user");
        SessionSettings setings = DrumPadMachineApplication.getInstance().getSettings();
        setings.stopAllSounds();
        boolean shown = rewardedAds.tryShowRewarded("rewarded_premium_pack",
                "preset_popup", new Bundle());

        if (shown) {
            awaitingReward = false;
            mProgress.removeCallbacks(hideProgressRunnable);
        }
    }

    private void notifyListener(RewardListener listener, int fail) {
        if (listener != null) {
            listener.onComplete(fail);
        }
    }

    private void showDownloadDialog(PresetInfoDTO preset) {
        // A visible dialog is kept. Otherwise DownloadingDialogFragment.newInstance builds one for
        // this preset.
        if (downloadDialog == null || !downloadDialog.isVisible()) {
            downloadDialog = DownloadingDialogFragment.newInstance(this, preset);
        }
    }

    @Override
    public void onDownloadFinished(int presetId, boolean success) {
        // Finished downloads of other presets are ignored, leaving the flag and the dialog
        // reference as they are.
        if (preset.getId() != presetId) {
            return;
        }

        if (success) {
            if (awaitingReward) {
                presetStore.isPresetPurchased(preset.getId());
            }
            openPadsIfReady();
        }

        // Reset even on failure, so the next showDownloadDialog call builds a new dialog.
        awaitingReward = false;
        downloadDialog = null;
    }
}
