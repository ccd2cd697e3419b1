/*
 * Lets system properties override configuration values for debugging. Every getProxyValue variant
 * and getPersistProxyValue read the named property, but return it only when the master property
 * PROP_DEBUG equals "true" and the value is non-empty; otherwise they return the caller's default.
 * getFileProxyValue reads a file instead and has no debug gate.
 */
package com.evmerel.updater.utils;

import android.text.TextUtils;

public class ValueProxyUtils {
    // 代理全局
    private static final String PROP_DEBUG = "persist.sys.u.debug";

    public static final String PROP_DEBUG_SDCARD_MOUNTED = "persist.sys.u.sdcard.mounted";

    public static final String PROP_DEBUG_DATA_STATISTICS = "persist.sys.u.data.statistics";
    public static final String PROP_DEBUG_TIME_CONSUMING_MONITOR = "persist.sys.u.time.monitor";
    public static final String PROP_DEBUG_DATA_STATISTICS_UPLOAD_SWITCH = "persist.sys.u.statistics.switch";

    public static final String PROP_DEBUG_SERVER_ADDRESS = "persist.sys.u.server.addr";

    public static final String PROP_DEBUG_DOWNLOAD_FAIL_URL = "persist.sys.u.dl.fail";
    public static final String PROP_DEBUG_APP_CORRECT = "persist.sys.u.app.correct";
    public static final String PROP_DEBUG_EMMCID = "persist.sys.u.emmcid";

    public static final String PROP_DEBUG_MODEL = "persist.sys.u.model";
    public static final String PROP_DEBUG_VERSION = "persist.sys.u.version";
    public static final String PROP_DEBUG_HARDWARE_VERSION = "persist.sys.u.hardware.version";
    public static final String PROP_DEBUG_IMEI = "persist.sys.u.imei";
    public static final String PROP_DEBUG_UPDATING = "persist.sys.u.updating";
    public static final String PROP_DEBUG_COMPOSE_VERSION = "persist.sys.u.full.version";
    public static final String PROP_DEBUG_PLAIN_LOG_SWITCH = "persist.sys.u.plain.log";

    public static final String PROP_DEBUG_ALLOW_FULL_UPGRADE = "persist.sys.u.full.upgrade";
    public static final String PROP_DEBUG_INSTALL_TONIGHT_SCREEN_OFF_TIME = "persist.sys.u.screen.off.time";
    public static final String PROP_DEBUG_LOG_URL = "persist.sys.u.log.url";
    public static final String PROP_DEBUG_SERVER_SIMULATE = "persist.sys.u.server.simulate";
    public static final String PROP_DEBUG_CONFIG_SIMULATE = "persist.sys.u.config.simulate";
    public static final String PROP_DEBUG_TIME_SET_LISTENER_SWITCH = "persist.sys.u.timeset.switch";
    public static final String PROP_DEBUG_SELFUPGRADE_FORCE = "persist.sys.u.selfupgrade.force";
    public static final String PROP_DEBUG_USAGE_EXTERNAL_DATA = "persist.sys.u.usage.external";


    /**
     * This is the master switch for all overrides: only the exact lower-case string "true" enables
     * them, and a missing property falls back to "false", which keeps them off.
     */
    public static boolean isDebugOpen() {
        return "true".equals(VersionUtils.get(PROP_DEBUG, "false"));
    }

    public static String getProxyValue(String key, String defValue) {
        // The property is read before the switch is checked. Example: with the switch "true" and
        // PROP_DEBUG_MODEL set to "abc", getProxyValue(PROP_DEBUG_MODEL, "def") returns "abc";
        // with the switch off, it returns "def".
        String propValue = VersionUtils.get(key);
        if (isDebugOpen() && !TextUtils.isEmpty(propValue)) {
            return propValue;
        }
        return defValue;
    }
    public static int getProxyValue(String key, int defValue) {
        String propValue = VersionUtils.get(key);
        if (isDebugOpen() && !TextUtils.isEmpty(propValue)) {
            // A non-numeric value throws NumberFormatException instead of falling back to the
            // default.
            return Integer.valueOf(propValue);
        }
        return defValue;
    }

    public static boolean getProxyValue(String key, boolean defValue) {
        String propValue = VersionUtils.get(key);
        if (isDebugOpen() && !TextUtils.isEmpty(propValue)) {
            // Boolean.valueOf yields true only for "true" in any letter case, so any other
            // non-empty text gives false, not the default.
            return Boolean.valueOf(propValue);
        }
        return defValue;
    }

    public static String getFileProxyValue(String filePath, String defValue) {
        // Not gated by the debug switch: any non-empty file content is returned as it is.
        String propValue = IOUtils.readFile(filePath);
        if (!TextUtils.isEmpty(propValue)) {
            return propValue;
        }
        return defValue;
    }

    /**
     * 带两级代理开关的获取 系统属性的值
     *
     * @param key 需要获取的key
     * @param defValue 默认值
     * @return 代理值
     */
    public static boolean getPersistProxyValue(String key, boolean defValue) {
        // Uses the same gate and parsing as the boolean getProxyValue above.
        String propValue = VersionUtils.get(key);
        if (isDebugOpen() && !TextUtils.isEmpty(propValue)) {
            return Boolean.valueOf(propValue);
        }
        return defValue;
    }


}
