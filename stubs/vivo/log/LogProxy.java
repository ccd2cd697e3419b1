/*
 * Stand-in for the ROM's logger vivo.log.LogProxy, which is not available off the device.
 * Hands every call on to android.util.Log.
 */
package vivo.log;

import android.util.Log;

public final class LogProxy {
    private LogProxy() {
    }

    public static int debug(String tag, String msg) {
        return Log.d(tag, msg);
    }

    public static int info(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static int info(String tag, String msg, Throwable tr) {
        return Log.i(tag, msg, tr);
    }

    public static int warn(String tag, String msg) {
        return Log.w(tag, msg);
    }

    public static int warn(String tag, String msg, Throwable tr) {
        return Log.w(tag, msg, tr);
    }

    public static int error(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public static int error(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }
}
