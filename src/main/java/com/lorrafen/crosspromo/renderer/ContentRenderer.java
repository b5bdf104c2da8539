/*
 * Shows a CrossPromoSimpleDialog directly on the caller's activity, and checks for it or removes
 * it by its simple class name, which is the tag showFragment assigns.
 */
package com.lorrafen.crosspromo.renderer;

import androidx.fragment.app.FragmentActivity;

import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.ui.CrossPromoSimpleDialog;
import com.lorrafen.utils.FragmentUtils;

public class ContentRenderer extends CampaignRenderer {

    @Override
    public void render(FragmentActivity activity, Campaign campaign) {
        super.render(activity, campaign);
        // super.render must run first so that showFragment has a campaign to put into the
        // arguments.
        showFragment(activity, new CrossPromoSimpleDialog());
    }

    public void dismiss(FragmentActivity activity) {
        if (isShown(activity)) {
            FragmentUtils.removeFragment(activity, CrossPromoSimpleDialog.class.getSimpleName());
        }
    }

    public boolean isShown(FragmentActivity activity) {
        return FragmentUtils.hasFragment(activity, CrossPromoSimpleDialog.class.getSimpleName());
    }
}
