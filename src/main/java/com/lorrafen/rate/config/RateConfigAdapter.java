/*
 * Gson deserializer that turns a JSON config into rate-dialog settings. It looks for a "rate"
 * object at the top level first, then inside an "ads1" object. It binds whichever it finds onto
 * the settings class with a plain Gson instance. When neither is present, the settings keep their
 * built-in defaults.
 */
package com.lorrafen.rate.config;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class RateConfigAdapter implements JsonDeserializer<RateConfigImpl> {
    @Override
    public RateConfigImpl deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseConfig(json, typeOfT, context);
    }

    public RateConfigImpl parseConfig(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        if (object.has("rate")) {
            return parseRateObject(object);
        }
        else if (object.has("ads1")) {
            JsonObject adsObject = object.getAsJsonObject("ads1");
            if (adsObject.has("rate")) {
                return parseRateObject(adsObject);
            }
        }
        // Reached when the root has no "rate" key and "ads1" is absent or has no "rate" of its
        // own.
        return new RateConfigImpl();
    }

    private RateConfigImpl parseRateObject(JsonObject object) {
        Gson gson = new Gson();
        return gson.fromJson(object.getAsJsonObject("rate"), RateConfigImpl.class);
    }
}
