/*
 * Shows a campaign as a plain alert dialog with a title, a message and two buttons. The positive
 * button reports a click and dismisses through loadCampaign, and the negative one just closes.
 * Close and impression are tracked from the dialog's own dismiss and show listeners.
 */
package com.lorrafen.crosspromo.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.model.CrossPromoSimpleCampaign;

public class CrossPromoSimpleDialog extends CrossPromoDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the dialog's buttons can close it.
        setCancelable(false);

        if (getArguments() == null) {
            CrossPromoLogger.logSevere("Args is empty. Ignore show");
            dismiss();
        } else {
            Campaign campaign = getArguments().getParcelable("cross_promo_campaign");
            if (campaign == null) {
                dismiss();
            }
            this.campaign = campaign;
        }

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The campaign argument must be a CrossPromoSimpleCampaign, otherwise this cast throws.
        CrossPromoSimpleCampaign campaign = (CrossPromoSimpleCampaign) getCampaign();
        FragmentActivity activity = getActivity();

        if (campaign == null || activity == null) {
            dismissAllowingStateLoss();
            // A dialog must still be returned, so the default one is built while the fragment is
            // being dismissed.
            return super.onCreateDialog(savedInstanceState);
        }

        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(campaign.getTitle())
                .setMessage(campaign.getMessage())
                .setPositiveButton(campaign.getActionButton(), this::onPositiveClick)
                .setNegativeButton(campaign.getCloseButton(), CrossPromoSimpleDialog::onNegativeClick)
                .create();

        alertDialog.setOnDismissListener(this::onDismissed);
        // Passing the saved state lets trackImpression skip the impression when the dialog is
        // re-created after a configuration change.
        alertDialog.setOnShowListener(dialogInterface -> onShown(savedInstanceState, dialogInterface));

        alertDialog.show();

        return alertDialog;
    }

    private void onPositiveClick(DialogInterface dialogInterface, int i) {
        loadCampaign();
    }

    private static void onNegativeClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void onDismissed(DialogInterface dialogInterface) {
        // This runs for both buttons and any other dismissal; trackClose itself skips a null
        // campaign.
        trackClose();
    }

    private void onShown(Bundle savedInstanceState, DialogInterface dialogInterface) {
        trackImpression(savedInstanceState);
    }
}
