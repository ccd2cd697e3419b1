/*
 * Thin static wrappers that forward debug, error and warning messages to the imported log class at
 * the matching level. Event messages are also capped in length.
 */
package com.vivo.updaterbaseframe.utils;

import android.util.AndroidRuntimeException;

import vivo.log.VivoLog;

public class LogUtils2 {
    public static void logDebug(String tag, String msg) {
        VivoLog.d(tag, msg);
    }

    public static void logError(String tag, String msg) {
        VivoLog.e(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable throwable) {
        VivoLog.e(tag, msg, throwable);
    }

    public static void logWarning(String tag, String msg) {
        VivoLog.w(tag, msg);
    }

    /**
     * Messages longer than 200 characters throw an unchecked AndroidRuntimeException, while
     * exactly 200 is allowed. Every event is logged under one shared tag.
     */
    public static void logEvent(String msg) {
        if (msg.length() > 200) {
            throw new AndroidRuntimeException("The length of event log is too long!");
        }
        VivoLog.d("Updater/EventLogs", msg);
    }
}
