package com.vivo.tipssdk.util;

import android.util.Log;

/**
 * des:Log Control
 */
public final class LogUtil {
    /**
     * Starts at 0, so every log call is silent until setLogEnabled(true) is called.
     */
    private static int logLevel;

    private static final String TAG = "_V_lib_tips_";

    /**
     * used for logcat tag
     *
     * @param originalTag original tag
     * @return prefixed tag
     */
    private static String prependTagWithPrefix(String originalTag) {
        String prefix = TAG;
        // Every tag is prefixed with TAG so all SDK output can be filtered together.
        return prefix + originalTag;
    }

    /**
     * error level print log
     *
     * @param tag tag
     * @param msg msg
     */
    public static void error(String tag, String msg) {
        // The gates run 1 for verbose, 2 for debug, 3 for info, 4 for warn and 5 for error; each
        // prints only when logLevel is at least its value.
        if (logLevel >= 5) {
            Log.e(prependTagWithPrefix(tag), msg);
        }
    }

    /**
     * enable print log
     *
     * @param enable true or false
     */
    public static void setLogEnabled(boolean enable) {
        // 6 clears every gate, so enabling turns on all levels; there is no partial setting.
        logLevel = enable ? 6 : 0;
    }

    /**
     * debug level print log
     *
     * @param tag tag
     * @param msg msg
     */
    public static void debug(String tag, String msg) {
        if (logLevel >= 2) {
            Log.d(prependTagWithPrefix(tag), msg);
        }
    }


    /**
     * error level print log
     *
     * @param tag tag
     * @param msg msg
     * @param throwable throwable
     */
    public static void errorWithDetails(String tag, String msg, Throwable throwable) {
        if (logLevel >= 5) {
            Log.e(prependTagWithPrefix(tag), msg, throwable);
        }
    }

    /**
     * info level print log
     *
     * @param tag tag
     * @param msg msg
     */
    public static void info(String tag, String msg) {
        if (logLevel >= 3) {
            Log.i(prependTagWithPrefix(tag), msg);
        }
    }

    /**
     * verbose level print log
     *
     * @param tag tag
     * @param msg msg
     */
    public static void verbose(String tag, String msg) {
        if (logLevel >= 1) {
            Log.v(prependTagWithPrefix(tag), msg);
        }
    }

    /**
     * warn level print log
     *
     * @param tag tag
     * @param msg msg
     */
    public static void warn(String tag, String msg) {
        if (logLevel >= 4) {
            Log.w(prependTagWithPrefix(tag), msg);
        }
    }

    /**
     * debug level print log
     *
     * @param tag tag
     * @param msg msg
     * @param throwable throwable
     */
    public static void debugWithThrowable(String tag, String msg, Throwable throwable) {
        if (logLevel >= 2) {
            Log.d(prependTagWithPrefix(tag), msg, throwable);
        }
    }

    /**
     * error level print throwable
     *
     * @param tag tag
     * @param throwable throwable
     */
    public static void errorWithThrowable(String tag, Throwable throwable) {
        if (logLevel >= 5) {
            // A throwable with a null message is logged with a null msg.
            Log.e(prependTagWithPrefix(tag), throwable.getMessage(), throwable);
        }
    }

}
