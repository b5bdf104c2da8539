/*
 * Central audio engine for a grid of sample pads. It owns a SoundPool holding one sample per pad
 * and a list of PadState objects, and it shares that list and weak references to the pad buttons
 * with a Sequencer. Presets (SoundKit) load on a single-thread executor, which unloads the old
 * samples and then loads each pad's sample from a resource id or a file path. SoundPool load
 * callbacks map sample ids back to pads so their buttons can be recolored and enabled.
 * Retriggering or choking a pad hands its previous stream to a Handler that fades it out in steps.
 * Many getters call initEngine with 24 streams when both the pads and the pool are missing, and
 * listeners are told about preset loads, missing presets and pad changes.
 */
package com.belveren.drum.pad.machine.beat.soundengine;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseIntArray;

import com.crashlytics.android.Crashlytics;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.PadsActivity;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.preset.PresetsDataSource;
import com.belveren.drum.pad.machine.beat.ui.PadButton;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

import io.reactivex.Observable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundEngine {

    public static final String TAG = SoundEngine.class.getSimpleName();

    /**
     * Set by loadPresetInThread to the executor's worker while a load runs and cleared in its
     * finally block; startPresetLoad interrupts it and waits briefly before queuing a new load.
     */
    private Thread loadingThread;

    private SoundPool soundPool;

    /**
     * Keys are the sample ids returned by SoundPool.load and values are pad indexes; loadSample
     * writes it and onSampleLoaded reads it to find the button to enable.
     */
    private SparseIntArray streamToPad;

    private Sequencer sequencer;

    private Context context;

    /**
     * One PadState per stream slot, created by initEngine. The sequencer holds this same list, so
     * pad changes made here are visible to it.
     */
    private ArrayList<PadState> pads;
    /**
     * Indexed like pads; weak references let the buttons be collected without the engine holding
     * them alive.
     */
    private ArrayList<WeakReference<PadButton>> padButtons;
    /**
     * Streams currently fading out, each a map with "id" (SoundPool stream id) and "vol" (current
     * volume), stepped down by playbackHandler.
     */
    private ArrayList<HashMap<String, Object>> activeStreams = new ArrayList<HashMap<String, Object>>();

    /**
     * Used both as the SoundPool max stream count and as the number of pads.
     */
    private int streamCount;
    /**
     * Counts looped plays that scheduled a logcat check; checks stop being scheduled once it
     * reaches 10.
     */
    private int retryCount = 0;
    /**
     * Set when a new recorder starts and cleared by the first playPad while that recorder exists.
     */
    private boolean recordRequested;
    /**
     * Set by checkLogcatForTrackError; from then on playPad uses one-shot play even for looped
     * pads.
     */
    private boolean trackCreationFailed = false;
    /**
     * True after loadPresetById(-1); it suppresses marking the preset as opened and makes loading
     * label buttons with sample file names.
     */
    private boolean usingDefaultPreset = false;
    /**
     * Set by release and cleared by initEngine; the sample loading loop stops once it sees true.
     */
    private boolean released;
    /**
     * -1 means no pad is selected.
     */
    private int selectedPad = -1;
    /**
     * Toggled only by startPlayback and stopPlayback; resumeSequencer restarts the sequencer only
     * while it is true.
     */
    private boolean playing = false;
    /**
     * Snapshot from saveSceneState, consumed by restoreSceneState.
     */
    private JSONObject savedState;
    /**
     * Kit whose samples and per-pad settings (loop, choke group, duration, stop on release) drive
     * loading and playback.
     */
    private SoundKit currentPreset;
    /**
     * Non-null exactly while recording; play and volume events go to it.
     */
    private SoundRecorder recorder;
    /**
     * Rebuilt for each preset load with one {id, file} map per successfully loaded sample; null
     * when the load found no pads.
     */
    private ArrayList<HashMap<String, Object>> loadedSamples;
    /**
     * A single worker thread, so queued preset loads run one after another in submission order.
     */
    private ExecutorService loaderExecutor = Executors.newSingleThreadExecutor();

    /**
     * Synchronized list; add and remove take its lock so the contains check and the change happen
     * together.
     */
    private final List<SoundEngineListener> listeners = Collections.synchronizedList(new ArrayList<SoundEngineListener>());
    /**
     * A BehaviorSubject replays the most recent byte to each new subscriber.
     */
    io.reactivex.subjects.BehaviorSubject<Byte> playbackSubject = io.reactivex.subjects.BehaviorSubject.create();

    public SoundEngine() {
    }

    /**
     * Only resets the sequencer's step; the playing flag is left unchanged so resumeSequencer can
     * start it again.
     */
    public void pauseSequencer() {
        if (this.sequencer != null) {
            this.sequencer.resetStep();
        }
    }

    public void resumeSequencer() {
        if (this.playing && this.sequencer != null) {
            this.sequencer.startPlayback();
        }
    }

    /**
     * A second call while already playing does nothing; otherwise pad 0 becomes selected and the
     * sequencer switches to external sync.
     */
    public void startPlayback() {
        if (!this.playing) {
            this.playing = true;
            this.selectPad(0);
            if (this.sequencer != null) {
                this.sequencer.setExternalSync(true);
            }
        }
    }


    /**
     * Mirror of startPlayback: clears the selection with -1 and turns external sync off, only if
     * currently playing.
     */
    public void stopPlayback() {
        if (this.playing) {
            this.playing = false;
            this.selectPad(-1);
            if (this.sequencer != null) {
                this.sequencer.setExternalSync(false);
            }
        }
    }

    /**
     * Selecting the already selected pad is a no-op. Otherwise the old and new buttons are both
     * invalidated so each redraws its selection state; for example, with pad 3 selected,
     * selectPad(5) redraws 3, stores 5, redraws 5 and loads pad 5's pattern into the activity.
     */
    public void selectPad(int pad) {
        if (!this.isPadSelected(pad)) {
            if (this.selectedPad >= 0) {
                PadButton oldButton = this.getPadButton(this.selectedPad);
                if (oldButton != null) {
                    oldButton.invalidate();
                }
            }

            this.selectedPad = pad;

            if (this.selectedPad >= 0) {
                PadButton newButton = this.getPadButton(pad);
                if (newButton != null) {
                    newButton.invalidate();
                }

                // This needs a PadsActivity instance, and getCurrentStep reads the sequencer, so a
                // sequencer must exist before a pad can be selected.
                PadsActivity.getInstance().loadPadPattern(pad, this.getPadPattern(pad));
                PadsActivity.getInstance().setCurrentStep(getCurrentStep());
            }

        }
    }

    public boolean isPadSelected(int pad) {
        return selectedPad == pad;
    }

    /**
     * Returns false before initEngine or after release; otherwise index must be within the pad
     * list.
     */
    public boolean isPadSampleMissing(int index) {
        if (pads == null) {
            return false;
        } else {
            PadState pad = pads.get(index);
            return pad.isSampleMissing();
        }
    }

    /**
     * Context and stream count are stored on every call, but nothing else is rebuilt while a pool
     * exists; reloadSoundPool nulls the pool first to force a full rebuild.
     */
    public void initEngine(Context context, int numberOfStreams) {
        this.context = context;
        this.streamCount = numberOfStreams;

        if (this.soundPool != null) {
            return;
        }

        // Lollipop and later use the builder with media attributes; older versions use the
        // STREAM_MUSIC constructor with source quality 0.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
            SoundPool.Builder spb = new SoundPool.Builder();
            spb.setMaxStreams(streamCount).setAudioAttributes(attr);
            soundPool = spb.build();
        } else {
            soundPool = new SoundPool(streamCount, AudioManager.STREAM_MUSIC, 0);
        }

        // Fresh pad states, so any pattern, pitch or sample settings on old pads are lost on a
        // rebuild.
        this.pads = new ArrayList<>(streamCount);
        for (int i = 0; i < streamCount; i++) {
            this.pads.add(new PadState(i, this));
        }

        // instantiate sequencer
        this.sequencer = new Sequencer(this);
        // The sequencer receives the pads list itself rather than a copy of it.
        this.sequencer.context = this.context;
        this.sequencer.pads = this.pads;
        this.streamToPad = new SparseIntArray(streamCount);

        SoundEngine that = this;
        // SoundPool reports each finished load here, which is what re-enables a pad's button after
        // resetPadButtons disabled it.
        this.soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> that.onSampleLoaded(soundPool, sampleId, status));

        // Cleared so a loading loop started after a previous release is allowed to run.
        this.released = false;
        // Tempo persists under "BPM" in the "prefs" file, written by setBpm, with 120 when nothing
        // was saved.
        int bpm = this.context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("BPM", 120);
        this.sequencer.setTempo(bpm);
    }

    /**
     * The pad index comes from streamToPad, which loadSample fills right after SoundPool.load
     * returns; the button gets the preset's color for that pad and becomes clickable.
     */
    private void onSampleLoaded(SoundPool soundPool, int sampleId, int status) {
        if (this.streamToPad != null && this.padButtons != null) {
            int padNum = this.streamToPad.get(sampleId);
            PadButton padButton = this.padButtons.get(padNum).get();
            if (padButton != null) {
                SoundKit preset = this.getPreset();
                padButton.setPadColor(preset.getColor(padNum), true);
                padButton.setClickable(true);
            }
        }
    }

    /**
     * Rebuilds pool, pads and sequencer with the stored context and count; all samples are gone
     * afterwards and must be loaded again.
     */
    public void reloadSoundPool() {
        // release sound pool
        if (this.soundPool != null) {
            this.soundPool.release();
            this.soundPool = null;
        }
        this.initEngine(this.context, this.streamCount);
    }

    /**
     * Order matters: released is set first so a running load loop exits; samples are unloaded
     * while pads and streamToPad still exist; only then are the references cleared. Later getters
     * that lazily init rebuild with 24 streams.
     */
    public void release() {
        DebugLog.debug(TAG, "Sound released");
        this.released = true;
        // stop handler
        this.playbackHandler.removeMessages(0);
        // clear streams containers
        this.activeStreams.clear();

        // unload samples and release sound pool
        if (this.soundPool != null) {
            this.unloadAllSamples();
            this.soundPool.release();
            this.soundPool = null;
        }

        // stop tempo
        if (this.sequencer != null) {
            this.sequencer.stopTempo();
        }

        this.sequencer = null;
        this.streamToPad = null;
        this.padButtons = null;
        this.pads = null;
    }

    public boolean isSoundPoolReady() {
        return (this.soundPool != null);
    }

    public boolean hasSequencer() {
        return (this.currentPreset != null);
    }

    /**
     * Needs streamToPad, which exists only between initEngine and release.
     */
    public boolean hasStreamMappings() {
        return (this.streamToPad.size() != 0);
    }

    /**
     * Clears each pad's triggered flag and blanks its button label. Any exception, such as fewer
     * views than pads, is logged and ends the loop at that pad.
     */
    public void disablePitchModeOnPads(ArrayList<PadButton> padsViewsArray) {
        try {
            for (int j = 0; j < this.pads.size(); j++) {
                PadState pad = this.pads.get(j);
                pad.clearTriggered();
                PadButton padButton = padsViewsArray.get(j);
                padButton.setText("");
            }
        } catch (Exception error) {
            DebugLog.error(TAG, "disablePitchModeOnPads() error " + error.toString());
        }
    }

    /**
     * Each button receives this engine, and the list is stored only as weak references. If release
     * removed the sequencer, a new one is created here with whatever pads list exists at that
     * moment.
     */
    public void setPadButtons(ArrayList<PadButton> buttonsList) {
        this.padButtons = new ArrayList<WeakReference<PadButton>>(buttonsList.size());
        for (PadButton button : buttonsList) {
            button.setEngine(this);
            this.padButtons.add(new WeakReference<PadButton>(button));
        }

        if (this.sequencer == null) {
            this.sequencer = new Sequencer(this);
            this.sequencer.context = this.context;
            this.sequencer.pads = this.pads;
        }
        try {
            this.sequencer.padButtons = this.padButtons;
        } catch (Exception error) {
        }
    }

    /**
     * Steps: fade this pad's previous stream, fade the other pads in its choke group, play the
     * sample at full volume and priority 100, report the event to any recorder, and store the new
     * stream id so the next trigger or choke can fade it.
     */
    public void playPad(int padNum, boolean allowLoop) {
        if (!this.isSoundPoolReady()) {
            return;
        }

        // Retriggering fades out the pad's earlier stream instead of layering a second copy on top
        // of it.
        this.startPadStream(padNum);

        if (this.pads == null) {
            if (this.isSoundPoolReady()) {
                return;
            }

            this.initEngine(this.context, 24);
        }
        PadState pad = this.pads.get(padNum);
        if (pad == null) {
            return;
        }

        // A choke group above 0 groups pads: every other pad in the same group is faded out. Any
        // exception here, for example with no preset, cancels the play entirely.
        if (pad.getChokeGroup() > 0) {
            try {
                List<Integer> padsInChokeGroup = this.currentPreset.getChokeIndexList(pad.getChokeGroup());
                for (int i : padsInChokeGroup) {
                    if (i != padNum) {
                        this.startPadStream(i);
                    }
                }
            } catch (Exception error) {
                return;
            }
        }

        int streamId;
        float padRate = pad.getRate();
        // Looping (loop -1) is used only when the pad is selected now, marked looped, the caller
        // allows it and no track creation error has been seen.
        if (pad.isSelectedNow() && pad.isLooped() && allowLoop && !this.trackCreationFailed) {
            // Looped play (loop -1). The last argument of SoundPool.play is the playback rate;
            // SoundPool accepts rates from 0.5 to 2.0.
            streamId = this.soundPool.play(pad.getSource(), 1f, 1f, 100, -1, padRate);
            // Each looped play schedules a logcat scan, at most 10 times in the engine's lifetime.
            if (this.retryCount < 10) {
                this.retryPlayAfterDelay(padNum);
            }
        } else {
            try {
                // A failed one-shot play is logged and reported to Crashlytics, and the pad's
                // playback slot is left unchanged.
                streamId = this.soundPool.play(pad.getSource(), 1f, 1f, 100, 0, padRate);
            } catch (Exception error) {
                DebugLog.errorWithThrowable(TAG, String.format("Can't play sample, due reason: %s", error.getMessage()), error);
                Crashlytics.logException(error);
                return;
            }
        }

        // Legacy kits record the sample's resource index and newer kits record its file name; the
        // loop flag saved is the pad's loop setting combined with allowLoop.
        if (this.recorder != null) {
            this.recordRequested = false;
            if (this.currentPreset.isLegacy()) {
                this.recorder.addResourceEvent(pad.getSourceIndex(), streamId, System.currentTimeMillis(), pad.getRate(), (pad.isLooped() && allowLoop));
            } else {
                this.recorder.addFileEvent(pad.getSampleName(), streamId, System.currentTimeMillis(), pad.getRate(), (pad.isLooped() && allowLoop));
            }
        }

        pad.setPlaybackSlot(streamId);
    }

    /**
     * Despite the name, this starts a fade-out: it records the pad's current stream at volume
     * 0.8333333 and schedules the first fade tick. A pad with no stream (slot -1) is skipped, and
     * the slot is reset at the end, so a second call for the same pad does nothing.
     */
    public void startPadStream(int padNum) {
        long now = System.currentTimeMillis();
        if (this.pads == null) {
            return;
        }

        PadState pad = this.pads.get(padNum);
        int streamId = pad.getPlaybackSlot();

        if (streamId == -1) {
            return;
        }

        Bundle data = new Bundle();
        // The first tick fires after shortDuration, and later ticks reuse stepInterval, which is
        // the same value; with 20 ms, five ticks take about 100 ms.
        data.putInt("stepInterval", pad.getShortDuration());
        data.putInt("streamId", streamId);
        Message message = Message.obtain();
        message.what = 0;
        message.setData(data);
        this.playbackHandler.sendMessageDelayed(message, pad.getShortDuration());

        final HashMap dict = new HashMap(2);
        dict.put("id", streamId);
        dict.put("vol", 0.8333333f);
        this.activeStreams.add(dict);
        if (this.soundPool != null) {
            this.soundPool.setVolume(streamId, 0.8333333f, 0.8333333f);
        }
        if (this.recorder != null) {
            // The recorder logs every volume change so a recording reproduces the fade.
            this.recorder.setVolumeAt(streamId, now, 0.8333333f);
        }
        pad.resetPlaybackSlot();
    }

    /**
     * Handler bound to the looper of the thread that built the engine. Each message names one
     * stream: the handler finds its entry, schedules the next tick, and lowers the volume by
     * 0.16666667. From 0.8333333 that goes 0.667, 0.5, 0.333, 0.167 and then about zero, so
     * roughly five ticks stop the stream.
     */
    private Handler playbackHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int streamId = data.getInt("streamId", 0);
            long now = System.currentTimeMillis();
            for (int i = 0; i < activeStreams.size(); i++) {
                HashMap dict = activeStreams.get(i);
                // A null entry drops every pending tick and ends this one.
                if (dict == null) {
                    playbackHandler.removeMessages(0);
                    return;
                }
                if (!dict.containsKey("id")) {
                    activeStreams.remove(i);
                    if (!activeStreams.isEmpty()) continue;
                    playbackHandler.removeMessages(0);
                }
                int id = (Integer) dict.get("id");
                if (id == streamId) {
                    // The copy keeps the same data bundle, so the next tick targets the same
                    // stream and interval. It is queued before the volume check, so after a stream
                    // stops, one extra tick may run, find no entry and end.
                    Message next = Message.obtain();
                    next.copyFrom(msg);
                    int stepInterval = data.getInt("stepInterval", 25);
                    playbackHandler.sendMessageDelayed(next, stepInterval);
                    float vol = ((Float) dict.get("vol")).floatValue() - 0.16666667f;

                    if (vol <= 0.0f) {
                        if (soundPool != null) {
                            soundPool.stop(id);
                        }
                        activeStreams.remove(i);
                        // Pending ticks are removed only when no fading streams remain, because
                        // other streams may still need them.
                        if (activeStreams.isEmpty()) {
                            playbackHandler.removeMessages(0);
                        }
                        if (recorder != null) {
                            recorder.setVolumeAt(id, now, 0.0f);
                        }
                        return;
                    }

                    if (soundPool != null) {
                        soundPool.setVolume(id, vol, vol);
                    }
                    dict.put("vol", vol);
                    if (recorder != null) {
                        recorder.setVolumeAt(id, now, vol);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Posts the check 10 ms later on the calling thread's looper, leaving time for a failure to
     * reach the log.
     */
    private void retryPlayAfterDelay(int padNum) {
        ++this.retryCount;
        final SoundEngine that = this;
        new Handler().postDelayed(() -> that.startErrorCheck(padNum), 10);
    }

    /**
     * Reading logcat blocks, so it runs on a separate thread.
     */
    private void startErrorCheck(int padNum) {
        final SoundEngine that = this;
        new Thread(() -> that.checkLogcatForTrackError(padNum)).start();
    }

    /**
     * Dumps the log, and the first error line saying the track could not be created sets
     * trackCreationFailed and replays the pad on the main thread with allowLoop false, so it plays
     * once. The log is then cleared so later scans do not match the same line again.
     */
    private void checkLogcatForTrackError(int padNum) {
        try {
            Process process = Runtime.getRuntime().exec("logcat -d");
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.charAt(0) == 'E' && line.contains("AudioFlinger could not create track")) {
                        this.trackCreationFailed = true;
                        new Handler(Looper.getMainLooper()).post(() -> this.playPad(padNum, false));
                        break;
                    }
                }
            } finally {
                // The logcat process is destroyed even when reading fails or stops at a match.
                process.destroy();
            }
            Process clearProcess = Runtime.getRuntime().exec("logcat -c");
            clearProcess.getOutputStream().close();
            clearProcess.getInputStream().close();
            clearProcess.getErrorStream().close();
        } catch (IOException error) {
            DebugLog.errorWithThrowable(TAG, "catchLoopError exception", error);
        }
    }

    /**
     * Fades out every pad's current stream, silencing all pads, then notifies listeners.
     */
    public void playAllPads() {
        if (pads == null) return;
        for (int i = 0; i < pads.size(); i++) {
            startPadStream(i);
        }
        this.notifyPadsChanged();
    }

    /**
     * Empties the sequencer's active pads before fading everything, so the sequencer does not
     * retrigger pads during the fade.
     */
    public void resetPlayback() {
        if (this.sequencer != null) {
            this.sequencer.clearActivePads();
        }
        this.playAllPads();
        this.notifyPadsChanged();
    }

    public boolean isSequencerRunning() {
        return (this.sequencer != null && this.sequencer.isRunning());
    }

    /**
     * Saves a one-shot snapshot keyed by pad index. For each active pad it stores the step pattern
     * and the value of isPaused() under "paused".
     */
    public void saveSceneState() {
        // Any exception is logged and leaves savedState with the patterns written so far; the
        // empty "patterns" object is attached first so that key always exists.
        JSONObject patterns;
        this.savedState = new JSONObject();
        patterns = new JSONObject();
        try {
            JSONArray padPattern;
            JSONObject stepsObject;
            this.savedState.put("patterns", patterns);
            int i;
            ArrayList<Integer> activePads = this.sequencer.getActivePads();

            if (this.pads == null && !this.isSoundPoolReady()) {
                this.initEngine(this.context, 24);
            }

            if (activePads.size() > 0) {
                for (i = 0; i < activePads.size(); ++i) {
                    int padNum = activePads.get(i);
                    PadState pad = this.pads.get(padNum);

                    stepsObject = new JSONObject();
                    // The key is the pad's own index as a string; restoreSceneState parses it back
                    // with Integer.parseInt.
                    patterns.put(String.valueOf(pad.getPadIndex()), stepsObject);

                    stepsObject.put("paused", pad.isPaused());

                    // JSONArray's array constructor needs KitKat; older versions add each boolean
                    // one by one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        padPattern = new JSONArray(pad.getSteps());
                    } else {
                        padPattern = new JSONArray();
                        boolean[] patternBoolFalse = pad.getSteps();
                        for (boolean value : patternBoolFalse) {
                            padPattern.put(value);
                        }
                    }
                    stepsObject.put("pattern", padPattern);
                }
            }
        } catch (Exception error) {
            DebugLog.error(TAG, "saveSceneState() error " + error.toString());
        }
    }

    /**
     * After resetting playback, each saved pad gets a 32-step pattern copied from the snapshot, is
     * marked pressed if any step is on, and has its paused state flipped when the snapshot says
     * paused. The snapshot is then cleared, even when nothing was restored.
     */
    public void restoreSceneState() {
        this.resetPlayback();

        if (this.savedState != null) {
            if (this.pads == null && !this.isSoundPoolReady()) {
                this.initEngine(this.context, 24);
            }

            JSONObject patterns = this.savedState.optJSONObject("patterns");

            JSONArray patternKeys = patterns.names();
            if (patternKeys != null) {
                try {
                    for (int i = 0; i < patternKeys.length(); ++i) {
                        String key = patternKeys.getString(i);
                        JSONObject sequence = patterns.getJSONObject(key);
                        int padNum = Integer.parseInt(key);
                        PadState pad = this.pads.get(padNum);

                        // Steps beyond the saved array's length stay false.
                        boolean[] steps = new boolean[32];

                        JSONArray stepsArray = sequence.getJSONArray("pattern");
                        for (int j = 0; j < stepsArray.length(); ++j) {
                            steps[j] = stepsArray.optBoolean(j);
                        }
                        pad.setSteps(steps);
                        pad.setPressed(!pad.isStepsEmpty());

                        if (sequence.optBoolean("paused")) {
                            // togglePaused flips the pad's current state instead of assigning it,
                            // so the result depends on that state before the restore.
                            pad.togglePaused();
                        }
                    }
                } catch (JSONException error) {
                    error.printStackTrace();
                }
            }
        }
        this.clearSavedState();
    }

    public void clearSavedState() {
        this.savedState = null;
    }

    public boolean isDefaultPreset() {
        return this.usingDefaultPreset;
    }

    /**
     * Writes the current kit's JSON to the app-private file "dev_preset.pr", replacing any earlier
     * copy; currentPreset must be set, and write errors are only printed.
     */
    public void savePresetToFile(Context context) {
        try {
            JSONObject params = this.currentPreset.toJson(false);
            FileOutputStream out = context.openFileOutput("dev_preset.pr", Context.MODE_PRIVATE);
            out.write(params.toString().getBytes());
            out.close();
        } catch (JSONException | IOException error) {
            error.printStackTrace();
        }
    }

    public boolean isRecording() {
        return (this.recorder != null);
    }

    /**
     * When no recorder exists, it checks permission, mounted storage and free space, then starts
     * one and returns SUCCESS. When a recorder exists, the call stops recording instead: pads are
     * refreshed and faded, buttons redraw, the recorder stops and ALREADY_RECORDING is returned.
     * The permission and storage checks run first in both cases.
     */
    public int startRecording(Activity activity) {
        // without permission to write to external storage nothing can be recorded
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return REQUEST_PERMISSION;
        }

        // if external storage is not mounted, we can't record anything
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return STORAGE_NOT_MOUNTED;
        }

        if (this.recorder == null) {
            this.recordRequested = true;
            // we won't record anything if there is less than 30 seconds of free storage space left
            float freeSpace = (float) Environment.getExternalStorageDirectory().getFreeSpace();
            float sampleRate = 44100;
            int bytesPerSample = 2;
            int numChannels = 2;
            // 16-bit stereo at 44100 Hz uses 176400 bytes per second; 5292000 free bytes gives
            // exactly 30 seconds and is accepted, and anything less returns FREE_SPACE.
            float seconds = (freeSpace / sampleRate / bytesPerSample / numChannels);
            if (seconds < 30) {
                return FREE_SPACE;
            }

            this.recorder = new SoundRecorder(activity, this);
            // A recorder that fails to start is discarded so isRecording stays false.
            if (!this.recorder.start(System.currentTimeMillis())) {
                this.recorder = null;
                return RECORDER_ERROR;
            }
            return SUCCESS;
        }

        this.pauseSequencerAndNotify();
        this.playAllPads();
        if (padButtons != null) {
            for (WeakReference<PadButton> weakRef : padButtons) {
                PadButton padButton = weakRef.get();
                if(padButton != null) {
                    padButton.invalidate();
                }
            }
        }

        this.stopRecording();

        return ALREADY_RECORDING;
    }

    /**
     * Requires an active recorder; it is stopped before the reference is dropped.
     */
    public void stopRecording() {
        this.recorder.stop();
        this.recorder = null;
    }

    /**
     * The guard checks only the pool, yet the step is written through the sequencer.
     */
    public void setPadStep(int padNum, int step, boolean value) {
        if (!this.isSoundPoolReady()) {
            return;
        }

        this.sequencer.setPadStep(padNum, step, value);
        this.notifyPadsChanged();
    }

    private int presetSampleId(int padNum) {
        return this.currentPreset.getLegacyIndex(padNum);
    }

    private String presetSamplePath(int padNum) {
        return this.currentPreset.getFileName(padNum);
    }

    // results of startRecording()
    public final static int SUCCESS = 0;
    public final static int ALREADY_RECORDING = 1;
    public final static int REQUEST_PERMISSION = 2;
    public final static int STORAGE_NOT_MOUNTED = 3;
    public final static int FREE_SPACE = 4;
    public final static int RECORDER_ERROR = 5;

    /**
     * Drops the recorder reference without calling stop on it.
     */
    void clearRecorder() {
        this.recorder = null;
    }

    public void pauseSequencerAndNotify() {
        if (this.sequencer != null) {
            this.sequencer.refreshPads();
        }

        this.notifyPadsChanged();
    }

    /**
     * @return true if playing
     */
    public boolean isPadPlaying(int padNum) {
        // Reads the pad's pressed flag, which restoreSceneState and setPadPattern set from the
        // step pattern.
        if (this.pads != null) {
            PadState pad = this.pads.get(padNum);
            return pad.isPressed();
        }
        return false;
    }

    /**
     * Requires a sequencer; the pad joins its active pads and listeners are told.
     */
    public void togglePad(int padId) {
        this.sequencer.addActivePad(padId);
        this.notifyPadsChanged();
    }

    void clearPad(int padId) {
        this.sequencer.removeActivePad(padId);
        this.notifyPadsChanged();
    }

    public void setSequencerPattern(int padId) {
        if (this.sequencer != null) {
            this.sequencer.removePad(padId);
        }
        this.notifyPadsChanged();
    }

    /**
     * Null when no buttons were given or the view has been collected; index must be in range.
     */
    PadButton getPadButton(int index) {
        if (this.padButtons == null) {
            return null;
        }

        WeakReference<PadButton> buttonRef = this.padButtons.get(index);
        return buttonRef.get();
    }

    public String getPresetId() {
        if (this.currentPreset != null) {
            return this.currentPreset.getId();
        }
        return null;
    }

    boolean isRecordRequested() {
        return this.recordRequested;
    }

    /**
     * Applies the tempo to the sequencer, saves it under "BPM" in "prefs" for initEngine to read,
     * and stores it on the current kit; apply writes in the background, and context must be set.
     */
    public void setBpm(int bpm) {
        if (sequencer != null) {
            this.sequencer.setTempo(bpm);
        }
        SharedPreferences preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("BPM", bpm);
        editor.apply();

        if (currentPreset != null) {
            this.currentPreset.setTempo(bpm);
        }
    }

    public SoundKit getPreset() {
        return this.currentPreset;
    }

    public boolean isPadTriggered(int padNum) {
        if (this.pads == null) {
            return false;
        }
        return this.pads.get(padNum).isTriggered();
    }

    /**
     * Pitch runs from -5 to 10 and wraps: 3 becomes 4, and 10 becomes 11, which wraps to -5.
     */
    public void cyclePadPitch(int padNum) {
        if (this.pads == null) {
            if (this.isSoundPoolReady()) {
                return;
            }

            this.initEngine(this.context, 24);
        }
        PadState padState = pads.get(padNum);
        // cycle the pitch value from -5 up to 10
        short _pitch = (short) (padState.getPitch() + 1);
        if (_pitch > 10) {
            _pitch = -5;
        }
        padState.setPitch(_pitch);
    }

    public short getPadPitch(int padNum) {
        if (this.pads == null && !this.isSoundPoolReady()) {
            this.initEngine(this.context, 24);
        }

        // Pool and pads are built together by initEngine and cleared together by release, so the
        // lazy rebuild covers the not-yet-initialized and released states.
        return this.pads.get(padNum).getPitch();
    }

    public int getPadChokeGroup(int padNum) {
        if (this.pads == null && !this.isSoundPoolReady()) {
            this.initEngine(this.context, 24);
        }

        return this.pads.get(padNum).getChokeGroup();
    }

    /**
     * Reads the pad's selected flag, which loadSamplesForPreset sets from the kit's
     * stop-on-release setting.
     */
    public boolean isPadStopOnRelease(int padNum) {
        if (this.pads == null) {
            return false;
        } else {
            return pads.get(padNum).isSelected();
        }
    }

    public boolean isPadLoop(int index) {
        if (this.pads == null && !this.isSoundPoolReady()) {
            this.initEngine(this.context, 24);
        }

        return pads.get(index).isLooped();
    }

    /**
     * The activity reloads the pad's pattern so its display follows the new paused state.
     */
    public void togglePadPaused(int index) {
        if (this.pads == null && !this.isSoundPoolReady()) {
            this.initEngine(this.context, 24);
        }
        PadState padState = this.pads.get(index);
        padState.togglePaused();

        PadsActivity.getInstance().loadPadPattern(index, this.getPadPattern(index));
        this.notifyPadsChanged();
    }

    public boolean isPadPaused(int index) {
        if (this.pads == null && !this.isSoundPoolReady()) {
            this.initEngine(this.context, 24);
        }

        PadState padState = this.pads.get(index);
        return padState.isPaused();
    }

    /**
     * Unlike togglePadPaused, this changes the state without notifying listeners or the activity.
     */
    public void setPadPaused(int index, boolean paused) {
        if (this.pads == null && !this.isSoundPoolReady()) {
            this.initEngine(this.context, 24);
        }

        PadState padState = this.pads.get(index);

        if (paused) {
            padState.pause();
        } else {
            padState.unpause();
        }
    }

    public boolean[] getPadPattern(int index) {
        if (this.pads == null && !this.isSoundPoolReady()) {
            this.initEngine(this.context, 24);
        }

        PadState padState = this.pads.get(index);

        return padState.getSteps();
    }

    public void setPadPattern(int index, boolean[] pattern) {
        if (this.pads == null && !this.isSoundPoolReady()) {
            this.initEngine(this.context, 24);
        }

        try {
            // An all-false pattern is ignored and the pad keeps its previous steps. Any other
            // pattern also marks the pad pressed and paused.
            if (allFalse(pattern)) {
                return;
            }

            PadState padState = this.pads.get(index);
            padState.setSteps(pattern);
            padState.setPressed(true);
            padState.pause();

            this.notifyPadsChanged();

        } catch (Exception error) {

        }
    }

    /**
     * An empty array counts as all false and returns true.
     */
    public static boolean allFalse(boolean... array) {
        for (boolean b : array) {
            if (b) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires a sequencer; callers such as selectPad depend on it being present.
     */
    public byte getCurrentStep() {
        return this.sequencer.getCurrentStep();
    }

    /**
     * Loads the preset for all pads by delegating to loadPresetById with no pad filter.
     */
    public void selectPresetById(android.app.Activity activity, int presetId) {
        PresetsDataSource presetsDataSource = getPresets();
        presetsDataSource.getPreset(presetId);
        this.loadPresetById(activity, presetId);
    }

    /**
     * Each pad's source is unloaded from the pool before the sample-to-pad mapping is cleared;
     * this needs pads and streamToPad to exist.
     */
    public void unloadAllSamples() {
        if (!this.isSoundPoolReady()) {
            return;
        }

        for (int i = 0; i < this.pads.size(); ++i) {
            this.unloadSample(i);
        }
        this.streamToPad.clear();
    }

    public void unloadSample(int padNum) {
        try {
            this.soundPool.unload(this.pads.get(padNum).getSource());
        } catch (Exception error) {
            DebugLog.error(TAG, String.format("Can't unload pad due reson: %s", error.toString()));
        }
    }

    /**
     * Returns 0 on success, 1 when the engine is not ready or padNum is too large, and 2 when
     * SoundPool cannot load the source. An Integer is loaded as a resource id and a CharSequence
     * as a file path. When the pool is missing it is built here, but 1 is still returned.
     */
    public int loadSample(Context context, int padNum, Object samplePath) {
        DebugLog.debug(TAG, String.format("Loading sample with padNum=%s and path=%s", padNum, samplePath));
        if (!this.isSoundPoolReady() || this.soundPool == null || this.pads == null || this.streamToPad == null || padNum >= this.pads.size()) {
            DebugLog.error(TAG, String.format("Engine not initialized, can't load sample with padNum=%s and path=%s", padNum, samplePath));
            if (!this.isSoundPoolReady()) {
                this.initEngine(context, 24);
            }

            return 1;
        }

        PadState pad = this.pads.get(padNum);

        int sampleId;
        try {
            if (samplePath instanceof Integer) {
                int resourceId = (Integer) samplePath;
                sampleId = this.soundPool.load(context, resourceId, 1);
                pad.setSource(sampleId, resourceId);
            } else if (samplePath instanceof CharSequence) {
                String path = samplePath.toString();
                sampleId = this.soundPool.load(path, 1);
                pad.setSourceName(sampleId, path);
            } else {
                throw new IllegalArgumentException("samplePath can be int or String");
            }
        } catch (Exception error) {
            DebugLog.errorWithThrowable(TAG, String.format("Can't open source file for sample with padNum=%s and path=%s, due: %s", padNum, samplePath, error.getMessage()), error);
            // An IllegalArgumentException, including the one for an unsupported path type,
            // propagates to the caller; every other failure becomes result 2.
            if (error instanceof IllegalArgumentException) {
                throw error;
            }
            return 2;
        }

        // Lets onSampleLoaded find this pad when SoundPool reports the load finished.
        this.streamToPad.put(sampleId, padNum);

        HashMap<String, Object> dict = new HashMap<>(2);
        dict.put("id", sampleId);
        dict.put("file", samplePath);

        // loadedSamples exists only during a preset load, so single loads made outside one are not
        // listed.
        if (this.loadedSamples != null) {
            this.loadedSamples.add(dict);
        }
        DebugLog.debug(TAG, String.format("Successfully load sample with padNum=%s and path=%s into sound engine", padNum, samplePath));
        return 0;
    }

    /**
     * Buttons show the inactive background and ignore taps until onSampleLoaded enables each pad
     * again. It walks pads.size() buttons, so the button list must be at least that long.
     */
    public void resetPadButtons() {
        if (this.padButtons == null) {
            return;
        }

        for (int i = 0; i < this.pads.size(); ++i) {
            PadButton button = this.padButtons.get(i).get();

            // reset pad buttons to initial state
            if (button != null) {
                button.setBackgroundResource(R.drawable.pad_inactive);
                button.setClickable(false);
            }
        }
    }

    private PresetsDataSource getPresets() {
        DrumPadMachineApplication app = DrumPadMachineApplication.getInstance();
        return app.getPresets();
    }

    /**
     * Used only for log messages; null or a JSON failure yields an empty string.
     */
    private String presetToString(SoundKit presetEngine) {
        if (presetEngine == null) {
            DebugLog.error(TAG, "Argument for presetToString is null");
            return "";
        }

        String result = "";
        try {
            JSONObject object = presetEngine.toJson(true);
            result = object.toString();
        } catch (JSONException e) {
            DebugLog.errorWithThrowable(TAG, String.format("Can't generate JSON from object due reason: %s", e.getMessage()), e);
        }
        return result;
    }

    /**
     * Reloads the current kit for every pad.
     */
    public void reloadPreset(Activity activity) {
        this.startPresetLoad(activity, null);
    }

    /**
     * Requires currentPreset. A full load (pads null) selects the preset and, outside default
     * mode, marks it opened. It then interrupts any running loader and waits up to 400 ms,
     * disables all buttons, applies the kit's tempo and queues the sample load. The executor has
     * one thread, so the new load waits for the old one to end.
     */
    public void startPresetLoad(final Activity activity, final List<Integer> pads) {
        int presetId = 0;
        try {
            // A non-numeric id leaves presetId at 0 and is logged.
            presetId = Integer.parseInt(this.currentPreset.getId());
        } catch (NumberFormatException error) {
            DebugLog.error(TAG, String.format("Can't parse id for preset: %s", this.currentPreset == null ? "null" : presetToString(this.currentPreset)));
        }
        if (pads == null) {
            getPresets().selectPreset(presetId);
        }
        if (!usingDefaultPreset && pads == null) {
            PresetsDataSource presets = this.getPresets();
            presets.markPresetOpened(presetId);
        }

        if (!this.currentPreset.getId().equals("-1")) {
            this.resetPadButtons();
        }

        Thread loadingThread = this.loadingThread;
        if (loadingThread != null) {
            try {
                DebugLog.debug(TAG, "Looks loading thread working, try to stop it");
                // The interrupt makes the loader's sleep throw or its Thread.interrupted check
                // return true, so it stops at the next pad.
                loadingThread.interrupt();
                loadingThread.join(400);
            } catch (InterruptedException error) {
                DebugLog.error(TAG, "Interrupt while stopping loading thread");
            }
        }
        DebugLog.debug(TAG, "Reset pad buttons");
        this.resetPadButtons();

        this.setBpm(this.currentPreset.getTempo());

        final SoundEngine that = this;
        this.loaderExecutor.execute(() -> that.loadPresetInThread(activity, pads));
    }

    /**
     * The 300 ms pause comes before unloading; an interrupt during it is caught and logged, and
     * the finally block always clears loadingThread.
     */
    private void loadPresetInThread(final Activity activity, final List list) {
        try {
            SoundEngine.this.loadingThread = Thread.currentThread();
            String threadName = Thread.currentThread().getName();
            DebugLog.debug(TAG, "Started new loading thread");
            DebugLog.debug(TAG, String.format("Loading thread name is '%s'", threadName));
            Thread.sleep(300);
            DebugLog.debug(TAG, String.format("Unload samples in thread '%s'", threadName));
            SoundEngine.this.unloadAllSamples();
            DebugLog.debug(TAG, String.format("Trying to load new samples in thread '%s'", threadName));
            SoundEngine.this.loadSamplesForPreset(activity, list);
        } catch (Exception exception) {
            exception.printStackTrace();
            DebugLog.error(TAG, String.format("Exception while loading samples, reason: %s", exception.getMessage()));
        } finally {
            SoundEngine.this.loadingThread = null;
        }
    }

    /**
     * Processes pads in order, sleeping 15 ms between pads so an interrupt or release stops the
     * load quickly. With a pad list, only those indexes are loaded. Each pad takes the kit's
     * settings, resets pitch to 0 and loads its sample. Listeners hear onPresetLoaded only if
     * every pad succeeded.
     */
    private void loadSamplesForPreset(final Activity activity, final List<Integer> pads) {
        String threadName = null;
        this.loadedSamples = new ArrayList<>(24);
        if (this.pads == null) {
            this.loadedSamples = null;
            return;
        }

        threadName = Thread.currentThread().getName();
        final Set<Integer> filterSet = new HashSet<>();
        if (pads != null) {
            filterSet.addAll(pads);
        }

        for (int i = 0; i < this.pads.size(); ++i) {
            try {
                // Defensive need to stop loading on this case
                Thread.sleep(15);
            } catch (InterruptedException exception) {
                exception.printStackTrace();
                DebugLog.debug(TAG, String.format("Thread '%s' was interrupted, stop working", threadName));
                return;
            }

            if (released || Thread.interrupted()) {
                DebugLog.debug(TAG, String.format("Thread '%s' was interrupted, stop working", threadName));
                return;
            }

            // An empty list in pads skips every index, while a null list loads them all.
            if (pads != null && !filterSet.contains(i)) {
                continue;
            }

            PadState pad = this.pads.get(i);

            pad.setSelected(this.currentPreset.isStopOnRelease(i));
            pad.setLooped(this.currentPreset.isLooped(i));

            pad.setPitch((short)0);
            pad.setChokeGroup(this.currentPreset.getChokeGroup(i));
            pad.setDuration(this.currentPreset.getDuration(i));

            // Return value from "load command": 0 - Success, 1 - Engine not initialized, 2 - Can't open file.
            String samplePath = null;
            int loadResult = 0;
            if (currentPreset.isLegacy()) {
                int sampleId = this.presetSampleId(i);
                // For legacy kits, samplePath is only the id as text, kept for log messages.
                samplePath = "" + sampleId;
                loadResult = this.loadSample(this.context, i, sampleId);
            } else {
                samplePath = this.presetSamplePath(i);
                loadResult = this.loadSample(this.context, i, samplePath);
                // In default mode each button shows the sample's file name, set on the UI thread
                // through post.
                if (this.usingDefaultPreset && samplePath != null) {
                    final File sample = new File(samplePath);
                    final PadButton padButton = this.padButtons.get(i).get();
                    if (padButton != null) {
                        padButton.post(() -> SoundEngine.setPadSampleName(padButton, sample));
                    }
                }
            }

            if (loadResult == 0) {
                DebugLog.debug(TAG, String.format("All samples for preset with id=%s loaded succesfuly", this.currentPreset.getId()));
            } else if (loadResult == 1) {
                // Failed with engine error, stop loading.
                DebugLog.error(TAG, "Can't load samples for preset, sound engine not initialized correctly");
                return;
            } else if (loadResult == 2) {
                // Failed to load sample, fall back and prompt to redownload the preset.
                DebugLog.error(TAG, String.format("Can't load sample=[%s] for preset with id=%s", samplePath, this.currentPreset.getId()));
                DebugLog.debug(TAG, "Set default preset as current");
                // The id is captured before currentPreset switches to the built-in kit, so the
                // prompt names the preset that failed.
                final String presetId = this.currentPreset.getId();
                // Try to fallback to default preset
                this.currentPreset = this.getPresets().getBuiltInKit();
                // Prompt user to redownload preset.
                final SoundEngine that = this;
                activity.runOnUiThread(() -> that.promptRedownload(presetId, activity));
                // Can't recover, stop loading.
                return;
            }
        }
        notifyPresetLoaded();
    }

    private static void setPadSampleName(PadButton padButton, File sample) {
        padButton.setSampleName(sample.getName());
    }

    /**
     * Listeners get -1 rather than the failed id, then reloadPreset loads the current kit, which
     * is now the built-in one.
     */
    private void promptRedownload(String presetId, Activity activity) {
        DebugLog.debug(TAG, String.format("Prompt user to redownload preset with id=%s", presetId));
        notifyPresetMissing(-1);
        reloadPreset(activity);
    }

    public void loadPresetById(Activity activity, int presetId) {
        this.loadPresetById(activity, presetId, null);
    }

    /**
     * Resets playback first. presetId -1 selects default mode: every pad is marked sample-missing
     * and the dev preset's kit becomes current, so pads must already exist. For other ids, the
     * preset's own kit is used when the preset is downloaded. Otherwise listeners get
     * onPresetMissing and the built-in kit is loaded.
     */
    public void loadPresetById(Activity activity, int presetId, List<Integer> pads) {
        this.resetPlayback();

        if (presetId != -1) {
            this.usingDefaultPreset = false;
            // Only a full load changes the selected preset; a partial reload keeps the current
            // selection.
            if (pads == null) {
                PresetsDataSource presets = this.getPresets();
                presets.selectPreset(presetId);
            }
            if (getPresets().isPresetDownloaded(presetId)) {
                this.currentPreset = getPresets().getPresetKit(presetId);
            } else {
                // Load default configuration and notify user.
                this.notifyPresetMissing(presetId);
                this.currentPreset = getPresets().getBuiltInKit();
            }
        } else {
            this.usingDefaultPreset = true;
            for (PadState pad : this.pads) {
                pad.setSampleMissing(true);
            }
            this.currentPreset = getPresets().getDevPresetKit();
        }

        this.startPresetLoad(activity, pads);
    }

    /**
     * Each listener's exception is logged, so the other listeners still receive the call.
     */
    protected void notifyPresetMissing(int presetId) {
        for (SoundEngineListener listener : listeners) {
            try {
                listener.onPresetMissing(presetId);
            } catch (Exception error) {
                DebugLog.error(TAG, String.format("Can't notify listener due reson: %s", error.getMessage()));
            }
        }
    }

    public void addListener(SoundEngineListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(SoundEngineListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Listeners are copied under the lock and called outside it, so a callback may add or remove
     * listeners. This runs on the loader thread, so callbacks arrive there, not on the UI thread.
     */
    private void notifyPresetLoaded() {
        List<SoundEngineListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners);
        }
        for (SoundEngineListener listener : snapshot) {
            try {
                listener.onPresetLoaded();
            } catch (Exception error) {
                DebugLog.error(TAG, String.format("Can't notify listener due reson: %s", error.getMessage()));
            }
        }
    }

    /**
     * Each listener's exception is logged, so the other listeners are still notified.
     */
    private void notifyPadsChanged() {
        for (SoundEngineListener listener : listeners) {
            try {
                listener.onPadsChanged();
            } catch (Exception error) {
                DebugLog.error(TAG, String.format("Can't notify listener due reson: %s", error.getMessage()));
            }
        }
    }

    /**
     * Subscribers receive the value on the calling thread, and new subscribers get the latest
     * value at once.
     */
    void emitByte(byte value) {
        this.playbackSubject.onNext(value);
    }

    public io.reactivex.Observable<Byte> getPlaybackObservable() {
        return this.playbackSubject;
    }

    /**
     * Callbacks may arrive on the loader thread (onPresetLoaded) as well as on the thread that
     * changed the pads.
     */
    public interface SoundEngineListener {

        void onPresetMissing(int presetId);

        void onPresetLoaded();

        void onPadsChanged();

    }

}
