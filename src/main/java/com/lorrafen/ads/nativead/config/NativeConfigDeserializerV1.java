/*
 * Gson deserializer that reads the native ad settings from a JSON object into a NativeConfigImpl
 * through its builder. Keys that are absent keep the builder's defaults.
 */
package com.lorrafen.ads.nativead.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class NativeConfigDeserializerV1 implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parse(json, typeOfT, context);
    }

    public NativeConfigImpl parse(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        // Input that is not a JSON object makes Gson throw here.
        final JsonObject jsonObject = json.getAsJsonObject();
        NativeConfigImpl.NativeConfigBuilder builder = new NativeConfigImpl.NativeConfigBuilder();
        // Only the number 1 enables the feature; 0 or 2 disables it. With no "native" key the
        // default of enabled stays.
        if (jsonObject.has("native")) {
            builder.setEnabled(jsonObject.getAsJsonPrimitive("native").getAsInt() == 1);
        }
        // With no "native_adunit" key the ad unit stays null.
        if (jsonObject.has("native_adunit")) {
            builder.setAdUnit(jsonObject.getAsJsonPrimitive("native_adunit").getAsString());
        }
        return builder.build();
    }
}
