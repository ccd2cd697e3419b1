/*
 * Gives install work its own max-priority HandlerThread, started at class initialization, so
 * runnables passed to postInstall run one by one, apart from other worker queues.
 */
package com.evmerel.updater.worker;

import android.os.Handler;
import android.os.HandlerThread;

public class InstallWorker {



    private static final HandlerThread installThread;
    private static final Handler installHandler;

    static{
        installThread = new HandlerThread("Updater/InstallThread");
        installThread.setPriority(Thread.MAX_PRIORITY);
        installThread.start();

        installHandler = new Handler(installThread.getLooper());

    }


    public static void postInstall(Runnable runnable){
        installHandler.post(runnable);
    }

}
