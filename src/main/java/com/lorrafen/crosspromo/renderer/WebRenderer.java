/*
 * Shows a CrossPromoWebDialog on a newly started CrossPromoActivity through display, after storing
 * the campaign. It checks for the dialog, or removes it, in a given activity by its simple class
 * name.
 */
package com.lorrafen.crosspromo.renderer;

import androidx.fragment.app.FragmentActivity;

import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.ui.CrossPromoWebDialog;
import com.lorrafen.utils.FragmentUtils;

public class WebRenderer extends CampaignRenderer {

    public boolean isShown(FragmentActivity activity) {
        return FragmentUtils.hasFragment(activity, CrossPromoWebDialog.class.getSimpleName());
    }

    @Override
    public void render(final FragmentActivity activity, final Campaign campaign) {
        // The campaign is stored before display so that the later showFragment call can put it
        // into the dialog's arguments.
        super.render(activity, campaign);
        CrossPromoLogger.logInfo("Show CrossPromo Web");
        display(activity, new CrossPromoWebDialog());
    }

    public void dismiss(FragmentActivity activity) {
        if (isShown(activity)) {
            FragmentUtils.removeFragment(activity, CrossPromoWebDialog.class.getSimpleName());
        }
    }
}
