/*
 * Logs the action of any received broadcast when the intent is not null, then always starts the
 * daemon through DaemonLauncher.
 */
package com.evmerel.updater.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DaemonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null)
            RemoteLog.logInfo("Updater/DaemonReceiver", "received: " + intent.getAction());
        DaemonLauncher.launch(context);
    }
}
