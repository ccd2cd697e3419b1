/*
 * Keeps the bookkeeping for update prompts in key-value preferences through PrefsUtils: counts and
 * timestamps for download, install and reboot prompts, the version and size being shown, and a
 * download-success time. Each record method writes either System.currentTimeMillis() or a stored
 * counter plus one. The matching clear methods remove the keys, so the getters fall back to their
 * defaults. Clearing is layered: the group clears call the single-key clears, and clearing the
 * install count also drops the reboot count. allowToInduceTimeZones does not use the store and
 * gates prompts by the local hour.
 */
package com.evmerel.updater.utils;

import android.content.Context;

import com.evmerel.updater.config.Configs;

import java.util.Calendar;

public class InduceUtils {

    /**
     * Public thresholds for callers; nothing in this class reads them.
     */
    public static final int DOWNLOAD_INDUCE_BATTERY_LIMIT_SAVEMODE = 50;   // 下载诱导推送的电量阈值
    public static final int INSTALL_INDUCE_BATTERY_LIMIT_SAVEMODE = 60;     // 安装诱导检测以及提示的电量阈值
    private static final String TAG = "InduceUtils";

    /**
     * Reads the stored download prompt count (0 when absent) and writes it back plus one. At
     * Long.MAX_VALUE the write is skipped, so the counter saturates instead of wrapping to a
     * negative value.
     */
    public static void recordDownloadInduceTimes(Context context) {
        long induceTimes = getDownloadInduceTimes(context);
        if (induceTimes < Long.MAX_VALUE)
            PrefsUtils.putLong(context, "new_version_notice_times", induceTimes + 1);
    }

    public static long getDownloadInduceTimes(Context context) {
        return PrefsUtils.getLong(context, "new_version_notice_times", 0);
    }

    /**
     * Resets the download prompt count and also removes the started_induce_download_notice key,
     * which no getter here reads. The last prompt time is left to clearLastDownloadInduceTime.
     */
    public static void clearDownloadInduceTimes(Context context) {
        PrefsUtils.removePrefs(context, "new_version_notice_times");
        PrefsUtils.removePrefs(context, "started_induce_download_notice");
    }

    public static long getLastDownloadInduceTime(Context context) {
        return PrefsUtils.getLong(context, "time_of_last_send_notification", 0);
    }

    public static void recordLastDownloadInduceTime(Context context) {
        PrefsUtils.putLong(context, "time_of_last_send_notification", System.currentTimeMillis());
    }

    public static void clearLastDownloadInduceTime(Context context) {
        PrefsUtils.removePrefs(context, "time_of_last_send_notification");
    }

    /**
     * Full reset of the download prompt state: the count, the started-notice key and the last
     * prompt time.
     */
    public static void clearDownloadInduceRecords(Context context) {
        clearDownloadInduceTimes(context);
        clearLastDownloadInduceTime(context);
    }

    public static void recordLastInstallInduceTime(Context context) {
        PrefsUtils.putLong(context, "timestamp_of_pop_dialog", System.currentTimeMillis());
    }

    /**
     * Returns 0 when no install prompt time has been recorded.
     */
    public static long getLastInstallInduceTime(Context context) {
        return PrefsUtils.getLong(context, "timestamp_of_pop_dialog", 0);
    }

    public static void clearLastInstallInduceTime(Context context) {
        PrefsUtils.removePrefs(context, "timestamp_of_pop_dialog");
    }

    public static void recordInstallInduceTimes(Context context) {
        long induceTimes = getInstallInduceTimes(context);
        if (induceTimes < Long.MAX_VALUE)
            PrefsUtils.putLong(context, "induce_install_times", induceTimes + 1);
    }

    public static long getInstallInduceTimes(Context context) {
        return PrefsUtils.getLong(context, "induce_install_times", 0);
    }

    /**
     * Besides the install prompt count, also removes the reboot prompt count, so the two counts
     * restart together.
     */
    public static void clearInstallInduceTimes(Context context) {
        PrefsUtils.removePrefs(context, "induce_install_times");
        clearRebootInduceTimes(context);
    }

    /**
     * Stores the reboot prompt time first and then bumps the reboot count through
     * recoredRebootInducetimes, so one call records both.
     */
    public static void recordRebootInduceTime(Context context) {
        PrefsUtils.putLong(context, "last_reboot_induce_time", System.currentTimeMillis());
        recoredRebootInducetimes(context);
    }

    /**
     * Uses the same saturating increment as the other counters, on its own key, starting from 0.
     */
    public static void recoredRebootInducetimes(Context context) {
        long induceTimes = getRebootInduceTimes(context);
        if (induceTimes < Long.MAX_VALUE) {
            PrefsUtils.putLong(context, "key_sp_reboot_induce_times", induceTimes + 1);
        }
    }

    public static long getRebootInduceTimes(Context context) {
        return PrefsUtils.getLong(context, "key_sp_reboot_induce_times", 0);
    }


    public static void clearRebootInduceTimes(Context context) {
        PrefsUtils.removePrefs(context, "key_sp_reboot_induce_times");
    }

    public static long getLastRebootInduceTime(Context context) {
        return PrefsUtils.getLong(context, "last_reboot_induce_time", 0);
    }

    public static void clearLastRebootInduceTime(Context context) {
        PrefsUtils.removePrefs(context, "last_reboot_induce_time");
    }

    /**
     * Returns an empty string when no version has been recorded; the size getter below behaves the
     * same way.
     */
    public static String getInduceOnShowVersion(Context context) {
        return PrefsUtils.getString(context, "new_package_on_show_version", "");
    }

    public static String getInduceOnShowVersionSize(Context context) {
        return PrefsUtils.getString(context, "new_package_on_show_version_size", "");
    }

    public static void recordInduceOnShowVersion(Context context, String version) {
        PrefsUtils.putString(context, "new_package_on_show_version", version);
    }

    public static void recordInduceOnShowVersionSize(Context context, String size) {
        PrefsUtils.putString(context, "new_package_on_show_version_size", size);
    }

    public static void recordFirstInstallInduceTime(Context context) {
        PrefsUtils.putLong(context, "timestamp_of_first_need_pop_dialog", System.currentTimeMillis());
    }

    /**
     * Defaults to -1 rather than 0, so a caller can tell that no first install prompt time was
     * ever recorded.
     */
    public static long getFirstInstallInduceTime(Context context) {
        return PrefsUtils.getLong(context,
                "timestamp_of_first_need_pop_dialog", -1);
    }

    public static void clearFirstInstallInduceTime(Context context) {
        PrefsUtils.removePrefs(context, "timestamp_of_first_need_pop_dialog");
    }

    /**
     * Passes resetInstallInduce as true, which clears every install and reboot record whatever the
     * configuration.
     */
    public static void clearInstallInduceRecords(Context context) {
        clearInstallInduceRecords(context, true);
    }

    public static void clearInstallInduceRecords(Context context, boolean resetInstallInduce) {
        final boolean isInduceConfig = Configs.InduceConfig_2.isInduceInstallConfig();
        /*
        是新诱导的配置时，仅在resetInstallInduce为true时清理安装诱导次数和时间
         */
        LogUtils.d(TAG, "clearInstallInduceRecords: isInduceConfig = " + isInduceConfig
                + " resetInstallInduce = " + resetInstallInduce);
        // The count and last install time are kept only when the new induce config is on and
        // resetInstallInduce is false. For example, config on with reset false leaves
        // induce_install_times intact, while config off clears it even with reset false.
        if (!isInduceConfig || resetInstallInduce) {
            clearInstallInduceTimes(context);
            clearLastInstallInduceTime(context);
        }
        // These three keys are cleared in every case, so the next install prompt cycle records a
        // fresh first time and fresh reboot data.
        clearFirstInstallInduceTime(context);
        clearRebootInduceTimes(context);
        clearLastRebootInduceTime(context);
    }

    public static void recordDownloadSucceedTime(Context context) {
        PrefsUtils.putLong(context, "key_download_succeed", System.currentTimeMillis());
    }

    public static long getDownloadSucceedTime(Context context) {
        return PrefsUtils.getLong(context, "key_download_succeed", 0);
    }

    /**
     * Returns false when the flag key is absent. This class has no setter for
     * show_download_button, only the clear below.
     */
    public static boolean isDownloadInduceNotiOnShow(Context context) {
        return PrefsUtils.getBoolean(context, "show_download_button", false);
    }

    public static void clearDownloadInduceNotiOnShowFlag(Context context) {
        PrefsUtils.removePrefs(context, "show_download_button");
    }

    /**
     * Uses the device's default time zone; hours 1 through 5 return false. For example, 00:30
     * gives hour 0 and is allowed, 05:59 gives 5 and is refused, and 06:00 gives 6 and is allowed.
     */
    public static boolean allowToInduceTimeZones() {
        /*
        1:00 至 5:59 不允许诱导
         */
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return currentHour <  1 || currentHour >= 6;
    }

    /**
     * The four treaty records store the time and version for download and install notices under
     * their own keys, separate from the counters above; nothing here reads them back.
     */
    public static void recordInduceDownloadTimeForTreaty(Context context) {
        PrefsUtils.putLong(context, "normal_version_download_notified_timestamp", System.currentTimeMillis());
    }

    public static void recordInduceDownloadVerForTreaty(Context context, String ver) {
        PrefsUtils.putString(context, "normal_version_download_notified_version", ver);
    }

    public static void recordInduceInstallTimeForTreaty(Context context) {
        PrefsUtils.putLong(context, "normal_version_install_notified_timestamp", System.currentTimeMillis());
    }

    public static void recordInduceInstallVerForTreaty(Context context, String ver) {
        PrefsUtils.putString(context, "normal_version_install_notified_version", ver);
    }
}
