package com.belveren.drum.pad.machine.beat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belveren.drum.pad.machine.beat.soundengine.SoundEngine;
import com.lorrafen.consent.PlayServicesShadows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.StandInServerRule;

/**
 * On the pads screen the app opens on a first launch, the sequencer's cells set the selected
 * pad's pattern, the tempo picker sets the BPM, playback plays the set steps and highlights each
 * step through a whole loop (past step 24, where the tempo thread used to select pad 24 and die),
 * and the pattern saved on pause comes back when the pads open again. Then the rules: step
 * interval from BPM (kept in preferences), pitch level to SoundPool playback rate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.AdvertisingId.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.ads.identifier"})
public class SequencerTest {

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void sequencer_cellsSetPattern_pickerSetsBpm_playbackStepsAndHighlights_patternRestored() throws Exception {
        Activity main = ShowApp.start();
        Intent next = shadowOf(main).getNextStartedActivity(), again = new Intent(next);
        ActivityController<PadsActivity> controller = Robolectric.buildActivity(PadsActivity.class, next).setup();
        PadsActivity pads = controller.get();
        ShadowSoundPool pool = PadsTest.loaded(pads);

        pads.findViewById(R.id.bpmBtnMain).performClick(); // sequencer mode, pad 0 selected
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView picker = pads.findViewById(R.id.list);
        TextView value = (TextView) picker.getChildAt(picker.getChildCount() - 1);
        int bpm = Integer.parseInt(value.getText().toString());
        value.performClick(); // the picker scrolls the value to the middle and reports it
        for (int i = 0; i < 30; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(bpm + " BPM", ((TextView) pads.findViewById(R.id.bpmLabelPads)).getText().toString());
        assertEquals(bpm, pads.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("BPM", -1));

        tap(pads, 0);
        tap(pads, 2);
        boolean[] steps = new boolean[32];
        steps[0] = steps[2] = true;
        assertArrayEquals(steps, ((SoundEngine) PadsTest.field(PadsActivity.class, "soundEngine", pads)).getPadPattern(0));
        pool.clearPlayed();
        java.util.Set<Integer> highlighted = new java.util.TreeSet<>();
        for (int i = 0; i < 40 && highlighted.size() < 32; i++) { // one interval of the tempo thread at a time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000 / bpm / 4));
            for (long end = System.currentTimeMillis() + 200; System.currentTimeMillis() < end; Thread.sleep(5)) {
                shadowOf(Looper.getMainLooper()).idle();
                for (int step = 0; step < 32; step++) if (beat(pads.getSequencerCell(step))) highlighted.add(step);
            }
        }
        assertEquals("every step highlighted in turn", 32, highlighted.size());
        int kicks = pool.getResourcePlaybacks(R.raw.kick).size(); // steps 0 and 2 of each pass, no others
        assertTrue(kicks + " kicks", kicks >= 1 && kicks <= 4); // step 0 may play before clearPlayed
        assertTrue(pads.getSequencerCell(0).isChecked() && pads.getSequencerCell(2).isChecked());

        // the stop joins the tempo thread, which quits at its next step: the test clock runs meanwhile
        Thread clock = new Thread(() -> {
            try {
                for (;; Thread.sleep(5)) ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            } catch (InterruptedException stopped) {
            }
        });
        clock.start();
        controller.pause().stop().destroy();
        clock.interrupt();
        PadsActivity reopened = Robolectric.buildActivity(PadsActivity.class, again).setup().get();
        PadsTest.loaded(reopened);
        assertArrayEquals(steps, ((SoundEngine) PadsTest.field(PadsActivity.class, "soundEngine", reopened)).getPadPattern(0));
        assertEquals(bpm + " BPM", ((TextView) reopened.findViewById(R.id.bpmLabelPads)).getText().toString());
    }

    /** In the sequencer both scenes' grids sit in scene_root: a scene B pad picked there takes the steps; back, the pads show. */
    @Test
    public void sceneBPadPickedInSequencerGetsItsSteps() throws Exception {
        Intent next = shadowOf(ShowApp.start()).getNextStartedActivity();
        PadsActivity pads = Robolectric.buildActivity(PadsActivity.class, next).setup().get();
        PadsTest.loaded(pads);
        pads.findViewById(R.id.bpmBtnMain).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PadsTest.touch(pads.padsLayoutB, 1); // pad 13
        tap(pads, 3);
        boolean[] steps = new boolean[32];
        steps[3] = true;
        assertArrayEquals(steps, ((SoundEngine) PadsTest.field(PadsActivity.class, "soundEngine", pads)).getPadPattern(13));
        pads.findViewById(R.id.bpmBtnMain).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the pads again", pads.padsLayout.isShown());
    }

    /** A step set and cleared again, back to the pads: nothing is left to play, so the sequencer stops. */
    @Test
    public void stepSetAndCleared_backToPads_sequencerStops() throws Exception {
        Intent next = shadowOf(ShowApp.start()).getNextStartedActivity();
        PadsActivity pads = Robolectric.buildActivity(PadsActivity.class, next).setup().get();
        PadsTest.loaded(pads);
        pads.findViewById(R.id.bpmBtnMain).performClick(); // the sequencer, its tempo thread running
        shadowOf(Looper.getMainLooper()).idle();
        tap(pads, 5);
        tap(pads, 5);
        assertFalse(pads.getSequencerCell(5).isChecked());
        // the stop joins the tempo thread, which quits at its next step: the test clock runs meanwhile
        Thread clock = new Thread(() -> {
            try {
                for (;; Thread.sleep(5)) ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            } catch (InterruptedException stopped) {
            }
        });
        clock.start();
        pads.findViewById(R.id.bpmBtnMain).performClick(); // back to the pads
        shadowOf(Looper.getMainLooper()).idle();
        clock.interrupt();
        assertTrue("the pads again", pads.padsLayout.isShown());
        SoundEngine engine = (SoundEngine) PadsTest.field(PadsActivity.class, "soundEngine", pads);
        assertFalse("no step set, sequencer still running", engine.isSequencerRunning());
    }

    @Test
    public void stepIntervalIsAQuarterBeat_bpmKeptForTheNextEngine() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SoundEngine engine = new SoundEngine();
        engine.initEngine(app, 24);
        int[][] bpmToMs = {{120, 125}, {110, 136}, {235, 63}, {10, 1500}};
        for (int[] c : bpmToMs) {
            engine.setBpm(c[0]);
            assertEquals("bpm " + c[0], c[1], stepIntervalMs());
        }
        engine.setBpm(90);
        sequencerField("stepIntervalMs").setInt(null, 0); // as in a new process
        new SoundEngine().initEngine(app, 24);
        assertEquals(166, stepIntervalMs());
    }

    @Test
    public void pitchLevelSetsPlaybackRate_wrapsFromTenToMinusFive() throws Exception {
        SoundEngine engine = new SoundEngine();
        engine.initEngine(RuntimeEnvironment.getApplication(), 24);
        engine.loadSample(RuntimeEnvironment.getApplication(), 0, R.raw.kick);
        ShadowSoundPool pool = shadowOf((SoundPool) PadsTest.field(SoundEngine.class, "soundPool", engine));
        int[] cycles = {0, 1, 9, 1};
        float[] rates = {1.0f, 1.1f, 2.0f, 0.5f};
        for (int i = 0; i < cycles.length; i++) {
            for (int k = 0; k < cycles[i]; k++) engine.cyclePadPitch(0);
            engine.playPad(0, false);
            assertEquals(rates[i], pool.getResourcePlaybacks(R.raw.kick).get(i).rate, 0.001f);
        }
        assertEquals(-5, engine.getPadPitch(0));
    }

    /** A finger down and up on the n-th step, where the sequencer row's touch handling finds it. */
    private static void tap(PadsActivity pads, int n) {
        View rows = pads.findViewById(R.id.sequencer_rows), cell = pads.getSequencerCell(n);
        int[] at = new int[2], origin = new int[2];
        cell.getLocationInWindow(at);
        rows.getLocationInWindow(origin);
        float x = at[0] - origin[0] + cell.getWidth() / 2f, y = at[1] - origin[1] + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cell shows the playhead's beat icon. */
    private static boolean beat(View cell) {
        int res = shadowOf(cell.getBackground()).getCreatedFromResId();
        return res != 0 && cell.getResources().getResourceEntryName(res).startsWith("pad_sequencer_beat_");
    }

    private static int stepIntervalMs() throws Exception {
        return sequencerField("stepIntervalMs").getInt(null);
    }

    private static Field sequencerField(String name) throws Exception {
        Field f = Class.forName("com.belveren.drum.pad.machine.beat.soundengine.Sequencer").getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
