/*
 * Offers a weekly subscription, plus a yearly one when enabled, and starts the billing flow for
 * the option the user picks. Callers use start or startWithOptions, which store the placement in
 * settings and put the title, year flag and preset id into intent extras. onCreate turns saved
 * state, or else those extras, into the title, the year button's visibility and the target preset;
 * a view link containing "subscription" overrides the extras first. Three repository streams drive
 * the screen. Billing state enables or disables the buy buttons, SKU details fill the prices, and
 * purchases close the screen once the chosen SKU appears. A view model supplies the yearly
 * product, from which a monthly price is shown.
 */
package com.belveren.drum.pad.machine.beat.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProviders;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.facebook.android.gms.ads.m;
import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.BaseActivity;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.PadsActivity;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.activities.a.BillingViewModel;
import com.belveren.drum.pad.machine.beat.activities.a.BillingViewModelFactory;
import com.belveren.drum.pad.machine.beat.billing2.BillingRepository;
import com.belveren.drum.pad.machine.beat.ui.HtmlPopupFragment;
import com.belveren.drum.pad.machine.beat.ui.TextViewPopupFragment;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker.EventParam;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionIntroActivity extends BaseActivity {

    private static final String TAG = SubscriptionIntroActivity.class.getSimpleName();

    @BindView(R.id.root)
    View mRoot;

    @BindView(R.id.background)
    ImageView mBackground;

    @BindView(R.id.subscription_title)
    TextView mTitle;

    @BindView(R.id.subs_year)
    View mYearButton;

    @BindView(R.id.subs_week)
    View mWeekButton;

    @BindView(R.id.subs_details)
    View subsDetails;

    @BindView(R.id.subs_price)
    TextView mPrice;

    /**
     * Kept so that onSaveInstanceState can carry the title across recreation.
     */
    private String title;

    private BillingViewModel viewModel;
    private Unbinder unbinder;
    private BillingRepository billingManager;
    /**
     * Holds the three repository subscriptions; all of them are disposed in onDestroy.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The last billing code that was handled. The MIN_VALUE start means the first accepted code
     * always passes shouldHandleResponse.
     */
    private int billingResponseCode = Integer.MIN_VALUE;
    /**
     * When false, only the weekly option is shown; the flag also chooses which analytics events
     * are logged.
     */
    private boolean showYear = false;
    /**
     * -1 means no preset; only a positive id opens the pads screen after a purchase.
     */
    private int targetPresetId = -1;

    /**
     * Formatted prices from the SKU details. Both are needed to enable the details link and to
     * fill its disclaimer.
     */
    private String yearPrice = null;
    private String weekPrice = null;

    /**
     * Null until a buy button is pressed. After a matching purchase it becomes "", which matches
     * no real SKU, so the same purchase is handled once.
     */
    private String pendingSku = null;

    public static void start(Context context, String placement) {
        // A plain start: no title, weekly option only, and no target preset.
        startWithOptions(context, placement, null, false, -1);
    }

    public static void startWithOptions(Context context, String placement, String title, boolean showYearSubscription, int presetId) {

        // The placement is stored in settings rather than only in the intent, because the buy
        // handlers read it back through getPlacement("subs").
        DrumPadMachineApplication.getInstance().getSettings().putPlacement("subs", placement);

        Intent intent = new Intent(context, SubscriptionIntroActivity.class);

        // With no title extra, restoreState reads "" and keeps the layout's own title.
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("SubscriptionIntroActivity.title", title);
        }

        intent.putExtra("SubscriptionIntroActivity.show_year", showYearSubscription);
        intent.putExtra("SubscriptionIntroActivity.placement", placement);

        // Only positive ids are stored; otherwise restoreState falls back to -1.
        if (presetId > 0) {
            intent.putExtra("SubscriptionIntroActivity.target_preset_id", presetId);
        }

        // A failed launch is logged to Crashlytics and the debug log and is not rethrown, so the
        // caller carries on.
        try {
            context.startActivity(intent);
            // The slide transition can only be set on an Activity; other contexts get the default
            // animation.
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(R.anim.fr_enter_from_right, R.anim.fr_exit_to_left);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            DebugLog.errorWithThrowable(TAG, String.format("Can't launch SubscriptionIntroActivity due reason: %s", e.getMessage()), e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m.loadAds(this);
        setContentView(R.layout.screen_subscriptions_intro);

        // parse intent target!!!
        if (getIntent() != null && Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getDataString() != null) {
            // This rewrites the intent's extras before args are read below, so a matching link
            // shows both options with the premium title and is tracked as promo_slider.
            String dataString = getIntent().getDataString();
            if (!TextUtils.isEmpty(dataString) && dataString.contains("subscription")) {
                getIntent().putExtra("SubscriptionIntroActivity.show_year", true);
                getIntent().putExtra("SubscriptionIntroActivity.title", getString(R.string.premium_access));
                getIntent().putExtra("SubscriptionIntroActivity.placement", "promo_slider");
                DrumPadMachineApplication.getInstance().getSettings().putPlacement("subs", "promo_slider");
            }
        }

        // Binding must come before the price text and restoreState, because both write to bound
        // views.
        unbinder = ButterKnife.bind(this);

        // Default values
        mPrice.setText(getString(R.string.subs_price, "--"));

        viewModel = ViewModelProviders.of(this, new BillingViewModelFactory()).get(BillingViewModel.class);
        viewModel.getProducts().observe(this, (list) -> updateYearPrice(list));

        // Saved state wins over the intent extras. onRestoreInstanceState later applies the same
        // bundle again, which gives the same result.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getIntent() != null ? getIntent().getExtras() : null;
        }

        restoreState(args);

        if (showYear) {
            // The two-option event carries the placement extra, or "" when there is no intent.
            AnalyticsTracker.trackEventWithParams("sub_2options_displayed", EventParam.of("placement", getIntent() != null ? getIntent().getStringExtra("SubscriptionIntroActivity.placement") : ""));
        } else {
            AnalyticsTracker.trackEventWithParams("sub_launch_1option_displayed");
        }

        billingManager = DrumPadMachineApplication.getInstance().getPurchases();

        // Disabled until updateSkuStates has seen both prices.
        subsDetails.setEnabled(false);

        disposables.add(billingManager.observePurchases()
                .subscribe((list) -> handlePurchases(list)));

        // Repeats of the last handled code are dropped, e.g. 0, 0, 3, 0 reaches onBillingResponse
        // as 0, 3, 0. Codes outside 0, -1, -2, 2 and 3 are dropped as well.
        disposables.add(billingManager.observeBillingState()
                .filter((integer) -> shouldHandleResponse(integer))
                .subscribe((integer) -> onBillingResponse(integer)));

        disposables.add(billingManager.observeSkuDetails()
                .subscribe((listskuDetails) -> updateSkuStates(listskuDetails)));

        // The background is loaded with no memory or disk caching, no transform and no animation,
        // at immediate priority.
        RequestOptions options = new RequestOptions()
                .dontAnimate()
                .skipMemoryCache(true)
                .dontTransform()
                .priority(Priority.IMMEDIATE)
                .diskCacheStrategy(DiskCacheStrategy.NONE);

        Glide.with(this)
                .load(R.drawable.subscriptions_bg)
                .apply(options)
                .into(mBackground);

        ViewCompat.setOnApplyWindowInsetsListener(mRoot,(view, windowInsets)->
                onApplyWindowInsets(view, windowInsets)
        );
    }

    private void updateYearPrice(List list) {
        // Elements must be SkuDetails. Each yearly-SKU match divides the price in micros by
        // 1,000,000 and then by 12, e.g. 23,990,000 gives 23.99 and then about 1.999 per month.
        if (list != null) {
            for (Object details: list) {
                if ("com.belveren.drum.pad.machine.beat.1year.7dt.1".equalsIgnoreCase(((SkuDetails)details).getSku())) {
                    try {
                        double price = ((SkuDetails) details).getPriceAmountMicros() / 1000000d / 12d;
                        mPrice.setText(getString(R.string.subs_price, com.belveren.drum.pad.machine.beat.utils.AppUtils.formatCurrency(((SkuDetails) details).getPriceCurrencyCode(), price)));
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
    }

    private void handlePurchases(List purchases) throws Exception {
        // Does nothing until a buy button has set pendingSku; the comparison ignores case.
        if (purchases != null) {
            for (Object purchase: purchases) {
                if (pendingSku != null && pendingSku.equalsIgnoreCase(((Purchase)purchase).getSku())) {
                    pendingSku = "";
                    if (targetPresetId > 0) {
                        // The "library" placement is recorded before the pads screen opens with
                        // the purchased target preset.
                        DrumPadMachineApplication.getInstance().getSettings().putPlacement("pads", "library");
                        PadsActivity.start(this, targetPresetId, true);
                    }
                    // The screen closes after a matching purchase, whether or not a preset was
                    // requested.
                    finish();
                }
            }
        }
    }

    private boolean shouldHandleResponse(Integer i) throws Exception {
        // The Integer is unboxed, so this compares values rather than object identity.
        return i != billingResponseCode && (i == 3
                || i == -2 || i == 2
                || i == -1 || i == 0);
    }

    private void onBillingResponse(Integer i) throws Exception {
        // Stored before the buttons are updated, so a repeat of the same code is filtered out.
        billingResponseCode = i;
        updateButtonState(i);
    }

    private void updateSkuStates(List listskuDetails) throws Exception {
        // Only the two known SKUs set a price; other SKUs are ignored. Prices persist across
        // emissions, so the year and week prices may arrive in separate lists.
        for (Object details: listskuDetails) {
            String sku = ((SkuDetails)details).getSku();
            switch (sku) {
                case "com.belveren.drum.pad.machine.beat.1year.7dt.1":
                    yearPrice = ((SkuDetails) details).getPrice();
                    break;
                case "com.belveren.drum.pad.machine.beat.1week.7dt.2":
                    weekPrice = ((SkuDetails) details).getPrice();
                    break;
            }
            // Recomputed for each item, so the link becomes enabled as soon as both prices are
            // non-empty.
            subsDetails.setEnabled(!TextUtils.isEmpty(yearPrice) && !TextUtils.isEmpty(weekPrice));
        }
    }

    private WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        DisplayCutoutCompat cutout = insets.getDisplayCutout();
        if (cutout != null && cutout.getSafeInsetTop() > 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return insets.consumeSystemWindowInsets();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An empty title is not saved, so it restores as "" and the layout default stays.
        if (!TextUtils.isEmpty(title)) {
            outState.putString("SubscriptionIntroActivity.title", title);
        }

        outState.putBoolean("SubscriptionIntroActivity.show_year", showYear);
        // The pending SKU and the prices are not saved; after recreation they are null until new
        // events arrive.
        outState.putInt("SubscriptionIntroActivity.target_preset_id", targetPresetId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reapplies the bundle that onCreate already used; restoreState gives the same result on
        // each run.
        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle savedInstanceState) {
        // A null bundle leaves every field at its default.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("SubscriptionIntroActivity.title", "");
            if (!TextUtils.isEmpty(title)) {
                mTitle.setText(title);
            }

            showYear = savedInstanceState.getBoolean("SubscriptionIntroActivity.show_year", false);
            // The year button's visibility is set again on every restore, so it always follows the
            // flag.
            mYearButton.setVisibility(showYear ? View.VISIBLE : View.GONE);

            targetPresetId = savedInstanceState.getInt("SubscriptionIntroActivity.target_preset_id", -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Incremented here and decremented in onStop, so the count stays balanced for each visible
        // period.
        DrumPadMachineApplication.getInstance().getSettings().incrementPauseCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on each resume, so the monthly price shown follows the view model's latest
        // products.
        viewModel.refreshProducts();
        DrumPadMachineApplication.getInstance().getSettings().setStartInterstitialEnabled(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DrumPadMachineApplication.getInstance().getSettings().decrementPauseCount();
    }

    @Override
    protected void onDestroy() {
        // Streams are disposed before unbinding, so no callback can reach a view field after
        // unbind has cleared it.
        disposables.dispose();
        unbinder.unbind();
        viewModel.clear();
        super.onDestroy();
    }

    @OnClick(R.id.subs_eula)
    void showEula(){
        showUrlDialog(getString(R.string.consent_url_terms));
    }

    @OnClick(R.id.subs_privace)
    void showPolicy(){
        showUrlDialog(getString(R.string.consent_url_privacy));
    }

    @OnClick(R.id.subs_details)
    void showDetails() {
        // The details view is disabled until both prices are set, so this normally formats with
        // real prices rather than null.
        String message = getString(R.string.default_subscription_disclaimer, weekPrice, yearPrice);
        TextViewPopupFragment dialog = TextViewPopupFragment.newInstance(message, R.string.ok);
        dialog.setClickListener((view)-> dismissDialog(dialog, view));
        dialog.show(getSupportFragmentManager(), "ppDialog");
    }

    private static void dismissDialog(TextViewPopupFragment dialog, View btn) {
        dialog.dismiss();
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.close_btn)
    void close() {
        // The close event name depends on whether one or two options are shown.
        if (!showYear) {
            AnalyticsTracker.trackEventWithParams("sub_launch_1option_action", EventParam.of("action", "close"));
        } else {
            AnalyticsTracker.trackEventWithParams("sub_2option_action", EventParam.of("action", "close"));
        }
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super, so closing slides back out to the right.
        overridePendingTransition(R.anim.fr_enter_from_left, R.anim.exit_to_right);
    }

    @OnClick(R.id.subs_week)
    void buyWeekSubs() {
        if (!showYear) {
            AnalyticsTracker.trackEventWithParams("sub_launch_1option_action", EventParam.of("action", "continue"));
        } else {
            AnalyticsTracker.trackEventWithParams("sub_2option_action",
                    EventParam.of("action", "trial"),
                    EventParam.of("placement", DrumPadMachineApplication.getInstance().getSettings().getPlacement("subs"))
                    );
        }

        // pendingSku is set before the flow starts, so the purchase emission that follows can be
        // matched.
        pendingSku = "com.belveren.drum.pad.machine.beat.1week.7dt.2";
        launchPurchase(pendingSku);
    }

    @OnClick(R.id.subs_year)
    void buyYearSubs() {
        AnalyticsTracker.trackEventWithParams("sub_2option_action",
                EventParam.of("action", "year"),
                EventParam.of("placement", DrumPadMachineApplication.getInstance().getSettings().getPlacement("subs")));
        // Same order as the weekly buy: record the SKU, then launch.
        pendingSku = "com.belveren.drum.pad.machine.beat.1year.7dt.1";
        launchPurchase("com.belveren.drum.pad.machine.beat.1year.7dt.1");
    }

    void showUrlDialog(String url) {
        HtmlPopupFragment dialog = HtmlPopupFragment.newInstance(url, R.string.ok, true);
        dialog.setClickListener((view)-> dismissMessage(dialog, view));
        dialog.show(getSupportFragmentManager(), "ppDialog");
    }

    private static void dismissMessage(HtmlPopupFragment dialog, View btn) {
        dialog.dismiss();
    }

    void launchPurchase(String type) {
        // The SKUs of the current purchases are passed as the list of existing SKUs; the list is
        // empty when there are none.
        ArrayList<String> oldSkus = new ArrayList<>();
               if (billingManager.getPurchaseCount() > 0) {
                   for (Purchase purchase : billingManager.getCurrentPurchases()) {
                       oldSkus.add(purchase.getSku());
                   }
               }
        DrumPadMachineApplication.getInstance().getPurchases().launchBillingFlow(this, type, oldSkus, BillingClient.SkuType.SUBS);
    }

    private void updateButtonState(int responseCode) {
        switch (responseCode) {
            // Only 0 enables the buy buttons. -2, 3 and 2 each show an error dialog and disable
            // both buttons, while -1 passes the filter but changes nothing.
            case 0:
                // enable buttons for buy
                mWeekButton.setEnabled(true);
                mYearButton.setEnabled(true);
                break;
            case -2:
            case 3:
                AppUtils.showDialogShort(this, R.string.oops, R.string.cannot_connect_to_billing_service, R.string.ok);
                mWeekButton.setEnabled(false);
                mYearButton.setEnabled(false);
                break;
            case 2:
                AppUtils.showDialogShort(this, R.string.oops, R.string.can_not_connect_to_google_services, R.string.ok);
                mWeekButton.setEnabled(false);
                mYearButton.setEnabled(false);
                break;
            default:
                //nothing
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The placement sent with the event is chosen by showYear.
            AnalyticsTracker.trackEventWithParams("screen_opened", EventParam.of("placement", showYear ? "sub_2option" : "sub_1option"));
        }
    }
}
