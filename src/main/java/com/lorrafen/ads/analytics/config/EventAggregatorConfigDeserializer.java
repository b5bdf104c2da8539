/*
 * Gson deserializer that builds an EventAggregatorConfigImpl from a JSON object, overriding only
 * the fields whose keys are present and keeping the defaults for the rest.
 */
package com.lorrafen.ads.analytics.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class EventAggregatorConfigDeserializer implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT,
                              JsonDeserializationContext context) throws JsonParseException {
        return toEventAggregatorConfig(json, typeOfT, context);
    }

    public EventAggregatorConfigImpl toEventAggregatorConfig(JsonElement json, Type typeOfT,
                                                             JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();
        final EventAggregatorConfigImpl.Builder builder = new EventAggregatorConfigImpl.Builder();
        // "enabled" is read as a number, with any positive value meaning true: 1 or 2 enable,
        // while 0 or -1 disable; a missing key keeps the default true.
        if (jsonObject.has("enabled")) {
            builder.setEnabled(jsonObject.getAsJsonPrimitive("enabled").getAsInt() > 0);
        }
        // A missing "flush_interval" keeps the default of 180; a present value is stored as given,
        // with no range check.
        if (jsonObject.has("flush_interval")) {
            builder.setFlushInterval(jsonObject.getAsJsonPrimitive("flush_interval").getAsInt());
        }
        return builder.build();
    }
}
