/*
 * Shows a CrossPromoPlayableDialog by starting CrossPromoActivity through display. It checks for
 * the dialog, or removes it, in a given activity by its simple class name, which is the tag
 * showFragment assigns.
 */
package com.lorrafen.crosspromo.renderer;

import androidx.fragment.app.FragmentActivity;

import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.ui.CrossPromoPlayableDialog;
import com.lorrafen.utils.FragmentUtils;

public class PlayableRenderer extends CampaignRenderer {

    public boolean isShown(FragmentActivity activity) {
        return FragmentUtils.hasFragment(activity, CrossPromoPlayableDialog.class.getSimpleName());
    }

    @Override
    public void render(final FragmentActivity activity, final Campaign campaign) {
        super.render(activity, campaign);

        CrossPromoLogger.logInfo("Show CrossPromo Playable");
        display(activity, new CrossPromoPlayableDialog());
    }

    public void dismiss(FragmentActivity activity) {
        // Removal is skipped when no fragment with that tag is attached to this activity.
        if (isShown(activity)) {
            FragmentUtils.removeFragment(activity, CrossPromoPlayableDialog.class.getSimpleName());
        }
    }
}
