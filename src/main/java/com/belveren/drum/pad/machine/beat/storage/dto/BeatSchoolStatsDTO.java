/*
 * Stores per-lesson results in the Room table "stats", one row per preset and lesson pair, keeping
 * the latest and the best score as fractions capped at 1.
 */
package com.belveren.drum.pad.machine.beat.storage.dto;

import androidx.room.Entity;

import java.io.Serializable;

@Entity(tableName = "stats", primaryKeys = {"presetId", "lessonId"})
public class BeatSchoolStatsDTO implements Serializable {

	int presetId;
	int lessonId;
	double last;
	double best;
	
	public BeatSchoolStatsDTO () {
	}
	
	public BeatSchoolStatsDTO (int presetId, int lessonId, double percentage) {
		this.presetId = presetId;
		this.lessonId = lessonId;
		// Only values above 1 are capped, so 1.3 becomes 1.0 while negatives pass through; this
		// constructor leaves best at 0.0.
		last = percentage > 1 ? 1 : percentage;
	}

	public int getPresetId() {
		return presetId;
	}
	
	public void setPresetId(int presetId) {
		this.presetId = presetId;
	}
	
	public int getLessonId() {
		return lessonId;
	}
	
	public void setLessonId(int lessonId) {
		this.lessonId = lessonId;
	}
	
	public double getLast() {
		return last;
	}
	
	public void setLast(double last) {
		this.last = last > 1 ? 1 : last;
	}
	
	public double getBest() {
		return best;
	}
	
	public void setBest(double best) {
		this.best = best > 1 ? 1 : best;
	}

}
