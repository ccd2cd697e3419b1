/*
 * Shared background executor on which DownloadManager2 runs download tasks; submit returns the
 * task's Future.
 */
package com.vivo.upgradelibrary.common.download;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DownloadExecutor {
    private static final ScheduledThreadPoolExecutor executor;

    static {
        executor = new ScheduledThreadPoolExecutor(0);
        executor.setMaximumPoolSize(5);
        // Keep-alive is set before allowCoreThreadTimeOut(true) because that call rejects a
        // keep-alive time that is not positive; with a core size of zero, idle threads end after
        // 60 seconds.
        executor.setKeepAliveTime(60, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
    }

    public static Future<?> submit(Runnable runnable) {
        return executor.submit(runnable);
    }
}
