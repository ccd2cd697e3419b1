/*
 * Provides a thin logging front end: each level method forwards its tag and message unchanged to a
 * method of a_2, and eventLog uses a fixed tag. debug and the two encrypt methods consult
 * UToolsUtils.checkDeMode. Outside that mode, the encrypt methods pass the value through
 * SecurityUtils before logging it, behind a fixed marker string.
 */
package com.evmerel.updater.utils;

import android.content.Context;

import vivo.a.a_2;

public class LogUtils {
    private static final String TAG = "Updater/LogUtils";
    private static final String ENCYPT_STRING_LOG_EXTRA_TAG = "<--Updater-EnStr-->";
    private static final String ENCYPT_URL_LOG_EXTRA_TAG = "<--Updater-EnUrl-->";
    private static final String EVENT_LOG_TAG = "Updater/EventLogs";


    /**
     * debug logs are only output when the phone is in debug mode.
     */
    public static void debug(String tag, String message) {
        // Skips the call entirely when the mode check is false. The caller still builds the
        // message string, but it is not forwarded.
        if (UToolsUtils.checkDeMode()) {
            d(tag, message);
        }
    }

    public static void d(String tag, String message) {
        a_2.b(tag, message);
    }

    public static void e(String tag, String message) {
        a_2.e(tag, message);
    }

    public static void e(String tag, String message, Throwable tr) {
        a_2.e(tag, message, tr);
    }

    public static void v(String tag, String message) {
        a_2.a(tag, message);
    }

    public static void w(String tag, String message) {
        a_2.d(tag, message);
    }

    public static void i(String tag, String message) {
        a_2.c(tag, message);
    }

    public static void i(String tag, String message, Throwable tr) {
        a_2.c(tag, message, tr);
    }

    public static void eventLog(String message) {
        a_2.c(EVENT_LOG_TAG, message);
    }

    /**
     * Warns under the fixed tag "Updater" only when the check fails; a true result produces
     * nothing.
     */
    public static void check(boolean checkResult, String message) {
        if (!checkResult) {
            w("Updater", message);
        }
    }

    public static void encryptStringLog(Context context, String tag, String prefix, Object obj) {
        // String.valueOf turns a null obj into the text "null", and an empty string is also
        // replaced by "null", so the logged value is never empty.
        String logObj = String.valueOf(obj);
        if (logObj == null || logObj.isEmpty()) {
            logObj = "null";
        }
        // In that mode the plain value follows the prefix, so prefix "url=" and obj "abc" log
        // "url=abc". Otherwise the prefix is followed by the marker and then the encrypted form.
        if (UToolsUtils.checkDeMode()) {
            d(tag, prefix + logObj);
        } else {
            d(tag, prefix + ENCYPT_STRING_LOG_EXTRA_TAG
                    + SecurityUtils.encryptString(context, logObj));
        }
    }

    /**
     * Follows the same flow as encryptStringLog but encrypts with SecurityUtils.encryptUrl.
     */
    public static void encryptUrlLog(Context context, String tag, String prefix, Object obj) {
        String message = String.valueOf(obj);
        if (message == null || message.isEmpty()) {
            message = "null";
        }
        if (UToolsUtils.checkDeMode()) {
            d(tag, prefix + message);
        } else {
            d(tag, prefix + ENCYPT_STRING_LOG_EXTRA_TAG
                    + SecurityUtils.encryptUrl(context, message));
        }
    }
}
