/*
 * Shows consent pages in one ConsentDialogFragment hosted by the given activity and forwards that
 * dialog's events into the shared subject. Each showXPage method calls showPage, which emits a
 * ConsentEvent with the value 1 and then rebinds an attached dialog or creates one when none is
 * present. dismiss closes the dialog, clears the reference and posts an idle ping to the current
 * Looper.
 */
package com.lorrafen.consent.flow;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.lorrafen.consent.ConsentDialogFragment;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.consent.model.ConsentEvent;
import com.lorrafen.consent.model.ConsentPage;
import com.lorrafen.utils.FragmentUtils;
import com.lorrafen.utils.IdleMessagePoster;

import io.reactivex.Single;

/**
 * Consent flow based on {@link ConsentDialogFragment}
 */
public class DialogConsentFlow extends AbstractConsentFlow {

    private final Activity activity;
    /**
     * Null until a dialog is created, and null again after dismiss.
     */
    private ConsentDialogFragment dialog;

    /**
     * Create consent flow.
     *
     * @param activity attached Activity instance
     */
    public DialogConsentFlow(Activity activity) {
        this.activity = activity;
    }

    private void showPage(ConsentPage page) {
        // Returns without emitting anything when the activity is dead or is not a
        // FragmentActivity.
        if (FragmentUtils.isActivityDead(activity) || !(activity instanceof FragmentActivity))
            return;

        final FragmentActivity fragmentActivity = (FragmentActivity) activity;
        events.onNext(new ConsentEvent(page, 1));
        // An attached dialog is reused, so switching pages rebinds its content instead of adding a
        // second dialog.
        if (dialog != null && dialog.isAdded()) {
            dialog.bindPage(page);
        }
        else {
            // Show a new dialog only while no dialog fragment is attached
            isDialogShown(fragmentActivity).filter(fragmentAbsent -> fragmentAbsent)
                .map(fragmentAbsent ->
                    ConsentDialogFragment.newInstance(fragmentActivity, page))
                .doOnSuccess(dialog -> this.dialog = dialog)
                .flatMapObservable(ConsentDialogFragment::getEvents)
                .doOnNext(events::onNext)
                .doOnError(throwable -> {
                    // Errors are logged and then dropped by the empty error consumer, so they
                    // never reach the events subject and never terminate it.
                    ConsentLog.logSevereThrowable("Error on Consent ConsentFlow", throwable);
                })
                .subscribe(event -> { }, throwable -> { });
        }
    }

    @Override
    public void showFirstPage(ConsentPage page) {
        showPage(page);
    }

    @Override
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            IdleMessagePoster.postIdlePing(Looper.myLooper());
        }
    }

    @Override
    public void showSecondPage(ConsentPage page) {
        showPage(page);
    }

    @Override
    public void showThirdPage(ConsentPage page) {
        showPage(page);
    }

    @Override
    public void showFourthPage(ConsentPage page) {
        showPage(page);
    }

    @Override
    public void showFifthPage(ConsentPage page) {
        showPage(page);
    }

    private Single<Boolean> isDialogShown(FragmentActivity fragmentActivity) {
        // Emits true when no fragment with this tag is present; showPage creates a dialog only on
        // true.
        return FragmentUtils.observeFragmentAbsent(fragmentActivity, ConsentDialogFragment.class.getSimpleName());
    }

}
