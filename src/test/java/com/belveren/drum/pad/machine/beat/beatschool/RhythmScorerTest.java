/*
 * Checks RhythmScorer's accuracy and star levels. score builds a lesson of two kick hits and one
 * snare hit on tempo-120 steps, scales it with scaledPads and scores tap lists with
 * computeAccuracy. The star test reads thresholds from the application's settings and changes
 * them, so difficultyLevel follows whatever the settings hold.
 */
package com.belveren.drum.pad.machine.beat.beatschool;

import static org.junit.Assert.assertEquals;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.session.SessionSettings;
import com.belveren.drum.pad.machine.beat.storage.dto.BeatSchoolDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PadDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Scoring as the lesson calls it (lesson pads first, then the taps): tempo 120 = 125 ms a step, precision 50 ms. */
@RunWith(RobolectricTestRunner.class)
public class RhythmScorerTest {

    /**
     * Lesson pads are keyed by the strings "0" and "1", taps by the integers 0 and 1.
     */
    private static double score(int[] kick, int[] snare) {
        PresetInfoDTO preset = new PresetInfoDTO();
        preset.setTempo(120);
        BeatSchoolDTO lesson = new BeatSchoolDTO();
        HashMap<String, List<PadDTO>> pads = new HashMap<>();
        pads.put("0", Arrays.asList(new PadDTO(0, 0), new PadDTO(8, 0)));   // 0 and 1000 ms
        pads.put("1", Arrays.asList(new PadDTO(4, 0)));                      // 500 ms
        lesson.setPads(pads);
        HashMap<Integer, ArrayList<PadDTO>> taps = new HashMap<>();
        taps.put(0, taps(kick));
        // A null snare leaves pad 1 with no entry among the taps at all.
        if (snare != null) taps.put(1, taps(snare));
        return RhythmScorer.computeAccuracy(RhythmScorer.scaledPads(preset, lesson), taps);
    }

    /**
     * Every tap lasts 60 ms; only the starts vary.
     */
    private static ArrayList<PadDTO> taps(int... starts) {
        ArrayList<PadDTO> list = new ArrayList<>();
        for (int start : starts) list.add(new PadDTO(start, 60));
        return list;
    }

    @Test
    public void onTimeEarlyLateAndMissedTaps() {
        assertEquals(1.0, score(new int[]{0, 1000}, new int[]{500}), 1e-9);
        // 40 ms late and 30 ms early both score as exact.
        assertEquals("within the precision", 1.0, score(new int[]{0, 1040}, new int[]{470}), 1e-9);
        // 150 ms off the 1000 ms gap, 100 over the precision: 1 - 100/1000 on that tap
        double late = score(new int[]{0, 1150}, new int[]{500});
        // The two pads are averaged: the kick's 0.95 * 0.95 and the snare's 1.
        assertEquals((0.95 * 0.95 + 1) / 2, late, 1e-9);
        assertEquals("early counts as late", late, score(new int[]{0, 850}, new int[]{500}), 1e-9);
        // a first tap is measured against its step from the start: 100 ms late on a 500 ms step
        assertEquals((1 + 0.9 * 0.9) / 2, score(new int[]{0, 1000}, new int[]{600}), 1e-9);
        assertEquals("a pad never tapped scores 0", 0.5, score(new int[]{0, 1000}, null), 1e-9);
        // One kick tap for two kick hits: (0 for the kick + 1 for the snare) / 2 = 0.5.
        assertEquals("a missed tap zeroes its pad", 0.5, score(new int[]{0}, new int[]{500}), 1e-9);
        // An empty lesson with no taps scores 0.
        assertEquals(0.0, RhythmScorer.computeAccuracy(new HashMap<>(), new HashMap<>()), 1e-9);
    }

    @Test
    public void starsFollowTheThresholdsInTheSettings() {
        SessionSettings settings = DrumPadMachineApplication.getInstance().getSettings();
        // defaults 0.51 / 0.67 / 0.91 (float thresholds, a score at one goes up a level)
        assertEquals(0, RhythmScorer.difficultyLevel(0.50));
        // The float literal widens to exactly the float threshold; the double 0.51 could fall on
        // the other side of it.
        assertEquals(1, RhythmScorer.difficultyLevel(0.51f));
        assertEquals(1, RhythmScorer.difficultyLevel(0.66));
        assertEquals(2, RhythmScorer.difficultyLevel(0.67f));
        assertEquals(2, RhythmScorer.difficultyLevel(0.90));
        assertEquals(3, RhythmScorer.difficultyLevel(0.91f));
        // The new thresholds apply at once, since difficultyLevel reads them from the settings on
        // every call.
        settings.setStar1Threshold(0.3f);
        settings.setStar2Threshold(0.6f);
        settings.setStar3Threshold(0.8f);
        assertEquals(1, RhythmScorer.difficultyLevel(0.4));
        assertEquals(2, RhythmScorer.difficultyLevel(0.7));
        assertEquals(3, RhythmScorer.difficultyLevel(0.8f));
    }
}
