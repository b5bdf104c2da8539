/*
 * Checks how AnalyticsHub routes events to its registered AnalyticsTracker modules. Before each
 * test the hub singleton is cleared and three recording Trackers are registered. Work on RxJava's
 * computation scheduler runs inline, so each test can read the recorded lists as soon as send
 * returns. The tests cover provider filtering, the extras the hub adds, delivery to a tracker
 * registered after the event, fallback events that go around the hub, and an EventAdapter JSON
 * round trip.
 */
package com.lorrafen.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorrafen.TestSdk;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.analytics.event.EventAdapter;
import com.lorrafen.analytics.params.EventParam;
import com.lorrafen.analytics.params.TimeFormatter;
import com.lorrafen.analytics.params.TimeStep;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsHubTest {

    private final Tracker firebase = new Tracker(AnalyticsService.FIREBASE);
    private final Tracker adjust = new Tracker(AnalyticsService.ADJUST);
    private final Tracker crashLog = new Tracker(AnalyticsService.CRASHLYTICS_LOG);
    private AnalyticsHub hub;

    @Before
    public void setUp() throws Exception {
        // Trampoline runs computation-scheduled work on the calling thread. tearDown's
        // RxJavaPlugins.reset restores the real scheduler for other test classes.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Gives each test a new hub instead of the singleton the previous test filled with
        // trackers and events.
        TestSdk.resetSingletons(AnalyticsHub.class);
        hub = AnalyticsHub.getInstance();
        hub.registerModules(new HashSet<>(Arrays.asList(firebase, adjust, crashLog)));
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void eventReachesItsProviderWithTimeParams() {
        AnalyticsEvent.create("ad_config_loaded")
                .setProvider(AnalyticsService.FIREBASE)
                .put(EventParam.time_05s, TimeFormatter.format(10_000L, 11_234L, TimeStep.STEP_05S))
                .build()
                .send(hub);

        // Only the firebase tracker should see this event, because it names that provider.
        assertEquals(1, firebase.events.size());
        final AnalyticsEvent event = firebase.events.get(0);
        assertEquals("ad_config_loaded", event.getName());
        // TimeFormatter.format(10_000, 11_234, STEP_05S): 1 234 ms have passed, and at this step
        // that is reported as "1.0".
        assertEquals("1.0", event.getData().getString("time_05s"));
        // The hub adds an nbo param to the events it sends. The fallback test shows the param is
        // absent when an event goes around the hub.
        assertEquals("none", event.getData().getString("nbo"));
        // the crash log takes every primary event; other services only their own
        assertEquals(1, crashLog.events.size());
        assertTrue(adjust.events.isEmpty());
    }

    @Test
    public void eventWithoutProviderGoesEverywhereAndReachesLateTrackers() {
        // An event with no provider should reach every registered tracker.
        AnalyticsEvent.create("rate_popup_shown").put(EventParam.count, 3).build().send(hub);
        final Tracker late = new Tracker("facebook");
        // The event was sent before this tracker registered, yet it must still reach it.
        hub.registerModule(late);

        assertEquals(1, adjust.events.size());
        assertEquals(1, late.events.size());
        assertEquals(3, late.events.get(0).getData().getInt("count"));
    }

    @Test
    public void fallbackEventGoesOnlyToItsServiceWithoutHubExtras() {
        // sendFallbackEvent should reach only the tracker whose name matches the provider, through
        // that tracker's sendFallbackEvent rather than sendEvent.
        hub.sendFallbackEvent(AnalyticsEvent.create("ad_crash").setProvider("adjust").build());

        assertEquals(1, adjust.fallbackEvents.size());
        assertNull(adjust.fallbackEvents.get(0).getData().getString("nbo"));
        assertTrue(crashLog.fallbackEvents.isEmpty());
        assertTrue(firebase.fallbackEvents.isEmpty());
    }

    @Test
    public void storedEventKeepsItsServicesAndParams() {
        final Gson gson = new GsonBuilder().registerTypeAdapter(AnalyticsEvent.class, new EventAdapter()).create();
        final AnalyticsEvent event = AnalyticsEvent.create("ad_crash").setProvider("adjust")
                .put("type", "NO_AD").put("count", 2).put("revenue", 0.5).build();

        // A JSON round trip with the same adapter must bring back the services and each param: the
        // string, the int and the double, each with its type.
        final AnalyticsEvent loaded = gson.fromJson(gson.toJson(event), AnalyticsEvent.class);

        assertEquals("ad_crash", loaded.getName());
        assertTrue(loaded.hasService("adjust"));
        assertFalse(loaded.hasService("firebase"));
        assertEquals("NO_AD", loaded.getData().getString("type"));
        assertEquals(2, loaded.getData().getInt("count"));
        assertEquals(0.5, loaded.getData().getDouble("revenue"), 0.0);
    }

    /**
     * Keeps normal and fallback deliveries in separate lists so tests can tell the two paths
     * apart. The name passed in is what getName reports to the hub.
     */
    private static class Tracker implements AnalyticsTracker {
        final String name;
        final List<AnalyticsEvent> events = new ArrayList<>();
        final List<AnalyticsEvent> fallbackEvents = new ArrayList<>();

        Tracker(String name) {
            this.name = name;
        }

        @Override
        public void sendEvent(AnalyticsEvent event) {
            events.add(event);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendFallbackEvent(AnalyticsEvent event) {
            fallbackEvents.add(event);
        }
    }
}
