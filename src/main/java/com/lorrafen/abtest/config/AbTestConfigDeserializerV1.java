/*
 * Turns the top-level A/B config JSON into an AbTestConfigImpl keyed by test name. deserialize
 * hands straight to parse, which ignores the type and context and reads only the "ab_groups"
 * array. Each element goes to AbTestDeserializerV1, which in turn parses that test's server
 * events.
 */
package com.lorrafen.abtest.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class AbTestConfigDeserializerV1 implements JsonDeserializer<AbTestConfig> {

    @Override
    public AbTestConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return parse(json, typeOfT, context);
    }

    private Gson createGson() {
        JsonDeserializer<AbTest> deserializer = new AbTestDeserializerV1();
        return new GsonBuilder()
                .registerTypeAdapter(AbTestImpl.class, deserializer)
                .create();
    }

    public AbTestConfig parse(JsonElement json, Type abTestConfigType, JsonDeserializationContext context)
            throws JsonParseException {
        // A new Gson is built on every parse. Its only custom adapter is registered for
        // AbTestImpl, the exact element type of the array read below, so every element passes
        // through AbTestDeserializerV1.
        Gson gson = createGson();
        JsonObject configJson = json.getAsJsonObject();
        AbTestConfigImpl abTestConfig = new AbTestConfigImpl();
        // Without "ab_groups" the config comes back empty rather than null. A value that is
        // present but not an array fails the cast inside getAsJsonArray.
        if (configJson.has("ab_groups")) {
            AbTestImpl[] abTests = gson.fromJson(configJson.getAsJsonArray("ab_groups"), AbTestImpl[].class);
            abTestConfig.addTests(abTests);
        }
        return abTestConfig;
    }
}
