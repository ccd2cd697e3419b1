/*
 * Decides whether to pop the update "induce" dialogs that urge the user to download or install a
 * pending system (fota) and/or vgc package, and builds the data those dialogs show.
 * showDownloadDialog and scheduleDownloadDialog gate on elapsed times and then hand off to
 * downloadInduceCheck, which checks battery, time zone and download state, works out the version
 * string and remaining bytes, and calls PopDialogUtils. showInstallDialog applies per-count
 * back-off rules and temperature limits before installInduceCheck pops the install dialog, while
 * scheduleInstallDialog takes a shorter interval-only path to the enhanced install dialog. All
 * paths share one instance and its countdown-dialog flag.
 */
package com.evmerel.updater.induce;

import android.content.Context;
import android.text.TextUtils;

import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.config.Configs;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.download.util.DownloadUtils;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.smartinstall.SmartInstallUtils;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.InduceUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updaterdsassistant.collect.DataCollectionUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;

public class PopDialogManager {
    private static final String TAG = "Updater/PopDialogManager";
    /**
     * Plain flag owned by callers through the setter; while true, showInstallDialog will not pop
     * an install induce dialog even when every timing rule passes.
     */
    private boolean countDownDialogShowing = false;

    /**
     * Returns the one shared instance created lazily by InstanceHolder.
     */
    public static PopDialogManager getInstance() {
        return InstanceHolder.instance;
    }

    public boolean isCountDownDialogShowing() {
        return this.countDownDialogShowing;
    }

    public void setCountDownDialogShowing(boolean showing) {
        this.countDownDialogShowing = showing;
    }

    /**
     * Download induce entry point. Every check compares wall-clock differences in milliseconds
     * (60000 is one minute, 3600000 one hour, 86400000 one day) and only calls downloadInduceCheck
     * when the rules for the trigger in extra pass. If the activation timestamp pref is missing it
     * defaults to 0, so timeSinceActivated becomes the full epoch time and counts as long ago.
     */
    public void showDownloadDialog(Context context, UpdateInfo appUpdate, UpdateInfo2 sysUpdate, String extra, String source) {
        boolean isInduceDownloadConfig;
        boolean extraCondition;
        long timeSinceLastDownloadInduce = System.currentTimeMillis() - InduceUtils.getLastDownloadInduceTime(context);
        long timeSinceActivated = System.currentTimeMillis() - PrefsUtils.getLong(context, "time_stamp_of_active_first_checked", 0L);
        boolean autoDownloadEnabled = CommonUtils.isAutoDownloadSwitchOn(context);
        // extraCondition ends up true when activation was over an hour ago, or when auto-download
        // is off and activation was over a minute ago. Example: auto-download on, 30 minutes since
        // activation gives false; auto-download off, 5 minutes since activation gives true.
        if ((autoDownloadEnabled || timeSinceActivated <= 60000) && timeSinceActivated <= 3600000) {
            extraCondition = false;
        } else {
            extraCondition = true;
        }
        isInduceDownloadConfig = Configs.InduceConfig_2.isConfig(Configs.InduceConfig.InduceState.MANUAL_DOWNLOAD);
        LogUtils.d(TAG, "popDialogForDownload, intervalToTouched=" + timeSinceActivated + ", intervalToLastInduce=" + timeSinceLastDownloadInduce
                + ", isAutoDownloadSwitchOn=" + autoDownloadEnabled + ", extraConditionsSatisfied=" + extraCondition
                + ", isInduceDownloadConfig= " + isInduceDownloadConfig);
        // With the manual-download induce config on, only the present and auto-checked triggers
        // use the configured rules below; every other case falls to the later branches.
        if (isInduceDownloadConfig && (TextUtils.equals(extra, "dialog_trigger_present") || TextUtils.equals(extra, "dialog_trigger_auto_checked"))) {
            // Configured interval in hours, converted to milliseconds at the comparison below.
            long induceIntervalHours = Configs.InduceConfig_2.getInduceInterval(Configs.InduceConfig.InduceState.MANUAL_DOWNLOAD, 0);
            if (autoDownloadEnabled) {
                // With auto-download on, the device must be activated longer than the configured
                // hours, the last download induce must be over a day ago, and extraCondition must
                // hold.
                if ((timeSinceActivated > induceIntervalHours * 3600000) && (timeSinceLastDownloadInduce > 86400000) && extraCondition) {
                    downloadInduceCheck(context, appUpdate, sysUpdate, extra);
                }
            } else if ((timeSinceLastDownloadInduce > 86400000 && timeSinceActivated < 86400000) && extraCondition) {
                downloadInduceCheck(context, appUpdate, sysUpdate, extra);
            }
        } else if (!((timeSinceLastDownloadInduce > 86400000 && timeSinceActivated < 86400000) && extraCondition) && !"dialog_trigger_verify".equals(extra)) {
        } else {
            downloadInduceCheck(context, appUpdate, sysUpdate, extra);
        }
    }

    /**
     * Install induce entry point. Passes only when battery, induce time zone and send hour all
     * allow, then chooses one of four back-off rule sets by whether a smart install plan is set
     * and whether the matching induce config is on, and finally checks the countdown flag and
     * device temperature before calling installInduceCheck. Elapsed times are in milliseconds;
     * 86400000 is one day.
     */
    public void showInstallDialog(Context context, UpdateInfo appUpdate, VgcUpdateInfo sysUpdate, String trigger, String dialogType, boolean smartInstallPlanSet) {
        boolean allowInduce;
        // Power-save mode raises the battery threshold to a fixed 50; otherwise the configured
        // update battery limit is used.
        int batteryThreshold = CommonUtils.isPowerSaveType(context) ? 50 : CommonUtils.getUpdateBatteryLimit(context, false);
        if (CommonUtils.isBatterySatisfied(context, batteryThreshold, CommonUtils.getUpdateBatteryLimit(context, false)) && InduceUtils.allowToInduceTimeZones()) {
            if (!NotificationUtils.isSendHourAllowed()) {
                LogUtils.d(TAG, "time not allow " + batteryThreshold);
                return;
            }
            long timeSinceLastInstallInduce = System.currentTimeMillis() - InduceUtils.getLastInstallInduceTime(context);
            long timeSinceSmartPlanSet = System.currentTimeMillis() - SmartInstallUtils.getFirstSetTimestamp(context);
            // Count of install dialogs already shown; every rule below indexes or compares against
            // it.
            long installTimesWithSmart = InduceUtils.getInstallInduceTimes(context);
            // Time since the package download succeeded, used only by the configured smart-install
            // rule.
            long timeSinceNotInstalled = System.currentTimeMillis() - InduceUtils.getDownloadSucceedTime(context);
            LogUtils.d(TAG, "induceTimes = " + installTimesWithSmart
                    + ", intervalToLast = " + timeSinceLastInstallInduce
                    + ", intervalToLastDay = " + timeSinceLastInstallInduce / 86400000
                    + ", intervalToDownloadSucceed = " + timeSinceNotInstalled
                    + ", intervalToDownloadSucceedDay = " + timeSinceNotInstalled / 86400000);
            boolean isInduceWithSmartConfig = Configs.InduceConfig_2.isConfig(Configs.InduceConfig.InduceState.SMART_INSTALL);
            boolean isInduceWithoutSmartConfig = Configs.InduceConfig_2.isConfig(Configs.InduceConfig.InduceState.NOT_SMART_INSTALL);
            int induceTimesWithSmart = Configs.InduceConfig_2.getInduceTimes(Configs.InduceConfig.InduceState.SMART_INSTALL);
            int induceTimesWithoutSmart = Configs.InduceConfig_2.getInduceTimes(Configs.InduceConfig.InduceState.NOT_SMART_INSTALL);
            LogUtils.d(TAG, "popDialogForInstall: isSmartEnable = " + smartInstallPlanSet + " isInduceInstallWithSmartConfig = "
                    + isInduceWithSmartConfig + " isInduceInstallWithoutSmartConfig = " + isInduceWithoutSmartConfig
                    + " induceInstallTimesWithSmart = " + induceTimesWithSmart
                    + " induceInstallTimesWithoutSmart = " + induceTimesWithoutSmart);
            if (smartInstallPlanSet) {
                // Extra delay taken from the update info, fota first and vgc only when no fota
                // info is given; stays 0 when both are null.
                long bindTime = 0L;
                if (appUpdate != null) {
                    bindTime = appUpdate.getBindChargeTime();
                } else if (sysUpdate != null) {
                    bindTime = sysUpdate.getBindChargeTime();
                }
                if (!isInduceWithSmartConfig) {
                    // Default rule: allow only when both the last induce and the smart plan setup
                    // are more than bindTime plus three days (259200000) ago.
                    if (timeSinceLastInstallInduce <= bindTime + 259200000L || timeSinceSmartPlanSet <= bindTime + 259200000L) {
                        allowInduce = false;
                    } else {
                        allowInduce = true;
                    }
                    // Once a dialog has been shown, the count-based rule replaces the default:
                    // export builds need over four days since the last induce and over seven days
                    // since plan setup.
                    if (ConstantsUtils.ISEXPORT) {
                        if (installTimesWithSmart > 0) {
                            if ((timeSinceLastInstallInduce <= 345600000) || (timeSinceSmartPlanSet <= 604800000)) {
                                allowInduce = false;
                            } else {
                                allowInduce = true;
                            }
                        }
                    } else if (installTimesWithSmart > 0) {
                        // Non-export builds allow exactly one further dialog after the first, and
                        // only when both intervals exceed three days; a count of 2 or more is
                        // never allowed here.
                        if ((installTimesWithSmart != 1 || timeSinceLastInstallInduce <= 259200000L) || (timeSinceSmartPlanSet <= 259200000L)) {
                            allowInduce = false;
                        } else {
                            allowInduce = true;
                        }
                    }
                } else {
                    // Configured interval in hours for the current show count.
                    long interval = Configs.InduceConfig_2.getInduceInterval(Configs.InduceConfig.InduceState.SMART_INSTALL, (int) installTimesWithSmart);
                    // Between the first dialog and the configured maximum, the gap since the last
                    // induce must exceed both the configured hours and one day.
                    if (installTimesWithSmart > 0 && installTimesWithSmart < induceTimesWithSmart) {
                        if (timeSinceLastInstallInduce <= interval * 3600000 || timeSinceLastInstallInduce <= 86400000) {
                            allowInduce = false;
                        } else {
                            allowInduce = true;
                        }
                    } else if (installTimesWithSmart != 0 || timeSinceNotInstalled <= bindTime + interval * 3600000 || timeSinceLastInstallInduce <= bindTime + 86400000) {
                        allowInduce = false;
                    } else {
                        allowInduce = true;
                    }
                }
            } else if (!isInduceWithoutSmartConfig) {
                if (ConstantsUtils.ISEXPORT) {
                    int[] intervals;
                    // Auto-download on selects the shorter back-off table below.
                    boolean autoDownload = CommonUtils.isAutoDownloadSwitchOn(context);
                    // Interval in days, indexed by how often the install dialog was already shown
                    if (autoDownload) {
                        intervals = new int[]{1, 1, 2, 4, 4, 4};
                    } else {
                        intervals = new int[]{1, 2, 4, 7, 7, 7};
                    }
                    // Counts above 5 reuse the last table entry. Example: auto-download off and
                    // three dialogs shown picks intervals[3], so more than 7 days must pass.
                    int maxIndex = installTimesWithSmart > 5 ? 5 : (int) installTimesWithSmart;
                    // Days converted to milliseconds in int arithmetic; the largest entry, 7 days,
                    // is 604800000 and fits.
                    if (timeSinceLastInstallInduce <= intervals[maxIndex] * 24 * 60 * 60 * 1000) {
                        allowInduce = false;
                    } else {
                        allowInduce = true;
                    }
                } else if (installTimesWithSmart >= 4) {
                    if (timeSinceLastInstallInduce <= 604800000) {
                        allowInduce = false;
                    } else {
                        allowInduce = true;
                    }
                } else if (installTimesWithSmart == 3) {
                    if (timeSinceLastInstallInduce <= 259200000L) {
                        allowInduce = false;
                    } else {
                        allowInduce = true;
                    }
                } else if (installTimesWithSmart == 2) {
                    if (timeSinceLastInstallInduce <= 172800000L) {
                        allowInduce = false;
                    } else {
                        allowInduce = true;
                    }
                } else if (installTimesWithSmart == 1) {
                    if (timeSinceLastInstallInduce <= 86400000) {
                        allowInduce = false;
                    } else {
                        allowInduce = true;
                    }
                } else if (timeSinceLastInstallInduce <= 86400000) {
                    allowInduce = false;
                } else {
                    allowInduce = true;
                }
            } else {
                // Configured path without smart install: blocked once the count reaches the
                // configured maximum, or while the last induce is within the configured hours or
                // one day.
                long interval2 = Configs.InduceConfig_2.getInduceInterval(Configs.InduceConfig.InduceState.NOT_SMART_INSTALL, (int) installTimesWithSmart);
                if (installTimesWithSmart >= induceTimesWithoutSmart
                        || (timeSinceLastInstallInduce <= interval2 * 3600000 || timeSinceLastInstallInduce <= 86400000)) {
                    allowInduce = false;
                } else {
                    allowInduce = true;
                }
            }
            LogUtils.i(TAG, "isCountDownDialogShowing:" + countDownDialogShowing);
            if (allowInduce && !isCountDownDialogShowing()) {
                // Fota temperature limit applies only to A/B updates with fota info present; a
                // hotter device logs, bumps the temperature failure counter and shows nothing.
                if (appUpdate == null || !InstallUtils.isAbUpdate(appUpdate, sysUpdate) || InstallUtils.getCurrentTemperature() <= appUpdate.getInduceTemp()) {
                    // Without fota info, a non-null vgc A/B update is checked against its own
                    // induce temperature in the same way.
                    if (appUpdate == null && (sysUpdate instanceof VgcUpdateInfo) && InstallUtils.isAbUpdate(appUpdate, sysUpdate) && InstallUtils.getCurrentTemperature() > ((VgcUpdateInfo) sysUpdate).getInduceTemp()) {
                        LogUtils.d(TAG, "vgc temp not allow");
                        DataCollectionUtils.incrementPrefCounter(context, "dc_dialog_failed_tempetatrue");
                        return;
                    }
                    installInduceCheck(context, trigger);
                    return;
                }
                LogUtils.d(TAG, "fota temp not allow");
                DataCollectionUtils.incrementPrefCounter(context, "dc_dialog_failed_tempetatrue");
            }
        } else {
            LogUtils.d(TAG, "battery or  time not allow, battery=" + batteryThreshold);
        }
    }

    /**
     * Builds the install dialog from the download manager's current state rather than from the
     * caller's objects. A version only joins the spliced version string when its package download
     * succeeded, while the cross version always comes from the fota info. The dialog is skipped
     * when PopDialogUtils reports a treaty limit for that version.
     */
    private void installInduceCheck(Context context, String trigger) {
        DownloadInfoManager infoManager = DownloadInfoManager.getInstance(context);
        UpdateInfo fotaUpdate = infoManager.getAvailableUpdate();
        VgcUpdateInfo vgcUpdate = infoManager.getAvailableVgcUpdate();
        boolean fotaAvailable = infoManager.isDownloadSuccessful("ota_pacakge");
        boolean vgcAvailable = infoManager.isDownloadSuccessful("vgc_package");
        String fotaVersion = fotaAvailable && fotaUpdate != null ? fotaUpdate.getVersion() : null;
        String vgcVersion = vgcAvailable && vgcUpdate != null ? vgcUpdate.getVersion() : null;
        String newVersion = VersionUtils.getVersionSplice(fotaVersion, vgcVersion);
        String crossVersion = fotaUpdate != null ? fotaUpdate.getCrossVersion() : null;
        if (PopDialogUtils.isLimitByTreaty(context, newVersion, false)) {
            LogUtils.i(TAG, "installInduceCheck: limit by treaty.");
            return;
        }
        // For an OS upgrade the fota style color is appended after a "#" so the dialog receives
        // both in one string.
        if (CommonUtils.isOsUp(crossVersion)) {
            crossVersion = crossVersion + "#" + fotaUpdate.getStyleColor();
        }
        PopDialogUtils.popInstallInduceDialog(context, false, PopDialogUtils.DIALOG_TYPE_SHOW_ON_HOME, newVersion, crossVersion, InstallUtils.isAbUpdate(fotaUpdate, (UpdateInfo2) vgcUpdate), "");
    }

    /**
     * Checks that nothing is downloading, fills in package details, computes remaining bytes and
     * picks a dialog type from dialogTiming. The verify trigger skips the battery/time-zone gate
     * and the treaty limit, and always shows the dialog directly. The fota and vgc package keys
     * passed to the download manager must match the ones it stores.
     */
    private void downloadInduceCheck(Context context, UpdateInfo appUpdate, UpdateInfo2 sysAppUpdate, String dialogTiming) {
        boolean downloadAllowInduce;
        boolean downloadStatusFlag;
        String fotaTitle;
        long downloadedLength;
        String newVersion;
        long totalLength;
        int batteryThreshold = CommonUtils.isPowerSaveType(context) ? 50 : CommonUtils.getUpdateBatteryLimit(context, false);
        if ((CommonUtils.isBatterySatisfied(context, batteryThreshold, CommonUtils.getUpdateBatteryLimit(context, false)) && InduceUtils.allowToInduceTimeZones()) || "dialog_trigger_verify".equals(dialogTiming)) {
            DownloadInfoManager downloadManager = DownloadInfoManager.getInstance(context);
            UpdateInfo fotaUpdate = DownloadInfoManager.getInstance(context).getAvailableUpdate();
            VgcUpdateInfo vgcUpdate = DownloadInfoManager.getInstance(context).getAvailableVgcUpdate();
            int fotaStatus = downloadManager.getFotaStatus();
            int vgcStatus = downloadManager.getVgcStatus();
            // True only when no package is actively downloading: neither status is valid, or one
            // is paused or hanging while the other is paused or not valid. Any active download
            // ends the method at the return below.
            downloadStatusFlag = (!downloadManager.isValidStatus(fotaStatus) && !downloadManager.isValidStatus(vgcStatus))
                    || ((downloadManager.isPaused(fotaStatus) || downloadManager.isDownloadHanging("ota_pacakge"))
                            && (downloadManager.isPaused(vgcStatus) || !downloadManager.isValidStatus(vgcStatus)))
                    || ((downloadManager.isPaused(vgcStatus) || downloadManager.isDownloadHanging("vgc_package"))
                            && (downloadManager.isPaused(fotaStatus) || !downloadManager.isValidStatus(fotaStatus)));
            LogUtils.d(TAG, "fotaDlStatus: " + fotaStatus + "; vgcDlStatus: " + vgcStatus + ", downloadStatusAllowed " + downloadStatusFlag);
            // True when either package known to the manager has a hanging download.
            boolean isFotaPending = (fotaUpdate != null && downloadManager.isDownloadHanging("ota_pacakge")) || (vgcUpdate != null && downloadManager.isDownloadHanging("vgc_package"));
            // A valid fota status decides from the fota info, otherwise a valid vgc status decides
            // from vgc; the result is true only when that package is not marked active.
            if (fotaUpdate != null && downloadManager.isValidStatus(fotaStatus)) {
                downloadAllowInduce = !fotaUpdate.isActivePackage();
            } else if (vgcUpdate == null || !downloadManager.isValidStatus(vgcStatus)) {
                downloadAllowInduce = false;
            } else {
                downloadAllowInduce = !vgcUpdate.isActivePackage();
            }
            if (downloadAllowInduce && !isFotaPending) {
                // Drops the deferred-notification flag when the current package is not the active
                // one and no download is hanging.
                PrefsUtils.removePrefs(context, "need_send_noti_later");
                LogUtils.d(TAG, "passive download, not notice, fota status " + fotaStatus + ", vgc status : " + vgcStatus);
            }
            // Caller's system update is cast to the vgc type so it can stand in for vgc info
            // below.
            VgcUpdateInfo sysVgcUpdate = (VgcUpdateInfo) sysAppUpdate;
            boolean fotaValid = fotaUpdate != null && downloadManager.isValidStatus(fotaStatus);
            boolean vgcValid = vgcUpdate != null && downloadManager.isValidStatus(vgcStatus);
            if (!downloadStatusFlag) {
                return;
            }
            // Fall back to the passed-in update info for packages without a valid download status
            if (!fotaValid) {
                fotaUpdate = appUpdate;
            }
            if (!vgcValid) {
                vgcUpdate = sysVgcUpdate;
            }
            // Result 1 selects fota only, 2 vgc only, 3 both; any other value leaves the dialog
            // fields empty.
            int availableType = CommonUtils.checkPackageAvailableType(fotaUpdate, vgcUpdate, fotaValid, vgcValid);
            boolean fotaHanging = downloadManager.isDownloadHanging("ota_pacakge");
            boolean vgcHanging = downloadManager.isDownloadHanging("vgc_package");
            long fotaTotal = fotaUpdate != null ? fotaUpdate.getFileLength() : 0;
            long vgcTotal = vgcUpdate != null ? vgcUpdate.getFileLength() : 0;
            // Hanging downloads report their saved byte count instead of the live current bytes.
            long fotaDownloaded = fotaHanging ? downloadManager.getHangBytes("ota_pacakge") : downloadManager.getOtaCurrentBytes();
            long vgcDownloaded = vgcHanging ? downloadManager.getHangBytes("vgc_package") : downloadManager.getVgcCurrentBytes();
            LogUtils.d(TAG, "downloadInduceCheck ~~~: totalFotaLength: " + fotaTotal + ", totaVgcLength: " + vgcTotal + ", fotaCurrentDownloadLenght: " + fotaDownloaded + ", vgcCurrentDownloadLength: " + vgcDownloaded + " avaliableType " + availableType);
            boolean isEnhance = (fotaUpdate != null && fotaUpdate.isEnhance()) || (vgcUpdate != null && vgcUpdate.isEnhance());
            boolean isTier = APIVersionUtils.isTier();
            String recommend = "";
            if (availableType == 1) {
                newVersion = VersionUtils.getVersionSplice(fotaUpdate.getVersion(), null);
                // Despite its name this holds the bytes still to download. Example: a 1000-byte
                // fota package with 400 bytes done gives 600.
                downloadedLength = fotaTotal - fotaDownloaded;
                if (isEnhance) {
                    // Enhanced updates use the stored force-update tips as title and, on tier
                    // devices, also pass the recommend text separately.
                    fotaTitle = PopDialogUtils.getForceUpdaterTips(context, PrefsUtils.getString(context, "tips_on_dialog", ""));
                    if (isTier) {
                        recommend = PopDialogUtils.getRecommend(fotaUpdate.getVersion(), context);
                    }
                } else {
                    fotaTitle = PopDialogUtils.getRecommend(fotaUpdate.getVersion(), context);
                }
                totalLength = fotaTotal;
            } else if (availableType == 2) {
                newVersion = VersionUtils.getVersionSplice(null, vgcUpdate.getVersion(), vgcUpdate.getVersionShow());
                downloadedLength = vgcTotal - vgcDownloaded;
                if (isEnhance) {
                    fotaTitle = PopDialogUtils.getForceUpdaterTips(context, PrefsUtils.getString(context, "tips_on_dialog", ""));
                    if (isTier) {
                        recommend = PopDialogUtils.getRecommend(vgcUpdate.getVersion(), context);
                    }
                } else {
                    fotaTitle = PopDialogUtils.getRecommend(vgcUpdate.getVersion(), context);
                }
                totalLength = vgcTotal;
            } else if (availableType == 3) {
                newVersion = VersionUtils.getVersionSplice(fotaUpdate.getVersion(), vgcUpdate.getVersion());
                downloadedLength = fotaTotal - fotaDownloaded + vgcTotal - vgcDownloaded;
                totalLength = fotaTotal + vgcTotal;
                // When either download is hanging, the total shown is the combined remaining
                // bytes, not the full package sizes.
                if (fotaHanging || vgcHanging) {
                    totalLength = downloadedLength;
                }
                if (isEnhance) {
                    fotaTitle = PopDialogUtils.getForceUpdaterTips(context, PrefsUtils.getString(context, "tips_on_dialog", ""));
                    if (isTier) {
                        recommend = PopDialogUtils.getRecommend(fotaUpdate.getVersion(), context);
                    }
                } else {
                    fotaTitle = PopDialogUtils.getRecommend(fotaUpdate.getVersion(), context);
                    // Non-enhanced titles take the fota recommend text and fall back to the vgc
                    // one when it is empty.
                    if (TextUtils.isEmpty(fotaTitle)) {
                        fotaTitle = PopDialogUtils.getRecommend(vgcUpdate.getVersion(), context);
                    }
                }
            } else {
                fotaTitle = "";
                recommend = "";
                newVersion = null;
                downloadedLength = 0;
                totalLength = 0;
            }
            // A/B flag is derived from the caller's objects, not the ones refreshed from the
            // download manager.
            boolean isAb = InstallUtils.isAbUpdate(appUpdate, sysAppUpdate);
            String crossVersion = fotaUpdate != null ? fotaUpdate.getCrossVersion() : null;
            if (PopDialogUtils.isLimitByTreaty(context, newVersion, true) && !"dialog_trigger_verify".equals(dialogTiming)) {
                LogUtils.i(TAG, "downloadInduceCheck: limit by treaty.");
                return;
            }
            if (CommonUtils.isOsUp(crossVersion)) {
                crossVersion = crossVersion + "#" + fotaUpdate.getStyleColor();
            }
            if ("dialog_trigger_verify".equals(dialogTiming)) {
                PopDialogUtils.popDownloadInduceDialog(context, isEnhance, PopDialogUtils.DIALOG_TYPE_SHOW_DIRECT, newVersion, crossVersion, downloadManager.isAnyPaused(fotaStatus, vgcStatus), downloadedLength, totalLength, fotaTitle, isAb, recommend);
            } else if ("dialog_trigger_present".equals(dialogTiming)) {
                PopDialogUtils.popDownloadInduceDialog(context, isEnhance, PopDialogUtils.DIALOG_TYPE_SHOW_ON_HOME, newVersion, crossVersion, downloadManager.isAnyPaused(fotaStatus, vgcStatus), downloadedLength, totalLength, fotaTitle, isAb, recommend);
            } else if (!DownloadUtils.isAutoDownloadAllowed(context, fotaUpdate, vgcUpdate)) {
                PopDialogUtils.popDownloadInduceDialog(context, isEnhance, PopDialogUtils.DIALOG_TYPE_SHOW_ON_HOME, newVersion, crossVersion, downloadManager.isAnyPaused(fotaStatus, vgcStatus), downloadedLength, totalLength, fotaTitle, isAb, recommend);
            }
        } else {
            LogUtils.d(TAG, "battery or  time not allow, battery=" + batteryThreshold);
        }
    }

    /**
     * Interval-only install prompt: requires the configured battery limit (no power-save
     * override), the induce time zone, and more than interval milliseconds since the last install
     * induce. It then applies the urgent temperature limits and pops the enhanced install dialog
     * with the enhance flag always set.
     */
    public void scheduleInstallDialog(Context context, UpdateInfo appUpdate, UpdateInfo2 sysAppOrUpdate, long interval, String dialogTiming, String extra) {
        if (CommonUtils.isBatterySatisfied(context, CommonUtils.getUpdateBatteryLimit(context, false), CommonUtils.getUpdateBatteryLimit(context, false)) && InduceUtils.allowToInduceTimeZones()) {
            DownloadInfoManager downloadManager = DownloadInfoManager.getInstance(context);
            long timeSinceLastInstallInduce = System.currentTimeMillis() - InduceUtils.getLastInstallInduceTime(context);
            // A pending manual install plan replaces interval with the stored manual interval,
            // keeping the caller's value as the default; the time since selection is only logged.
            if (PrefsUtils.getBoolean(context, "install_plan_manual_need_pop", false)) {
                long timeSinceSchedule = System.currentTimeMillis() - PrefsUtils.getLong(context, "timestamp_of_time_select", 0L);
                interval = PrefsUtils.getLong(context, "install_plan_interval_manual", interval);
                LogUtils.i(TAG, "manualNeedInterval:" + interval + ", manualCurInterval:" + timeSinceSchedule);
            }
            // Absolute value means a last-induce time up to interval in the future also blocks.
            // Example: interval of two hours and a last induce one hour ago returns without a
            // dialog.
            if (!(Math.abs(timeSinceLastInstallInduce) <= interval)) {
                // Same A/B temperature checks as showInstallDialog but against the urgent
                // temperature thresholds.
                if (appUpdate == null || !InstallUtils.isAbUpdate(appUpdate, sysAppOrUpdate) || InstallUtils.getCurrentTemperature() <= appUpdate.getUrgentTemp()) {
                    if (appUpdate == null && (sysAppOrUpdate instanceof VgcUpdateInfo) && InstallUtils.isAbUpdate(appUpdate, sysAppOrUpdate) && InstallUtils.getCurrentTemperature() > ((VgcUpdateInfo) sysAppOrUpdate).getUrgentTemp()) {
                        LogUtils.d(TAG, "vgc temp not allow");
                        DataCollectionUtils.incrementPrefCounter(context, "dc_dialog_failed_tempetatrue");
                        return;
                    }
                    // Availability here is computed from whether each download is active, not from
                    // a valid status.
                    int availableUpgradeType = CommonUtils.checkPackageAvailableType(appUpdate, sysAppOrUpdate, downloadManager.isDownloadActive("ota_pacakge"), downloadManager.isDownloadActive("vgc_package"));
                    String newVersion = "";
                    String forceTips = "";
                    // Unmatched types leave newVersion and forceTips empty, and the dialog is
                    // still shown with them.
                    if (availableUpgradeType == 1) {
                        newVersion = VersionUtils.getVersionSplice(appUpdate.getVersion(), null);
                        forceTips = PopDialogUtils.getForceUpdaterTips(context, PrefsUtils.getString(context, "tips_on_dialog", ""));
                    } else if (availableUpgradeType == 2 && (sysAppOrUpdate instanceof VgcUpdateInfo)) {
                        newVersion = VersionUtils.getVersionSplice(null, sysAppOrUpdate.getVersion(), ((VgcUpdateInfo) sysAppOrUpdate).getVersionShow());
                        forceTips = PopDialogUtils.getForceUpdaterTips(context, PrefsUtils.getString(context, "tips_on_dialog", ""));
                    } else if (availableUpgradeType == 3) {
                        newVersion = VersionUtils.getVersionSplice(appUpdate.getVersion(), sysAppOrUpdate.getVersion());
                        forceTips = PopDialogUtils.getForceUpdaterTips(context, PrefsUtils.getString(context, "tips_on_dialog", ""));
                    }
                    PopDialogUtils.popEnhanceInstallInduceDialog(context, true, PopDialogUtils.DIALOG_TYPE_SHOW_ON_HOME, newVersion, extra, forceTips, InstallUtils.isAbUpdate(appUpdate, sysAppOrUpdate));
                    return;
                }
                LogUtils.d(TAG, "fota temp not allow");
                DataCollectionUtils.incrementPrefCounter(context, "dc_dialog_failed_tempetatrue");
                return;
            }
            return;
        }
        LogUtils.d(TAG, "battery or  time not allow, battery=");
    }

    /**
     * Only the time since the last download induce is checked here; battery, time zone, download
     * state and treaty limits are all applied inside downloadInduceCheck.
     */
    public void scheduleDownloadDialog(Context context, UpdateInfo appUpdate, UpdateInfo2 sysAppOrUpdate, long interval, String dialogTiming, String extra) {
        if (System.currentTimeMillis() - InduceUtils.getLastDownloadInduceTime(context) > interval) {
            downloadInduceCheck(context, appUpdate, sysAppOrUpdate, dialogTiming);
        }
    }

    /**
     * Delegates straight to PopDialogUtils with the package name and required bytes.
     */
    public void showSpaceNotEnoughDialog(Context context, String packageName, long requiredBytes) {
        PopDialogUtils.showInstallSpaceVerifyFailedDialog(context, packageName, requiredBytes);
    }

    /**
     * Holder idiom: the JVM creates the instance once, on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final PopDialogManager instance = new PopDialogManager();
    }
}
