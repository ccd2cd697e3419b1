/*
 * Wraps reflective calls into platform classes: a dialog slide switch, reads of
 * android.os.SystemProperties, and night-mode setters on views and WebSettings. Each method finds
 * a method by name, makes it accessible and invokes it, catching every exception so failures only
 * log and return a fallback.
 */
package com.vivo.tipssdk.util;

import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;

import java.lang.reflect.Method;

/**
 * reflect util
 */
public final class ReflectUtil {

    /**
     * reflect setWindowSlide
     *
     * @param dialog dialog
     * @param isOpen true or false
     * @return Object Execution result
     */
    public static Object setWindowSlide(Dialog dialog, boolean isOpen) {
        Object temp = null;
        try {
            // getDeclaredMethod searches only Dialog itself, so a method that is absent there
            // raises NoSuchMethodException and goes to the catch.
            Method declaredMethod = Dialog.class.getDeclaredMethod("setWindowSlide", boolean.class);
            declaredMethod.setAccessible(true);
            temp = declaredMethod.invoke(dialog, isOpen);
            LogUtil.info("ReflectUtil", "setWindowSlide invoke excuted = " + temp);
        } catch (Exception e) {
            // On failure the exception message replaces the result, so callers get a String,
            // possibly null, instead of an exception.
            temp = e.getMessage();
            LogUtil.errorWithThrowable("ReflectUtil", e);
        }
        return temp;
    }

    /**
     * reflect invoke SystemProperty
     *
     * @param methodName method name
     * @param key key
     * @param defaultValue default Value
     * @return Object Execution result
     */
    private static Object invokeSystemProperty(String methodName, String key, Object defaultValue) {
        // Starting from defaultValue means any failure in lookup or invoke returns the caller's
        // default unchanged.
        Object temp = defaultValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            // The looked-up signature takes two Strings, so a non-String defaultValue makes invoke
            // throw and the default is returned.
            Method m = findMethod(c,
                    methodName, String.class, String.class);
            temp = m.invoke(null, key, defaultValue);
        } catch (Exception e) {
            LogUtil.errorWithThrowable("ReflectUtil", e);
        }
        return temp;
    }

    /**
     * reflect getSyetemProperty
     *
     * @param  key key
     * @return String execution result
     */
    static String getSystemProperty(String key) {
        String string = null;
        try {
            Class<?> spClazz = Class.forName("android.os.SystemProperties");
            // The one-argument get takes no default, so any failure leaves the result null.
            Method getMethod = findMethod(spClazz,
                    "get", String.class);
            Object ret = getMethod.invoke(null, key);
            if (ret != null) {
                string = (String) ret;
            }
        } catch (Exception e) {
            LogUtil.errorWithThrowable("ReflectUtil", e);
        }
        return string;
    }

    /**
     * reflect getSystemPropertyOrDefault
     *
     * @param key key
     * @param defaultValue defaultvalue
     * @return String execution result
     */
    static String getSystemPropertyOrDefault(String key, String defaultValue) {
        // The String cast holds for a String default, which comes back either from the property
        // call or unchanged from the catch path.
        return (String) invokeSystemProperty(
                "get", key, defaultValue);
    }

    private static Method findMethod(Class<?> targetClass, String name, Class<?>... parameterTypes)
            throws Exception {
        // setAccessible lets non-public members be invoked; the Method is not cached, so each call
        // repeats the lookup.
        Method m = targetClass.getDeclaredMethod(name, parameterTypes);
        m.setAccessible(true);
        return m;
    }

    /**
     * set view nightMode
     *
     * @param view  view
     * @param nightmode nightmode
     */
    public static void setViewNightMode(View view, int nightmode) {
        try {
            Class<?> vivoBaseViewClass;
            String baseViewName;
            // From API 29 the setter is looked up on View itself; earlier releases use the named
            // base-view class, and a missing class or method is only logged.
            if (Build.VERSION.SDK_INT >= 29) {
                baseViewName = "android.view.View";
            } else {
                baseViewName = "android.view.VivoBaseView";
            }
            vivoBaseViewClass = Class.forName(baseViewName);
            Method setSmartColorModeMethod = vivoBaseViewClass.getDeclaredMethod("setNightMode",
                    int.class);
            setSmartColorModeMethod.setAccessible(true);
            setSmartColorModeMethod.invoke(view, nightmode);
        } catch (Exception e) {
            LogUtil.error("ReflectUtil", "e = " + e.getMessage());
        }
    }

    /**
     * set the websettings nightmode
     *
     * @param webSettings webSettings
     * @param mode nightmode
     */
    public static void setWebSettingsNightMode(WebSettings webSettings, int mode) {
        try {
            // The mode int is passed through unchanged; if the method is absent the settings stay
            // untouched apart from a log line.
            Method setNightMode = WebSettings.class.getDeclaredMethod("setNightMode", int.class);
            setNightMode.setAccessible(true);
            setNightMode.invoke(webSettings, mode);
        } catch (Exception e) {
            LogUtil.error("ReflectUtil", "e = " + e.getMessage());
        }
    }
}
