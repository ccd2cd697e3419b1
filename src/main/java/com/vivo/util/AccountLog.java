/*
 * Routes account SDK log calls to LogProxy, prefixing every tag with a fixed string and gating
 * each level on a static flag. The flags are set once when the class loads. Info, warn and error
 * are on, while debug output needs a system property, read through DeviceInfo, to equal yes.
 */
package com.vivo.util;

import vivo.log.LogProxy;

public class AccountLog {
    static String TAG_PREFIX = "AccountSDK-";
    static boolean debugEnabled;
    static boolean infoEnabled;
    static boolean warnEnabled;
    static boolean errorEnabled;
    static boolean fallbackEnabled;

    static {
        fallbackEnabled = true;

        // DeviceInfo.getSystemProperty returns the default no when the property is absent, empty
        // or unreadable, so debug logging stays off in those cases.
        debugEnabled = DeviceInfo.getSystemProperty("persist.sys.log.ctrl", "no").equals("yes");
        infoEnabled = true;
        warnEnabled = true;
        errorEnabled = true;
    }

    public static void debug(String TAG, String content) {
        if (debugEnabled) {
            LogProxy.debug(TAG_PREFIX + TAG, content);
        }
    }

    public static void info(String TAG, String content) {
        if (infoEnabled) {
            LogProxy.info(TAG_PREFIX + TAG, content);
        }
    }

    public static void infoWithThrowable(String TAG, String msg, Throwable e) {
        if (infoEnabled) {
            LogProxy.info(TAG_PREFIX + TAG, msg, e);
        }
    }

    public static void warn(String TAG, String content) {
        if (warnEnabled) {
            LogProxy.warn(TAG_PREFIX + TAG, content);
        }
    }

    public static void warnWithThrowable(String TAG, String msg, Throwable e) {
        if (warnEnabled) {
            LogProxy.warn(TAG_PREFIX + TAG, msg, e);
        }
    }

    public static void error(String TAG, String content) {
        if (errorEnabled) {
            LogProxy.error(TAG_PREFIX + TAG, content);
        }
    }

    public static void errorWithThrowable(String TAG, String msg, Throwable e) {
        if (errorEnabled) {
            // Error messages logged with a throwable get an extra fixed marker before the caller's
            // text, which the plain error method does not add.
            LogProxy.error(TAG_PREFIX + TAG, "BBKAccountSDK-Exception" + msg, e);
        }
    }

    // Short names under which the account SDK's files call the methods above.
    public static void d(String TAG, String content) {
        debug(TAG, content);
    }

    public static void i(String TAG, String content) {
        info(TAG, content);
    }

    /**
     * Unlike d and i, e maps to the throwable variant, so its messages carry the same marker.
     */
    public static void e(String TAG, String msg, Throwable e) {
        errorWithThrowable(TAG, msg, e);
    }

    public static void error(String TAG, String msg, Throwable e) {
        errorWithThrowable(TAG, msg, e);
    }


}
