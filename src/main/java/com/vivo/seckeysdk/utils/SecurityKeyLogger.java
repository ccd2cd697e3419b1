/*
 * Thin wrapper over VLog that prefixes each message. The two-argument methods add the shared
 * static tag, while the SecurityKeyContext overloads add the context's simple class name. logError
 * and logInfo with a Throwable and no context pass the message unchanged. The first argument
 * always goes through as the log tag.
 */
package com.vivo.seckeysdk.utils;

import com.vivo.seckeysdk.platform.utils.SecurityKeyContext;

import vivo.log.VLog;

public final class SecurityKeyLogger {
    /**
     * One value shared by all callers and threads. It stays "Unknown" until setTag or
     * setPackageName runs, and the last call wins.
     */
    private static String tag = "Unknown";

    public static void setTag(String str) {
        tag = str;
    }

    public static void setPackageName(String packageName) {
        setTag(packageName);
    }

    public static void logInfo(String str, String str2) {
        VLog.info(str, tag + ": " + str2);
    }

    public static void logDebug(String str, String str2) {
        VLog.debug(str, tag + ": " + str2);
    }

    public static void logVerbose(String str, String str2) {
        VLog.verbose(str, tag + ": " + str2);
    }

    public static void logWarning(String str, String str2) {
        VLog.warn(str, tag + ": " + str2);
    }

    public static void logInfo(String tag, SecurityKeyContext ctx, String msg) {
        VLog.info(tag, ctx.getSimpleClassName() + ": " + msg);
    }

    public static void logDebug(String tag, SecurityKeyContext ctx, String msg) {
        VLog.debug(tag, ctx.getSimpleClassName() + ": " + msg);
    }

    public static void logVerbose(String tag, SecurityKeyContext ctx, String msg) {
        VLog.verbose(tag, ctx.getSimpleClassName() + ": " + msg);
    }

    public static void logWarning(String tag, SecurityKeyContext ctx, String msg) {
        VLog.warn(tag, ctx.getSimpleClassName() + ": " + msg);
    }

    public static void logError(String tag, SecurityKeyContext ctx, String msg, Throwable tr) {
        VLog.error(tag, ctx.getSimpleClassName() + ": " + msg, tr);
    }

    public static void logError(String tag, String msg, Throwable tr) {
        VLog.error(tag, msg, tr);
    }

    public static void logInfo(String tag, String msg, Throwable tr) {
        VLog.info(tag, msg, tr);
    }
}
