/*
 * Runs recording end to end on the pads screen with real sample data. openPads builds PadsActivity
 * and waits out its kit through PadsTest.loaded, and the record toggle starts or stops
 * SoundEngine's recorder. Pads are played by touch or through playPad, with the main looper idled
 * and real time passed so the recorder's timed writes run. Stopping opens a save dialog whose name
 * becomes the WAV file in recordsFolder. Files are parsed with little-endian ByteBuffers: samples
 * reads 16-bit values after the 44-byte header, and sumOf checks a mix value by value.
 */
package com.belveren.drum.pad.machine.beat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belveren.drum.pad.machine.beat.soundengine.SoundEngine;
import com.lorrafen.consent.PlayServicesShadows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.StandInServerRule;

/**
 * Recording on the pads screen (SoundEngine.startRecording, SoundRecorder's offline mix of the
 * played samples into records/cache, the save dialog, the WAV in the folder RecordsViewModel lists),
 * its error paths, and the main screen's sound bar opening the current preset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.AdvertisingId.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.ads.identifier"})
public class RecordingTest {

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    // The single permission the record button asks for.
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void record_permissionAsked_padsPlayed_stop_nameSaved_wavInRecordsFolder() throws Exception {
        Activity main = ShowApp.start();
        PadsActivity pads = openPads(shadowOf(main).getNextStartedActivity());
        // Storage must read as mounted before the record click; the error test shows that an
        // unmounted state gives a toast instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The first click only requests the permission; recording begins once the result is
        // delivered by hand below, with request code 143.
        pads.findViewById(R.id.toggleButtonRecord).performClick();
        assertArrayEquals(WRITE, shadowOf(pads).getLastRequestedPermission().requestedPermissions);
        shadowOf(pads.getApplication()).grantPermissions(WRITE);
        pads.onRequestPermissionsResult(143, WRITE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Recording", label(pads));

        PadsTest.touch(pads.padsLayout, 0);
        PadsTest.touch(pads.padsLayout, 1);
        // Real time passes on either side of a 150 ms looper advance, so the recorder thread has
        // audio when its timed write runs.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150)); // the recorder's timed write
        Thread.sleep(100);
        pads.findViewById(R.id.toggleButtonRecord).performClick();
        assertEquals("Record", label(pads));

        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = save.findViewById(R.id.edit);
        assertTrue(name.getText().toString().startsWith(pads.soundEngine.getPreset().getName() + " "));
        // The field strips characters such as '/', ':' and '"' as they are entered, so this text
        // reads "take1 kick".
        name.setText("take/1: \"kick\"");
        assertEquals("take1 kick", name.getText().toString());
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File wav = waitForWav();
        assertEquals("take1 kick.wav", wav.getName());
        // After saving, the records folder has no cache subfolder left.
        assertFalse(new File(recordsFolder(), "cache").exists());
        // Skips the 44-byte header and reads the rest as 16-bit little-endian values.
        short[] take = samples(ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN), 44);
        int sounding = 0;
        for (short v : take) if (v != 0) sounding++;
        // More nonzero values than the kick sample holds on its own shows that the second pad's
        // audio is in the take too.
        assertTrue(sounding > raw(pads, R.raw.kick).length); // both pads' samples are in the take
    }

    @Test
    public void soundBar_opensCurrentPresetInPads() throws Exception {
        MainActivityDPM main = (MainActivityDPM) ShowApp.start();
        shadowOf(main).getNextStartedActivity(); // the first launch's own pads
        // The sound bar's title must be the name of the current preset.
        int current = DrumPadMachineApplication.getInstance().getPresets().getCurrentPresetId();
        assertEquals(DrumPadMachineApplication.getInstance().getPresets().getPreset(current).getName(),
                ((TextView) main.findViewById(R.id.sounbar_title)).getText().toString());

        main.findViewById(R.id.soundbar_action).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The sound bar's action opens the pads screen with the current preset's id.
        assertEquals(current, next.getIntExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", -1));
        PadsActivity pads = openPads(next);
        // The engine reports that same id, as a string.
        assertEquals("" + current, pads.soundEngine.getPresetId());
    }

    @Test
    public void recorderRules_wavHeaderSizes_overlappingPadsSummed_emptyNameTakesTheTime() throws Exception {
        PadsActivity pads = recordingPads();
        long before = System.currentTimeMillis();
        pads.soundEngine.playPad(0, false); // kick and snare start within a millisecond or two:
        pads.soundEngine.playPad(1, false); // both 4410-frame samples overlap
        Thread.sleep(250); // both have ended before the stop fades every pad
        pads.findViewById(R.id.toggleButtonRecord).performClick();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edit)).setText("");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File file = waitForWav();
        long named = Long.parseLong(file.getName().replace(".wav", ""));
        assertTrue(named >= before && named <= System.currentTimeMillis());
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the length minus 8, and the data size is the length minus 44. For
        // example, a 17684-byte file must hold 17676 and 17640.
        int length = wav.capacity();
        assertEquals("RIFF", ascii(wav, 0));
        assertEquals(length - 8, wav.getInt(4));
        assertEquals("WAVEfmt ", ascii(wav, 8) + ascii(wav, 12));
        assertEquals(16, wav.getInt(16));
        assertEquals(1, wav.getShort(20)); // PCM, 2 channels, 44100 Hz, 176400 bytes/s, 4-byte frames, 16 bits
        assertEquals(2, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        // 176400 is 44100 frames × 4 bytes per frame.
        assertEquals(176400, wav.getInt(28));
        assertEquals(4, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", ascii(wav, 36));
        assertEquals(length - 44, wav.getInt(40));

        short[] mix = samples(wav, 44), kick = raw(pads, R.raw.kick), snare = raw(pads, R.raw.snare);
        // first is the index of the first nonzero value in the mix.
        int first = 0;
        while (mix[first] == 0) first++;
        int start = first - 2; // both samples open with a silent frame
        boolean summed = false;
        // The second sample is tried at every offset up to the kick length, one stereo frame (two
        // values) at a time, and in either order, since which pad's audio started first is not
        // fixed; shift 0 means both start together.
        for (int shift = 0; shift < kick.length && !summed; shift += 2) {
            summed = sumOf(mix, kick, start, snare, start + shift) || sumOf(mix, snare, start, kick, start + shift);
        }
        assertTrue("the take is the two samples summed where they overlap", summed);
    }

    @Test
    public void recordRefused_permissionDenied_storageUnmounted_tooLittleSpace_thenNothingPlayedIsDiscarded() throws Exception {
        PadsActivity pads = openPads(padsIntent());
        java.nio.file.Path storage = Environment.getExternalStorageDirectory().toPath();
        android.view.View record = pads.findViewById(R.id.toggleButtonRecord);
        // With a rationale requested, the click starts the rationale screen first, and its OK is
        // what leads to the permission request.
        shadowOf(pads.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE[0], true);
        record.performClick();
        Intent rationale = shadowOf(pads).getNextStartedActivity();
        assertEquals(pads.getString(R.string.permission_request_save_records), rationale.getStringExtra("message"));
        shadowOf(pads).receiveResult(rationale, Activity.RESULT_OK, null);
        assertArrayEquals(WRITE, shadowOf(pads).getLastRequestedPermission().requestedPermissions);
        // A denied result leaves the engine not recording.
        pads.onRequestPermissionsResult(143, WRITE, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(pads.soundEngine.isRecording());

        shadowOf(pads.getApplication()).grantPermissions(WRITE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        record.performClick();
        // With storage unmounted, the click gives a toast and does not record.
        assertEquals(pads.getString(R.string.ext_storage_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(pads.soundEngine.isRecording());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Pointing storage at a folder that does not exist makes no space available, so the
        // not-enough-space message screen is started and the label stays Record.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(recordsFolder().getPath(), "missing")); // no free space
        record.performClick();
        assertEquals(pads.getString(R.string.not_enough_space_to_record), shadowOf(pads).getNextStartedActivity().getStringExtra("message"));
        assertFalse(pads.soundEngine.isRecording());
        assertEquals("Record", label(pads));

        // With the real storage restored and the permission still granted, the next click records.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        record.performClick();
        // The recorder is read while recording, so its writeHandler can still be inspected after
        // the stop.
        Object recorder = PadsTest.field(SoundEngine.class, "recorder", pads.soundEngine);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150)); // a timed write runs
        Thread.sleep(100);
        record.performClick(); // stopped with no pad played: no name asked, the take dropped, writing over
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(new File(recordsFolder(), "cache").exists());
        // No message with what 0 remains queued on writeHandler, so the timed writes have ended.
        assertFalse(((android.os.Handler) PadsTest.field(recorder.getClass(), "writeHandler", recorder)).hasMessages(0));
    }

    /** True if mix holds a at offset pa plus b at offset pb, and silence elsewhere. */
    private static boolean sumOf(short[] mix, short[] a, int pa, short[] b, int pb) {
        for (int i = 0; i < mix.length; i++) {
            // Each expected value is a[i - pa] plus b[i - pb], taking 0 wherever an index falls
            // outside its array. For example, with pa 10 and pb 12, mix[11] must equal a[1] alone.
            // The int sum is compared to the short as it is.
            int v = (i >= pa && i - pa < a.length ? a[i - pa] : 0) + (i >= pb && i - pb < b.length ? b[i - pb] : 0);
            if (mix[i] != v) return false;
        }
        return true;
    }

    private static short[] raw(Activity activity, int id) throws Exception {
        // The raw sample is read with the same 44-byte offset as a written WAV; try-with-resources
        // closes the stream.
        try (InputStream in = activity.getResources().openRawResource(id)) {
            return samples(ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN), 44);
        }
    }

    private static short[] samples(ByteBuffer wav, int from) {
        // Integer division drops an odd trailing byte; for example, 49 bytes after the header give
        // 24 values.
        short[] s = new short[(wav.capacity() - from) / 2];
        for (int i = 0; i < s.length; i++) s[i] = wav.getShort(from + 2 * i);
        return s;
    }

    private static String ascii(ByteBuffer b, int at) {
        // Reads four bytes of the backing array as ASCII; wrap gives an array-backed buffer whose
        // array offset is 0, so at is an absolute position.
        return new String(b.array(), at, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    /** The pads screen opened on the bundled preset, permission granted, storage mounted, recording. */
    private static PadsActivity recordingPads() throws Exception {
        PadsActivity pads = openPads(padsIntent());
        shadowOf(pads.getApplication()).grantPermissions(WRITE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pads.findViewById(R.id.toggleButtonRecord).performClick();
        assertEquals("Recording", label(pads));
        return pads;
    }

    /** The bundled preset on the pads screen, as MainActivityDPM opens it. */
    private static Intent padsIntent() {
        // Preset 87 opened directly, without going through the main screen.
        return new Intent(RuntimeEnvironment.getApplication(), PadsActivity.class)
                .putExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", 87);
    }

    /** The recorder finishes the file on its own thread; the main looper runs what it posts. */
    private static File waitForWav() throws InterruptedException {
        File[] wavs = {};
        // Polls every 20 ms for up to 10 s, idling the main looper so work the recorder posts can
        // run. listFiles gives null while the folder is missing, which is counted as no files.
        for (long end = System.currentTimeMillis() + 10_000; wavs.length == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            wavs = recordsFolder().listFiles((dir, n) -> n.endsWith(".wav"));
            if (wavs == null) wavs = new File[0];
        }
        // Exactly one WAV must be in the folder.
        assertEquals(1, wavs.length);
        return wavs[0];
    }

    /** Starts the pads screen from the intent and lets its kit finish loading into the SoundPool. */
    static PadsActivity openPads(Intent intent) throws Exception {
        // Fails early if the intent targets a screen other than the pads.
        assertEquals(PadsActivity.class.getName(), intent.getComponent().getClassName());
        PadsActivity pads = Robolectric.buildActivity(PadsActivity.class, intent).setup().get();
        PadsTest.loaded(pads);
        return pads;
    }

    private static String label(Activity pads) {
        return ((TextView) pads.findViewById(R.id.toggleButtonRecordLabel)).getText().toString();
    }

    private static File recordsFolder() {
        // Built from the current external storage directory each time, so it follows
        // setExternalStorageDirectory.
        return new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.records_folder));
    }
}
