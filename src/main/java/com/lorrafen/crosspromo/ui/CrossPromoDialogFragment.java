/*
 * Base dialog fragment that reads a campaign from its arguments and reports impression, click and
 * close events for it to the manager's event handler. The saved-state flag
 * isChangingConfigurations keeps a rotation from counting as a second impression or as a close.
 * Subclasses supply the dialog or view and call loadCampaign when the user acts.
 */
package com.lorrafen.crosspromo.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.lorrafen.crosspromo.CrossPromoManager;
import com.lorrafen.crosspromo.R;
import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.crosspromo.model.Campaign;

public class CrossPromoDialogFragment extends DialogFragment {

    Campaign campaign;
    int savedUiVisibility;
    private boolean loadStarted;
    private boolean changingConfigurations;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.eb_cross_promo_BasicDialogTheme);

        if (getArguments() == null) {
            CrossPromoLogger.logSevere("Args is empty. Ignore show");
            dismiss();
            return;
        }
        // A missing campaign dismisses the dialog but still stores null, so every tracking and
        // loading method below returns early.
        Campaign campaign = getArguments().getParcelable("cross_promo_campaign");
        if (campaign == null) {
            dismiss();
        }

        this.campaign = campaign;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (getActivity() != null) {
            // The value is kept in the field for onDismiss and in the bundle for trackImpression
            // on the re-created fragment.
            changingConfigurations = getActivity().isChangingConfigurations();
            bundle.putBoolean("isChangingConfigurations", changingConfigurations);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        if (!changingConfigurations) {
            trackClose();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        trackImpression(savedInstanceState);
    }

    protected void loadCampaign() {
        if (campaign == null) return;
        // loadStarted limits the click report to one per fragment instance. It is not saved, so a
        // re-created fragment may report again.
        if (loadStarted) return;

        loadStarted = true;
        // onErrorComplete turns a failed click into completion, so the dialog is dismissed either
        // way. observeOn puts dismiss on the main thread even when loadCampaign is called from a
        // WebView JavaScript thread.
        CrossPromoManager.getInstance()
                .getEventHandler()
                .onClick(campaign)
                .onErrorComplete()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnComplete(this::dismiss)
                .subscribe();
    }

    void trackImpression(Bundle bundle) {
        if (isConfigurationChange(bundle)) return;

        if (campaign == null) return;

        CrossPromoManager.getInstance()
                .getEventHandler()
                .onImpression(campaign);
    }

    void trackClose() {
        if (campaign == null) return;

        CrossPromoManager.getInstance()
                .getEventHandler()
                .onClose(campaign);
    }

    public Campaign getCampaign() {
        return campaign;
    }

    private boolean isConfigurationChange(Bundle bundle) {
        if (bundle == null) {
            return false;
        }

        return bundle.getBoolean("isChangingConfigurations", false);
    }

}
