/*
 * Reflection helpers that load classes, read static fields, call instance or static methods and
 * build objects, taking parameter types from the runtime classes of the arguments. loadClass,
 * getStaticField, getStaticIntField and invokeMethod log failures and return null or -1.
 * invokeStaticMethod and newInstance let exceptions reach the caller, which is why BaseFrameUtils
 * wraps those calls in try blocks.
 */
package com.vivo.updaterbaseframe.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils2 {

    /**
     * Returns null when the class is not found, after logging it.
     */
    public static Class loadClass(String classPath) {
        Class classType = null;
        try {
            classType = Class.forName(classPath);
        } catch (ClassNotFoundException e) {
            LogUtils2.logError("Updater/ReflectUtils", classPath + " is not found!");
        }
        return classType;
    }

    public static Object getStaticField(String classPath, String field) {
        Object obj = null;

        try {
            Class clazz = Class.forName(classPath);
            // For a static field, the object passed to get is ignored.
            obj = clazz.getField(field).get(clazz);
        } catch (Exception e) {
            LogUtils2.logError("Updater/ReflectUtils", "getStaticField exception" + e.toString());
        }
        return obj;
    }

    /**
     * Takes one dotted path and splits it at the last dot:
     * "com.android.internal.R$style.Theme_Dialog_Alert" gives class "com.android.internal.R$style"
     * and field "Theme_Dialog_Alert". A missing class, a missing field (null unboxing) or a path
     * with no dot (substring to -1 throws) all yield -1.
     */
    public static int getStaticIntField(String field) {
        try {
            String classPath = field.substring(0, field.lastIndexOf("."));
            String fieldName = field.substring(field.lastIndexOf(".") + 1, field.length());
            Class clazz = loadClass(classPath);
            if (clazz != null) {
                return (Integer) getStaticField(classPath, fieldName);
            }
        } catch (Exception e) {
            LogUtils2.logError("Updater/ReflectUtils", e.toString());
        }
        return -1;
    }

    /**
     * Boxed Integer, Float and Double are mapped to int, float and double, so methods declared
     * with those primitives are found. Any other argument uses its exact runtime class:
     * put("slot", Long.valueOf(0)) looks up put(String, Long). getMethod sees only public methods,
     * inherited ones included. Lookup or invocation failures are logged and give null, and void
     * methods also give null.
     */
    public static Object invokeMethod(Object instance, String method, Object ... args) {
        Method m;
        try {
            Class clazz = instance.getClass();
            Class[] classType = null;
            if (args != null && args.length > 0) {
                classType = new Class[args.length];
                for (int i = 0, count = args.length; i < count; i++) {
                    if (args[i] == null) {
                        classType[i] = null;
                    } else if (args[i].getClass() == Integer.class) {
                        classType[i] = int.class;
                    } else if (args[i].getClass() == Float.class) {
                        classType[i] = float.class;
                    } else if (args[i].getClass() == Double.class) {
                        classType[i] = double.class;
                    } else {
                        classType[i] = args[i].getClass();
                    }
                }
            }
            m = clazz.getMethod(method, classType);
            m.setAccessible(true);
        } catch (Exception e) {
            LogUtils2.logError("Updater/ReflectUtils", "invokeDeclaredMethod " + e.toString()
                    + ", method:" + method);
            return null;
        }
        try {
            return m.invoke(instance, args);
        } catch (Exception e2) {
            LogUtils2.logError("Updater/ReflectUtils", "invokeDeclaredMethod " + e2.toString()
                    + ", method:" + method);
            return null;
        }
    }

    /**
     * Parameter types are the exact runtime classes, with no primitive mapping, and a null
     * argument throws NullPointerException at getClass. getDeclaredMethod finds methods of any
     * access declared on that class itself, and setAccessible allows calling private ones.
     */
    public static Object invokeStaticMethod(String classPath, String method, Object ... args)
            throws Exception {
        Class clazz = Class.forName(classPath);
        Class[] classType = null;
        if (args != null && args.length > 0) {
            classType = new Class[args.length];
            for (int i = 0, count = args.length; i < count; i++) {
                classType[i] = args[i].getClass();
            }
        }
        Method m = clazz.getDeclaredMethod(method, classType);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Passes a null type array, so the constructor signature is taken from the arguments' runtime
     * classes.
     */
    public static Object newInstance(String className, Object[] args)
            throws NoSuchMethodException,
            SecurityException, ClassNotFoundException, InstantiationException,
            IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        return newInstance(className, args, null);
    }

    /**
     * Null args use the no-argument constructor. Otherwise the given classType, or else the exact
     * runtime classes of args, selects a public constructor through getConstructor.
     */
    public static Object newInstance(String className, Object[] args, Class<?>[] classType)
            throws NoSuchMethodException,
            SecurityException, ClassNotFoundException, InstantiationException,
            IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        Class clazz = Class.forName(className);
        Constructor con;
        if (args != null) {
            if (classType == null) {
                classType = new Class<?>[args.length];
                for (int i = 0, count = args.length; i < count; i++) {
                    classType[i] = args[i].getClass();
                }
                con = clazz.getConstructor(classType);
            } else {
                con = clazz.getConstructor(classType);
            }
            return con.newInstance(args);
        } else {
            return clazz.newInstance();
        }
    }

}
