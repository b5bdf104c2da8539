/*
 * Gson deserializer that turns a JSON object into an AmazonConfigImpl. deserialize delegates to
 * deserializeConfig, which copies each of four optional keys into a builder and builds it. A key
 * that is absent leaves the builder's default in place: disabled, or a null string.
 */
package com.lorrafen.ads.hb.amazon.config;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class AmazonConfigDeserializer implements JsonDeserializer<AmazonConfigImpl> {

    @NonNull
    @Override
    public AmazonConfigImpl deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {

        return deserializeConfig(json, typeOfT, context);
    }

    @NonNull
    public AmazonConfigImpl deserializeConfig(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {

        // getAsJsonObject throws if the element is not a JSON object, such as an array or a
        // primitive. Malformed config therefore fails here instead of yielding a default.
        final JsonObject jObject = json.getAsJsonObject();
        final AmazonConfigImpl.Builder configBuilder = new AmazonConfigImpl.Builder();

        if (jObject.has("enabled")) {
            // Only the integer 1 enables, so 0, 2 and -1 all disable. A non-numeric value makes
            // getAsInt throw.
            final int enabled = jObject.getAsJsonPrimitive("enabled").getAsInt();
            configBuilder.setEnabled(enabled == 1);
        }

        if (jObject.has("appkey")) {
            // getAsJsonPrimitive casts the member, so a nested object, an array or JSON null under
            // this key fails the cast. An empty string is accepted here, but isEnabled then
            // reports false.
            final String appKey = jObject.getAsJsonPrimitive("appkey").getAsString();
            configBuilder.setAppKey(appKey);
        }

        if (jObject.has("banner_slot_uuid")) {
            final String bannerSlotUuid = jObject.getAsJsonPrimitive("banner_slot_uuid").getAsString();
            configBuilder.setBannerSlotUuid(bannerSlotUuid);
        }

        if (jObject.has("interstitial_slot_uuid")) {
            final String interstitialSlotUuid = jObject.getAsJsonPrimitive("interstitial_slot_uuid").getAsString();
            configBuilder.setInterstitialSlotUuid(interstitialSlotUuid);
        }

        return configBuilder.build();
    }

}
