/*
 * Reads one A/B test JSON object: optional "name" and "group" strings and an optional
 * "custom_events" array. The array is parsed into ServerEvents by a separate Gson that routes
 * ServerEvent to ServerEventDeserializerV1. A key that is absent leaves the builder's default in
 * place: null for the strings, an empty list for events.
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

public class AbTestDeserializerV1 implements JsonDeserializer<AbTest> {

    @Override
    public AbTest deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws
            JsonParseException {
        return parse(json, typeOfT, context);
    }

    private Gson createGson() {
        JsonDeserializer<ServerEvent> deserializer = new ServerEventDeserializerV1();
        return new GsonBuilder()
                .registerTypeAdapter(ServerEvent.class, deserializer)
                .create();
    }

    public AbTest parse(JsonElement json, Type abTestType, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject testJson = json.getAsJsonObject();
        AbTestImpl.Builder abTestBuilder = new AbTestImpl.Builder();
        if (testJson.has("name")) {
            // getAsString takes any JSON primitive, so a numeric name such as 5 becomes "5".
            abTestBuilder.setName(testJson.get("name").getAsString());
        }

        if (testJson.has("group")) {
            abTestBuilder.setGroup(testJson.get("group").getAsString());
        }

        if (testJson.has("custom_events")) {
            // The Gson for events is created only when a test actually has "custom_events", once
            // per such test. The context argument plays no part in this nested parse.
            Gson gson = createGson();
            // Every array element of type ServerEvent goes through the registered adapter. A
            // single element without "n" throws, and that aborts this whole test and the config
            // parse around it.
            ServerEvent[] serverEvents = gson.fromJson(testJson.getAsJsonArray("custom_events"), ServerEvent[].class);
            abTestBuilder.addServerEvents(serverEvents);
        }

        return abTestBuilder.build();
    }
}
