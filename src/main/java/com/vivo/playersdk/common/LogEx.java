/*
 * Logging front end that prepends a shared prefix to every tag and gates each level with a static
 * switch before passing the message to Logger.
 */
package com.vivo.playersdk.common;

import android.text.TextUtils;

import vivo.log.Logger;

/**
 * 日志扩展类，对日志输出进行了封装，目的是添加一些扩展功能。
 * 举例：
 * （1）通过系统属性控制debug日志的输出。
 * （2）为所有的输出添加统一的tag前缀。
 *
 */
public class LogEx {

    /**
     * Prefix used until setPreTag replaces it; e.g. tag "PlaySDKConfig" is written as
     * "PlayerSDK.PlaySDKConfig".
     */
    final static String PRE_TAG_DEFAULT = "PlayerSDK.";
    static String PRE_TAG = PRE_TAG_DEFAULT;

    /**
     * Verbose, info, warn and error start enabled; debug starts enabled only when the system
     * property is "yes".
     */
    static boolean isVLoggable = true;
    /**
     * Reads the property once, when the class is initialized, and defaults to "no" when the
     * property is missing.
     */
    static boolean isDLoggable = com.vivo.util.DeviceInfo.getSystemProperty("persist.sys.log.ctrl", "no").equals("yes");
    static boolean isILoggable = true;
    static boolean isWLoggable = true;
    static boolean isELoggable = true;

    /**
     * A null or empty tag is ignored, so the current prefix is kept.
     */
    static void setPreTag(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            PRE_TAG = tag;
        }
    }

    public static void v(String tag, String msg) {
        if (isVLoggable) {
            Logger.v(PRE_TAG + tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (isVLoggable) {
            Logger.v(PRE_TAG + tag, msg, tr);
        }
    }

    /**
     * Debug output depends on the property-driven switch, unlike the other levels.
     */
    public static void d(String tag, String msg) {
        if (isDLoggable) {
            Logger.d(PRE_TAG + tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isDLoggable) {
            Logger.d(PRE_TAG + tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (isILoggable) {
            Logger.i(PRE_TAG + tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (isILoggable) {
            Logger.i(PRE_TAG + tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (isWLoggable) {
            Logger.w(PRE_TAG + tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isWLoggable) {
            Logger.w(PRE_TAG + tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (isELoggable) {
            Logger.e(PRE_TAG + tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isELoggable) {
            Logger.e(PRE_TAG + tag, msg, tr);
        }
    }
}
