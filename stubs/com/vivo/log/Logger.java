/*
 * Stand-in for the maker's shared logger com.vivo.log.Logger, which is not available off the device.
 * Hands every call on to android.util.Log.
 */
package com.vivo.log;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static int debug(String tag, String msg) {
        return Log.d(tag, msg);
    }

    public static int error(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }
}
