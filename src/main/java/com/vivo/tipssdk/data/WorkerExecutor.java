/*
 * Runs Runnables one at a time, in posting order, on a single background HandlerThread shared by
 * the whole process. The thread starts when the singleton is first created. If its Looper is
 * unavailable, the executor is marked exited and post and cancel only log.
 */
package com.vivo.tipssdk.data;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.vivo.tipssdk.util.LogUtil;

public class WorkerExecutor {

    private static volatile WorkerExecutor instance;

    private final HandlerThread thread;
    private Handler handler;
    private boolean exited = false;

    private WorkerExecutor(){
        thread = new HandlerThread("WorkerThread");
        thread.start();
        Looper looper = thread.getLooper();
        // getLooper returns null only if the thread died before preparing its looper. handler then
        // stays null, and exited guards every use of it.
        if(looper == null){
            exited = true;
        }
        if (looper != null) {
            handler = new Handler(looper);
        }
    }

    public static WorkerExecutor getInstance(){
        if (instance == null){
            synchronized (WorkerExecutor.class){
                if (instance == null){
                    instance = new WorkerExecutor();
                }
            }
        }

        return instance;
    }

    public boolean post(Runnable task){
        if (exited){
            LogUtil.error("WorkerThread", "post: thread has exit");
            return false;
        }
        // Also returns false when the Handler rejects the task, for example after its looper
        // quits.
        return handler.post(task);
    }

    public void cancel(Runnable task){
        if (exited){
            LogUtil.error("WorkerThread", "cancelTask: thread has exit");
            return;
        }

        if(task != null) handler.removeCallbacks(task);
    }

}
