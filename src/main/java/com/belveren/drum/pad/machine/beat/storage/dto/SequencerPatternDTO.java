/*
 * Keeps a sequencer pattern for one preset, that is a tempo and a boolean step array per integer
 * key, and converts it to and from JSON with a plain Gson instance. toJsonString and
 * fromJSONString work as a pair: null becomes an empty string, and an empty string comes back as
 * null.
 */
package com.belveren.drum.pad.machine.beat.storage.dto;

import android.text.TextUtils;

import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;

import java.util.HashMap;

/**
 * Container for sequencer DTO.
 */
public class SequencerPatternDTO {
	/**
	 * Gson leaves static fields out anyway, so TAG never appears in the JSON.
	 */
	@Expose(serialize = false, deserialize = false)
	public static final String TAG = SequencerPatternDTO.class
			.getSimpleName();

	@Expose int presetId;
	/**
	 * Gson parses through the implicit no-arg constructor, so these initializers run: JSON without
	 * tempo keeps 120, and JSON without patterns keeps an empty map.
	 */
	@Expose public int tempo = 120;
	@Expose HashMap<Integer, boolean[]> patterns = new HashMap<>();

	public int getPresetId() {
		return presetId;
	}

	public void setPresetId(int presetId) {
		this.presetId = presetId;
	}

	public int getTempo() {
		return tempo;
	}

	public void setTempo(int tempo) {
		this.tempo = tempo;
	}

	public HashMap<Integer, boolean[]> getPatterns() {
		return patterns;
	}

	public void setPatterns(HashMap<Integer, boolean[]> patterns) {
		this.patterns = patterns;
	}

	/**
	 * Create {@link SequencerPatternDTO} from {@link String} source.
	 * @param source json string
	 * @return object or null
	 *
	 * @see #toJsonString(SequencerPatternDTO)
	 */
	public static SequencerPatternDTO fromJSONString(String source) {
		DebugLog.verbose(TAG, String.format(
				"Try to parse JSON object from source: %s", source));
		if (TextUtils.isEmpty(source)) {
			DebugLog.verbose(TAG, "Source is null, return null object");
			return null;
		}
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(source, SequencerPatternDTO.class);
		} catch (JsonParseException e) {
			DebugLog.error(TAG, String.format("Can't parse object from source %s", source));
			return null;
		}
	}

	/**
	 * Convert {@link SequencerPatternDTO} to json String.
	 * @param object sequencer content object
	 * @return object or empty String
	 *
	 * @see #fromJSONString(String)
	 */
	public static String toJsonString(SequencerPatternDTO object) {
		if (object == null) {
			return "";
		}
		Gson gson = new GsonBuilder().create();
		return gson.toJson(object);
	}

	@Override
	public String toString() {
		return toJsonString(this);
	}
}
