/*
 * Reads OS name and version values through reflection on classes looked up by name: FtBuild when
 * BuildUtils.hasFtBuild reports it, otherwise SystemProperties. The values are cached in static
 * fields. The public boolean flag is computed once at class load by checkVivoRom, while osName,
 * osVersion and romVersion are filled lazily on first call, with sentinel values marking "not yet
 * loaded". Version property values are parsed as floats after dropping the "rom_" prefix.
 */
package com.vivo.upgradelibrary.common.utils;

import android.text.TextUtils;

import com.vivo.upgradelibrary.common.log.LogUtil;

import java.lang.reflect.Method;

public class ReflectUtils2 {
    /**
     * TAG is declared before the flag below, so it is already set when checkVivoRom logs during
     * class initialization.
     */
    private final static String TAG = ReflectUtils2.class.getSimpleName();
    public static final boolean isVivoRom = checkVivoRom();
    private static float osVersion = -1;
    /**
     * -2 means not loaded yet; a failed load stores -1, which is then returned without retrying.
     */
    private static float romVersion = -2;
    private static String osName;

    private static boolean checkVivoRom() {
        float romV = 0;
        float vosV = 0;
        try {
            if (BuildUtils.hasFtBuild()) {
                vosV = getRomVersionFallback();
            } else {
                Class<?> spClazz = Class.forName("android.os.SystemProperties");
                Method getMethod = getAccessibleMethod(spClazz, "get", String.class, String.class);
                // Both values must carry the prefix; for example "rom_3.0" parses to 3.0. A value
                // that does not parse after the prefix throws and is caught, leaving that version
                // at 0 unless it was parsed before the failure.
                String systemRom = (String) getMethod.invoke(null, "ro.vivo.rom", "@><@");
                String systemVivoOS = (String) getMethod.invoke(null, "ro.vivo.rom.version", "@><@");
                if (!TextUtils.isEmpty("rom_")) {
                    romV = Float.parseFloat(systemRom.substring("rom_".length()));
                    vosV = Float.parseFloat(systemVivoOS.substring("rom_".length()));
                }
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "get SystemProperties ro.vivo.rom/ro.vivo.rom.version failed.");
        }
        // True when either version is at least 3: romV 2.5 with vosV 3.0 gives true, and both at 0
        // after a failure gives false.
        return romV >= 3 || vosV >= 3;
    }

    public static Method getAccessibleMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try {

            // getDeclaredMethod sees only methods declared on clazz itself, not inherited ones;
            // setAccessible lets non-public methods be invoked.
            Method declaredMethod = clazz.getDeclaredMethod(methodName, parameterTypes);
            declaredMethod.setAccessible(true);
            return declaredMethod;
        } catch (Throwable throwable) {
            // Checked reflection exceptions are rethrown unchanged without being declared, so
            // callers must catch Exception or Throwable themselves.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows the given throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is unchecked after erasure, so the original throwable escapes as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) throwable;
    }

    private static String loadOsName() {
        // Only a non-empty name is cached; an empty or null result is looked up again on the next
        // call.
        if (!TextUtils.isEmpty(osName)) {
            return osName;
        }
        if (BuildUtils.hasFtBuild()) {
            try {
                Class<?> classType = Class.forName("android.os.FtBuild");
                Method method = classType.getMethod("getOsName");
                osName = (String) method.invoke(null);
            } catch (Exception e) {
                LogUtil.info(TAG, "getOsVersion error :" + e);
            }
        }
        if (TextUtils.isEmpty(osName)) {
            osName = getOsNameFromProps();
        }
        return osName;
    }

    private static float getOsVersion() {
        // Only a positive version is cached; -1 from a failed lookup, or 0, triggers a new lookup
        // on each call.
        if (osVersion > 0) {
            return osVersion;
        }
        if (BuildUtils.hasFtBuild()) {
            try {
                Class<?> classType = Class.forName("android.os.FtBuild");
                Method method = classType.getMethod("getOsVersion");
                String osVersions = (String) method.invoke(null);
                osVersion = Float.parseFloat(osVersions);
            } catch (Exception e) {
                LogUtil.info(TAG, "getOsVersion error :" + e);
            }
        }
        if (osVersion < 0) {
            osVersion = getRomVersionFromProps();
        }
        return osVersion;
    }

    private static String getOsNameFromProps() {
        try {
            Class<?> spClazz = Class.forName("android.os.SystemProperties");
            Method getMethod = getAccessibleMethod(spClazz, "get",
                    String.class, String.class);
            return (String) getMethod.invoke(
                    null, "ro.vivo.os.name", "");
        } catch (Exception e) {
            LogUtil.info(TAG, "getOsVersionBelowArdQ error :" + e);
        }
        return null;
    }

    private static float getRomVersionFromProps() {
        try {
            Class<?> spClazz = Class.forName("android.os.SystemProperties");
            Method getMethod = getAccessibleMethod(spClazz, "get",
                    String.class, String.class);
            String systemVivoOS = (String) getMethod.invoke(null,
                    "ro.vivo.rom.version", "@><@");
            return Float.parseFloat(systemVivoOS.substring("rom_".length()));
        } catch (Exception e) {
            LogUtil.info(TAG, "getOsVersionBelowArdQ error :" + e);
        }
        return -1;
    }

    private static float getRomVersionFallback() {
        try {
            Class<?> spClazz = Class.forName("android.os.SystemProperties");
            Method getMethod = getAccessibleMethod(spClazz, "get", String.class, String.class);
            String systemVivoOS = (String) getMethod.invoke(null, "ro.vivo.rom.version", "@><@");
            return Float.parseFloat(systemVivoOS.substring("rom_".length()));
        } catch (Exception e) {
            LogUtil.info(TAG, "getOsVersionBelowArdQ error :" + e);
        }
        return -1;
    }

    /**
     * 是否是新系统
     *
     */
    public static boolean isFuntouchOs() {
        boolean overseas = DeviceInfoUtils.isOverseas();
        // Requires a non-overseas device, an OS version of at least 13, and an OS name exactly
        // equal to the fixed literal; the name is only loaded if the first two checks pass.
        return !overseas && getOsVersion() >= 13 && "Funtouch".equals(loadOsName());
    }

    public static String getOsName() {

        String osName = loadOsName();
        if(TextUtils.isEmpty(osName)){
            LogUtil.info(TAG, "obtainOsName: defaultValue");
            // A missing name falls back to the same literal that isFuntouchOs compares against,
            // though isFuntouchOs itself does not apply this default.
            osName = "Funtouch";
        }

        return osName;
    }

    /**
     * 反射获取系统融合版本名称
     *
     */
    public static float getRomVersion() {

        if (romVersion != -2) {
            return romVersion;
        }
        try {
            Class<?> classType = Class.forName("android.os.FtBuild");
            Method method = classType.getMethod("getRomVersion");
            // The invoked method's result must be a Float; any other type or a missing class
            // throws and is caught as Throwable.
            romVersion = (Float) method.invoke(null);
        } catch (Throwable e) {
            LogUtil.error(TAG, "getRomVersion", e);
            romVersion = -1;
        }

        return romVersion;
    }
}
