/*
 * Holds one preset's metadata and sample map, and builds it from JSON given as a stream, a
 * JSONObject or a string; each path ends in fromJSONString, which maps JSON keys onto fields of
 * the same name with a plain Gson instance. Read errors and JSON syntax errors are logged and
 * turned into null, so callers must check the result. The no-arg constructor supplies defaults
 * that survive for keys the JSON leaves out. getBeatSchoolLessons flattens the grouped lessons
 * into one ordered list.
 */
package com.belveren.drum.pad.machine.beat.storage.dto;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Information for preset container.
 */
public class PresetInfoDTO implements Serializable {
	private static final String TAG = PresetInfoDTO.class.getSimpleName();

	/**
	 * Returns null when reading fails. The stream is closed here whether or not the read succeeds.
	 * JSON errors also yield null through fromJSONString.
	 */
	public static PresetInfoDTO fromInputStream(InputStream inputStream, String encoding) {
		try {
			// Reads the whole stream as text in the given encoding, so the stream can be closed
			// before Gson runs.
			String infoString = IOUtils.toString(inputStream, encoding);
			inputStream.close();
			return fromJSONString(infoString);
		} catch (IOException e) {
			Log.d(TAG, String.format("Can't parse PresetInfoDTO from stream: %s", e.getMessage()));
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and failure alike; any IOException from closing again is swallowed
			// by closeQuietly.
			IOUtils.closeQuietly(inputStream);
		}
	}

	public static PresetInfoDTO fromJSONObject(JSONObject jsonObject) {
		// Round-trips through the object's text form, so the same Gson mapping and error handling
		// apply as for strings.
		return fromJSONString(jsonObject.toString());
	}

	public static PresetInfoDTO fromJSONString(String jsonSource) {
		Gson gson = new GsonBuilder().create();
		try {
			// Gson returns null for null or empty input, and only JsonSyntaxException is caught
			// here; the whole source is logged on failure.
			return gson.fromJson(jsonSource, PresetInfoDTO.class);
		} catch (JsonSyntaxException e) {
			Log.d(TAG, String.format("Can't parse PresetInfoDTO from source: %s", jsonSource));
			Log.d(TAG, String.format("The problem is: %s", e.getMessage()));
			return null;
		}
	}

	private int id;
	private String name;
	private String icon;
	private String imagePreview1;
	private String audioPreview1URL;
	private String audioPreview1Name;
	private String audioPreview2URL;
	private String audioPreview2Name;
	private String videoPreview;
	private String videoTutorial;
	private int tempo;
	/**
	 * Integer keys: Gson converts the JSON object's string keys, so a key such as "3" becomes 3.
	 */
	private HashMap<Integer, SampleInfoDTO> files;
	private HashMap<String, List<BeatSchoolDTO>> beatSchool;
	private int version;
	private int orderBy;

	private int price;
	private int priceForSession;
	private boolean hidden;
	/**
	 * Maps to the JSON key "DELETED" as spelled, since Gson uses the field name.
	 */
	private boolean DELETED;
	private String author;
	private int difficulty;
	/**
	 * Package-private; CategoryInfoDTO reads it through getTags to match presets to categories.
	 */
	List<String> tags;

	/**
	 * Also filled from a JSON key "hasInfo" if present, since every non-static, non-transient
	 * field takes part in Gson mapping.
	 */
	private boolean hasInfo;

	public PresetInfoDTO() {
		// Gson calls this constructor when one exists, so these values remain for any key missing
		// from the JSON: version 1, an empty sample map and tempo 120.
		version = 1;
		files = new HashMap<Integer, SampleInfoDTO>(0);
		tempo = 120;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(int orderBy) {
		this.orderBy = orderBy;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public boolean isHasInfo() {
		return hasInfo;
	}

	public void setHasInfo(boolean hasInfo) {
		this.hasInfo = hasInfo;
	}

	public String getImagePreview1() {
		return imagePreview1;
	}

	public void setImagePreview1(String imagePreview1) {
		this.imagePreview1 = imagePreview1;
	}

	/**
	 * Set samples map.
	 *
	 * @param files
	 */
	public void setFiles(HashMap<Integer, SampleInfoDTO> files) {
		this.files = files;
	}

	/**
	 * Get samples map.
	 *
	 * @return {@link HashMap} of samples
	 * @see #files
	 */
	public HashMap<Integer, SampleInfoDTO> getFiles() {
		// Returns the live map, so changes made by the caller affect this preset.
		return files;
	}

	/**
	 * Get 1st audio preview URL.
	 *
	 * @return String URL
	 * @see #audioPreview1URL
	 */
	public String getAudioPreview1URL() {
		return audioPreview1URL;
	}

	/**
	 * Set 1st audio preview URL.
	 *
	 * @param audioPreview1URL
	 * @see #audioPreview1URL
	 */
	public void setAudioPreview1URL(String audioPreview1URL) {
		this.audioPreview1URL = audioPreview1URL;
	}

	/**
	 * Get 1st audio preview name.
	 *
	 * @return String name
	 * @see #audioPreview1Name
	 */
	public String getAudioPreview1Name() {
		return audioPreview1Name;
	}

	/**
	 * Set 1st audio preview name.
	 *
	 * @param audioPreview1Name
	 * @see #audioPreview1Name
	 */
	public void setAudioPreview1Name(String audioPreview1Name) {
		this.audioPreview1Name = audioPreview1Name;
	}

	/**
	 * Get 2nd audio preview URL.
	 *
	 * @return String URL
	 * @see #audioPreview2URL
	 */
	public String getAudioPreview2URL() {
		return audioPreview2URL;
	}

	/**
	 * Set 2nd audio preview URL.
	 *
	 * @param audioPreview2URL
	 * @see #audioPreview2URL
	 */
	public void setAudioPreview2URL(String audioPreview2URL) {
		this.audioPreview2URL = audioPreview2URL;
	}

	/**
	 * Get 2nd audio preview name.
	 *
	 * @return String name
	 * @see #audioPreview2Name
	 */
	public String getAudioPreview2Name() {
		return audioPreview2Name;
	}

	/**
	 * Set 2nd audio preview name.
	 *
	 * @param audioPreview2Name
	 * @see #audioPreview2Name
	 */
	public void setAudioPreview2Name(String audioPreview2Name) {
		this.audioPreview2Name = audioPreview2Name;
	}

	public String getVideoPreview() {
		return videoPreview;
	}

	public void setVideoPreview(String videoPreview) {
		this.videoPreview = videoPreview;
	}

	public String getVideoTutorial() {
		return videoTutorial;
	}

	public void setVideoTutorial(String videoTutorial) {
		this.videoTutorial = videoTutorial;
	}

	public int getTempo() {
		return tempo;
	}

	public void setTempo(int tempo) {
		this.tempo = tempo;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getPriceForSession() {
		return priceForSession;
	}

	public void setPriceForSession(int priceForSession) {
		this.priceForSession = priceForSession;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isDELETED() {
		return DELETED;
	}

	public void setDELETED(boolean DELETED) {
		this.DELETED = DELETED;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public HashMap<String, List<BeatSchoolDTO>> getBeatSchool() {
		return beatSchool;
	}

	public void setBeatSchool(HashMap<String, List<BeatSchoolDTO>> beatSchool ) {
		this.beatSchool = beatSchool;
	}
	
	public List<BeatSchoolDTO> getBeatSchoolLessons() {
		// A fresh list on each call; the lesson objects inside are the same ones held in the map.
		List<BeatSchoolDTO> lessons = new ArrayList<>();
		if (beatSchool != null) {
			for (List<BeatSchoolDTO> l : beatSchool.values()) {
				// Every group value must be non-null, since a null list would make addAll throw.
				lessons.addAll(l);
			}
		}
		// Sorts ascending by orderBy; the sort is stable, but groups come from a HashMap, so ties
		// have no fixed order. For example groups a=[3] and b=[1, 2] give 1, 2, 3.
		Collections.sort(lessons, (a, b) -> Integer.compare(a.getOrderBy(), b.getOrderBy()));
		return lessons;
	}
}
