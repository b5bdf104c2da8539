/*
 * Builds a CrossPromoConfig from JSON and rebuilds its main and rewarded sections so that they
 * hold only campaigns that pass a validator. The whole object is read once with a Gson that sends
 * each Campaign through CampaignAdapter. Each section is then read again: its campaigns array is
 * parsed element by element, each campaign is flagged as rewarded or not, and each is filtered.
 * Validators are made lazily by campaign class and kept per type string for later campaigns.
 */
package com.lorrafen.crosspromo.config;

import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.model.CrossPromoConfig;
import com.lorrafen.crosspromo.model.CrossPromoPlayableCampaign;
import com.lorrafen.crosspromo.model.CrossPromoSimpleCampaign;
import com.lorrafen.crosspromo.model.CrossPromoWebCampaign;
import com.lorrafen.crosspromo.model.PlacementConfig;
import com.lorrafen.crosspromo.validator.CampaignValidator;
import com.lorrafen.crosspromo.validator.SimpleCampaignValidator;
import com.lorrafen.crosspromo.validator.Validator;
import com.lorrafen.crosspromo.validator.WebCampaignValidator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class CrossPromoConfigAdapterV1 implements JsonDeserializer<CrossPromoConfig> {

    private final Gson gson;
    /**
     * Validator cache keyed by campaign type string; getStrategyFor fills it, and it lasts as long
     * as this adapter.
     */
    private final HashMap<String, Validator> strategies;

    public CrossPromoConfigAdapterV1() {
        this.strategies = new HashMap<>();
        this.gson = new GsonBuilder()
                .registerTypeAdapter(Campaign.class, new CampaignAdapter())
                .create();
    }

    @Override
    public CrossPromoConfig deserialize(JsonElement json, Type type,
            JsonDeserializationContext ctx) throws JsonParseException {
        return parseConfig(json, type, ctx);
    }

    public CrossPromoConfig parseConfig(JsonElement json, Type type,
            JsonDeserializationContext ctx) throws JsonParseException {
        // A JSON null input gives a null config here and ends in the JsonParseException below.
        CrossPromoConfig config = gson.fromJson(json, CrossPromoConfig.class);
        if (config != null) {
            JsonObject jsonObject = json.getAsJsonObject();

            // These replace the sections read by the fromJson call above, so the caller sees only
            // the filtered campaign lists.
            config.setMain(parseConfigSection(jsonObject, "main"));
            config.setRewarded(parseConfigSection(jsonObject, "rewarded"));

            return config;
        } else {
            throw new JsonParseException("Config not valid");
        }
    }

    private PlacementConfig parseConfigSection(JsonObject config, String section) {
        // A missing section is answered with PlacementConfig.create() instead of being parsed.
        if (!config.has(section)) {
            return PlacementConfig.create();
        }

        JsonObject jsonConfig = config.getAsJsonObject(section);
        PlacementConfig placementConfig = gson.fromJson(jsonConfig, PlacementConfig.class);
        // Only the section named rewarded marks its campaigns as rewarded; the parsed list
        // replaces whatever campaigns fromJson put in placementConfig.
        ArrayList<Campaign> validCampaigns = parseCampaigns(jsonConfig,
                section.equals("rewarded"));
        placementConfig.setCampaigns(validCampaigns);
        return placementConfig;
    }

    private ArrayList<Campaign> parseCampaigns(JsonObject config, boolean isRewarded) {
        ArrayList<Campaign> validCampaigns = new ArrayList<>();
        // A section with no campaigns key gives an empty list.
        if (config.has("campaigns")) {
            JsonArray jsonArray = config.getAsJsonArray("campaigns");

            for (int i = 0; i < jsonArray.size(); i++) {
                JsonElement campaignElement = jsonArray.get(i);
                Campaign campaign = gson.fromJson(campaignElement, Campaign.class);
                // Null array elements are skipped.
                if (campaign != null) {
                    // Every campaign from the rewarded section gets setRewarded(true), and all
                    // others get false.
                    campaign.setRewarded(isRewarded);
                    if (isValidCampaign(campaign)) {
                        validCampaigns.add(campaign);
                    }
                }
            }
        }
        return validCampaigns;
    }

    private boolean isValidCampaign(Campaign campaign) {
        Validator strategy = getStrategyFor(campaign);
        // A campaign whose class has no validator, such as a plain Campaign with an unknown type,
        // is dropped.
        if (strategy == null) {
            return false;
        }

        return strategy.validate(campaign);
    }

    private Validator getStrategyFor(Campaign campaign) {
        // The first campaign of a type string picks the validator by its class, and later
        // campaigns with that type string reuse it without an instanceof check. Null results are
        // not cached, so unknown types are checked again each time.
        if (strategies.containsKey(campaign.getType())) {
            return strategies.get(campaign.getType());
        }

        CampaignValidator validator = null;
        if (campaign instanceof CrossPromoSimpleCampaign) {
            validator = new SimpleCampaignValidator();
        } else if (campaign instanceof CrossPromoPlayableCampaign) {
            // Playable campaigns are checked with the same validator class as web campaigns.
            validator = new WebCampaignValidator();
        } else if (campaign instanceof CrossPromoWebCampaign) {
            validator = new WebCampaignValidator();
        }

        if (validator != null) {
            strategies.put(campaign.getType(), validator);
        }

        return validator;
    }
}
