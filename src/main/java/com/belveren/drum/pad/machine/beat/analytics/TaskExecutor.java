/*
 * Hands each task to a single-thread executor whose one worker, created on the first execute and
 * named dpm-tasks, is a daemon thread, so it never keeps the process alive.
 */
package com.belveren.drum.pad.machine.beat.analytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

/**
 * TaskRunner on one background thread, so the tasks run serially.
 */
public class TaskExecutor implements TaskRunner {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "dpm-tasks");
        thread.setDaemon(true);
        return thread;
    });

    @Inject
    public TaskExecutor() {
    }

    @Override
    public void execute(Runnable task) {
        // A task that throws ends its worker thread, and the executor starts a fresh one, so later
        // tasks still run.
        executor.execute(task);
    }
}
