package com.evmerel.updater.remote;

import android.content.Context;

import com.evmerel.updater.utils.CommonUtils;

/**
 * Brings up the ":remote" process: starting its keep-alive RemoteService creates the process, whose
 * RemoteProvider then sets up AppFeature2 (download and A/B managers, receivers, alarms).
 */
public class DaemonLauncher {
    private static final String TAG = "Updater/remote/DaemonLauncher";

    public static void launch(Context context) {
        // Only IllegalStateException is caught and logged; any other exception from starting the
        // service reaches the caller.
        try {
            CommonUtils.startRemoteService(context);
        } catch (IllegalStateException e) {
            // background start not allowed: the process is still up since this receiver runs in it
            RemoteLog.logWarning(TAG, "start remote service failed: " + e);
        }
    }
}
