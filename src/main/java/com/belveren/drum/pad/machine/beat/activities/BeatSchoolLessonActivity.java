/*
 * Runs one rhythm lesson. The user can listen to an automatic demo of the lesson's pad pattern,
 * then replay it by tapping pads, and the taps are timed, scored against the lesson and stored.
 * Two pad grids sit in a ViewFlipper as scenes, and their buttons share one index space, which the
 * lesson's pad keys, the sound engine and the tap history all use. A progress bar with ten ticks
 * per sequencer step is driven by an Rx interval timer: in preview mode each step boundary
 * emulates pad presses, while in play mode the timer starts only on the first tap and the user's
 * press and release events are recorded. When the timer completes, onPlaybackStopped either goes
 * from the demo straight into play mode or scores the attempt and opens the result popup, whose
 * answer in onActivityResult retries, advances or finishes. The preset must be loaded into the
 * sound engine before the listen and play buttons are enabled, either at once or after a download
 * broadcast.
 */
package com.belveren.drum.pad.machine.beat.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.melvatia.log.AppLogger;
import com.crashlytics.android.Crashlytics;
import com.facebook.android.gms.ads.m;
import com.belveren.drum.pad.machine.beat.BaseActivity;
import com.belveren.drum.pad.machine.beat.DownloadingPresetPopup;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.DubstepClubPreset;
import com.belveren.drum.pad.machine.beat.PadsActivity;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.beatschool.RhythmScorer;
import com.belveren.drum.pad.machine.beat.fcm.PushScheduler;
import com.belveren.drum.pad.machine.beat.soundengine.SoundEngine;
import com.belveren.drum.pad.machine.beat.storage.dto.BeatSchoolDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.BeatSchoolStatsDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PadDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.ui.DrumpadLayout;
import com.belveren.drum.pad.machine.beat.ui.PadButton;
import com.belveren.drum.pad.machine.beat.ui.tooltip.TooltipOverlay;
import com.belveren.drum.pad.machine.beat.utils.AppUtils;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Implements the tooltip dismiss callback so the tutorial overlays can report back to this
 * activity.
 */
public class BeatSchoolLessonActivity extends BaseActivity implements TooltipOverlay.TooltipDismissListener {

    @BindView(R.id.main_content)
    View root;
    @BindView(R.id.scenes_container)
    ViewFlipper mFlipper;
    @BindView(R.id.bs_play_label)
    TextView mPLayLabel;
    @BindView(R.id.bs_pack_name)
    TextView mPackName;
    @BindView(R.id.bs_lesson_tittle)
    TextView mLessonTitle;
    @BindView(R.id.bs_preview)
    View mPreview;
    @BindView(R.id.bs_preview_icon)
    AppCompatImageView mPreviewIcon;
    @BindView(R.id.bs_preview_label)
    TextView mPreviewLabel;
    @BindView(R.id.btn_change_scene)
    View mChangeScene;
    @BindView(R.id.bs_start)
    View mLessonBtn;
    @BindView(R.id.progress)
    ProgressBar mProgress;
    @BindView(R.id.bottomPanel)
    FrameLayout mBanner;
    /**
     * Scene 0 and scene 1 grids, taken in onCreate from the first and second flipper children.
     */
    DrumpadLayout primaryPadLayout;
    DrumpadLayout secondaryPadLayout;

    /**
     * Pad buttons of both scenes, primary first. A button's position here equals the pad number
     * set on it, and that number is the key used by padHistory, pendingPadStarts and the lesson
     * lookups.
     */
    ArrayList<PadButton> padButtons;
    /**
     * Created in the constructor so it exists before onCreate registers the listener and
     * initialises it; released in onDestroy.
     */
    private SoundEngine soundEngine;
    /**
     * Records what setBannerVisible last did, so repeated calls do not show or hide the banner
     * twice.
     */
    private boolean bannerVisible = false;
    /**
     * Request code passed to the result popup; onActivityResult handles only results carrying this
     * value.
     */
    private int requestCode = 1;
    Unbinder unbinder;

    private TooltipOverlay tooltip;

    private static final String logTag = BeatSchoolLessonActivity.class.getSimpleName();
    /**
     * Holds the settings subscription made in onCreate; disposed in onDestroy.
     */
    private io.reactivex.disposables.CompositeDisposable subscriptions = new io.reactivex.disposables.CompositeDisposable();

    public BeatSchoolLessonActivity() {
        soundEngine = new SoundEngine();
    }

    @Override
    public void onDismiss(TooltipOverlay tooltip) {
        // Hides the overlay held in the field, which onPlaybackStopped may have replaced with a
        // newer one than the overlay passed in.
        if (this.tooltip != null) {
            this.tooltip.setVisibility(View.GONE);
        }
        // Only the second tutorial step is tagged, so dismissing the first tooltip does not mark
        // the tutorial complete, and the first step shows again the next time the screen is laid
        // out.
        if (tooltip.getTag(R.id.tag_bs_tutorial) != null) {
            DrumPadMachineApplication.getPrefs().edit().putBoolean("prefs_tooltip_bs_complite", true).apply();
        }
    }

    /**
     * Registered only when the preset is not yet downloaded (see restoreLessonState); it starts
     * the playback session once the load for the matching preset succeeds.
     */
    private BroadcastReceiver presetLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id yields -2, and the ids are compared as text. Broadcasts for other
            // presets are ignored, and a failed load leaves the controls disabled.
            String presetId = "" + intent.getIntExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", -2);
            boolean success = intent.getBooleanExtra("resultSuccess", false);
            if (!(""+ BeatSchoolLessonActivity.this.presetId).equalsIgnoreCase(presetId)) return;

            if (success) {
                startPlaybackSession();
            }
        }
    };

    /**
     * Sound engine callbacks. The listen and lesson buttons stay disabled from restoreLessonState
     * until the preset has loaded.
     */
    private SoundEngine.SoundEngineListener soundListener = new SoundEngine.SoundEngineListener() {
        @Override
        public void onPresetLoaded() {
            // The enable runs 100 ms later through the view's message queue; the null checks
            // inside cover views that ButterKnife has already unbound in onDestroy.
            mPreview.postDelayed(() -> this.enableControls(), 100);
        }

        private void enableControls() {
            if (mPreview != null) {
                mPreview.setEnabled(true);
            }
            if (mLessonBtn != null){
                mLessonBtn.setEnabled(true);
            }
        }

        @Override
        public void onPresetMissing(int presetId) {
            // Error dialog asking the user to download the preset again; the lesson controls stay
            // disabled.
            com.belveren.drum.pad.machine.beat.AppUtils.showDialog(BeatSchoolLessonActivity.this, R.string.error, R.string.preset_corrupted_please_redownload, -1, R.string.ok, R.string.cancel, false, -1);
        }

        @Override
        public void onPadsChanged() {

        }
    };

    /**
     * Number of started attempts, counted in startLesson and reset to zero only when moving to the
     * next lesson; reported in the lesson_finished event.
     */
    int attempts = 0;
    /**
     * These flags and lessonStartTime feed the analytics events and are cleared by
     * resetLessonState after each scored attempt.
     */
    boolean listenPressed = false;
    boolean playPressed = false;
    boolean scenePressed = false;
    /** True once the user has tapped at least one pad during the current attempt. */
    boolean padFirstTapped = false;
    /**
     * Elapsed-realtime ms at which the current attempt was started, or -1 before any attempt.
     */
    long lessonStartTime = -1;

    /**
     * Preview plays the lesson automatically; play waits for the user's taps. setMode is the only
     * place that also switches the layouts' demo mode.
     */
    private int mode = MODE_PREVIEW; // 0 = preview, 1 = play
    private static final int MODE_PREVIEW = 0;
    private static final int MODE_PLAY = 1;
    /**
     * Index of the flipper child on screen, 0 or 1; changed only by switchScene.
     */
    private int currentScene = 0;

    /**
     * Holds the running progress timer. Clearing it stops the timer without its completion
     * callback, so onPlaybackStopped runs only when the full tick range has elapsed.
     */
    private io.reactivex.disposables.CompositeDisposable progressDisposables = new io.reactivex.disposables.CompositeDisposable();

    private static final String EXTRA_LESSON = "BeatSchoolLessonActivity.extra_lesson";
    private static final String EXTRA_PRESET_ID = "BeatSchoolLessonActivity.extra_preset_id";

    BeatSchoolDTO lesson;
    int presetId;

    /**
     * Per pad index, the taps of the current attempt as a start offset and a length in ms, both
     * measured from the first tap. Cleared in startLesson and compared with the lesson in
     * buildLessonStats.
     */
    HashMap<Integer, ArrayList<PadDTO>> padHistory = new HashMap<>(); // recorded taps per pad
    /**
     * Press time of each pad that is currently held, in ms since the first tap, keyed by pad
     * index; removed when the tap completes.
     */
    SparseArray<Long> pendingPadStarts = new SparseArray<>();
    /**
     * Default until restoreLessonState reads the preset's tempo; startProgressTimer turns it into
     * a step length.
     */
    int tempo = 120;
    /**
     * Next sequencer step to search for hits in play mode; steps before it have already had their
     * markers shown.
     */
    int sequencerPosition = 0;
    /**
     * Elapsed-realtime ms of the first tap in an attempt, or -1 while the attempt has not begun.
     * Every recorded offset is relative to it.
     */
    long playStartTime = -1;

    /**
     * Hint view shown when the next pads to tap are on the scene that is not displayed.
     */
    View tapMarker;
    DrumpadLayout.PadActionListener padActionListener = this::onPadAction;

    /**
     * Receives touch events from both layouts with a global pad index. Action 0 is handled as a
     * press and 1 as a release, and only play mode reacts.
     */
    private void onPadAction(int padNum, int action) {
        DebugLog.verbose(logTag, String.format("Pad action: idx=%s, action=%s", padNum, action));
        PadButton pad = padButtons.get(padNum);
        // Disabled pads are ignored, so their taps are neither recorded nor advance the sequence.
        if (pad == null || pad.isEnabled() == false) return;

        // Current step, rounded down from the bar's ten ticks per step. startLesson leaves the bar
        // one step before the first hit, so the timer starts from there.
        int position = mProgress.getProgress() / 10;
        switch (mode) {
            case MODE_PLAY:
                padFirstTapped = true;
                long currentTime = SystemClock.elapsedRealtime();
                switch (action) {
                    case 0:
                        // start tap
                        padButtons.get(padNum).setTapMarketVisible(0);
                        // The first tap of an attempt fixes the time origin and starts the
                        // progress timer; later taps reuse that origin.
                        if (playStartTime < 0) {
                            playStartTime = currentTime;
                            mPLayLabel.setText(R.string.playing);
                            startProgressTimer(position);
                        }
                        // The press time is kept until release. A pressed pad has its marker
                        // cleared just before this, so once every marked pad of the group has been
                        // pressed, the count below drops to zero.
                        pendingPadStarts.put(padNum, currentTime - playStartTime);
                        // Scans forward from sequencerPosition to the next step with any hits,
                        // marks those pads and leaves sequencerPosition one past that step.
                        // Example: if steps 4 and 5 are empty and step 6 has hits, it skips 4 and
                        // 5 and ends at 7. If no hits remain, it stops at the sequencer size and
                        // shows no markers.
                        if (countActivePads() == 0) {
                            // seek for next group
                            while (sequencerPosition < lesson.getSequencerSize()) {
                                HashMap<Integer, PadDTO> lessonPads = padsForStep(sequencerPosition, false);
                                if (lessonPads.size() > 0) {
                                    showTapMarkers(lessonPads);
                                    int scene = sceneForPadMap(lessonPads);
                                    // When the group lies on the hidden scene, the hint is shown
                                    // instead of switching scenes, so the user switches by hand.
                                    if (scene >= 0 && currentScene != scene) {
                                        tapMarker.setVisibility(View.VISIBLE);
                                    }
                                    sequencerPosition++;
                                    break;
                                } else {
                                    sequencerPosition++;
                                }
                            }
                        }
                        break;

                    case 1:
                        // complete tap
                        long start = pendingPadStarts.get(padNum, -1L);
                        // A release without a stored press is ignored.
                        if (start >= 0) {
                            ArrayList<PadDTO> hist = padHistory.get(padNum);
                            if (hist == null) {
                                hist = new ArrayList<>();
                                padHistory.put(padNum, hist);
                            }
                            // Stored as start and length in ms from the first tap. Example: a
                            // first tap at 10,000 ms, this press at 10,500 and its release at
                            // 10,620 give start 500 and length 120. Both values are narrowed to
                            // int.
                            hist.add(new PadDTO((int) start, (int) (currentTime - playStartTime - start)));
                            pendingPadStarts.remove(padNum);
                        }
                        break;
                }
                break;

            case MODE_PREVIEW:
            default:
                break;
        }
    }

    /**
     * Clears the per-attempt analytics flags after a scored attempt, so the next attempt is
     * reported on its own.
     */
    private void resetLessonState() {
        listenPressed = false;
        playPressed = false;
        scenePressed = false;
        padFirstTapped = false;
        lessonStartTime = -1;
    }

    /**
     * Counts pads in both scenes whose tap marker is still visible, which is the part of the
     * current group not yet pressed.
     */
    private int countActivePads() {
        int active = 0;
        for (PadButton pad : padButtons) {
            if (pad.isTapMarkerVisible()) active++;
        }
        return active;
    }


    /**
     * Launches the lesson for a preset and logs the preset selection. If the activity can't be
     * started, the error is logged and reported instead of thrown, and the analytics event is
     * skipped.
     */
    public static void start(Context context, BeatSchoolDTO lesson, int presetId) {
        Intent intent = new Intent(context, BeatSchoolLessonActivity.class);
        intent.putExtra(EXTRA_LESSON, lesson);
        intent.putExtra(EXTRA_PRESET_ID, presetId);
        try {
            context.startActivity(intent);

            AnalyticsTracker.trackEventWithParams(
                    "preset_selected",
                    AnalyticsTracker.EventParam.of("preset_id", ""+presetId),
                    AnalyticsTracker.EventParam.of("type", DrumPadMachineApplication.getInstance().getPresets().isPresetAvailable(presetId) ? "free" : "premium"),
                    AnalyticsTracker.EventParam.of("status", PadsActivity.getPresetStatus(presetId)),
                    AnalyticsTracker.EventParam.of("placement", "lessons_list")
            );
        } catch (Exception exc) {
            DebugLog.error(logTag, String.format("Can't launch activity due reason: %s", exc.getMessage()));
            Crashlytics.logException(exc);
        }
    }

    /**
     * Builds both scenes, wires the controls, initialises the sound engine and loads the lesson.
     * The pad list must be complete and numbered before restoreLessonState hands it to the sound
     * engine and before any pad event can arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m.loadAds(this);

        setContentView(R.layout.activity_lesson);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.unbinder = ButterKnife.bind(this);

        // setup scene container
        // scene 0
        getLayoutInflater().inflate(R.layout.drumpad_scene_container, mFlipper);
        // Each inflated container holds its DrumpadLayout as first child; the second inflate
        // appends scene 1 after scene 0.
        primaryPadLayout = (DrumpadLayout) ((ViewGroup) mFlipper.getChildAt(0)).getChildAt(0);

        // scene 1
        getLayoutInflater().inflate(R.layout.drumpad_scene_container, mFlipper);
        secondaryPadLayout = (DrumpadLayout) ((ViewGroup) mFlipper.getChildAt(1)).getChildAt(0);

        padButtons = findPadButtons(primaryPadLayout);
        primaryPadLayout.setPadButtons(padButtons);
        primaryPadLayout.setOnPadActionListener(padActionListener);
        // Both layouts start in demo mode to match the initial preview mode; setMode toggles this
        // later.
        primaryPadLayout.setDemoMode(true);

        ArrayList<PadButton> secondaryPadButtons = findPadButtons(secondaryPadLayout);
        secondaryPadLayout.setPadButtons(secondaryPadButtons);
        secondaryPadLayout.setDemoMode(true);
        secondaryPadLayout.setOnPadActionListener(padActionListener);

        // setup pads indexes
        padButtons.addAll(secondaryPadButtons);
        // Secondary buttons follow the primary ones, so numbers past the primary count address
        // scene 1. Example: with 12 pads per grid, the first secondary pad becomes number 12.
        for (int i = 0; i < padButtons.size(); i++) {
            padButtons.get(i).setPadNum(i);
        }

        findViewById(R.id.bs_back).setOnClickListener((View v) -> onBackClicked(v));

        // Listen and play stay disabled until the sound engine reports the preset loaded.
        mPreview.setEnabled(false);
        mPreview.setOnClickListener((View v) -> onPreviewClicked(v));
        // Touching the listen button stops its attention animation; returning false lets the click
        // still fire.
        mPreview.setOnTouchListener((View v, MotionEvent e) -> onPreviewTouched(v, e));

        mLessonBtn.setEnabled(false);
        mLessonBtn.setOnClickListener((View v) -> onLessonButtonClicked(v));

        tapMarker = findViewById(R.id.tap_marker);

        soundEngine.addListener(soundListener);

        if (!soundEngine.isSoundPoolReady()) {
            // The engine is initialised only when its sound pool is not ready yet.
            soundEngine.initEngine(this, 24);
        }

        // A fresh launch reads the lesson from the intent; a recreated activity reads it from the
        // state saveLessonState wrote.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            restoreLessonState(bundle);
        } else {
            restoreLessonState(savedInstanceState);
        }
        // Runs once after the first layout, so the tooltip can be anchored to the measured listen
        // button; the listener removes itself on entry. Errors while building the tooltip are
        // swallowed.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // gets called after layout has been done but before display
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Older API levels only offer the deprecated name of the same removal method.
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                try {
                    if (DrumPadMachineApplication.getPrefs().getBoolean("prefs_tooltip_bs_complite", false) == false) {
                        tooltip = new TooltipOverlay.TooltipBuilder()
                                .setActivity(BeatSchoolLessonActivity.this)
                                .setListener(BeatSchoolLessonActivity.this)
                                .setExtraPaddingY(4)
                                .setTarget(mPreview)
                                .setTextRes(R.string.beatschool_tutorial_step1)
                                .build();
                    }
                } catch (Exception exc) {

                }

            }
        });

        // On Lollipop and later the insets listener picks the system UI flags; older versions just
        // hide the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> onApplyWindowInsets(v, insets));
        } else {
            hideSystemUi();
        }

        // subscribe for banner settings changes
        subscriptions.add(DrumPadMachineApplication.getInstance().getSettings().observeSessionEvents()
                .filter((String key) -> isBannerSettingKey(key))
                .subscribe((String key) -> onSettingsChanged(key))
        );

    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void onPreviewClicked(View v) {
        startPreview();
    }

    private boolean onPreviewTouched(View v, MotionEvent e) {
        stopPreviewAnimation();
        return false;
    }

    private void onLessonButtonClicked(View v) {
        // start lesson
        startLesson();
    }


    /**
     * When a display cutout has a top safe inset, fullscreen is cleared so the status bar stays
     * and only navigation is hidden immersively; otherwise both bars are hidden. The system window
     * insets are consumed and returned.
     */
    private WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        DisplayCutoutCompat cutout = insets.getDisplayCutout();

        if (cutout != null && cutout.getSafeInsetTop() > 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else {
            hideSystemUi();
        }

        return insets.consumeSystemWindowInsets();
    }

    /**
     * Matches the literal key string emitted by the settings session events.
     */
    private static boolean isBannerSettingKey(String value) throws Exception {
        return "ISessionSettings.SETT_BANNER_PLACEMENTS".equals(value);
    }

    private void onSettingsChanged(String settingKey) throws Exception {
        refreshBannerState();
    }

    private void refreshBannerState() {
        DrumPadMachineApplication.getInstance().getSettings().isPremium();
        // Passes true, which takes the hiding branch of setBannerVisible.
        setBannerVisible(true);
    }

    /**
     * Shows or hides the bottom banner plate: true hides it, false shows it. bannerVisible makes
     * both directions idempotent.
     */
    private void setBannerVisible(boolean premium) {
        String TAG = logTag;
        AppLogger.INSTANCE.debug(TAG, String.format("Check banner state, premium: %s", premium + ""));
        final FrameLayout plate = findViewById(R.id.bottomPanel);
        if (premium) {
            if (bannerVisible) {
                AppLogger.INSTANCE.debug(TAG, String.format("Banner is visible, need to hide"));
                DubstepClubPreset.hideBanner(plate);
                plate.setVisibility(View.GONE);
                bannerVisible = false;
            } else {
                AppLogger.INSTANCE.debug(TAG, String.format("Banner is hidden, nothing to do"));
                // Нет баннера
                // то и ничего не надо делать
            }
        } else {
            if (bannerVisible == false) {
                AppLogger.INSTANCE.debug(TAG, String.format("Banner is hidden, need to show"));
                plate.setVisibility(View.VISIBLE);
                DubstepClubPreset.showBanner(plate);
                bannerVisible = true;
            } else {
                AppLogger.INSTANCE.debug(TAG, String.format("Banner is visible, nothing to do"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A visible tooltip takes the back press: it is dismissed and the screen stays.
        if (tooltip != null && tooltip.getVisibility() == View.VISIBLE) {
            tooltip.dismiss();
            return;
        }
        super.onBackPressed();
        // Reached only when no tooltip was visible; stores the pads placement after the base
        // handling.
        DrumPadMachineApplication.getInstance().getSettings().putPlacement("pads", "tutorial");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the result popup started in onPlaybackStopped; other request codes go to the
        // base class. A result without extras changes nothing.
        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    // Three outcomes. Completed opens the congratulations screen and closes this
                    // one. A restart flag explicitly set to false loads the next lesson in place.
                    // Anything else, including a missing restart flag, retries the same lesson.
                    if (data.getExtras().getBoolean(BeatSchoolResultPopup.extraResultComplete, false)) {
                        BeatSchoolCongratsActivity.start(this, presetId);
                        finish();
                    } else if (data.getExtras().getBoolean(BeatSchoolResultPopup.extraRestart, true) == false) {
                        BeatSchoolDTO lesson = findNextLesson();
                        if (lesson != null) {
                            Bundle extras = new Bundle();
                            extras.putInt(EXTRA_PRESET_ID, presetId);
                            extras.putSerializable(EXTRA_LESSON, lesson);
                            // Reuses restoreLessonState with a built bundle, so the new lesson
                            // goes through the same preset loading and UI setup as on creation,
                            // and the attempt counter starts over. Without a next lesson, the
                            // current one stays loaded.
                            restoreLessonState(extras);
                            attempts = 0;
                        }

                        DubstepClubPreset.showRewardedVideo("interstitial_level_finished");
                    } else {
                        startLesson();
                        DubstepClubPreset.showInterstitial("interstitial_level_finished");
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Drives the progress bar from tick start*10 to the end, one emission per tick on the main
     * thread, and completion calls onPlaybackFinished. Example: with 16 steps and start 0, 170
     * ticks run, 0 through 169, one step past the bar's maximum of 160.
     */
    private void startProgressTimer(int start) {
        // Clearing first stops any running timer instead of adding a second one.
        progressDisposables.clear();

        // total tick count
        final int totalCount = (lesson.getSequencerSize() + 1 - start) * 10;

        // the progress bar has 10 ticks per sequencer step, so the tick period follows the preset tempo
        final int period = RhythmScorer.tempoToStepMs(tempo); // ms
        // Each tick is a tenth of the step length, kept in microseconds to keep the fraction.
        // Example: a 125 ms step gives 12,500 µs per tick.
        final int periodTick = period * 1000 / 10; // us

        // With an initial delay of zero, the first tick fires at once.
        progressDisposables.add(Observable.intervalRange(start * 10, totalCount, 0, periodTick, TimeUnit.MICROSECONDS, io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Long tick) -> updatePlayhead(tick),
                        (Throwable error) -> logError(error),
                        () -> onPlaybackFinished()));
    }

    private static void logError(Throwable error) throws Exception {
        DebugLog.errorWithThrowable(logTag, String.format("Something wrong: %s", error.getMessage()), error);
        Crashlytics.logException(error);
    }

    private void onPlaybackFinished() throws Exception {
        onPlaybackStopped(false);
    }

    /**
     * Called when the timer completes. In preview it goes straight into a play attempt; in play it
     * scores, schedules a reminder, logs the outcome and opens the result popup.
     */
    private void onPlaybackStopped(boolean stopPads) {

        mFlipper.setKeepScreenOn(false);

        // playAllPads is called through resetPlayback only after a preview, not after a play
        // attempt; both cases release every pad.
        resetPlayback(mode != MODE_PLAY);

        if (mode == MODE_PREVIEW) {
            // системные подсказки
            if (DrumPadMachineApplication.getPrefs().getBoolean("prefs_tooltip_bs_complite", false) == false) {
                // Second tutorial step, anchored to the lesson button. It is tagged, so dismissing
                // it marks the tutorial complete.
                tooltip = new TooltipOverlay.TooltipBuilder()
                        .setActivity(BeatSchoolLessonActivity.this)
                        .setListener(BeatSchoolLessonActivity.this)
                        .setExtraPaddingY(4)
                        .setTarget(mLessonBtn)
                        .setTextRes(R.string.beatschool_tutorial_step2)
                        .build();

                tooltip.setTag(R.id.tag_bs_tutorial, true);
            }
            startLesson();
        } else if (mode == MODE_PLAY) {
            BeatSchoolStatsDTO stats = buildLessonStats();
            // If the best result is at difficulty level 0, the reminder is scheduled for this
            // lesson; otherwise it is scheduled for the next lesson, if there is one.
            if (RhythmScorer.difficultyLevel(stats.getBest()) == 0) {
                PushScheduler.scheduleBeatschoolPush(presetId, lesson.getId());
            } else {
                BeatSchoolDTO nextLesson = findNextLesson();
                if (nextLesson != null) {
                    PushScheduler.scheduleBeatschoolPush(presetId, nextLesson.getId());
                }
            }
            // analytics
            if (RhythmScorer.difficultyLevel(stats.getLast()) == 0) {
                // level failed
                AnalyticsTracker.trackEventWithParams(
                        "lesson_failed",
                        AnalyticsTracker.EventParam.of("preset_id", ""+presetId),
                        AnalyticsTracker.EventParam.of("lesson_id", ""+lesson.getId()),
                        AnalyticsTracker.EventParam.of("time_1s", elapsedSeconds()),
                        AnalyticsTracker.EventParam.of("listen_button", listenPressed ? "1" : "0"),
                        AnalyticsTracker.EventParam.of("play_button", playPressed ? "1" : "0"),
                        AnalyticsTracker.EventParam.of("scene_button", scenePressed ? "1" : "0"),
                        AnalyticsTracker.EventParam.of("result", RhythmScorer.formatPercent(stats.getLast()))
                );
            } else {
                AnalyticsTracker.trackEventWithParams(
                        "lesson_finished",
                        AnalyticsTracker.EventParam.of("preset_id", ""+presetId),
                        AnalyticsTracker.EventParam.of("lesson_id", ""+lesson.getId()),
                        AnalyticsTracker.EventParam.of("time_1s", elapsedSeconds()),
                        AnalyticsTracker.EventParam.of("listen_button", listenPressed ? "1" : "0"),
                        AnalyticsTracker.EventParam.of("play_button", playPressed ? "1" : "0"),
                        AnalyticsTracker.EventParam.of("scene_button", scenePressed ? "1" : "0"),
                        AnalyticsTracker.EventParam.of("result", RhythmScorer.formatPercent(stats.getLast())),
                        AnalyticsTracker.EventParam.of("attempts", ""+attempts)
                );

            }
            resetLessonState();

            // The popup is started with requestCode, so its answer comes back through
            // onActivityResult; mode returns to preview in the meantime.
            BeatSchoolResultPopup.start(this, requestCode, stats, isLastLesson());
            mode = MODE_PREVIEW;
        }
    }

    /**
     * Scales the lesson's pads using the preset, scores the recorded taps against them, then saves
     * the score. The stats object returned by the save call replaces the local copy and is what
     * the caller gets.
     */
    private BeatSchoolStatsDTO buildLessonStats() {
        // score the attempt and store it
        final HashMap<Integer, ArrayList<PadDTO>> scaledPads = RhythmScorer.scaledPads(getPresets().getPreset(presetId), lesson);
        double score = RhythmScorer.computeAccuracy(scaledPads, padHistory);
        BeatSchoolStatsDTO stats = getPresets().getBeatSchoolStats(presetId, lesson.getId());
        stats.setLast(score);
        stats = getPresets().saveBeatSchoolScore(stats.getPresetId(), stats.getLessonId(), score);
        return stats;
    }

    private boolean isLastLesson() {
        return findNextLesson() == null;
    }

    /**
     * Every tick moves the bar; on every tenth tick, a step boundary, the lesson's hits for that
     * step are handled. Example: tick 30 handles step 3, while ticks 31 to 39 only move the bar.
     */
    private void updatePlayhead(long tick) {
        int step = (int) tick;
        mProgress.setProgress(step);
        if (tick % 10 == 0) {
            int pos = (int) tick / 10;
            // With durations checked, a long hit is returned for every step it spans, so the
            // preview can press at its start and release near its end.
            HashMap<Integer, PadDTO> lessonHits = padsForStep(pos, true);
            for (Map.Entry<Integer, PadDTO> entry : lessonHits.entrySet()) {
                int padNum = entry.getKey();
                PadDTO group = entry.getValue();
                if (padNum < 0 || group == null) continue;
                PadButton button = padButtons.get(padNum);
                if (button == null) continue;
                switch (mode) {
                    case MODE_PLAY:
                        break;

                    case MODE_PREVIEW:
                    default:
                        // Zero-length hits are pressed at their step. A longer hit is tapped on
                        // its start step and released on the step before its end. Example: start 2
                        // and end 5 tap at step 2 and release at step 4.
                        if (group.getDuration() == 0 && mode == MODE_PREVIEW) {
                            // emulate pad touch
                            button.onTouchDown();
                        } else if (group.getStart() == pos) {
                            // emulate tap
                            button.handleTap();
                        } else if ((group.getEnd() - 1) == pos) { // Use -1 offset as sequencer ends at the beginning of the last hit node
                            // emulate end of tap
                            button.onTouchUp();
                        }
                        break;
                }
            }

            // highlight scene if any
            if (mode == MODE_PREVIEW) {
                // Only the preview follows the hits by switching scenes automatically.
                highlightPads(lessonHits);
            }
        }
    }

    /**
     * For each lesson pad key, finds the first hit group matching the step. With checkDuration and
     * a positive duration, a group matches any step in [start, end); otherwise it matches only its
     * start step. Keys that fail to parse become -1, and later ones overwrite earlier ones under
     * that key; callers that index pads skip negative keys.
     */
    private HashMap<Integer, PadDTO> padsForStep(int step, boolean checkDuration) {
        HashMap<Integer, PadDTO> hits = new HashMap<>();
        if (lesson.getPads() != null) {
            for (Map.Entry<String, List<PadDTO>> entry : lesson.getPads().entrySet()) {
                int pad = AppUtils.parseIntOrDefault(entry.getKey(), -1);

                if (entry.getValue() != null) {
                    for (PadDTO group : entry.getValue()) {
                        boolean satisfy;
                        if (checkDuration && group.getDuration() > 0) {
                            satisfy = group.getStart() <= step && group.getEnd() > step;
                        } else {
                            satisfy = group.getStart() == step;
                        }
                        if (satisfy) {
                            hits.put(pad, group);
                            break;
                        }
                    }
                }
            }
        }
        return hits;
    }

    /**
     * Starts a play attempt; the timer is started by the first tap, not here. The loop finds the
     * first step with hits, marks those pads, switches to their scene and leaves the bar one step
     * before. Example: first hits at step 3 set the bar to 0, 10 and 20 and then stop, so the
     * first tap starts the timer from step 2.
     */
    private void startLesson() {

        AnalyticsTracker.trackEventWithParams(
                "lesson_start",
                AnalyticsTracker.EventParam.of("preset_id", ""+presetId),
                AnalyticsTracker.EventParam.of("lesson_id", ""+lesson.getId())
        );

        stopPreviewAnimation();

        attempts++;
        playPressed = true;
        lessonStartTime = SystemClock.elapsedRealtime();
        // resetPlayback clears old markers and the timer before new ones are set. The mode changes
        // afterwards, which takes the layouts out of demo mode.
        resetPlayback(true);
        padHistory.clear();
        mLessonBtn.setSelected(true);
        setMode(MODE_PLAY);
        for (int i = 0; i<lesson.getSequencerSize(); i++) {
            // looking for hit at current position
            HashMap<Integer, PadDTO> hits = padsForStep(i, false);
            if (hits.size() > 0) {
                highlightPads(hits);
                showTapMarkers(hits);
                sequencerPosition = i + 1;
                break;
            }
            // progress to next pos
            mProgress.setProgress(i * 10);
        }
    }

    /**
     * Plays the lesson automatically from step 0. On completion, onPlaybackStopped then starts a
     * play attempt.
     */
    private void startPreview() {
        listenPressed = true;
        resetPlayback(true);
        mPreview.setSelected(true);
        setMode(MODE_PREVIEW);
        startProgressTimer(0);
        mPreviewLabel.setText(R.string.listening);
    }

    /**
     * Marks each pad of a group as the next to tap; countActivePads counts these same markers.
     */
    private void showTapMarkers(HashMap<Integer, PadDTO> hits) {
        if (hits != null && hits.size() > 0) {
            for (Map.Entry<Integer, PadDTO> entry : hits.entrySet()) {
                if (entry.getKey() < 0) continue;
                final PadButton pad = padButtons.get(entry.getKey());
                final PadDTO track = entry.getValue();
                if (pad == null || track == null) continue;
                pad.setTapMarketVisible(1);
            }
        }
    }

    private void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            primaryPadLayout.setDemoMode(this.mode == MODE_PREVIEW);
            secondaryPadLayout.setDemoMode(this.mode == MODE_PREVIEW);
        }
    }

    /**
     * Returns the UI to idle: stops the timer without completion, clears markers, releases every
     * pad, and resets the labels and the tap clock. With stopPads the engine's playAllPads is also
     * called.
     */
    private void resetPlayback(boolean stopPads) {
        tapMarker.setVisibility(View.GONE);
        sequencerPosition = 0;

        if (stopPads) {
            soundEngine.playAllPads();
        }
        mPreview.setSelected(false);
        mPreviewLabel.setText(R.string.listen);
        mLessonBtn.setSelected(false);
        mPLayLabel.setText(R.string.play);
        progressDisposables.clear();
        mProgress.setProgress(0);
        playStartTime = -1;
        if (padButtons != null) {
            for (PadButton pad : padButtons) {
                pad.setTapMarketVisible(0);
                pad.onTouchUp();
            }
        }
    }

    /**
     * Reloads the sound engine with only the lesson's pads, then shows the scene of those pads.
     * Called directly when the preset is already on the device, otherwise from the download
     * receiver.
     */
    private void startPlaybackSession() {
        soundEngine.unloadAllSamples();
        soundEngine.reloadSoundPool();
        soundEngine.loadPresetById(BeatSchoolLessonActivity.this, presetId, getPadIds());
        Set<String> padIds = null;
        if (lesson.getPads() != null)
            padIds = lesson.getPads().keySet();

        switchSceneForPads(padIds);

        DrumPadMachineApplication.getInstance().getSettings().isPremium();
    }


    /**
     * Turns the pad indexes of a hit group into strings and switches to their scene if it is not
     * shown.
     */
    void highlightPads(HashMap<Integer, PadDTO> hits) {
        Set<String> sceneData = new HashSet<String>();
        if (hits != null) {
            for (Integer padNum : hits.keySet()) {
                sceneData.add("" + padNum);
            }
        }

        switchSceneForPads(sceneData);
    }


    /**
     * Does nothing for a null or empty set, or for one without a non-negative pad.
     */
    void switchSceneForPads(Set<String> padIds) {

        if (padIds != null && padIds.size() > 0) {
            int scene = sceneForPadIds(padIds);

            if (scene >= 0 && currentScene != scene) {
                switchScene();
            }
        }
    }

    int sceneForPadMap(HashMap<Integer, PadDTO> hits) {
        Set<String> sceneData = new HashSet<String>();
        if (hits != null) {
            for (Integer padNum : hits.keySet()) {
                sceneData.add("" + padNum);
            }
        }

        return sceneForPadIds(sceneData);
    }

    /**
     * The first non-negative id the set yields decides: above 11 is scene 1, and 0 to 11 is scene
     * 0. Negative and unparseable ids are skipped, and -1 means no scene. For a set mixing both
     * scenes, the answer depends on HashSet iteration order.
     */
    int sceneForPadIds(Set<String> padIds) {
        if (padIds != null) {
            for (String padStr : padIds) {
                int pad = AppUtils.parseIntOrDefault(padStr, -1);
                // scenes logic
                if (pad > 11) {
                    return 1;
                }
                if (pad >= 0) {
                    return 0;
                }
            }
        }

        return -1;
    }



    /**
     * Lesson pad keys as integers, skipping keys that don't parse; empty when the lesson has no
     * pads.
     */
    private List<Integer> getPadIds() {
        List<Integer> result = new ArrayList<>();
        HashMap<String, List<PadDTO>> pads = lesson.getPads();

        if (pads != null) {
            result = new ArrayList<>(pads.size());
            for (String padId : pads.keySet()) {
                try {
                    Integer padIdValue = Integer.valueOf(padId);
                    result.add(padIdValue);
                } catch (Exception exc) {
                }
            }
        }

        return result;
    }

    /**
     * Hides the banner and stops playback without calling playAllPads. The timer is cleared
     * without completing, so an attempt interrupted here is not scored.
     */
    @Override protected void onPause() {
        setBannerVisible(true);
        super.onPause();
        resetPlayback(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Logs the closing event, unregisters the download receiver, releases the sound engine and
     * unbinds the views. Both disposable containers are disposed last, after super.
     */
    @Override
    protected void onDestroy() {

        AnalyticsTracker.trackEventWithParams(
                "lesson_closed",
                AnalyticsTracker.EventParam.of("preset_id", ""+presetId),
                AnalyticsTracker.EventParam.of("lesson_id", "" + lesson.getId()),
                AnalyticsTracker.EventParam.of("time_1s", elapsedSeconds()),
                AnalyticsTracker.EventParam.of("listen_button", listenPressed ? "1" : "0"),
                AnalyticsTracker.EventParam.of("play_button", playPressed ? "1" : "0"),
                AnalyticsTracker.EventParam.of("scene_button", scenePressed ? "1" : "0"),
                AnalyticsTracker.EventParam.of("pad_first_tap", padFirstTapped ? "1" : "0")
        );

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(presetLoadedReceiver);
        soundEngine.release();
        soundEngine.removeListener(soundListener);
        unbinder.unbind();
        super.onDestroy();
        progressDisposables.dispose();
        subscriptions.dispose();
    }

    /**
     * Whole seconds from lessonStartTime to now; before any attempt the start is -1.
     */
    private String elapsedSeconds() {
        return "" + (int) AppUtils.secondsBetween(lessonStartTime, SystemClock.elapsedRealtime(), 1.0);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveLessonState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The lesson is already restored from the saved state in onCreate.
    }

    /**
     * Banner state is refreshed on every resume, after the activity is fully resumed.
     */
    @Override protected void onPostResume() {
        super.onPostResume();
        refreshBannerState();
    }

    @Override protected void onResume() {
        super.onResume();
        // Keeps the screen on unless the auto-lock preference is set; onPlaybackStopped turns it
        // off again.
        mFlipper.setKeepScreenOn(!DrumPadMachineApplication.getPrefs().getBoolean("prefs_auto_lock",
                false));
    }

    /**
     * True when the settings list a banner placement named lesson.
     */
    boolean hasLessonFeature() {
        return DrumPadMachineApplication.getInstance().getSettings().hasBannerPlacement("lesson");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Fires on every focus gain, so returning from the result popup also logs screen_opened.
        if (hasFocus) {
            AnalyticsTracker.trackEventWithParams("screen_opened", AnalyticsTracker.EventParam.of("placement", "lesson"));
        }
    }

    /**
     * Walks rows, then cells, and takes each cell's first child as the pad, disabling its
     * selection. The row-by-row order fixes the pad numbers.
     */
    private ArrayList<PadButton> findPadButtons(ViewGroup parentLayout) {
        ArrayList<PadButton> result = new ArrayList<>();
        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) parentLayout.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {

                ViewGroup cell = (ViewGroup) row.getChildAt(j);
                PadButton pad = (PadButton) cell.getChildAt(0);
                pad.setSelectionDisabled(true);

                result.add(pad);
            }
        }

        return result;
    }


    /**
     * Writes only when a lesson is loaded; restoreLessonState reads the same keys.
     */
    private void saveLessonState(Bundle outState) {
        if (lesson != null) {
            outState.putSerializable(EXTRA_LESSON, lesson);
            outState.putInt(EXTRA_PRESET_ID, presetId);
        }
    }

    /**
     * Disables listen and play, and takes lesson and preset id from the bundle, keeping the
     * current values for missing keys. It applies the preset's name and tempo and sizes the bar,
     * then loads the sound engine now or after a download. Used on creation and when moving to the
     * next lesson.
     */
    private void restoreLessonState(Bundle bundle) {
        if (bundle != null) {
            mPreview.setEnabled(false);
            mLessonBtn.setEnabled(false);
            if (bundle.containsKey(EXTRA_LESSON)) {
                lesson = (BeatSchoolDTO) bundle.getSerializable(EXTRA_LESSON);
            }
            if (bundle.containsKey(EXTRA_PRESET_ID)) {
                presetId = bundle.getInt(EXTRA_PRESET_ID);
            }
            PresetInfoDTO preset = getPresets().getPreset(presetId);
            if (preset != null) {
                mPackName.setText(preset.getName());
                tempo = preset.getTempo();
            }

            if (lesson != null && lesson.getPads() != null) {
                mLessonTitle.setText(RhythmScorer.lessonTitle(lesson));
                // Ten ticks per step, matching startProgressTimer and updatePlayhead.
                mProgress.setMax(lesson.getSequencerSize() * 10);

                soundEngine.setPadButtons(padButtons);

                // A downloaded preset loads at once; otherwise the receiver waits for the load
                // broadcast while the download popup runs.
                if (getPresets().isPresetDownloaded(presetId)) {
                    AnalyticsTracker.trackEventWithParams(
                            "preset_opened",
                            AnalyticsTracker.EventParam.of("preset_id", ""+presetId),
                            AnalyticsTracker.EventParam.of("type", getPresets().isPresetAvailable(presetId) ? "free" : "premium"),
                            AnalyticsTracker.EventParam.of("status", PadsActivity.getPresetStatus(presetId)),
                            AnalyticsTracker.EventParam.of("placement", "tutorial")
                    );
                    startPlaybackSession();
                } else {
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(presetLoadedReceiver, new IntentFilter("com.belveren.drum.pad.machine.beat.load-preset"));
                    DownloadingPresetPopup.show(this, presetId, false);
                }

                // animate the listen button while the lesson has no score yet
                BeatSchoolStatsDTO history = DrumPadMachineApplication.getInstance().getPresets().getBeatSchoolStats(presetId, lesson.getId());
                // A best score under 1e-4 counts as never passed, and the listen button is
                // animated.
                if (history.getBest() < 1e-4f) {
                    startPreviewAnimation();
                }

                // Scene switching is offered only when the lesson uses pads of both scenes.
                mChangeScene.setEnabled(hasMixedScenes());
            }
        }

        // Runs even when the bundle is null.
        soundEngine.resetPadButtons();
    }

    /**
     * True only when at least one parseable id is above 11 and at least one is 11 or below;
     * negative ids count toward the first scene.
     */
    private boolean hasMixedScenes() {
        if (lesson == null || lesson.getPads() == null) { return false; }
        int scene_a = 0;
        int scene_b = 0;

        for (String padId : lesson.getPads().keySet()) {
            try {
                int pad = Integer.valueOf(padId);
                if (pad > 11) {
                    scene_b = 1;
                }

                if (pad <= 11) {
                    scene_a = 1;
                }
            } catch (Exception exc) {

            }
        }
        return scene_a == 1 && scene_b == 1;
    }

    /**
     * Scene button handler; records the press for analytics.
     */
    @OnClick
    void switchScene() {
        scenePressed = true;
        switchScene(mPreview);
    }

    /**
     * Toggles between the two flipper children, with slide directions and side icon to match, and
     * hides the scene hint.
     */
    public void switchScene(View view) {
        if (tapMarker.getVisibility() == View.VISIBLE) {
            tapMarker.setVisibility(View.GONE);
        }

        ImageView img = findViewById(R.id.bs_change_scene_icon);

        if (currentScene == 0) {
            currentScene = 1;
            mFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.enter_from_right));
            mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_left));
            mFlipper.setDisplayedChild(1);
            img.setImageResource(R.drawable.ic_bs_side_b);
        } else {
            currentScene = 0;
            mFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.enter_from_left));
            mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_right));
            mFlipper.setDisplayedChild(0);
            img.setImageResource(R.drawable.ic_bs_side_a);
        }
    }

    /**
     * Returns the first lesson in the preset's list whose order value is greater than the current
     * one, so the list order decides which later lesson comes next. Returns null when none exists
     * or when the preset or lesson is missing.
     */
    private BeatSchoolDTO findNextLesson() {
        BeatSchoolDTO result = null;

        PresetInfoDTO preset = getPresets().getPreset(presetId);
        if (lesson != null && preset != null && preset.getBeatSchool() != null) {
            for (BeatSchoolDTO l : preset.getBeatSchoolLessons()) {
                if (l.getOrderBy() > lesson.getOrderBy()) {
                    result = l;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Stores the lessons-list placement, then opens the pads screen with the current preset.
     */
    @OnClick
    void done() {
        DrumPadMachineApplication.getInstance().getSettings().putPlacement("pads", "lessons_list");
        PadsActivity.startWithCurrentPreset(this, null);
    }

    /**
     * Swaps in the frame animation drawable and starts it.
     */
    private void startPreviewAnimation() {
        if (mPreviewIcon != null) {
            mPreviewIcon.setImageResource(R.drawable.bs_play_animation);
            final AnimationDrawable frameAnimation = (AnimationDrawable) mPreviewIcon.getDrawable();
            if (frameAnimation != null) {
                frameAnimation.start();
            }
        }
    }

    /**
     * Restores the static icon only while the animation drawable is set, so calls in the normal
     * state change nothing.
     */
    private void stopPreviewAnimation() {
        if (mPreviewIcon != null) {
            if (mPreviewIcon.getDrawable() instanceof AnimationDrawable) {
                mPreviewIcon.setImageResource(R.drawable.ic_bs_auto);
            }
        }
    }

    /**
     * Immersive mode that hides both bars while laying out as if they were hidden, so content does
     * not jump when they appear.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }
}
