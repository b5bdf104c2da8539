package com.lorrafen.crosspromo.renderer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.ui.CrossPromoActivity;
import com.lorrafen.crosspromo.ui.CrossPromoDialogFragment;
import com.lorrafen.crosspromo.ui.CrossPromoWebDialog;
import com.lorrafen.lifecycle.LifecycleManager;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

/**
 * Holds the campaign from the latest render call; showFragment packs that campaign into each
 * dialog's arguments.
 */
public abstract class CampaignRenderer {

    private Campaign campaign;

    /**
     * Show UI to promote campaign.
     *
     * @param activity {@link Activity} for UI
     * @param campaign {@link Campaign} object to promote
     */
    public void render(final FragmentActivity activity, Campaign campaign) {
        // Subclasses must call this before showing anything, or the dialog gets the previous
        // campaign or null.
        this.campaign = campaign;
    }

    void showFragment(FragmentActivity activity, final CrossPromoDialogFragment fragment) {
        final Bundle bundle = new Bundle();
        // Dialogs read the campaign back under this same key.
        bundle.putParcelable("cross_promo_campaign", campaign);
        fragment.setArguments(bundle);

        final FragmentTransaction transaction = activity.getSupportFragmentManager().a();

        runSafely(() -> fragment.a(transaction, fragment.getClass().getSimpleName()))
                .a((Consumer<Throwable>) throwable -> CrossPromoLogger.logError("Error on CampaignRenderer", throwable))
                .e();
    }

    /**
     * Exceptions thrown by the action are caught here, passed to the emitter and logged.
     */
    private Completable runSafely(final Action action) {
        return Completable.create((CompletableEmitter emitter) -> {
            try {
                action.run();
            } catch (Exception e) {
                emitter.a(e);
            }
            emitter.a();
        }).a((Consumer<Throwable>) throwable -> CrossPromoLogger.logError("Error on CampaignRenderer", throwable));
    }

    void display(final Context context, final DialogFragment dialog) {
        // Starts CrossPromoActivity from the context and shows the web dialog on a
        // CrossPromoActivity paired with 102. Starting an activity from a non-activity context
        // needs FLAG_ACTIVITY_NEW_TASK, so callers pass an activity.
        LifecycleManager.getActivityCount()
                .a((Predicate<Pair<Integer, Activity>>) pair -> pair.b instanceof CrossPromoActivity)
                .a((Predicate<Pair<Integer, Activity>>) pair -> pair.a == 102)
                .e(1L)
                .m()
                .d(pair -> (CrossPromoActivity) pair.b)
                .b(activity -> this.showFragment(activity, new CrossPromoWebDialog()))
                .c(throwable -> CrossPromoLogger.logError("Error on show via CrossPromoActivity", throwable))
                .a((Consumer<Disposable>) disposable -> context.startActivity(new Intent(context, CrossPromoActivity.class)))
                .d();
    }
}
