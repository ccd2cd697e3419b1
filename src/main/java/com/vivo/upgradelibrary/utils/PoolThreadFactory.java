/*
 * Creates the named, background-priority worker threads for ThreadPool's executor.
 */
package com.vivo.upgradelibrary.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class PoolThreadFactory implements ThreadFactory {
    /**
     * Atomic because the executor may request threads from several threads at once; names run
     * ThreadPool #1, #2 and so on.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    
    @Override
    public final Thread newThread(Runnable r) {
        return new ThreadPool.PriorityThread(r, "ThreadPool #" + threadNumber.getAndIncrement());
    }
}
