/*
 * Gson deserializer that maps a flat JSON object of banner keys onto a BannerConfigImpl builder.
 * Each key is optional, and an absent key leaves the builder default in place. Time values arrive
 * in seconds and are stored in milliseconds.
 */
package com.lorrafen.ads.banner.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class BannerConfigDeserializerV1 implements JsonDeserializer<BannerConfig> {

    @Override
    public BannerConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Delegates to deserializeConfig, which callers that need the concrete BannerConfigImpl
        // can call directly.
        return deserializeConfig(json, typeOfT, context);
    }

    public BannerConfigImpl deserializeConfig(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Gson's getAsJsonObject throws when the element is not a JSON object. Each
        // getAsJsonPrimitive call below also fails if a present key holds an object or an array.
        final JsonObject jsonObject = json.getAsJsonObject();
        final BannerConfigImpl.Builder builder = new BannerConfigImpl.Builder();

        if (jsonObject.has("banner")) {
            // Any positive number enables banners, while precache and retry backoff below need
            // exactly 1. A value of 2 therefore enables banners but would turn precache off.
            builder.setEnabled(jsonObject.getAsJsonPrimitive("banner").getAsInt() > 0);
        }

        if (jsonObject.has("banner_placement")) {
            builder.setPlacement(jsonObject.getAsJsonPrimitive("banner_placement").getAsString());
        }

        if (jsonObject.has("banner_adunit")) {
            builder.setFirstAdUnit(jsonObject.getAsJsonPrimitive("banner_adunit").getAsString());
        }

        if (jsonObject.has("banner_adunit_second")) {
            builder.setSecondAdUnit(jsonObject.getAsJsonPrimitive("banner_adunit_second").getAsString());
        }

        if (jsonObject.has("banner_adunit_switch")) {
            builder.setSwitchBarrier(jsonObject.getAsJsonPrimitive("banner_adunit_switch").getAsInt());
        }

        if (jsonObject.has("banner_expiration_time")) {
            // Seconds become milliseconds: a value of 30 is stored as 30000.
            builder.setExpirationTime(jsonObject.getAsJsonPrimitive("banner_expiration_time").getAsLong() * 1000L);
        }

        if (jsonObject.has("precache")) {
            builder.setPrecacheEnabled(jsonObject.getAsJsonPrimitive("precache").getAsInt() == 1);
        }

        if (jsonObject.has("precache_time_show")) {
            builder.setPrecacheTimeShow(jsonObject.getAsJsonPrimitive("precache_time_show").getAsLong() * 1000L);
        }

        if (jsonObject.has("precache_time_load")) {
            builder.setPrecacheTimeLoad(jsonObject.getAsJsonPrimitive("precache_time_load").getAsLong() * 1000L);
        }

        if (jsonObject.has("banner_retry_backoff")) {
            builder.setRetryBackoff(jsonObject.getAsJsonPrimitive("banner_retry_backoff").getAsInt() == 1);
        }

        return builder.build();
    }

}
