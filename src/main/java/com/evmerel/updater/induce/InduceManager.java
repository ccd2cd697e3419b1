/*
 * Decides which update prompt to show and when: a download or install dialog, a notification, a
 * dialog scheduled after a delay, or a reboot notice. It runs at each stage of the update cycle: a
 * new package is found, the user becomes present, a download finishes, an alarm fires, or an
 * install or update reports its result. The entry points first collect the update items, either
 * from their arguments or from the download state with stored prefs as a fallback. They then
 * derive flags (enhanced, active package, assistant-silent, download complete, A/B update ready to
 * apply) and branch on them. Enhanced items take a delay from their enhanced-install settings and
 * get a scheduled dialog when that delay is positive. Otherwise nextInduceType chooses between
 * dialog and notification. All visible output goes through the two managers held in fields.
 */
package com.evmerel.updater.induce;

import android.content.Context;
import android.text.TextUtils;

import com.evmerel.updater.R;
import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.config.Configs;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.install.abinstall.AbUpdateManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.smartinstall.SmartInstallUtils;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.CustomFucUtils;
import com.evmerel.updater.utils.InduceUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.vgc.custom.VgcCustomManager;
import com.vivo.updaterassistant.AssistantUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils.InstallStrategy;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils.PackageType;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils.UpdateMethod;

/**
 * getInstance returns one lazily built shared instance. The constructor is public, and each
 * instance fetches its notification and dialog managers through their own getInstance calls.
 */
public class InduceManager {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). It is the starting delay before an enhanced
     * item's own delay replaces it, and the recency window used in nextInduceType.
     */
    private static final long TIME_DAY = 86400000;
    private InduceNotificationManager notificationManager;
    private PopDialogManager dialogManager;

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialization makes that creation happen once even across threads.
     */
    private static class SingletonHolder {
        private static final InduceManager INSTANCE = new InduceManager();
    }

    public InduceManager() {
        notificationManager = InduceNotificationManager.getInstance();
        dialogManager = PopDialogManager.getInstance();
    }

    public static InduceManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Handles a package just found by an automatic check. The caller passes the items, and either
     * may be null. Prompts are tried in this order: a reboot notice when the download is complete
     * and the A/B update is ready; then the enhanced path with its delays; then the plain path
     * driven by nextInduceType. An incompatible Android version stops everything before any
     * prompt.
     */
    public void onNewActivePackageChecked(Context context, UpdateInfo appItem, UpdateInfo2 sysItem, boolean isdlSucceed) {
        boolean isActivePackage = (appItem != null && appItem.isActivePackage())
                || (sysItem != null && sysItem.isActivePackage());
        // vgcInfo is non-null only when sysItem is a VgcUpdateInfo. Install prompts below take
        // this narrowed value, while download prompts take sysItem itself.
        VgcUpdateInfo vgcInfo = (sysItem != null && sysItem instanceof VgcUpdateInfo)
                ? (VgcUpdateInfo) sysItem
                : null;
        boolean isAssistantForceBack = AssistantUtils.isAssistantSilent(appItem)
                || AssistantUtils.isAssistantSilent(sysItem);
        // null when there is no appItem. onUserPresent and onInduceAlarm use an empty string in
        // the same case.
        String showVersion = appItem == null ? null : appItem.getCrossVersion();
        boolean isEnhanced = (appItem != null && appItem.isEnhance())
                || (sysItem != null && sysItem.isEnhance());
        boolean smartInstall = SmartInstallUtils.canSmartInstallForUpdates(context, appItem, sysItem);
        boolean isInstallSucceed2 = AbUpdateManager.getInstance(context).isUpdateReadyToApply();
        LogUtils.d("Updater/UpdateInduceManger", "onNewActivePacakgeChecked isdlSucceed "
                + isdlSucceed + ", isInstallSucceed=" + isInstallSucceed2);
        // When isOsUp accepts the version, appItem's style color is appended after a '#'. For
        // example, version "X" with color 5 becomes "X#5".
        if (CommonUtils.isOsUp(showVersion)) {
            showVersion = showVersion + "#" + appItem.getStyleColor();
        }
        long timeDelayed;
        // Returns before any prompt when isArdVerIncompatibleExist reports a conflict for appItem.
        if (CommonUtils.isArdVerIncompatibleExist(context, appItem)) {
            return;
        }

        // Prefers appItem's bind-charge time, then vgcInfo's, else 0. The value is only passed to
        // reboot notifications.
        long bindChargeTime;
        if (appItem != null) {
            bindChargeTime = appItem.getBindChargeTime();
        } else {
            if (vgcInfo != null) {
                bindChargeTime = vgcInfo.getBindChargeTime();
            } else {
                bindChargeTime = 0;
            }
        }

        // Assistant-silent items skip this reboot branch and the plain branch. The enhanced branch
        // below does not test isAssistantForceBack, so an enhanced item can still be prompted
        // while silent.
        if (isdlSucceed && isInstallSucceed2 && !isAssistantForceBack) {
            notificationManager.showRebootNotification(context, smartInstall, isEnhanced, false, bindChargeTime);
        } else if (isEnhanced) {
            // Download side: entered when the package is not downloaded or an install is running.
            // Only a not-yet-downloaded active package prompts here, so a running install with a
            // complete download shows nothing.
            if (!isdlSucceed || AbUpdateManager.getInstance(context).isInOnInstall()) {
                if (!isdlSucceed && isActivePackage) {
                    // The delay starts at one day and is replaced by the first enhanced item's
                    // download delay, checking appItem before sysItem.
                    timeDelayed = TIME_DAY;
                    if (appItem != null && appItem.isEnhance()) {
                        timeDelayed = appItem.getEnhancedInstall().getDownloadDelay();
                    } else if (sysItem != null && sysItem.isEnhance()) {
                        timeDelayed = sysItem.getEnhancedInstall().getDownloadDelay();
                    }

                    // A positive delay schedules the dialog. A delay of zero or less falls through
                    // to an immediate choice. Each else-if calls nextInduceType again, re-reading
                    // prefs and download state. Because isdlSucceed is false here, that call
                    // yields only NOTI_DOWNLOAD or DIALOG_DOWNLAOD.
                    if (timeDelayed > 0) {
                        dialogManager.scheduleDownloadDialog(context, appItem, sysItem, timeDelayed, "dialog_trigger_present", showVersion);
                    } else if (nextInduceType(context, isdlSucceed, showVersion)
                            == ConstantsUtils.InduceType.NOTI_DOWNLOAD) {
                        notificationManager.showDownloadNotification(context, appItem, sysItem,
                                "auto_checked");
                    } else if (nextInduceType(context, isdlSucceed, showVersion)
                            == ConstantsUtils.InduceType.DIALOG_DOWNLAOD) {
                        dialogManager.showDownloadDialog(context, appItem, sysItem,
                                "dialog_trigger_auto_checked", showVersion);
                    }
                }
            } else {
                // Install side: the download is complete and no install is running. The delay
                // comes from getInstallDelay, with the same appItem-first order.
                timeDelayed = TIME_DAY;
                if (appItem != null && appItem.isEnhance()) {
                    timeDelayed = appItem.getEnhancedInstall().getInstallDelay();
                } else if (sysItem != null && sysItem.isEnhance()) {
                    timeDelayed = sysItem.getEnhancedInstall().getInstallDelay();
                }

                if (timeDelayed > 0) {
                    dialogManager.scheduleInstallDialog(context, appItem, sysItem, timeDelayed,
                            "dialog_trigger_present", showVersion);
                } else if (nextInduceType(context, isdlSucceed, showVersion) == ConstantsUtils.InduceType.NOTI_INSTALL) {
                     notificationManager.showInstallNotification(context, appItem, vgcInfo,
                            "auto_checked");
                } else if (nextInduceType(context, isdlSucceed, showVersion) == ConstantsUtils.InduceType.DIALOG_INSTALL) {
                    dialogManager.showInstallDialog(context, appItem, vgcInfo,
                            "dialog_trigger_auto_checked", showVersion,
                            smartInstall);
                }
            }
        } else if (!isAssistantForceBack) {
            if (nextInduceType(context, isdlSucceed, showVersion) == ConstantsUtils.InduceType.NOTI_DOWNLOAD) {
                notificationManager.showDownloadNotification(context, appItem, sysItem,
                        "auto_checked");
            } else if (nextInduceType(context, isdlSucceed, showVersion) == ConstantsUtils.InduceType.DIALOG_DOWNLAOD) {
                dialogManager.showDownloadDialog(context, appItem, sysItem,
                        "dialog_trigger_auto_checked", showVersion);
            } else if (nextInduceType(context, isdlSucceed, showVersion) == ConstantsUtils.InduceType.NOTI_INSTALL) {
                notificationManager.showInstallNotification(context, appItem, vgcInfo,
                        "auto_checked");
            } else if (nextInduceType(context, isdlSucceed, showVersion) == ConstantsUtils.InduceType.DIALOG_INSTALL) {
                dialogManager.showInstallDialog(context, appItem, vgcInfo,
                        "dialog_trigger_auto_checked", showVersion,
                        smartInstall);
            } else if (nextInduceType(context, isdlSucceed, showVersion) == ConstantsUtils.InduceType.NOTI_REBOOT) {
                notificationManager.showRebootNotification(context, smartInstall, isEnhanced, false, bindChargeTime);
            }
        }
    }

    /**
     * Runs when the user becomes present and rebuilds every input from stored state rather than
     * from arguments. The flow is like onNewActivePackageChecked, with three differences: download
     * prompts also need the "auto_download_version_arrived" flag; in the plain path, install
     * prompts need a completed download; and no reboot notice is chosen there. Every prompt is
     * tagged "dialog_trigger_present".
     */
    public void onUserPresent(Context context) {
        LogUtils.d("Updater/UpdateInduceManger", "onUserPresent");
        int pkgOta = DownloadInfoManager.getInstance(context).getFotaStatus();
        int pkgSys = DownloadInfoManager.getInstance(context).getVgcStatus();
        // Combines the OTA and VGC status codes, so one flag covers both packages.
        boolean isdlSucceed = DownloadInfoManager.getInstance(context).isDownloadComplete(pkgOta, pkgSys);
        // Uses the live update item when its download status is valid, and falls back to the copy
        // stored in prefs otherwise. The same rule applies to vgcInfo below.
        UpdateInfo appItem = DownloadInfoManager.getInstance(context).isValidStatus(pkgOta)
                ? DownloadInfoManager.getInstance(context).getAvailableUpdate()
                : PrefsUtils.getUpdateInfo(context, true);
        VgcUpdateInfo vgcInfo = DownloadInfoManager.getInstance(context).isValidStatus(pkgSys)
                ? DownloadInfoManager.getInstance(context).getAvailableVgcUpdate()
                : PrefsUtils.getVgcUpdateInfo(context, true);
        boolean isAssistantForceBack = AssistantUtils.isAssistantSilent(appItem)
                || AssistantUtils.isAssistantSilent(vgcInfo);
        boolean isEnhanced = (appItem != null && appItem.isEnhance())
                || (vgcInfo != null && vgcInfo.isEnhance());
        boolean isActivePackage = (appItem != null && appItem.isActivePackage())
                || (vgcInfo != null && vgcInfo.isActivePackage());
        boolean smartInstall = SmartInstallUtils.canSmartInstallForUpdates(context, appItem, vgcInfo);
        String showVersion = appItem == null ? "" : appItem.getCrossVersion();
        boolean isInstallSucceed = AbUpdateManager.getInstance(context).isUpdateReadyToApply();
        // Defaults to false, so download prompts stay off until that pref has been written as
        // true.
        boolean isArrival = PrefsUtils.getBoolean(context, "auto_download_version_arrived", false);
        LogUtils.d("Updater/UpdateInduceManger", "isActivieArrival=" + isArrival + ",isDlSucceed="
                + isdlSucceed + ", isInstallSucceed=" + isInstallSucceed + ", assistant="
                + isAssistantForceBack);
        if (CommonUtils.isOsUp(showVersion)) {
            showVersion = showVersion + "#" + appItem.getStyleColor();
        }
        // The check runs after showVersion is built, so the style color is read even when the
        // method then returns early.
        if (CommonUtils.isArdVerIncompatibleExist(context, appItem)) {
            return;
        }
        // Unlike onNewActivePackageChecked, the bind-charge time is only computed when the reboot
        // branch is taken.
        if (isdlSucceed && isInstallSucceed && !isAssistantForceBack) {
            long bindChargeTime;
            if (appItem != null) {
                bindChargeTime = appItem.getBindChargeTime();
            } else {
                if (vgcInfo != null) {
                    bindChargeTime = vgcInfo.getBindChargeTime();
                } else {
                    bindChargeTime = 0;
                }
            }
            notificationManager.showRebootNotification(context, smartInstall, isEnhanced, false, bindChargeTime);
        } else if (isEnhanced) {
            if (!isdlSucceed || AbUpdateManager.getInstance(context).isInOnInstall()) {
                // An extra isArrival condition: without the arrival flag, the enhanced download
                // side shows nothing.
                if (!isdlSucceed && isActivePackage && isArrival) {
                    long timeDelayed = TIME_DAY;
                    if (appItem != null && appItem.isEnhance()) {
                        timeDelayed = appItem.getEnhancedInstall().getDownloadDelay();
                    } else if (vgcInfo != null && vgcInfo.isEnhance()) {
                        timeDelayed = vgcInfo.getEnhancedInstall().getDownloadDelay();
                    }

                    if (timeDelayed > 0) {
                        dialogManager.scheduleDownloadDialog(context, appItem, vgcInfo, timeDelayed,
                                "dialog_trigger_present", showVersion);
                    } else if (nextInduceType(context, isdlSucceed, showVersion)
                            == ConstantsUtils.InduceType.NOTI_DOWNLOAD) {
                        notificationManager.showDownloadNotification(context, appItem, vgcInfo,
                                "dialog_trigger_present");
                    } else if (nextInduceType(context, isdlSucceed, showVersion)
                            == ConstantsUtils.InduceType.DIALOG_DOWNLAOD) {
                        dialogManager.showDownloadDialog(context, appItem, vgcInfo,
                                "dialog_trigger_present", showVersion);
                    }
                }
            } else {
                // Install side, entered when the download is complete and no install is running.
                // The delay comes from the first enhanced item's install delay.
                long timeDelayed = TIME_DAY;
                if (appItem != null && appItem.isEnhance()) {
                    timeDelayed = appItem.getEnhancedInstall().getInstallDelay();
                } else if (vgcInfo != null && vgcInfo.isEnhance()) {
                    timeDelayed = vgcInfo.getEnhancedInstall().getInstallDelay();
                }

                if (timeDelayed > 0) {
                    dialogManager.scheduleInstallDialog(context, appItem, vgcInfo, timeDelayed,
                            "dialog_trigger_present", showVersion);
                } else if (nextInduceType(context, isdlSucceed, showVersion) == ConstantsUtils.InduceType.NOTI_INSTALL) {
                    notificationManager.showInstallNotification(context, appItem, vgcInfo,
                            "dialog_trigger_present");
                } else if (nextInduceType(context, isdlSucceed, showVersion) == ConstantsUtils.InduceType.DIALOG_INSTALL) {
                    dialogManager.showInstallDialog(context, appItem, vgcInfo,
                            "dialog_trigger_present", showVersion, smartInstall);
                }
            }
        } else if (!isAssistantForceBack) {
            // Download prompts need an active package that has arrived but is not yet downloaded.
            // Install prompts need a completed download. When nextInduceType returns NOTI_REBOOT
            // or UNKNOWN, no prompt is shown.
            if (isActivePackage && !isdlSucceed && isArrival
                    && nextInduceType(context, isdlSucceed, showVersion) == ConstantsUtils.InduceType.NOTI_DOWNLOAD) {
                notificationManager.showDownloadNotification(context, appItem, vgcInfo,
                        "dialog_trigger_present");
            } else if (isActivePackage && !isdlSucceed && isArrival
                    && nextInduceType(context, isdlSucceed, showVersion) == ConstantsUtils.InduceType.DIALOG_DOWNLAOD) {
                dialogManager.showDownloadDialog(context, appItem, vgcInfo, "dialog_trigger_present",
                        showVersion);
            } else if (isdlSucceed && nextInduceType(context, isdlSucceed, showVersion) == ConstantsUtils.InduceType.NOTI_INSTALL) {
                notificationManager.showInstallNotification(context, appItem, vgcInfo,
                        "dialog_trigger_present");
            } else if (isdlSucceed && nextInduceType(context, isdlSucceed, showVersion) == ConstantsUtils.InduceType.DIALOG_INSTALL) {
                dialogManager.showInstallDialog(context, appItem, vgcInfo,
                        "dialog_trigger_present", showVersion,
                        smartInstall);
            }
        }
    }

    /**
     * Shows the install prompt right after a download finishes. It returns without a prompt when
     * appItem is assistant-silent or the Android version conflicts. An enhanced item with a
     * positive install delay gets a scheduled dialog. Every other case shows the install dialog at
     * once.
     */
    public void onDownloadSucceed(Context context, UpdateInfo2 appItem, UpdateInfo2 sysItem) {
        LogUtils.d("Updater/UpdateInduceManger", "onDownloadSucceed");
        // appUpdateInfo and sysUpdateInfo are null unless the items are of the concrete types. The
        // dialog managers receive these narrowed values.
        UpdateInfo appUpdateInfo = (appItem != null && appItem instanceof UpdateInfo)
                ? (UpdateInfo) appItem
                : null;
        VgcUpdateInfo sysUpdateInfo = sysItem instanceof VgcUpdateInfo
                ? (VgcUpdateInfo) sysItem
                : null;
        // The app side counts as enhanced only when appItem is an UpdateInfo. The system side uses
        // sysItem directly.
        boolean isEnhanced = (appUpdateInfo != null && appItem.isEnhance())
                || (sysItem != null && sysItem.isEnhance());
        String showVersion = appUpdateInfo == null ? null : appUpdateInfo.getCrossVersion();
        if (AssistantUtils.isAssistantSilent(appItem)) {
            return;
        }
        if (CommonUtils.isOsUp(showVersion)) {
            showVersion = showVersion + "#" + appUpdateInfo.getStyleColor();
        }
        if (CommonUtils.isArdVerIncompatibleExist(context, appUpdateInfo)) {
            return;
        }
        long timeDelayed;
        if (isEnhanced) {
            timeDelayed = TIME_DAY;
            // The delay starts at one day and takes the first enhanced item's install delay,
            // appItem before sysItem.
            if (appItem != null && appItem.isEnhance()) {
                timeDelayed = appItem.getEnhancedInstall().getInstallDelay();
            } else if (sysItem != null && sysItem.isEnhance()) {
                timeDelayed = sysItem.getEnhancedInstall().getInstallDelay();
            }

            if (timeDelayed > 0) {
                // The scheduled path passes the unnarrowed sysItem. The immediate path below
                // passes sysUpdateInfo.
                dialogManager.scheduleInstallDialog(context, appUpdateInfo, sysItem, timeDelayed,
                        "dialog_trigger_download_succeed", showVersion);
            } else {
                dialogManager.showInstallDialog(context, appUpdateInfo, sysUpdateInfo,
                        "dialog_trigger_download_succeed", showVersion,
                        SmartInstallUtils.canSmartInstallForUpdates(context, appItem, sysItem));
            }
        } else {
            // Non-enhanced packages get no delay. Smart-install eligibility is judged from the raw
            // items.
            dialogManager.showInstallDialog(context, appUpdateInfo, sysUpdateInfo,
                    "dialog_trigger_download_succeed", showVersion,
                    SmartInstallUtils.canSmartInstallForUpdates(context, appItem, sysItem));
        }
    }

    /**
     * Manual verification opens the download dialog directly, with an empty version text and none
     * of the flag or version checks.
     */
    public void onNewPackageCheckedByManualVerify(Context context, UpdateInfo appItem,
            VgcUpdateInfo sysItem) {
        LogUtils.d("Updater/UpdateInduceManger", "onNewPackageCheckedByManualVerify");
        dialogManager.showDownloadDialog(context, appItem, sysItem, "dialog_trigger_verify", "");
    }

    /**
     * Chooses between dialog and notification. When nothing is downloaded, the result is a
     * download type: DIALOG_DOWNLAOD for a fresh, idle case, NOTI_DOWNLOAD otherwise. When the
     * package is downloaded, A/B state 6 gives NOTI_REBOOT, no running install gives
     * DIALOG_INSTALL, and anything else stays UNKNOWN.
     */
    private ConstantsUtils.InduceType nextInduceType(Context context, boolean hasDownloaded, String showVersion) {
        ConstantsUtils.InduceType induceType = ConstantsUtils.InduceType.UNKNOWN;
        if (!hasDownloaded) {
            long induceTimes = InduceUtils.getDownloadInduceTimes(context);
            // A default of 0 makes intervalToTouched equal to the current epoch time, which is far
            // beyond a day. So "checked within a day" is false until the timestamp has been
            // stored.
            long timeStampChecked = PrefsUtils.getLong(context,
                    "time_stamp_of_active_first_checked", 0L);
            long intervalToTouched = System.currentTimeMillis() - timeStampChecked;

            boolean isAutoDownloadSwitchOn;
            boolean isDownloadNotRun;
            // The download counts as not running when nothing is downloading at all, or when
            // either the OTA or the VGC package is paused. Only an active, unpaused download sets
            // this flag to false.
            if (DownloadInfoManager.getInstance(context).isAnyDownloading(DownloadInfoManager.getInstance(context).getFotaStatus(), DownloadInfoManager.getInstance(context).getVgcStatus())) {
                if (DownloadInfoManager.getInstance(context).isPaused(DownloadInfoManager.getInstance(context).getDownloadStatus("ota_pacakge"))) {
                    isDownloadNotRun = true;
                } else if (DownloadInfoManager.getInstance(context).isPaused(DownloadInfoManager.getInstance(context).getDownloadStatus("vgc_package"))) {
                    isDownloadNotRun = true;
                } else {
                    isDownloadNotRun = false;
                }
            } else {
                isDownloadNotRun = true;
            }
            boolean isInduceDownloadConfig = Configs.InduceConfig_2
                    .isConfig(Configs.InduceConfig.InduceState.MANUAL_DOWNLOAD);
            isAutoDownloadSwitchOn = CommonUtils.isAutoDownloadSwitchOn(context);
            LogUtils.d("Updater/UpdateInduceManger", "nextInduceType: induceTimes = " + induceTimes
                    + " intervalToTouched = " + intervalToTouched + " isDownloadNotRun = "
                    + isDownloadNotRun + " isInduceDownloadConfig = " + isInduceDownloadConfig
                    + " isAutoDownloadSwitchOn = " + isAutoDownloadSwitchOn);

            // With the MANUAL_DOWNLOAD config, the dialog is shown only if the user has not been
            // induced yet (induceTimes < 1), the auto-download switch is on or the first check is
            // under a day old, and the download is not running.
            if (isInduceDownloadConfig) {
                if (induceTimes < 1 && (isAutoDownloadSwitchOn || intervalToTouched < TIME_DAY)
                        && isDownloadNotRun) {
                    induceType = ConstantsUtils.InduceType.DIALOG_DOWNLAOD;
                } else {
                    induceType = ConstantsUtils.InduceType.NOTI_DOWNLOAD;
                }
            } else {
                // Without that config, recency and an idle download decide. For example, a first
                // check 3 hours ago is 10,800,000 ms, which is below 86,400,000, so an idle
                // download gets DIALOG_DOWNLAOD. At 30 hours it gets NOTI_DOWNLOAD.
                if (intervalToTouched < TIME_DAY && isDownloadNotRun) {
                    induceType = ConstantsUtils.InduceType.DIALOG_DOWNLAOD;
                } else {
                    induceType = ConstantsUtils.InduceType.NOTI_DOWNLOAD;
                }
            }
        } else if (AbUpdateManager.getInstance(context).getUpdateState() == 6) {
            induceType = ConstantsUtils.InduceType.NOTI_REBOOT;
        } else if (!AbUpdateManager.getInstance(context).isInOnInstall()) {
            // This returns directly, so the log line below is skipped for the install dialog.
            return ConstantsUtils.InduceType.DIALOG_INSTALL;
        }
        LogUtils.d("Updater/UpdateInduceManger", "nextInducetype=" + induceType);
        return induceType;
    }

    /**
     * Handles a fired alarm. Only the "dialog_trigger_enhanced" trigger acts. When the download is
     * complete, the item is enhanced and the update is not yet ready to apply, the install dialog
     * is scheduled again after the enhanced install delay, and the trigger is passed through. A
     * delay of zero or less, or any other trigger, produces only the log output.
     */
    public void onInduceAlarm(Context context, String trigger) {
        LogUtils.d("Updater/UpdateInduceManger", "onInduceAlarm trigger " + trigger);
        int pkgOta = DownloadInfoManager.getInstance(context).getFotaStatus();
        int pkgSys = DownloadInfoManager.getInstance(context).getVgcStatus();
        boolean isdlSucceed = DownloadInfoManager.getInstance(context).isDownloadComplete(pkgOta, pkgSys);
        UpdateInfo appItem = DownloadInfoManager.getInstance(context).isValidStatus(pkgOta)
                ? DownloadInfoManager.getInstance(context).getAvailableUpdate()
                : PrefsUtils.getUpdateInfo(context, true);
        VgcUpdateInfo vgcInfo = DownloadInfoManager.getInstance(context).isValidStatus(pkgSys)
                ? DownloadInfoManager.getInstance(context).getAvailableVgcUpdate()
                : PrefsUtils.getVgcUpdateInfo(context, true);
        boolean isEnhanced = (appItem != null && appItem.isEnhance())
                || (vgcInfo != null && vgcInfo.isEnhance());
        String showVersion = appItem == null ? "" : appItem.getCrossVersion();
        boolean isInstallSucceed = AbUpdateManager.getInstance(context).isUpdateReadyToApply();
        LogUtils.d("Updater/UpdateInduceManger", "onNewActivePacakgeChecked isdlSucceed "
                + isdlSucceed + ", isInstallSucceed=" + isInstallSucceed);
        if (CommonUtils.isOsUp(showVersion)) {
            showVersion = showVersion + "#" + appItem.getStyleColor();
        }
        long timeDelayed;
        // Calling equals on the constant keeps a null trigger from throwing.
        if ("dialog_trigger_enhanced".equals(trigger)) {
            if (isdlSucceed && isEnhanced && !isInstallSucceed) {
                timeDelayed = TIME_DAY;
                if (appItem != null && appItem.isEnhance()) {
                    timeDelayed = appItem.getEnhancedInstall().getInstallDelay();
                } else if (vgcInfo != null && vgcInfo.isEnhance()) {
                    timeDelayed = vgcInfo.getEnhancedInstall().getInstallDelay();
                }

                if (timeDelayed > 0) {
                    dialogManager.scheduleInstallDialog(context, appItem, vgcInfo, timeDelayed, trigger, showVersion);
                }
            }
        }
    }

    /**
     * Shows the install countdown dialog, but first checks the device temperature for A/B updates.
     * The thresholds come from the app item when it is an UpdateInfo, and otherwise from the VGC
     * item. Exceeding the urgent threshold blocks every item. Exceeding the induce threshold
     * blocks only non-enhanced items. For example, with urgent 45, induce 40 and a reading of 42,
     * a non-enhanced item is blocked and an enhanced one is allowed.
     */
    public void showInstallInduceCountDownDialog(Context context, UpdateInfo2 appItem, UpdateInfo2 sysItem) {
        LogUtils.d("Updater/UpdateInduceManger", "showInstallInduceCountDownDialog");
        boolean isSmartInstall = SmartInstallUtils.canSmartInstallForUpdates(context, appItem, sysItem);
        String appVersion = appItem == null ? null : appItem.getVersion();
        String sysVersion = sysItem == null ? null : sysItem.getVersion();
        String sysShowVersion = sysItem != null && sysItem instanceof VgcUpdateInfo
                ? ((VgcUpdateInfo) sysItem).getVersionShow()
                : null;
        boolean isEnhanced = (appItem != null && appItem.isEnhance())
                || (sysItem != null && sysItem.isEnhance());

        UpdateInfo appUpdateInfo = (appItem != null && appItem instanceof UpdateInfo)
                ? (UpdateInfo) appItem
                : null;
        VgcUpdateInfo sysUpdateInfo = sysItem instanceof VgcUpdateInfo
                ? (VgcUpdateInfo) sysItem
                : null;

        if (appUpdateInfo != null && InstallUtils.isAbUpdate(appUpdateInfo, (UpdateInfo2) sysUpdateInfo)) {
            int temperature = InstallUtils.getCurrentTemperature();
            if (temperature > appUpdateInfo.getUrgentTemp()
                    || (temperature > appUpdateInfo.getInduceTemp() && !isEnhanced)) {
                LogUtils.d("Updater/UpdateInduceManger", "fota temp not allow");
                return;
            }
        } else if (appUpdateInfo == null && sysUpdateInfo != null
                && InstallUtils.isAbUpdate(appUpdateInfo, (UpdateInfo2) sysUpdateInfo)) {
            int temperature = InstallUtils.getCurrentTemperature();
            if (temperature > sysUpdateInfo.getUrgentTemp()
                    || (temperature > sysUpdateInfo.getInduceTemp() && !isEnhanced)) {
                LogUtils.d("Updater/UpdateInduceManger", "vgc temp not allow");
                return;
            }
        }

        String showVersion = appUpdateInfo == null ? null : appUpdateInfo.getCrossVersion();
        // The dialog's version text combines the app version, the system version and the VGC
        // display version.
        String version = VersionUtils.getVersionSplice(appVersion, sysVersion, sysShowVersion);
        if (CommonUtils.isOsUp(showVersion)) {
            // Without an app item, a fixed fallback color is appended instead of a style color.
            showVersion = showVersion + "#" + (appUpdateInfo == null ? -43418 : appUpdateInfo.getStyleColor());
        }

        // The negative button reads "remind later" on Ocean builds and "later" elsewhere.
        PopDialogUtils.showCountDownloadDialog(context,
                ConstantsUtils.DialogType.COUNTDOWN_INSTALL_MANUAL_DOWNLOAD,
                context.getString(R.string.updater_install_now),
                context.getString(APIVersionUtils.isOcean()
                        ? R.string.updater_remind_later : R.string.updater_later),
                version, 10, false, isSmartInstall, isEnhanced, showVersion);
    }

    /**
     * Handles a successful package install. A local package gets its own success notification. An
     * OTA package gets the reboot notice, except under the assistant and intelligent strategies.
     * Any other package type shows nothing.
     */
    public void onInstallPackageSucceed(Context context, String packageType, String source,
            String targetVersion, InstallStrategy installStrategy) {
        LogUtils.d("Updater/UpdateInduceManger", "onInstallPackageSucceed packageType "
                + packageType + ", strategy " + installStrategy);
        if (PackageType.LOCAL.toString().equals(packageType)) {
            notificationManager.showLocalInstallSucceedNotification(context, packageType, source, installStrategy);
        } else if (PackageType.OTA_FOTA.toString().equals(packageType)
                && installStrategy != InstallStrategy.INSTALL_ASSISENT
                && installStrategy != InstallStrategy.INSTALL_INTELLIGENT) {
            notificationManager.showInstallSucceedRebootNotification(context, false, false, false, 0, true);
        }
    }

    /**
     * Handles a completed system update. A local package gets the local success notice. For OTA,
     * when the custom upgrade-success flag is off and the A/B and assisted-method conditions pass,
     * a notice is shown only after a RECOVERY install on builds that support compile-app tips.
     * Otherwise the notice carries the custom flag.
     */
    public void onSystemUpdateSucceed(Context context, String packageType, UpdateMethod updateMethod) {
        LogUtils.d("Updater/UpdateInduceManger", "onSystemUpdateSucceed packageType "
                + packageType + ", method " + updateMethod);
        if (PackageType.LOCAL.toString().equals(packageType)) {
            notificationManager.showLocalUpdateSucceedNotification(context, packageType);
        } else if (PackageType.OTA_FOTA.toString().equals(packageType)) {
            if (!VgcCustomManager.getInstance().isUpgradeSuccessNotify(-1)
                    && (!"AB".equals(InstallUtils.getLastPkOtaType(context)) || InstallUtils.isAssistedInstallMethod(updateMethod))
                    && (!RegionUtils.isDisabled() || !InstallUtils.isAssistedInstallMethod(updateMethod))) {
                if (TextUtils.equals("RECOVERY",
                        InstallUtils.getLastPkOtaType(context))
                        && CustomFucUtils.isCompileAppTipsSupport()) {
                    boolean isBattery;
                    // isBattery is false only for an intelligent install while charging. Every
                    // other combination sets it true.
                    if (!InstallUtils.isIntelligentMethod(updateMethod) || !CommonUtils.isCharging(context)) {
                        isBattery = true;
                    } else {
                        isBattery = false;
                    }
                    notificationManager.showUpdateSucceedNotification(context, true, false, isBattery);
                }
            } else {
                notificationManager.showUpdateSucceedNotification(context, VgcCustomManager.getInstance()
                        .isUpgradeSuccessNotify(-1), true, false);
            }
        }
    }

    /**
     * CommonUtils.tryToInstallFailed runs first, for every package type.
     */
    public void onInstallPackageFailed(Context context, String packageType, String source, String targetVersion,
            int installErrorCode, String installStrategy) {
        LogUtils.d("Updater/UpdateInduceManger", "onInstallPackageFailed packageType "
                + packageType + ", strategy " + installStrategy);
        CommonUtils.tryToInstallFailed(context);
        if (PackageType.LOCAL.toString().equals(packageType)) {
            notificationManager.showLocalInstallFailedNotification(context, packageType, source, installStrategy);
        } else if (PackageType.OTA_FOTA.toString().equals(packageType)) {
            // An OTA failure is notified when isUpdaterMainActivity returns false. Error code 1000
            // is notified regardless of that result.
            if (!CommonUtils.isUpdaterMainActivity(context)
                            || installErrorCode == 1000) {
                notificationManager.showInstallFailedNotification(context, packageType, source, targetVersion, installStrategy);
            }
        }
    }

    /**
     * Routes a failed update by package type to the local or the OTA failure notice. Other types
     * show nothing.
     */
    public void onSystemUpdateFailed(Context context, String packageType, String source, String targetVersion, String error, UpdateMethod updateMethod) {
        LogUtils.d("Updater/UpdateInduceManger", "onSystemUpdateFailed packageType "
                + packageType + ", method " + updateMethod);
        if (PackageType.LOCAL.toString().equals(packageType)) {
            notificationManager.showLocalUpdateFailedNotification(context, packageType, source);
        } else if (PackageType.OTA_FOTA.toString().equals(packageType)) {
            notificationManager.showUpdateFailedNotification(context, packageType, source, targetVersion, updateMethod);
        }
    }

    /**
     * Reports a failed space check for an OTA A/B install; other package types are ignored. The
     * strategy string is compared with each enum's toString. Intelligent and direct-activity
     * strategies get a notification. Direct and install-now strategies get a dialog. Any other
     * strategy shows nothing.
     */
    public void onAbInstallSpaceVerifyFailed(Context context, String packageType, String source,
            String installStrategy, long memory) {
        LogUtils.d("Updater/UpdateInduceManger", "onAbInstallSpaceVerifyFailed "
                + installStrategy);
        if (PackageType.OTA_FOTA.toString().equals(packageType)) {

            if (InstallStrategy.INSTALL_INTELLIGENT.toString().equals(installStrategy)
                    || InstallStrategy.INSTALL_DIRECT_ACTIVITY.toString().equals(installStrategy)) {
                notificationManager.showSpaceNotEnoughNotification(context, memory);

            } else if (InstallStrategy.INSTALL_DIRECT.toString().equals(installStrategy)
                    || InstallStrategy.INSTALL_NOW_ACTIVITY.toString().equals(installStrategy)
                    || InstallStrategy.INSTALL_NOW_DIALOG.toString().equals(installStrategy)
                    || InstallStrategy.INSTALL_NOW_COUNT.toString().equals(installStrategy)
                    || InstallStrategy.INSTALL_NOW_NOTI.toString().equals(installStrategy)) {
                dialogManager.showSpaceNotEnoughDialog(context, source, memory);
            }

        }
    }
}
