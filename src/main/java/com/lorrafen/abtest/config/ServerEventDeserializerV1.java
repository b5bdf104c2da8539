/*
 * Builds a ServerEvent from a compact JSON object with short keys: "n" holds the event name and is
 * required, "s" holds the service and is optional, and "p" is an optional flat object of
 * parameters. deserialize and parse ignore the type and context and go straight to parseEvent, so
 * no other keys are read.
 */
package com.lorrafen.abtest.config;

import androidx.collection.ArrayMap;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Map.Entry;

public class ServerEventDeserializerV1 implements JsonDeserializer<ServerEvent> {

    @Override
    public ServerEvent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return parse(json, typeOfT, context);
    }

    public ServerEvent parse(JsonElement json, Type serverEventType, JsonDeserializationContext context)
            throws JsonParseException {
        // getAsJsonObject throws IllegalStateException when the element is not a JSON object, for
        // example a bare string.
        return parseEvent(json.getAsJsonObject());
    }

    private static ServerEvent parseEvent(JsonObject eventJson) throws JsonParseException {
        ServerEvent serverEvent = new ServerEvent();
        // The name is the only required field. Its absence throws JsonParseException, which
        // propagates out of the enclosing array parse in AbTestDeserializerV1.
        if (eventJson.has("n")) {
            serverEvent.setName(eventJson.get("n").getAsString());
        } else {
            throw new JsonParseException(String.format("Server event must contain '%s' field", "n"));
        }

        if (eventJson.has("s")) {
            serverEvent.setService(eventJson.get("s").getAsString());
        }

        // Without "p" the event keeps the empty map it starts with.
        if (eventJson.has("p")) {
            JsonObject paramsJson = eventJson.getAsJsonObject("p");
            Map<String, String> params = new ArrayMap<>();
            for (Entry<String, JsonElement> paramEntry : paramsJson.entrySet()) {
                String paramKey = paramEntry.getKey();
                // Each parameter value must be a JSON primitive, and numbers and booleans become
                // strings; for example {"lvl":3,"on":true} gives lvl="3" and on="true". A nested
                // object or array value fails here.
                String paramValue = paramEntry.getValue().getAsString();
                params.put(paramKey, paramValue);
            }
            serverEvent.setParams(params);
        }

        return serverEvent;
    }
}
