/*
 * Stand-in for the SP SDK logger com.sp.sdk.log.SdkLog, which is not available off the device.
 * Hands every call on to android.util.Log under one tag.
 */
package com.sp.sdk.log;

import android.util.Log;

public final class SdkLog {
    private static final String TAG = "SpSdk";

    private SdkLog() {
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(TAG, tag + ": " + msg, tr);
    }
}
