/*
 * Top-level container of presets by integer key and of categories, whose getters stand in an empty
 * collection for a null field.
 */
package com.belveren.drum.pad.machine.beat.storage.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PresetListDTO {
	private ArrayList<CategoryInfoDTO> categories;

	public void setPresets(HashMap<Integer, PresetInfoDTO> presets) {
		this.presets = presets;
	}

	/**
	 * Get the presets HashMap
	 * @return presets
	 */
	public HashMap<Integer, PresetInfoDTO> getPresets() {
		// A null field yields a new empty map, so entries put into it are lost.
		return presets == null ? new HashMap<Integer, PresetInfoDTO>(0) : presets;
	}

	private HashMap<Integer, PresetInfoDTO> presets = new HashMap<Integer, PresetInfoDTO>();

	public List<CategoryInfoDTO> getCategories() {
		return categories == null ? Collections.<CategoryInfoDTO>emptyList() : categories;
	}

	public void setCategories(ArrayList<CategoryInfoDTO> categories) {
		this.categories = categories;
	}
}
