/*
 * Drives one plain Activity through Robolectric lifecycle steps with the system clock moved by
 * hand, and records the session states and visibility values the lifecycle manager emits. The
 * singletons are reset and the manager initialized before each test, so session numbering starts
 * at 1.
 */
package com.lorrafen.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.robolectric.RuntimeEnvironment;

import com.lorrafen.TestSdk;
import com.lorrafen.lifecycle.session.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LifecycleSessionTest {

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps static fields between tests; the reset gives each test a manager with
        // no session.
        TestSdk.resetSingletons(LifecycleManager.class);
        LifecycleManager.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * What config, A/B tests, ads and cross-promo read: a new session (101) on the first start,
     * closed (102) in the background, resumed (103) on a quick return, and after the timeout the
     * old one finished (104) and the next one started.
     */
    @Test
    public void sessionsFollowForegroundAndTimeout() {
        final List<Integer> states = new ArrayList<>();
        final List<Integer> visibility = new ArrayList<>();
        // flatMap onto each current session's state stream, so the states of every session land in
        // one list.
        LifecycleManager.observeCurrentSessions().flatMap(Session::observeState).subscribe(states::add);
        LifecycleManager.observeCurrentVisibility().subscribe(visibility::add);

        // setup() resumes the activity, which starts session 1.
        final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertSame(controller.get(), LifecycleManager.getActivityTracker().getResumedActivity());
        assertEquals(1, LifecycleManager.getSessionTracker().getSession().getSessionNumber());

        controller.pause().stop();
        assertNull(LifecycleManager.getActivityTracker().getResumedActivity());
        // 5 minutes in the background is under the timeout, so the return resumes session 1.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        controller.restart().resume();
        assertEquals(1, LifecycleManager.getSessionTracker().getSession().getSessionNumber());

        controller.pause().stop();
        // 31 minutes is past the timeout, so the return ends session 1 and starts session 2.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        controller.restart().resume();

        // Read in order: two 104 before the first start, then 101 on start, 102 on stop, 103 on
        // the quick return, 102 on the next stop, and 104 then 101 after the long absence.
        assertEquals(Arrays.asList(104, 104, 101, 102, 103, 102, 104, 101), states);
        // Starts at 100 and alternates, with one 101 for each of the three times the activity
        // comes to the foreground.
        assertEquals(Arrays.asList(100, 101, 100, 101, 100, 101), visibility);
        assertEquals(2, LifecycleManager.getSessionTracker().getSession().getSessionNumber());
    }
}
