/*
 * Runs a consent flow over five fixed pages shown through a ConsentFlow view. The constructor
 * builds the pages and their constraint sets. attach subscribes to the view's events and picks the
 * first page from stored preferences. handleEvent maps each pair of page key and event type to the
 * next page, an analytics callback, a consent state change on ConsentManager, or reset, which ends
 * the subscription and dismisses the view. Event types follow the dialog: 100 positive, 200
 * negative, 101 options, 300 link and 1, which is handled as a page impression.
 */
package com.lorrafen.consent;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.f2prateek.rx.preferences2.Preference;
import com.lorrafen.consent.analytics.ConsentAnalytics;
import com.lorrafen.consent.flow.ConsentFlow;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.consent.model.ConsentEvent;
import com.lorrafen.consent.model.ConsentPage;
import com.lorrafen.utils.FragmentUtils;
import com.lorrafen.utils.StringUtils;
import com.lorrafen.web.dialog.WebPageDialog;

import io.reactivex.disposables.CompositeDisposable;

@SuppressWarnings("WeakerAccess")
class ConsentPresenter {

    /**
     * Built once and reused on each visit; their keys are the strings that handleEvent switches
     * on.
     */
    private final ConsentPage easyPage;
    private final ConsentPage easyOptionsPage;
    private final ConsentPage adsPage;
    private final ConsentPage adsOptionsPage;
    private final ConsentPage adsPreferencesPage;

    /**
     * Preferences are read again each time a decision is made, so a change made elsewhere is seen
     * at the next attach or event.
     */
    private final Preference<Integer> gdprRegion;
    private final Preference<Boolean> adsRefused;
    private final Preference<Integer> consentState;
    private final Preference<Integer> adsState;
    private final Preference<Boolean> adsConsentTrigger;

    private final Preference<Boolean> adsConsentFlag;

    /**
     * Holds the subscription to the view's events; reset clears it, so events arrive again only
     * after a new attach.
     */
    @NonNull
    private CompositeDisposable disposables;
    @Nullable
    private ConsentFlow view;
    @NonNull
    private final ConsentAnalytics callbacks;
    @Nullable
    private FragmentActivity activity;

    /**
     * Set by an ads page impression and cleared by any ads decision; while it is set, attach
     * reopens the ads page.
     */
    private boolean awaitingAds;

    private WebPageDialog webFragment;

    ConsentPresenter(@NonNull Context context,
                     @NonNull Preference<Integer> gdprRegion,
                     @NonNull Preference<Boolean> adsRefused,
                     @NonNull Preference<Integer> consentState,
                     @NonNull Preference<Integer> adsState,
                     @NonNull Preference<Boolean> adsConsentFlag,
                     @NonNull Preference<Boolean> adsConsentTrigger,
                     @NonNull ConsentAnalytics callbacks) {

        this.gdprRegion = gdprRegion;
        this.adsRefused = adsRefused;
        this.consentState = consentState;
        this.adsState = adsState;
        this.adsConsentFlag = adsConsentFlag;
        this.adsConsentTrigger = adsConsentTrigger;
        this.callbacks = callbacks;

        disposables = new CompositeDisposable();

        easyPage = ConsentPage.builder("CONSENT_PAGE_EASY")
                .title(R.string.eb_consent_easy_title)
                .message(R.string.eb_consent_easy_page_1)
                .positiveButton(R.string.eb_consent_accept)
                .build();

        easyOptionsPage = ConsentPage.builder("CONSENT_PAGE_EASY_OPTIONS")
                .message(R.string.eb_consent_easy_page_2)
                .positiveButton(R.string.eb_consent_close)
                .build();

        adsPage = ConsentPage.builder("CONSENT_PAGE_ADS")
                .title(R.string.eb_consent_ads_title)
                .message(R.string.eb_consent_ads_page_1)
                .positiveButton(R.string.eb_consent_accept)
                .build();

        adsOptionsPage = ConsentPage.builder("CONSENT_PAGE_ADS_OPTIONS")
                .title(R.string.eb_consent_ads_title)
                .message(R.string.eb_consent_ads_options_page)
                .positiveButton(R.string.eb_consent_ads_preferences_title)
                .optionsButton(R.string.eb_consent_learn_more)
                .negativeButton(R.string.eb_consent_back)
                .build();

        // dismissible(false) is the switch's starting state, so saving without toggling sends
        // opt_out "0", which handleEvent turns into ads state -1.
        adsPreferencesPage = ConsentPage.builder("CONSENT_PAGE_ADS_PREFERENCES")
                .title(R.string.eb_consent_ads_preferences_title)
                .message(R.string.eb_consent_ads_preferences_page_1)
                .notes(R.string.eb_consent_ads_preferences_page_2)
                .switchText(R.string.eb_consent_ads_preferences_switch)
                .positiveButton(R.string.eb_consent_back)
                .negativeButton(R.string.eb_consent_save_exit)
                .dismissible(false)
                .build();

        setupScenes(context);
    }

    /**
     * Each page gets a portrait set, cloned from a scene layout and applied to the dialog's outer
     * content, and a landscape set, cloned from the scroll content layout. Only the preferences
     * page shows the notes and the switch; only the ads options page uses the vertical button
     * scene.
     */
    private void setupScenes(@NonNull Context context) {

        ConstraintSet easyBase = new ConstraintSet();
        ConstraintSet easyScroll = new ConstraintSet();

        easyBase.clone(context, R.layout.eb_consent_base_scene);
        easyBase.setVisibility(R.id.btnNegative, View.INVISIBLE);
        easyBase.setVisibility(R.id.tvTitle, View.VISIBLE);

        easyScroll.clone(context, R.layout.eb_consent_scroll_content);
        easyScroll.setVisibility(R.id.tvNotes, View.GONE);
        easyScroll.setVisibility(R.id.switchPersAd, View.GONE);

        easyPage.setPortraitConstraints(easyBase);
        easyPage.setLandscapeConstraints(easyScroll);

        ConstraintSet easyOptionsBase = new ConstraintSet();
        ConstraintSet easyOptionsScroll = new ConstraintSet();

        easyOptionsBase.clone(context, R.layout.eb_consent_base_scene);
        easyOptionsBase.setVisibility(R.id.btnNegative, View.INVISIBLE);
        easyOptionsBase.setVisibility(R.id.tvTitle, View.GONE);

        easyOptionsScroll.clone(context, R.layout.eb_consent_scroll_content);
        easyOptionsScroll.setVisibility(R.id.tvNotes, View.GONE);
        easyOptionsScroll.setVisibility(R.id.switchPersAd, View.GONE);

        easyOptionsPage.setPortraitConstraints(easyOptionsBase);
        easyOptionsPage.setLandscapeConstraints(easyOptionsScroll);


        ConstraintSet adsBase = new ConstraintSet();
        ConstraintSet adsScroll = new ConstraintSet();

        adsBase.clone(context, R.layout.eb_consent_base_scene);
        adsBase.setVisibility(R.id.btnNegative, View.INVISIBLE);
        adsBase.setVisibility(R.id.tvTitle, View.VISIBLE);

        adsScroll.clone(context, R.layout.eb_consent_scroll_content);
        adsScroll.setVisibility(R.id.tvNotes, View.GONE);
        adsScroll.setVisibility(R.id.switchPersAd, View.GONE);

        adsPage.setPortraitConstraints(adsBase);
        adsPage.setLandscapeConstraints(adsScroll);


        ConstraintSet adsOptBase = new ConstraintSet();
        ConstraintSet adsOptsScroll = new ConstraintSet();

        adsOptBase.clone(context, R.layout.eb_consent_vert_btn_scene);
        adsOptBase.setVisibility(R.id.btnNegative, View.VISIBLE);
        adsOptBase.setVisibility(R.id.btnOptions, View.VISIBLE);
        adsOptBase.setVisibility(R.id.tvTitle, View.VISIBLE);

        adsOptsScroll.clone(context, R.layout.eb_consent_scroll_content);
        adsOptsScroll.setVisibility(R.id.tvNotes, View.GONE);
        adsOptsScroll.setVisibility(R.id.switchPersAd, View.GONE);

        adsOptionsPage.setLandscapeConstraints(adsOptsScroll);
        adsOptionsPage.setPortraitConstraints(adsOptBase);

        // Marks the page skippable; the dialog then uses the vertical button padding and the other
        // scroll threshold for it.
        adsOptionsPage.setSkippable(true);

        ConstraintSet adsPrefBase = new ConstraintSet();
        ConstraintSet adsPrefsScroll = new ConstraintSet();

        adsPrefBase.clone(context, R.layout.eb_consent_switch_scene);
        adsPrefBase.setVisibility(R.id.btnOptions, View.GONE);
        adsPrefBase.setVisibility(R.id.btnNegative, View.VISIBLE);
        adsPrefBase.setVisibility(R.id.tvTitle, View.VISIBLE);

        adsPrefsScroll.clone(context, R.layout.eb_consent_scroll_content);
        adsPrefsScroll.setVisibility(R.id.switchPersAd, View.VISIBLE);
        adsPrefsScroll.setVisibility(R.id.tvNotes, View.VISIBLE);

        adsPreferencesPage.setPortraitConstraints(adsPrefBase);
        adsPreferencesPage.setLandscapeConstraints(adsPrefsScroll);

    }

    /**
     * When the activity is dead nothing is stored and nothing is subscribed. Errors are logged,
     * then consumed by the empty error handler, so RxJava does not report them as unhandled,
     * though the stream still ends. A first launch shows only the easy page. Otherwise the ads
     * page opens if ads are due, the trigger is set or a decision is pending; if none of these
     * holds, no page is shown.
     */
    void attach(@NonNull ConsentActivity activity, @NonNull ConsentFlow view) {
        if (FragmentUtils.isActivityDead((Activity) activity)) {
            ConsentLog.logFine("isActivityDead");
            return;
        }
        this.activity = activity;
        this.view = view;

        disposables.add(this.view.observeEvents()
                .doOnNext(this::handleEvent)
                .doOnError(ConsentPresenter::logError)
                .subscribe(event -> { }, throwable -> { }));

        if (isFirstLaunch()) {
            this.view.showFirstPage(easyPage);
            return;
        }

        if (shouldShowAds() || adsConsentTrigger.get() || awaitingAds) {
            this.view.showThirdPage(adsPage);
        }
    }

    private static void logError(@NonNull Throwable throwable) throws Exception {
        ConsentLog.logSevereThrowable("Error on page actions observable", throwable);
    }

    /**
     * Link events are handled first and for any page: the URL is reported with the page key, and
     * the method returns even if the URL is empty.
     */
    private void handleEvent(ConsentEvent event) {
        ConsentPage page = event.getPage();
        int type = event.getType();

        // try to process link click first
        if (type == 300 && event.hasExtras()) {
            String url = event.getExtra("link");
            if (StringUtils.isNotEmpty(url)){
                callbacks.sendLinkClick(url, page.getPageKey());
            }
            return;
        }

        switch (page.getPageKey()) {

            case "CONSENT_PAGE_EASY":
                switch (type) {
                    case 100:
                        ConsentManager.getInstance().onConsentStateChanged("consent_easy", 1);
                        callbacks.sendTermsAccepted();
                        // Accepting the terms leads to the ads page when ads are due or triggered;
                        // otherwise the flow ends here.
                        if (shouldShowAds() || adsConsentTrigger.get()) {
                            view.showThirdPage(adsPage);
                        } else {
                            reset();
                        }
                        break;
                    // Reached through the options button or through a link with an empty URL in
                    // the message.
                    case 101:
                        view.showSecondPage(easyOptionsPage);
                        break;
                    case 1:
                        callbacks.sendTermsImpression();
                        break;
                }
                break;

            case "CONSENT_PAGE_EASY_OPTIONS":
                switch (type) {
                    case 100:
                        view.showFirstPage(easyPage);
                        break;
                    case 1:
                        callbacks.sendTermsOptionsImpression();
                }
                break;

            case "CONSENT_PAGE_ADS":
                switch (type) {
                    case 100:
                        ConsentManager.getInstance().onConsentStateChanged("consent_ads", 1);
                        callbacks.sendAdsAccepted();
                        awaitingAds = false;
                        reset();
                        break;

                    case 101:
                        view.showFourthPage(adsOptionsPage);
                        break;

                    case 1:
                        // Stores a trigger, unless the consent flag is already set, so that later
                        // attaches and terms acceptance send the user back to this page.
                        if (!adsConsentFlag.get()) {
                            adsConsentTrigger.set(true);
                        }
                        awaitingAds = true;
                        callbacks.sendAds1Impression();
                        break;
                }
                break;
            case "CONSENT_PAGE_ADS_OPTIONS":
                switch (type) {
                    case 100:
                        view.showFifthPage(adsPreferencesPage);
                        break;
                    case 101:
                        // A fixed privacy policy URL is reported as a link click and then opened
                        // here.
                        callbacks.sendLinkClick("https://policies.google.com/privacy#targeted_ad", adsOptionsPage.getPageKey());
                        openWebPage("https://policies.google.com/privacy#targeted_ad");
                        break;
                    case 200:
                        view.showThirdPage(adsPage);
                        break;
                    case 1:
                        callbacks.sendAds2Impression();
                        break;
                }
                break;

            case "CONSENT_PAGE_ADS_PREFERENCES":
                switch (type) {
                    case 200:
                        // Defaults to enabled when the extra is absent. opt_out "1" (switch
                        // checked) gives state 1 and "0" gives state -1.
                        boolean isAdsEnabled = true;
                        if (event.hasExtras() && event.getExtra("opt_out") != null) {
                            // save consent state
                            String opt_out = event.getExtra("opt_out");
                            isAdsEnabled = "1".equals(opt_out);
                        }
                        // send result to manager and finish flow
                        ConsentManager.getInstance().onConsentStateChanged("consent_ads", isAdsEnabled ? 1 : -1);
                        awaitingAds = false;
                        callbacks.sendSave(isAdsEnabled);
                        reset();
                        break;
                    case 100:
                        view.showFourthPage(adsOptionsPage);
                        break;
                    case 1:
                        callbacks.sendAds3Impression();
                        break;
                    default:
                        break;
                }
                break;

            // An unknown key is only logged; no page changes and the flow stays open.
            default:
                ConsentLog.logSevereFormatted("Unknown Consent Page %s", page.getPageKey());
                break;
        }

    }

    /**
     * Called from inside the event stream, it disposes of that same subscription before
     * dismissing; view must have been set by attach.
     */
    void reset() {
        ConsentLog.logFine("Reset consent UI acquire");
        disposables.clear();
        view.dismiss();
    }

    public boolean isAwaitingAds() {
        return awaitingAds;
    }

    /**
     * A consent state of 0 means no consent has been recorded yet.
     */
    private boolean isFirstLaunch() {
        return consentState.get() == 0;
    }

    /**
     * All three must hold: region value 1, ads not refused, and an ads state of 0.
     */
    private boolean shouldShowAds() {
        return gdprRegion.get() == 1 && !adsRefused.get() && adsState.get() == 0;
    }

    /**
     * Does nothing when no activity is attached or the activity is dead; otherwise it closes any
     * earlier web dialog before opening the new one.
     */
    private void openWebPage(String url) {
        if (activity == null) {
            return;
        }
        if (FragmentUtils.isActivityDead((Activity) activity)) {
            return;
        }

        if (webFragment != null && webFragment.isAdded()) {
            webFragment.dismissAllowingStateLoss();
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        if (fragmentManager != null) {
            webFragment = WebPageDialog.open(fragmentManager, url);
        }

    }
}
