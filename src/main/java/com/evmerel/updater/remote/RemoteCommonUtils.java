/*
 * Static helpers for the remote process covering battery level and charging state, battery
 * thresholds, power-save mode, network and keyguard state, home-screen detection, dialog themes,
 * and locale-aware number text. isBatterySufficient combines getBatteryLevel, isCharging and
 * getBatteryThreshold. getBatteryThreshold in turn relies on isPowerSaveEnabled, which itself
 * calls isCharging.
 */
package com.evmerel.updater.remote;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;

import com.evmerel.updater.R;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ReflectUtils;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.vgc.config.VgcConfigReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Desc:远端工具类
 */

public final class RemoteCommonUtils {
    public final static String TAG = "Updater/remote/CommonUtils";

    /**
     * Same millisecond values as TimeConstants; hourMillis is 3,600,000.
     */
    public static long minuteMillis = 1000 * 60;
    public static long hourMillis = minuteMillis * 60;
    public static long dayMillis = hourMillis * 24;
    public static long weekMillis = dayMillis * 7;

    /**
     * 是否是阿拉伯语或尼泊尔语
     */
    public static boolean isRtlLanguage() {
        String locale = Locale.getDefault().getLanguage();
        // Matches by prefix on the language code only, so the country part of the locale is
        // ignored.
        boolean isArabicOrNepali = locale.startsWith("ar") || locale.startsWith("ne");
        return isArabicOrNepali;
    }

    /**
     * Desc: 格式化数字
     */
    public static String formatNumber(Object obj) {
        if (obj == null)
            return String.valueOf(obj);

        // Only Integer and Long are formatted by locale; every other type, including Short and
        // BigInteger, goes through String.valueOf.
        boolean isInteger = obj instanceof Integer || obj instanceof Long;
        if (!isInteger) {
            return String.valueOf(obj);
        }

        // String.format uses the default locale, so in the matching languages the digits can come
        // out localized, for example for 42, while String.valueOf always gives ASCII digits.
        return isRtlLanguage() ? String.format("%d", obj) : String.valueOf(obj);
    }

    /**
     * desc: 是否正在充电
     *
     * @param context 上下文
     * @return true or false
     */
    public static boolean isCharging(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and returns the current sticky battery intent,
        // or null if there is none.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
        if (batteryStatus == null) {
            RemoteLog.logDebug(TAG, "batteryStatus is null!");
            return false;
        }
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging as well.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        if (!isCharging) {
            RemoteLog.logDebug(TAG, "It is not charging!");
            return false;
        }
        RemoteLog.logDebug(TAG, "It is charging!");
        return true;
    }

    /**
     * desc: 获取电池电量
     *
     * @param context 上下文
     * @return 电池电量 如果获取广播失败返回-1
     */
    public static int getBatteryLevel(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
        if (batteryStatus == null) {
            return -1;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Example: level 45 with scale 50 gives 45 * 100 / 50 = 90. The defaults of 0 and 100 give
        // 0 when the extras are missing.
        int batteryLevel = level * 100 / scale;
        RemoteLog.logDebug(TAG, "Battery is " + batteryLevel);
        return batteryLevel;
    }

    public static int getBatteryThreshold(Context context, boolean includePowerSave) {
        String productName = VersionUtils.getModelRo();
        boolean powerSaveIsOpen = includePowerSave && isPowerSaveEnabled(context);
        // Models whose name contains either of these two codes use fixed values of 55 with power
        // save on and 15 otherwise.
        if (productName.contains("PD1805") || productName.contains("PD1806")) {
            return powerSaveIsOpen ? 55 : 15;
        }

        int thresholdOne = 0;
        int thresholdTwo = 40;
        if (powerSaveIsOpen) {
            // Power save adds 40 on top of the low-power threshold: a threshold of 20 becomes 60.
            thresholdOne += thresholdTwo;
        }
        return VersionUtils.getLowPowerThreshold() + thresholdOne;
    }

    public static boolean isBatterySufficient(Context context, int levelThreshold) {
        int batteryLevel = getBatteryLevel(context);
        // The comparison is strict, so a level equal to the threshold is not sufficient; a failed
        // reading of -1 fails any threshold of 0 or more.
        boolean isSufficient = batteryLevel > levelThreshold;
        if (isSufficient) {
            return true;
        }
        if (isCharging(context)) {
            // While charging, the lower threshold without the power-save bonus applies. Example:
            // threshold 30, level 25, charging, low-power threshold 20 gives 25 > 20, which is
            // true.
            return batteryLevel > getBatteryThreshold(context, false);
        }
        return false;
    }

    /**
     * desc: 判断是否当前界面处于桌面
     *
     * @param context 上下文
     * @return true or false;
     */
    public static boolean isHomeScreenForeground(Context context) {
        boolean isHome = false;
        try {
            ActivityManager.RunningTaskInfo topActivity;
            ActivityManager activityManager = (ActivityManager) context.getApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            // Any failure, including an empty task list, lands in the catch and yields false.
            topActivity = tasks.get(0);
            String topPackageName = topActivity.topActivity.getPackageName();
            RemoteLog.logDebug(TAG, "isHome topPackageName:" + topPackageName);
            return getHomePackages(context).contains(topPackageName);
        } catch (Exception e) {
            RemoteLog.logErrorWithThrowable(TAG, "isHome exception ", e);
        }
        return isHome;
    }

    /**
     * Lists every package that handles the home intent, leaving out the settings package and one
     * other fixed package.
     */
    public static List<String> getHomePackages(Context context) {
        List<String> names = new ArrayList<>();
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo2 : resolveInfo) {
            if (!"com.android.settings".equals(resolveInfo2.activityInfo.packageName)) {
                if (!"com.vivo.childrenmode".equals(resolveInfo2.activityInfo.packageName)) {
                    names.add(resolveInfo2.activityInfo.packageName);
                }
            }
        }
        return names;
    }

    public static int getDialogStyleRes() {
        // Checked in order: Material You style, then the isTier style, then the looked-up system
        // alert theme.
        if (UiUtils.isSupportMaterialYou()) {
            return R.style.dialog_common_style_material_you;
        }

        if (APIVersionUtils.isTier()) {
            return R.style.dialog_common_style_without_androidx;
        }

        int styleRes = ReflectUtils.getResourceID("com.android.internal.R$style.Theme_Dialog_Alert");

        int minelinStyle = ReflectUtils.getResourceID
                ("com.vivo.internal.R$style.Theme_Minelin_Light_Dialog_Alert");

        // The second looked-up theme replaces the first unless its lookup returned -1.
        if (minelinStyle != -1) {
            styleRes = minelinStyle;
        }

        return styleRes;
    }

    /**
     * desc 判断网络是否已连接
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
            // Only a CONNECTED active network counts; CONNECTING and no active network both give
            // false.
            return activeNetworkInfo != null
                    && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
        } else
            return false;
    }

    public static boolean isKeyguardLocked2(Context context) {
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getApplicationContext()
                .getSystemService(Context.KEYGUARD_SERVICE);
        return mKeyguardManager.isKeyguardLocked();
    }

    public static boolean isPowerSaveEnabled(Context context) {
        int powerSaveType = Settings.System.getInt(
                context.getContentResolver(),
                "power_save_type",
                1);
        // Power save only counts while not charging, so plugging in removes the 40-point bonus in
        // getBatteryThreshold.
        return powerSaveType == 2 &&
                !isCharging(context);
    }

    /**
     * 是否允许在2G下进行下载
     *
     * @return true 不允许，false 允许
     */
    public static boolean isNet2GDownloadAllowed(Context context) {
        final String CLOUD_VALUE_ROUTE = "updater_2g_should_download";
        // A missing config key reads as -1.
        int cloudFlag = VgcConfigReader.getInt(CLOUD_VALUE_ROUTE, -1);

        // True only when the config value is exactly 0 and the current network is 2G.
        return cloudFlag == 0 && CommonUtils.isNet2G(context);
    }

}
