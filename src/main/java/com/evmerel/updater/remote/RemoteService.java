/*
 * An Android service that does no work of its own. It logs when created or bound, refuses binding
 * by returning a null binder, and ignores every start intent.
 */
package com.evmerel.updater.remote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RemoteService extends Service {
    private final String logTag = "Updater/remote/RemoteService";

    public RemoteService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        RemoteLog.logDebug("Updater/remote/RemoteService", "onbind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RemoteLog.logDebug("Updater/remote/RemoteService", "RemoteService onCreate");
    }

    /**
     * 返回START_NOT_STICKY，被系统杀掉后不重新拉起
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
}
