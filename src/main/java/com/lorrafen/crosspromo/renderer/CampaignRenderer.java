/*
 * Base class for campaign renderers: render records the campaign, and subclasses then show a
 * CrossPromoDialogFragment in one of two ways. showFragment puts the stored campaign into the
 * fragment's arguments and shows it on the given activity, inside a Completable that turns a
 * thrown exception into a logged error. display starts CrossPromoActivity, waits for it to resume,
 * and then calls showFragment on it. Subclasses must call super.render before either path, because
 * both read the campaign field.
 */
package com.lorrafen.crosspromo.renderer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.ui.CrossPromoActivity;
import com.lorrafen.crosspromo.ui.CrossPromoDialogFragment;
import com.lorrafen.lifecycle.LifecycleManager;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.functions.Action;

public abstract class CampaignRenderer {

    /**
     * Set by render and read by showFragment. If render has not run, the bundle carries null.
     */
    private Campaign campaign;

    /**
     * Show UI to promote campaign.
     *
     * @param activity {@link Activity} for UI
     * @param campaign {@link Campaign} object to promote
     */
    public void render(final FragmentActivity activity, Campaign campaign) {
        this.campaign = campaign;
    }

    void showFragment(FragmentActivity activity, final CrossPromoDialogFragment fragment) {
        final Bundle bundle = new Bundle();
        // The dialog reads the campaign back from this key.
        bundle.putParcelable("cross_promo_campaign", campaign);
        fragment.setArguments(bundle);

        final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

        // The tag is the fragment's simple class name, which subclasses use to find or remove it.
        // The empty error consumer keeps a failed show from reaching RxJava's global error
        // handler, since doOnError has already logged it.
        runSafely(() -> fragment.show(transaction, fragment.getClass().getSimpleName()))
                .doOnError(throwable -> CrossPromoLogger.logError("Error on CampaignRenderer", throwable))
                .subscribe(() -> { }, throwable -> { });
    }

    private Completable runSafely(final Action action) {
        // An exception from the action is passed to onError, and a normal return ends in
        // onComplete.
        return Completable.create((CompletableEmitter emitter) -> {
            try {
                action.run();
            } catch (Exception e) {
                emitter.onError(e);
            }
            emitter.onComplete();
        }).doOnError(throwable -> CrossPromoLogger.logError("Error on CampaignRenderer", throwable));
    }

    /**
     * Waits for the first RESUMED event from a CrossPromoActivity. The activity is started in
     * doOnSubscribe, so the listener is attached before the activity can resume. If the event
     * stream ends before such an event, singleOrError fails and the error is logged.
     */
    void display(final Context context, final CrossPromoDialogFragment dialog) {
        // Starts CrossPromoActivity from the context and shows the given dialog on a
        // CrossPromoActivity paired with 102. Starting an activity from a non-activity context
        // needs FLAG_ACTIVITY_NEW_TASK, so callers pass an activity.
        LifecycleManager.observeActivities()
                .filter(pair -> pair.second instanceof CrossPromoActivity)
                .filter(pair -> pair.first == LifecycleManager.ACTIVITY_RESUMED)
                .take(1L)
                .singleOrError()
                .map(pair -> (CrossPromoActivity) pair.second)
                .doOnSuccess(activity -> this.showFragment(activity, dialog))
                .doOnError(throwable -> CrossPromoLogger.logError("Error on show via CrossPromoActivity", throwable))
                .doOnSubscribe(disposable -> context.startActivity(new Intent(context, CrossPromoActivity.class)))
                .subscribe();
    }
}
