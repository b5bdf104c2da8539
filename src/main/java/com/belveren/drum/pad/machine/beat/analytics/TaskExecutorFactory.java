package com.belveren.drum.pad.machine.beat.analytics;

import javax.inject.Provider;

/**
 * Dagger-style factory: each get() makes a new TaskExecutor; the component keeps one.
 */
public final class TaskExecutorFactory implements Provider<TaskExecutor> {
    private static final TaskExecutorFactory INSTANCE = new TaskExecutorFactory();

    @Override
    public TaskExecutor get() {
        return new TaskExecutor();
    }

    public static Provider<TaskExecutor> createProvider() {
        return INSTANCE;
    }
}
