/*
 * Drives the pads screen end to end under Robolectric. The app is started as on a first launch,
 * and the PadsActivity intent it starts is built into a live activity. The kit load is waited out
 * before any pad is touched. loaded reaches into SoundEngine by reflection: it waits for the
 * engine's loading thread to clear, then marks each raw resource as loaded in the shadowed
 * SoundPool. touch converts a pad's window position into layout coordinates and sends a down/up
 * pair through the layout's own touch dispatch. RecordingTest reuses touch, loaded and field.
 */
package com.belveren.drum.pad.machine.beat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belveren.drum.pad.machine.beat.soundengine.SoundEngine;
import com.belveren.drum.pad.machine.beat.ui.DrumpadLayout;
import com.lorrafen.consent.PlayServicesShadows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;

import standin.StandInServerRule;

/**
 * The pads screen MainActivityDPM opens on a first launch loads the current (bundled) preset's
 * 24 raw samples, a touch on a pad of scene A plays its sample, and scene B holds the other 12.
 * Legacy graphics, as PushesAndRatingTest: the native sandbox stays AppStartTest's first launch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.AdvertisingId.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.ads.identifier"})
public class PadsTest {

    // JUnit applies the rule around each test method only when it is a public field.
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void firstLaunchPads_kitLoaded_touchPlays_sceneBShowsOtherPads() throws Exception {
        Activity main = ShowApp.start();
        // On a first launch the main activity starts the pads screen itself, so the queued intent
        // is read and its target checked before it is built.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PadsActivity.class.getName(), next.getComponent().getClassName());
        // setup runs the whole create-to-resume lifecycle, which is where the engine's kit load
        // begins.
        PadsActivity pads = Robolectric.buildActivity(PadsActivity.class, next).setup().get();
        // Touches come only after every sample has been marked as loaded in the pool.
        ShadowSoundPool pool = loaded(pads);

        // Pad 0 of scene A must play kick and not its scene-B counterpart kick_b.
        touch(pads.padsLayout, 0);
        assertTrue(pool.wasResourcePlayed(R.raw.kick));
        assertFalse(pool.wasResourcePlayed(R.raw.kick_b));

        pads.findViewById(R.id.btn_change_scene).performClick();
        // The scene change runs through the main looper, so the looper is idled before the flipper
        // is read; child 1 is scene B.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pads.sceneFlipper.getDisplayedChild());
        touch(pads.padsLayoutB, 0);
        assertTrue(pool.wasResourcePlayed(R.raw.kick_b));
    }

    /** A finger down and up on the layout's n-th pad, where the layout's touch handling finds it. */
    static void touch(DrumpadLayout layout, int n) {
        // The layout's first child holds one container per pad, and the touchable view is each
        // container's first child; n picks the container.
        View pad = ((android.view.ViewGroup) ((android.view.ViewGroup) layout.getChildAt(0)).getChildAt(n)).getChildAt(0);
        int[] at = new int[2], origin = new int[2];
        pad.getLocationInWindow(at);
        layout.getLocationInWindow(origin);
        // Takes the pad's centre relative to the layout's origin, the frame its dispatchTouchEvent
        // works in. For example, a pad at window x 120 and 80 wide, in a layout at x 20, gives 100
        // + 40 = 140.
        float x = at[0] - origin[0] + pad.getWidth() / 2f, y = at[1] - origin[1] + pad.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling between down and up lets work posted by the down run first; the up is stamped 50
        // ms later, as a short tap.
        shadowOf(Looper.getMainLooper()).idle();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the kit load the pads start, then finishes loading every sample into the SoundPool. */
    static ShadowSoundPool loaded(PadsActivity pads) throws Exception {
        Object engine = field(PadsActivity.class, "soundEngine", pads);
        // Polls every 20 ms, idling the main looper, until the engine's loadingThread field turns
        // null or ten seconds pass; a timeout is not asserted here, and the loop just ends.
        for (long end = System.currentTimeMillis() + 10_000; field(SoundEngine.class, "loadingThread", engine) != null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowSoundPool pool = shadowOf((SoundPool) field(SoundEngine.class, "soundPool", engine));
        // Every id in R.raw is offered as loaded. Ids the pool never loaded make
        // notifyResourceLoaded throw IllegalArgumentException, which is ignored, so only the kit's
        // own samples are affected.
        for (Field raw : R.raw.class.getFields()) {
            try {
                pool.notifyResourceLoaded(raw.getInt(null), true);
            } catch (IllegalArgumentException notLoaded) {
            }
        }
        // Load callbacks arrive through the main looper, so it is idled before any play is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        return pool;
    }

    // getDeclaredField searches only type itself, so type must be the class that declares the
    // field; setAccessible opens private fields.
    static Object field(Class<?> type, String name, Object owner) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
