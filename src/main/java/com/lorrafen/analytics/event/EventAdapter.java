/*
 * Converts analytics events to and from Gson trees: serialize walks the event's services and
 * Bundle, and deserialize rebuilds the event through the package constructor, letting putValue
 * pick each value's Bundle type from its JSON form.
 */
package com.lorrafen.analytics.event;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Gson form of an AnalyticsEvent, for storing events:
 * {"name": "...", "services": ["..."], "params": {"key": value}}. Numbers and booleans stay
 * numbers and booleans; other values are stored as strings.
 */
public class EventAdapter implements JsonSerializer<AnalyticsEvent>, JsonDeserializer<AnalyticsEvent> {

    @Override
    public JsonElement serialize(AnalyticsEvent event, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject json = new JsonObject();
        json.addProperty("name", event.getName());
        final JsonArray services = new JsonArray();
        for (String service : event.getServices()) {
            services.add(service);
        }
        json.add("services", services);
        final JsonObject params = new JsonObject();
        final Bundle data = event.getData();
        for (String key : data.keySet()) {
            final Object value = data.get(key);
            // Any Number in the Bundle (int, long, float, double) goes out as a JSON number; null
            // values are skipped, so a key put with null does not survive a round trip.
            if (value instanceof Number) {
                params.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                params.addProperty(key, (Boolean) value);
            } else if (value != null) {
                params.addProperty(key, String.valueOf(value));
            }
        }
        json.add("params", params);
        return json;
    }

    @Override
    public AnalyticsEvent deserialize(JsonElement element, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject json = element.getAsJsonObject();
        if (!json.has("name")) {
            throw new JsonParseException("Event without name");
        }
        // Services are used as stored; unlike the builder, an empty or absent list is not turned
        // into ALL.
        final Set<String> services = new LinkedHashSet<>();
        if (json.has("services")) {
            for (JsonElement service : json.getAsJsonArray("services")) {
                services.add(service.getAsString());
            }
        }
        final Bundle data = new Bundle();
        if (json.has("params")) {
            for (Map.Entry<String, JsonElement> param : json.getAsJsonObject("params").entrySet()) {
                // getAsJsonPrimitive throws for a nested object, an array or a JSON null, so every
                // stored parameter must be a plain value.
                putValue(data, param.getKey(), param.getValue().getAsJsonPrimitive());
            }
        }
        return new AnalyticsEvent(json.get("name").getAsString(), services, data);
    }

    private static void putValue(Bundle data, String key, JsonPrimitive value) {
        if (value.isBoolean()) {
            data.putBoolean(key, value.getAsBoolean());
        } else if (value.isNumber()) {
            final BigDecimal number = value.getAsBigDecimal();
            // The type is chosen from the literal text, not the original Bundle type: 42 comes
            // back as an int, 3000000000 as a long, and 2.5 or 1e3 as a double, so a stored Long 5
            // returns as an int and a Float as a double.
            if (value.getAsString().matches("-?\\d+")) {
                final long l = number.longValue();
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                    data.putInt(key, (int) l);
                } else {
                    data.putLong(key, l);
                }
            } else {
                data.putDouble(key, number.doubleValue());
            }
        } else {
            data.putString(key, value.getAsString());
        }
    }
}
