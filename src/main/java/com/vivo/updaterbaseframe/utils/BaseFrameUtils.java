/*
 * Holds the enums passed as parameters to the strategy callbacks (for example CheckTrigeType to
 * BaseStrategy.onCheckEnd, InstallStrategy to the install callbacks and UpdateMethod to the
 * system-update callbacks), plus static helpers that read device state. System properties, theme
 * ids and SIM lock state come from hidden framework classes, which are reached through
 * ReflectUtils2. Screen, battery and audio state come from the public system services. Lookups
 * that fail fall back to a default value, or to true in the PIN-lock check, instead of throwing to
 * the caller.
 */
package com.vivo.updaterbaseframe.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.telephony.FtTelephony;
import android.telephony.FtTelephonyAdapter;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

public class BaseFrameUtils {

    public static enum DownloadType {
        DIALOG_BACKGROUND_DOWNLOAD, DIALOG_DOWNLOAD_AND_INSTALL, NOTI_BACKGROUND_DOWNLOAD,
        NOTI_DOWNLOAD_AND_INSTALL, NORMAL_MANUAL_DOWNLOAD, 
        AUTO_DOWNLOAD
    }

    /**
     * Passed as the trigeType argument of BaseStrategy.onCheckEnd to tell strategies what started
     * a check.
     */
    public static enum CheckTrigeType {
        REGULAR_ALARM, HOURLY_ALARM, POWER_CONNECTED, NETWORK_CHANGED, TIME_SET, BOOT,
        SYSTEM_BROKEN, PUSH, TEST, INSTANTLY, AUTO_DOWNLOAD, DOWNLOAD_VERIFY, MANUL, COTA_TYPE_CHANGE, PROHIBITED_STATE, OTHER
    }

    public static enum InfoBeanType {
        FOTA_PACKAGE, VGC_PACKAGE, OSUPDATER
    }

    /**
     * Passed as the mode argument of the BaseStrategy install-package callbacks.
     */
    public static enum InstallStrategy {
        INSTALL_ASSISENT, INSTALL_SHUTDOWN, INSTALL_INTELLIGENT, INSTALL_DIRECT,
        INSTALL_LOCAL, INSTALL_RECOVERY_LOCAL, INSTALL_NOW_NOTI,
        INSTALL_NOW_DIALOG,
        INSTALL_NOW_COUNT, INSTALL_NOW_ACTIVITY, INSTALL_DIRECT_ACTIVITY, INSTALL_OTHER
    }

    public static enum NetWorkType {
        WIFI, MOBILE, BLUETOOTH, NULL
    }

    public static enum PackageType {
        OTA_FOTA, LOCAL
    }

    /**
     * Passed as the updateMethod argument of the BaseStrategy system-update callbacks.
     */
    public static enum UpdateMethod {
        UPDATE_INTELLIGENT, UPDATE_SHUTDOWN, UPDATE_ASSISENT,
        UPDATE_NOW_NOTI, UPDATE_NOW_DIALOG, UPDATE_NOW_COUNT, UPDATE_NOW_ACTIVITY, UPDATE_DIRECT_ACTIVITY,
        UPDATE_LOCAL, UPDATE_OTHER
    }

    public static enum UpdateStrategy {
        INSTALL_SILENT, INSTALL_TONIGHT, INSTALL_SHUTDOWN, INSTALL_NORMAL,
        INSTALL_INTELLIGENT, INSTALL_DIRECT, INSTALL_LOCAL, INSTALL_RECOVERY_LOCAL
    }

    /**
     * Evaluated once, when the class is initialized. It is true only when the property reads
     * exactly "yes"; an unset property yields the default "no", so it is false.
     */
    public static boolean isOverseas = "yes".equals(getSystemProperty(
            "ro.vivo.product.overseas", "no"));

    private static final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();

    /**
     * An empty or null key returns defValue without any lookup. With a non-null default, the
     * two-argument get is used, so the default comes back when the property is unset. With a null
     * default, the one-argument form is called. If any exception is thrown, it is logged and the
     * caller's defValue is returned unchanged.
     */
    public static String getSystemProperty(String key, String defValue) {

        if (TextUtils.isEmpty(key)) {
            return defValue;
        }

        // invokeStaticMethod matches the signature by the arguments' runtime classes, so two
        // Strings select get(String, String) and one String selects get(String).
        try {
            if (defValue != null) {
                defValue = (String) ReflectUtils2.invokeStaticMethod(
                        "android.os.SystemProperties", "get",
                        new Object[] {
                            key, defValue
                        });
            } else {
                defValue = (String) ReflectUtils2.invokeStaticMethod(
                        "android.os.SystemProperties", "get", new Object[] {
                            key
                        });
            }
        } catch (Exception e) {
            LogUtils2.logError("Updater/BaseFramUtils", "getImpl exception: " + e);
        }
        return defValue;
    }

    /**
     * getStaticIntField returns -1 when a class or field cannot be resolved. The device-specific
     * theme is preferred and the framework alert theme is the fallback; if neither resolves, -1 is
     * returned.
     */
    public static int getDialogThemeId() {
        int default_dialog_theme = ReflectUtils2
                .getStaticIntField("com.android.internal.R$style.Theme_Dialog_Alert");
        int minelin_dialog_theme = ReflectUtils2
                .getStaticIntField("com.vivo.internal.R$style.Theme_Minelin_Light_Dialog_Alert");
        return minelin_dialog_theme != -1 ? minelin_dialog_theme : default_dialog_theme;
    }

    public static boolean isScreenInteractive(Context context) {
        return ((PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public static boolean isScreenNotInteractive(Context context) {
        return !isScreenInteractive(context);
    }

    public static boolean isMonkeyRunning() {
        return ActivityManager.isUserAMonkey();
    }

    /**
     * Registering a null receiver only returns the current sticky battery intent and does not keep
     * any registration; null means no such broadcast is available, reported as -1.
     */
    public static int getBatteryLevel(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
        if (batteryStatus == null) {
            return -1;
        }
        // The level is scaled to a percentage with integer division, e.g. level 45 of scale 50
        // gives 4500 / 50 = 90. A missing level counts as 0 and a missing scale counts as 100.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return (level * 100) / scale;
    }

    /**
     * Returns true when a checked SIM has its ICC lock enabled or reports SIM_STATE_PIN_REQUIRED.
     * It also returns true when either telephony service is missing or any reflective step throws,
     * so an unknown state is treated as locked.
     */
    public static boolean isPinLockEnabled(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        FtTelephony ftTelephony = FtTelephonyAdapter.getFtTelephony(context);
        if (telephonyManager == null || ftTelephony == null) {
            return true;
        }

        try {
            // invokeMethod returns null on failure, and unboxing that null throws
            // NullPointerException, which the catch below turns into true.
            boolean multiMode = (Boolean) ReflectUtils2.invokeMethod(
                    telephonyManager, "isMultiSimEnabled");
            if (multiMode) {
                Object iTelephony = ReflectUtils2.invokeMethod(telephonyManager,
                        "getITelephony");
                Object vivoTelephonyApiParams = ReflectUtils2.newInstance(
                        "com.android.internal.telephony.VivoTelephonyApiParams",
                        new Object[] {
                            "API_TAG_getIccLockEnabled"
                        });
                // Multi-SIM mode checks slots 0 and 1. The same params object gets each slot index
                // as a Long before each query, and the first locked slot returns true at once.
                for (int i = 0; i < 2; i++) {
                    ReflectUtils2.invokeMethod(vivoTelephonyApiParams, "put", "slot",
                            Long.valueOf(i));

                    Object bundle = ReflectUtils2.invokeMethod(iTelephony, "vivoTelephonyApi",
                            vivoTelephonyApiParams);
                    Object isLocked = ReflectUtils2.invokeMethod(bundle, "getAsBoolean",
                            "iccLock");
                    // A null result from the reflective query counts as not locked.
                    boolean pinLockLocked = isLocked != null ? (Boolean) isLocked : false;
                    if (pinLockLocked || ftTelephony.getSimState(i) == TelephonyManager.SIM_STATE_PIN_REQUIRED) {
                        return true;
                    }
                }
                return false;
            } else {
                // Single-SIM mode queries the lock flag for slot 0 but reads the SIM state of the
                // default data phone id.
                Object iTelephony = ReflectUtils2.invokeMethod(telephonyManager,
                        "getITelephony");
                Object vivoTelephonyApiParams = ReflectUtils2.newInstance(
                        "com.android.internal.telephony.VivoTelephonyApiParams",
                        new Object[] {
                            "API_TAG_getIccLockEnabled"
                        });
                ReflectUtils2.invokeMethod(vivoTelephonyApiParams, "put", "slot", Long.valueOf(0));

                Object bundle = ReflectUtils2.invokeMethod(iTelephony, "vivoTelephonyApi",
                        vivoTelephonyApiParams);
                Object isLocked = ReflectUtils2.invokeMethod(bundle, "getAsBoolean",
                        "iccLock");
                boolean pinLockLocked = isLocked != null ? (Boolean) isLocked : false;
                int defaultDataPhoneId = ftTelephony.getDefaultDataPhoneId();
                if (pinLockLocked || ftTelephony.getSimState(defaultDataPhoneId) == TelephonyManager.SIM_STATE_PIN_REQUIRED) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtils2.logError("Updater/BaseFramUtils", "pin set check exception " + e);
            return true;
        }
        return false;
    }

    /**
     * A missing AudioManager is treated as no music playing.
     */
    public static boolean isMusicActive(Context context) {
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(
                Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.isMusicActive()) {
            return true;
        }
        return false;
    }

    /**
     * True only in MODE_NORMAL, so ringing, in-call and in-communication modes all give false.
     */
    public static boolean isAudioModeNormal(Context context) {
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(
                Context.AUDIO_SERVICE);
        return audioManager.getMode() == AudioManager.MODE_NORMAL;
    }

}
