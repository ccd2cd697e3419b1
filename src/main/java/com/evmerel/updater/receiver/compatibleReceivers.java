/*
 * Passes static broadcasts to StrategyFactory.onStaticBroadCastReceive on the main thread, with
 * the action and the whole intent.
 */
package com.evmerel.updater.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evmerel.updater.utils.SimpleScheduler;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;

public class compatibleReceivers extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A null intent or a null action is dropped before any work is scheduled.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        Runnable action = new Runnable() {
            @Override
            public void run() {
                StrategyFactory.getInstance(context).onStaticBroadCastReceive(intent.getAction(), intent);
            }
        };
        // The runnable is posted only below Android S; on S and later it is built but not run, so
        // nothing is forwarded.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            SimpleScheduler.runOnMainThread(action);
        }
    }
}
