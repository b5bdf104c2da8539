/*
 * Base check for any campaign: it must be non-null and have a non-empty promo id, package name and
 * type. Also provides a URL check for subclasses.
 */
package com.lorrafen.crosspromo.validator;

import android.util.Patterns;

import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.utils.StringUtils;

public class CampaignValidator<T extends Campaign> implements Validator<T> {

    @Override
    public boolean validate(final T campaign) {
        return campaign != null
                && StringUtils.isNotEmpty(campaign.getPromoId())
                && StringUtils.isNotEmpty(campaign.getAppPackageName())
                && StringUtils.isNotEmpty(campaign.getType());
    }

    boolean isValidUrl(final String url) {
        // A null or empty URL fails before the pattern is applied, and the pattern must match the
        // whole string.
        return StringUtils.isNotEmpty(url) && Patterns.WEB_URL.matcher(url).matches();
    }
}
