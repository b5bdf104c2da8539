/*
 * Drives ConsentActivity page by page, as a user would. It then checks what ConsentManager stores,
 * what reaches the consent endpoint, and the IAB keys written to the default preferences. Pages
 * and posts arrive asynchronously, so every step waits through ConsentTesting.await until a
 * fragment or value shows up. Pages are found by the ConsentDialogFragment tag and their title
 * text. StandInServer logs every request, and posts() picks the consent POSTs out of that log.
 * tearDown clears the overlay so one test's reply setup does not reach the next.
 */
package com.lorrafen.consent;

import static com.lorrafen.consent.ConsentTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import standin.StandInServerRule;

/**
 * The consent flow on first launch, through ConsentActivity, against the stand-in server's
 * GDPR check (api.php/gdpr, header gdpr-applies) and consent POST.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.AdvertisingId.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.ads.identifier"})
public class ConsentFlowTest {

    /** A GET-only reply beside the shared one, for the run where GDPR does not apply. */

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    // Set by each test before the fragment lookups below use it.
    private ConsentActivity activity;

    @Before
    public void setUp() {
        // The SDK is started before each test builds its ConsentActivity.
        ConsentTesting.startSdk();
    }

    @After
    public void tearDown() {
        StandInServer.setOverlay(null);
    }

    @Test
    public void gdprApplies_termsThenAdsPages_answersStoredAndSentWithRetry() {
        activity = Robolectric.buildActivity(ConsentActivity.class).setup().get();

        View dialog = awaitPage("Welcome to Drum Pad Machine");
        click(dialog, R.id.btnPositive);                       // terms accepted

        awaitPage("Ads in Drum Pad Machine");
        clickLink(dialog.findViewById(R.id.tvMessage), "");    // "Options" link, empty href
        // The link must leave the dialog on the same page.
        awaitPage("Ads in Drum Pad Machine");
        TextView options = dialog.findViewById(R.id.btnOptions);
        assertEquals("Learn more", options.getText().toString());
        options.performClick();
        // The learn-more button adds a WebPageDialog fragment to the same activity.
        await("learn-more web page", () -> fragment("WebPageDialog") != null);

        click(dialog, R.id.btnPositive);                       // to the preferences page
        awaitPage("Ad preferences");
        SwitchCompat personalized = dialog.findViewById(R.id.switchPersAd);
        assertEquals(View.VISIBLE, personalized.getVisibility());
        assertFalse("the switch starts unchecked", personalized.isChecked());
        personalized.setChecked(true);
        StandInServer.failNext(1);                             // the first post fails, a retry follows
        click(dialog, R.id.btnNegative);                       // save and exit

        // The activity finishes only after the last answer is saved.
        await("consent flow finished", activity::isFinishing);
        ConsentManager consent = ConsentManager.getInstance();
        // Both answers are stored as 1, and the post below reports both as accepted.
        assertEquals(1, (int) consent.getConsentEasyState().get());
        assertEquals(1, (int) consent.getConsentAdsState().get());

        // Two posts are awaited because the first one failed. The second, the retry, carries the
        // answers checked below.
        List<JsonObject> posts = awaitPosts(2);
        JsonObject sent = posts.get(1);
        assertEquals("accepted", sent.getAsJsonObject("consent_easy").get("state").getAsString());
        JsonObject ads = sent.getAsJsonObject("consent_ads");
        assertEquals("accepted", ads.get("state").getAsString());
        assertEquals("1", ads.get("applies").getAsString());
        assertEquals("0", ads.get("limit_ad_tracking").getAsString());

        // the reply's IAB string is stored and parsed into the default preferences
        SharedPreferences iab = PreferenceManager.getDefaultSharedPreferences(activity);
        // The other IAB keys are read only after this one appears, as the reply is parsed in the
        // background.
        await("IAB string parsed", () -> "111110000000000000000000".equals(iab.getString("IABConsent_ParsedPurposeConsents", null)));
        assertEquals("BOEB7cAOEB7cAAHABBB1C0-AAAAApQYA", iab.getString("IABConsent_ConsentString", null));
        assertEquals("1010000011", iab.getString("IABConsent_ParsedVendorConsents", null));
        assertEquals("1", iab.getString("IABConsent_SubjectToGDPR", null));
        // getLPpRev holds the value taken from the reply.
        assertEquals("3", consent.getLPpRev().get());
    }

    @Test
    public void gdprNotApplying_termsPageOnly() throws Exception {
        // The overlay directory supplies this run's GDPR reply, in which GDPR does not apply.
        StandInServer.setOverlay("src/test/resources/standin-gdpr-not-applying");
        activity = Robolectric.buildActivity(ConsentActivity.class).setup().get();

        View dialog = awaitPage("Welcome to Drum Pad Machine");
        // With GDPR not applying, accepting the terms ends the flow; no ads page follows.
        click(dialog, R.id.btnPositive);

        await("consent flow finished", activity::isFinishing);
        ConsentManager consent = ConsentManager.getInstance();
        assertEquals(1, (int) consent.getConsentEasyState().get());
        // The ads answer stays 0 and is posted as state unknown with applies 0.
        assertEquals(0, (int) consent.getConsentAdsState().get());

        JsonObject ads = awaitPosts(1).get(0).getAsJsonObject("consent_ads");
        assertEquals("unknown", ads.get("state").getAsString());
        assertEquals("0", ads.get("applies").getAsString());
        SharedPreferences iab = PreferenceManager.getDefaultSharedPreferences(activity);
        await("IAB subject stored", () -> "0".equals(iab.getString("IABConsent_SubjectToGDPR", null)));
        // No consent string arrives in this run, so the key is stored empty rather than left
        // unset.
        assertEquals("", iab.getString("IABConsent_ConsentString", null));
    }

    // Null until a fragment with that tag has been added.
    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The consent dialog's view once it shows the page with this title. */
    private View awaitPage(String title) {
        // Polls until the dialog fragment exists, has a view and shows this title. contentEquals
        // compares directly against the TextView's CharSequence.
        await("page " + title, () -> {
            Fragment dialog = fragment("ConsentDialogFragment");
            if (dialog == null || dialog.getView() == null) return false;
            TextView tvTitle = dialog.getView().findViewById(R.id.tvTitle);
            return title.contentEquals(tvTitle.getText());
        });
        // Looked up again after the wait, since the polling lambda can only return a boolean.
        return fragment("ConsentDialogFragment").getView();
    }

    // performClick returns true only when a click listener ran, so a button with none fails here.
    private static void click(View dialog, int id) {
        assertTrue(dialog.findViewById(id).performClick());
    }

    // Clicks the first clickable span that is either not a URLSpan or a URLSpan whose href equals
    // url. It fails the test when no span matches.
    private static void clickLink(TextView text, String url) {
        Spanned spanned = (Spanned) text.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (!(span instanceof android.text.style.URLSpan) || url.equals(((android.text.style.URLSpan) span).getURL())) {
                span.onClick(text);
                return;
            }
        }
        throw new AssertionError("no link " + url + " in " + text.getText());
    }

    // Waits for at least count posts; more may have arrived by the time the list is rebuilt and
    // returned.
    private static List<JsonObject> awaitPosts(int count) {
        await(count + " consent post(s)", () -> posts().size() >= count);
        return posts();
    }

    // Rebuilds the list from StandInServer's full request log on each call. It keeps POSTs whose
    // path ends in the gdpr endpoint and parses each UTF-8 body as a JSON object.
    private static List<JsonObject> posts() {
        List<JsonObject> posts = new ArrayList<>();
        for (StandInServer.Received r : StandInServer.requests()) {
            if ("POST".equals(r.method) && r.path.endsWith("/api.php/gdpr")) {
                posts.add(JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        }
        return posts;
    }
}
