/*
 * Renders a performance into a stereo 16-bit 44100 Hz WAV file by mixing the logged sound events
 * from their source data, not by capturing the audio output. start opens a cache file with a
 * placeholder header and schedules writeHandler, which about every 150 ms hands the executor a
 * task that mixes the next portion through writePortion, while the engine adds events through
 * addResourceEvent, addFileEvent and setVolumeAt. For each active event, writePortion asks
 * mixTrack for audio; mixTrack reads PCM through readStreamChunk from a raw resource, a file or
 * the in-memory soundCache, resamples it by the event's rate and applies its volume points. stop
 * fixes the total length in targetSamples and drains the rest, then finalizeFile patches the
 * header sizes and renames the file to the name chosen in the save dialog. Every position or count
 * named samples or bytes is a count of interleaved 16-bit values, two per stereo frame.
 */
package com.belveren.drum.pad.machine.beat.soundengine;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LruCache;

import com.crashlytics.android.Crashlytics;
import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.DubstepClubPreset;
import com.belveren.drum.pad.machine.beat.PadsActivity;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.belveren.drum.pad.machine.beat.utils.FileNameInputFilter;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The instance lock is shared by start, saveRecordAs and writePortion, so a save decision sees a
 * writtenSamples that no portion is changing at that moment.
 */
class SoundRecorder {
    /**
     * Gain rises by this much once per stereo frame after a clip; it is about 1/220500, so
     * recovering from 0.5 to 1 takes about 110250 frames, 2.5 s at 44100 Hz.
     */
    private final float gainStep = 4.5351476e-06F;
    private final int chunkMillis = 150;
    /**
     * 150 ms is 6615 frames, so 13230 values; every mixing buffer below is sized from this.
     */
    private final int chunkSize = (int) this.msToBytes(this.chunkMillis);
    private final SoundEngine controller;
    /**
     * Total number of values the take will hold: -1 while recording, set once by stop, and
     * writePortion never writes past it once set.
     */
    private int targetSamples;
    /**
     * Values written after the 44-byte header so far; advanced only after a write succeeds, and
     * finalizeFile derives both header sizes from it.
     */
    private int writtenSamples;
    /**
     * Recording start on the same value scale as event start positions, so subtracting it gives a
     * position within the file.
     */
    private long startOffset;

    /**
     * Copy-on-write list, so the writer can iterate while the engine appends events, and events
     * can be removed during that iteration.
     */
    private List<SoundEvent> entries;
    private FileOutputStream outputStream;
    /**
     * Once true, writePortion writes nothing; finalizeFile and every discard path set it.
     */
    private boolean cancelled;
    private Activity activity;
    /**
     * True while an executor task runs its writer loop; writeHandler and stop check it and leave
     * the remaining work to that task instead of starting another writer.
     */
    private boolean busy = false;
    /**
     * Float mix of one portion, so overlapping events may sum past the 16-bit range before the
     * gain stage scales them back.
     */
    private float[] mixBuffer = new float[this.chunkSize];
    private short[] pcmBuffer = new short[this.chunkSize];
    /**
     * Raw source bytes for one event: 52920 bytes, twice the bytes of a portion, with looped reads
     * appended at offsetInChunkBytes.
     */
    private byte[] rawBuffer = new byte[this.samplesToBytes(this.chunkSize) * 2];
    /**
     * Source values decoded from rawBuffer; its 26460 entries match rawBuffer's 52920 bytes.
     */
    private short[] sourceBuffer = new short[this.chunkSize * 2];
    /**
     * One event's resampled, volume-scaled output for the current portion, added into mixBuffer by
     * writePortion.
     */
    private short[] resampleBuffer = new short[this.chunkSize];
    private String folderPath;
    private File recordFile;
    private AlertDialog progressDialog;
    private Resources resources;
    private float gain;

    // 0-WAV pcm 1-MPEG layer3 (not impl)
    private int format = 0;

    /**
     * Name from the save dialog; finalizeFile falls back to the current epoch milliseconds when it
     * is null or empty.
     */
    private String recordName;

    /**
     * Keeps the activity for dialogs, toasts and the records folder, and its Resources for opening
     * raw sound resources.
     */
    SoundRecorder(Activity activity, SoundEngine controller) {
        super();
        this.controller = controller;
        this.activity = activity;
        this.resources = activity.getResources();
    }

    static final String TAG = SoundRecorder.class.getSimpleName();

    /**
     * Resets state for a new take and returns false if the cache file or its header cannot be
     * written. offsetMillis must be on the wall clock that stop and writeHandler read, since every
     * position is measured from it.
     */
    public synchronized boolean start(long offsetMillis) {
        DebugLog.verbose(TAG, "start record");

        // Example: an offset of 1000 ms becomes 88200 values.
        startOffset = msToBytes(offsetMillis);

        // force start offset be even element for simplify buffer mixing and other
        startOffset = startOffset & 0x7FFFFFFFFFFFFFFEL;

        // A fresh list drops the events of any earlier take; events added before this call would
        // throw on a null list.
        entries = new CopyOnWriteArrayList<SoundEvent>();
        gain = 1.0F;
        targetSamples = -1;
        try {

            // The take is written to a file named cache in the records folder until finalizeFile
            // or saveRecordAs renames it.
            File dir = new File(AppUtils.getExternalPath(activity.getResources().getString(R.string.records_folder)));
            dir.mkdirs();
            dir.createNewFile();
            this.folderPath = dir.getPath()+"/";
            this.recordFile = new File(this.folderPath + "cache");
            // Opening the stream truncates any leftover cache file from an earlier take.
            outputStream = new FileOutputStream(this.folderPath + "cache");

            // write WAV file header
            if (this.format == 0) {

                // Bytes left unset stay zero, including both size fields at bytes 4 and 40, which
                // finalizeFile patches once the length is known.
                byte[] header = new byte[44];

                // ByteBuffer is big-endian by default, so its bytes are copied in reverse order
                // below to get little-endian fields.
                ByteBuffer b = ByteBuffer.allocate(4);

                header[0] = 'R';  // RIFF/WAVE header
                header[1] = 'I';
                header[2] = 'F';
                header[3] = 'F';
                header[4] = 0; // ChunkSize but we don't know total file length (4 bytes)
                header[5] = 0;
                header[6] = 0;
                header[7] = 0;
                header[8] = 'W';
                header[9] = 'A';
                header[10] = 'V';
                header[11] = 'E';
                header[12] = 'f'; // 'fmt ' chunk
                header[13] = 'm';
                header[14] = 't';
                header[15] = ' ';
                header[16] = 16; // 4 bytes: size of 'fmt ' chunk
                header[20] = 1; // format = 1 (PCM)
                header[22] = 2; // 2 channels
                b.clear();
                b.putInt(44100);
                header[24] = b.get(3); // sample rate
                header[25] = b.get(2); // (4 bytes, little endian)
                header[26] = b.get(1);
                header[27] = b.get(0);
                b.clear();
                b.putInt(176400);
                header[28] = b.get(3); // byte rate = sample rate * channels * 16 / 8
                header[29] = b.get(2);
                header[30] = b.get(1);
                header[31] = b.get(0);
                header[32] = 4; // blockAlign = NumChannels * BytesPerSample = 4
                header[34] = 16; // 16 bits per sample
                header[36] = 'd'; // Data chunk
                header[37] = 'a';
                header[38] = 't';
                header[39] = 'a';

                outputStream.write(header);
            }

            writtenSamples = 0;
            cancelled = false;
            Message msg = new Message();
            msg.what = 0;
            // The first write comes one chunk after start, once a full portion of real time has
            // passed.
            writeHandler.sendMessageDelayed(msg, chunkMillis);
        } catch (IOException ex) {
            writeHandler.removeMessages(0);
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Asks for a record name. Save goes to onSaveClicked; both the Cancel button and the back key
     * end in discardOnCancel, which deletes the take.
     */
    private void showSaveDialog() {
        AlertDialog.Builder saveDialogBuilder = com.belveren.drum.pad.machine.beat.utils.AppUtils.createPopupDialogBuilder(activity);
        saveDialogBuilder.setMessage(R.string.enter_record_name);
        View promptView = LayoutInflater.from(saveDialogBuilder.getContext()).inflate(R.layout.dialog_edit, null);
        final EditText editText = (EditText) promptView.findViewById(R.id.edit);
        editText.setFilters(new InputFilter[]{new FileNameInputFilter()});
        String recordName = defaultRecordName();
        if (!TextUtils.isEmpty(recordName)) {
            editText.setText(recordName);
            // Places the cursor after the default name; a failure here only leaves the cursor
            // where it was.
            try {
                editText.setSelection(recordName.length());
            } catch (Exception e) {
            }
        }
        saveDialogBuilder.setView(promptView);
        saveDialogBuilder.setPositiveButton(R.string.save,
                (dialog, id) -> SoundRecorder.this.onSaveClicked(editText, saveDialogBuilder, dialog, id));
        saveDialogBuilder.setNegativeButton(R.string.cancel,
                (dialog, id) -> SoundRecorder.cancelDialog(dialog, id));
        AlertDialog alertDialog = saveDialogBuilder.create();
        alertDialog.setOnCancelListener(dialog -> discardOnCancel(alertDialog, dialog));
        try {
            // Opens the keyboard together with the dialog; if showing fails, the error is logged
            // and recording state is left untouched.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            alertDialog.show();
        } catch (Exception e) {
            DebugLog.errorWithThrowable(TAG, String.format("Can't show Save Record Dlg due reason: %s", e.getMessage()), e);
            Crashlytics.logException(e);
        }

    }

    /**
     * A name with no existing file is saved at once; an existing file first brings up an overwrite
     * prompt, whose Yes saves and whose No or back reopens the name dialog.
     */
    private void onSaveClicked(EditText input, AlertDialog.Builder alertDialogBuilder, android.content.DialogInterface dialog, int which) {
        String recordFileName = input.getText().toString();
        // The name is used as typed; an empty name is replaced by a timestamp later, in
        // saveRecordAs or finalizeFile.
        File existingFile = new File(folderPath + recordFileName + fileExtension());
        if (!existingFile.exists()) {
            saveRecordAs(recordFileName);
        } else {
            AlertDialog.Builder adb2 = new AlertDialog.Builder(activity);
            adb2.setTitle(R.string.overwrite)
                    .setMessage(R.string.file_already_exists)
                    .setPositiveButton(R.string.yes,
                            (dialog2, id2) -> SoundRecorder.this.confirmOverwrite(recordFileName, dialog2, id2))
                    .setNegativeButton(R.string.no,
                            (dialog2, id2) -> SoundRecorder.this.onOverwriteNo(dialog2, id2))
                    .setOnCancelListener((DialogInterface.OnCancelListener) dialog2 ->
                            SoundRecorder.this.onOverwriteCancel(dialog2));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                alertDialogBuilder.setOnDismissListener(dialog2 -> SoundRecorder.this.onSaveDismissed(dialog2));
            }
            adb2.show();
        }
    }

    private void confirmOverwrite(String recordFileName, android.content.DialogInterface dialog, int which) {
        saveRecordAs(recordFileName);
    }

    /**
     * Returns to the name dialog so another name can be chosen; the take is kept.
     */
    private void onOverwriteNo(android.content.DialogInterface dialog, int which) {
        showSaveDialog();
    }

    private void onOverwriteCancel(android.content.DialogInterface dialog) {
        showSaveDialog();
    }

    private void onSaveDismissed(android.content.DialogInterface dialog) {
        showSaveDialog();
    }

    /**
     * cancel, unlike dismiss, fires the dialog's cancel listener, so the Cancel button takes the
     * same discard path as the back key.
     */
    private static void cancelDialog(android.content.DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Stops timed writes, deletes the cache file, hides the keyboard, marks the writer cancelled
     * and closes the stream; a writer already running sees cancelled at its next writePortion
     * call.
     */
    private void discardOnCancel(AlertDialog alertDialog, android.content.DialogInterface dialog) {
        writeHandler.removeMessages(0);
        this.recordFile.delete();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        cancelled = true;
        IOUtils.closeQuietly(outputStream);
    }

    /**
     * Preset name plus the date and a 12-hour time without AM or PM; empty when no preset is
     * loaded, in which case the field starts blank.
     */
    private String defaultRecordName() {
        SoundKit futureFireKit = this.controller.getPreset();
        if (futureFireKit != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh-mm", Locale.US);
            String currentDateandTime = sdf.format(new Date());
            return futureFireKit.getName() + " " + currentDateandTime;
        } else {
            return "";
        }
    }

    /**
     * If writing already reached targetSamples, finalizeFile has run and named the file by
     * timestamp, so the file is renamed now and keeps its old name if renaming fails. Otherwise a
     * wait dialog shows until finalizeFile reads recordName and dismisses it.
     */
    private synchronized void saveRecordAs(String newName) {
        this.recordName = newName;
        if (writtenSamples == targetSamples) {
            if (this.recordName.isEmpty()) {
                this.recordName = Long.toString(System.currentTimeMillis());
            }
            File targetFile = new File(folderPath + this.recordName + fileExtension());
            if (recordFile.renameTo(targetFile)) {
                this.recordFile = targetFile;
            }
        } else {
            // Cancelling the wait dialog deletes the take.
            AppUtils.CancelListener cancelListener = () ->
                    SoundRecorder.this.abortRecording();
            progressDialog = AppUtils.showWaitDialogRes(activity, R.string.saving_record, true, cancelListener);
        }
        // Both branches then trigger the rewarded-video call and log record_saved with the current
        // preset id.
        DubstepClubPreset.showRewardedVideo("interstitial_record_saved");
        AnalyticsTracker.trackEventWithParams("record_saved",
                AnalyticsTracker.EventParam.of("preset_id", "" + DrumPadMachineApplication.getInstance().getPresets().getCurrentPresetId()));
    }

    /**
     * Same teardown as discardOnCancel, minus the dialog and keyboard handling; used when the wait
     * dialog is cancelled.
     */
    private void abortRecording() {
        writeHandler.removeMessages(0);
        cancelled = true;
        IOUtils.closeQuietly(outputStream);
        recordFile.delete();
    }

    /**
     * Writes what lies between writtenSamples and targetSamples in portions of at most one chunk,
     * working from a snapshot of both. Example: target 30000 and written 10000 leave 20000, so one
     * portion of 13230 and then one of 6770. The first pass subtracts writtenSamples and each
     * later pass one chunk; writePortion still clamps every portion to what is actually missing.
     */
    private void drainPending() {
        int sampleNumber = targetSamples;
        int bytesWrited = writtenSamples;
        while ((sampleNumber -= bytesWrited) > chunkSize) {
            int bytesToWrite = Math.min(chunkSize, sampleNumber);
            writePortion(bytesToWrite);
            bytesWrited = chunkSize;
        }
        writePortion(sampleNumber);
    }

    /**
     * Ends the take. When controller.isRecordRequested() is true the take is discarded. Otherwise
     * the length is fixed to the elapsed time, the save dialog opens, and the rest is drained on a
     * new thread, unless an executor task is busy and will drain it itself.
     */
    public void stop() {
        // Frees the cached sound data; later reads reopen their resources or files.
        soundCache.evictAll();
        if (controller.isRecordRequested()) {
            writeHandler.removeMessages(0);
            this.cancelled = true;
            IOUtils.closeQuietly(outputStream);
            this.recordFile.delete();
        } else {
            // Uses the same value scale and even rounding as startOffset. Example: stopping 2 s
            // after start gives 176400 values.
            targetSamples = (int) ((msToBytes(System.currentTimeMillis()) & 0x7FFFFFFFFFFFFFFEL) - startOffset);
            if (!activity.isFinishing()) {
                showSaveDialog();
            }
            // No more timed writes; from here only drains write.
            writeHandler.removeMessages(0);
            if (!busy) {
                new Thread(() ->
                        SoundRecorder.this.drainInBackground()).start();
            }
        }
    }

    private void drainInBackground() {
        // Nice value 15, a lower priority than the default of 0.
        android.os.Process.setThreadPriority(15);
        drainPending();
    }

    /**
     * One core thread per available processor.
     */
    int threadCount = Runtime.getRuntime().availableProcessors();

    int keepAliveSeconds = 10;
    TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Runs both writer tasks and cache loads. With an unbounded queue ThreadPoolExecutor does not
     * grow past its core size, so at most threadCount threads run and further tasks wait in the
     * queue.
     */
    ExecutorService executor = new ThreadPoolExecutor(threadCount, threadCount * 2,
            keepAliveSeconds, keepAliveUnit, workQueue, new CustomThreadFactory());

    /**
     * Mixes the next bytesToWrite values of all active events, applies the gain stage and appends
     * the result to the file; it finalizes the file once targetSamples is reached.
     */
    private synchronized void writePortion(int bytesToWrite) {
        com.belveren.drum.pad.machine.beat.utils.DebugLog.verbose(TAG, "writeRecordPortion with bytes: " + bytesToWrite);

        // Once stop has set the length, no portion goes past it.
        if (targetSamples != -1 && bytesToWrite > targetSamples - writtenSamples) {
            bytesToWrite = targetSamples - writtenSamples;
        }

        // A negative count writes an empty portion.
        if (bytesToWrite < 0) {
            bytesToWrite = 0;
        }

        if (cancelled) {
            return;
        }

        // Needs two bytes per value; if the volume cannot hold this portion, timed writes stop,
        // the UI is told through outOfSpaceHandler and the take is finalized as it stands.
        if (recordFile.getFreeSpace() < bytesToWrite * 2) {
            writeHandler.removeMessages(0);
            this.outOfSpaceHandler.sendEmptyMessage(0);
            finalizeFile();
            return;
        }

        // clear buffer
        for (int i = 0; i < bytesToWrite; i++) {
            mixBuffer[i] = 0;
        }

        for (SoundEvent event : entries) {
            if (event == null) {
                try {
                    entries.remove(event);
                } catch (Exception ignored) {
                }
                continue;
            }

            int currentTarget = 0;
            int renderedBytes = 0;
            int alreadyReadBytes = 0;
            // The event's start relative to this portion, kept even so left and right stay
            // aligned. Example: with startOffset 20000 and 66150 written, an event at 100000 gives
            // 13850, beyond a 13230 portion.
            int shift = ((int) (event.getStartSample() - startOffset - writtenSamples)) & (~1);

            if (shift < 0) {
                // this case occurs when recording of event started at prev buffer but event has not
                // ended yet so track must be offsetted at 0
                alreadyReadBytes = -shift;
                shift = 0;
            } else if (shift >= bytesToWrite) {
                break;
            }
            // Values from the event's position in this portion up to the portion's end.
            currentTarget = bytesToWrite - shift;

            renderedBytes = mixTrack(event, alreadyReadBytes, currentTarget);
            // Zero rendered values means the source yielded nothing, so the event is dropped for
            // good.
            if (renderedBytes == 0) {
                entries.remove(event);
            } else {
                for (int i = 0; i < renderedBytes; i++) {
                    mixBuffer[shift + i] += resampleBuffer[i];
                }
            }
        }
        // restore the gain step by step and lower it when the mix would clip
        for (int i = 0; i < bytesToWrite; i++) {
            // Gain recovers once per stereo frame, on the left value.
            if (gain < 1 && i % 2 == 0) {
                gain += gainStep;
                if (gain > 1) {
                    gain = 1;
                }
            }
            float sample = mixBuffer[i] * gain;
            // A clip lowers gain so that this value lands exactly on the limit. Example: a mix of
            // 65534 at gain 1 sets gain to 0.5, so the values after it are halved and then recover
            // slowly.
            if (sample > 32767) {
                gain = 32767.0F / mixBuffer[i];
                sample = 32767.0F;
            }
            if (sample < -32768) {
                gain = -32768.0F / mixBuffer[i];
                sample = -32768.0F;
            }
            mixBuffer[i] = sample;
        }

        // The cast truncates toward zero; every value is already within range.
        for (int i = 0; i < bytesToWrite; i++) {
            pcmBuffer[i] = (short) mixBuffer[i];
        }
        byte[] bytes;

        try {
            // WAV stores samples little-endian, in the same byte order as the header fields.
            ByteBuffer bb = ByteBuffer.allocate(bytesToWrite * 2);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.asShortBuffer().put(pcmBuffer, 0, bytesToWrite);
            bytes = bb.array();
            if (format == 0) {
                outputStream.write(bytes);
            }
            // Advanced only after a successful write, so a failed portion is not counted in the
            // header length.
            writtenSamples += bytesToWrite;

        } catch (Exception ex) {
            com.belveren.drum.pad.machine.beat.utils.DebugLog.error(TAG, String.format("Exception while writing record file: %s", ex.getMessage()));
            Crashlytics.logException(ex);
        }

        // Reaching the target is the normal end of a take.
        if (targetSamples == writtenSamples) {
            finalizeFile();
        }
        DebugLog.error("drumpadX", "writeRecordPortion end");
    }

    private void finalizeFile() {
        // Nothing more is written once the file is finalized.
        cancelled = true;
        try {

            outputStream.close();
            // The same check stop makes: when it is true the file is deleted instead of kept.
            if (controller.isRecordRequested()) {
                recordFile.delete();
                return;
            }

            // Timestamp name used when the save dialog has not supplied one yet; saveRecordAs
            // renames the file later.
            if (this.recordName == null || this.recordName.isEmpty()) {
                this.recordName = Long.toString(System.currentTimeMillis());
            }

            if (this.format == 0) {

                // The header sizes left at zero in start are patched now that the length is known.
                // writtenSamples counts 16-bit values, so one second (88200 values) gives a data
                // size of 176400 bytes and a RIFF size of 176436.
                ByteBuffer b = ByteBuffer.allocate(4);
                b.order(ByteOrder.LITTLE_ENDIAN);

                // update RIFF ChunkSize bytes 4,5,6,7 from 0 to file length - 8
                b.putInt(writtenSamples * 16 / 8 + 36);
                // Rewrites the header in place without copying the audio.
                RandomAccessFile wavFile = new RandomAccessFile(recordFile, "rw");
                wavFile.seek(4);
                wavFile.write(b.array());

                // update Subchunk2Size bytes 40,41,42,43 from 0 with  NumSamples * NumChannels * BitsPerSample/8
                b.clear();
                b.putInt(writtenSamples * 16 / 8);

                wavFile.seek(40);
                wavFile.write(b.array());
                wavFile.close();
            }
            File updateFile = new File(folderPath + recordName + fileExtension());
            if (recordFile.renameTo(updateFile)) {
                recordFile = updateFile;
            }
        } catch (IOException e) {
            // Any I/O failure deletes the take; the progress dialog is still dismissed below.
            recordFile.delete();
        }
        // Set only when saving was requested before writing had finished.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Extension for the current format; the empty string for an unknown one.
     */
    private String fileExtension() {
        switch (this.format) {
            case 0:
                return ".wav";
            case 1:
                return ".mp3";
        }
        return "";
    }

    private long msToBytes(long ms) {
        // 44100 Hz, two values per frame
        double samples = (ms * 44100);
        // Rounds to whole frames, then doubles. Example: 150 ms gives 6615 frames, 13230 values; 1
        // ms gives 44 frames, 88 values.
        return Math.round(samples / 1000) * 2;
    }

    /**
     * Two bytes per 16-bit value.
     */
    private int samplesToBytes(int samples) {
        return samples * 2;
    }

    private int bytesToSamples(int bytes) {
        return bytes / 2;
    }

    /**
     * One triggered sound: its source, its start in values, playback rate, stream id, loop flag
     * and volume points; the source also serves as the cache key in readStreamChunk.
     */
    private class SoundEvent {
        private int resourceId;
        private String filePath;
        private boolean fromResource;

        private long startSample;
        /**
         * Volume points, each a map holding time, an absolute Long position in values, and vol, a
         * Float factor, in the order setVolumeAt adds them.
         */
        private ArrayList<androidx.collection.SimpleArrayMap<String, Object>> envelope = new ArrayList<androidx.collection.SimpleArrayMap<String, Object>>();
        private float rate;
        private int streamId;
        private boolean looping;

        public SoundEvent(int resourceId, int streamId, long startMillis, float rate, boolean looping) {
            this.resourceId = resourceId;
            this.fromResource = true;
            configure(streamId, startMillis, rate, looping);
        }

        public SoundEvent(String filePath, int streamId, long startMillis, float rate, boolean looping) {
            this.filePath = filePath;
            this.fromResource = false;
            configure(streamId, startMillis, rate, looping);
        }

        /**
         * The start uses the same msToBytes scale and even rounding as startOffset, so the two can
         * be subtracted directly.
         */
        private void configure(int streamId, long startMillis, float rate, boolean looping) {
            this.startSample = SoundRecorder.this.msToBytes(startMillis);
            // force to keep even
            this.startSample = this.startSample & 0x7FFFFFFFFFFFFFFEL;
            this.rate = rate;
            this.streamId = streamId;
            this.looping = looping;
        }

        void addPoint(androidx.collection.SimpleArrayMap<String, Object> point) {
            envelope.add(point);
        }

        ArrayList<androidx.collection.SimpleArrayMap<String, Object>> getEnvelope() {
            return envelope;
        }

        long getStartSample() {
            return startSample;
        }

        int getResourceId() {
            return resourceId;
        }

        String getFilePath() {
            return filePath;
        }

        public float getRate() {
            return rate;
        }

        int getStreamId() {
            return streamId;
        }

        boolean isLooping() {
            return looping;
        }
    }

    /**
     * entries is created in start, so events can only be added after start has run.
     */
    void addResourceEvent(int resourceId, int streamId, long startMillis, float rate, boolean looping) {
        this.entries.add(new SoundEvent(resourceId, streamId, startMillis, rate, looping));
    }

    void addFileEvent(String filePath, int streamId, long startMillis, float rate, boolean looping) {
        this.entries.add(new SoundEvent(filePath, streamId, startMillis, rate, looping));
    }

    /**
     * Handler bound to the Looper of the thread that created the recorder. Each message hands one
     * writer task to the executor, or retries 150 ms later while an earlier task is still busy.
     */
    Handler writeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!busy) {
                try {
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            busy = true;
                            boolean moreData;
                            do {
                                moreData = false;
                                // Still recording: write one portion, and keep looping while the
                                // writer is at least one portion behind real time.
                                if (targetSamples == -1) {
                                    int bytesToWrite = chunkSize;
                                    writePortion(bytesToWrite);
                                    long posInBytes = msToBytes(System.currentTimeMillis()) - startOffset;
                                    // Example: 1 s after start the clock is at 88200 values; with
                                    // 52920 written, 52920 + 13230 = 66150 ≤ 88200, so another
                                    // portion is written at once.
                                    moreData = writtenSamples + bytesToWrite <= posInBytes;
                                    if (!moreData) {
                                        // caught up with real time, schedule the next portion
                                        Message next = new Message();
                                        next.what = 0;
                                        writeHandler.sendMessageDelayed(next, chunkMillis);
                                    }
                                } else if (targetSamples - writtenSamples != 0) {
                                    drainPending();
                                }
                            } while (moreData);
                            busy = false;
                            // A stop that found this task still busy relies on it to finish the take.
                            if (targetSamples != -1) {
                                drainPending();
                            }
                        }
                    });
                } catch (Exception ex) {
                    DebugLog.errorWithThrowable(TAG, String.format("Can't push to executor recording thread due reason: %s", ex.getMessage()), ex);
                    Crashlytics.logException(ex);
                }
            } else {
                // retry after
                Message msg1 = new Message();
                msg1.what = 0;
                writeHandler.sendMessageDelayed(msg1, chunkMillis);
            }
        }
    };

    /**
     * Posted from writer threads and run on the Looper thread, where it shows a toast, refreshes
     * the record button and tells the engine to stop. The activity must be a PadsActivity.
     */
    Handler outOfSpaceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(activity, R.string.out_of_free_space, Toast.LENGTH_LONG).show();
            ((PadsActivity) activity).refreshRecordButton();
            controller.stopRecording();
        }
    };

    /**
     * Here startOffset is a local absolute position in values, not the recording start field.
     * Example: 500 ms becomes 44100.
     */
    void setVolumeAt(int streamId, long timeMillis, float volume) {
        long startOffset = msToBytes(timeMillis);
        for (SoundEvent event : entries) {
            // Walks events until one starts after the given time. Only the first matching event of
            // the stream gets the point.
            if (event == null || event.getStartSample() > startOffset) {
                break;
            }
            // we dont need check that sample lies in event time range
            if (event.getStreamId() == streamId) {
                androidx.collection.SimpleArrayMap<String, Object> point = new androidx.collection.SimpleArrayMap<String, Object>(2);
                point.put("time", startOffset);
                point.put("vol", volume);
                event.addPoint(point);
                break;
            }
        }
    }

    /**
     * Keys whose load is in progress, guarded by its own lock, so cacheSound never loads the same
     * sound twice at once.
     */
    HashSet<String> cachingKeys = new HashSet<>();
    /**
     * Whole source files keyed by resource id string or file path, weighed by byte length against
     * a 10 MB limit, with least recently used entries evicted first.
     */
    LruCache<String, ArrayInputStream> soundCache =
            new LruCache<String, ArrayInputStream>(
                    10485760) { // 10 MB for cache
                @Override
                protected int sizeOf(String key, ArrayInputStream value) {
                    return sizeOfEntry(key, value);
                }

                protected int sizeOfEntry(String key, ArrayInputStream value) {
                    return value.getLength();
                }
            };

    /**
     * Fills resampleBuffer with up to samplesToRead output values for an event, starting
     * alreadyReadBytes values into its source data, and returns how many are ready; zero means the
     * source had nothing left.
     */
    private int mixTrack(SoundEvent event, int alreadyReadBytes, int samplesToRead) {
        int bytesToRead = samplesToBytes(samplesToRead);
        int readBytes = 0;
        // A non-looping event reads once. A looping event keeps reading, appending at readBytes in
        // rawBuffer with the source offset moved forward, until the request is met or a read
        // yields nothing.
        do {
            if (readBytes != 0) {
                DebugLog.error("drumpadX", "will loop");
            }
            int readSamples = bytesToSamples(readBytes);
            if (readBytes != readSamples * 2) {
                DebugLog.error("drumpadX", "loadChunc readedSamples convertion gap");
            }
            int justRead = readStreamChunk(event, alreadyReadBytes + readSamples, samplesToRead - readSamples, readBytes);
            if (readBytes != 0) {
                DebugLog.error("drumpadX", "was readed bytes " + readBytes);
                DebugLog.error("drumpadX", "asked to read " + (samplesToBytes(samplesToRead) - readBytes));
                DebugLog.error("drumpadX", "readed now " + justRead);
            }
            // A source that yields nothing ends the loop.
            if (justRead <= 0) {
                break;
            }
            readBytes += justRead;
        } while (event.isLooping() && readBytes < bytesToRead);

        // resample the read data by the event's rate
        float rate = event.getRate();
        // Only the bytes actually read are decoded, so shorts.capacity() is readBytes / 2.
        ByteBuffer bb = ByteBuffer.wrap(rawBuffer, 0, readBytes);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer shorts = bb.asShortBuffer();
        for (int i = 0; i < shorts.capacity(); i++) {
            sourceBuffer[i] = 0;
        }
        shorts.get(sourceBuffer, 0, shorts.capacity());
        // A rate of 2 keeps every other frame, so
        // 1000 read values become 500. The count is made even and never exceeds what was asked.
        int resampledCount = Math.round(shorts.capacity() / rate) & ~1;
        if (resampledCount <= samplesToRead) {
            samplesToRead = resampledCount;
        }
        for (int i = 0; i < samplesToRead; i++) {
            resampleBuffer[i] = 0;
        }
        for (int i = 0; i < samplesToRead - 1; i += 2) {
            // Nearest-neighbour frame pick: output value i takes source frame floor(i * rate),
            // made even. Example: at rate 1.5, i = 4 reads source values 6 and 7.
            int sourceIndex = (int) Math.floor(i * rate) & ~1;
            resampleBuffer[i] = sourceBuffer[sourceIndex];
            resampleBuffer[i + 1] = sourceBuffer[sourceIndex + 1];
        }

        // apply the volume envelope
        ArrayList<androidx.collection.SimpleArrayMap<String, Object>> envelope = event.getEnvelope();
        // Each point's volume applies from its time until the next point's time, or to the
        // portion's end for the last point, with positions made relative to this portion through
        // alreadyReadBytes.
        for (int i = 0; i < envelope.size(); i++) {
            androidx.collection.SimpleArrayMap<String, Object> point = envelope.get(i);
            long pointTime = (Long) point.get("time") - event.getStartSample();
            long offset = alreadyReadBytes;
            int from = (int) (pointTime - offset);
            // A point before this portion still governs its beginning.
            if (from < 0) {
                from = 0;
            }
            // This point and every later one lie past this portion.
            if (from >= samplesToRead) {
                break;
            }
            long to;
            if (i == envelope.size() - 1) {
                to = samplesToRead;
            } else {
                to = (Long) envelope.get(i + 1).get("time") - event.getStartSample() - offset;
                long limit = samplesToRead;
                if (to > limit) {
                    to = limit;
                }
            }
            float pointVolume = (Float) point.get("vol");
            for (; from < to; from++) {
                resampleBuffer[from] = (short) (resampleBuffer[from] * pointVolume);
            }
        }
        return samplesToRead;
    }

    /**
     * Reads up to samplesToRead values of an event's PCM data into rawBuffer at
     * offsetInChunkBytes, starting offsetInFileSamples values into the data chunk, and returns the
     * number of bytes read. A cache hit reads from the in-memory copy; a miss opens the source
     * directly and queues a background cache load for later reads.
     */
    private int readStreamChunk(SoundEvent event, int offsetInFileSamples, int samplesToRead, int offsetInChunkBytes) {

        DebugLog.error("drumpadX", "readUnpitchedData begin");
        DebugLog.error("drumpadX", "offsetInFileSamples: " + offsetInFileSamples);
        DebugLog.error("drumpadX", "samplesToRead: " + samplesToRead);
        DebugLog.error("drumpadX", "offsetInChunkBytes: " + offsetInChunkBytes);

        InputStream input = null;

        // The same key cacheSound uses, so a loaded copy is found here.
        String key = event.fromResource ? "" + event.getResourceId() : event.filePath;

        if ((input = soundCache.get(key)) == null) {
            if (event.fromResource) {
                int resourceId = event.getResourceId();
                // Up to three attempts to open the resource; if all fail, input stays null and 0
                // is returned.
                for (int i = 0; i < 3; i++) {
                    try {
                        DebugLog.error("drumpadX", "loaded stream internal");
                        input = this.resources.openRawResource(resourceId);
                        break;
                    } catch (Exception ex) {
                        DebugLog.errorWithThrowable(TAG, "Can't load internal resource from assets", ex);
                        DebugLog.error("drumpadX", "can't load stream internal");
                        Crashlytics.logException(ex);
                    }
                }
            } else {
                try {
                    DebugLog.error("drumpadX", "loaded stream out");
                    input = new FileInputStream(event.getFilePath());
                } catch (FileNotFoundException | NullPointerException ex) {
                    DebugLog.error("drumpadX", "can't load stream out");
                    ex.printStackTrace();
                    return 0;
                }
            }
            // Queued even though this read uses the stream just opened.
            cacheSound(event);
        } else {
            DebugLog.error("drumpadX", "using memory buffer");
            ArrayInputStream byteInput = (ArrayInputStream) input;
            // Rewinds the shared copy to its start before the header is parsed.
            byteInput.reset();
        }

        if (input != null) {
            // parse the WAV header: skip the fmt chunk and read the data chunk size
            try {
                // Skips the RIFF id, RIFF size, WAVE and fmt id to reach the fmt size at byte 16.
                // Skipping the fmt body plus the data id requires the data chunk to follow fmt
                // directly; with a 16-byte fmt the data size is read at byte 40.
                input.skip(16);
                byte[] bytes = new byte[4];
                input.read(bytes, 0, 4);
                ByteBuffer b = ByteBuffer.wrap(bytes);
                b.order(ByteOrder.LITTLE_ENDIAN);
                int formatSize = b.asIntBuffer().get();
                input.skip(4 + formatSize);
                input.read(bytes, 0, 4);
                b = ByteBuffer.wrap(bytes);
                b.order(ByteOrder.LITTLE_ENDIAN);
                int dataSize = b.asIntBuffer().get();
                // Start offset in bytes, rounded to a whole stereo frame of 4 bytes.
                int skipBytes = Math.round(samplesToBytes(Math.round(offsetInFileSamples)) / 4f) * 4;
                if (skipBytes != samplesToBytes(Math.round(offsetInFileSamples)))
                    DebugLog.error("drumpadX", "skipBytes gap");
                // Looping wraps the offset into the data, e.g. 50000 bytes into 40000 bytes of
                // data starts at 10000; a non-looping event past its end returns 0, which ends it.
                if (event.looping) {
                    skipBytes = skipBytes % dataSize;
                } else {
                    if (skipBytes >= dataSize) {
                        input.close();
                        return 0;
                    }
                }
                input.skip(skipBytes);
                int bytesToReadBeforePitch = samplesToBytes(Math.round(samplesToRead));
                // Reads no more than the data left after the skip, rounded to whole frames.
                int bytesToReadBeforePitch2 = Math.round(Math.min(bytesToReadBeforePitch, dataSize - skipBytes) / 4f) * 4;
                if (bytesToReadBeforePitch2 != Math.min(samplesToBytes(Math.round(samplesToRead)), dataSize - skipBytes))
                    DebugLog.error("drumpadX", "bytesToReadBeforePitch gap");
                // Clearing first leaves silence wherever read returns fewer bytes.
                for (int i = 0; i < bytesToReadBeforePitch2; i++) {
                    rawBuffer[offsetInChunkBytes + i] = 0;
                }
                return input.read(rawBuffer, offsetInChunkBytes, bytesToReadBeforePitch2);
            } catch (Exception e) {
                DebugLog.error("drumpadX", "IOException");
                e.printStackTrace();
                Crashlytics.logException(e);
            } finally {
                // The cached copy is rewound for the next reader rather than closed; a stream
                // opened directly is closed.
                if (input instanceof ArrayInputStream) {
                    try {
                        input.reset();
                    } catch (Exception ex) {
                    }
                } else {
                    IOUtils.closeQuietly(input);
                }
            }
        }
        return 0;
    }

    /**
     * Loads the whole source into memory on the executor and stores it in soundCache. The key
     * stays in cachingKeys during the load and is released in finally, so a later miss can retry
     * after a failed load or an eviction; load failures are dropped without logging.
     */
    private void cacheSound(final SoundEvent event) {
        try {
            executor.submit(
                    new Runnable() {
                        @Override
                        public void run() {
                            String key = event.fromResource ? "" + event.getResourceId() : event.filePath;
                            InputStream input = null;
                            DebugLog.debug("drumpadX", "Try to cache sound stream for key " + key);
                            synchronized (cachingKeys) {
                                if (cachingKeys.contains(key)) {
                                    DebugLog.debug("drumpadX", "Already caching sound stream for key " + key);
                                    return;
                                }
                                cachingKeys.add(key);
                            }

                            try {
                                if (event.fromResource) {
                                    input = resources.openRawResource(event.resourceId);
                                } else {
                                    input = new FileInputStream(event.getFilePath());
                                }
                                soundCache.put(key, new ArrayInputStream(IOUtils.toByteArray(input)));
                                DebugLog.debug("drumpadX",
                                        "Loading into cache complite for sound stream for key " + key);
                                DebugLog.debug("drumpadXX", String.format(Locale.US, "Cache size is %d bytes", soundCache.size()));
                            } catch (Exception ex) {
                                // Nothing to do here
                            } finally {
                                IOUtils.closeQuietly(input);
                                synchronized (cachingKeys) {
                                    cachingKeys.remove(key);
                                }
                            }
                        }
                    });
        } catch (Exception ex) {
            // ignore
        }
    }

}
