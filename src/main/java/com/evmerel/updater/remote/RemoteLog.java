/*
 * Thin static wrappers that pass tag and message straight to the Logger at info, error, warning or
 * debug level. logEvent writes under a fixed event tag and rejects long messages.
 */
package com.evmerel.updater.remote;

import android.util.AndroidRuntimeException;

import vivo.log.Logger;

/**
 * Desc:远端日志类
 */

public class RemoteLog {
    public static void logInfo(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Logger.error(tag, msg);
    }

    public static void logErrorWithThrowable(String tag, String msg, Throwable throwable) {
        Logger.error(tag, msg, throwable);
    }

    public static void logWarning(String tag, String msg) {
        Logger.warn(tag, msg);
    }

    /**
     * desc:debug级别日志
     *
     * @param tag tag
     * @param msg msg
     */
    public static void logDebug(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    /**
     * desc: event级别日志
     *
     * @param msg msg
     *            长度限制50个字符以内
     */
    public static void logEvent(String msg) {
        // Messages over 50 characters throw AndroidRuntimeException instead of being logged.
        if (msg.length() > 50){
            throw new AndroidRuntimeException("The length of event log is too long!");
        }
        Logger.debug("Updater/remote/EventLogs", msg);
    }

}
