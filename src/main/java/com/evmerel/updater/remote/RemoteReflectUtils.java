/*
 * Reflection helpers that load a class by name and call methods on objects or classes found by
 * name. The two instance helpers log any failure and return null, while invokeStaticMethod throws
 * to its caller.
 */
package com.evmerel.updater.remote;

import java.lang.reflect.Method;

/**
 * Desc:系统类反射工具类
 */

public class RemoteReflectUtils {
    public final static String TAG = "Updater/remote/ReflectUtils";

    public static Class loadClass(String className) {
        Class classType = null;
        try {
            // Returns null when the class is missing, after logging the failure.
            classType = Class.forName(className);
        } catch (ClassNotFoundException e) {
            RemoteLog.logError(TAG, className + " is not found!");
        }
        return classType;
    }

    public static Object invokeMethod(Object obj, String declaredMethod, Object... args) {
        Object result = null;
        try {
            Class cls = obj.getClass();

            //为了防止基础类型被自动装箱的问题
            Class[] parameterType = null;
            if (args != null && args.length > 0) {
                parameterType = new Class[args.length];
                int i = 0;
                for (Object object : args) {
                    // Integer, Float and Double map to their primitive types so that methods
                    // declared with int, float or double parameters can be found. Other boxed
                    // types, such as Long or Boolean, stay boxed, so a method declared with a long
                    // parameter does not match.
                    if (object.getClass() == Integer.class) {
                        parameterType[i] = int.class;
                    } else if (object.getClass() == Float.class) {
                        parameterType[i] = float.class;
                    } else if (object.getClass() == Double.class) {
                        parameterType[i] = double.class;
                    } else {
                        parameterType[i] = object.getClass();
                    }
                    i++;
                }
            }
            // getMethod finds only public methods, including inherited ones.
            Method method = cls.getMethod(declaredMethod, parameterType);
            method.setAccessible(true);
            result = method.invoke(obj, args);
        } catch (Exception e) {
            RemoteLog.logErrorWithThrowable(TAG, "invokeDeclaredMethod", e);
        }
        return result;
    }

    public static Object invokeMethodByTypeName(Object obj, String declaredMethod, String typeName, Object arg){
        Object result = null;
        try {
            Class cls = obj.getClass();
            Class clsParm = loadClass(typeName);
            Method method = cls.getMethod(declaredMethod, clsParm);
            method.setAccessible(true);
            result = method.invoke(obj, arg);
        } catch (Exception e) {
            RemoteLog.logErrorWithThrowable(TAG, "invokeDeclaredMethod", e);
        }
        return result;
    }


    public static Object invokeStaticMethod(String className, String declaredMethod, Object... args)
            throws Exception {
        Class cls = Class.forName(className);

        Class[] parameterType = null;
        if (args != null && args.length > 0) {
            parameterType = new Class[args.length];
            int i = 0;
            for (Object object : args) {
                // No primitive mapping here: each argument's own class is used, so the method must
                // be declared with the boxed types.
                parameterType[i] = object.getClass();
                i++;
            }
        }

        // getDeclaredMethod searches only the named class itself, at any access level, and not its
        // superclasses.
        Method method = cls.getDeclaredMethod(declaredMethod, parameterType);
        method.setAccessible(true);
        return method.invoke(null, args);
    }
}
