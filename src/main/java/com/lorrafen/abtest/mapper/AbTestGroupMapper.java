/*
 * Converts between a map from test name to group name and its JSON object text; for example
 * {"exp":"b"} parses to a map with exp mapped to b, and toJson writes it back.
 */
package com.lorrafen.abtest.mapper;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class AbTestGroupMapper {

    private final Gson gson = new Gson();

    public Map<String, String> parseGroups(String groupsString) {
        // Filled entry by entry. When the text is not valid JSON, the JsonSyntaxException is
        // swallowed and an empty map comes back instead of an exception.
        Map<String, String> groups = new ArrayMap<>();
        try {
            JsonObject groupsJson = JsonParser.parseString(groupsString).getAsJsonObject();
            Set<Entry<String, JsonElement>> entries = groupsJson.entrySet();
            for (Entry<String, JsonElement> entry : entries) {
                String testName = entry.getKey();
                // Each value must be a JSON primitive; a number such as 2 is stored as the string
                // "2".
                String group = entry.getValue().getAsString();
                groups.put(testName, group);
            }
        } catch (JsonSyntaxException ignored) {
        }
        return groups;
    }

    public String toJson(Map<String, String> groups) {
        return gson.toJson(groups);
    }
}
