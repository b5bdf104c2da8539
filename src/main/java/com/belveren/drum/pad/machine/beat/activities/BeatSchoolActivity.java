/*
 * Shows the Beat School lesson list for one preset, with a header counting completed lessons and
 * earned stars. The preset id comes from the launch intent built by start(), or from the
 * saved-state bundle after re-creation. onCreate must restore it before it builds the adapter,
 * which is given that id. Each onResume recomputes the header from the stored lesson stats and
 * redraws the list. The bannerShown flag is shared by every banner call: the banner is hidden on
 * pause, and refreshed after resume and whenever the settings stream reports the banner placement
 * setting.
 */
package com.belveren.drum.pad.machine.beat.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.melvatia.log.AppLogger;
import com.crashlytics.android.Crashlytics;
import com.facebook.android.gms.ads.m;
import com.belveren.drum.pad.machine.beat.BaseActivity;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.DubstepClubPreset;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.activities.adapters.BeatSchoolAdapter;
import com.belveren.drum.pad.machine.beat.beatschool.RhythmScorer;
import com.belveren.drum.pad.machine.beat.preset.PresetsDataSource;
import com.belveren.drum.pad.machine.beat.storage.dto.BeatSchoolDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.ui.LinearSpacingItemDecoration;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;
import java.util.Locale;

/**
 *  Beat school, contain list of the available lessons for the selected preset
 */
public class BeatSchoolActivity extends BaseActivity
{
    private static final String TAG = BeatSchoolActivity.class.getSimpleName();

    //region Injections and local property
    @BindView(R.id.bs_lessons_count) TextView mLessonsCount; // Lesson count texview
    @BindView(R.id.bs_rewards_count) TextView mRewardsCount; // Rewards count texview
    @BindView(R.id.root) View mRoot;
    @BindView(R.id.list) RecyclerView mList; // List of the available lessons
    @BindView(R.id.bs_lesson_tittle) TextView mTitle; // Title of the screen
    @BindView(R.id.bs_pack_name) TextView mLesson; // Preset name
    @BindView(R.id.bs_done) View done;
    @BindView(R.id.bottomPanel) FrameLayout mBanner;

    Unbinder unbinder;
    /**
     * Used as the key both for the intent extra and for the saved-state bundle, so restoreState
     * reads either source in the same way.
     */
    public static final String PRESET_ID = "BeatSchoolActivity.presetID";
    /**
     * Only written into the intent by start(), and only when the lesson id is zero or more.
     */
    public static final String LESSON_ID = "BeatSchoolActivity.lessonId";

    /**
     * Looked up through the application singleton on every call rather than cached in a field.
     */
    protected static PresetsDataSource getDataManager() {
        return DrumPadMachineApplication.getInstance().getPresets();
    }
    //endregion

    //region Methods
    public static void start(Context context, int presetId) {
        // -1 is below the lessonId >= 0 check, so no lesson extra is added.
        start(context, presetId,-1);
    }

    /**
     * Static method to start Beat School activity
     * @param context - context to start the activity from
     * @param presetId - preset ID to show data for
     * @param lessonId - lesson ID, passed only when not negative
     */
    public static void start(Context context, int presetId, int lessonId) {
        Intent starter = new Intent(context, BeatSchoolActivity.class);
        starter.putExtra(PRESET_ID, presetId);

        // For example, start(ctx, 5, -1) puts only preset id 5, while start(ctx, 5, 0) also puts
        // lesson 0.
        if (lessonId >= 0) {
            starter.putExtra(LESSON_ID, lessonId);
        }

        // The analytics event sits after startActivity inside the try, so it is only sent when the
        // launch did not throw; a failure is logged and reported instead of crashing the caller.
        try {
            // Start beat school activity for certain preset
            context.startActivity(starter);
            // Track open school event
            AnalyticsTracker.trackEventWithParams("tutorial_opened", AnalyticsTracker.EventParam.of("preset_id", presetId + ""));
        } catch(Exception ex) {
            DebugLog.error(TAG, String.format("Can't start beatschool due reason: %s", ex.getMessage()));
            Crashlytics.logException(ex);
        }
    }

    /**
     * Holds the settings subscription made in onCreate; disposed in onDestroy so no banner
     * callback runs after the views are unbound.
     */
    CompositeDisposable disposables4 = new CompositeDisposable();
    /**
     * Starts false, so a hide request that arrives before any show does nothing.
     */
    private boolean bannerShown = false;

    /**
     * Stays -1 when neither the intent nor the saved bundle holds PRESET_ID; updateLessonProgress
     * then only changes the header if getPreset returns a preset.
     */
    private int presetId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m.loadAds(this);
        setContentView(R.layout.screen_beat_school);
        // Must come after setContentView, because the binding finds the views in the inflated
        // layout; the Unbinder is kept for onDestroy.
        unbinder = ButterKnife.bind(this);
        // Leave fullscreen mode when the display has a cutout
        ViewCompat.setOnApplyWindowInsetsListener(mRoot, this::applyWindowInsets);
        // Restore activity state
        restoreState(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);
        // Setup recycler view decoration
        mList.addItemDecoration(new LinearSpacingItemDecoration((int) getResources().getDimension(R.dimen.bs_card_padding)));
        // Setup recycler view layout manager (vertical list)
        mList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Setup recycler view adapter
        mList.setAdapter(new BeatSchoolAdapter(getDataManager(), presetId));
        // Set screen title
        mTitle.setText(R.string.tutorial);
        // Hide mark button
        done.setVisibility(View.GONE);

        // Refresh the banner when the banner placement setting changes
        disposables4.add(
            DrumPadMachineApplication
                .getInstance()
                .getSettings()
                .observeSessionEvents()
                .filter((String s) -> isBannerPlacementSetting(s))
                .subscribe((String s) -> this.onSettingsChanged(s))
        );
    }

    /**
     * When the cutout leaves a top safe inset, the fullscreen flag is cleared so content is not
     * drawn under the cutout. The insets are returned consumed, so child views do not apply them
     * again.
     */
    private WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        DisplayCutoutCompat cutout = insets.getDisplayCutout();
        if (cutout != null && cutout.getSafeInsetTop() > 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return insets.consumeSystemWindowInsets();
    }

    /**
     * Used as the stream filter; only an exact, case-sensitive match lets an event reach
     * onSettingsChanged.
     */
    private static boolean isBannerPlacementSetting(String setting) throws Exception {
        return "ISessionSettings.SETT_BANNER_PLACEMENTS".equals(setting);
    }

    private void onSettingsChanged(String s) throws Exception {
        refreshBanner();
    }

    /**
     * Always passes true to updateBanner, so calling this can only hide a shown banner, never show
     * one.
     */
    private void refreshBanner() {
        DrumPadMachineApplication.getInstance().getSettings().isPremium();
        updateBanner(true);
    }

    /**
     * Acts only when the request differs from bannerShown, so repeated calls with the same
     * argument are no-ops. Hiding calls hideBanner before setting GONE; showing sets VISIBLE
     * before showBanner. The log labels the argument as the premium flag.
     */
    private void updateBanner(boolean toBeHidden) {
        AppLogger.INSTANCE.debug(TAG, String.format("Check banner state, premium: %s", toBeHidden + ""));

        // Looks up the same bottomPanel view that is bound to mBanner.
        FrameLayout adViewContainer = (FrameLayout) findViewById(R.id.bottomPanel);

        if (toBeHidden) {
            if (bannerShown) {
                AppLogger.INSTANCE.debug(TAG, String.format("Banner is visible, need to hide"));
                DubstepClubPreset.hideBanner(adViewContainer);
                adViewContainer.setVisibility(View.GONE);
                bannerShown = false;
            } else {
                AppLogger.INSTANCE.debug(TAG, String.format("Banner is hidden, nothing to do"));
            }
        } else {
            if (!bannerShown) {
                AppLogger.INSTANCE.debug(TAG, String.format("Banner is hidden, need to show"));
                adViewContainer.setVisibility(View.VISIBLE);
                DubstepClubPreset.showBanner(adViewContainer);
                bannerShown = true;
            } else {
                AppLogger.INSTANCE.debug(TAG, String.format("Banner is visible, nothing to do"));
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Update lesson progress
        updateLessonProgress();

        // Rebinds every row so lesson stats changed while another screen was on top are shown; the
        // adapter is always set in onCreate, so getAdapter is not null here.
        mList.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // onPostResume runs after onResume, so the banner is checked once the list and header have
        // been refreshed.
        refreshBanner();
    }

    @Override
    protected void onPause() {
        // The banner is hidden before super.onPause, so bannerShown is false on return and the
        // next refresh starts from the hidden state.
        updateBanner(true);

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Clean up
        unbinder.unbind();
        // Disposing stops settings events; without it a late event could call updateBanner after
        // the views are unbound.
        disposables4.dispose();
    }

    /**
     * Update lesson progress, changing header title, quantity of completed lessons and earned
     * star rewards.
     */
    void updateLessonProgress()
    {
        // A null preset leaves both counters and the pack name as they were.
        final PresetInfoDTO preset = getDataManager().getPreset(presetId);

        if (preset != null)
        {
            mLesson.setText(preset.getName());

            List<BeatSchoolDTO> lessons = preset.getBeatSchoolLessons();

            int lessonsCount = lessons.size();
            int lessonsCompleted = 0;
            int rewards = 0;
            final PresetsDataSource presets = getDataManager();

            for (BeatSchoolDTO lesson : lessons)
            {
                // A lesson counts as completed only when its best score maps to at least one star,
                // and those stars are added to the reward total.
                final int stars = RhythmScorer.difficultyLevel(presets.getBeatSchoolStats(presetId, lesson.getId()).getBest());

                if (stars > 0)
                {
                    lessonsCompleted++;
                    rewards += stars;
                }
            }

            mLessonsCount.setText(String.format(Locale.getDefault(), "%d/%d", lessonsCompleted, lessonsCount));
            // Each lesson can give at most three stars. For example, 4 lessons with best results
            // worth 2 and 3 stars show "2/4" and "5/12".
            mRewardsCount.setText(String.format(Locale.getDefault(), "%d/%d", rewards, lessonsCount * 3));
        }
    }
    //endregion

    //region Events and listeners
    @OnClick public void backPressed(View v)
    {
        // Bound to the bs_back view by the generated binding, which debounces the click.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Reads the same key that onCreate already restored from, so presetId ends up with the
        // same value.
        restoreState(savedInstanceState);
    }

    /**
     * Activity State management
     */
    private void saveState(Bundle bundle)
    {
        bundle.putInt(PRESET_ID, presetId);
    }

    private void restoreState(Bundle savedInstanceState)
    {
        // A null bundle, such as a launch without extras, leaves presetId at its current value.
        if (savedInstanceState == null) return;
        try
        {
            // getInt falls back to -1 when the key is absent.
            presetId = savedInstanceState.getInt(PRESET_ID, -1);
        } catch (Exception ex)
        {
            DebugLog.debug(TAG, String.format("Can't restore state for activity due reason: %s", ex.getMessage()));
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sent on every focus gain, so coming back from a dialog or another screen sends the event
        // again.
        if(hasFocus) {
            AnalyticsTracker.trackEventWithParams("screen_opened", AnalyticsTracker.EventParam.of("placement", "lessons_list"));
        }
    }
    //endregion
}
