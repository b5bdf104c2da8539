/*
 * Exercises the subscription paywall under Robolectric: one test reaches it from the main screen's
 * More tab, the other starts it for a premium preset, and both wait for the billing answers to
 * fill its offers before tapping the yearly one. StoreAnswers fixes what the store reports: unpaid
 * unless a test calls paid, and the After method sets it back to unpaid. The helpers turn each
 * recorded start into a running activity, run the paused main looper, and poll conditions that
 * depend on billing work done off the main thread. Premium state is read from the application's
 * purchases repository and settings, which every activity in the test shares.
 */
package com.belveren.drum.pad.machine.beat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.StoreAnswers;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.MainActivityDPM;
import com.belveren.drum.pad.machine.beat.PadsActivity;
import com.belveren.drum.pad.machine.beat.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.StandInServerRule;

/** The paywall, its offers from the billing stand-in, and the premium state it hands on. */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {

    /**
     * Product id handed to StoreAnswers.paid so the store reports an owned purchase of it.
     */
    private static final String YEAR = "com.belveren.drum.pad.machine.beat.1year.7dt.1";

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    /**
     * The application singleton; the paywall writes premium state into its purchases and settings,
     * and the asserts read them back after the taps.
     */
    private final DrumPadMachineApplication app = DrumPadMachineApplication.getInstance();

    /**
     * Runs after every test, failing ones included, so a paid answer set by one test is not seen
     * by the next.
     */
    @After
    public void storeUnpaid() {
        StoreAnswers.unpaid();
    }

    @Test
    public void fromMore_bothOffersWithPrices_purchaseLeavesUnpaid() throws Exception {
        MainActivityDPM main = Robolectric.buildActivity(MainActivityDPM.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.menu_more);
        // Commits the tab switch's fragment, otherwise action_subs may not be in the view tree
        // yet.
        idle();
        main.findViewById(R.id.action_subs).performClick();
        // performClick only records the start; open builds the paywall from that Intent.
        SubscriptionIntroActivity paywall = (SubscriptionIntroActivity) open(shadowOf(main).getNextStartedActivity());

        TextView price = paywall.findViewById(R.id.subs_price);
        // The details button is enabled and the price filled only once the offers have arrived
        // from billing, off the main thread, hence polling rather than one idle.
        waitFor(() -> paywall.findViewById(R.id.subs_details).isEnabled() && price.getText().toString().contains("0.42"));
        assertTrue(paywall.findViewById(R.id.subs_year).isShown() && paywall.findViewById(R.id.subs_week).isShown());
        paywall.findViewById(R.id.subs_details).performClick();
        idle();
        // The idle above commits the dialog shown under the "ppDialog" tag.
        DialogFragment details = (DialogFragment) paywall.getSupportFragmentManager().findFragmentByTag("ppDialog");
        // The rendered text is also the assertion message, so a mismatch shows what the dialog
        // said.
        assertTrue(text(details.getView()), text(details.getView()).contains("$4.99 per week or $4.99 per year"));
        details.dismiss();

        // With the store unpaid the purchase does not complete: the paywall stays open and no
        // purchase is counted.
        paywall.findViewById(R.id.subs_year).performClick();
        idle();
        assertFalse(paywall.isFinishing());
        assertEquals(0, app.getPurchases().getPurchaseCount());
        // 2: unpaid, the store's history read and no current purchase
        assertEquals(2, (int) app.getPurchases().observePremiumState().blockingFirst());
        assertFalse(app.getSettings().isPremium());
    }

    @Test
    public void paidStore_premiumOpensThePremiumPresetThePaywallWasOpenedFor() throws Exception {
        StoreAnswers.paid(YEAR);
        // A bare Activity is enough as host; only the Intent it records is used.
        Activity popup = Robolectric.buildActivity(Activity.class).setup().get();
        // as the preset popup's "unlock all" does for the premium preset 201 (Trap Lord, price 1)
        SubscriptionIntroActivity.startWithOptions(popup, "library", "Premium access", true, 201);
        SubscriptionIntroActivity paywall = (SubscriptionIntroActivity) open(shadowOf(popup).getNextStartedActivity());
        waitFor(() -> paywall.findViewById(R.id.subs_details).isEnabled());

        paywall.findViewById(R.id.subs_year).performClick();
        app.getPurchases().queryPurchases(); // as the main screen does on resume
        idle();

        assertTrue(app.getSettings().isPremium());
        // 1 once the paid purchase is read, against 2 in the unpaid test above.
        assertEquals(1, (int) app.getPurchases().observePremiumState().blockingFirst());
        assertTrue(paywall.isFinishing());
        // The paywall finishes and starts the pads with the preset id it was opened for, here 201.
        Intent pads = shadowOf(paywall).getNextStartedActivity();
        assertEquals(PadsActivity.class.getName(), pads.getComponent().getClassName());
        assertEquals(201, pads.getIntExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", -1));
    }

    /**
     * Loads the class named by the Intent's component, takes it through setup (create, start,
     * resume) with that Intent, then idles so work it posted has run; throws
     * ClassNotFoundException for a class not on the classpath.
     */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Depth-first concatenation of the text of every TextView under v, one per line; a view that
     * is neither a TextView nor a ViewGroup adds nothing.
     */
    private static String text(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.append(text(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Runs every task due on the paused main looper; Robolectric leaves them queued until asked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks done first, so a condition already true returns without idling; otherwise idles and
     * sleeps 10 ms per round and throws "timed out" after 15 s of wall time.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(10);
        }
    }
}
