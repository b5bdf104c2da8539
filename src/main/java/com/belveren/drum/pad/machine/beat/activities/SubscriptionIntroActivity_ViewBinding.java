/*
 * Connects the subscription activity to the views under a root view, and removes that connection
 * on request. The constructor finds each required view by id and fills the activity's fields. It
 * also attaches listeners that pass clicks on the year, week, details, terms, privacy and close
 * views to the matching activity methods. Each clicked view is kept so unbind can detach its
 * listener. unbind clears the fields and listeners once, and any later call throws.
 */
package com.belveren.drum.pad.machine.beat.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belveren.drum.pad.machine.beat.R;

public class SubscriptionIntroActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, so it also guards against a second unbind.
     */
    private SubscriptionIntroActivity target;
    /**
     * The six view fields are held only so unbind can detach their listeners.
     */
    private View yearButtonView;
    private View weekButtonView;
    private View detailsView;
    private View eulaView;
    private View privacyView;
    private View closeView;

    public SubscriptionIntroActivity_ViewBinding(SubscriptionIntroActivity target, View source) {
        this.target = target;
        target.mPrice = Utils.findRequiredViewAsType(source, R.id.subs_price, "field 'mPrice'", TextView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.subscription_title, "field 'mTitle'", TextView.class);

        // One lookup serves both the mYearButton field and the buyYearSubs handler; the
        // description names both for the error raised when the id is absent.
        View yearView = Utils.findRequiredView(source, R.id.subs_year, "field 'mYearButton' and method 'buyYearSubs'");
        target.mYearButton = yearView;
        yearButtonView = yearView;
        // The debouncing listener drops a click that arrives while an earlier one is still being
        // handled, so a double tap starts the purchase flow only once.
        yearView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.buyYearSubs();
            }
        });

        View weekView = Utils.findRequiredView(source, R.id.subs_week, "field 'mWeekButton' and method 'buyWeekSubs'");
        target.mWeekButton = weekView;
        weekButtonView = weekView;
        weekView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.buyWeekSubs();
            }
        });

        View detailsView = Utils.findRequiredView(source, R.id.subs_details, "field 'subsDetails' and method 'showDetails'");
        target.subsDetails = detailsView;
        // The local variable has the same name as the field, so the field is assigned through
        // this.
        this.detailsView = detailsView;
        detailsView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showDetails();
            }
        });

        // The root and background views fill fields only; no click handler is bound to them.
        target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
        target.mBackground = Utils.findRequiredViewAsType(source, R.id.background, "field 'mBackground'", ImageView.class);


        // The terms, privacy and close views fill no field on the activity; only their click
        // handlers are bound.
        View eulaView = Utils.findRequiredView(source, R.id.subs_eula, "method 'showEula'");
        this.eulaView = eulaView;
        eulaView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showEula();
            }
        });

        View privacyView = Utils.findRequiredView(source, R.id.subs_privace, "method 'showPolicy'");
        this.privacyView = privacyView;
        privacyView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showPolicy();
            }
        });

        View closeView = Utils.findRequiredView(source, R.id.close_btn, "method 'close'");
        this.closeView = closeView;
        closeView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.close();
            }
        });
    }

    @Override

    public void unbind() {
        // Copied to a local so the activity's fields can still be cleared after this.target is set
        // to null.
        SubscriptionIntroActivity target = this.target;
        if (target == null) {
            // A second unbind fails at once instead of touching views that were already released.
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;


        // The seven view fields set by the constructor are cleared, so the activity no longer
        // holds them.
        target.mPrice = null;
        target.mTitle = null;
        target.mYearButton = null;
        target.mWeekButton = null;
        target.subsDetails = null;
        target.mRoot = null;
        target.mBackground = null;

        // Listeners are removed before the references are dropped, so the views stop calling back
        // into the activity.
        yearButtonView.setOnClickListener(null);
        yearButtonView = null;
        weekButtonView.setOnClickListener(null);
        weekButtonView = null;
        detailsView.setOnClickListener(null);
        detailsView = null;
        eulaView.setOnClickListener(null);
        eulaView = null;
        privacyView.setOnClickListener(null);
        privacyView = null;
        closeView.setOnClickListener(null);
        closeView = null;
    }
}
