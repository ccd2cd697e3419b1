/*
 * Runs data tasks in order on one max-priority HandlerThread. The thread starts only when
 * getInstance first loads Holder, and posted runnables queue on its Looper.
 */
package com.evmerel.updater.worker;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * @Description：数据任务的单例工作线程
 **/
public class DataWorker {


    private static volatile HandlerThread dataThread;

    private static volatile Handler dataHandler;

    private DataWorker(){
        dataThread = new HandlerThread("updater-data-work");
        dataThread.setPriority(Thread.MAX_PRIORITY);
        dataThread.start();
        dataHandler = new Handler(dataThread.getLooper());
    }

    private static class Holder{
        /**
         * The JVM initializes Holder once, on first access, so the constructor and its thread
         * start run once without locking.
         */
        private static final DataWorker instance = new DataWorker();
    }

    public static  DataWorker getInstance() {
        return Holder.instance;
    }

    public void postData(Runnable runnable){
        postDataDelayed(runnable,0L);
    }

    public void postDataDelayed(Runnable runnable,long delay){
        dataHandler.postDelayed(runnable,delay);
    }
}
