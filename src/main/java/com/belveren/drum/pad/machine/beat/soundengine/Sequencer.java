/*
 * Runs the step sequencer: a dedicated tempo thread with its own Looper ticks through 32 steps,
 * plays each active, unpaused pad whose pattern has the current step set, and reports the step to
 * the SoundEngine through emitByte. The thread starts when a pad joins the active list and stops
 * once the list empties, unless external sync keeps it running. setPadStep maintains the per-step
 * choke lists that triggerPad consults. The active list is shared with the tempo thread and
 * guarded by locking on the list itself.
 */
package com.belveren.drum.pad.machine.beat.soundengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.belveren.drum.pad.machine.beat.ui.PadButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class Sequencer {

    private final SoundEngine stepListener;
    /**
     * Milliseconds between ticks, set by setTempo; static, so one value is shared by every
     * Sequencer.
     */
    private static int stepIntervalMs;
    /**
     * One entry per step, each mapping a choke group number to the pads that have that step
     * enabled, in the order they were added.
     */
    private static ArrayList<SparseArray<ArrayList<Integer>>> chokeLookup = new ArrayList<>(32);
    public ArrayList<WeakReference<PadButton>> padButtons;
    public Context context;
    public ArrayList<PadState> pads;
    private Handler tempoHandler;
    private Thread tempoThread;
    /**
     * The step the next tick plays, 0 to 31; static and written by the tempo thread,
     * startTempoThread and resetStep.
     */
    private static byte currentStep;
    private ArrayList<Integer> activePads;
    /**
     * When true, the tempo thread keeps running even with no active pads.
     */
    private boolean externalSync;

    public Sequencer(SoundEngine listener) {
        this.externalSync = false;
        this.stepListener = listener;
        this.activePads = new ArrayList<>();

        for (int index = 0; index < 32; ++index) {
            chokeLookup.add(new SparseArray(0));
        }

    }

    /**
     * Plays the pad unless a choke rule silences it: walking this step's list for the group from
     * its newest entry back, meeting any other unpaused pad before this one returns early. With
     * list [3, 5] and pad 5 unpaused, pad 3 stays silent while pad 5 plays.
     */
    private void triggerPad(int padIndex) {
        int chokeGroup = this.pads.get(padIndex).getChokeGroup();
        if (chokeGroup > 0) {
            SparseArray<ArrayList<Integer>> chokeGroups = chokeLookup.get(currentStep);
            ArrayList<Integer> chokeList = chokeGroups.get(chokeGroup);
            if (chokeList != null) {
                for (int listIndex = chokeList.size() - 1; listIndex >= 0; --listIndex) {
                    int otherPad = chokeList.get(listIndex);
                    if (otherPad == padIndex) {
                        break;
                    }

                    if (!this.pads.get(otherPad).isPaused()) {
                        return;
                    }
                }
            }
        }

        this.stepListener.playPad(padIndex, false);
        PadButton button = this.getPadButton(padIndex);
        if (button != null) {
            button.postTransition(200);
        }

    }

    public void setPadStep(int padIndex, int stepIndex, boolean value) {
        PadState pad = this.getPad(padIndex);
        PadButton button = this.getPadButton(padIndex);
        // The step is written first, so the isStepsEmpty check below already counts the step being
        // cleared.
        pad.setStep(stepIndex, value);
        if (value) {
            // Enabling a step on an unpressed pad presses it, which PadState forwards to the
            // engine's togglePad.
            if (!pad.isPressed()) {
                pad.setPressed(true);
                if (button != null) {
                    button.invalidate();
                }
            }

            if (pad.getChokeGroup() > 0) {
                SparseArray<ArrayList<Integer>> chokeGroups = chokeLookup.get(stepIndex);
                ArrayList<Integer> chokeList = chokeGroups.get(pad.getChokeGroup());
                if (chokeList == null) {
                    chokeList = new ArrayList<>(1);
                    chokeGroups.put(pad.getChokeGroup(), chokeList);
                }

                // The pad is appended without a duplicate check; the removal paths use removeAll
                // with a singleton so every occurrence is dropped.
                chokeList.add(padIndex);
            }
        } else {
            // When the pad's last step is cleared it is released and unpaused.
            if (pad.isStepsEmpty()) {
                pad.setPressed(false);
                pad.unpause();
                if (button != null) {
                    button.invalidate();
                }
            }

            if (pad.getChokeGroup() > 0) {
                SparseArray<ArrayList<Integer>> chokeGroups = chokeLookup.get(stepIndex);
                if (chokeGroups.indexOfKey(pad.getChokeGroup()) >= 0) {
                    try {
                        chokeGroups.get(pad.getChokeGroup()).removeAll(Collections.singleton(padIndex));
                    } catch (Exception ignored) {
                    }
                }
            }
        }

    }

    public void addActivePad(int padIndex) {
        if (this.activePads != null) {
            // Locked on the list because the tempo thread iterates it on every tick.
            synchronized (this.activePads) {
                this.activePads.add(padIndex);
            }
            // Called on every addition; it only creates a thread when none is running, and only
            // then resets the step to 0.
            this.startPlayback();
        }
    }

    void removeActivePad(int padIndex) {
        if (this.activePads != null) {
            boolean removed;
            synchronized (this.activePads) {
                // Integer.valueOf makes this remove the pad number as an element rather than the
                // entry at that position.
                removed = this.activePads.remove(Integer.valueOf(padIndex));
            }
            if (removed && !this.externalSync) {
                this.stopIfUnused(false);
            }
        }
    }

    public void clearActivePads() {
        if (this.activePads != null) {
            ArrayList activePadsCopy;
            synchronized (this.activePads) {
                // The list is copied and emptied under the lock, then the pads are reset outside
                // it, so the tempo thread is not held up while PadState calls back into the
                // engine.
                activePadsCopy = (ArrayList) this.activePads.clone();
                this.activePads.clear();
            }

            for (int index = 0; index < activePadsCopy.size(); ++index) {
                int padIndex = (Integer) activePadsCopy.get(index);
                PadState pad = this.getPad(padIndex);
                pad.clearSteps();
                pad.setPressed(false);
                pad.unpause();
                PadButton button = this.getPadButton(padIndex);
                if (button != null) {
                    button.invalidate();
                }
            }

            this.stopIfUnused(false);
        }
    }

    public void refreshPads() {
        // Pauses every active pad that is not already paused; pads that are paused stay paused.
        for (int index = 0; index < this.activePads.size(); ++index) {
            PadState pad = this.getPad(this.activePads.get(index));
            if (!pad.isPaused()) {
                pad.togglePaused();
            }
        }

    }

    public void removePad(int padIndex) {
        // Works on a copy and stops at the first match; that pad is released and unpaused, and its
        // entries are purged from its choke group's list on every step.
        ArrayList activePadsCopy = (ArrayList) this.activePads.clone();

        for (int index = 0; index < activePadsCopy.size(); ++index) {
            int activePad = (Integer) activePadsCopy.get(index);
            if (activePad == padIndex) {
                PadState pad = this.getPad(activePad);
                pad.setPressed(false);
                pad.unpause();
                PadButton button = this.getPadButton(padIndex);
                if (button != null) {
                    button.invalidate();
                }

                if (pad.getChokeGroup() > 0) {
                    for (int step = 0; step < chokeLookup.size(); ++step) {
                        SparseArray<ArrayList<Integer>> chokeGroups = chokeLookup.get(step);
                        if (chokeGroups.indexOfKey(pad.getChokeGroup()) >= 0) {
                            try {
                                chokeGroups.get(pad.getChokeGroup()).removeAll(Collections.singleton(padIndex));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                break;
            }
        }

    }

    public void stopTempo() {
        this.stopIfUnused(true);
    }

    /**
     * Synchronized with stopTempoThread and isRunning so only one tempo thread is tracked at a
     * time.
     */
    private synchronized void startTempoThread() {
        if (this.tempoThread == null) {
            currentStep = 0;

            this.tempoThread = new Thread(() -> {
                this.runTempoLoop();
            });
            this.tempoThread.setName("dpm-tempo-thread");
            this.tempoThread.setPriority(Thread.MAX_PRIORITY);
            this.tempoThread.start();
        }

    }

    private void runTempoLoop() {
        // Runs on the tempo thread with its own looper.
        Looper.prepare();
        // The no-argument Handler binds to the Looper prepared on this thread, so Looper.prepare
        // must come first.
        this.tempoHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // stopTempoThread interrupts this thread; the next tick sees the flag and quits
                // the looper, which lets Looper.loop return so join can finish.
                if (this.getLooper().getThread().isInterrupted()) {
                    Sequencer.this.tempoHandler.getLooper().quit();
                    Sequencer.this.tempoHandler = null;
                } else {
                    // The next tick is queued before this one's work runs, so processing time does
                    // not add to the step interval.
                    this.sendEmptyMessageDelayed(0, Sequencer.stepIntervalMs);

                    synchronized (Sequencer.this.activePads) {
                        for (int index = 0; index < Sequencer.this.activePads.size(); ++index) {
                            int padIndex = Sequencer.this.activePads.get(index);
                            PadState pad = Sequencer.this.pads.get(padIndex);
                            if (!pad.isPaused()) {
                                // When the global step passes the pad's own step count, the count
                                // is subtracted once; a count of 16 at step 20 would read index 4.
                                if (Sequencer.currentStep < pad.getStepCount()) {
                                    if (pad.getSteps()[Sequencer.currentStep]) {
                                        Sequencer.this.triggerPad(pad.getPadIndex());
                                    }
                                } else if (pad.getSteps()[Sequencer.currentStep - pad.getStepCount()]) {
                                    Sequencer.this.triggerPad(pad.getPadIndex());
                                }
                            }
                        }
                    }

                    if (Sequencer.this.stepListener != null) {
                        Sequencer.this.stepListener.emitByte(Sequencer.currentStep);
                    }

                    // Wraps 31 back to 0 so the steps cycle through 32 positions.
                    ++Sequencer.currentStep;
                    if (Sequencer.currentStep >= 32) {
                        Sequencer.currentStep = 0;
                    }
                }

            }
        };
        // The first tick is sent immediately, then Looper.loop blocks this thread handling ticks
        // until the looper quits.
        this.tempoHandler.sendEmptyMessage(0);
        Looper.loop();
    }

    private synchronized void stopTempoThread() {
        if (this.tempoThread != null) {
            try {
                this.tempoThread.interrupt();
                // join waits until the next tick notices the interrupt and the loop exits, so this
                // can block for up to one step interval.
                this.tempoThread.join();
            } catch (InterruptedException ignored) {
            }

            this.tempoThread = null;
        }

    }

    public synchronized boolean isRunning() {
        return this.tempoThread != null;
    }

    void startPlayback() {
        this.startTempoThread();
    }

    void stopIfUnused(boolean force) {
        if (force || (this.activePads.isEmpty() && !this.externalSync)) {
            this.stopTempoThread();
        }

    }

    void setTempo(int bpm) {
        // Four steps per beat: 120 bpm gives 60000 / 120 / 4 = 125 ms, and 140 bpm truncates to
        // 107 ms. bpm must be non-zero, since 0 throws ArithmeticException.
        stepIntervalMs = 60000 / bpm / 4;
    }

    byte getCurrentStep() {
        return currentStep;
    }

    private PadState getPad(int padIndex) {
        return this.pads.get(padIndex);
    }

    private PadButton getPadButton(int padIndex) {
        // Returns null for an out-of-range index, when no button list is set, or when the weakly
        // held button has been collected.
        return padIndex >= 0 && this.padButtons != null && padIndex < this.padButtons.size() ? this.padButtons.get(padIndex).get() : null;
    }

    ArrayList<Integer> getActivePads() {
        return this.activePads;
    }

    public void setExternalSync(boolean externalSync) {
        this.externalSync = externalSync;
        // Turning sync on starts the thread at once; turning it off stops it only if no pads are
        // active.
        if (this.externalSync) {
            this.startTempoThread();
        } else {
            this.stopIfUnused(false);
        }

    }

    public void resetStep() {
        // Resets only the shared step; a running thread plays step 0 on its next tick.
        currentStep = 0;
    }
}
