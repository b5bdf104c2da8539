/*
 * Builds the About screen and wires its buttons. The terms and privacy buttons open URLs from
 * string resources in ConsentBrowserActivity. The privacy-settings button opens the consent setup
 * panel and passes it a callback that opens the support screen. The games, Facebook and website
 * buttons open URLs in a default Custom Tab, and the back button pops the fragment back stack. The
 * version label and the current year are filled in at inflate time, and onResume logs a screen
 * event.
 */
package com.belveren.drum.pad.machine.beat.activities.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorrafen.consent.ConsentManager;
import com.lorrafen.consent.browser.ConsentBrowserActivity;
import com.lorrafen.lifecycle.LifecycleManager;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;

import java.util.Calendar;

public class AboutFragment extends Fragment {

    private static final String TAG = AboutFragment.class.getSimpleName();
    /**
     * Back-stack entry name that onBackClick pops to. It is taken from the simple name of
     * FragmentCategory, not of this class, so it must match the name that class's transaction was
     * added under.
     */
    public static final String categoryTag = FragmentCategory.class.getSimpleName();

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_about, container, false);

        ((TextView) view.findViewById(R.id.label)).setText(R.string.about);

        final View backBtn = view.findViewById(R.id.back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this::onBackClick);

        view.findViewById(R.id.action_terms).setOnClickListener(this::onTermsClick);
        view.findViewById(R.id.action_pp).setOnClickListener(this::onPrivacyClick);
        // This handler is a static method reference because it uses no fragment state and reaches
        // everything through singletons.
        view.findViewById(R.id.action_ps).setOnClickListener(AboutFragment::onPrivacySettingsClick);

        view.findViewById(R.id.action_eb_games).setOnClickListener(this::onGamesClick);
        view.findViewById(R.id.action_eb_on_fb).setOnClickListener(this::onFacebookClick);
        view.findViewById(R.id.action_eb_visit).setOnClickListener(this::onWebsiteClick);

        ((TextView) view.findViewById(R.id.label_version)).setText(getString(R.string.version_label, "2.6.0"));
        ((TextView) view.findViewById(R.id.label_copyright)).setText(getString(R.string.copyright, Calendar.getInstance().get(Calendar.YEAR)));

        return view;
    }

    private void onBackClick(View view) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the entry named categoryTag
            // is popped along with every entry above it. The null check covers a click arriving
            // after the fragment has been detached.
            activity.getSupportFragmentManager().popBackStack(categoryTag, 1);
        }
    }

    private void onTermsClick(View view) {
        // getString needs the fragment to be attached, which holds while its views can take
        // clicks.
        ConsentBrowserActivity.open(getActivity(), getString(R.string.consent_url_terms));
    }

    private void onPrivacyClick(View view) {
        ConsentBrowserActivity.open(getActivity(), getString(R.string.consent_url_privacy));
    }

    private static void onPrivacySettingsClick(View view) {
        // The support screen opens only when ConsentManager runs this callback; when it does so is
        // up to that library.
        ConsentManager.getInstance().openSetupPanel(() -> showConsentForm());
    }

    private static void showConsentForm() {
        // Being static, this has no fragment of its own, so it uses the most recently tracked
        // activity. openSupport does nothing when that activity is null.
        MoreFragment.openSupport(LifecycleManager.getInstance().getActivityTracker().getLatestActivity());
    }

    private void onGamesClick(View view) {
        openUrl(getString(R.string.EB_GAMES_URL));
    }

    private void onFacebookClick(View view) {
        openUrl(getString(R.string.EB_FB_URL));
    }

    private void onWebsiteClick(View view) {
        openUrl(getString(R.string.EB_WEB_URL));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() returns the view just built by onCreateView. Elevation 100 draws it above
        // siblings with lower elevation.
        ViewCompat.setElevation(getView(), 100.0f);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including a return from a Custom Tab or the consent browser, so
        // one visit can log several events.
        AnalyticsTracker.trackEventWithParams(
                "screen_opened",
                AnalyticsTracker.EventParam.of("placement", "about")
        );
    }

    private void openUrl(String url) {
        // The builder sets no options, so the tab uses the default toolbar and animations.
        CustomTabsIntent intent = new CustomTabsIntent.Builder()
                .build();

        intent.launchUrl(getActivity(), Uri.parse(url));
    }
}
