/*
 * Stand-in for the ROM's logger vivo.log.VivoLog, which is not available off the device.
 * Hands every call on to android.util.Log.
 */
package vivo.log;

import android.util.Log;

public final class VivoLog {
    private VivoLog() {
    }

    public static int d(String tag, String msg) {
        return Log.d(tag, msg);
    }

    public static int w(String tag, String msg) {
        return Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }
}
