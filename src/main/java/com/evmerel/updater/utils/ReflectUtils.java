/*
 * Wraps Java reflection so callers can load classes, read and write fields, call methods and
 * create objects by name. Most helpers catch any exception, log it under TAG and return null, -1
 * or nothing, so a failed lookup looks the same as a real null result. invokeMethodAll,
 * invokeDeclaredStaticMethod and newInstance instead let exceptions reach the caller. Several
 * invoke helpers derive parameter types from the arguments' runtime classes, so a method matches
 * only when its declared types equal those derived types exactly.
 */
package com.evmerel.updater.utils;

import android.util.AndroidRuntimeException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {
    private static final String TAG = "Updater/ReflectUtils";

    // 获取类
    public static Class getClass(String clzName) {
        Class clz = null;
        try {
            // A missing class is logged and gives null; getResourceID relies on that null to skip
            // the field read.
            clz = Class.forName(clzName);
        } catch (ClassNotFoundException e) {
            LogUtils.e(TAG, clzName + " is not found!");
        }
        return clz;
    }

    // 获取静态变量的值
    public static Object getStaticField(String clzName, String fieldName) {
        Object obj = null;
        try {
            Class clz = Class.forName(clzName);
            // getField sees only public fields, inherited ones included. For a static field, get
            // ignores its receiver, so passing the Class works. A missing class or field, or a
            // non-static field, ends in the catch and yields null.
            obj = clz.getField(fieldName).get(clz);
        } catch (Exception e) {
            LogUtils.e(TAG, "getStaticField exception" + e.toString());
        }
        return obj;
    }

    // 获取静态变量的值
    public static Object getStaticField(Class clz, String fieldName) {
        Object obj = null;
        try {
            obj = clz.getField(fieldName).get(clz);
        } catch (Exception e) {
            LogUtils.e(TAG, "getStaticField", e);
        }
        return obj;
    }

    // 设置静态变量的值
    public static void setStaticField(Class clz, String fieldName, Object obj) {
        try {
            // The receiver is null because only a static field is meant. A final field or a value
            // of the wrong type makes set throw, which is logged and dropped.
            clz.getField(fieldName).set(null, obj);
        } catch (Exception e) {
            LogUtils.e(TAG, "getStaticField", e);
        }
    }

    // 获取变量
    public static Object getDeclaredField(Object obj, String field) {
        try {
            // Returns the Field object itself, not its value, and searches only the runtime class,
            // not its superclasses; getDeclaredFieldValue reads the value.
            return obj.getClass().getDeclaredField(field);

        } catch (Exception e) {
            LogUtils.e(TAG, "getDeclaredField exception ", e);
        }
        return null;
    }

    // 设置变量的值
    public static void setDeclaredField(Object obj, String fieldName, Object value) {
        try {
            // getDeclaredField covers only fields declared on the runtime class, so a field
            // inherited from a superclass is not found and nothing is set.
            Field f = obj.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            f.set(obj, value);
        } catch (Exception e) {
            LogUtils.e(TAG, "setDeclaredField exception ", e);
        }
    }

    // 获取私有变量的值
    public static Object getDeclaredFieldValue(Object obj, String field) {
        try {
            Field p = obj.getClass().getDeclaredField(field);

            // setAccessible allows private fields to be read. A missing field or a failed read
            // returns null, just as a field whose value is null does.
            p.setAccessible(true);
            return p.get(obj);
        } catch (Exception e) {
            LogUtils.e(TAG, "getDeclaredFieldValue exception ", e);
        }
        return null;
    }
    

    public static int getResourceID(String name) {
        try {
            // Splits at the last dot, e.g. "com.example.R$id.title" gives class "com.example.R$id"
            // and field "title". A name without a dot makes substring throw, which the catch turns
            // into -1.
            String clzName = name.substring(0, name.lastIndexOf("."));
            String objName = name.substring(name.lastIndexOf(".") + 1, name.length());

            if (getClass(clzName) != null) {
                // A missing field gives null from getStaticField, and unboxing it to int throws; a
                // non-Integer value throws ClassCastException. Both end as -1.
                return (Integer) getStaticField(clzName, objName);
            }

        } catch (Exception e) {
            LogUtils.e(TAG, e.toString());
        }

        return -1;
    }

    // 执行某个方法
    public static Object invokeDeclaredMethod(Object obj, String methodName, Object... parms) {
        // Only methods declared on the runtime class itself are searched, at any access level;
        // inherited methods are not found. With no arguments parmTypes stays null, which means an
        // empty parameter list.
        try {
            Class objClz = obj.getClass();

            Class[] parmTypes = null;
            if (parms != null && parms.length > 0) {
                parmTypes = new Class[parms.length];

                int index = 0;
                // Integer, Float, Double and Boolean map to primitive classes, e.g. passing 0.5f
                // looks for a float parameter, so a method declared with Integer, Object or an
                // interface type will not match. Long, Short, Byte and Character keep their
                // wrapper classes.
                for (Object parm : parms) {
                    // A null argument leaves a null entry, so the lookup below cannot match and
                    // the call ends in the catch with null.
                    if (parm == null) {
                        parmTypes[index] = null;
                    } else if (parm.getClass() == Integer.class) {
                        parmTypes[index] = int.class;
                    } else if (parm.getClass() == Float.class) {
                        parmTypes[index] = float.class;
                    } else if (parm.getClass() == Double.class) {
                        parmTypes[index] = double.class;
                    } else if (parm.getClass() == Boolean.class) {
                        parmTypes[index] = boolean.class;
                    } else {
                        parmTypes[index] = parm.getClass();
                    }
                    ++index;
                }
            }

            Method method = objClz.getDeclaredMethod(methodName, parmTypes);

            method.setAccessible(true);
            // invoke unboxes the arguments. An exception thrown by the target arrives wrapped in
            // InvocationTargetException, is logged, and the result is null.
            return method.invoke(obj, parms);
        } catch (Exception e) {
            LogUtils.e(TAG, "invokeDeclaredMethod " + e.toString() + ", method:" + methodName);
        }
        return null;
    }

    // 执行某个方法
    public static Object invokeDeclaredMethod(String clzName, Object instance, String methodName,
            Object... parms) {
        try {
            // Same type mapping as the overload above, but the class is loaded by name and
            // instance is only the receiver. A method declared on clzName can therefore be called
            // on a subclass instance, or with a null instance when it is static.
            Class objClz = Class.forName(clzName);

            Class[] parmTypes = null;
            if (parms != null && parms.length > 0) {
                parmTypes = new Class[parms.length];

                int index = 0;
                for (Object parm : parms) {
                    if (parm == null) {
                        parmTypes[index] = null;
                    } else if (parm.getClass() == Integer.class) {
                        parmTypes[index] = int.class;
                    } else if (parm.getClass() == Float.class) {
                        parmTypes[index] = float.class;
                    } else if (parm.getClass() == Double.class) {
                        parmTypes[index] = double.class;
                    } else if (parm.getClass() == Boolean.class) {
                        parmTypes[index] = boolean.class;
                    } else {
                        parmTypes[index] = parm.getClass();
                    }
                    ++index;
                }
            }

            Method method = objClz.getDeclaredMethod(methodName, parmTypes);
            method.setAccessible(true);
            return method.invoke(instance, parms);
        } catch (Exception e) {
            LogUtils.e(TAG, "invokeDeclaredMethod " + e.toString() + ", method:" + methodName);
        }
        return null;
    }

    // 通过反射执行方法
    public static Object invokeDeclaredMethod(Object obj, String methodName, Class<?>[] paramTypes,
            Object[] params) {
        try {
            // The caller gives exact parameter types, so null arguments and parameters typed as
            // supertypes or interfaces work. The search still covers only methods declared on the
            // runtime class.
            Method m = obj.getClass().getDeclaredMethod(methodName, paramTypes);
            m.setAccessible(true);
            return m.invoke(obj, params);
        } catch (Exception e) {
            LogUtils.e(TAG, "invokeDeclaredMethod " + e.toString() + ", method:" + methodName);
        }
        return null;
    }

    // 执行某个接口方法，参数只接受一个
    public static Object invokeSingleParamMethod(Object obj, String methodName, String clzName,
            Object param) {
        try {
            // getMethod searches public methods, inherited ones included. The single parameter
            // type is loaded from clzName, so naming an interface lets an implementation be
            // passed. If clzName cannot be loaded the type is null and the lookup fails into the
            // catch.
            Method method = obj.getClass().getMethod(methodName, getClass(clzName));
            method.setAccessible(true);
            return method.invoke(obj, param);
        } catch (Exception e) {
            LogUtils.e(TAG, "invokeDeclaredMethod exception ", e);
        }
        return null;
    }

    // 执行某个方法
    public static Object invokeMethod(Object obj, String methodName, Object... parms) {
        try {
            Class objClz = obj.getClass();

            Class[] parmTypes = null;
            if (parms != null && parms.length > 0) {
                parmTypes = new Class[parms.length];

                int index = 0;
                for (Object parm : parms) {
                    if (parm == null) {
                        parmTypes[index] = null;
                    } else if (parm.getClass() == Integer.class) {
                        parmTypes[index] = int.class;
                    } else if (parm.getClass() == Float.class) {
                        parmTypes[index] = float.class;
                    } else if (parm.getClass() == Double.class) {
                        parmTypes[index] = double.class;
                    } else if (parm.getClass() == Boolean.class) {
                        parmTypes[index] = boolean.class;
                    } else {
                        parmTypes[index] = parm.getClass();
                    }
                    ++index;
                }
            }

            // Unlike invokeDeclaredMethod, getMethod finds only public methods, but it includes
            // those inherited from superclasses and interfaces; the argument-to-type mapping is
            // the same.
            Method method = objClz.getMethod(methodName, parmTypes);
            method.setAccessible(true);
            return method.invoke(obj, parms);
        } catch (Exception e) {
            LogUtils.e(TAG, "invokeDeclaredMethod " + e.toString() + ", method:" + methodName);
        }
        return null;
    }

    // 参数按 (值, 类型) 成对传入
    public static Object invokeMethodWithClassType(Object obj, String methodName, Object... parms) {
        try {
            // Arguments come as value/type pairs, e.g. ("hi", CharSequence.class) calls
            // methodName(CharSequence) with "hi". An odd count returns null before any lookup, and
            // a null parms array throws and is caught.
            int membrane = parms.length % 2;
            LogUtils.i(TAG, "invokeMethodWithClassType membrane = "+ membrane);
            if (parms.length > 0 && membrane != 0) {
                return null;
            }
            
            int types = parms.length / 2;
            Class objClz = obj.getClass();
            Object realParms[] = new Object[types];
            Class[] parmTypes = null;
            if (types > 0) {
                parmTypes = new Class[types];
                // Pair i reads its value from slot 2*i and its type from slot 2*i+1, so two pairs
                // use slots 0..3. A non-Class in an odd slot throws ClassCastException into the
                // catch.
                for (int i = 0; i < types; i++) {
                        parmTypes[i] = (Class)parms[2*i+1];
                        realParms[i] = parms[2*i];
                }
            }
            
            // With zero pairs, parmTypes stays null and realParms is empty, which selects a public
            // no-argument method.
            Method method = objClz.getMethod(methodName, parmTypes);
            method.setAccessible(true);
            return method.invoke(obj, realParms);
        } catch (Exception e) {
            LogUtils.e(TAG, "invokeMethodWithClassType " + e.toString() + ", method:" + methodName);
        }
        return null;
    }

    // 执行某个方法
    public static Object invokeMethodAll(Object obj, String methodName, Object... parms)
            throws Exception {
        // Walks from the runtime class up through its superclasses, so a private or protected
        // method declared on an ancestor can be called. The type mapping and the call are not
        // wrapped in a catch, so their exceptions reach the caller.
        Class objClz = obj.getClass();
        Method method = null;
        Class[] parmTypes = null;
        if (parms != null && parms.length > 0) {
            parmTypes = new Class[parms.length];

            int index = 0;
            for (Object parm : parms) {
                // A null argument makes getClass throw NullPointerException to the caller.
                // Integer, Float and Double map to primitives, but Boolean keeps its wrapper class
                // here.
                if (parm.getClass() == Integer.class) {
                    parmTypes[index] = int.class;
                } else if (parm.getClass() == Float.class) {
                    parmTypes[index] = float.class;
                } else if (parm.getClass() == Double.class) {
                    parmTypes[index] = double.class;
                } else {
                    parmTypes[index] = parm.getClass();
                }
                ++index;
            }
        }
        // The walk stops before Object, so methods declared only on Object are not searched.
        // getDeclaredMethod throws NoSuchMethodException rather than returning null, so a miss is
        // logged in the catch and the loop moves on to the superclass.
        while (objClz != Object.class) {
            try {
                method = objClz.getDeclaredMethod(methodName, parmTypes);
                LogUtils.d(TAG, "**** getDeclaredMethod " + method);
                if (method != null) {
                    break;
                }
                LogUtils.d(TAG, "&&&&&&& getDeclaredMethod " + objClz.getMethod(methodName, parmTypes));
            } catch (Exception e) {
                LogUtils.e(TAG, "invokeMethodAll exception " + e);
            }
            objClz = objClz.getSuperclass();
        }
        if (method == null) {
            throw new AndroidRuntimeException("can not find method: " + methodName);
        }
        method.setAccessible(true);
        return method.invoke(obj, parms);
    }

    // 通过反射执行方法
    public static Object invokeMethodAll(Object obj, String methodName, Class<?>[] paramTypes,
            Object[] params) throws Exception {
        Class objClz = obj.getClass();
        Method method = null;

        // Same superclass walk as the overload above, but with caller-given parameter types, so
        // null arguments and supertype parameters are accepted.
        while (objClz != Object.class) {
            try {
                method = objClz.getDeclaredMethod(methodName, paramTypes);
                if (method != null) {
                    break;
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "invokeMethodAll exception " + e);
            }
            objClz = objClz.getSuperclass();
        }
        if (method == null) {
            throw new AndroidRuntimeException("can not find method: " + methodName);
        }
        method.setAccessible(true);
        return method.invoke(obj, params);
    }

    // 执行静态方法
    public static Object invokeDeclaredStaticMethod(Class objClz, String methodName, Object... parms)
            throws Exception {
        // Types are the arguments' exact runtime classes with no primitive mapping. A static
        // method taking int is therefore not matched by an Integer argument, and a null argument
        // throws NullPointerException to the caller.
        Class[] parmTypes = null;
        if (parms != null && parms.length > 0) {
            parmTypes = new Class[parms.length];

            int index = 0;
            for (Object parm : parms) {
                parmTypes[index] = parm.getClass();
                ++index;
            }
        }
        Method method = objClz.getDeclaredMethod(methodName, parmTypes);
        method.setAccessible(true);
        return method.invoke(null, parms);
    }

    // 执行静态方法
    public static Object invokeDeclaredStaticMethod(String clzName, String methodName, Object... parms)
            throws Exception {
        Class objClz = Class.forName(clzName);

        Class[] parmTypes = null;
        if (parms != null && parms.length > 0) {
            parmTypes = new Class[parms.length];

            int index = 0;
            for (Object parm : parms) {
                parmTypes[index] = parm.getClass();
                ++index;
            }
        }
        Method method = objClz.getDeclaredMethod(methodName, parmTypes);
        method.setAccessible(true);
        return method.invoke(null, parms);
    }

    /**
     * 通过反射创建对象
     * 
     * @param className 类名
     * @param args 构造方法的参数
     * @return 创建的实例对象
     */
    public static Object newInstance(String className, Object[] args) throws NoSuchMethodException,
            SecurityException, ClassNotFoundException, InstantiationException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // Null parameterTypes makes the three-argument overload derive them from the runtime
        // classes of args.
        return newInstance(className, args, null);
    }


    /**
     * A null args array uses the no-argument constructor via clazz.newInstance. Otherwise
     * getConstructor, which sees only public constructors, is matched against parameterTypes when
     * given, or against the exact runtime classes of args. A constructor taking int or an
     * interface therefore needs explicit parameterTypes, and a null element in args throws
     * NullPointerException.
     */
    public static Object newInstance(String className, Object[] args, Class<?>[] parameterTypes)
            throws NoSuchMethodException, SecurityException, ClassNotFoundException,
            InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        Class<?> clazz = Class.forName(className);
        Constructor construct = null;
        if (null == args) {
            return clazz.newInstance();
        }
        if (parameterTypes == null) {
            Class[] classArgs = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                classArgs[i] = args[i].getClass();
            }
            construct = clazz.getConstructor(classArgs);
        } else {
            construct = clazz.getConstructor(parameterTypes);
        }
        return construct.newInstance(args);
    }
}
