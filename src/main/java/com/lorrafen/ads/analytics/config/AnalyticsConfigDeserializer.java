/*
 * Gson deserializer that reads a flat JSON object of integer values into an AnalyticsConfigImpl,
 * layering each entry over the built-in defaults.
 */
package com.lorrafen.ads.analytics.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

public class AnalyticsConfigDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT,
                              JsonDeserializationContext context) throws JsonParseException {
        // Delegates to toAnalyticsConfig, which callers can also use directly to get the concrete
        // type.
        return toAnalyticsConfig(json, typeOfT, context);
    }

    public AnalyticsConfigImpl toAnalyticsConfig(JsonElement json, Type typeOfT,
                                                 JsonDeserializationContext context) throws JsonParseException {
        // The input must be a JSON object and every value must read as an int; Gson throws
        // otherwise.
        final JsonObject jsonObject = json.getAsJsonObject();
        final AnalyticsConfigImpl.Builder builder = new AnalyticsConfigImpl.Builder();
        // Each entry overwrites the default with the same key or adds a new key; e.g.
        // {"ad_fire_avg_click_7d": 5} makes getInt return 5 for that key while the other three
        // defaults stay.
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            String eventType = entry.getKey();
            int limit = entry.getValue().getAsInt();
            builder.put(eventType, limit);
        }
        return builder.build();
    }
}
