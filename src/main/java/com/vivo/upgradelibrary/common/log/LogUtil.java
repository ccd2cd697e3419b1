/*
 * A static logging facade over android.util.Log: the short names d, i and w and the log and
 * logError variants only forward to debug, info, warn or error, so every message reaches Log
 * through one of six methods that add the prefix to the tag.
 */
package com.vivo.upgradelibrary.common.log;

import android.util.Log;

/**
 * Logger of the upgrade SDK; every level writes to android.util.Log under an "Upgrade." prefix.
 * d/i/w/log are the short forms of debug/info/warn/debug, logError of error.
 */
public final class LogUtil {
    /**
     * Prepended to every tag, so a tag "Foo" is logged as "Upgrade.Foo".
     */
    private static final String PREFIX = "Upgrade.";

    private LogUtil() {
    }

    public static void debug(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it is passed to Log.
        Log.d(PREFIX + tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg, Throwable tr) {
        // Log appends the stack trace of tr after the message.
        Log.d(PREFIX + tag, String.valueOf(msg), tr);
    }

    public static void info(String tag, String msg) {
        Log.i(PREFIX + tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(PREFIX + tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(PREFIX + tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(PREFIX + tag, String.valueOf(msg), tr);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String tag, String msg, Throwable tr) {
        debug(tag, msg, tr);
    }

    public static void logError(String tag, String msg, Throwable tr) {
        error(tag, msg, tr);
    }
}
