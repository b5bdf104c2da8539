package com.belveren.drum.pad.machine.beat.analytics;

/**
 * Runs the app's small background jobs (database writes, syncs, scheduling) off the UI thread, one
 * after another in the order they were handed over.
 */
public interface TaskRunner {
    void execute(Runnable task);
}
