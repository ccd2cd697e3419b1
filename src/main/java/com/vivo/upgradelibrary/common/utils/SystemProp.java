/*
 * Reads an Android system property through the hidden SystemProperties class, looked up by
 * reflection, and falls back to the caller's default.
 */
package com.vivo.upgradelibrary.common.utils;

import com.vivo.upgradelibrary.common.log.LogUtil;

import java.lang.reflect.Method;

/**
 * Reads system properties (android.os.SystemProperties by reflection).
 */
public final class SystemProp {
    private SystemProp() {
    }

    public static String get(String key, String defaultValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, defaultValue);
        } catch (Exception e) {
            LogUtil.error("SystemProp", "get " + key + " error " + e);
            return defaultValue;
        }
    }
}
