/*
 * Stand-in for the ROM's short-named logger vivo.a.a_2, which is not available off the device.
 * Its one-letter methods are the log levels (a = verbose, b = debug, c = info, d = warn, e = error,
 * as LogUtils maps them); every call is handed on to android.util.Log.
 */
package vivo.a;

import android.util.Log;

public final class a_2 {
    private a_2() {
    }

    public static int a(String tag, String msg) {
        return Log.v(tag, msg);
    }

    public static int b(String tag, String msg) {
        return Log.d(tag, msg);
    }

    public static int c(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static int c(String tag, String msg, Throwable tr) {
        return Log.i(tag, msg, tr);
    }

    public static int d(String tag, String msg) {
        return Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }
}
