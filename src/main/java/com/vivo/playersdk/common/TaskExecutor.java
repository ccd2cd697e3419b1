package com.vivo.playersdk.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background executor of the player SDK. Tasks run one at a time in the order they were given.
 */
public class TaskExecutor {

    private static final TaskExecutor sInstance = new TaskExecutor();

    /**
     * A single thread runs all SDK work, so one slow task, such as a redirect lookup, delays every
     * task after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static TaskExecutor getInstance() {
        return sInstance;
    }

    private TaskExecutor() {
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
