/*
 * Turns a Gson JSON object into an InterstitialConfigImpl by copying each recognised key into a
 * fresh builder and then building it. Every key is optional: an absent key leaves the builder's
 * default in place, so a missing interstitial flag means the config is enabled. Keys other than
 * the six read here are ignored. A JSON value that is not an object throws when parseConfig
 * converts it.
 */
package com.lorrafen.ads.interstitial.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InterstitialConfigDeserializerV1 implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext jdc) throws JsonParseException {
        return parseConfig(json, typeOfT, jdc);
    }

    public InterstitialConfigImpl parseConfig(JsonElement json, Type typeOfT, JsonDeserializationContext jdc) throws JsonParseException {
        JsonObject jo = json.getAsJsonObject();
        InterstitialConfigImpl.InterstitialConfigBuilder builder = new InterstitialConfigImpl.InterstitialConfigBuilder();

        if (jo.has("interstitial")) {
            // Only exactly 1 enables the config; 0, 2 or any other number disables it.
            builder.setEnabled(jo.getAsJsonPrimitive("interstitial").getAsInt() == 1);
        }

        if (jo.has("interstitial_placements")) {
            builder.addPlacements(parsePlacements(jo.getAsJsonObject("interstitial_placements")));
        }

        if (jo.has("interstitial_adunit")) {
            builder.setAdUnit(jo.getAsJsonPrimitive("interstitial_adunit").getAsString());
        }

        if (jo.has("interstitial_delay")) {
            // The value is multiplied by 1000, so 30 is stored as 30000.
            builder.setDelay(jo.getAsJsonPrimitive("interstitial_delay").getAsLong() * 1000);
        }

        if (jo.has("interstitial_rewarded_delay")) {
            long rewardedDelay = jo.getAsJsonPrimitive("interstitial_rewarded_delay").getAsLong();
            // Negative values are clamped to 0 before scaling, so -5 gives 0 and 10 gives 10000.
            builder.setRewardedDelay(rewardedDelay >= 0 ? rewardedDelay * 1000 : 0);
        }

        if (jo.has("interstitial_retry_backoff")) {
            builder.setRetryBackoff(jo.getAsJsonPrimitive("interstitial_retry_backoff").getAsInt() == 1);
        }

        return builder.build();
    }

    /**
     * Only the keys of the placements object are kept and their values are never read, so {"home":
     * {}, "level": 0} yields [home, level].
     */
    private List<String> parsePlacements(JsonObject jo) {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : jo.entrySet()) {
            list.add(entry.getKey());
        }
        return list;
    }

}
