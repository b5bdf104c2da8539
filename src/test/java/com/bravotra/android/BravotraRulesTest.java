/*
 * Checks four rules of the ad SDK under Robolectric, each test starting from singletons cleared by
 * BravotraTestSupport.resetSdk. The signing test records the URLs queued on the Volley queue, then
 * recomputes the init request's key from its ts parameter and the app's package name. The location
 * test feeds LocationService from one thread and then from several. The store test writes
 * mixed-case keys and reads them back under other cases and types. The last test loads the config,
 * makes one PreferencesBridge read fail, and then checks that a second read on another thread
 * still completes.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.bravotra.android.bridge.PreferencesBridge;
import com.bravotra.android.core.ConfigManager;
import com.bravotra.android.core.PreferenceStore;
import com.bravotra.android.core.VolleyManager;
import com.bravotra.android.core.location.LocationService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServerRule;

/** The rules the ad SDK's jobs rest on: request signing, the location buffer, the preference store. */
@RunWith(RobolectricTestRunner.class)
public class BravotraRulesTest {
    /**
     * Fetched in setUp after the reset, so every singleton the test creates is built on this
     * test's application.
     */
    private Application app;

    @Rule
    public StandInServerRule server = new StandInServerRule();   // the config request reaches the SDK's host

    @Before
    public void setUp() throws Exception {
        // Runs before the application is read, so no singleton left by an earlier test keeps that
        // test's application or its running request queue.
        BravotraTestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void configRequestKeyIsUrlEncodedHmacOfTimestampAndPackage() throws Exception {
        final List<String> urls = new ArrayList<>();
        // Added before ensureConfigsLoaded so the init request is recorded at the moment it is
        // queued; only the URL is kept, never a reply.
        VolleyManager.getInstance(app).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) urls.add(request.getUrl());
        });
        ConfigManager.getInstance(app).ensureConfigsLoaded(app, (err, result) -> { });

        String init = null;
        // If several init requests were queued the last one is used; if none was, init stays null
        // and the assert message lists every recorded URL.
        for (String u : urls) if (u.startsWith("https://sdk.ads.example/api/init?")) init = u;
        assertNotNull(urls.toString(), init);
        String ts = null, key = null;
        // Values are taken exactly as they appear in the query, still percent-encoded, which is
        // why the expected key is URL-encoded below.
        for (String pair : init.substring(init.indexOf('?') + 1).split("&")) {
            if (pair.startsWith("ts=")) ts = pair.substring(3);
            if (pair.startsWith("key=")) key = pair.substring(4);
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("HMAC_SECRET_PLACEHOLDER".getBytes(), "HmacSHA256"));
        // Signs ts followed directly by the package name, with no separator, and Base64-encodes
        // the 32-byte HMAC-SHA256 result into 44 characters that may contain +, / and =.
        String signature = Base64.getEncoder().encodeToString(mac.doFinal((ts + app.getPackageName()).getBytes()));
        // URL-encoding turns + into %2B, / into %2F and = into %3D, so the key must match this
        // encoded form exactly.
        assertEquals(URLEncoder.encode(signature, "UTF-8"), key);
    }

    @Test
    public void locationBufferKeepsEveryFixAndHandsOutSnapshots() throws Exception {
        LocationService service = LocationService.getInstance();
        Location first = new Location("gps");
        first.setLatitude(51.5);
        first.setLongitude(-0.12);
        service.onLocationChanged(first);
        JSONArray snapshot = service.getBufferedLocations();

        Location turning = new Location("network");
        turning.setBearing(90f);
        service.onLocationChanged(turning);
        // Still 1 after a second location was buffered, so getBufferedLocations returns a separate
        // array rather than a live view of the buffer.
        assertEquals(1, snapshot.length());
        JSONArray all = service.getBufferedLocations();
        assertEquals(51.5, all.getJSONObject(0).getDouble("lat"), 0);
        // The first location never had a bearing set, so it has no dirc entry; the second was
        // given bearing 90 and carries dirc 90.
        assertFalse(all.getJSONObject(0).has("dirc"));
        assertEquals(90, all.getJSONObject(1).getDouble("dirc"), 0);

        // fixes arrive on several threads at once; none is lost
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                // All four threads add the same Location object 500 times each, with no
                // coordination on the test's side.
                for (int i = 0; i < 500; i++) service.onLocationChanged(first);
            });
            threads[t].start();
        }
        for (Thread t : threads) t.join();
        // The 2 earlier entries plus 4 threads × 500 = 2002; any concurrent add that was lost
        // would show as a smaller count.
        assertEquals(2002, service.getBufferedLocations().length());

        service.clearBuffer();
        assertFalse(service.hasBufferedLocations());
    }

    @Test
    public void preferenceStoreKeepsValuesUnderLowercaseKeys() {
        PreferenceStore store = PreferenceStore.getInstance(app);
        // The key is stored lowercased, as both the lookup through the store and the direct read
        // of the MFX_Storage preferences file show.
        store.putString("ReadLocalJS", "x");
        assertEquals("x", store.getString("readlocaljs", ""));
        assertEquals("x", app.getSharedPreferences("MFX_Storage", 0).getString("readlocaljs", null));

        store.putString("Count", "42");          // an int written as text (e.g. from the ad page)
        // getInt parses the stored text "42", and the upper-case key COUNT still finds it because
        // lookups are lowercased too.
        assertEquals(42, store.getInt("COUNT", 0));
        store.putString("Bad", "4x");
        // "4x" does not parse as an int, so getInt returns the given default 7 instead of
        // throwing.
        assertEquals(7, store.getInt("bad", 7));

        store.putDouble("Lat", 51.123456789);     // doubles are kept as floats
        // 51.123456789 held as a float comes back only close to 51.12346, hence the 1e-4
        // tolerance.
        assertEquals(51.12346, store.getDouble("lat", 0), 1e-4);

        store.removeKey("COUNT");
        // removeKey also lowercases its key, so after it the default -1 is returned.
        assertEquals(-1, store.getInt("count", -1));
    }

    @Test
    public void adPageReadingTheConfigTtlAsTextLeavesTheStoreUsable() throws Exception {
        final String[] configured = {null};
        ConfigManager.getInstance(app).ensureConfigsLoaded(app, (err, result) -> configured[0] = "done " + err);
        // Idles the main looper every 20 ms, for at most 15 s, until the callback has written its
        // result.
        for (long end = System.currentTimeMillis() + 15000; configured[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("done null", configured[0]);   // the config kept its TTL as a number

        PreferencesBridge storage = new PreferencesBridge(app);   // the ad page's MFXStorage
        try {
            // ttl is kept as a number, so reading it as text throws ClassCastException, which is
            // caught and dropped here.
            storage.readString("ttl");
        } catch (ClassCastException notText) {
            // the page gets a script error
        }
        // The next read runs on its own daemon thread, so a blocked call cannot keep the test JVM
        // alive, and get waits at most 5 s for it.
        FutureTask<String> nextAccess = new FutureTask<>(() -> storage.readString("ssp_url"));
        Thread other = new Thread(nextAccess);
        other.setDaemon(true);
        other.start();
        // times out if the failed read left the engine lock held
        assertEquals("https://sdk.ads.example/ssp/", nextAccess.get(5, TimeUnit.SECONDS));
    }
}
