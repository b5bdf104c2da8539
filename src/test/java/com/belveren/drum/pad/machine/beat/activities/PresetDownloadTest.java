package com.belveren.drum.pad.machine.beat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.PadsActivity;
import com.belveren.drum.pad.machine.beat.PresetConfig;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.ShowApp;
import com.lorrafen.consent.PlayServicesShadows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInServer;
import standin.StandInServerRule;

/**
 * J3: a preset not on the device, from its library card through PresetPopup and the download dialog
 * to the pads; then the download's rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.AdvertisingId.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.ads.identifier"})
public class PresetDownloadTest {

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void libraryCard_presetPopup_downloadWithProgress_padsOpenWithThePreset() throws Exception {
        Activity main = ShowApp.start();
        while (shadowOf(main).getNextStartedActivity() != null) ; // the first launch's pads
        card(main.getWindow().getDecorView(), "Boom Bap").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PresetPopup.class.getName(), next.getComponent().getClassName());

        PresetPopup popup = Robolectric.buildActivity(PresetPopup.class, next).setup().get();
        popup.findViewById(R.id.get_sound_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)); // no video cached: the wait ends
        DialogFragment dialog = waitFor(() -> (DialogFragment) popup.getSupportFragmentManager()
                .findFragmentByTag("DownloadingDialogFragment"));
        TextView percent = dialog.getDialog().findViewById(R.id.percentLabel);
        Intent pads = waitFor(() -> shadowOf(popup).getNextStartedActivity());
        assertEquals("100%", percent.getText().toString()); // download 0-70 %, extraction to 100 %
        assertEquals(PadsActivity.class.getName(), pads.getComponent().getClassName());
        assertEquals(203, pads.getIntExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", -1));
        assertTrue(StandInServer.requests().stream().anyMatch(r -> r.path.equals("/shared/files/dpm/presets/id/203.zip")));
        DrumPadMachineApplication app = DrumPadMachineApplication.getInstance();
        assertTrue(app.getPresets().isPresetLocked(203));
        assertTrue(new File(AppUtils.getDownloadPath(app, "203"), "crash_b.wav").isFile());
        assertTrue(PresetConfig.isPresetUnlocked(app, 203)); // no video was cached: unlocked as the code does
    }

    /** The library card (a RecyclerView item) showing the title. */
    private static View card(View v, String title) {
        if (v instanceof TextView && title.contentEquals(((TextView) v).getText())) {
            while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = card(((ViewGroup) v).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T> T waitFor(Callable<T> value) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = value.call();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
        }
        throw new AssertionError("timed out");
    }
}
