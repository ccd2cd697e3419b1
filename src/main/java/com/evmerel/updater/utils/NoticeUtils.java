/*
 * Stores update-notice bookkeeping in preferences through PrefsUtils: a download-notice counter
 * (long), an install-notice counter (int), and the version name and wall-clock time of the latest
 * download or install notice. The record methods write counter, version and timestamp together.
 * The getters return 0 or an empty string when nothing was stored. The clear methods remove only
 * the counters. A boolean flag picks the download keys when true and the install keys when false.
 */
package com.evmerel.updater.utils;

import android.content.Context;

/**
 * 通知弹窗用户记录工具类
 */
public class NoticeUtils {
    private static final String TAG = "Updater/NoticeUtils";

    /**
     * 记录更新下载通知次数
     */
    public static void recordDownloadNoticeTimes(Context context) {
        long noticeTimes = getDownloadNoticeTimes(context);
        // At Long.MAX_VALUE the value is left as it is, so the pre-increment never wraps the count
        // to a negative number.
        if (noticeTimes < Long.MAX_VALUE) {
            PrefsUtils.putLong(context, "new_version_notice_times", ++noticeTimes);
        }
    }

    /**
     * 获取更新下载通知次数
     */
    public static long getDownloadNoticeTimes(Context context) {
        return PrefsUtils.getLong(context, "new_version_notice_times", 0L);
    }

    /**
     * 清除更新下载通知次数
     */
    public static void clearDownloadNoticeTimes(Context context) {
        // After removal the getter falls back to 0, while the last notified version and timestamp
        // keys stay in place.
        PrefsUtils.removePrefs(context, "new_version_notice_times");
    }

    /**
     * 获取上次通知的时间戳
     */
    public static long getLastNotifiedTimestamp(Context context, boolean downloadNotice) {
        String key = downloadNotice ? "normal_version_download_notified_timestamp"
                : "normal_version_install_notified_timestamp";
        long timestamp = PrefsUtils.getLong(context, key, 0L);
        // A logged value of 0 means no notice has been recorded under the chosen key.
        LogUtils.i(TAG, "lastNotifiedTimestamp:" + timestamp);
        return timestamp;
    }

    /**
     * 记录更新安装通知次数
     */
    public static void recordInstallNoticeTimes(Context context) {
        int noticeTimes = getInstallNoticeTimes(context);
        // Same overflow guard as the download counter, using the int limit.
        if (noticeTimes < Integer.MAX_VALUE) {
            PrefsUtils.putInt(context, "normal_install_notified_times", ++noticeTimes);
        }
    }

    /**
     * 获取更新安装通知次数
     */
    public static int getInstallNoticeTimes(Context context) {
        return PrefsUtils.getInt(context, "normal_install_notified_times", 0);
    }

    /**
     * 清除更新安装通知次数
     */
    public static void clearInstallNoticeTimes(Context context) {
        PrefsUtils.removePrefs(context, "normal_install_notified_times");
    }

    /**
     * 获取上次通知的版本号
     */
    public static String getLastNotifiedVersion(Context context, boolean downloadNotice) {
        String key = downloadNotice ? "normal_version_download_notified_version"
                : "normal_version_install_notified_version";
        // Returns "" when no version was recorded for the chosen notice type.
        return PrefsUtils.getString(context, key, "");
    }

    /**
     * 记录下载更新的通知信息
     */
    public static void recordNormalDownloadNotice(Context context, String versionName) {
        // The counter grows across every version, while the version and timestamp keys are
        // overwritten, so only the latest notice is kept.
        recordDownloadNoticeTimes(context);
        PrefsUtils.putString(context, "normal_version_download_notified_version", versionName);
        PrefsUtils.putLong(context, "normal_version_download_notified_timestamp",
                System.currentTimeMillis());
    }

    /**
     * 记录安装更新的通知信息
     */
    public static void recordNormalInstallNotice(Context context, String versionName, boolean isWifiOnlyDly) {
        // When isWifiOnlyDly is true, the install counter stays unchanged, but the version and
        // timestamp are still overwritten.
        if (!isWifiOnlyDly) {
            recordInstallNoticeTimes(context);
        }
        PrefsUtils.putString(context, "normal_version_install_notified_version", versionName);
        PrefsUtils.putLong(context, "normal_version_install_notified_timestamp",
                System.currentTimeMillis());
    }
}
