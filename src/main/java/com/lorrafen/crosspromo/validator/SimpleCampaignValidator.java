/*
 * Adds to the base checks: the click and impression URLs must match Android's web URL pattern, and
 * the title, message and both button texts must be non-empty.
 */
package com.lorrafen.crosspromo.validator;

import com.lorrafen.crosspromo.model.CrossPromoSimpleCampaign;
import com.lorrafen.utils.StringUtils;

public class SimpleCampaignValidator extends CampaignValidator<CrossPromoSimpleCampaign> {

    @Override
    public boolean validate(final CrossPromoSimpleCampaign campaign) {
        // The base check runs first and short-circuits, so a null campaign returns false before
        // any getter is called.
        return super.validate(campaign)
                && isValidUrl(campaign.getClickUrl())
                && isValidUrl(campaign.getImpressionUrl())
                && StringUtils.isNotEmpty(campaign.getTitle())
                && StringUtils.isNotEmpty(campaign.getMessage())
                && StringUtils.isNotEmpty(campaign.getActionButton())
                && StringUtils.isNotEmpty(campaign.getCloseButton());
    }
}
