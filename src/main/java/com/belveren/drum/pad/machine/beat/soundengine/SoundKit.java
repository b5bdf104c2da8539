/*
 * Describes a drum kit: a name, id and tempo plus per-pad arrays of sample file names or legacy
 * indices, colors, stop-on-release and loop flags, choke groups and durations. The three
 * constructors build a file-based kit, a legacy kit of numeric indices, or an empty file-based kit
 * of a given size; the first two copy every array they receive. Each constructor builds a lookup
 * from choke group to member pads, and toJson writes the kit out with one entry per pad.
 */
package com.belveren.drum.pad.machine.beat.soundengine;

import android.util.SparseArray;

import com.belveren.drum.pad.machine.beat.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundKit {
    private String id;
    private String name;
    private int tempo = 120;
    /**
     * Set only by the legacy constructor, while fileNames is set only by the other two, so
     * getLegacyIndex applies to legacy kits and the file name accessors to the rest.
     */
    private int[] legacyIndices;
    private String[] fileNames;
    private byte[] colors;
    private boolean[] stopOnRelease;
    private boolean[] looped;
    private int[] chokeGroups;
    private int[] durations;
    /**
     * Maps each choke group above 0 to the indices of its pads in ascending order; group 0 means
     * no choke and is left out.
     */
    private SparseArray<ArrayList<Integer>> chokeIndex;
    private boolean legacyFormat;

    public SoundKit(String name, String id, String[] fileNames, byte[] colors, boolean[] stopOnRelease, boolean[] looped, int[] chokeGroups, int[] durations, int tempo) {
        // The names are copied, so later changes to the caller's array do not affect the kit.
        this.fileNames = new String[fileNames.length];
        System.arraycopy(fileNames, 0, this.fileNames, 0, fileNames.length);
        this.legacyFormat = false;

        if (fileNames != null && fileNames.length > 1) {
            try {
                // The split result is not used.
                String[] pathParts = fileNames[0].split("/");
                if (pathParts != null) {
                    int length = pathParts.length;
                }
            } catch (Exception ignored) {
            }
        }

        this.init(name, id, colors, stopOnRelease, looped, chokeGroups, durations, tempo);
    }

    public SoundKit(String name, String id, int[] legacyIndices, byte[] colors, boolean[] stopOnRelease, boolean[] looped, int[] chokeGroups, int[] durations, int tempo) {
        this.legacyIndices = new int[legacyIndices.length];
        System.arraycopy(legacyIndices, 0, this.legacyIndices, 0, legacyIndices.length);
        this.legacyFormat = true;
        this.init(name, id, colors, stopOnRelease, looped, chokeGroups, durations, tempo);
    }

    /**
     * Creates blank pads: null file names, color index 0, all flags false, choke group 0 and a
     * duration of 125 each, with the tempo left at its default of 120.
     */
    public SoundKit(String name, String id, int padCount) {
        this.name = name;
        this.id = id;
        this.fileNames = new String[padCount];
        this.colors = new byte[padCount];
        this.stopOnRelease = new boolean[padCount];
        this.looped = new boolean[padCount];
        this.chokeGroups = new int[padCount];
        this.durations = new int[padCount];
        Arrays.fill(this.durations, 125);
        this.legacyFormat = false;
        this.buildChokeIndex(padCount);
    }

    private void init(String name, String id, byte[] colors, boolean[] stopOnRelease, boolean[] looped, int[] chokeGroups, int[] durations, int tempo) {
        this.name = name;
        this.id = id;
        this.colors = new byte[colors.length];
        System.arraycopy(colors, 0, this.colors, 0, colors.length);
        this.stopOnRelease = new boolean[stopOnRelease.length];
        System.arraycopy(stopOnRelease, 0, this.stopOnRelease, 0, stopOnRelease.length);
        this.looped = new boolean[looped.length];
        System.arraycopy(looped, 0, this.looped, 0, looped.length);
        this.chokeGroups = new int[chokeGroups.length];
        System.arraycopy(chokeGroups, 0, this.chokeGroups, 0, chokeGroups.length);
        this.durations = new int[durations.length];
        System.arraycopy(durations, 0, this.durations, 0, durations.length);
        this.tempo = tempo;
        // The pad count comes from colors, so chokeGroups must be at least as long as colors or
        // the index build throws ArrayIndexOutOfBoundsException.
        this.buildChokeIndex(colors.length);
    }

    private void buildChokeIndex(int padCount) {
        this.chokeIndex = new SparseArray<>(0);

        // For chokeGroups {0, 1, 1, 2} this yields group 1 -> [1, 2] and group 2 -> [3].
        for (int index = 0; index < padCount; ++index) {
            if (this.chokeGroups[index] > 0) {
                ArrayList<Integer> chokeList = this.chokeIndex.get(this.chokeGroups[index]);
                if (chokeList == null) {
                    chokeList = new ArrayList<>(2);
                    this.chokeIndex.put(this.chokeGroups[index], chokeList);
                }

                chokeList.add(index);
            }
        }

    }

    void setTempo(int tempo) {
        this.tempo = tempo;
    }

    public int getTempo() {
        return this.tempo;
    }

    boolean isLegacy() {
        return this.legacyFormat;
    }

    int getLegacyIndex(int index) {
        return this.legacyIndices[index];
    }

    String getFileName(int index) {
        return this.fileNames[index];
    }

    public void setFileName(int padIndex, String fileName) {
        this.fileNames[padIndex] = fileName;
    }

    public String getName() {
        return this.name;
    }

    public String getId() {
        return this.id;
    }

    public byte getColor(int index) {
        return this.colors[index];
    }

    boolean isStopOnRelease(int index) {
        return this.stopOnRelease[index];
    }

    boolean isLooped(int index) {
        return this.looped[index];
    }

    int getChokeGroup(int index) {
        return this.chokeGroups[index];
    }

    int getDuration(int index) {
        return this.durations[index];
    }

    public ArrayList<Integer> getChokeIndexList(int chokeGroupIndex) {
        // Returns null for a group with no pads, including group 0.
        return this.chokeIndex.get(chokeGroupIndex);
    }

    /**
     * With asString true each file name loses its directory part; with false the full paths are
     * written.
     */
    public JSONObject toJson(boolean asString) throws JSONException {
        JSONObject kitJson = new JSONObject();
        kitJson.put("id", this.id);
        kitJson.put("name", this.name);
        kitJson.put("tempo", this.tempo);
        JSONObject filesJson = new JSONObject();
        kitJson.put("files", filesJson);
        int index;
        JSONObject fileJson;
        if (this.legacyFormat) {
            // Legacy entries carry only the pad settings, with no file name.
            for (index = 0; index < this.legacyIndices.length; ++index) {
                fileJson = new JSONObject();
                // Pads are keyed by 1-based number strings, so pad 0 becomes "1".
                filesJson.put(Integer.toString(index + 1), fileJson);
                fileJson.put("color", AppUtils.colorIndexToName(this.colors[index]));
                // stopOnRelease is written as the string "1" or "0", while looped is a JSON
                // boolean and choke a number.
                fileJson.put("stopOnRelease", this.stopOnRelease[index] ? "1" : "0");
                fileJson.put("looped", this.looped[index]);
                fileJson.put("choke", this.chokeGroups[index]);
            }
        } else {
            for (index = 0; index < this.fileNames.length; ++index) {
                fileJson = new JSONObject();
                filesJson.put(Integer.toString(index + 1), fileJson);
                // A null or empty name leaves the filename key out of that pad's entry.
                if (this.fileNames[index] != null && !this.fileNames[index].isEmpty()) {
                    if (asString) {
                        // Keeps the text after the last slash: "kits/rock/kick.wav" becomes
                        // "kick.wav", and a name without a slash is kept whole because lastIndexOf
                        // returns -1.
                        fileJson.put("filename", this.fileNames[index].substring(this.fileNames[index].lastIndexOf("/") + 1));
                    } else {
                        fileJson.put("filename", this.fileNames[index]);
                    }
                }

                fileJson.put("color", AppUtils.colorIndexToName(this.colors[index]));
                fileJson.put("stopOnRelease", this.stopOnRelease[index] ? "1" : "0");
                fileJson.put("looped", this.looped[index]);
                fileJson.put("choke", this.chokeGroups[index]);
            }
        }

        return kitJson;
    }
}
