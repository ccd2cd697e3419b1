package com.torviria.core.utils;

import java.lang.reflect.Method;

/**
 * 系统属性读取工具类
 */
public class VSystemPropertiesUtils {
    /**
     * Reads an int system property through android.os.SystemProperties; the default is returned
     * when the property is unset, not a number, or cannot be read.
     */
    public static int get(String key, int def) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("getInt", String.class, int.class);
            // The call goes through reflection because SystemProperties is not in the public SDK.
            // getInt itself returns def for an unset or non-numeric value.
            return (Integer) method.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
