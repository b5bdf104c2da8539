/*
 * Drives RatePrefs through a number of rate attempts against a config that Gson parses with
 * RateConfigAdapter, and collects the rate count at each showing. This lets the tests check the
 * start and interval, the config nested under ads1, the rated flag and a zero interval as plain
 * lists of counts.
 */
package com.lorrafen.rate;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorrafen.rate.config.RateConfigAdapter;
import com.lorrafen.rate.config.RateConfigImpl;
import com.lorrafen.rate.storage.RatePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** RatePrefs.shouldShowDialog: the first showing at start, the next ones an interval after the last view. */
@RunWith(RobolectricTestRunner.class)
public class RateCountingTest {

    private final Gson gson = new GsonBuilder().registerTypeAdapter(RateConfigImpl.class, new RateConfigAdapter()).create();

    /**
     * Records an attempt before each check and a view after each showing, as the app would do.
     * Each count is read after recordView, so later intervals are measured from that view.
     */
    private List<Integer> shownAt(String config, int attempts) {
        RatePrefs prefs = new RatePrefs(RuntimeEnvironment.getApplication());
        RateConfigImpl rate = gson.fromJson(config, RateConfigImpl.class);
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < attempts; i++) {
            prefs.recordRateAttempt();
            if (prefs.shouldShowDialog(rate)) {
                prefs.recordView();
                shown.add(prefs.getRateCount());
            }
        }
        return shown;
    }

    @Test
    public void showsAtStartThenEveryInterval() {
        assertEquals(List.of(1, 11, 21), shownAt("{\"rate\":{\"enabled\":1,\"start\":1,\"interval\":10}}", 25));
    }

    @Test
    public void readsTheRateSectionInsideAds1() {
        assertEquals(List.of(3, 8), shownAt("{\"ads1\":{\"rate\":{\"enabled\":1,\"start\":3,\"interval\":5}}}", 10));
    }

    @Test
    public void neverShownOnceRated() {
        RatePrefs prefs = new RatePrefs(RuntimeEnvironment.getApplication());
        // The rated flag is set through a separate RatePrefs on the same application, and the new
        // instance inside shownAt still sees it. Without the flag, start 1 and interval 1 would
        // show the dialog at every attempt.
        prefs.markAsRated();
        assertEquals(List.of(), shownAt("{\"rate\":{\"enabled\":1,\"start\":1,\"interval\":1}}", 3));
    }

    @Test
    public void zeroIntervalNeverShows() {
        assertEquals(List.of(), shownAt("{\"rate\":{\"start\":1,\"interval\":0}}", 5));
    }
}
