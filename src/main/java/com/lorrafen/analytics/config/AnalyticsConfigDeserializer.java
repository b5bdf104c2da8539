package com.lorrafen.analytics.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lorrafen.ads.analytics.config.AnalyticsConfig;

import java.lang.reflect.Type;

/**
 * Reads the analytics limits from the whole remote config, where they sit under
 * "ads1" → "analytics_events" (the place the ads config reads them from too). A config without
 * them gives the built-in values.
 */
public class AnalyticsConfigDeserializer implements JsonDeserializer<AnalyticsConfig> {

    private final com.lorrafen.ads.analytics.config.AnalyticsConfigDeserializer eventsDeserializer =
            new com.lorrafen.ads.analytics.config.AnalyticsConfigDeserializer();

    @Override
    public AnalyticsConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject config = json.getAsJsonObject();
        if (config.has("ads1") && config.getAsJsonObject("ads1").has("analytics_events")) {
            return (AnalyticsConfig) eventsDeserializer.deserialize(
                    config.getAsJsonObject("ads1").get("analytics_events"), typeOfT, context);
        }
        return AnalyticsConfig.defaults();
    }
}
