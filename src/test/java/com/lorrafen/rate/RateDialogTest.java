/*
 * Starts the SDK inside Robolectric and asks RateManager nine times to show the rate dialog from a
 * plain host activity. A showing must start VikkiActivity, at attempts 3 and 8 only, and no other
 * attempt may start anything. The test then builds that activity from the last intent, presses the
 * dialog's negative button, and checks that the activity finishes and which events RateManager
 * emitted.
 */
package com.lorrafen.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorrafen.SdkRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rate dialog at the configured start and interval (default config: start 3, interval 5). */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    @After
    public void resetSchedulers() {
        // Without this reset, the trampoline computation scheduler set by the test would stay in
        // RxJavaPlugins for later tests in the same run.
        RxJavaPlugins.reset();
    }

    @Test
    public void shownAtStartThenAfterIntervalAndLaterClosesIt() throws Exception {
        // the config reaches RateManager and the dialog timer fires on the calling thread
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        SdkRun.start(RuntimeEnvironment.getApplication());
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        List<Integer> events = new ArrayList<>();
        RateManager.getInstance().getEvents().subscribe(events::add);

        List<Integer> shownAt = new ArrayList<>();
        Intent dialogIntent = null;
        for (int attempt = 1; attempt <= 9; attempt++) {
            boolean shown = RateManager.getInstance().showRateDialog();
            // Runs any work that showRateDialog left queued on the main thread, so a started
            // activity is recorded before getNextStartedActivity is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(host.get()).getNextStartedActivity();
            if (shown) {
                shownAt.add(attempt);
                assertEquals(VikkiActivity.class.getName(), started.getComponent().getClassName());
                dialogIntent = started;
            } else {
                assertNull(started);
            }
        }
        assertEquals(Arrays.asList(3, 8), shownAt);

        // Only the intent from the last showing, attempt 8, is kept, and it builds the activity
        // that shows the dialog.
        VikkiActivity vikki = Robolectric.buildActivity(VikkiActivity.class, dialogIntent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Would you rate the app?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vikki.isFinishing());
        // Pins the full sequence of event codes, in order, from both showings and the negative
        // click.
        assertEquals(Arrays.asList(1, 1, 4, 2), events);
    }
}
