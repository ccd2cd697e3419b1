/*
 * Lazily creates one maximum-priority HandlerThread and a Handler on its Looper, then runs tasks
 * there. post queues a task on that thread, while runOrPost runs it inline when the caller already
 * is that thread and queues it otherwise.
 */
package com.vivo.updaterbaseframe.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class BackgroundThread {
    private static Handler handler = null;
    private static HandlerThread workerThread = null;
    /**
     * Suffix for the thread name, incremented each time a worker thread is created.
     */
    private static int threadCount = 0;

    public static Handler getHandler() {
        if (workerThread == null) {
            String threadName = "Updater/HeavyWorkerThread" + threadCount;
            threadCount++;
            workerThread = new HandlerThread(threadName);
            workerThread.setPriority(Thread.MAX_PRIORITY);
            workerThread.start();
        }

        if (handler == null) {
            // getLooper waits until the started thread has prepared its Looper, so the Handler
            // binds to a ready message queue.
            handler = new Handler(workerThread.getLooper());
        }

        return handler;
    }

    public static void post(Runnable task) {
        Handler h = getHandler();
        h.post(task);
    }

    public static void runOrPost(Runnable task) {
        // Before first use workerThread is null, so the task is posted, which creates the thread;
        // on the worker itself the task runs at once instead of waiting behind queued messages.
        if (workerThread != null
                && workerThread.getThreadId() == Process.myTid()) {
            task.run();
        } else {
            Handler h = getHandler();
            h.post(task);
        }
    }
}
