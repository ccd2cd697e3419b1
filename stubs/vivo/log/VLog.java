/*
 * Stand-in for the ROM's logger vivo.log.VLog, which is not available off the device.
 * Hands every call on to android.util.Log.
 */
package vivo.log;

import android.util.Log;

public final class VLog {
    private VLog() {
    }

    public static int verbose(String tag, String msg) {
        return Log.v(tag, msg);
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

    public static int error(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }
}
