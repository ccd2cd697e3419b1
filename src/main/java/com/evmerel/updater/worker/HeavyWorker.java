/*
 * Keeps one max-priority HandlerThread, started when the class is first initialized. Its static
 * methods post, delay or cancel runnables on that thread's queue, which runs them one at a time in
 * posting order.
 */
package com.evmerel.updater.worker;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class HeavyWorker {

    private static final HandlerThread heavyThread;
    private static final Handler heavyHandler;

    static{
       heavyThread = new HandlerThread("Updater/HeavyWorkerThread");
       heavyThread.setPriority(Thread.MAX_PRIORITY);
       heavyThread.start();

       heavyHandler = new Handler(heavyThread.getLooper());
    }


    public static void postHeavy(Runnable runnable) {
        heavyHandler.post(runnable);
    }

    public static void postHeavyDelayed(Runnable runnable, long delayMs) {
        heavyHandler.postDelayed(runnable, delayMs);
    }

    public static void cancelHeavy(Runnable runnable) {
        // Removes only pending posts of this exact Runnable instance; a run already in progress is
        // not stopped.
        heavyHandler.removeCallbacks(runnable);
    }

    /**
     * @Description
     * 若当前已在heavy线程中则直接执行Runnable.run()，否则投递到heavy线程的handler
     **/
    public static void runOrPostHeavy(Runnable r) {
        // Comparing thread ids lets a task already on the heavy thread run inline, instead of
        // queuing behind itself.
        if(heavyThread != null && heavyThread.getThreadId() == Process.myTid()){
            r.run();
        }else{
            heavyHandler.post(r);
        }
    }
}
