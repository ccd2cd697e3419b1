package com.torviria.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 反射工具类
 */
public class VReflectionUtils {
    private static final String TAG = "VReflectionUtils";

    /**
     * Reads a static field of the named class; a missing class or field throws to the caller.
     */
    public static Object getStaticFieldValue(String className, String fieldName)
            throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        // setAccessible allows private fields to be read. get(null) works only for a static field;
        // an instance field throws NullPointerException.
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Calls a static method of the named class; any failure is logged and gives null.
     */
    public static Object invokeStaticMethod(String className, String methodName, Class[] paramTypes, Object[] args) {
        try {
            Method method = Class.forName(className).getDeclaredMethod(methodName, paramTypes);
            method.setAccessible(true);
            // A void method or a null result also gives null, so null alone does not signal
            // failure.
            return method.invoke(null, args);
        } catch (Exception e) {
            VLogUtils.e(TAG, "invokeStaticMethod " + className + "#" + methodName, e);
            return null;
        }
    }
}
