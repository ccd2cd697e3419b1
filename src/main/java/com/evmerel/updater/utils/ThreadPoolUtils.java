/*
 * Runs submitted tasks on one process-wide thread pool sized from the CPU count. The pool keeps
 * that many core threads and fills the 1024-slot queue before adding threads, up to twice the core
 * count. Threads above the core count end after 60 idle seconds.
 */
package com.evmerel.updater.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolUtils {
    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final int KEEP_ALIVE_TIME = 60;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    private static final BlockingQueue<Runnable> mTaskQueue = new LinkedBlockingQueue<>(1024);

    private static final ExecutorService mExecutorService = new ThreadPoolExecutor(NUMBER_OF_CORES,
            NUMBER_OF_CORES * 2, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mTaskQueue,
            Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());

    public static void submit(Runnable runnable) {
        // With 4 cores, 4 threads run, 1024 tasks wait, and up to 8 threads exist; past that,
        // AbortPolicy makes execute throw RejectedExecutionException to the caller.
        mExecutorService.execute(runnable);
    }
}
