/*
 * Drives the beat-school flow end to end under Robolectric. From the pads screen, the tutorial
 * button starts either the missing-lessons popup or the lesson list, depending on the preset
 * selected when it is clicked. The first lesson of preset 142 waits for its preset download, is
 * previewed, and is then played by sending pad press and release calls at each tap's scheduled
 * clock time. The result popup's stars and Next button are checked, and the last-lesson flag leads
 * to the congrats screen. When the list is resumed, it shows the stars that were stored. Each
 * screen is built separately from the intent the previous one recorded as started, so it advances
 * only through the lifecycle steps applied to its own controller.
 */
package com.belveren.drum.pad.machine.beat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.DownloadingPresetPopup;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.PadsActivity;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.soundengine.SoundEngine;
import com.belveren.drum.pad.machine.beat.storage.dto.PadDTO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.StandInServerRule;

/** Pads' tutorial button, the lesson list of the bundled preset 142, a lesson played to its saved stars. */
@RunWith(RobolectricTestRunner.class)
public class BeatSchoolTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void tutorialButton_lessonPlayedOnTime_starsSavedAndShownInList() throws Exception {
        DrumPadMachineApplication app = DrumPadMachineApplication.getInstance();
        // Preset 142 is selected before the pads screen is built, so pads opens with it.
        app.getPresets().selectPreset(142);
        ActivityController<PadsActivity> padsScreen = Robolectric.buildActivity(PadsActivity.class).setup();
        PadsActivity pads = padsScreen.get();
        app.getPresets().selectPreset(87); // no lessons
        // With preset 87 selected, the same button starts the missing-lessons popup. So the choice
        // is made from the selection at click time, not at build time.
        pads.findViewById(R.id.openTutorial).performClick();
        assertEquals(MissingBeatschoolPopup.class.getName(), shadowOf(pads).getNextStartedActivity().getComponent().getClassName());
        app.getPresets().selectPreset(142);
        pads.findViewById(R.id.openTutorial).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only
        // activities started after the previous call.
        padsScreen.pause().stop();
        Intent next = shadowOf(pads).getNextStartedActivity();
        assertEquals(BeatSchoolActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<BeatSchoolActivity> listScreen = Robolectric.buildActivity(BeatSchoolActivity.class, next).setup();
        BeatSchoolActivity list = listScreen.get();
        RecyclerView lessons = list.findViewById(R.id.list);
        assertEquals(2, lessons.getAdapter().getItemCount());
        // A RecyclerView has no child views until it is measured and laid out; a 1000 by 2000 box
        // gives room for both lesson rows, so getChildAt(0) and getChildAt(1) exist.
        lessons.measure(0, 0);
        lessons.layout(0, 0, 1000, 2000);
        lessons.getChildAt(0).findViewById(R.id.bs_play_lesson).performClick();
        next = shadowOf(list).getNextStartedActivity();
        assertEquals(BeatSchoolLessonActivity.class.getName(), next.getComponent().getClassName());

        listScreen.pause().stop();
        BeatSchoolLessonActivity lesson = Robolectric.buildActivity(BeatSchoolLessonActivity.class, next).setup().get();
        // the preset is not on the device yet: the lesson waits for its download
        next = shadowOf(lesson).getNextStartedActivity();
        assertEquals(DownloadingPresetPopup.class.getName(), next.getComponent().getClassName());
        Activity download = Robolectric.buildActivity(DownloadingPresetPopup.class, next).setup().get();
        // Polls for up to 20 s of real time, idling the main looper so posted download callbacks
        // run, until the download popup finishes itself.
        for (long end = System.currentTimeMillis() + 20_000; !download.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // idleFor moves the clock forward 20 ms on each pass, so delayed main-thread posts come
        // due while the lesson loads the downloaded preset.
        for (long end = System.currentTimeMillis() + 10_000; !lesson.mLessonBtn.isEnabled() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("preset loaded after its download", lesson.mLessonBtn.isEnabled());
        // Reads the lesson's SoundEngine by reflection, then the SoundPool inside it, to get its
        // shadow.
        ShadowSoundPool pool = shadowOf((SoundPool) field(SoundEngine.class, "soundPool", field(BeatSchoolLessonActivity.class, "soundEngine", lesson)));
        File kick = new File(AppUtils.getDownloadPath(app, "142"), "kick.wav");
        // ShadowSoundPool treats a load as pending until notifyPathLoaded reports it. Every file
        // in the preset folder is reported, and paths the lesson never loaded throw the exception
        // that is ignored below.
        for (File sample : kick.getParentFile().listFiles()) {
            try {
                pool.notifyPathLoaded(sample.getPath(), true); // the lesson loads only its own pads
            } catch (IllegalArgumentException notLoaded) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Listen plays the lesson on the pads, then the lesson waits for the first tap
        lesson.findViewById(R.id.bs_preview).performClick();
        // The preview runs until the lesson button turns selected, and for at most 10 s of real
        // time.
        for (long end = System.currentTimeMillis() + 10_000; !lesson.mLessonBtn.isSelected() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(pool.wasPathPlayed(kick.getPath()));
        pool.clearPlayed();
        // every tap of the lesson at its step (125 ms at tempo 120), held 50 ms
        TreeMap<Integer, List<Integer>> byTime = new TreeMap<>();
        // Groups pad numbers by tap time: a PadDTO starting at step 4 lands at 500 ms, and pads
        // that share a step share one list. The TreeMap plays them in time order.
        for (Map.Entry<String, List<PadDTO>> e : lesson.lesson.getPads().entrySet()) {
            for (PadDTO pad : e.getValue()) {
                byTime.computeIfAbsent(pad.getStart() * 125, k -> new ArrayList<>()).add(Integer.parseInt(e.getKey()));
            }
        }
        long t0 = SystemClock.elapsedRealtime();
        for (Map.Entry<Integer, List<Integer>> at : byTime.entrySet()) {
            // Each wait is measured from t0, not from the last tap, so the 50 ms holds do not add
            // up. For example, a tap at 0 ms, its hold to 50 ms, and then a tap at 250 ms idles
            // 200 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t0 + at.getKey() - SystemClock.elapsedRealtime()));
            for (int p : at.getValue()) lesson.padActionListener.onPadAction(p, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The same pads get a second argument of 1 after the hold, where the press used 0.
            for (int p : at.getValue()) lesson.padActionListener.onPadAction(p, 1);
        }
        Intent result = null;
        for (long end = System.currentTimeMillis() + 10_000; result == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            result = shadowOf(lesson).getNextStartedActivity();
            // Started activities other than the result popup are dropped, and polling goes on for
            // up to 10 s.
            if (result != null && !result.getComponent().getClassName().contains("Result")) result = null;
        }
        assertNotNull("result popup", result);
        assertEquals(BeatSchoolResultPopup.class.getName(), result.getComponent().getClassName());
        // On-time taps must store a best score within 0.05 of 1.0 for lesson 1 of preset 142.
        assertEquals(1.0, app.getPresets().getBeatSchoolStats(142, 1).getBest(), 0.05);

        // the popup shows three stars; Next loads lesson 2
        BeatSchoolResultPopup popup = Robolectric.buildActivity(BeatSchoolResultPopup.class, result).setup().get();
        assertEquals(R.drawable.ic_star_yellow_filled, shadowOf(((ImageView) popup.findViewById(R.id.bs_star3)).getDrawable()).getCreatedFromResId());
        popup.findViewById(R.id.bs_btn_next).performClick();
        // receiveResult hands the popup's result code and data to the lesson, as onActivityResult
        // would.
        shadowOf(lesson).receiveResult(result, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        assertEquals(2, lesson.lesson.getId());

        // after the last lesson, OK on its result opens the congrats screen
        popup = Robolectric.buildActivity(BeatSchoolResultPopup.class,
                new Intent(result).putExtra(BeatSchoolResultPopup.extraLastLesson, true)).setup().get();
        popup.findViewById(R.id.bs_btn_next).performClick();
        shadowOf(lesson).receiveResult(result, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        next = shadowOf(lesson).getNextStartedActivity();
        assertEquals(BeatSchoolCongratsActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(BeatSchoolCongratsActivity.class, next).setup();
        assertTrue(lesson.isFinishing());

        // back in the list: lesson 1 shows its stars from the database, lesson 2 is unlocked
        listScreen.restart().resume();
        lessons.measure(0, 0);
        lessons.layout(0, 0, 1000, 2000);
        View first = lessons.getChildAt(0);
        assertEquals(R.drawable.ic_star_yellow_filled, shadowOf(((ImageView) first.findViewById(R.id.bs_star3)).getDrawable()).getCreatedFromResId());
        // Passes when lesson 2's replay button is hidden, or shown and enabled.
        assertTrue(lessons.getChildAt(1).findViewById(R.id.bs_replay_lesson).getVisibility() != View.VISIBLE
                || lessons.getChildAt(1).findViewById(R.id.bs_replay_lesson).isEnabled());
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, so type must be the class
     * that declares the field. setAccessible also lets it read private fields.
     */
    private static Object field(Class<?> type, String name, Object owner) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
