/*
 * Reflection helpers that take a class (by name, or directly), fetch a declared constructor,
 * method or field, make it accessible and use it. None of them throws. Any Throwable, including an
 * exception raised inside the invoked code, goes to logReflectionError, and the helper returns
 * null. Callers therefore cannot tell a failure from a member that returns null.
 */
package com.vivo.seckeysdk.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionUtils {
    public static Object newInstance(String className) {
        try {
            Class cls = Class.forName(className);
            Constructor declaredConstructor = cls.getDeclaredConstructor();
            // getDeclaredConstructor with no argument types finds only a no-argument constructor;
            // setAccessible lets a private one be used.
            declaredConstructor.setAccessible(true);
            return declaredConstructor.newInstance();
        } catch (Throwable error) {
            logReflectionError(error);
            return null;
        }
    }

    public static Object invokeStatic(String className, String methodName, Class[] argTypes, Object[] args) {
        try {
            Method declaredMethod = Class.forName(className).getDeclaredMethod(methodName, argTypes);
            declaredMethod.setAccessible(true);
            // A null receiver works only for static methods; args must match argTypes in count and
            // order.
            return declaredMethod.invoke(null, args);
        } catch (Throwable error) {
            logReflectionError(error);
            return null;
        }
    }

    public static Object getStaticField(String className, Object target, String fieldName) {
        try {
            // For a static field, Field.get ignores target; for an instance field, target must be
            // an instance of the named class.
            Field declaredField = Class.forName(className).getDeclaredField(fieldName);
            declaredField.setAccessible(true);
            return declaredField.get(target);
        } catch (Throwable error) {
            logReflectionError(error);
            return null;
        }
    }

    public static Object invokeMethod(String className, String methodName, Object target, Class[] argTypes, Object[] args) {
        try {
            Method declaredMethod = Class.forName(className).getDeclaredMethod(methodName, argTypes);
            declaredMethod.setAccessible(true);
            return declaredMethod.invoke(target, args);
        } catch (Throwable error) {
            logReflectionError(error);
            return null;
        }
    }

    public static Object invokeMethodOn(Class clazz, String methodName, Object target, Class[] argTypes, Object[] args) {
        try {
            // getDeclaredMethod finds only methods declared on this exact class, not inherited
            // ones; the same holds for the name-based helpers.
            Method declaredMethod = clazz.getDeclaredMethod(methodName, argTypes);
            declaredMethod.setAccessible(true);
            return declaredMethod.invoke(target, args);
        } catch (Throwable error) {
            logReflectionError(error);
            return null;
        }
    }

    /**
     * An InvocationTargetException is replaced by the exception the invoked code threw, and if it
     * has no cause nothing is logged at all. Missing methods or fields are logged as warnings with
     * the exception text, and anything else as an error with the throwable attached.
     */
    private static void logReflectionError(Throwable error) {
        if (error instanceof InvocationTargetException) {
            Throwable cause = error.getCause();
            if (cause != null) {
                error = cause;
            } else {
                return;
            }
        }
        if ((error instanceof NoSuchMethodException) || (error instanceof NoSuchFieldException)) {
            SecurityKeyLogger.logWarning("SecurityKey", error.toString());
        } else {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + error.getMessage(), error);
        }
    }
}
