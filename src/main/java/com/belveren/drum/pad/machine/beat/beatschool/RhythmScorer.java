/*
 * Scores a beat-school lesson by comparing the pads a user played with the pads the lesson
 * expects. scaledPads turns lesson pads from steps into milliseconds per instrument, sorted by
 * start. computeAccuracy compares played and expected lists per instrument by relative start gaps
 * and durations, with tolerances from remote config, and averages the squared instrument scores.
 * difficultyLevel maps a score to 0 to 3 stars from the session thresholds.
 */
package com.belveren.drum.pad.machine.beat.beatschool;

import android.util.SparseArray;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.session.RemoteConfig;
import com.belveren.drum.pad.machine.beat.session.SessionSettings;
import com.belveren.drum.pad.machine.beat.storage.dto.BeatSchoolDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PadDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Scorer for session results
 */
public class RhythmScorer {
    /**
     * Keys that are not numbers or are negative are dropped; starts and durations are multiplied
     * by the step length, e.g. at tempo 120 a step is 125 ms, so start 4 and duration 2 become 500
     * and 250.
     */
    public static HashMap<Integer, ArrayList<PadDTO>> scaledPads(PresetInfoDTO preset, BeatSchoolDTO beatSchool) {
        final int stepLenInMillis = tempoToStepMs(preset.getTempo());
        HashMap<Integer, ArrayList<PadDTO>> result = new HashMap<>();
        if (beatSchool.getPads() != null) {
            for (Map.Entry<String, List<PadDTO>> entry : beatSchool.getPads().entrySet()) {
                final int instrumentIndex = AppUtils.parseIntOrDefault(entry.getKey(), -1);
                if (instrumentIndex >= 0) {
                    ArrayList<PadDTO> scalePadDTO = new ArrayList<>(entry.getValue().size());
                    for (PadDTO pad : entry.getValue()) {
                        scalePadDTO.add(new PadDTO(pad.getStart() * stepLenInMillis,
                                pad.getDuration() * stepLenInMillis));
                    }
                    Collections.sort(scalePadDTO, RhythmScorer::compareStart);
                    result.put(instrumentIndex, scalePadDTO);
                }
            }
        }
        return result;
    }

    private static int compareStart(PadDTO o1, PadDTO o2) {
        return Integer.compare(o1.getStart(), o2.getStart());
    }

    /**
     * As called here the first argument is the lower bound: limit(0, 1, x) clamps x to 0..1, and
     * for non-negative p limit(0, d, d - p) gives d - p when that is positive, else 0, e.g. d =
     * 50, p = 20 gives 30.
     */
    private static double limit(double value, double min, double max) {
        return value > max ? value : Math.min(min, max);
    }

    /**
     * Converting absolute start coordinates to relative. First pad will have first coordinate relative to 0.
     * Example:
     * [[PadDTO(start=0, duration=1), PadDTO(start=3, duration=1), PadDTO(start=2, duration=0),
     * PadDTO(start=6, duration=3), PadDTO(start=6, duration=0)]]
     * will be converted to
     * [[PadDTO(start=0, duration=1), PadDTO(start=3, duration=1), PadDTO(start=-1, duration=0),
     * PadDTO(start=4, duration=3), PadDTO(start=0, duration=0)]]
     */
    private static ArrayList<PadDTO> toRelativeStarts(ArrayList<PadDTO> pads) {
        ArrayList<PadDTO> relative = new ArrayList<>();
        if (pads == null || pads.size() == 0) {
            return new ArrayList<>(0);
        }

        // For lists sorted by start, as scaledPads produces, every relative start is zero or
        // positive.
        int start = 0;
        for (PadDTO pad : pads) {
            relative.add(new PadDTO(pad.getStart() - start, pad.getDuration()));
            start = pad.getStart();
        }
        return relative;
    }

    /**
     * One point per pad for its start plus one more per pad with a positive duration, e.g. 3 pads,
     * 2 of them held, gives 5.
     */
    private static double countActivePads(ArrayList<PadDTO> pads) {
        ArrayList<PadDTO> activePads = new ArrayList<>(pads.size());
        for(PadDTO d : pads) {
            if (d.getDuration() > 0) {
                activePads.add(d);
            }
        }
        return pads.size() + activePads.size();
    }

    /**
     * Calculate lesson completion score base on matching values of user pads and exercise pads.
     * Result is a double value between 0 and 1.
     * <p>
     * Algorithm calculates in two phases:
     * 1. Per instrument. Instruments weight is equal.
     * 2. Per pad. If PadDTO not active, it will not count while summing.
     * <p>
     * If pads arrays not equal instrument score will return 0.
     */
    public static double computeAccuracy(HashMap<Integer, ArrayList<PadDTO>> played, HashMap<Integer,
            ArrayList<PadDTO>> expected) {
        SparseArray<Double> instrumentsScores = new SparseArray<>();
        if (played == null || played.size() == 0) {
            return 0.0;
        }
        if (expected == null || expected.size() == 0) {
            return 0.0;
        }
        // Only played instruments are scored and unplayed expected ones are ignored; each starts
        // at 0, so a missing or differently sized list keeps 0 and still counts in the average.
        for (Map.Entry<Integer, ArrayList<PadDTO>> instrumentPlay : played.entrySet()) {
            final int instrumentIndex = instrumentPlay.getKey();
            instrumentsScores.put(instrumentIndex, 0.0);
            ArrayList<PadDTO> instrumentPad = instrumentPlay.getValue();
            ArrayList<PadDTO> expectedPad = expected.get(instrumentIndex);
            if (instrumentPad != null && expectedPad != null && instrumentPad.size() == expectedPad.size()) {
                RemoteConfig remoteConfig = DrumPadMachineApplication.getInstance().getRemoteConfig();
                // Precision is a tolerance subtracted from each error; maxErrorInterval is the
                // error scale used when a user pad's relative start is 0.
                final long precision = remoteConfig.getLong("bs_precision");
                final long maxErrorInterval = remoteConfig.getLong("bs_max_error_interval");
                double padScore = 0;
                instrumentPad = toRelativeStarts(instrumentPad);
                expectedPad = toRelativeStarts(expectedPad);

                for (int padIndex = 0; padIndex < instrumentPad.size(); padIndex++) {
                    PadDTO userPad = instrumentPad.get(padIndex);
                    PadDTO exercisePad = expectedPad.get(padIndex);
                    double startErrorIfPositive = limit(0, Math.abs(exercisePad.getStart() - userPad.getStart()),
                            Math.abs(exercisePad.getStart() - userPad.getStart()) - precision);
                    // Start error is scaled by the user's own gap from the previous pad and is not
                    // clamped; e.g. gap 400, expected 500, precision 20 gives error 80 and score
                    // 0.8.
                    double maxStartError = userPad.getStart() > 0 ? userPad.getStart() : maxErrorInterval;
                    double startCoordinateScore = 1 - startErrorIfPositive / maxStartError;

                    double durationCoordinateScore = 0;
                    // Only pads the user held get a duration score; e.g. held 200, expected 250,
                    // precision 20: error 30, score 1 - 0.15 = 0.85.
                    if (userPad.getDuration() > 0) {
                        double durationErrorIfPositive = limit(0,
                                Math.abs(exercisePad.getDuration() - userPad.getDuration()),
                                Math.abs(exercisePad.getDuration() - userPad.getDuration()) - precision);

                        durationCoordinateScore = 1 - limit(0, 1, durationErrorIfPositive / userPad.getDuration());
                    }

                    padScore += startCoordinateScore + durationCoordinateScore;
                }
                // Dividing by the user pads' point count makes a perfect list score 1; the result
                // is clamped to 0..1.
                instrumentsScores.put(instrumentIndex, limit(0, 1, padScore / countActivePads(instrumentPad)));
            }
        }
        if (instrumentsScores.size() == 0) {
            return 0.0;
        }
        double lessonScore = 0;
        for (int i = 0; i < instrumentsScores.size(); i++) {
            double instrumentScore = instrumentsScores.valueAt(i);
            // Squaring before averaging weighs weak instruments down, e.g. scores 1.0 and 0.5 give
            // (1 + 0.25) / 2 = 0.625.
            lessonScore += instrumentScore * instrumentScore / instrumentsScores.size();
        }
        return lessonScore;
    }

    public static String lessonTitle(BeatSchoolDTO dto) {
        if (dto == null) {
            return "";
        }
        return DrumPadMachineApplication.getInstance().getString(R.string.bs_lesson, dto.getName());
    }

    /**
     * Counts the star thresholds the score reaches, from the lowest; e.g. with thresholds 0.5, 0.7
     * and 0.9 a score of 0.75 gives 2.
     */
    public static int difficultyLevel(double score) {
        SessionSettings scoreThreshold = DrumPadMachineApplication.getInstance().getSettings();
        if (scoreThreshold.getStar1Threshold() > score) {
            return 0;
        }
        if (scoreThreshold.getStar2Threshold() > score) {
            return 1;
        }
        if (scoreThreshold.getStar3Threshold() > score) {
            return 2;
        }
        return 3;
    }

    public static String formatPercent(double value) {
        // Rounds to a whole percent in the default locale, e.g. 0.873 gives 87%.
        return String.format(Locale.getDefault(), "%1$.0f%%", value * 100);
    }

    public static int tempoToStepMs(int tempo) {
        // A quarter of a beat in milliseconds, truncated, e.g. tempo 7 gives 2142; tempo 0 or
        // below counts as 1, giving 15000.
        return (int) ((((float) 60 * 1000) / (tempo <= 0 ? 1 : tempo)) / 4);
    }
}
