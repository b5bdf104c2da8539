/*
 * Gson deserializer that turns the version-1 JSON config object into a RewardedConfigImpl through
 * its Builder. Every key is optional, and an absent key leaves the builder's default in place.
 */
package com.lorrafen.ads.rewarded.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RewardedConfigDeserializerV1 implements JsonDeserializer<RewardedConfigImpl> {

    @Override
    public RewardedConfigImpl deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return parseConfig(json, typeOfT, context);
    }

    public RewardedConfigImpl parseConfig(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        final JsonObject root = json.getAsJsonObject();
        final RewardedConfigImpl.Builder builder = new RewardedConfigImpl.Builder();

        // Without this key the builder keeps its default of true, so a config missing "rewarded"
        // comes out enabled.
        if (root.has("rewarded")) {
            // Only the number 1 enables the feature, so 0, 2 or any other number disables it. A
            // non-numeric string makes getAsInt throw NumberFormatException.
            builder.setEnabled(root.getAsJsonPrimitive("rewarded").getAsInt() == 1);
        }

        if (root.has("rewarded_placements")) {
            // Only the keys of the placements object are kept and their values are ignored. For
            // example, {"menu":1,"shop":{}} yields menu and shop.
            final List<String> placements = parsePlacements(root.getAsJsonObject("rewarded_placements"));
            builder.addPlacements(placements);
        }

        if (root.has("rewarded_adunit")) {
            builder.setFirstAdUnit(root.getAsJsonPrimitive("rewarded_adunit").getAsString());
        }

        if (root.has("fast_rewarded_adunit")) {
            builder.setSecondAdUnit(root.getAsJsonPrimitive("fast_rewarded_adunit").getAsString());
        }

        if (root.has("rewarded_retry_backoff")) {
            // Uses the same rule as "rewarded": only 1 turns backoff on.
            builder.setRetryBackoff(root.getAsJsonPrimitive("rewarded_retry_backoff").getAsInt() == 1);
        }

        return builder.build();
    }

    private List<String> parsePlacements(final JsonObject placements) {
        final List<String> result = new ArrayList<>();
        for (final Map.Entry<String, JsonElement> entry : placements.entrySet()) {
            result.add(entry.getKey());
        }
        return result;
    }
}
