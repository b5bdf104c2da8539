package com.belveren.drum.pad.machine.beat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StoreAnswers;
import com.belveren.drum.pad.machine.beat.billing2.BillingRepositoryImpl;
import com.belveren.drum.pad.machine.beat.storage.dto.BannerInfoDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.CategoryInfoDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.utils.abtest.ContentAbTestModule;
import com.belveren.drum.pad.machine.beat.utils.abtest.SubscriptionAbTestModule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import standin.StandInServer;
import standin.StandInServerRule;

/** The app's data side as Robolectric starts DrumPadMachineApplication from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppDataJobsTest {

    /**
     * Prefix of every preset-config request; the tests expect the suffix _medium.json for the
     * default content group, _light.json for the light one and plain .json after an unknown group.
     */
    private static final String PRESETS_PATH = "/android/files/dpm/presets_configs/presets_config_v12";

    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * The Application that Robolectric built from the manifest for this test.
     */
    private final DrumPadMachineApplication app = (DrumPadMachineApplication) RuntimeEnvironment.getApplication();

    @Test
    public void applicationBuildsItsGraphAndInjectsEveryField() {
        assertSame(app, DrumPadMachineApplication.getInstance());
        Object[] fields = {app.settings, app.presets, app.presetsLoader, app.purchases, app.billing,
                app.database, app.taskRunner, app.remoteConfig, app.banners};
        for (Object field : fields) {
            assertNotNull(field);
        }
        // remote config defaults from res/xml
        assertEquals(300L, app.getRemoteConfig().getLong("bs_max_error_interval"));
    }

    @Test
    public void bundledPresetsThenServerRefreshAndBanners() throws Exception {
        // the content A/B group (the default config's) reaches the app at start and reloads the list
        waitFor(() -> DrumPadMachineApplication.getPrefs().contains("prefs_ab_group"));
        // Gives the list reload that the group triggers time to finish before the bundled list is
        // read.
        Thread.sleep(300);
        List<PresetInfoDTO> bundled = first(app.getPresets().observePresets());
        // Ids are compared as sorted sets, so the order of the list does not matter.
        assertEquals(ids(142, 87, 203, 201, 202), ids(bundled));
        Set<String> titles = new TreeSet<>();
        for (CategoryInfoDTO category : first(app.getPresets().observeCategories())) {
            titles.add(category.getTitle());
        }
        assertTrue(titles.contains("Hip-Hop") && titles.contains("Electronic"));

        // the refresh asks the preset-config server (gzip reply with an ETag) and reaches the list
        assertEquals(ids(142, 87, 203, 201, 202, 204), ids(first(app.getPresets().observePresetsUpdates())));
        // The refresh answer can arrive before the stored list shows it, so the test waits for id
        // 204 there.
        waitFor(() -> ids(first(app.getPresets().observePresets())).contains(204));
        List<StandInServer.Received> requests = presetRequests();
        // Exactly one preset request so far, so the bundled list came without a preset-server
        // call.
        assertEquals(1, requests.size());
        assertEquals(PRESETS_PATH + "_medium.json", requests.get(0).path);
        assertEquals("gzip", header(requests.get(0), "Accept-Encoding"));
        waitFor(() -> new File(app.getFilesDir(), "presets_config_v12.json").isFile());

        // the next refresh is conditional on the stored ETag
        first(app.getPresets().observePresetsUpdates());
        // Index 1 is the second preset request; its If-None-Match carries the ETag that the first
        // reply stored.
        assertEquals("\"v12-6\"", header(presetRequests().get(1), "If-None-Match"));

        // banners: the promo server's feed (memory and file empty on a first start)
        List<String> types = new ArrayList<>();
        for (BannerInfoDTO banner : first(app.getBanners().loadBanners()).getFeedBanners()) {
            types.add(banner.getType());
        }
        assertEquals("new-pack", types.get(0));
    }

    @Test
    public void premiumStateFromBillingIsUnpaid() throws Exception {
        // Waits until billing has reported a state before reading the premium state.
        waitFor(() -> first(app.getPurchases().observeBillingState()) != null);
        assertEquals(0, (int) first(app.getPurchases().observePremiumState()));
        assertFalse(app.getSettings().isPremium());
        // The default true makes this assertion fail unless the app has written false.
        assertFalse(DrumPadMachineApplication.getPrefs().getBoolean("prefs.premium_user", true));
    }

    @Test
    public void premiumStateFollowsWhatTheStoreAnswers() throws Exception {
        BillingRepositoryImpl repository = (BillingRepositoryImpl) app.getPurchases();
        Purchase bought = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"com.belveren.drum.pad.machine.beat.1year.7dt.1\","
                + "\"purchaseToken\":\"token\",\"purchaseState\":1}", "signature");
        // In the Play Billing purchase JSON, purchaseState 2 is pending and 1 is purchased.
        Purchase pending = new Purchase("{\"orderId\":\"GPA.2\",\"purchaseState\":2}", "signature");

        // only a purchased item makes the user premium; a pending one does not count
        repository.onPurchasesUpdated(StoreAnswers.result(BillingClient.BillingResponseCode.OK), Arrays.asList(pending, bought));
        assertEquals(1, (int) first(repository.observePremiumState()));
        assertTrue(app.getSettings().isPremium());
        // Only the purchased item is counted, so the count is 1 for two purchases.
        assertEquals(1, repository.getPurchaseCount());

        // a failed store answer keeps the purchases received before
        repository.onPurchasesUpdated(StoreAnswers.result(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE), null);
        assertTrue(app.getSettings().isPremium());

        // An OK answer holding only a pending item replaces the earlier purchases and ends
        // premium.
        repository.onPurchasesUpdated(StoreAnswers.result(BillingClient.BillingResponseCode.OK), Arrays.asList(pending));
        assertFalse(app.getSettings().isPremium());
        assertFalse(DrumPadMachineApplication.getPrefs().getBoolean("prefs.premium_user", true));
    }

    @Test
    public void contentGroupPicksThePresetListAndAFailedRefreshKeepsTheList() throws Exception {
        first(app.getPresets().observePresets());
        app.getSettings().saveAbTestValue(new ContentAbTestModule(), "ab_test_content_light");
        // Saving the light group makes the next refresh fetch the light file, whose list holds
        // 142, 87 and 204.
        assertEquals(ids(142, 87, 204), ids(first(app.getPresets().observePresetsUpdates())));
        assertEquals(PRESETS_PATH + "_light.json", last(presetRequests()).path);

        // an unknown group falls back to the default one, and the subscription group resolves alike
        app.getSettings().saveAbTestValue(new ContentAbTestModule(), "ab_test_content_unknown");
        app.getSettings().saveAbTestValue(new SubscriptionAbTestModule(), "ab_test_subscription_no");
        assertEquals("ab_test_subscription_no", app.getSettings().getAbTestGroup());
        StandInServer.failNext(1);
        try {
            first(app.getPresets().observePresetsUpdates());
            // AssertionError is an Error, not a RuntimeException, so the catch below does not
            // swallow it if the refresh succeeds.
            throw new AssertionError("a 503 reply must fail the refresh");
        } catch (RuntimeException expected) {
            // the refresh fails; what was loaded stays
        }
        // The failed request is still recorded; its path has no group suffix.
        assertEquals(PRESETS_PATH + ".json", last(presetRequests()).path);
        assertTrue(ids(first(app.getPresets().observePresets())).contains(87));
    }

    private static List<StandInServer.Received> presetRequests() {
        List<StandInServer.Received> result = new ArrayList<>();
        for (StandInServer.Received request : StandInServer.requests()) {
            // Keeps only preset-config requests to cdn.example, leaving out banner and other
            // traffic.
            if ("cdn.example".equals(request.host) && request.path.startsWith(PRESETS_PATH)) {
                result.add(request);
            }
        }
        return result;
    }

    private static StandInServer.Received last(List<StandInServer.Received> requests) {
        // Throws IndexOutOfBoundsException when no request matches.
        return requests.get(requests.size() - 1);
    }

    private static String header(StandInServer.Received request, String name) {
        // Header names are matched ignoring case, and only the first value of a header is
        // returned; the result is null when the header is absent.
        for (java.util.Map.Entry<String, List<String>> header : request.headers.entrySet()) {
            if (header.getKey().equalsIgnoreCase(name)) {
                return header.getValue().get(0);
            }
        }
        return null;
    }

    private static <T> T first(Observable<T> source) throws Exception {
        List<T> result = new ArrayList<>();
        List<Throwable> error = new ArrayList<>();
        // take(1) ends the subscription after one item, and timeout turns a source that never
        // emits into an error after 15 seconds. Results may arrive on another thread, so waitFor
        // polls.
        source.take(1).timeout(15, TimeUnit.SECONDS).subscribe(result::add, error::add);
        waitFor(() -> !result.isEmpty() || !error.isEmpty());
        if (!error.isEmpty()) {
            // Wrapped so callers catch a RuntimeException, as the failing-refresh test does.
            throw new RuntimeException(error.get(0));
        }
        return result.get(0);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs tasks posted to the main looper, so work delivered on the main thread can make
            // progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * A TreeSet built here equals the one built from presets whenever the same ids occur, whatever
     * their order or repeats.
     */
    private static Set<Integer> ids(int... ids) {
        Set<Integer> set = new TreeSet<>();
        for (int id : ids) {
            set.add(id);
        }
        return set;
    }

    private static Set<Integer> ids(List<PresetInfoDTO> presets) {
        Set<Integer> set = new TreeSet<>();
        for (PresetInfoDTO preset : presets) {
            set.add(preset.getId());
        }
        return set;
    }
}
