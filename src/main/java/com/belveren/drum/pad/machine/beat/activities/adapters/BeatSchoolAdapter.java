/*
 * Shows a preset's beat school lessons as a list ordered by their order value, and unlocks each
 * lesson only after the lesson before it has earned at least one star. The constructor loads and
 * sorts the lessons once. onBindViewHolder passes each lesson to the holder's bind, which reads
 * the stored stats for that lesson and asks isUnlocked to check the previous lesson's best score.
 * From these it sets the stars, the marker, the percentages and which button shows. Both the play
 * and the replay buttons open the lesson activity with the lesson and this adapter's preset id.
 */
package com.belveren.drum.pad.machine.beat.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.activities.BeatSchoolLessonActivity;
import com.belveren.drum.pad.machine.beat.beatschool.RhythmScorer;
import com.belveren.drum.pad.machine.beat.preset.PresetsDataSource;
import com.belveren.drum.pad.machine.beat.storage.dto.BeatSchoolDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.BeatSchoolStatsDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PadDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.ui.DPMButton;
import com.belveren.drum.pad.machine.beat.ui.MiniPadsPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class BeatSchoolAdapter extends RecyclerView.Adapter<BeatSchoolAdapter.BeatSchoolViewHolder> {

    private final PresetsDataSource presetRepository;
    /**
     * The preset whose lessons are listed; every stats lookup and every lesson start uses it.
     */
    private int presetId = -1;
    /**
     * Filled only in the constructor; it stays empty when the preset is not found, so getItemCount
     * then returns 0.
     */
    private List<BeatSchoolDTO> lessons = new ArrayList<>();

    public BeatSchoolAdapter(PresetsDataSource presetRepository, int presetId) {
        this.presetId = presetId;
        final PresetInfoDTO info = presetRepository.getPreset(presetId);
        if (info != null) {
            lessons.addAll(info.getBeatSchoolLessons());
            // Sorts ascending by order value, so orders 3, 1, 2 become 1, 2, 3; isUnlocked depends
            // on this, since it treats list order as the lesson sequence.
            Collections.sort(lessons, (o1, o2) -> compare(o1.getOrderBy(), o2.getOrderBy()));
        }
        this.presetRepository = presetRepository;
    }



    @NonNull
    @Override
    public BeatSchoolAdapter.BeatSchoolViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new BeatSchoolAdapter.BeatSchoolViewHolder(inflater.inflate(R.layout.section_beat_school_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BeatSchoolAdapter.BeatSchoolViewHolder holder, int position) {
        // An out-of-range position leaves dto null and skips bind, so the holder keeps whatever it
        // showed before.
        BeatSchoolDTO dto = null;
        try {
            dto = lessons.get(position);
        }catch (Exception e){

        }
        if(dto != null) {
            holder.bind(dto);
        }
    }

    @Override
    public int getItemCount() {
        return lessons.size();
    }

    /**
     * Three-way comparison without subtracting, since val1 - val2 can overflow when the two values
     * are far apart.
     */
    private static int compare(int val1, int val2){
        return val1 < val2 ? -1 : ((val1 == val2 ? 0 : 1));
    }

    /**
     * Walks the sorted list up to the lesson with the same id and keeps the one before it; the
     * first lesson has no predecessor and is always unlocked. If the id is not in the list, the
     * last lesson becomes the predecessor. Otherwise the lesson unlocks once the predecessor's
     * best score maps to a difficulty level above 0, which is the same test that fills its first
     * star.
     */
    private boolean isUnlocked(BeatSchoolDTO dto){
        BeatSchoolDTO prev = null;
        for(BeatSchoolDTO lesson : lessons){
            if(lesson.getId() == dto.getId()){
                break;
            }
            prev = lesson;
        }
        if(prev == null){
            return true;
        }
        BeatSchoolStatsDTO stats = presetRepository.getBeatSchoolStats(presetId, prev.getId());
        return RhythmScorer.difficultyLevel(stats.getBest()) > 0;
    }

    /**
     * Non-static, so bind can reach presetRepository, presetId and isUnlocked of the enclosing
     * adapter.
     */
    class BeatSchoolViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        MiniPadsPanel padsPanel;
        TextView bestText;
        TextView lastText;
        Button playButton;
        DPMButton replayButton;
        ImageView star1, star2, star3;
        ImageView markerView;


        BeatSchoolViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.bs_lesson_tittle);
            padsPanel = itemView.findViewById(R.id.bs_padsA);
            bestText = itemView.findViewById(R.id.bs_best);
            lastText = itemView.findViewById(R.id.bs_last);
            playButton = itemView.findViewById(R.id.bs_play_lesson);
            replayButton = itemView.findViewById(R.id.bs_replay_lesson);
            star1 = itemView.findViewById(R.id.bs_star1);
            star2 = itemView.findViewById(R.id.bs_star2);
            star3 = itemView.findViewById(R.id.bs_star3);
            markerView = itemView.findViewById(R.id.bs_marker);
        }

        void bind(BeatSchoolDTO dto){
            Context ctx = itemView.getContext();
            titleView.setText(RhythmScorer.lessonTitle(dto));
            HashMap<String, List<PadDTO>> lessonPads = dto.getPads();
            if(lessonPads != null) {
                HashSet<Integer> padsA = new HashSet<>(3);
                HashSet<Integer> padsB = new HashSet<>(3);
                // Map keys are pad ids written as text; keys that do not parse are skipped by the
                // catch. For example, keys "3" and "12" give padsA {3} and padsB {12}.
                for (String padWeight : lessonPads.keySet()) {
                    try {
                        int id = Integer.valueOf(padWeight);
                        // pad ids above 11 belong to the second panel
                        if(id > 11){
                            padsB.add(id);
                        }
                        if(id <= 11){
                            padsA.add(id);
                        }
                    } catch (Exception e) {

                    }
                }
                padsPanel.updateSelection(padsA, padsB);
            }

            boolean isUnlocked = isUnlocked(dto);
            BeatSchoolStatsDTO stats = presetRepository.getBeatSchoolStats(presetId, dto.getId());
            // Stored scores are fractions, so they are scaled to percent; a best of 0.856 becomes
            // 85.6 and is shown as "86%".
            double last = stats.getLast() * 100.0;
            double best = stats.getBest() * 100.0;
            // Stars fill for levels above 0, 1 and 2 in turn, so level 2 fills the first two stars
            // and leaves the third empty.
            int bestLevel = RhythmScorer.difficultyLevel(stats.getBest());
            star1.setImageResource(bestLevel > 0 ? R.drawable.ic_star_yellow_filled : R.drawable.ic_star_yellow_empty);
            star2.setImageResource(bestLevel > 1 ? R.drawable.ic_star_yellow_filled : R.drawable.ic_star_yellow_empty);
            star3.setImageResource(bestLevel > 2 ? R.drawable.ic_star_yellow_filled : R.drawable.ic_star_yellow_empty);
            // Holders are recycled, so each bind resets the background and stops animations;
            // otherwise the active background or a running shake from another lesson would carry
            // over to this row.
            itemView.setBackgroundResource(R.drawable.beat_school_item_bg);
            markerView.clearAnimation();
            itemView.clearAnimation();
            // A locked lesson always shows 0% whatever is stored, hides play, and shows a disabled
            // "locked" replay button whose disabled-click listener plays the shake.
            if(!isUnlocked){
                markerView.setImageResource(R.drawable.ic_bs_marker_locked);
                titleView.setAlpha(0.5f);
                bestText.setText("0%");
                bestText.setAlpha(0.4f);
                lastText.setText("0%");
                lastText.setAlpha(0.4f);
                playButton.setVisibility(View.GONE);
                replayButton.setVisibility(View.VISIBLE);
                replayButton.setText(R.string.locked);
                replayButton.setEnabled(false);
                replayButton.setOnDisabledClickListener(v-> onLockedClick(v));
            }else{
                // Clears the locked-row listener a recycled holder may still carry, so tapping an
                // unlocked row never plays the shake.
                replayButton.setOnDisabledClickListener(null);
                replayButton.setEnabled(true);
                markerView.setImageResource(bestLevel > 0 ? R.drawable.ic_bs_marker_done : R.drawable.ic_bs_marker_active);
                // Level 0 means the lesson is unlocked but not yet passed: it gets the active
                // background and the play button. Passed lessons get the replay button instead.
                if(bestLevel == 0) {
                    itemView.setBackgroundResource(R.drawable.beat_school_item_bg_active);
                    playButton.setVisibility(View.VISIBLE);
                    replayButton.setVisibility(View.GONE);
                    playButton.setOnClickListener(v -> startLesson(ctx, dto, v));
                }else{
                    playButton.setVisibility(View.GONE);
                    replayButton.setVisibility(View.VISIBLE);
                    replayButton.setText(R.string.replay);
                    replayButton.setOnClickListener(v-> restartLesson(ctx, dto, v));
                }
                titleView.setAlpha(1f);
                bestText.setAlpha(1f);
                lastText.setAlpha(1f);
                // "%1$.0f%%" rounds to a whole number and adds a literal percent sign.
                bestText.setText(String.format(Locale.getDefault(), "%1$.0f%%", best));
                lastText.setText(String.format(Locale.getDefault(), "%1$.0f%%", last));
            }
        }

        /**
         * Feedback for tapping a locked lesson: the marker shakes and the whole row zooms.
         */
        private void onLockedClick(View v){
            Animation anim = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.anim_shake);
            markerView.startAnimation(anim);
            anim = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.anim_zoom);
            itemView.startAnimation(anim);
        }

        /**
         * Opens the lesson activity for this lesson and preset.
         */
        private void startLesson(Context context, BeatSchoolDTO lesson, View v){
            BeatSchoolLessonActivity.start(context, lesson, presetId);
        }

        /**
         * Starts the activity exactly as startLesson does.
         */
        private void restartLesson(Context context, BeatSchoolDTO lesson, View v){
            BeatSchoolLessonActivity.start(context, lesson, presetId);
        }

    }


}
