/*
 * Turns a campaign JSON element into the Campaign subclass that its type string names. It first
 * reads the element as a plain Campaign to learn the type, then reads the same element again as
 * the matching subclass. Any other type value keeps the plain Campaign.
 */
package com.lorrafen.crosspromo.config;

import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.model.CrossPromoPlayableCampaign;
import com.lorrafen.crosspromo.model.CrossPromoSimpleCampaign;
import com.lorrafen.crosspromo.model.CrossPromoWebCampaign;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class CampaignAdapter implements JsonDeserializer<Campaign> {

    /**
     * A plain Gson with no adapters registered, so the fromJson calls below never route back into
     * this deserializer.
     */
    private final Gson gson;

    public CampaignAdapter() {
        this.gson = new Gson();
    }

    @Override
    public Campaign deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) throws JsonParseException {
        return parseCampaign(json, type, ctx);
    }

    public Campaign parseCampaign(JsonElement json, Type type, JsonDeserializationContext ctx) throws JsonParseException {
        Campaign campaign = gson.fromJson(json, Campaign.class);

        switch (campaign.getType()) {
            case "dialog":
                return gson.fromJson(json, CrossPromoSimpleCampaign.class);

            case "web":
                return gson.fromJson(json, CrossPromoWebCampaign.class);

            case "playable":
                return gson.fromJson(json, CrossPromoPlayableCampaign.class);

            default:
                return campaign;
        }
    }
}
