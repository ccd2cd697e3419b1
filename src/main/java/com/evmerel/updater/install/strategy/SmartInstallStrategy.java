/*
 * Plans and starts unattended installation of downloaded system and VGC update packages, driven by
 * framework lifecycle callbacks, four static broadcasts and RxBus subscriptions. Check-end,
 * download, update-start and preference hooks clear or rebuild the install plan stored under the
 * "smart_install" preferences. A new default plan is set only when SmartInstallUtils allows smart
 * install for the packages, and in most hooks only once all downloads have finished. The execute
 * broadcast and a finished system package install read the current package state from
 * DownloadInfoManager and hand it to installEntrance or abUpdateEntrance. Those methods check SIM
 * PIN, secure boot, a charge/time condition and one of three idle rules before installing,
 * rebooting or waiting for the next period; the class keeps no state of its own in fields.
 */
package com.evmerel.updater.install.strategy;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.config.Configs;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.induce.NotificationUtils;
import com.evmerel.updater.install.abinstall.AbUpdateManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.rx.event.SmartInstallEvent;
import com.evmerel.updater.smartinstall.IdleTime;
import com.evmerel.updater.smartinstall.SmartInstallUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.InduceUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

/**
 * Each overridden hook does its own work first and then returns the base class result, so the base
 * handling always runs after this strategy's side effects.
 */
public class SmartInstallStrategy extends BaseStrategy {
    private static final String TAG = "Updater/strategy/SmartInstallStrategy";

    @Override
    public boolean onAppFeatureSetUp() {
        // Registration with RxBus is needed for the three @Subscribe methods below to receive
        // config, smart-install and dialog events.
        RxBus.getInstance().register(this);
        // These four actions are exactly the ones mapped to types 0 to 3 in
        // onStaticBroadCastReceive; adding an action needs both a registration here and a case
        // there.
        registerStaticBroadcast("com.vivo.updater.action.EXECUTE_INTELLIGENT_INSTALL");
        registerStaticBroadcast("new.com.bbk.updater.action.AUTO_CHECK");
        registerStaticBroadcast("com.vivo.updater.RECOVERY_EXISTING_PLAN");
        registerStaticBroadcast("com.evmerel.updater.AB_INSTALL_NOTI_REBOOT_NIGHT_CLICK");
        // The default must differ from 0 and 1 so the check below can tell a missing value apart
        // from an explicit choice.
        int smartInstallValue = CommonUtils.getIntFromSettings(getContext(), "vivo_update_intelligent_installation", -999);
        boolean isAutoDownloadOpen = DownloadInfoManager.getInstance(getContext()).isAutoDownloadEnabled(getContext());
        LogUtils.i(TAG, "Intelligent install switch value : " + smartInstallValue);
        LogUtils.i(TAG, "Auto download switch value : " + isAutoDownloadOpen);
        // Only non-export builds turn the switch on by default, and only when auto download is
        // already on; a stored value, even 0, is left untouched.
        if (smartInstallValue == -999 && !ConstantsUtils.ISEXPORT && isAutoDownloadOpen) {
            // value = -999 表示智能升级开关从未设置过，而自动下载已开启，这里默认打开智能升级开关
            Settings.Global.putInt(getContext().getContentResolver(), "vivo_update_intelligent_installation", 1);
        }
        return super.onAppFeatureSetUp();
    }

    @Override
    public boolean onCheckEnd(int resultCode, boolean inChecking, UpdateInfo2 localUpdate, UpdateInfo2 serverUpdate,
                              UpdateInfo2 vgcLocal, UpdateInfo2 vgcServer, UpdateInfo2 newerUpdate, UpdateInfo2 newerVgcInfo, String errorCode, BaseFrameUtils.CheckTrigeType checkTrigeType) {
        // Both results are cast, so the UpdateInfo2 arguments must really be UpdateInfo and
        // VgcUpdateInfo instances, or a ClassCastException is thrown.
        UpdateInfo lastInfo = (UpdateInfo) PrefsUtils.pickupNewerInfo(localUpdate, serverUpdate);
        VgcUpdateInfo lastVgcInfo = (VgcUpdateInfo) PrefsUtils.pickupNewerInfo(vgcLocal, vgcServer);
        // A flip of the system update's smart flag between the last known info and the newly
        // checked one makes the old plan invalid, so the induce records, the running intelligent
        // install and the stored plan are all cleared before a new default plan is considered.
        if (lastInfo != null && newerUpdate != null && lastInfo.isSmartEnable() != newerUpdate.isSmartEnable()) {
            InduceUtils.clearInstallInduceRecords(getContext(), false);
            SmartInstallUtils.cancelIntelligentInstall(getContext());
            // 更新包开关改变，整体清理重新走盘
            SmartInstallUtils.clearSmartInstallPrefs(getContext(), true);
            // A new default plan is set only if the new updates allow smart install and every
            // download has finished; otherwise no plan exists until another hook, such as
            // onDownloadSucceed or the auto-check broadcast, sets one.
            if (SmartInstallUtils.canSmartInstallForUpdates(getContext(), newerUpdate, newerVgcInfo)
                    && DownloadInfoManager.getInstance(getContext()).isAllDownloadsFinished()) {
                SmartInstallUtils.setDefaultInstallPlan(getContext());
            }
        } else if (lastVgcInfo != null && newerVgcInfo != null && lastVgcInfo.isSmartEnable() != newerVgcInfo.isSmartEnable()
                && (lastInfo == null || newerUpdate == null || lastVgcInfo.isEnhancedInstall() != newerVgcInfo.isEnhancedInstall())) {
            // Reached only when the system smart flag did not flip or could not be compared, but
            // the VGC smart flag did; when both system infos exist, the enhanced-install flag must
            // also differ. Example: both system infos present with equal smart flags, VGC smart
            // flag changing from true to false, enhanced flag unchanged → this branch is skipped
            // and nothing is cleared. With both system infos present the one-argument clear is
            // used, otherwise the variant with false.
            if (lastInfo != null && newerUpdate != null) {
                InduceUtils.clearInstallInduceRecords(getContext());
            } else {
                InduceUtils.clearInstallInduceRecords(getContext(), false);
            }
            // vgc 开关改变；如果fota开关也发生变化，走上面逻辑。
            SmartInstallUtils.cancelIntelligentInstall(getContext());
            // 更新包开关改变，整体清理重新走盘
            SmartInstallUtils.clearSmartInstallPrefs(getContext(), true);
            if (SmartInstallUtils.canSmartInstallForUpdates(getContext(), newerUpdate, newerVgcInfo)
                    && DownloadInfoManager.getInstance(getContext()).isAllDownloadsFinished()) {
                SmartInstallUtils.setDefaultInstallPlan(getContext());
            }
        }
        return super.onCheckEnd(resultCode, inChecking, localUpdate, serverUpdate, vgcLocal, vgcServer, newerUpdate, newerVgcInfo, errorCode, checkTrigeType);
    }

    @Override
    public boolean onDownloadSucceed(UpdateInfo2 newerUpdate, UpdateInfo2 newerVgcInfo, int fotaDownloadState, int vgcDownloadState) {
        // A finished download starts planning from scratch: plan prefs, the night install version
        // and the user-set-plan flag are all dropped, so a plan chosen for an older package is not
        // carried over.
        SmartInstallUtils.clearSmartInstallPrefs(getContext(), true);
        PrefsUtils.removePrefs(getContext(), "night_install_version", "smart_install");
        PrefsUtils.removePrefs(getContext(), "is_user_setup_install_plan", "smart_install");
        // Unlike onCheckEnd, no all-downloads-finished check is made here; only the smart-install
        // eligibility of the two packages decides whether a default plan is set.
        if (SmartInstallUtils.canSmartInstallForUpdates(getContext(), newerUpdate, newerVgcInfo)) {
            SmartInstallUtils.setDefaultInstallPlan(getContext());
        }
        return super.onDownloadSucceed(newerUpdate, newerVgcInfo, fotaDownloadState, vgcDownloadState);
    }

    @Override
    public boolean onDownloadHang(String result) {
        // 开启hang逻辑，无法静默安装，清理自动安装中的方案
        SmartInstallUtils.cancelIntelligentInstall(getContext());
        // Only these two keys are removed here; the other plan prefs are not cleared by this hook.
        PrefsUtils.removePrefs(getContext(), "night_install_version", "smart_install");
        PrefsUtils.removePrefs(getContext(), "is_user_setup_install_plan", "smart_install");
        return super.onDownloadHang(result);
    }

    @Override
    public boolean onDownloadDelete() {
        // 无安装包可安装，清理自动安装中的方案
        PrefsUtils.removePrefs(getContext(), "night_install_version", "smart_install");
        // Unlike onDownloadHang, the running intelligent install is not cancelled here.
        PrefsUtils.removePrefs(getContext(), "is_user_setup_install_plan", "smart_install");
        return super.onDownloadDelete();
    }

    /**
     * All four actions are handled only when DownloadInfoManager reports the download complete;
     * otherwise the action is only logged and the base handler runs. Eligibility is worked out
     * once, up front, from whichever packages finished: both → canSmartInstallForUpdates, system
     * only → canSmartInstall with a splice of the system version, VGC only → a splice of the VGC
     * version and its display version.
     */
    @Override
    public boolean onStaticBroadCastReceive(String action, Intent intent) {
        LogUtils.i(TAG, "received: " + action);
        DownloadInfoManager manager = DownloadInfoManager.getInstance(getContext());
        UpdateInfo mUpdateInfo = manager.getAvailableUpdate();
        VgcUpdateInfo mVgcUpdateInfo = manager.getAvailableVgcUpdate();
        int fotaDownloadState = manager.getFotaStatus();
        int vgcDownloadState = manager.getVgcStatus();
        if (!DownloadInfoManager.getInstance(getContext()).isDownloadComplete(fotaDownloadState, vgcDownloadState)) {
            LogUtils.e(TAG, "Update package is not downloaded yet!");
        } else {
            // A package counts as present only if its info is non-null and its own download state
            // is finished.
            boolean isFotaExist = mUpdateInfo != null && manager.isFinished(fotaDownloadState);
            boolean isVgcExist = mVgcUpdateInfo != null && manager.isFinished(vgcDownloadState);
            // When true, type 0 goes through abUpdateEntrance instead of installEntrance; it needs
            // virtual A/B support and the auto-resume temp condition for the current packages.
            boolean isNeedAutoResume =
                    InstallUtils.isVirtualAbEnabled() && InstallUtils.isAutoResumeTempSatisfied(mUpdateInfo, mVgcUpdateInfo);
            // Stays null for a VGC-only update; installEntrance then sends no induce notification
            // and isConformToUpdaterRule posts no events, as both test for an empty version.
            String currentVersion = null;
            boolean willSmartInstall = false;
            if (isFotaExist && isVgcExist) {
                currentVersion = mUpdateInfo.getVersion();
                willSmartInstall = SmartInstallUtils.canSmartInstallForUpdates(getContext(), mUpdateInfo, mVgcUpdateInfo);
            } else if (isFotaExist) {
                currentVersion = mUpdateInfo.getVersion();
                willSmartInstall = SmartInstallUtils.canSmartInstall(getContext(), mUpdateInfo, VersionUtils.getVersionSplice(currentVersion, null));
            } else if (isVgcExist) {
                willSmartInstall = SmartInstallUtils.canSmartInstall(getContext(), mVgcUpdateInfo,
                        VersionUtils.getVersionSplice(null, mVgcUpdateInfo.getVersion(), mVgcUpdateInfo.getVersionShow()));
            }
            // Turns the action string into a code for the dispatch below; any other action gives
            // -1, which the default case ignores.
            int type = 0;
            switch (action) {
                case "com.vivo.updater.action.EXECUTE_INTELLIGENT_INSTALL":
                    type = 0;
                    break;
                case "new.com.bbk.updater.action.AUTO_CHECK":
                    type = 1;
                    break;
                case "com.vivo.updater.RECOVERY_EXISTING_PLAN":
                    type = 2;
                    break;
                case "com.evmerel.updater.AB_INSTALL_NOTI_REBOOT_NIGHT_CLICK":
                    type = 3;
                    break;
                default:
                    type = -1;
                    break;
            }

            switch (type) {
                case 0:
                    // The wait_for_first_check flag is read and removed at once, so it affects
                    // only this attempt; when it was true, a failed rule check does not post
                    // TRY_INSTALL_FAILED.
                    boolean hasTryFailedSmartInstallFromServer = PrefsUtils.getBoolean(getContext(), "wait_for_first_check", false, "smart_install");
                    PrefsUtils.removePrefs(getContext(), "wait_for_first_check", "smart_install");
                    if (willSmartInstall) {
                        boolean hasSIMPinSet = CommonUtils.hasSIMPinSet(getContext());
                        boolean secureBootOpen = CommonUtils.isSecureBootOpen(getContext());
                        LogUtils.e(TAG, "hasPinSet=" + hasSIMPinSet + " ,isSecureBootOpen=" + secureBootOpen);
                        // The in-period flag is written before any condition is checked, so it is
                        // set even if the entrance methods then decline to install.
                        PrefsUtils.putBoolean(getContext(), "is_in_smart_install_period", true, "smart_install");
                        // 200 is used only when neither info exists; the system info's threshold
                        // wins over the VGC one. In export builds this speed times the check
                        // frequency becomes the traffic allowed between rule checks.
                        long currentSpeed = 200L;
                        if (mUpdateInfo != null) {
                            currentSpeed = mUpdateInfo.getNetSpeedThreshold();
                        } else if (mVgcUpdateInfo != null) {
                            currentSpeed = mVgcUpdateInfo.getNetSpeedThreshold();
                        }
                        // Milliseconds since the plan was first set, compared with bindChargeTime
                        // below. Example: plan set 3,600,000 ms ago and bindChargeTime 7,200,000 →
                        // timeSpan is not greater, so the condition holds only if the user changed
                        // the plan or the device is charging.
                        long timeSpan = System.currentTimeMillis() - SmartInstallUtils.getFirstSetTimestamp(getContext());
                        boolean isChangedPlanByUser = PrefsUtils.getBoolean(getContext(), "is_user_setup_install_plan", false, "smart_install");
                        long expectTime = 0;
                        if (mUpdateInfo != null) {
                            expectTime = mUpdateInfo.getBindChargeTime();
                        } else if (mVgcUpdateInfo != null) {
                            expectTime = mVgcUpdateInfo.getBindChargeTime();
                        }

                        // Charging is demanded only within the bind window of a plan the user did
                        // not set; once timeSpan exceeds expectTime the condition holds. With
                        // expectTime 0, any positive timeSpan already satisfies it.
                        boolean isExpectConditionNeed = timeSpan > expectTime || isChangedPlanByUser || CommonUtils.isCharging(getContext());
                        LogUtils.i(TAG, "bindChargeTime:" + expectTime
                                + ", intervarlToSmartPlanFirst:" + timeSpan
                                + ", isUserSetupInstallPlan:" + isChangedPlanByUser);
                        if (isNeedAutoResume) {
                            abUpdateEntrance(hasSIMPinSet, secureBootOpen, isExpectConditionNeed, currentVersion, currentSpeed, hasTryFailedSmartInstallFromServer, mUpdateInfo, mVgcUpdateInfo);
                        } else {
                            installEntrance(hasSIMPinSet, secureBootOpen, isExpectConditionNeed, currentVersion, currentSpeed, hasTryFailedSmartInstallFromServer, false);
                        }
                    } else {
                        // An execute request for packages that cannot be smart-installed is
                        // reported as an error instead of being tried.
                        SmartInstallUtils.onSmartInstallError(getContext());
                    }
                    break;
                case 1:
                    // Auto check only fills in a default plan when none has been marked as set; an
                    // existing plan is left alone and only logged.
                    boolean isSettingDoneAlready = PrefsUtils.getBoolean(getContext(), "is_smart_install_plan_set", false, "smart_install");
                    if (!isSettingDoneAlready) {
                        if (willSmartInstall) {
                            SmartInstallUtils.setDefaultInstallPlan(getContext());
                        }
                    } else {
                        LogUtils.i(TAG, "Intelligent install plan is already set!");
                    }
                    break;
                case 2:
                    // Copied into a final local because the anonymous Runnable may only read
                    // effectively final variables, and currentVersion is reassigned above.
                    final String versionCapture = currentVersion;
                    // After 6000 ms on the main thread, eligibility is checked again with the
                    // package infos captured now rather than re-read, and only then is the plan
                    // restored with setSmartInstallPlan(..., true); this handler has returned long
                    // before.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean canSmartInstall = false;
                            if (isFotaExist && isVgcExist) {
                                canSmartInstall = SmartInstallUtils.canSmartInstallForUpdates(getContext(), mUpdateInfo, mVgcUpdateInfo);
                            } else if (isFotaExist) {
                                canSmartInstall = SmartInstallUtils.canSmartInstall(getContext(), mUpdateInfo, VersionUtils.getVersionSplice(versionCapture, null));
                            } else if (isVgcExist) {
                                canSmartInstall = SmartInstallUtils.canSmartInstall(getContext(), mVgcUpdateInfo, VersionUtils.getVersionSplice(null, mVgcUpdateInfo.getVersion(), mVgcUpdateInfo.getVersionShow()));
                            }
                            if (canSmartInstall) {
                                SmartInstallUtils.setSmartInstallPlan(getContext(), true);
                            }
                        }
                    }, 6000L);
                    break;
                case 3:
                    // Notification 2001 is cancelled before the plan is set from the click, the
                    // same call used by the in-app night-install events in onSmartInstallEvent.
                    NotificationUtils.cancelNotification(getContext(), 2001);
                    SmartInstallUtils.setInstallPlanOnClick(getContext());
                    break;
                default:
                    break;
            }
        }
        return super.onStaticBroadCastReceive(action, intent);
    }

    @Override
    public boolean onInStallPackageStart(String packageNameAndversion, String packageFilePath, String futureSpace,
                                         BaseFrameUtils.InstallStrategy installType) {
        // Only intelligent installs record their start time, under a key separate from the one
        // written in onSystemUpdateStart.
        if (BaseFrameUtils.InstallStrategy.INSTALL_INTELLIGENT == installType) {
            PrefsUtils.putLong(getContext(), "ab_timestamp_of_enter_smart_install", System.currentTimeMillis(), "smart_install");
        }
        return super.onInStallPackageStart(packageNameAndversion, packageFilePath, futureSpace, installType);
    }

    @Override
    public boolean onSystemUpdateStart(String packageNameAndversion, String packageFilePath, String futureSpace,
                                       BaseFrameUtils.UpdateMethod updateMethod) {
        // Once the system update starts, plan state is cleared as in onDownloadSucceed, but no new
        // plan is built; only an intelligent update records its start time.
        SmartInstallUtils.clearSmartInstallPrefs(getContext(), true);
        PrefsUtils.removePrefs(getContext(), "night_install_version", "smart_install");
        PrefsUtils.removePrefs(getContext(), "is_user_setup_install_plan", "smart_install");
        if (BaseFrameUtils.UpdateMethod.UPDATE_INTELLIGENT == updateMethod) {
            PrefsUtils.putLong(getContext(), "timestamp_of_enter_smart_install", System.currentTimeMillis(), "smart_install");
        }
        return super.onSystemUpdateStart(packageNameAndversion, packageFilePath, futureSpace, updateMethod);
    }

    @Override
    public boolean onShutdown() {
        // Passes false, while every other clearSmartInstallPrefs call in this class passes true.
        SmartInstallUtils.clearSmartInstallPrefs(getContext(), false);
        return super.onShutdown();
    }

    @Override
    public boolean onInstallPackageSucceed(String packageNameAndversion, String packageFilePath, String futureSpace,
                                           BaseFrameUtils.InstallStrategy installType) {
        // The path argument doubles as the version handed to the base class; for a system package
        // whose download is finished it becomes that update's version, and otherwise, including
        // VGC only, it stays the original path.
        String version = packageFilePath;
        // Only a system package that finished its install step goes on toward a reboot; the same
        // eligibility, SIM, secure boot, speed and charge inputs as the execute broadcast are
        // gathered and installEntrance runs in reboot mode.
        if (BaseFrameUtils.PackageType.OTA_FOTA.toString().equals(packageNameAndversion)) {
            DownloadInfoManager manager = DownloadInfoManager.getInstance(getContext());
            UpdateInfo mUpdateInfo = manager.getAvailableUpdate();
            VgcUpdateInfo mVgcUpdateInfo = manager.getAvailableVgcUpdate();
            int fotaDownloadState = manager.getFotaStatus();
            int vgcDownloadState = manager.getVgcStatus();
            boolean canSmartInstall = false;
            boolean isFotaExist = mUpdateInfo != null && manager.isFinished(fotaDownloadState);
            boolean isVgcExist = mVgcUpdateInfo != null && manager.isFinished(vgcDownloadState);
            if (isFotaExist && isVgcExist) {
                version = mUpdateInfo.getVersion();
                canSmartInstall = SmartInstallUtils.canSmartInstallForUpdates(getContext(), mUpdateInfo, mVgcUpdateInfo);
            } else if (isFotaExist) {
                version = mUpdateInfo.getVersion();
                canSmartInstall = SmartInstallUtils.canSmartInstall(getContext(), mUpdateInfo, VersionUtils.getVersionSplice(version, null));
            } else if (isVgcExist) {
                canSmartInstall = SmartInstallUtils.canSmartInstall(getContext(), mVgcUpdateInfo,
                        VersionUtils.getVersionSplice(null, mVgcUpdateInfo.getVersion(), mVgcUpdateInfo.getVersionShow()));
            }
            boolean hasSIMPinSet = CommonUtils.hasSIMPinSet(getContext());
            boolean secureBootOpen = CommonUtils.isSecureBootOpen(getContext());
            // The one-shot wait flag is consumed here too, even when canSmartInstall later turns
            // out false.
            boolean hasTryFailedSmartInstallFromServer = PrefsUtils.getBoolean(getContext(), "wait_for_first_check", false, "smart_install");
            PrefsUtils.removePrefs(getContext(), "wait_for_first_check", "smart_install");
            long currentSpeed = 200L;
            if (mUpdateInfo != null) {
                currentSpeed = mUpdateInfo.getNetSpeedThreshold();
            } else if (mVgcUpdateInfo != null) {
                currentSpeed = mVgcUpdateInfo.getNetSpeedThreshold();
            }
            long timeSpan = System.currentTimeMillis() - SmartInstallUtils.getFirstSetTimestamp(getContext());
            boolean isChangedPlanByUser = PrefsUtils.getBoolean(getContext(), "is_user_setup_install_plan", false, "smart_install");
            long expectTime = 0;
            if (mUpdateInfo != null) {
                expectTime = mUpdateInfo.getBindChargeTime();
            } else if (mVgcUpdateInfo != null) {
                expectTime = mVgcUpdateInfo.getBindChargeTime();
            }
            // Same rule as in the execute broadcast: an elapsed bind window, a user-set plan or
            // charging satisfies it.
            boolean isExpectConditionNeed = timeSpan > expectTime || isChangedPlanByUser || CommonUtils.isCharging(getContext());
            LogUtils.i(TAG, "bindChargeTime:" + expectTime
                    + ", intervarlToSmartPlanFirst:" + timeSpan
                    + ", isUserSetupInstallPlan:" + isChangedPlanByUser);
            // When not eligible nothing more happens here, and no error is reported.
            if (canSmartInstall) {
                installEntrance(hasSIMPinSet, secureBootOpen, isExpectConditionNeed, version, currentSpeed, hasTryFailedSmartInstallFromServer, true);
            }
        }
        return super.onInstallPackageSucceed(packageNameAndversion, version, futureSpace, installType);
    }

    /**
     * With neither a SIM PIN nor secure boot, reboot mode gates applyAbUpdateWithMode on the
     * reboot rule, and normal mode gates starting the intelligent install on the updater rule; any
     * failure falls back to checkSmartInstallPeriod. The rules run only when isExpectConditionNeed
     * is true, because && short-circuits, so their network baseline update and events are skipped
     * otherwise. A PIN or secure boot is reported as an error, and outside reboot mode also by
     * notification, event and a stored flag.
     */
    private void installEntrance(boolean hasSIMPinSet, boolean secureBootOpen,
                                 boolean isExpectConditionNeed, String version,
                                 long currentSpeed, boolean hasTryFailedSmartInstallFromServer, boolean isReboot) {
        //反向判定 是否有sim锁和安全启动
        if (!hasSIMPinSet && !secureBootOpen) {
            if (isReboot) {
                if (isExpectConditionNeed
                        && isConformToRebootRule(version, currentSpeed, hasTryFailedSmartInstallFromServer)) {
                    InstallUtils.applyAbUpdateWithMode(getContext(), BaseFrameUtils.UpdateMethod.UPDATE_INTELLIGENT, true);
                } else {
                    SmartInstallUtils.checkSmartInstallPeriod(getContext());
                }
            } else if (isExpectConditionNeed
                    && isConformToUpdaterRule(version, currentSpeed, hasTryFailedSmartInstallFromServer)) {
                // 处于睡眠模式时先通知退出睡眠模式
                if (1 == Settings.System.getInt(getContext().getContentResolver(), "pem_in_sleepmode", 0)) {
                    // The broadcast is limited to one package with setPackage; it is sent before
                    // startInstall and nothing waits for a reply.
                    Intent exitSleepIntent = new Intent("com.vivo.pem.action.EXIT_SLEEPMODE");
                    exitSleepIntent.setPackage("com.vivo.pem");
                    exitSleepIntent.putExtra("type", 7);
                    getContext().sendBroadcast(exitSleepIntent);
                    LogUtils.i(TAG, "exit Sleep Mode");
                }
                // The strategy name string is what startInstall receives, the same value
                // abUpdateEntrance passes.
                CommonUtils.startInstall(getContext(), BaseFrameUtils.InstallStrategy.INSTALL_INTELLIGENT.toString());
                LogUtils.eventLog("Install intelligently");
            } else {
                SmartInstallUtils.checkSmartInstallPeriod(getContext());
            }
        } else {
            LogUtils.e(TAG, "Sim locker is locked!");
            // The notification needs a version, so a VGC-only attempt gets none, and reboot mode
            // never sends one.
            if (!isReboot && !TextUtils.isEmpty(version)) {
                NotificationUtils.sendSmartInstallInduce(getContext(), 1003, version);
            }
            SmartInstallUtils.onSmartInstallError(getContext());
            if (!isReboot) {
                RxBus.getInstance().post(new InstallEvent(InstallEvent.TRY_INSTALL_FAILED,
                        new String[]{"pin=" + hasSIMPinSet, "secureBoot=" + secureBootOpen}));
                // This flag is written only for non-reboot attempts; abUpdateEntrance posts the
                // same failure event but does not write it.
                PrefsUtils.putBoolean(getContext(), "has_try_smart_install_failed_due_sim_or_secure", true, "smart_install");
            }
        }
    }


    /**
     * A/B 更新的智能安装入口：根据当前更新状态选择直接安装或重启更新
     */
    private void abUpdateEntrance(boolean hasSIMPinSet, boolean
            secureBootOpen, boolean isExpectConditionNeed, String version,
                                  long currentSpeed, boolean hasTryFailedSmartInstallFromServer,
                                  UpdateInfo mUpdateInfo, VgcUpdateInfo mVgcUpdateInfo) {
        // Any state other than 6 takes the install branch, which uses only the idle-period and
        // battery rule plus the auto-install temp condition, with no SIM or secure-boot check.
        // State 6 takes the reboot branch with the same checks as installEntrance's reboot mode,
        // except that a PIN or secure boot also posts TRY_INSTALL_FAILED.
        if (AbUpdateManager.getInstance(getContext()).getUpdateState() != 6) {
            if (isConformToInstallRule()
                    && InstallUtils.isAutoInstallTempSatisfied(mUpdateInfo, mVgcUpdateInfo, false)) {
                CommonUtils.startInstall(getContext(), BaseFrameUtils.InstallStrategy.INSTALL_INTELLIGENT.toString());
                LogUtils.eventLog("Install intelligently start");
            } else {
                SmartInstallUtils.checkSmartInstallPeriod(getContext());
            }
        } else if (!hasSIMPinSet && !secureBootOpen
                && isExpectConditionNeed
                && isConformToRebootRule(version, currentSpeed, hasTryFailedSmartInstallFromServer)) {
            InstallUtils.applyAbUpdateWithMode(getContext(), BaseFrameUtils.UpdateMethod.UPDATE_INTELLIGENT, true);
        } else if (!hasSIMPinSet && !secureBootOpen) {
            SmartInstallUtils.checkSmartInstallPeriod(getContext());
        } else {
            LogUtils.e(TAG, "Sim locker is locked!");
            SmartInstallUtils.onSmartInstallError(getContext());
            RxBus.getInstance().post(new InstallEvent(InstallEvent.TRY_INSTALL_FAILED,
                    new String[]{"pin=" + hasSIMPinSet, "secureBoot=" + secureBootOpen}));
        }
    }

    @Override
    public boolean onSystemUpdateSucceed(String packageNameAndversion, BaseFrameUtils.UpdateMethod updateType) {
        // A finished update ends any pending intelligent install and sends induce notification
        // 1004 with an empty version.
        SmartInstallUtils.cancelIntelligentInstall(getContext());
        NotificationUtils.sendSmartInstallInduce(getContext(), 1004, "");
        return super.onSystemUpdateSucceed(packageNameAndversion, updateType);
    }

    @Override
    public boolean onPreferenceChanged(String key, boolean value) {
        LogUtils.i(TAG, "Intelligent installation preference change," +
                "status : " + ((value) ? "OPENED" : "CLOSED"));
        // The log runs for every key, but only the intelligent-installation item rebuilds the
        // plan; the value is not read, so the install is cancelled whether the switch opened or
        // closed, and a plan returns only if eligibility allows it.
        if (ConstantsUtils.PreferenceItem.INTELLIGENT_INSTALLATION.toString().equals(key)) {
            SmartInstallUtils.cancelIntelligentInstall(getContext());
            DownloadInfoManager manager = DownloadInfoManager.getInstance(getContext());
            UpdateInfo mUpdateInfo = manager.getAvailableUpdate();
            VgcUpdateInfo mVgcUpdateInfo = manager.getAvailableVgcUpdate();
            if (SmartInstallUtils.canSmartInstallForUpdates(getContext(), mUpdateInfo, mVgcUpdateInfo) && DownloadInfoManager.getInstance(getContext()).isAllDownloadsFinished()) {
                SmartInstallUtils.setDefaultInstallPlan(getContext());
            }
        }
        return super.onPreferenceChanged(key, value);
    }

    /*
        该方法用于设置云控变量的监听，当变量改变时，执行里面的方法，run在主线程，所以建议方法里不应该存在耗时操作。
     */
    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onConfigChanged(Configs.SmartInstallConfig[] configs) {
        // Exactly two configs are compared, index 0 against index 1; any other length is ignored.
        if (configs.length != 2) {
            return;
        }
        // A switch change resets induce records and plan prefs; a change only to the night period
        // keeps them and just cancels and re-plans. Both re-plan only if smart install is enabled
        // and all downloads are finished. getNightInstallPeriod of config 0 must not be null, as
        // equals is called on it.
        if (configs[0].getSmartInstallSwitch() != configs[1].getSmartInstallSwitch()) {
            LogUtils.i(TAG, "Smart install switch in Config server has changed!");
            InduceUtils.clearInstallInduceRecords(getContext(), false);
            SmartInstallUtils.clearSmartInstallPrefs(getContext(), true);
            SmartInstallUtils.cancelIntelligentInstall(getContext());
            if (SmartInstallUtils.isSmartInstallEnabled(getContext())  //智能升级开关为true才应该重新设置安装盘
                    && DownloadInfoManager.getInstance(getContext()).isAllDownloadsFinished()) {  //已存在下载完成的包
                SmartInstallUtils.setDefaultInstallPlan(getContext());
            }
        } else if (!configs[0].getNightInstallPeriod().equals(configs[1].getNightInstallPeriod())) {
            LogUtils.i(TAG, "Smart install custom period in Config server has changed!");
            SmartInstallUtils.cancelIntelligentInstall(getContext());
            if (SmartInstallUtils.isSmartInstallEnabled(getContext()) //智能升级开关为true才应该重新设置安装盘
                    && DownloadInfoManager.getInstance(getContext()).isAllDownloadsFinished()) {  //已存在下载完成的包
                SmartInstallUtils.setDefaultInstallPlan(getContext());
            }
        }
    }

    /*
        该方法用于设置eventbus的监听，当指定event被回调时，执行里面的方法，run在主线程，所以建议方法里不应该存在耗时操作。
     */
    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onSmartInstallEvent(SmartInstallEvent event) {
        // The four plan-changing sources share one path: set the plan from the click, reset the
        // induce counter, then show the induce dialog; remind-later only shows the dialog, and
        // other ids do nothing.
        switch (event.getEventId()) {
            case SmartInstallEvent.FROM_ACTIVITY:
            case SmartInstallEvent.FROM_INSTALL_AT_NIGHT_DIALOG:
            case SmartInstallEvent.FROM_ENHANCED_INSTALL_TIME_SELECT_DIALOG:
            case SmartInstallEvent.FORM_INSTALL_AT_NIGHT_NOTI:
                SmartInstallUtils.setInstallPlanOnClick(getContext());
                InduceUtils.clearInstallInduceTimes(getContext());
                SmartInstallUtils.popSmartInduceDialog(getContext());
                break;
            case SmartInstallEvent.FORM_REMIND_LATER_AT_INSTALL_DIALOG:
                SmartInstallUtils.popSmartInduceDialog(getContext());
                break;
        }
    }

    /*
    该方法用于设置eventbus的监听，当指定event被回调时，执行里面的方法，run在指定的io线程，所以建议方法里面存在较为耗时的操作
     */
    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.io)
    private void onDialogEvent(DialogEvent event) {
        // Runs on an io thread. Accepting the switch induce dialog writes 11 to the auto download
        // setting and 1 to intelligent installation, then cancels and re-plans in the same way as
        // onPreferenceChanged.
        if (event.getEventId() == DialogEvent.SMART_INSTALL_SWITCH_INDUCE_CLICK_OPEN
                && event.getDialogType() == ConstantsUtils.DialogType.SMART_SWITCH_INDUCE) {
            CommonUtils.putIntIntoSettings(getContext(), "vivo_update_auto_download", 11);
            CommonUtils.putIntIntoSettings(getContext(), "vivo_update_intelligent_installation", 1);
            SmartInstallUtils.cancelIntelligentInstall(getContext());
            DownloadInfoManager manager = DownloadInfoManager.getInstance(getContext());
            UpdateInfo mUpdateInfo = manager.getAvailableUpdate();
            VgcUpdateInfo mVgcUpdateInfo = manager.getAvailableVgcUpdate();
            if (SmartInstallUtils.canSmartInstallForUpdates(getContext(), mUpdateInfo, mVgcUpdateInfo) && DownloadInfoManager.getInstance(getContext()).isAllDownloadsFinished()) {
                SmartInstallUtils.setDefaultInstallPlan(getContext());
            }
        }
    }

    /**
     * 检查是否处于空闲安装时段且电量满足要求
     */
    private boolean isConformToInstallRule() {
        // Checks only the idle period and battery, unlike the two other rules. If the stored idle
        // time does not give an IdleTime, the rule fails with a log.
        String result = PrefsUtils.getString(getContext(), "using_real_idle_time", "unknown", "smart_install");
        IdleTime idleTime = IdleTime.parse(result);
        if (idleTime == null) {
            LogUtils.e(TAG, "Idle time occur error! " + result);
            return false;
        }

        boolean isInInstallPeriod = SmartInstallUtils.isInIdlePeriod(getContext(), idleTime);
        LogUtils.i(TAG, "isInInstallPeriod :" + isInInstallPeriod);

        // Power-save mode raises the battery level passed from 30 to 70; the limit from
        // getUpdateBatteryLimit is passed alongside.
        return isInInstallPeriod && CommonUtils.isBatterySatisfied(getContext(),
                CommonUtils.isPowerSaveType(getContext()) ? 70 : 30,
                CommonUtils.getUpdateBatteryLimit(getContext(), false));
    }

    /**
     * 非A/B更新时智能安装的条件检查
     */
    private boolean isConformToUpdaterRule(String currentVersion, long currentSpeed, boolean hasTryFailedSmartInstallFromServer) {
        // The idle window is checked first, so an unusable value fails the rule before the network
        // baseline is touched.
        String idleTimeStr = PrefsUtils.getString(getContext(), "using_real_idle_time", "unknown", "smart_install");
        IdleTime idleTime = IdleTime.parse(idleTimeStr);
        if (idleTime == null) {
            LogUtils.e(TAG, "Idle time occur error! " + idleTimeStr);
            return false;
        }
        // The received-bytes total is compared with the value stored by the previous check and
        // stored at once as the new baseline, so each call measures traffic since the last check;
        // isConformToRebootRule shares the same key. On a first call the stored baseline is 0 and
        // the whole total counts.
        long totalBytes = CommonUtils.getTotalRxBytes(getContext());
        long lastUsage = PrefsUtils.getLong(getContext(), "last_network_data_usage", 0);
        PrefsUtils.putLong(getContext(), "last_network_data_usage", totalBytes);
        boolean satisfyPeriod = SmartInstallUtils.isInIdlePeriod(getContext(), idleTime);
        // 是否正在充电
        boolean satisfyBindCharge = CommonUtils.isCharging(getContext());
        // 是否电量足够
        boolean satisfyBattery = SmartInstallUtils.isBatteryAboveThreshold(getContext());
        // 是否通话空闲
        boolean satisfyCall = CommonUtils.isCallIdle(getContext());
        // The screen must be off now and must have stayed off longer than the configured seconds;
        // the result requires both.
        boolean satisfyScreenOff = CommonUtils.sleepTimeIsLongerThanAppointedInterval(getContext(), Configs.SmartInstallConfig.getScreenOffTimeInSec());
        boolean noAnyVoice = !CommonUtils.isAnyVoiceActive(getContext());
        boolean isScreenOff = CommonUtils.isScreenOff(getContext());
        // 是否有闹钟提醒
        boolean noAlarmSet = !SmartInstallUtils.hasAlarmOrEventSet(getContext());
        // 是否闪光灯没有打开
        boolean isFlashLightOff = CommonUtils.isFlashLightOff(getContext());
        boolean isTesting = CommonUtils.isMonkeyTestRunning();
        // 判断是否处于儿童模式
        boolean isChildrenMode = CommonUtils.isChildrenMode(getContext());
        // Export builds allow check frequency in seconds times the speed threshold, others a fixed
        // configured amount. Example: 300 × 200 = 60,000, so up to 60,000 received since the last
        // check still counts as idle.
        long consumption = ConstantsUtils.ISEXPORT ? (Configs.SmartInstallConfig.getCheckFreqInSec() * currentSpeed) : Configs.SmartInstallConfig.getNetUsageThreshold();
        boolean isLessThanExpectUsage = (totalBytes - lastUsage) <= consumption;
        LogUtils.encryptStringLog(getContext(), TAG, "smart rule check: ",
                "Screen off time need > " + Configs.SmartInstallConfig.getScreenOffTimeInSec() + "sec;" +
                        " Is in install period? " + satisfyPeriod + "; "
                        + "Is charger connected? " + satisfyBindCharge + "; "
                        + "Is battery enough? " + satisfyBattery + "; "
                        + "Is call idle? " + satisfyCall + "; "
                        + "Is longer than appointed interval? " + satisfyScreenOff + "; "
                        + "; Is any voice Active? " + !noAnyVoice + "; "
                        + "Is screen off? " + isScreenOff + "; "
                        + "Is network idle? " + isLessThanExpectUsage + ", last network data usage : " + lastUsage + ", current : " + totalBytes + "; "
                        + "Is flash light off? " + isFlashLightOff
                        + "Is in children mode? " + isChildrenMode
        );
        // Every condition must hold, but charging can stand in for battery level and heavy traffic
        // is accepted when there is no network connection. Example: charging at low battery with
        // all else satisfied passes.
        boolean result = satisfyPeriod && (satisfyBindCharge || satisfyBattery) && isScreenOff && satisfyScreenOff && satisfyCall && noAnyVoice && (isLessThanExpectUsage || !CommonUtils.isNetworkConnect(getContext())) && noAlarmSet && isFlashLightOff && !isTesting && !isChildrenMode;
        // Events are posted only when a version is known; the failure event names each failed
        // group and is skipped when the one-shot wait flag was set.
        if (!TextUtils.isEmpty(currentVersion)) {
            if (result) {
                RxBus.getInstance().post(new InstallEvent(InstallEvent.SMART_INTALL_ENTER_INSTALL));
            } else {
                if (!hasTryFailedSmartInstallFromServer) {
                    RxBus.getInstance().post(new InstallEvent(InstallEvent.TRY_INSTALL_FAILED,
                            "lowPower=" + !(satisfyBindCharge || satisfyBattery),
                            "screenTimeLimit=" + !satisfyScreenOff,
                            "backLimit=" + !(satisfyCall && noAnyVoice),
                            "downloading=" + !isLessThanExpectUsage,
                            "alarm=" + !noAlarmSet,
                            "flashLight=" + !isFlashLightOff));
                }
            }
        }
        return result;
    }

    /**
     * Uses the same checks and the same shared network baseline as isConformToUpdaterRule, and
     * also logs the alarm, test and result values.
     */
    private boolean isConformToRebootRule(String currentVersion, long currentSpeed, boolean hasTryFailedSmartInstallFromServer) {
        String idleTimeStr = PrefsUtils.getString(getContext(), "using_real_idle_time", "unknown", "smart_install");
        IdleTime idleTime = IdleTime.parse(idleTimeStr);
        if (idleTime == null) {
            LogUtils.e(TAG, "Idle time occur error! " + idleTimeStr);
            return false;
        }
        long totalBytes = CommonUtils.getTotalRxBytes(getContext());
        long lastUsage = PrefsUtils.getLong(getContext(), "last_network_data_usage", 0);
        PrefsUtils.putLong(getContext(), "last_network_data_usage", totalBytes);
        boolean satisfyPeriod = SmartInstallUtils.isInIdlePeriod(getContext(), idleTime);
        // 是否正在充电
        boolean satisfyBindCharge = CommonUtils.isCharging(getContext());
        // 是否电量足够
        boolean satisfyBattery = SmartInstallUtils.isBatteryAboveThreshold(getContext());
        // 是否通话空闲
        boolean satisfyCall = CommonUtils.isCallIdle(getContext());
        boolean satisfyScreenOff = CommonUtils.sleepTimeIsLongerThanAppointedInterval(getContext(), Configs.SmartInstallConfig.getScreenOffTimeInSec());
        boolean noAnyVoice = !CommonUtils.isAnyVoiceActive(getContext());
        boolean isScreenOff = CommonUtils.isScreenOff(getContext());
        // 是否有闹钟提醒
        boolean noAlarmSet = !SmartInstallUtils.hasAlarmOrEventSet(getContext());
        // 是否闪光灯没有打开
        boolean isFlashLightOff = CommonUtils.isFlashLightOff(getContext());
        boolean isTesting = CommonUtils.isMonkeyTestRunning();
        boolean satisfyChildrenMode = CommonUtils.isChildrenMode(getContext());
        long consumption = ConstantsUtils.ISEXPORT ? (Configs.SmartInstallConfig.getCheckFreqInSec() * currentSpeed) : Configs.SmartInstallConfig.getNetUsageThreshold();
        boolean isLessThanExpectUsage = (totalBytes - lastUsage) <= consumption;
        // Identical to the updater rule's combination: charging may replace battery level, and
        // traffic only matters while a network is connected.
        boolean result = satisfyPeriod && (satisfyBindCharge || satisfyBattery) && isScreenOff && satisfyScreenOff && satisfyCall && noAnyVoice && (isLessThanExpectUsage || !CommonUtils.isNetworkConnect(getContext())) && noAlarmSet && isFlashLightOff && !isTesting && !satisfyChildrenMode;
        LogUtils.encryptStringLog(getContext(), TAG, "smart rule check: ",
                "Screen off time need > " + Configs.SmartInstallConfig.getScreenOffTimeInSec() + "sec;" +
                        " Is in install period? " + satisfyPeriod + "; "
                        + "Is charger connected? " + satisfyBindCharge + "; "
                        + "Is battery enough? " + satisfyBattery + "; "
                        + "Is call idle? " + satisfyCall + "; "
                        + "Is longer than appointed interval? " + satisfyScreenOff + "; "
                        + "; Is any voice Active? " + !noAnyVoice + "; "
                        + "Is screen off? " + isScreenOff + "; "
                        + "Is network idle? " + isLessThanExpectUsage + ", last network data usage : " + lastUsage + ", current : " + totalBytes + "; "
                        + "hasAlarmSet? " + !noAlarmSet + "; "
                        + "Is flash light off? " + isFlashLightOff
                        + "; isTesting? " + isTesting + "; "
                        + "Is in children mode? " + satisfyChildrenMode + "; "
                        + "result = " + result
        );

        // The enter event needs both a passing result and a known version, while the failure event
        // depends only on the wait flag.
        if (result && !TextUtils.isEmpty(currentVersion)) {
            RxBus.getInstance().post(new InstallEvent(InstallEvent.SMART_INTALL_ENTER_INSTALL));
        } else if (!hasTryFailedSmartInstallFromServer) {
            RxBus.getInstance().post(new InstallEvent(InstallEvent.TRY_INSTALL_FAILED,
                    "lowPower=" + !(satisfyBindCharge || satisfyBattery),
                    "screenTimeLimit=" + !satisfyScreenOff,
                    "backLimit=" + !(satisfyCall && noAnyVoice),
                    "downloading=" + !isLessThanExpectUsage,
                    "alarm=" + !noAlarmSet,
                    "flashLight=" + !isFlashLightOff));
        }
        return result;
    }
}
