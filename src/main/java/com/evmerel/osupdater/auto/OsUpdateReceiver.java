/*
 * Listens for one broadcast action and opens the OS updater screen, tagging the launch as coming
 * from a push reminder notification; any other action is ignored.
 */
package com.evmerel.osupdater.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evmerel.updater.utils.LogUtils;

public class OsUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        switch (action) {
            case "com.vivo.osupdater.start.OSUpdaterActivity":
                LogUtils.d("OsUpdater/OsupdateReceiver", "on receiver osupdater start action");
                Intent i = new Intent("com.vivo.osupdater.ACTION_OSUPDATER");
                // Records what started the update screen for the activity to read.
                i.putExtra("start_update_activity_trigger", "Push_Remind_Notification");
                // A receiver's context has no activity task, so startActivity needs
                // FLAG_ACTIVITY_NEW_TASK here.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            default:
                break;

        }
    }

}
