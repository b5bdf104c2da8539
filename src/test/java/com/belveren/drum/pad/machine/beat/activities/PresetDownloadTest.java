/*
 * Follows a preset that is not on the device from its library card through PresetPopup and the
 * download dialog to the pads, and a premium preset through its rewarded unlock to the paywall.
 * Other tests call PresetDownloader and ZipExtractor directly for their status codes and
 * extraction rules, and one repairs a preset whose files were deleted. StandInServerRule serves
 * files laid out by host and path under StandInServer.ROOT; its request log, setOverlay and
 * failNext let tests check and change the answers. Downloads run on their own threads, so every
 * wait polls while advancing the main looper's clock.
 */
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
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.DubstepClubPreset;
import com.belveren.drum.pad.machine.beat.PadsActivity;
import com.belveren.drum.pad.machine.beat.PresetConfig;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.ShowApp;
import com.belveren.drum.pad.machine.beat.archive.ZipExtractor;
import com.belveren.drum.pad.machine.beat.download.PresetDownloader;
import com.belveren.drum.pad.machine.beat.soundengine.SoundEngine;
import com.lorrafen.consent.PlayServicesShadows;
import com.lorrafen.crosspromo.ui.CrossPromoActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInServer;
import standin.StandInServerRule;

/**
 * A preset not on the device, from its library card through PresetPopup and the download dialog
 * to the pads; then the download's rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.AdvertisingId.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.ads.identifier"})
public class PresetDownloadTest {

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    // Gives each test fresh folders, removed when it ends.
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    // Clears the no-fill error property set by the first test, so tests run later in the same JVM
    // get ad fills again.
    @After
    public void adsFillAgain() {
        System.clearProperty("mopub.standin.error");
    }

    @Test
    @Config(instrumentedPackages = "com.lorrafen.ads.interstitial") // a sandbox of its own: the ads start in it
    public void libraryCard_presetPopup_downloadWithProgress_padsOpenWithThePreset() throws Exception {
        System.setProperty("mopub.standin.error", "NO_FILL"); // no video to cache (cleared in @After)
        Activity main = ShowApp.start();
        while (shadowOf(main).getNextStartedActivity() != null) ; // the first launch's pads
        // card returns the list item holding the title, so the click lands on the item rather than
        // on its text.
        card(main.getWindow().getDecorView(), "Boom Bap").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PresetPopup.class.getName(), next.getComponent().getClassName());

        // Built from the recorded Intent so the popup gets the preset's extras.
        PresetPopup popup = Robolectric.buildActivity(PresetPopup.class, next).setup().get();
        waitFor(DubstepClubPreset::isRewardedVideoCached); // no video: the server's rewarded cross-promo stands in
        popup.findViewById(R.id.get_sound_btn).performClick();
        // The tap commits the download dialog; it is taken before the looper runs again, since a
        // fast download (its own threads) can add and close it within one idle of waitFor.
        popup.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) popup.getSupportFragmentManager()
                .findFragmentByTag("DownloadingDialogFragment");
        // The label is kept as a reference; once the dialog closes it still holds the last text
        // set on it, which the 100% assert reads.
        TextView percent = dialog.getDialog().findViewById(R.id.percentLabel);
        // Robolectric hands out the latest start first, and a fast download can open pads before
        // the first look: the starts are gathered oldest first until pads opens.
        List<Intent> started = new ArrayList<>();
        waitFor(() -> {
            List<Intent> batch = new ArrayList<>();
            // One drain yields the newest start first, so adding each at the front restores start
            // order inside the batch; batches are appended in the order they are drained.
            for (Intent i; (i = shadowOf(popup).getNextStartedActivity()) != null; ) batch.add(0, i);
            started.addAll(batch);
            return started.stream().anyMatch(i -> PadsActivity.class.getName().equals(i.getComponent().getClassName()));
        });
        // The cross-promo is started first, ahead of anything the download starts.
        assertEquals(CrossPromoActivity.class.getName(), started.get(0).getComponent().getClassName());
        // The wait stops on the first batch containing a pads start, and the pads start comes
        // last, so it sits at the end.
        Intent pads = started.get(started.size() - 1);
        assertEquals("100%", percent.getText().toString()); // download 0-70 %, extraction to 100 %
        assertEquals(PadsActivity.class.getName(), pads.getComponent().getClassName());
        assertEquals(203, pads.getIntExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", -1));
        // The request log shows the zip was fetched from the path for id 203.
        assertTrue(StandInServer.requests().stream().anyMatch(r -> r.path.equals("/shared/files/dpm/presets/id/203.zip")));
        DrumPadMachineApplication app = DrumPadMachineApplication.getInstance();
        assertTrue(app.getPresets().isPresetDownloaded(203));
        assertTrue(new File(AppUtils.getDownloadPath(app, "203"), "crash_b.wav").isFile());
        assertFalse(PresetConfig.isPresetUnlocked(app, 203)); // the cross-promo's reward unlocks it
    }

    @Test
    public void downloadStatuses_ok_cancelled_connectionError_storageFailure() throws Exception {
        DrumPadMachineApplication app = DrumPadMachineApplication.getInstance();
        // Status codes as the test name orders them: 0 done, 1 cancelled, 3 connection error, 4
        // storage failure.
        assertEquals(0, download("203", false));
        assertTrue(app.getPresets().isPresetDownloaded(203));
        // Cancelled right after the download starts: status 1, and no folder for 201 is left.
        assertEquals(1, download("201", true));
        assertFalse(new File(AppUtils.getDownloadPath(app, "201")).exists());
        assertEquals(3, download("999", false)); // the server answers 404
        // a zip cut short: the extraction fails, nothing stays on the device
        File overlay = tmp.newFolder();
        File zip = new File(overlay, "presets-cdn.example/shared/files/dpm/presets/id/204.zip");
        zip.getParentFile().mkdirs();
        byte[] whole = Files.readAllBytes(new File(StandInServer.ROOT, "presets-cdn.example/shared/files/dpm/presets/id/204.zip").toPath());
        Files.write(zip.toPath(), Arrays.copyOf(whole, whole.length / 2));
        StandInServer.setOverlay(overlay.getPath());
        // The finally clears the overlay even if the assert fails, so later tests get the whole
        // archive.
        try {
            assertEquals(4, download("204", false));
        } finally {
            StandInServer.setOverlay(null);
        }
        assertFalse(app.getPresets().isPresetDownloaded(204));
        assertFalse(new File(AppUtils.getDownloadPath(app, "204")).exists());
    }

    @Test
    public void zipExtractorRefusesAnEntryLeavingTheFolder_makesFoldersTheZipLeavesOut() throws Exception {
        File folder = tmp.newFolder("preset");
        // Each entry holds three bytes; "../outside.wav" would land in folder's parent, the
        // temporary root.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "preset.zip")))) {
            // no "sounds/" entry, as many zip tools write it
            for (String name : new String[]{"../outside.wav", "kick.wav", "sounds/snare.wav"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(new byte[]{1, 2, 3});
                zip.closeEntry();
            }
        }
        // The callbacks are ignored; only extract's return and the files on disk are checked. The
        // zip is named with a leading slash relative to the folder.
        assertTrue(new ZipExtractor(new PresetDownloader.DownloadListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onExtracted(int files) {
            }

            @Override
            public void onFinished(int status) {
            }
        }).extract(folder.getPath(), "/preset.zip"));
        // The escaping entry is skipped, yet extract still returns true.
        assertFalse(new File(folder.getParentFile(), "outside.wav").exists());
        assertTrue(new File(folder, "kick.wav").isFile());
        // The sounds folder is created though the zip has no entry for it.
        assertTrue(new File(folder, "sounds/snare.wav").isFile());
        // The archive itself is deleted after extraction.
        assertFalse(new File(folder, "preset.zip").exists());
    }

    /**
     * A sandbox of its own (one more instrumented package): the ads start once per sandbox, and
     * their singletons from another test's app would not cache a video for this one.
     */
    @Test
    @Config(instrumentedPackages = "com.lorrafen.ads.rewarded")
    public void premiumPack_rewardedVideoUnlocksAndOpensPads_unlockAllOpensThePaywall() throws Exception {
        Activity main = ShowApp.start();
        card(main.getWindow().getDecorView(), "Trap Lord").performClick();
        Intent offer = shadowOf(main).getNextStartedActivity();
        while (!PresetPopup.class.getName().equals(offer.getComponent().getClassName())) offer = shadowOf(main).getNextStartedActivity();
        // The controller is kept so the popup can later be taken through pause, stop and destroy.
        ActivityController<PresetPopup> shown = Robolectric.buildActivity(PresetPopup.class, offer).setup();
        PresetPopup popup = shown.get();
        waitFor(DubstepClubPreset::isRewardedVideoCached);
        popup.findViewById(R.id.get_sound_btn).performClick();
        // Returns the first non-null start, the pads opened once the reward is granted.
        Intent pads = waitFor(() -> shadowOf(popup).getNextStartedActivity());
        assertEquals(PadsActivity.class.getName(), pads.getComponent().getClassName());
        assertTrue(PresetConfig.isPresetUnlocked(popup, 201));
        waitFor(popup::isFinishing);
        // The finished popup is destroyed before the same offer Intent builds a second one.
        shown.pause().stop().destroy();

        PresetPopup again = Robolectric.buildActivity(PresetPopup.class, offer).setup().get();
        again.findViewById(R.id.unlock_all_btn).performClick();
        Intent paywall = shadowOf(again).getNextStartedActivity();
        assertEquals(SubscriptionIntroActivity.class.getName(), paywall.getComponent().getClassName());
        // The paywall gets the preset id under its own extra key; PaywallTest's second test checks
        // that it carries this id on to the pads.
        assertEquals(201, paywall.getIntExtra("SubscriptionIntroActivity.target_preset_id", -1));
    }

    /**
     * The current preset opened in the pads without auto-download (startWithCurrentPreset); its
     * files are broken, so the pads offer to download it again. The first try fails with its
     * message, the retry brings the preset back and the pads load it.
     */
    @Test
    public void corruptedPresetInPads_downloadAgain_failureMessageThenRetry() throws Exception {
        DrumPadMachineApplication app = DrumPadMachineApplication.getInstance();
        // A full download first, so the preset exists; deleting one file then breaks it.
        assertEquals(0, download("203", false));
        File kick = new File(AppUtils.getDownloadPath(app, "203"), "kick.wav");
        assertTrue(kick.delete());
        // Makes 203 the current preset, the one startWithCurrentPreset opens.
        app.getPresets().selectPreset(203);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PadsActivity.startWithCurrentPreset(host, null); // as the main screen's sound bar opens the current preset
        PadsActivity pads = Robolectric.buildActivity(PadsActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Lets the pads check the preset's files and show the alert.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment alert = (DialogFragment) pads.getSupportFragmentManager().findFragmentByTag("alert_dialog");
        assertEquals(app.getString(R.string.preset_corrupted_please_redownload),
                ((TextView) alert.getDialog().findViewById(R.id.message)).getText().toString());
        // OK on the alert is what starts the download popup read below.
        alert.getDialog().findViewById(R.id.buttonOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the next request for 203.zip fails, so the first try shows its error and the retry
        // succeeds.
        StandInServer.failNext("203.zip", 1);
        Intent next = shadowOf(pads).getNextStartedActivity();
        FragmentActivity popup = (FragmentActivity) Robolectric.buildActivity(
                com.belveren.drum.pad.machine.beat.DownloadingPresetPopup.class, next).setup().get();
        View dialog = waitFor(() -> ((DialogFragment) popup.getSupportFragmentManager()
                .findFragmentByTag("DownloadingDialogFragment")).getDialog().getWindow().getDecorView());
        // The ternary yields null while the button is hidden, which keeps waitFor polling; once
        // shown, the button itself is returned.
        View retry = waitFor(() -> dialog.findViewById(R.id.retry).isShown() ? dialog.findViewById(R.id.retry) : null);
        assertEquals(app.getString(R.string.soundPackDetailsLoadingErrorUnexpectedMessage),
                ((TextView) dialog.findViewById(R.id.failedReason)).getText().toString());
        retry.performClick();
        // The popup finishes after the retry's download succeeds.
        waitFor(popup::isFinishing);
        assertTrue(kick.isFile());
        // the load-preset broadcast: the pads load the preset's own kit
        java.lang.reflect.Field engine = PadsActivity.class.getDeclaredField("soundEngine");
        engine.setAccessible(true);
        waitFor(() -> "203".equals(((SoundEngine) engine.get(pads)).getPreset().getId()));
    }

    /** A PresetDownloader's status for the preset, cancelled at once when asked. */
    private static int download(String id, boolean cancel) throws Exception {
        // The status starts at -1 so the wait ends only once onFinished has stored a status of 0
        // or more; with cancel, cancel is called as soon as download returns.
        AtomicInteger status = new AtomicInteger(-1);
        PresetDownloader downloader = new PresetDownloader();
        downloader.download("1", id, AppUtils.getDownloadPath(DrumPadMachineApplication.getInstance(), id),
                new PresetDownloader.DownloadListener() {
                    @Override
                    public void onProgress(int percent) {
                    }

                    @Override
                    public void onExtracted(int files) {
                    }

                    @Override
                    public void onFinished(int s) {
                        status.set(s);
                    }
                });
        if (cancel) downloader.cancel();
        return waitFor(() -> status.get() >= 0) ? status.get() : -1;
    }

    /** The library card (a RecyclerView item) showing the title. */
    private static View card(View v, String title) {
        // contentEquals compares against the shown CharSequence, styled or not; the climb stops at
        // the view whose parent is the RecyclerView, that is the item. Subtrees are searched depth
        // first and null means no match.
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

    // Each round advances the main looper's clock 100 ms, then calls value; any non-null result
    // other than Boolean.FALSE ends the wait and is returned, so it serves both boolean conditions
    // and lookups that are null until ready. An exception from value goes straight to the caller;
    // otherwise it fails after 20 s, sleeping 20 ms between rounds.
    private static <T> T waitFor(Callable<T> value) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the ads' timers run too
            T t = value.call();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
        }
        throw new AssertionError("timed out");
    }
}
