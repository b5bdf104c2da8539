/*
 * Accepts a web campaign that passes the base checks and has a non-empty campaign URL. That URL is
 * not checked against the web URL pattern.
 */
package com.lorrafen.crosspromo.validator;

import com.lorrafen.crosspromo.model.CrossPromoWebCampaign;
import com.lorrafen.utils.StringUtils;

public class WebCampaignValidator extends CampaignValidator<CrossPromoWebCampaign> {
    @Override
    public boolean validate(CrossPromoWebCampaign campaign) {
        return super.validate(campaign) && StringUtils.isNotEmpty(campaign.getCampaignUrl());
    }
}
