/*
 * Holds a single boolean flag that Gson reads from the JSON key "a". toString writes the instance
 * back as JSON, for example {"a":true}.
 */
package com.belveren.drum.pad.machine.beat.model.flags;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class FlagHolder {
    @SerializedName("a")
    boolean enabled;

    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }
}
