/*
 * Turns the remote ads JSON into an AdsConfigImpl as a Gson deserializer. The top-level
 * "is_old_user" is read directly, while everything else comes from the nested "ads1" object. That
 * object is handed whole to the banner, interstitial, rewarded and native deserializers registered
 * on a private Gson instance. The header bidding, analytics and aggregation sections are optional
 * nested objects that fall back to their defaults. Every result goes through the builder, so the
 * sub-config checks in build() apply to parsed data too.
 */
package com.lorrafen.ads.config;

import com.lorrafen.ads.analytics.config.AnalyticsConfig;
import com.lorrafen.ads.analytics.config.AnalyticsConfigDeserializer;
import com.lorrafen.ads.analytics.config.EventAggregatorConfig;
import com.lorrafen.ads.analytics.config.EventAggregatorConfigDeserializer;
import com.lorrafen.ads.banner.config.BannerConfig;
import com.lorrafen.ads.banner.config.BannerConfigDeserializerV1;
import com.lorrafen.ads.hb.config.HeaderBiddingConfigImpl;
import com.lorrafen.ads.hb.amazon.config.AmazonConfig;
import com.lorrafen.ads.hb.amazon.config.AmazonConfigDeserializer;
import com.lorrafen.ads.hb.bidmachine.config.BidMachineConfig;
import com.lorrafen.ads.hb.bidmachine.config.BidMachineConfigDeserializer;
import com.lorrafen.ads.interstitial.config.InterstitialConfig;
import com.lorrafen.ads.interstitial.config.InterstitialConfigDeserializerV1;
import com.lorrafen.ads.nativead.config.NativeAdConfig;
import com.lorrafen.ads.nativead.config.NativeConfigDeserializerV1;
import com.lorrafen.ads.rewarded.config.RewardedConfig;
import com.lorrafen.ads.rewarded.config.RewardedConfigDeserializerV1;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class AdsConfigDeserializerV1 implements JsonDeserializer<AdsConfig> {

    /**
     * Narrows the return type covariantly to AdsConfigImpl and passes every argument on to
     * parseConfig, which does not use typeOfT or context.
     */
    @Override
    public AdsConfigImpl deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseConfig(json, typeOfT, context);
    }

    /**
     * Each sub-config type gets its own V1 deserializer, so gson.fromJson(element, X.class) is
     * routed to the matching one; a fresh Gson is built on every parseConfig call.
     */
    private Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(BannerConfig.class, new BannerConfigDeserializerV1())
                .registerTypeAdapter(InterstitialConfig.class, new InterstitialConfigDeserializerV1())
                .registerTypeAdapter(RewardedConfig.class, new RewardedConfigDeserializerV1())
                .registerTypeAdapter(NativeAdConfig.class, new NativeConfigDeserializerV1())
                .registerTypeAdapter(AmazonConfig.class, new AmazonConfigDeserializer())
                .registerTypeAdapter(BidMachineConfig.class, new BidMachineConfigDeserializer())
                .registerTypeAdapter(AnalyticsConfig.class, new AnalyticsConfigDeserializer())
                .registerTypeAdapter(EventAggregatorConfig.class, new EventAggregatorConfigDeserializer())
                .create();
    }

    /**
     * Public so a caller can parse without a Gson context; getAsJsonObject throws
     * IllegalStateException when the input is not a JSON object.
     */
    public AdsConfigImpl parseConfig(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();
        final AdsConfigImpl.Builder builder = new AdsConfigImpl.Builder();

        final HeaderBiddingConfigImpl.Builder hbBuilder = new HeaderBiddingConfigImpl.Builder();
        final Gson gson = createGson();


        //top level: Parsing old user property
        if (jsonObject.has("is_old_user")) {
            // Only the value 1 marks an old user: 0 or 2 give false, and an absent key leaves the
            // builder's default of false.
            builder.setOldUser(jsonObject.get("is_old_user").getAsInt() == 1);
        }

        // Yields null when "ads1" is absent, in which case the has() call below throws
        // NullPointerException; a non-object value makes this cast fail.
        final JsonObject ads1Object = jsonObject.getAsJsonObject("ads1");
        // The same "ads1" object goes to all four format deserializers, so each one picks its own
        // keys from a shared level rather than from a dedicated sub-object.
        builder.setBannerConfig(gson.fromJson(ads1Object, BannerConfig.class));
        builder.setInterstitialConfig(gson.fromJson(ads1Object, InterstitialConfig.class));
        builder.setRewardedConfig(gson.fromJson(ads1Object, RewardedConfig.class));
        builder.setNativeConfig(gson.fromJson(ads1Object, NativeAdConfig.class));

        //Parsing HB parts (optional)
        if (ads1Object.has("amazon_header_bidding")) {
            // The Amazon and BidMachine sections are both optional; an absent key substitutes
            // createDefault(), so the header-bidding builder always receives both configs.
            hbBuilder.withAmazonConfig(gson.fromJson(ads1Object.getAsJsonObject("amazon_header_bidding"), AmazonConfig.class));
        } else {
            //Create default one
            hbBuilder.withAmazonConfig(AmazonConfig.createDefault());
        }

        if (ads1Object.has("bm_header_bidding")) {
            hbBuilder.withBidMachineConfig(gson.fromJson(ads1Object.getAsJsonObject("bm_header_bidding"), BidMachineConfig.class));
        } else {
            //Create default one
            hbBuilder.withBidMachineConfig(BidMachineConfig.createDefault());
        }

        //Apply HB config
        builder.setHeaderBiddingConfig(hbBuilder.build());

        // Same optional pattern for analytics and for the "event_aggregation" block below: an
        // absent key falls back to defaults() instead of leaving the slot null.
        if (ads1Object.has("analytics_events")) {
            builder.setAnalyticsConfig(gson.fromJson(ads1Object.getAsJsonObject("analytics_events"), AnalyticsConfig.class));
        } else {
            builder.setAnalyticsConfig(AnalyticsConfig.defaults());
        }

        if (ads1Object.has("event_aggregation")) {
            builder.setEventAggregatorConfig(gson.fromJson(ads1Object.getAsJsonObject("event_aggregation"), EventAggregatorConfig.class));
        } else {
            builder.setEventAggregatorConfig(EventAggregatorConfig.defaults());
        }


        // Throws IllegalArgumentException if any section deserializer returned null, since build()
        // rejects a config with any unset sub-config.
        return builder.build();
    }

}
