package com.lorrafen.consent;

import static com.lorrafen.consent.ConsentTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.lorrafen.consent.browser.ConsentBrowserActivity;
import com.lorrafen.consent.iab.IabConsentParser;
import com.lorrafen.consent.iab.SubjectToGdpr;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandInServer;
import standin.StandInServerRule;

/**
 * The rules the consent flow rests on: IAB string parsing, the re-prompt on a new session while
 * the ads answer is missing, and the privacy browser's action:// links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.AdvertisingId.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.ads.identifier"})
public class ConsentRulesTest {

    // Intent action expected when the session start reopens ConsentActivity for a missing answer.
    private static final String FORCE = "com.lorrafen.consent.ACTION_FORCE_ACQUIRE";

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    /** TCF v1 strings: range encoding (max vendor 12, default 0, vendor 3 and 6-8) and bit field. */
    @Test
    public void iabString_parsedIntoDefaultPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        IabConsentParser parser = new IabConsentParser(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Creating the parser is enough to mark a CMP as present in the default preferences.
        assertTrue(prefs.getBoolean("IABConsent_CMPPresent", false));

        Pair<String, SubjectToGdpr> range = new Pair<>("BOEB7cAOEB7cAAHABBB1C0wAAAAAyACAAHAAYACA", SubjectToGdpr.CMPGDPREnabled);
        parser.applyConsent(range);
        parser.applyConsent(range);   // parsed again (each consent change re-applies it): same result
        assertEquals("1", prefs.getString("IABConsent_SubjectToGDPR", null));
        assertEquals(range.first, prefs.getString("IABConsent_ConsentString", null));
        // Purpose and vendor consents are written as strings of 0 and 1 characters.
        assertEquals("110000000000000000000000", prefs.getString("IABConsent_ParsedPurposeConsents", null));
        assertEquals("001001110000", prefs.getString("IABConsent_ParsedVendorConsents", null));

        // A second string with GDPR disabled overwrites the same keys. SubjectToGDPR becomes 0,
        // while the parsed consents still come from the new string.
        parser.applyConsent(new Pair<>("BOEB7cAOEB7cAAHABBB1C0-AAAAApQYA", SubjectToGdpr.CMPGDPRDisabled));
        assertEquals("0", prefs.getString("IABConsent_SubjectToGDPR", null));
        assertEquals("111110000000000000000000", prefs.getString("IABConsent_ParsedPurposeConsents", null));
        assertEquals("1010000011", prefs.getString("IABConsent_ParsedVendorConsents", null));
    }

    /** Terms accepted earlier, ads unanswered, GDPR applies: the new session opens the ads page. */
    @Test
    public void newSession_repromptsWhileAdsAnswerMissing() {
        // Ads answer 0 is the unanswered state, and nothing has been sent yet.
        Activity activity = startSession(0, false);
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        await("consent screen started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConsentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(FORCE, next.getAction());

        // Built from the captured intent, so the FORCE action reaches the activity.
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, next).setup().get();
        await("ads page", () -> {
            Fragment dialog = consent.getSupportFragmentManager().findFragmentByTag("ConsentDialogFragment");
            return dialog != null && dialog.getView() != null
                    && "Ads in Drum Pad Machine".contentEquals(((TextView) dialog.getView().findViewById(R.id.tvTitle)).getText());
        });
    }

    /** Ads answered (and sent): the new session only re-detects GDPR, nothing is shown. */
    @Test
    public void newSession_noPromptOnceAdsAnswered() {
        // -1 is a stored answer, the same value the browser's status=off sets below, and it has
        // already been sent.
        Activity activity = startSession(-1, true);
        // A logged request together with GDPR state 1 shows the re-check has finished. Only after
        // that does an empty start queue prove that nothing was opened.
        await("GDPR re-check", () -> !StandInServer.requests().isEmpty()
                && ConsentManager.getInstance().getGdprState().get() == 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void browser_loadsPageAndRunsActionLinks() {
        // This test needs a running SDK but no saved consent state.
        ConsentTesting.startSdk();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean closed = new AtomicBoolean();
        // open starts the browser from the host. The recorded intent is then taken from the host's
        // shadow and built into a real activity.
        ConsentBrowserActivity.open(host, () -> closed.set(true), "https://policies.google.com/terms");
        Intent intent = shadowOf(host).getNextStartedActivity();
        ConsentBrowserActivity browser = Robolectric.buildActivity(ConsentBrowserActivity.class, intent).setup().get();
        WebView webView = browser.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        await("page load", () -> web.getLastLoadedUrl() != null);
        assertEquals("https://policies.google.com/terms", web.getLastLoadedUrl());
        Map<String, String> headers = web.getLastAdditionalHttpHeaders();
        // The page load carries identity headers: the advertising id from the Play services shadow
        // and the app's domain.
        assertEquals(PlayServicesShadows.AD_ID, headers.get("X-Easy-Auth-Advertising-Id"));
        assertEquals("api-dpm-android.apps.example", headers.get("X-Easy-Domain"));

        WebViewClient client = web.getWebViewClient();
        ConsentManager consent = ConsentManager.getInstance();
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://policies.google.com/privacy"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "action://update-ads-settings?status=on"));
        // status=on stores 1 as the ads answer, and status=off below stores -1.
        assertEquals(1, (int) consent.getConsentAdsState().get());
        assertTrue(client.shouldOverrideUrlLoading(webView, "action://update-ads-settings?status=off"));
        assertEquals(-1, (int) consent.getConsentAdsState().get());

        client.shouldOverrideUrlLoading(webView, "action://event?name=gdpr_settings_delete_yes&screen=2");
        browser.onBackPressed();
        assertFalse("back is blocked while data deletion runs", browser.isFinishing());
        client.shouldOverrideUrlLoading(webView, "action://event?name=gdpr_settings_oops");

        // Deleting user data sets the ads answer to 0 and shows a dialog.
        client.shouldOverrideUrlLoading(webView, "action://delete-user-data");
        assertEquals(0, (int) consent.getConsentAdsState().get());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        client.shouldOverrideUrlLoading(webView, "action://support");
        assertTrue(browser.isFinishing());
        assertTrue("onClose ran", closed.get());

        // goto takes a URL-encoded url parameter. On the same host it opens another browser
        // activity, with the decoded url as its extra.
        client.shouldOverrideUrlLoading(webView, "action://goto?url=https%3A%2F%2Fpolicies.google.com%2Fprivacy");
        Intent goTo = shadowOf(browser).getNextStartedActivity();
        assertEquals(ConsentBrowserActivity.class.getName(), goTo.getComponent().getClassName());
        assertEquals("https://policies.google.com/privacy", goTo.getStringExtra("url"));
        // a link to another host leaves for the system browser, without the identity headers
        client.shouldOverrideUrlLoading(webView, "action://goto?url=https%3A%2F%2Fother.example%2Fpage");
        Intent outside = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example/page", outside.getDataString());
    }

    /** Ads turned off in the privacy browser clear the IAB consents parsed before. */
    @Test
    public void adsOffInBrowser_clearsParsedIabConsents() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.lorrafen.consent.CONSENT_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("consent_iab_string", "BOEB7cAOEB7cAAHABBB1C0-AAAAApQYA").commit();
        // Ads answered 1 and already sent, so no prompt gets in the way of the parse.
        Activity host = startSession(1, true);
        SharedPreferences iab = PreferenceManager.getDefaultSharedPreferences(app);
        await("IAB string parsed", () -> "1010000011".equals(iab.getString("IABConsent_ParsedVendorConsents", null)));

        // No onClose callback is needed here.
        ConsentBrowserActivity.open(host, null, "https://policies.google.com/terms");
        WebView webView = Robolectric.buildActivity(ConsentBrowserActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get().findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "action://update-ads-settings?status=off");
        // Turning ads off replaces both parsed consent keys with empty strings.
        await("IAB consents cleared", () -> "".equals(iab.getString("IABConsent_ParsedPurposeConsents", null)));
        assertEquals("", iab.getString("IABConsent_ParsedVendorConsents", null));
    }

    /** Starts the app's first session with terms accepted and the given ads answer stored. */
    private static Activity startSession(int adsState, boolean sent) {
        Application app = RuntimeEnvironment.getApplication();
        // commit rather than apply writes synchronously, so startSdk sees these values.
        app.getSharedPreferences("com.lorrafen.consent.CONSENT_SETTINGS", Context.MODE_PRIVATE).edit()
                .putInt("consent_easy_state", 1)
                .putInt("consent_ads_state", adsState)
                .putBoolean("gdpr_passed", true)
                .putBoolean("consent_sent", sent)
                .commit();
        ConsentTesting.startSdk();
        // The returned activity's shadow records any activity the session start opens, such as the
        // ConsentActivity re-prompt.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }
}
