/*
 * Gson deserializer that builds a BidMachineConfigImpl from a JSON object. deserialize delegates
 * to deserializeConfig, which reads the single optional enabled key into a builder and builds it.
 * When the key is missing, the result keeps the default disabled state.
 */
package com.lorrafen.ads.hb.bidmachine.config;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class BidMachineConfigDeserializer implements JsonDeserializer<BidMachineConfigImpl> {

    @NonNull
    @Override
    public BidMachineConfigImpl deserialize(final JsonElement json,
                                            final Type typeOfT,
                                            final JsonDeserializationContext context)
            throws JsonParseException {

        return deserializeConfig(json, typeOfT, context);
    }

    @NonNull
    public BidMachineConfigImpl deserializeConfig(final JsonElement json,
                                                  final Type typeOfT,
                                                  final JsonDeserializationContext context)
            throws JsonParseException {

        // getAsJsonObject throws for an array or a primitive, so malformed input fails here rather
        // than producing a default.
        final JsonObject jObject = json.getAsJsonObject();
        final BidMachineConfigImpl.Builder configBuilder = new BidMachineConfigImpl.Builder();

        if (jObject.has("enabled")) {
            // Only the integer 1 enables, so 0 or 2 disable. A non-numeric value makes getAsInt
            // throw, and JSON null fails the primitive cast.
            final int enabled = jObject.getAsJsonPrimitive("enabled").getAsInt();
            configBuilder.setEnabled(enabled == 1);
        }

        return configBuilder.build();
    }

}
