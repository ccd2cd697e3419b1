/*
 * Stand-in for the account SDK's com.evmerel.account.base.utils.MainThreadHandler, which is not
 * part of this build (the account SDK talks to the maker's account app, which does not exist off
 * the device). A Handler on the main looper, so callbacks reach listeners on the main thread.
 */
package com.evmerel.account.base.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler extends Handler {
    private static volatile MainThreadHandler sInstance;

    private MainThreadHandler() {
        super(Looper.getMainLooper());
    }

    public static MainThreadHandler getInstance() {
        if (sInstance == null) {
            synchronized (MainThreadHandler.class) {
                if (sInstance == null) {
                    sInstance = new MainThreadHandler();
                }
            }
        }
        return sInstance;
    }
}
