/*
 * Runs submitted Runnables on one shared thread pool built at class load and sized from the
 * processor count; execute hands each task straight to it.
 */
package com.vivo.tipssdk.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * des: created for the thread pool of tips
 */
public class TaskExecutor {

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int cacheTimes = cpuCount * 2;
    private static final int timeout = 60;
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * The queue has no capacity limit, so tasks wait there once cpuCount threads are busy; threads
     * are added toward cacheTimes only when the queue is full.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(
            cpuCount, cacheTimes, timeout, keepAliveUnit,
            taskQueue);

    /**
     * thread pool executes runnable
     *
     * @param runnable runnable
     */
    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

}
