/*
 * Provides one process-wide executor, sized from the CPU count, whose worker threads drop to
 * background priority before running tasks. Tasks wait in a queue of 64; when it is full and every
 * thread up to the maximum is busy, new tasks are dropped silently.
 */
package com.vivo.upgradelibrary.utils;

import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
    /**
     * With 8 processors: maxPoolSize 17 and corePoolSize min(7, 4) = 4; with 2 processors the core
     * size is max(2, 1) = 2.
     */
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int maxPoolSize = cpuCount * 2 + 1;
    // 核心线程数限定在2到4之间
    private static final int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));
    private static int keepAliveSeconds = 30;
    /**
     * 自定义线程工厂, 降低线程优先级
     */
    private static final ThreadFactory threadFactory = new PoolThreadFactory();
    /**
     * Threads beyond corePoolSize start only once these 64 slots are full.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(64);
    /**
     * DiscardPolicy drops a rejected task without throwing, so execute returns normally and the
     * task never runs.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize,
            maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, workQueue, threadFactory,
            new ThreadPoolExecutor.DiscardPolicy());

    static {
        // Lets even core threads exit after 30 idle seconds, so an idle pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
    }

    public static ThreadPoolExecutor getExecutor() {
        return executor;
    }

    /**
     * 降低线程优先级到Process.THREAD_PRIORITY_BACKGROUND
     */
    static final class PriorityThread extends Thread {
        public PriorityThread(Runnable target, String name) {
            super(target, name);
        }

        @Override
        public final void run() {
            // Called on the worker itself, since setThreadPriority with one argument changes the
            // calling thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            super.run();
        }
    }
}
