/*
 * Runs the app's own upgrade: condition checks decide whether a download or a silent install may
 * start, and VivoUpgradeClient carries it out. The upgrade record (an UpgradeInfo with level,
 * version code, status, download count and last download time) is stored as JSON in the
 * "self_upgrade" preferences. It is read through getInfo and written through saveInfo, so every
 * change is a read-modify-write of that stored record. Starting a download records status 201 and
 * starting an install records 301. When conditions fail and a resume is asked for, a one-shot
 * alarm broadcast under one of the two action strings requests a retry. A separate timestamp
 * throttles how often the upgrade check may run.
 */
package com.evmerel.updater.selfupgrade;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.upgrade.library.VivoUpgradeClient;
import com.vivo.upgrade.library.callback.OnDownloadListener;
import com.vivo.upgrade.library.callback.OnInstallListener;
import com.vivo.upgrade.library.data.AppUpgradeInfo;

import java.util.Calendar;

public class SelfUpgradeUtils {

    private static final String TAG = "Updater/SelfUpgradeUtils";

    /**
     * Action keys for the retry alarms; the same strings are used to schedule and to cancel them,
     * so the download and install retries never cancel each other.
     */
    private static final String ACTION_ALARM_REPEAT_CHECK = "com.evmerel.updater.selfupgrade_download_check";

    private static final String ACTION_PACKAGE_APK_CHECK = "com.evmerel.updater.selfupgrade_install_check";

    public static void downloadSelfUpgrade(Context context, int netType, OnDownloadListener downloadListener,
                                           boolean isResumeDownload) {
        downloadSelfUpgrade(context, netType, downloadListener, isResumeDownload, false);
    }

    /**
     * Roaming and region checks run before any condition check, so in those cases no alarm is
     * scheduled and no failure event is posted. On success, any pending download retry alarm is
     * cancelled before the download starts. On failure, a retry alarm is scheduled only when
     * isResumeDownload is set, and always with repeat count 1.
     */
    public static void downloadSelfUpgrade(Context context, int netType, OnDownloadListener downloadListener,
                                           boolean isResumeDownload, boolean forceDownload) {
        if (RegionUtils.isDisabled()) {
            return;
        }

        if (CommonUtils.isForbidUseNetForRoaming(context)) {
            LogUtils.i(TAG, "downloadSelfUpgradeApk intercept! reason: roaming");
            return;
        }

        // forceDownload fills checkDownloadCondition's third parameter, which lets a download
        // proceed while the screen is on.
        if (checkDownloadCondition(context, netType, forceDownload)) {
            CommonUtils.cancelAlarmClock(context, ACTION_ALARM_REPEAT_CHECK);
            LogUtils.i(TAG, "start download or resume download now");
            VivoUpgradeClient.downloadApk(downloadListener);
            SelfUpgradeUtils.updateUpgradeStatus(context, 201);
        } else if (isResumeDownload) {
            SelfUpgradeUtils.scheduleAlarm(context, ACTION_ALARM_REPEAT_CHECK, 1);
        }
    }

    /**
     * Passes 101, the only netType the four-argument overload acts on.
     */
    public static void installSelfUpgrade(Context context, OnInstallListener installListener, boolean isResumeInstall) {
        installSelfUpgrade(context, 101, installListener, isResumeInstall);
    }

    public static void installSelfUpgrade(Context context, int netType, OnInstallListener installListener,
                                          boolean isResumeInstall) {
        // Any netType other than 101 makes the call do nothing, including no retry alarm.
        if (netType == 101) {
            if (checkInstallCondition(context)) {
                LogUtils.i(TAG, "installSelf now");
                CommonUtils.cancelAlarmClock(context, ACTION_PACKAGE_APK_CHECK);
                VivoUpgradeClient.installSilent(installListener);
                SelfUpgradeUtils.updateUpgradeStatus(context, 301);
            } else if (isResumeInstall) {
                SelfUpgradeUtils.scheduleAlarm(context, ACTION_PACKAGE_APK_CHECK, 1);
            }
        }
    }

    /**
     * Returns true only for a connected active network that matches netType: 1 needs Wi-Fi, 2
     * needs mobile data, and 3 accepts any type. Any other netType, no active network, or an
     * exception gives false.
     */
    private static boolean isNetworkSatisfied(Context context, int netType) {
        boolean isSatisfy = false;
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                int connectType = networkInfo.getType();
                switch (netType) {
                    case 1:
                        isSatisfy = connectType == ConnectivityManager.TYPE_WIFI;
                        break;
                    case 2:
                        isSatisfy = connectType == ConnectivityManager.TYPE_MOBILE;
                        break;
                    case 3:
                        // any connected network is accepted
                        isSatisfy = true;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {

        }
        return isSatisfy;
    }

    /**
     * Maps the repeat count to the delay sent as intervalTime: 2 gives 600, 3 gives 1800, and any
     * other count (including 1, as the callers in this class pass) gives 300. The request is a
     * single exact alarm sent as a broadcast limited to this app's own package, so a receiver
     * there must turn it into the real alarm.
     */
    public static void scheduleAlarm(Context context, String action, int repeatTimes) {
        LogUtils.i(TAG, "Alarm times: " + repeatTimes);
        long delayTime;
        if (repeatTimes == 2) {
            delayTime = 600;
        } else if (repeatTimes == 3) {
            delayTime = 1800;
        } else {
            delayTime = 300;
        }
        Intent intent = new Intent("new.com.vivo.updater.config_alarm");
        intent.putExtra("configType", "set");
        intent.putExtra("isRepeat", false);
        intent.putExtra("isSetExact", true);
        intent.putExtra("intervalTime", delayTime);
        intent.putExtra("checkTimes", repeatTimes);
        intent.putExtra("action", action);
        intent.setPackage(context.getApplicationContext().getPackageName());
        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Two stages. First, device conditions: the network matches netType, storage is mounted with
     * space above zero, the battery passes a threshold of 70 in power-save mode or 30 otherwise,
     * and the screen is off unless the third argument is true. Second, the stored record: it must
     * exist, its status must be 100, 201 or 202, and the download count must not be capped. Any
     * failure posts a SelfUpgradeEvent of type 1 that lists each flag.
     */
    public static boolean checkDownloadCondition(Context context, int netType, boolean isResumeDownload) {
        boolean isNetSatisfied = isNetworkSatisfied(context, netType);
        boolean isSdcardMounted = CommonUtils.isSdcardMounted(context);
        boolean isStroageEno = CommonUtils.getSdcardAvailableSize() > 0;
        boolean isPowerSave = CommonUtils.isPowerSaveType(context);
        boolean isConformToBatteryRule = CommonUtils
                .isBatterySatisfied(context, isPowerSave ? 70 : 30, CommonUtils.getUpdateBatteryLimit(context, false));
        boolean isScreenOff = CommonUtils.isScreenOff(context);
        boolean isCanDownload = false;
        LogUtils.i(TAG, "checkDownloadCondition -> isNetSatisfied: " + isNetSatisfied + " ,isSdcardMounted: " +
                isSdcardMounted + " ,isStroageEnough: " + isStroageEno + " ,isConformToBatteryRule: "
                + isConformToBatteryRule + " ,isScreenOff: " + isScreenOff + " ,isResumeDownload: " + isResumeDownload);
        boolean isDlTimesLimited = false;
        if (isNetSatisfied && isSdcardMounted && isStroageEno && isConformToBatteryRule &&
                (isScreenOff || isResumeDownload)) {
            isCanDownload = true;
        }
        if (isCanDownload) {
            UpgradeInfo curInfo = getInfo(context);
            long currentTime = System.currentTimeMillis();
            if (curInfo == null) {
                isCanDownload = false;
            } else {
                // Download times reached the upper limit within one week: forbid download
                int status = curInfo.getApkStatus();
                int dlTimes = curInfo.getDlTimes();
                long lastDlTime = curInfo.getLastDlTime();
                // The cap applies only within a week of the last download (604800000 ms is seven
                // days). For example, 10 downloads with the last one three days ago blocks the
                // download, while the same count eight days ago passes.
                isDlTimesLimited = dlTimes >= 10 &&
                        (currentTime - lastDlTime) <= 604800000L;
                LogUtils.i(TAG, "status: " + status + " , dlTimes: " + dlTimes + ", lastDlTime: " + lastDlTime);
                if (isDlTimesLimited || (status != 100 && status != 202 &&
                        status != 201)) {
                    isCanDownload = false;
                } else {
                    // Once more than a week has passed, the stored count and time are zeroed so
                    // the cap starts over. This writes through a fresh getInfo, so curInfo itself
                    // keeps the old values.
                    if (currentTime - lastDlTime > 604800000L) {
                        // Reset downloads times
                        resetDownloadRecord(context);
                    }
                    isCanDownload = true;
                }
            }
        }
        if (!isCanDownload) {
            RxBus.getInstance().post(new SelfUpgradeEvent(1,
                    "isNetSatisfied=" + isNetSatisfied, "isSdcardMounted=" + isSdcardMounted,
                    "isStroageEnough=" + isStroageEno, "isConformToBatteryRule=" + isConformToBatteryRule,
                    "isScreenOff=" + isScreenOff, "isDlTimesLimited=" + isDlTimesLimited));
        }
        return isCanDownload;
    }

    /**
     * When no record is stored, saveInfo receives null and returns, so nothing is written.
     */
    private static void resetDownloadRecord(Context context) {
        UpgradeInfo info = getInfo(context);
        if (info != null) {
            info.setLastDlTime(0L);
            info.setDlTimes(0);
        }
        SelfUpgradeUtils.saveInfo(context, info);
    }

    /**
     * Install is allowed only with the screen off, storage mounted with space above zero, and
     * neither an update nor a local upgrade in progress. Unlike the download check, it ignores
     * network, battery and the stored record.
     */
    public static boolean checkInstallCondition(Context context) {
        boolean isUpdating = CommonUtils.isUpdating();
        boolean isSdcardMounted = CommonUtils.isSdcardMounted(context);
        boolean isStroageEno = CommonUtils.getSdcardAvailableSize() > 0;
        boolean isScreenOff = CommonUtils.isScreenOff(context);
        boolean isLocalUpgrading = CommonUtils.isLocalUpgrading();
        LogUtils.i(TAG, "checkInstallCondition " + " -> isUpdating:" + isUpdating + ", isSdcardMounted:" + isSdcardMounted
                + ", isScreenOff: " + isScreenOff + ", isStorageEnough:" + isStroageEno + ", isLocalUpgrading: " + isLocalUpgrading);
        return !(isUpdating || !isScreenOff || !isStroageEno || !isSdcardMounted || isLocalUpgrading);
    }

    /**
     * Whether the current time lies within the first ten minutes of one of the break hours
     * (0, 4, 5, 6 or 7 o'clock), in which the client must not request the check package interface.
     *
     * @return true, can not request package
     */
    public static boolean cannotRequestInBackground() {
        int[] breakTimes = {0, 4, 5, 6, 7};
        Calendar c = Calendar.getInstance();
        int nowHour = c.get(Calendar.HOUR_OF_DAY); // 获取当前小时
        int nowMinute = c.get(Calendar.MINUTE); // 获取当前分钟
        boolean cannotRequest = false;
        for (int breakTime : breakTimes) {
            if (nowHour == breakTime && nowMinute < 10) {
                cannotRequest = true;
                break;
            }
        }
        LogUtils.d(TAG, "cannotRequestInBackground nowHour: " + nowHour + ", nowMinute: " + nowMinute + ", cannotRequest:" + cannotRequest);
        return cannotRequest;
    }

    /**
     * Allows a check when more than 10800000 ms (3 hours) on Wi-Fi, or 86400000 ms (24 hours) on
     * other networks, separates now from the last saved check time, and the clock is outside a
     * break window. With no saved time, the default 0 makes the gap huge, so the first check
     * passes. Math.abs also lets a clock moved backwards by more than the interval pass.
     */
    public static boolean shouldCheckSelfUpgrade(Context context) {
        long networkInterval = ConstantsUtils.NetWorkType.WIFI == CommonUtils.getNetworkConnectType(context) ?
                10800000L : 86400000L;
        long lastSelfCheckTime = PrefsUtils.getLong(context, "self_upgrade_last_check_time", 0,
                "self_upgrade");
        long currentTime = System.currentTimeMillis();
        LogUtils.i(TAG, "lastSelfCheckTime: " + lastSelfCheckTime + ", currentTime: " + currentTime);
        boolean neverChecked = Math.abs(currentTime - lastSelfCheckTime) > networkInterval;
        return neverChecked && !cannotRequestInBackground();
    }

    /**
     * Callers should call this after a check so that shouldCheckSelfUpgrade measures its interval
     * from this moment.
     */
    public static void saveLastCheckTime(Context context) {
        long now = System.currentTimeMillis();
        PrefsUtils.putLong(context, "self_upgrade_last_check_time", now, "self_upgrade");
    }

    /**
     * Does nothing without a stored record or when the status is unchanged. Only a move to 201
     * from 100 or 202 counts as a new download attempt, e.g. 100 to 201 raises the count from 0 to
     * 1 and stamps the time. Calling with 201 while already at 201 returns early and counts
     * nothing.
     */
    public static void updateUpgradeStatus(Context context, int apkStatus) {
        UpgradeInfo curInfo = getInfo(context);
        if (curInfo == null || apkStatus == curInfo.getApkStatus()) {
            return;
        }
        int preStatus = curInfo.getApkStatus();
        LogUtils.i(TAG, "preInfo: " + curInfo.toString());
        if (apkStatus == 201 && (preStatus == 100 || preStatus == 202)) {
            // a new download attempt, record the download times and latest download time
            curInfo.setDlTimes(curInfo.getDlTimes() + 1);
            curInfo.setLastDlTime(System.currentTimeMillis());
        }
        curInfo.setApkStatus(apkStatus);
        saveInfo(context, curInfo);
    }

    /**
     * Errors while serialising or storing are logged and swallowed, and the previous stored value
     * is kept.
     */
    public static void saveInfo(Context context, UpgradeInfo info) {
        if (info == null) {
            return;
        }
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            // HTML escaping is off so that characters such as < and = in version names are stored
            // as-is.
            gsonBuilder.disableHtmlEscaping().setPrettyPrinting();
            String selfUpgradeInfo = gsonBuilder.create().toJson(info, UpgradeInfo.class);
            PrefsUtils.putString(context, "self_upgrade_apk_info", selfUpgradeInfo,
                    "self_upgrade");
        } catch (Exception e) {
            LogUtils.e(TAG, "save SelfUpgradeInfo", e);
        }
    }

    /**
     * Writes only when the level actually differs, which avoids a needless preference write.
     */
    public static void updateLevel(Context context, AppUpgradeInfo appUpgradeInfo) {
        UpgradeInfo curInfo = getInfo(context);
        if (curInfo != null && appUpgradeInfo != null && curInfo.getLevel() != appUpgradeInfo.getLevel()) {
            curInfo.setLevel(appUpgradeInfo.getLevel());
            SelfUpgradeUtils.saveInfo(context, curInfo);
        }
    }

    /**
     * info must not be null, since its getters run unconditionally.
     */
    public static void saveUpgradeInfo(Context context, AppUpgradeInfo info) {
        // If download times have been recorded, will not reset when record new upgradeInfo
        UpgradeInfo curInfo = getInfo(context);
        UpgradeInfo latest = new UpgradeInfo(info.getLevel(), info.getNewVerCode(), info.getNewVerName(),
                info.getApkSize());
        // Matching on version code alone means a re-announced same version keeps its status,
        // download count and last download time, so the weekly cap cannot be reset this way. A
        // different version starts from what the constructor sets.
        if (curInfo != null && curInfo.getVersionCode() == latest.getVersionCode()) {
            latest.setDlTimes(curInfo.getDlTimes());
            latest.setApkStatus(curInfo.getApkStatus());
            latest.setLastDlTime(curInfo.getLastDlTime());
        }
        SelfUpgradeUtils.saveInfo(context, latest);
        LogUtils.i(TAG, "Self upgrade info: " + latest.toString());
    }

    /**
     * An empty or missing preference gives null, which callers treat as no pending upgrade.
     */
    public static UpgradeInfo getInfo(Context context) {
        String json = PrefsUtils
                .getString(context, "self_upgrade_apk_info", "", "self_upgrade");
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            return gson.fromJson(json, UpgradeInfo.class);
        }
        return null;
    }

    public static boolean isHighPriorityLevel(int level) {
        return level == 3;
    }

    /**
     * Level 3 may download on any connected network (type 3); every other level waits for Wi-Fi
     * (type 1).
     */
    public static int getDownloadNetType(int level) {
        return SelfUpgradeUtils.isHighPriorityLevel(level) ? 3 : 1;
    }

    /**
     * Removes the record and both retry alarms. Afterwards getInfo returns null, so download
     * checks fail and getSavedVersionCode returns 0.
     */
    public static void clearUpgradeInfo(Context context) {
        PrefsUtils.removePrefs(context, "self_upgrade_apk_info", "self_upgrade");
        CommonUtils.cancelAlarmClock(context, ACTION_ALARM_REPEAT_CHECK);
        CommonUtils.cancelAlarmClock(context, ACTION_PACKAGE_APK_CHECK);
    }

    public static void downloadWhenNetworkSatisfied(Context context, AppUpgradeInfo info,
                                                    OnDownloadListener downloadListener) {
        // Same mapping as getDownloadNetType, except that a null info falls back to Wi-Fi only.
        int netType = info != null && isHighPriorityLevel(info.getLevel()) ? 3 : 1;
        boolean isNetConditionSatisfied = isNetworkSatisfied(context, netType);
        LogUtils.i(TAG, "isNetConditionSatisfied: " + isNetConditionSatisfied);
        if (isNetConditionSatisfied) {
            // Passes isResumeDownload false, so if the full condition check then fails, no retry
            // alarm is scheduled.
            downloadSelfUpgrade(context, netType, downloadListener, false);
        } else {
            // Stops any download in progress when the network no longer matches the required type.
            VivoUpgradeClient.cancelDownload();
        }
    }

    public static int getSavedVersionCode(Context context) {
        UpgradeInfo info = getInfo(context);
        return info == null ? 0 : info.getVersionCode();
    }
}
