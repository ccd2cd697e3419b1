/*
 * Decides when to post update notifications and builds their content. Download and install prompts
 * are gated by battery level, allowed hours, time since earlier prompts and configured schedules;
 * reboot prompts and result notices cover succeeded, failed or space-limited updates. State is
 * shared through preferences read and written via InduceUtils and PrefsUtils (last prompt times,
 * prompt counts, a deferred-send flag) and through DownloadInfoManager's view of packages and byte
 * counts. showDownloadNotification filters by timing and hands off to
 * sendDownloadStatusNotification, which either posts at once or sets a flag so that a later call
 * with the "user_present" action posts it. Every notification goes out through NotificationUtils.
 */
package com.evmerel.updater.induce;

import android.content.Context;
import android.content.Intent;

import com.evmerel.updater.R;
import com.evmerel.updater.bean.NotificationButtonBean;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.config.Configs;
import com.evmerel.updater.config.Configs.InduceConfig.InduceState;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.download.util.DownloadUtils;
import com.evmerel.updater.install.abinstall.AbInstallHelper;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.smartinstall.SmartInstallUtils;
import com.evmerel.updater.ui.UpdateActivity;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.InduceUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.StringUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils.InstallStrategy;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils.UpdateMethod;

/**
 * Responsible for how induced notification should be, including it's content, and send
 * notification if satisfying should send condition.
 */
public class InduceNotificationManager {

    private static final String TAG = "Updater/NotificationManger";

    /**
     * Returns the single shared instance; the holder class below is only initialised on first
     * call, so creation is lazy and guarded by Java's class-initialisation locking without
     * explicit synchronisation.
     */
    public static InduceNotificationManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private final static InduceNotificationManager INSTANCE = new InduceNotificationManager();
    }

    public void showDownloadNotification(Context context, UpdateInfo fotaInfo,
            UpdateInfo2 vgcUpdateInfo, String action) {
        // The last download prompt time and the prompt count are both kept by InduceUtils, but
        // neither this method nor sendDownloadStatusNotification updates them in the code here.
        long lastNotiTime = InduceUtils.getLastDownloadInduceTime(context);
        long currentTime = System.currentTimeMillis();
        // from last notification to now
        long intervalToLastNoti = currentTime - lastNotiTime;
        // from ota firstChecked to now
        long timeStampOfActiveFirstChecked = System
                .currentTimeMillis() - PrefsUtils.getLong(context, "time_stamp_of_active_first_checked", 0);
        long induceTimes = InduceUtils.getDownloadInduceTimes(context);
        // Before any prompt (count 0) the elapsed time is measured from the first active check
        // stored in preferences; after that it is measured from the last prompt. Math.abs keeps a
        // clock moved backwards from blocking the prompt forever. For example, if the count is 2
        // and the last prompt was 30 hours ago, the value is 30 hours whatever the first-check
        // time was.
        long intervalToFirstChecked = Math.abs(induceTimes < 1 ? timeStampOfActiveFirstChecked : intervalToLastNoti);
        // get config
        boolean isInduceDownloadConfig = Configs.InduceConfig_2.isConfig(InduceState.MANUAL_DOWNLOAD);
        int induceDownloadTimes = Configs.InduceConfig_2.getInduceTimes(InduceState.MANUAL_DOWNLOAD);
        LogUtils.d(TAG, "sendNotificationForDownload, intervalToTouched=" + timeStampOfActiveFirstChecked
                + ", intervalToLastNoti=" + intervalToLastNoti + ", induceTimes=" + induceTimes
                + ", isInduceDownloadConfig=" + isInduceDownloadConfig + ", induceDownloadTimes="
                + induceDownloadTimes);
        // A configured schedule takes precedence over the fixed rules. Each prompt index gets its
        // own interval in hours, the total number of prompts is capped, and at least one day must
        // pass in every case.
        if (isInduceDownloadConfig) {
            // Example: with a cap of 3, a count of 1 and a configured interval of 48 for index 1,
            // 30 hours since the last prompt fails (30 is not > 48), while 50 hours passes both
            // the 48-hour and the 24-hour checks.
            if ((induceTimes < induceDownloadTimes)
                    && (intervalToFirstChecked > (Configs.InduceConfig_2.getInduceInterval(
                            InduceState.MANUAL_DOWNLOAD, (int) induceTimes)) * (60 * 60 * 1000L))
                    && (intervalToFirstChecked > 24 * 60 * 60 * 1000)) {
                sendDownloadStatusNotification(context, fotaInfo, vgcUpdateInfo, action);
            }
        } else {
            if (intervalToFirstChecked > 24 * 60 * 60 * 1000 && CommonUtils.isAutoDownloadSwitchOn(context)) {
                sendDownloadStatusNotification(context, fotaInfo, vgcUpdateInfo, action);
            } else if ((intervalToFirstChecked > 4 * 24 * 60 * 60 * 1000)
                    || (induceTimes == 1 && intervalToFirstChecked > 2 * 24 * 60 * 60 * 1000)) {
                sendDownloadStatusNotification(context, fotaInfo, vgcUpdateInfo, action);
            }
        }
    }

    /**
     * Posts the install prompt with "install now" and "install at night" buttons, but only when
     * battery, hour, a one-day gap since the last install prompt, smart install, open dialogs and
     * device temperature all allow it. It records the time and count after posting.
     */
    public void showInstallNotification(Context context,
            UpdateInfo fotaInfo, VgcUpdateInfo info, String actionType) {
        int batteryLimit;
        // In power-save mode the required level is fixed at 60 instead of the configured level,
        // and both values are passed to the battery check.
        if (CommonUtils.isPowerSaveType(context)) {
            batteryLimit = 60;
        } else {
            batteryLimit = CommonUtils.getUpdateBatteryLimit(context, false);
        }
        if (!CommonUtils.isBatterySatisfied(context, batteryLimit,
                CommonUtils.getUpdateBatteryLimit(context, false))) {
            LogUtils.d(TAG, "battery low than " + batteryLimit);
            return;
        }
        if (!NotificationUtils.isSendHourAllowed()) {
            LogUtils.d(TAG, "time not allow " + batteryLimit);
            return;
        }
        long lastNotiTime = InduceUtils.getLastInstallInduceTime(context);
        long currentTime = System.currentTimeMillis();
        long intervalToLas = currentTime - lastNotiTime;
        LogUtils.d(TAG, "sendNotificationForInstall, intervalTolas=" + intervalToLas);
        // Returns silently when smart install is on, when a dialog is showing or pending, or when
        // the last install prompt was at most 24 hours ago. These cases log nothing, unlike the
        // battery and hour checks above.
        if (SmartInstallUtils.isSmartInstallEnabled(context)
                || PopDialogUtils.hasAnyDialogOnShow(context)
                || PopDialogUtils.needPopCountDownDialog(context)
                || (intervalToLas <= 24 * 60 * 60 * 1000)) {
            return;
        }
        // The temperature limit applies only to A/B updates. The FOTA package's limit is used when
        // it exists; the VGC package's limit is used only when there is no FOTA info.
        if (fotaInfo != null
                && InstallUtils.isAbUpdate(fotaInfo, info)
                && InstallUtils.getCurrentTemperature() > fotaInfo.getInduceTemp()) {
            LogUtils.d(TAG, "fota temp not allow");
            return;
        }
        if (fotaInfo == null
                && info != null
                && InstallUtils.isAbUpdate(fotaInfo, info)
                && InstallUtils.getCurrentTemperature() > info.getInduceTemp()) {
            LogUtils.d(TAG, "vgc temp not allow");
            return;
        }
        // Both buttons send the same broadcast action, restricted to this package, and differ only
        // in the "install_type" extra. The receiver can therefore tell the two choices apart while
        // a single action is registered.
        Intent intentBtn1 = new Intent("com.evmerel.updater.action.notification.INSTALL");
        intentBtn1.setPackage(context.getPackageName());
        intentBtn1.putExtra("install_type", "InstallDirectly");
        NotificationButtonBean btnBeanInstall = new NotificationButtonBean(
                context.getString(R.string.updater_install_now), intentBtn1);

        Intent intentBtn2 = new Intent("com.evmerel.updater.action.notification.INSTALL");
        intentBtn2.setPackage(context.getPackageName());
        intentBtn2.putExtra("install_type", "InstallAtNight");
        NotificationButtonBean btnBeanInstallAtNight = new NotificationButtonBean(
                context.getString(R.string.install_at_night), intentBtn2);

        // These extras mark the activity launch as coming from a notification and tag the trigger
        // as the install prompt, so the started activity can tell where it was opened from.
        NotificationUtils.NotificationExtras noTraceExtras = new NotificationUtils.NotificationExtras();
        noTraceExtras.setThirdKey("start_from_notification");
        noTraceExtras.setFlag(true);
        noTraceExtras.setSecondKey("start_update_activity_trigger");
        noTraceExtras.setSecondValue("induce_install_noti");
        NotificationUtils.sendNotificationToChannel(context, NotificationUtils.PendingIntentType.ACTIVITY, 1201,
                "com.evmerel.updater.action.START_UPDATERACTIVITY", StringUtils.getResFormatString(context,
                        R.string.noti_install_title,
                        VersionUtils.getNewShowVersion(context, buildVersionText(context))),
                context.getString(R.string.noti_install_content),
                context.getString(R.string.app_name), true, 0, false, "com.evmerel.updater.main",
                noTraceExtras, btnBeanInstall, btnBeanInstallAtNight);
        // record the notification
        InduceUtils.recordLastInstallInduceTime(context);
        InduceUtils.recordInstallInduceTimes(context);
    }

    /**
     * Builds the version text for the install prompt from packages whose download has finished. A
     * FOTA or VGC version is included only if that download succeeded and its info exists;
     * otherwise null goes to getVersionSplice for that slot.
     */
    private String buildVersionText(Context context) {
        DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(context);
        UpdateInfo fotaInfo = downloadInfoManager.getAvailableUpdate();
        VgcUpdateInfo vgcUpdateInfo = downloadInfoManager.getAvailableVgcUpdate();
        // get fota installer version name
        boolean isFotaDownloadSuccess = downloadInfoManager.isFotaFinished();
        boolean isVgcDownloadSuccess = downloadInfoManager.isDownloadSuccessful("vgc_package");
        String fotaUpdateVersion = (isFotaDownloadSuccess && fotaInfo != null) ? fotaInfo
                .getVersion() : null;
        String vgcUpdateVersion = (isVgcDownloadSuccess && vgcUpdateInfo != null) ? vgcUpdateInfo
                .getVersion() : null;
        return VersionUtils.getVersionSplice(fotaUpdateVersion, vgcUpdateVersion);
    }

    /*
     * Sends the download progress notification when the download status allows it, or marks it
     * to be sent later when the screen is off or the hour is not allowed.
     */
    private void sendDownloadStatusNotification(Context context, UpdateInfo2 updateInfo,
            UpdateInfo2 vgcUpdateInfo, String action) {
        // Same battery gate as the install prompt, but in power-save mode the fixed limit is 50.
        int batteryLimit;
        if (CommonUtils.isPowerSaveType(context)) {
            batteryLimit = 50;
        } else {
            batteryLimit = CommonUtils.getUpdateBatteryLimit(context, false);
        }
        if (!CommonUtils.isBatterySatisfied(context, batteryLimit,
                CommonUtils.getUpdateBatteryLimit(context, false))) {
            LogUtils.d(TAG, "battery low than " + batteryLimit);
            return;
        }
        if (!NotificationUtils.isSendHourAllowed()) {
            LogUtils.d(TAG, "time not allow " + batteryLimit);
            return;
        }
        // get download status
        DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(context);
        // Fresh package info is read from DownloadInfoManager. The caller's arguments are used
        // further down only for a package that is not in a valid download state.
        UpdateInfo availableOtaInfo = DownloadInfoManager.getInstance(context).getAvailableUpdate();
        UpdateInfo2 fotaUpdateInfo = availableOtaInfo;
        VgcUpdateInfo vgcUpdateInfo2 = DownloadInfoManager.getInstance(context)
                .getAvailableVgcUpdate();
        int fotaDlStatus = downloadInfoManager.getFotaStatus();
        int vgcDlStatus = downloadInfoManager.getVgcStatus();

        // Posting is allowed when neither download is in a valid state, or when one is paused or
        // hanging while the other is paused or not valid. Example: FOTA paused and VGC not valid
        // allows it; FOTA actively downloading (valid, not paused, not hanging) blocks it whatever
        // VGC's state is.
        boolean downloadStatusAllowed = (!downloadInfoManager.isValidStatus(fotaDlStatus)
                && !downloadInfoManager.isValidStatus(vgcDlStatus))
                || ((downloadInfoManager.isPaused(fotaDlStatus)
                        || downloadInfoManager.isDownloadHanging("ota_pacakge"))
                        && (downloadInfoManager.isPaused(vgcDlStatus)
                                || !downloadInfoManager.isValidStatus(vgcDlStatus)))
                || ((downloadInfoManager.isPaused(vgcDlStatus)
                        || downloadInfoManager.isDownloadHanging("vgc_package"))
                        && (downloadInfoManager.isPaused(fotaDlStatus)
                                || !downloadInfoManager.isValidStatus(fotaDlStatus)));
        LogUtils.d(TAG, "fotaDlStatus: " + fotaDlStatus + "; vgcDlStatus: " + vgcDlStatus
                + ", downloadStatusAllowed " + downloadStatusAllowed);
        // Despite its name, this flag is set only by a hanging download whose package info exists;
        // plain paused status is not counted here.
        boolean isAnyDownloadPaused = (fotaUpdateInfo != null
                && downloadInfoManager.isDownloadHanging("ota_pacakge"))
                || (vgcUpdateInfo2 != null
                        && downloadInfoManager.isDownloadHanging("vgc_package"));
        // The passive/active decision follows the FOTA package when it is in a valid download
        // state, then the VGC package, and is false when neither is. If such a download is not an
        // active package and nothing hangs, the deferred-send flag is cleared here.
        boolean passive = (fotaUpdateInfo != null && downloadInfoManager.isValidStatus(fotaDlStatus))
                ? !availableOtaInfo.isActivePackage()
                : ((vgcUpdateInfo2 != null && downloadInfoManager.isValidStatus(vgcDlStatus))
                        ? !vgcUpdateInfo2.isActivePackage()
                        : false);
        if (passive && !isAnyDownloadPaused) {
            PrefsUtils.removePrefs(context, "need_send_noti_later");
            LogUtils.d(TAG, "passive download, not notice, fota status " + fotaDlStatus
                    + ", vgc status : " + vgcDlStatus);
        }
        VgcUpdateInfo vgcParamInfo = (VgcUpdateInfo) vgcUpdateInfo;
        boolean isFotaDownloading = fotaUpdateInfo != null
                && downloadInfoManager.isValidStatus(fotaDlStatus);
        boolean isVgcDownloading = vgcUpdateInfo2 != null
                && downloadInfoManager.isValidStatus(vgcDlStatus);
        // When the status blocks posting, the deferred flag is dropped, so a later "user_present"
        // call will not post a stale notification.
        if (!downloadStatusAllowed) {
            PrefsUtils.removePrefs(context, "need_send_noti_later");
        } else {
            // A package that is not downloading is replaced by the caller's info so that its size
            // and version still count. The VGC argument is cast to VgcUpdateInfo before this
            // point.
            if (!isFotaDownloading) {
                fotaUpdateInfo = updateInfo;
            }
            if (!isVgcDownloading) {
                vgcUpdateInfo2 = vgcParamInfo;
            }
            int availableUpdateType = CommonUtils.checkPackageAvailableType(fotaUpdateInfo,
                    vgcUpdateInfo2, isFotaDownloading, isVgcDownloading);
            // For a hanging download the byte count comes from the stored hang bytes instead of
            // the live current count, so the remaining size reflects the point where it stopped.
            boolean isFotaHanging = downloadInfoManager.isDownloadHanging("ota_pacakge");
            boolean isVgcHanging = downloadInfoManager.isDownloadHanging("vgc_package");
            long totalFotaLength = fotaUpdateInfo != null ? fotaUpdateInfo.getFileLength() : 0;
            long totaVgcLength = vgcUpdateInfo2 != null ? vgcUpdateInfo2.getFileLength() : 0;
            long fotaCurrentDownloadLength = isFotaHanging
                    ? downloadInfoManager.getHangBytes("ota_pacakge")
                    : downloadInfoManager.getOtaCurrentBytes();
            long vgcCurrentDownloadLength = isVgcHanging
                    ? downloadInfoManager.getHangBytes("vgc_package")
                    : downloadInfoManager.getVgcCurrentBytes();
            LogUtils.d(TAG, "show notification ~~~: totalFotaLength: " + totalFotaLength
                    + ", totaVgcLength: " + totaVgcLength + ", fotaCurrentDownloadLenght: "
                    + fotaCurrentDownloadLength + ", vgcCurrentDownloadLength: "
                    + vgcCurrentDownloadLength + " avaliableType" + " " + availableUpdateType);
            long totalLength = 0;
            long remLength = 0;
            String version = null;
            // Type 1 reads only FOTA values, type 2 only VGC values and type 3 both. Any other
            // type leaves the version null and both lengths 0.
            if (availableUpdateType == 1) {
                version = VersionUtils.getVersionSplice(fotaUpdateInfo.getVersion(), null);
                remLength = totalFotaLength - fotaCurrentDownloadLength;
                totalLength = totalFotaLength;
            } else if (availableUpdateType == 2) {
                version = VersionUtils.getVersionSplice(
                        null, vgcUpdateInfo2.getVersion(), vgcUpdateInfo2.getVersionShow());
                remLength = totaVgcLength - vgcCurrentDownloadLength;
                totalLength = totaVgcLength;
            } else if (availableUpdateType == 3) {
                version = VersionUtils
                        .getVersionSplice(fotaUpdateInfo.getVersion(), vgcUpdateInfo2.getVersion());
                // Example for type 3: FOTA 1000 bytes with 400 done and VGC 200 with 50 done give
                // remaining 750 and total 1200. If either download hangs, the total is set to the
                // remaining 750, so the notification shows what is left rather than the whole
                // size.
                remLength = totalFotaLength - fotaCurrentDownloadLength + totaVgcLength
                        - vgcCurrentDownloadLength;
                totalLength = totalFotaLength + totaVgcLength;
                if (isFotaHanging || isVgcHanging) {
                    totalLength = remLength;
                }
            }
            // The cross version, Android version and invite flag exist only on UpdateInfo. When
            // the FOTA slot holds anything else, or null (instanceof is false for null), the
            // defaults "", "0" and false are used.
            String crossVer = (fotaUpdateInfo instanceof UpdateInfo)
                    ? ((UpdateInfo) fotaUpdateInfo).getCrossVersion() : "";
            boolean isAbUpdate = InstallUtils.isAbUpdate((UpdateInfo) fotaUpdateInfo, vgcUpdateInfo2);
            // A treaty limit on this version stops the method before the deferred flag is read or
            // changed, so a flag set earlier survives this return.
            if (PopDialogUtils.isLimitByTreaty(context, version, true)) {
                LogUtils.i(TAG, "downloadInduceCheck: limit by treaty.");
                return;
            }
            String ardVer = (fotaUpdateInfo instanceof UpdateInfo) ? ((UpdateInfo) fotaUpdateInfo).getArdVer() : "0";
            boolean isGgInvite = (fotaUpdateInfo instanceof UpdateInfo)
                    && ((UpdateInfo) fotaUpdateInfo).isGgInvite();
            // Second half of the deferral: an earlier call that found the screen off or the hour
            // disallowed set the flag, and the "user_present" action posts now without the
            // auto-download and dialog checks, then clears the flag.
            if ("user_present".equals(action)
                    && PrefsUtils.getBoolean(context, "need_send_noti_later", false)) {
                // The paused style is used only when some status is paused and neither download is
                // hanging; hanging downloads are shown with their remaining bytes instead.
                NotificationUtils.showUpdateTipsIfNotCleared(context, isAbUpdate,
                        version, downloadInfoManager.isAnyPaused(fotaDlStatus, vgcDlStatus)
                                && !isFotaHanging && !isVgcHanging,
                        remLength, totalLength, crossVer, ardVer, isGgInvite);
                PrefsUtils.removePrefs(context, "need_send_noti_later");
            } else {
                // The flag is cleared first, so it ends up set only when this call actually
                // defers.
                PrefsUtils.removePrefs(context, "need_send_noti_later");
                // Posting is skipped when automatic download is allowed for these packages or the
                // new-version alert dialog is already showing.
                if (!DownloadUtils.isAutoDownloadAllowed(context, fotaUpdateInfo, vgcUpdateInfo2)
                        && !PopDialogUtils.isNewVersionAlertDialogOnShow(context)) {
                    // With the screen on and the hour allowed the notification posts now.
                    // Otherwise the flag is stored so that a later "user_present" call posts it.
                    if (!CommonUtils.isScreenOff(context) && NotificationUtils.isSendHourAllowed()) {
                        NotificationUtils.showUpdateTipsIfNotCleared(context, isAbUpdate,
                                version, downloadInfoManager.isAnyPaused(fotaDlStatus, vgcDlStatus)
                                        && !isFotaHanging && !isVgcHanging,
                                remLength, totalLength, crossVer, ardVer, isGgInvite);
                    } else {
                        LogUtils.d(TAG,
                                "isScreenOff, or time zone not allowed, do not send notification.");
                        PrefsUtils.putBoolean(context, "need_send_noti_later", true);
                    }
                }
            }
        }
    }

    /**
     * Posts the new-package notification under id 10001, the same id used by
     * sendDownloadFailedNotification.
     */
    public void sendNewPackageNotification(Context context, String appName, String pkgName) {
        NotificationUtils.NotificationExtras extras = new NotificationUtils.NotificationExtras(
                "start_update_activity_trigger", "induce_download_noti");
        extras.setThirdKey("start_from_notification");
        extras.setFlag(true);
        // The title switches to the Android variant only when the app name contains "android",
        // "Android" or "ANDROID". Because contains is case-sensitive, other mixes such as
        // "AnDroid" use the regular title.
        boolean isSystemApp = appName != null
                && (appName.contains("android") || appName.contains("Android")
                        || appName.contains("ANDROID"));
        // The summary shows the app name followed by the package name in parentheses, filled into
        // the resource string with String.format.
        NotificationUtils.sendNotificationToChannel(context,
                NotificationUtils.PendingIntentType.ACTIVITY, 10001,
                "com.evmerel.updater.action.START_UPDATERACTIVITY",
                context.getString(isSystemApp ? R.string.noti_title_for_download_android
                        : R.string.noti_title_for_download),
                String.format(context.getString(R.string.new_package_checked_first_summary),
                        appName + "(" + pkgName + ")"),
                context.getString(R.string.app_name), true, 0, false,
                "com.evmerel.updater.hide", extras);
    }

    /**
     * Shows the download induce notification with the remaining size when no package download
     * is hanging.
     */
    public void showDownloadInduceNotiWhenPaused(Context context) {
        // Unlike sendDownloadStatusNotification, this path reads only live byte counts, never hang
        // bytes, and always passes true for the paused style.
        LogUtils.d(TAG, "showDownloadInduceNotiWhenPaused");
        DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(context);
        UpdateInfo fotaUpdateInfo = downloadInfoManager.getAvailableUpdate();
        VgcUpdateInfo vgcUpdateInfo = downloadInfoManager.getAvailableVgcUpdate();
        long totalFotaLength = fotaUpdateInfo != null ? fotaUpdateInfo.getFileLength() : 0;
        long totaVgcLength = vgcUpdateInfo != null ? vgcUpdateInfo.getFileLength() : 0;
        long fotaCurrentDownloadLength = downloadInfoManager.getOtaCurrentBytes();
        long vgcCurrentDownloadLength = downloadInfoManager.getVgcCurrentBytes();

        long succsessLength = fotaCurrentDownloadLength + vgcCurrentDownloadLength;
        // get fota installer version name
        String version = VersionUtils.getVersionSplice(
                fotaUpdateInfo == null ? null : fotaUpdateInfo.getVersion(),
                vgcUpdateInfo != null ? vgcUpdateInfo.getVersion() : null);

        // Example: FOTA 1000 bytes with 300 done and no VGC info give remaining 700 of total 1000.
        // If either download is hanging, nothing is posted.
        long remLength = (totalFotaLength + totaVgcLength) - succsessLength;
        if (!downloadInfoManager.isDownloadHanging("ota_pacakge")
                && !downloadInfoManager.isDownloadHanging("vgc_package")) {
            boolean ab = InstallUtils.isAbUpdate(fotaUpdateInfo, vgcUpdateInfo);
            String cross = fotaUpdateInfo != null ? fotaUpdateInfo.getCrossVersion() : "";
            NotificationUtils.showUpdateTips(context, ab, version, true, remLength,
                    totalFotaLength + totaVgcLength, false, cross, "", false);
        }
    }

    /**
     * Delegates with allowed set to false, so the allowed-hours restriction always applies on this
     * path.
     */
    public void showRebootNotification(Context context, boolean startTrigger,
            boolean trigger, boolean rebootNearTime, long intervalTime) {
        showInstallSucceedRebootNotification(context, startTrigger, trigger, rebootNearTime, intervalTime, false);
    }

    /**
     * Posts the reboot prompt after an A/B install once enough time has passed, with a schedule
     * that depends on trigger and the prompt count. Passing allowed as true skips the hour check.
     */
    public void showInstallSucceedRebootNotification(Context context, boolean startTrigger,
            boolean trigger, boolean rebootNearTime, long intervalTime, boolean allowed) {
        if (!(NotificationUtils.isSendHourAllowed() || allowed)) {
            LogUtils.d(TAG, "reboot noti time not allow ");
            return;
        }
        // Install-succeed time is read and logged but does not affect the decision below.
        long lastNotiTime = InduceUtils.getLastRebootInduceTime(context);
        long currentTime = System.currentTimeMillis();
        long intervalToLastNoti = currentTime - lastNotiTime;

        long installSucceedTime = InstallUtils.getAbInstallSucceedTime(context);
        long intervalToInstalled = currentTime - installSucceedTime;

        long induceTimes = InduceUtils.getRebootInduceTimes(context);
        long smartPlanFirstCheckTime = SmartInstallUtils.getFirstSetTimestamp(context);
        long intervarlToSmartPlanFirst = currentTime - smartPlanFirstCheckTime;
        LogUtils.d(TAG, "showRebootInduceNoti intervalToLastNoti=" + intervalToLastNoti
                + ", intervalToInstalled=" + intervalToInstalled + ", intervarlToSmartPlanFirst=" +
                intervarlToSmartPlanFirst + ", induceTimes" + induceTimes);
        boolean sendNotification = false;
        // With trigger set, the count maps to minimum gaps since the last prompt: 0 or 1 need more
        // than one day (86400000 ms), 2 need two days, 3 need three days and 4 or more need seven
        // days (604800000 ms).
        if (trigger) {
            /**
             * up to the second notification wait one day, then two days, three days,
             * and a week from the fifth on;
             **/
            if (induceTimes >= 4) {
                if (intervalToLastNoti > 604800000L) {
                    sendNotification = true;
                }
            } else if (induceTimes == 3) {
                if (intervalToLastNoti > 259200000L) {
                    sendNotification = true;
                }
            } else if (induceTimes == 2) {
                if (intervalToLastNoti > 172800000L) {
                    sendNotification = true;
                }
            } else if (induceTimes == 1) {
                if (intervalToLastNoti > 86400000L) {
                    sendNotification = true;
                }
            } else if (intervalToLastNoti > 86400000L) {
                sendNotification = true;
            }
        } else {
            // Without trigger, the first prompt (count 0) waits longer than the caller's
            // intervalTime since both the last prompt and the first smart-plan setting. The second
            // prompt waits three days since both. Later prompts wait seven days since the last
            // prompt only.
            if (induceTimes > 1) {
                if (intervalToLastNoti > 604800000L) {
                    sendNotification = true;
                }
            } else if (induceTimes == 1) {
                if (intervalToLastNoti > 259200000L
                        && intervarlToSmartPlanFirst > 259200000L) {
                    sendNotification = true;
                }
            } else if (intervalToLastNoti > intervalTime
                    && intervarlToSmartPlanFirst > intervalTime) {
                sendNotification = true;
            }
        }
        if (sendNotification) {
            // Notifications 2000 and 2002 are cancelled before posting under 2001, the same id
            // used by this class's other result notifications.
            NotificationUtils.cancelNotification(context, 2000);
            NotificationUtils.cancelNotification(context, 2002);

            NotificationButtonBean notiBtnNow = null;
            NotificationButtonBean notiBtnNight = null;

            Intent rebootIntent = new Intent("com.evmerel.updater.AB_INSTALL_NOTI_REBOOT_NOW_CLICK");
            // The button intent carries the notification id so its receiver can identify the
            // notification the click came from.
            rebootIntent.putExtra("noti_id", 2001);
            rebootIntent.setPackage(context.getPackageName());
            notiBtnNow = new NotificationButtonBean(context.getResources().getString
                    (R.string.reboot_now), rebootIntent);
            // The night-reboot button is added only when no SIM PIN is set, secure boot is not
            // open and night install prompts are enabled; otherwise null is passed in its place.
            if (!CommonUtils.hasSIMPinSet(context) && !CommonUtils.isSecureBootOpen(context)
                    && CommonUtils.isNightInstallInduce(context)) {
                Intent rebootIntentNight = new Intent("com.evmerel.updater.AB_INSTALL_NOTI_REBOOT_NIGHT_CLICK");
                rebootIntentNight.putExtra("noti_id", 2001);
                rebootIntentNight.setPackage(context.getPackageName());
                notiBtnNight = new NotificationButtonBean(context.getResources().getString(R.string.ab_reboot_night), rebootIntentNight);
            }
            // The "update_status" extra is 6 here, as in the local install notice, so both open
            // the activity with the same status value.
            NotificationUtils.NotificationExtras extras = new NotificationUtils.NotificationExtras(
                    "update_status", String.valueOf(6));
            extras.setThirdKey("start_from_notification");
            extras.setFlag(true);
            extras.setSecondKey("start_update_activity_trigger");
            extras.setSecondValue("ab_noit");
            NotificationUtils.sendNotificationToChannel(context,
                    NotificationUtils.PendingIntentType.ACTIVITY,
                    2001,
                    "com.evmerel.updater.action.START_UPDATERACTIVITY",
                    context.getString(R.string.ab_reboot_noti_title),
                    StringUtils.getResFormatString(context, R.string.ab_reboot_noti_content,
                            VersionUtils.getNewShowVersion(context, AbInstallHelper.getAbInstallInfo(context))),
                    context.getString(R.string.app_name), true, 0, false,
                    "com.evmerel.updater.main", extras, notiBtnNow, notiBtnNight);
            // Only the time is recorded here; the count read above through getRebootInduceTimes is
            // not incremented in this method.
            InduceUtils.recordRebootInduceTime(context);
        }
    }

    /**
     * Posts the reboot notice after a local package install. It has only the reboot-now button and
     * opens the activity through a different action from the scheduled reboot prompt.
     */
    public void showLocalInstallSucceedNotification(Context context, String pkg, String old,
            InstallStrategy strategy) {
        NotificationUtils.cancelNotification(context, 2000);
        NotificationUtils.cancelNotification(context, 2002);
        Intent rebootIntent = new Intent("com.evmerel.updater.AB_INSTALL_NOTI_REBOOT_NOW_CLICK");
        rebootIntent.putExtra("noti_id", 2001);
        rebootIntent.setPackage(context.getPackageName());
        NotificationButtonBean notiBtnNow = new NotificationButtonBean(
                        context.getResources().getString(R.string.reboot_now), rebootIntent);
        NotificationUtils.NotificationExtras extras = new NotificationUtils.NotificationExtras(
                "update_status", String.valueOf(6));
        // setSecondKey and setSecondValue are each called twice, so the later pair
        // "reason"/"notification_ab" is the one the extras keep.
        extras.setSecondKey("package_task");
        extras.setSecondValue("task_ab_install");
        extras.setSecondKey("reason");
        extras.setSecondValue("notification_ab");
        NotificationUtils.sendNotificationToChannel(context,
                NotificationUtils.PendingIntentType.ACTIVITY,
                2001,
                "com.vivo.action.ACTION_SYSTEM_UPDATER_PACKAGE_COPY",
                context.getString(R.string.ab_reboot_noti_title),
                StringUtils.getResFormatString(context, R.string.ab_reboot_noti_content,
                        VersionUtils.getNewShowVersion(context, AbInstallHelper.getAbInstallInfo(context))),
                context.getString(R.string.app_name), true, 0, false,
                "com.evmerel.updater.hide", extras, notiBtnNow);
    }

    /**
     * Reports a successful local update using only the current software version, with status 20
     * and no buttons.
     */
    public void showLocalUpdateSucceedNotification(Context context, String version) {
        NotificationUtils.cancelNotification(context, 2000);
        NotificationUtils.cancelNotification(context, 2002);
        NotificationUtils.NotificationExtras extras = new NotificationUtils.NotificationExtras(
                "update_status", String.valueOf(20));
        extras.setSecondKey("start_update_activity_trigger");
        extras.setSecondValue("ab_noit");
        NotificationUtils.sendNotificationToChannel(context,
                NotificationUtils.PendingIntentType.ACTIVITY,
                2001,
                "com.evmerel.updater.action.START_UPDATERACTIVITY",
                context.getString(R.string.update_successed),
                StringUtils.getResFormatString(context, R.string.system_update_succeed_version,
                        VersionUtils.getNewShowVersion(context, VersionUtils.getSoftVersion())),
                context.getString(R.string.app_name), true, 0, false,
                "com.evmerel.updater.hide", extras);
    }

    /**
     * For A/B updates the other two notifications are cancelled first; the recovery path leaves
     * them. When compileApp is set, the body shows the app-compile tip instead of the version
     * text.
     */
    public void showUpdateSucceedNotification(Context context, boolean startUpdaterActivity,
            boolean isAb, boolean compileApp) {
        if (isAb) {
            NotificationUtils.cancelNotification(context, 2000);
            NotificationUtils.cancelNotification(context, 2002);
        }
        NotificationUtils.NotificationExtras extras = new NotificationUtils.NotificationExtras(
                "update_status", String.valueOf(20));
        extras.setSecondKey("start_update_activity_trigger");
        // The trigger value tells the started activity whether the success came from an A/B or a
        // recovery update.
        extras.setSecondValue(isAb ? "ab_noit" : "recovery_noti");
        NotificationUtils.sendNotificationToChannel(context,
                NotificationUtils.PendingIntentType.ACTIVITY,
                2001,
                "com.evmerel.updater.action.START_UPDATERACTIVITY",
                context.getString(R.string.update_successed),
                compileApp ? context.getResources()
                        .getString(R.string.update_succeed_compile_app_tips)
                        : StringUtils.getResFormatString(context,
                                R.string.system_update_succeed_version,
                                VersionUtils.getNewShowVersion(context,
                                        VersionUtils.getVersionSplice(
                                                VersionUtils.getSoftVersion(),
                                                VersionUtils.getVgcSoftVersion()))),
                context.getString(R.string.app_name), true, 0, false,
                startUpdaterActivity ? "com.evmerel.updater.main" : "com.evmerel.updater.hide",
                extras);
    }

    /**
     * Reports a failed local update with status 1 and opens the local upgrade screen instead of
     * the main activity. The path and reason arguments are not used in the code shown.
     */
    public void showLocalInstallFailedNotification(Context context, String path,
            String version, String reason) {
        NotificationUtils.cancelNotification(context, 2000);
        NotificationUtils.cancelNotification(context, 2002);
        NotificationUtils.NotificationExtras extras = new NotificationUtils.NotificationExtras(
                "update_status", String.valueOf(1));
        extras.setSecondKey("trigger");
        extras.setSecondValue("noti_failed");
        NotificationUtils.sendNotificationToChannel(context,
                NotificationUtils.PendingIntentType.ACTIVITY,
                2001,
                "com.vivo.action.OPEN_LOCAL_UPGRADE_ACTIVITY",
                context.getResources().getString(R.string.local_update_failed),
                StringUtils.getResFormatString(context, R.string.local_update_failed_summary,
                        VersionUtils.getNewShowVersion(context, version)),
                context.getString(R.string.app_name), true, 0, false,
                "com.evmerel.updater.hide", extras);
    }

    /**
     * No notification is posted for intelligent or assistant install strategies. Every other
     * strategy string, including null, posts the failure notice with a download-and-install
     * button.
     */
    public void showInstallFailedNotification(Context context, final String pkgPath,
            final String oldVer, final String newVer, final String strategy) {
        if (!InstallStrategy.INSTALL_INTELLIGENT.toString().equals(strategy)
                && !InstallStrategy.INSTALL_ASSISENT.toString().equals(strategy)) {
            NotificationUtils.cancelNotification(context, 2000);
            NotificationUtils.cancelNotification(context, 2002);
            Intent updaterActIntent = new Intent("com.evmerel.updater.action.notification.DOWNLOAD");
            updaterActIntent.setPackage(context.getPackageName());
            updaterActIntent.putExtra("download_type", "download_and_install");
            NotificationButtonBean notiBtnNow = new NotificationButtonBean(
                    context.getString(R.string.downloadandsetup), updaterActIntent);

            NotificationUtils.NotificationExtras extras = new NotificationUtils.NotificationExtras(
                    "update_status", String.valueOf(1));
            extras.setSecondKey("start_update_activity_trigger");
            extras.setSecondValue("ab_noit");
            NotificationUtils.sendNotificationToChannel(context,
                    NotificationUtils.PendingIntentType.ACTIVITY,
                    2001,
                    "com.evmerel.updater.action.START_UPDATERACTIVITY",
                    context.getResources().getString(R.string.system_update_failed),
                    context.getResources().getString(R.string.fota_install_failed_summary),
                    context.getString(R.string.app_name), true, 0, false,
                    "com.evmerel.updater.hide", extras,
                    notiBtnNow);
            // The old and new versions are spliced and recorded as the version with a prompt on
            // show; this happens only when the notice is posted.
            InduceUtils.recordInduceOnShowVersion(context,
                    VersionUtils.getVersionSplice(oldVer, newVer));
        }
    }

    /**
     * Posts the download-failure notice without any battery, hour or timing checks. Its button
     * sends the same download broadcast as the install-failure notice.
     */
    public void sendDownloadFailedNotification(Context context) {
        Intent updaterActIntent = new Intent("com.evmerel.updater.action.notification.DOWNLOAD");
        updaterActIntent.setPackage(context.getPackageName());
        updaterActIntent.putExtra("download_type", "download_and_install");

        NotificationButtonBean notiBtnNow = new NotificationButtonBean(
                context.getString(R.string.downloadandsetup), updaterActIntent);
        NotificationUtils.NotificationExtras extras = new NotificationUtils.NotificationExtras(
                "start_update_activity_trigger",
                "download_failed_noti");
        extras.setThirdKey("start_from_notification");
        extras.setFlag(true);
        NotificationUtils.sendNotificationToChannel(context,
                NotificationUtils.PendingIntentType.ACTIVITY,
                10001,
                "com.evmerel.updater.action.START_UPDATERACTIVITY",
                context.getString(R.string.package_download_fail),
                context.getString(R.string.fota_install_failed_summary),
                context.getString(R.string.app_name), true, 0, false,
                "com.evmerel.updater.main", extras,
                notiBtnNow);
    }

    /**
     * Same layout as the local install failure notice, but with status 21 and the main updater
     * action instead of the local upgrade screen.
     */
    public void showLocalUpdateFailedNotification(Context context,
            String reason, String version) {
        NotificationUtils.cancelNotification(context, 2000);
        NotificationUtils.cancelNotification(context, 2002);
        NotificationUtils.NotificationExtras extras = new NotificationUtils.NotificationExtras(
                "update_status", String.valueOf(21));
        extras.setSecondKey("start_update_activity_trigger");
        extras.setSecondValue("ab_noit");
        NotificationUtils.sendNotificationToChannel(context,
                NotificationUtils.PendingIntentType.ACTIVITY,
                2001,
                "com.evmerel.updater.action.START_UPDATERACTIVITY",
                context.getResources().getString(R.string.local_update_failed),
                StringUtils.getResFormatString(context, R.string.local_update_failed_summary,
                        VersionUtils.getNewShowVersion(context, version)),
                context.getString(R.string.app_name), true, 0, false,
                "com.evmerel.updater.hide", extras);

    }

    /**
     * Skips assistant and intelligent update methods; any other method, including null, posts the
     * notice and records the version pair.
     */
    public void showUpdateFailedNotification(Context context, final String path,
            final String oldVersion, final String newVersion, final UpdateMethod methodReason) {
        if (UpdateMethod.UPDATE_ASSISENT != methodReason
                && UpdateMethod.UPDATE_INTELLIGENT != methodReason) {
            NotificationUtils.cancelNotification(context, 2000);
            NotificationUtils.cancelNotification(context, 2002);
            // The button opens UpdateActivity through an explicit intent with
            // FLAG_ACTIVITY_NEW_TASK. The flag is needed because the start may come from a
            // non-activity context.
            Intent intent = new Intent(context, UpdateActivity.class);
            intent.setPackage(context.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("start_update_activity_trigger", "ab_noit");
            NotificationButtonBean notiBtnNow = new NotificationButtonBean(
                    context.getResources().getString(R.string.noti_btn_check_update),
                    intent, NotificationUtils.PendingIntentType.ACTIVITY);
            NotificationUtils.NotificationExtras extras = new NotificationUtils.NotificationExtras(
                    "update_status", String.valueOf(21));
            extras.setSecondKey("start_update_activity_trigger");
            extras.setSecondValue("ab_noit");
            NotificationUtils.sendNotificationToChannel(context,
                    NotificationUtils.PendingIntentType.ACTIVITY,
                    2001,
                    "com.evmerel.updater.action.START_UPDATERACTIVITY",
                    context.getString(R.string.update_failed),
                    context.getResources().getString(R.string.fota_system_update_failed_summary),
                    context.getString(R.string.app_name), true, 0, false,
                    "com.evmerel.updater.hide", extras,
                    notiBtnNow);
            InduceUtils.recordInduceOnShowVersion(context,
                    VersionUtils.getVersionSplice(oldVersion, newVersion));
        }
    }

    /**
     * Offers a clean-up button that opens the platform space manager. The required size is shown
     * through CommonUtils.getPackageSize.
     */
    public void showSpaceNotEnoughNotification(Context context, long spaceSize) {
        Intent spaceManageItn = new Intent("com.iqoo.secure.action.SPACE_MANAGER");
        // The default space-manager package is replaced by an alternative only when that
        // alternative is installed; which alternative is checked depends on
        // APIVersionUtils.isTier.
        String spaceMangerPkg = "com.vivo.basemanager";
        if (APIVersionUtils.isTier()) {
            if (CommonUtils.isAppAvailable(context, "com.vivo.imanager")) {
                spaceMangerPkg = "com.vivo.imanager";
            }
        } else if (CommonUtils.isAppAvailable(context, "com.iqoo.secure")) {
            spaceMangerPkg = "com.iqoo.secure";
        }
        spaceManageItn.setPackage(spaceMangerPkg);
        // The caller's package name and the back-function extra are sent to the space manager, so
        // it can tell where the request came from.
        spaceManageItn.putExtra("from", context.getPackageName());
        spaceManageItn.putExtra("extra_back_function", 1);
        spaceManageItn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationButtonBean notiBtnNow;
        Intent deleteIntenet = new Intent("com.evmerel.updater.AB_PACKAGE_DELETE");
        deleteIntenet.setPackage(context.getPackageName());
        notiBtnNow = new NotificationButtonBean(
                context.getResources().getString(R.string.btn_clean_now),
                spaceManageItn,
                NotificationUtils.PendingIntentType.ACTIVITY);
        // Unlike the other methods, this one posts through showActivityNotification rather than
        // sendNotificationToChannel, with the clean-up button as its only action.
        NotificationUtils.showActivityNotification(context,
                2001,
                "com.evmerel.updater.action.START_UPDATERACTIVITY",
                context.getResources().getString(R.string.space_not_enough_tips),
                StringUtils.getResFormatString(context, R.string.ab_install_space_not_enough_content3,
                        CommonUtils.getPackageSize(spaceSize)),
                true, false, notiBtnNow);
    }
}
