/*
 * Drives idle-time installation of downloaded FOTA and VGC packages by reacting to superclass
 * lifecycle callbacks, RxBus events and four static broadcasts. Download, check-result, config and
 * preference callbacks re-evaluate the need to install through b.a and then call b.e. Shared state
 * lives in global settings, a system property and the "smart_install" preferences such as
 * night_install_version, wait_for_first_check and is_smart_install_plan_set. The
 * intelligent-install broadcast takes the full path: download status, then the SIM PIN and
 * secure-boot gate, then isConformToRule, then CommonUtils.startInstall. setup must run first,
 * since it registers the subscribers and broadcasts that the other handlers rely on.
 */
package com.evmerel.updater.strategy;

import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.evmerel.a.b.a;
import com.evmerel.updater.a.c;
import com.evmerel.updater.bean.UpdateCheckResultInfo;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.h.b;
import com.evmerel.updater.rx.RxBus;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.rx.event.SmartInstallEvent;
import com.evmerel.updater.service.Configs;
import com.evmerel.updater.service.DownloadInfoManager;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.NoticeUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.VersionUtils;

public class SmartInstallStrategy extends c {
    private static final String TAG = "Updater/strategy/SmartInstallStrategy";
    /**
     * Default passed to the settings read so that "key absent" can be told apart from a stored 0.
     */
    private static final int VALUE_UNKNOWN = -999;
    /**
     * Kept in step with the global switch only on export builds (see onBootComplete); values are
     * the strings "true" and "false", with "none" used as the read default.
     */
    private static final String PROPERTY_SMART_INSTALL_ON = "persist.sys.updater.smart.on";

    @Override
    public void setup() {
        // Registration is what lets the private @Subscribe methods below receive config,
        // smart-install and dialog events.
        RxBus.getInstance().register(this);
        // The four actions registered here map to executeStatus 0 to 3 in
        // onStaticBroadCastReceive.
        registerStaticBroadcast("com.vivo.updater.action.EXECUTE_INTELLIGENT_INSTALL");
        registerStaticBroadcast("new.com.bbk.updater.action.AUTO_CHECK");
        registerStaticBroadcast("com.vivo.updater.RECOVERY_EXISTING_PLAN");
        registerStaticBroadcast("com.vivo.updater.action.SHUT_DOWN");
        int smartInstallSwitchInGlobal = CommonUtils.getIntFromSettings(getContext(), "vivo_update_intelligent_installation", VALUE_UNKNOWN);
        boolean autoDownloadSwitchOn = DownloadInfoManager.getInstance(getContext()).isAutoDownloadSwitchOn(getContext());
        LogUtils.i(TAG, "Intelligent install switch value : " + smartInstallSwitchInGlobal);
        LogUtils.i(TAG, "Auto download switch value : " + autoDownloadSwitchOn);
        //自动下载开启，但是没有安装开关，进行初始化
        if (smartInstallSwitchInGlobal == VALUE_UNKNOWN && !ConstantsUtils.ISEXPORT && autoDownloadSwitchOn) {
            // Written only when the key is absent, the build is not export and auto-download is
            // on; a stored 0 is never overwritten here.
            Settings.Global.putInt(getContext().getContentResolver(), "vivo_update_intelligent_installation", 1);
        }
    }

    @Override
    public void onBootComplete() {
        int smartInstallSwitchInGlobal = CommonUtils.getIntFromSettings(getContext(), "vivo_update_intelligent_installation", VALUE_UNKNOWN);
        LogUtils.i(TAG, "Smart install switch value : " + smartInstallSwitchInGlobal);
        // On export builds, reconciles the global switch with the property. Absent global and
        // absent property sets the property to "false". Absent global and property "true" restores
        // the global value to 1. A present global value with no property sets the property to
        // "true". Other combinations, such as absent global with property "false", are left as
        // they are.
        if (ConstantsUtils.ISEXPORT) {
            //国外老化处理
            String smartInstallSwitchInProp = VersionUtils.get(PROPERTY_SMART_INSTALL_ON, "none");
            if (smartInstallSwitchInGlobal == VALUE_UNKNOWN) {//global为空
                if ("none".equals(smartInstallSwitchInProp)) {//prop为空
                    CommonUtils.setProperty(PROPERTY_SMART_INSTALL_ON, "false");
                } else if ("true".equals(smartInstallSwitchInProp)) {
                    CommonUtils.putIntIntoSettings(getContext(), "vivo_update_intelligent_installation", 1);
                    a.a().e(getContext(), 1);
                }
            } else {//global有值
                if ("none".equals(smartInstallSwitchInProp)) {//prop为空
                    CommonUtils.setProperty(PROPERTY_SMART_INSTALL_ON, "true");
                }
            }
        }
        // Reset on every boot, whatever the build type.
        PrefsUtils.putInt(getContext(), "flag_to_show_intelligent_induce", 0);
    }

    @Override
    public void onCheckEnd(int checkPackage, boolean isAutoCheck, UpdateInfo fotaLocalUpdateInfo, UpdateInfo fotaServerUpdateInfo, VgcUpdateInfo vgcLocalUpdateInfo, VgcUpdateInfo vgcServerUpdateInfo, UpdateCheckResultInfo updateCheckResultInfo, String serverPackage, ConstantsUtils.CheckTrigeType triggerType) {
        super.onCheckEnd(checkPackage, isAutoCheck, fotaLocalUpdateInfo, fotaServerUpdateInfo, vgcLocalUpdateInfo, vgcServerUpdateInfo, updateCheckResultInfo, serverPackage, triggerType);
        // super still runs for a null result; only the smart-install re-check is skipped.
        if(updateCheckResultInfo ==null){
            return;
        }
        //简单合并服务端与本地的差分包信息，只用于校验智能安装开关
        UpdateInfo mergedFotaInfo= (UpdateInfo) PrefsUtils.pickupNewerInfo(fotaLocalUpdateInfo,fotaServerUpdateInfo);
        VgcUpdateInfo mergedVgcInfo= (VgcUpdateInfo) PrefsUtils.pickupNewerInfo(vgcLocalUpdateInfo,vgcServerUpdateInfo);
        UpdateInfo finalFotaInfo=updateCheckResultInfo.getFotaUpdateInfo();
        VgcUpdateInfo finalVgcInfo=updateCheckResultInfo.getVgcUpdateInfo();
        // At least one merged/final pair must be complete; otherwise there is nothing to compare.
        if((mergedFotaInfo!=null&&finalFotaInfo!=null)||(mergedVgcInfo!=null&&finalVgcInfo!=null)){
            // A change in isSmartEnable on the FOTA side takes priority, and the VGC comparison is
            // then not evaluated.
            if(mergedFotaInfo!=null&&finalFotaInfo!=null&&mergedFotaInfo.isSmartEnable()!=finalFotaInfo.isSmartEnable()){
                b.b(getContext());
                b.b(getContext(), true);
                boolean needInstall = b.a(getContext(), finalFotaInfo, finalVgcInfo);
                if (needInstall) {
                    // Even after re-planning, b.e is reached only if the FOTA download has
                    // succeeded, and the VGC branch below uses the same FOTA check.
                    boolean isDownloadSucceed = DownloadInfoManager.getInstance(getContext()).isFotaDownloadSucceed();
                    if (isDownloadSucceed) {
                        b.e(getContext());
                    }
                }
            }else if(mergedVgcInfo!=null&&finalVgcInfo!=null&&mergedVgcInfo.isSmartEnable()!=finalVgcInfo.isSmartEnable()&&(mergedFotaInfo==null||finalFotaInfo==null||mergedVgcInfo.isEnhancedInstall()!= finalVgcInfo.isEnhancedInstall())){
                b.b(getContext());
                b.b(getContext(), true);
                boolean needInstall = b.a(getContext(), finalFotaInfo, finalVgcInfo);
                if (needInstall) {
                    boolean isDownloadSucceed = DownloadInfoManager.getInstance(getContext()).isFotaDownloadSucceed();
                    if (isDownloadSucceed) {
                        b.e(getContext());
                    }
                }
            }
        }
    }


    /**
     * 收到配置后台修改的智能安装规则参数
     */
    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    private void onConfigChanged(Configs.SmartInstallConfig[] configs) {
        // Exactly two configs are compared element by element; any other length is ignored.
        if (configs.length != 2) {
            return;
        }
        // A switch change is handled first; the night-install period is compared only when the
        // switch is the same in both.
        if (configs[0].getSmartInstallSwitch() != configs[1].getSmartInstallSwitch()) {
            LogUtils.i(TAG, "Smart install switch in Config server has changed!");
            // The switch branch calls b.b(ctx, true) before b.b(ctx); the period branch below only
            // calls b.b(ctx).
            b.b(getContext(), true);
            b.b(getContext());
            // b.c gates the follow-up, and b.e also needs the overall download status to be
            // success.
            boolean downloadSucceed = b.c(getContext());
            if (downloadSucceed) {
                boolean isDownloadSucceed = DownloadInfoManager.getInstance(getContext()).isDownloadSucceed();
                if (isDownloadSucceed) {
                    b.e(getContext());
                }
            }
        } else if (!configs[0].getNightInstallPeriod().equals(configs[1].getNightInstallPeriod())) {
            LogUtils.i(TAG, "Smart install custom period in Config server has changed!");
            b.b(getContext());
            boolean downloadSucceed = b.c(getContext());
            if (downloadSucceed) {
                boolean isDownloadSucceed = DownloadInfoManager.getInstance(getContext()).isDownloadSucceed();
                if (isDownloadSucceed) {
                    b.e(getContext());
                }
            }
        }
    }

    @Override
    public void onDownloadSucceed(UpdateInfo fotaUpdateInfo, VgcUpdateInfo vgcUpdateInfo, int fotaDownloadStatus, int vgcDownloadStatus) {
        super.onDownloadSucceed(fotaUpdateInfo, vgcUpdateInfo, fotaDownloadStatus, vgcDownloadStatus);
            // No download-status check is made here, since this callback itself reports success;
            // the stored night_install_version is dropped before b.a re-decides.
            b.b(getContext(), true);
            PrefsUtils.removePrefs(getContext(), "night_install_version", "smart_install");
            boolean needInstall = b.a(getContext(), fotaUpdateInfo, vgcUpdateInfo);
            if (needInstall) {
                b.e(getContext());
            }
    }

    @Override
    public void onDownloadHang(String failMsg) {
        super.onDownloadHang(failMsg);
        // Unlike onDownloadSucceed, b.b is called with no boolean argument here.
        b.b(getContext());
        PrefsUtils.removePrefs(getContext(), "night_install_version", "smart_install");
    }

    @Override
    public void onDownloadDelete() {
        // Only the stored night-install version is cleared; no planning call is made.
        PrefsUtils.removePrefs(getContext(), "night_install_version", "smart_install");
    }


    @Override
    public void onStaticBroadCastReceive(String action, Intent intent) {
        LogUtils.i(TAG, "received: " + action);
        DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
        UpdateInfo mergedUpdateInfo = downloadInfoManager.getDownloadUpdateInfo();
        VgcUpdateInfo mergedVgcUpdateInfo = downloadInfoManager.getVgcDownloadUpdateInfo();
        int fotaDownloadStatus = downloadInfoManager.getFotaDownloadStatus();
        int vgcDownloadStatus = downloadInfoManager.getVgcDownloadStatus();
        // The combined FOTA and VGC status must be success before anything else is evaluated,
        // whatever the action.
        if (!DownloadInfoManager.getInstance(getContext()).isDownloadSucceed(fotaDownloadStatus, vgcDownloadStatus)) {//差分包下载失败了，不进行安装
            LogUtils.e(TAG, "Update package is not downloaded yet!");
            return;
        }
        // Each part counts only when its info exists and its own status succeeded.
        boolean needFotaUpdate = mergedUpdateInfo != null && downloadInfoManager.isDownloadSucceed(fotaDownloadStatus);
        boolean needVgcUpdate = mergedVgcUpdateInfo != null && downloadInfoManager.isDownloadSucceed(vgcDownloadStatus);
        String version = null;
        boolean needInstall = false;
        // Only the FOTA branches set version. In the VGC-only case version stays null, so
        // isConformToRule never posts the 16384 success event, yet it can still return true and
        // start the install.
        if (needFotaUpdate && needVgcUpdate) {
            needInstall = b.a(getContext(), mergedUpdateInfo, mergedVgcUpdateInfo);
            version = mergedUpdateInfo.getVersion();
        } else if (needFotaUpdate) {
            version = mergedUpdateInfo.getVersion();
            // The FOTA-only case passes a version string built by getVersionSplice with no VGC
            // part, instead of a VgcUpdateInfo.
            needInstall = b.a(getContext(), mergedUpdateInfo, VersionUtils.getVersionSplice(version, null));
        } else if (needVgcUpdate) {
            String vgcDeltaVersion = mergedVgcUpdateInfo.getVersion();
            String vgcVersionShow = mergedVgcUpdateInfo.getVersionShow();
            String versionSplice = VersionUtils.getVersionSplice(null, vgcDeltaVersion, vgcVersionShow);
            needInstall = b.a(getContext(), mergedVgcUpdateInfo, versionSplice);
        }
        // An unregistered action keeps -1, and the second switch then does nothing, although
        // needInstall has already been computed.
        int executeStatus = -1;
        switch (action) {
            case "com.vivo.updater.action.EXECUTE_INTELLIGENT_INSTALL":
                executeStatus = 0;
                break;
            case "new.com.bbk.updater.action.AUTO_CHECK":
                executeStatus = 1;
                break;
            case "com.vivo.updater.RECOVERY_EXISTING_PLAN":
                executeStatus = 2;
                break;
            case "com.vivo.updater.action.SHUT_DOWN":
                executeStatus = 3;
                break;
        }
        switch (executeStatus) {
            case 0://执行智能安装
                // The flag is read and then removed, so it affects only this one run. It is passed
                // on so that a failed rule check posts no failure event.
                boolean hasExecuteSmartPlan = PrefsUtils.getBoolean(getContext(), "wait_for_first_check", false, "smart_install");
                PrefsUtils.removePrefs(getContext(), "wait_for_first_check", "smart_install");
                if (needInstall) {
                    boolean hasSIMPinSet = CommonUtils.hasSIMPinSet(getContext());
                    boolean secureBootOpen = CommonUtils.isSecureBootOpen(getContext());
                    // A SIM PIN or secure boot blocks the install; the else branch sends notice
                    // 1003, posts InstallEvent 4096 with both reasons and records the failure in
                    // prefs.
                    if (!hasSIMPinSet && !secureBootOpen) {

                        // Set before the rule check, so it is written whether or not the install
                        // goes ahead.
                        PrefsUtils.putBoolean(getContext(), "is_in_smart_install_period", true, "smart_install");
                        // 200 is used only when both infos are null. The FOTA threshold wins
                        // whenever its info exists, even if the FOTA part was not downloaded.
                        long speedPerSecSupportInOneCheck = 200L;//网络速度
                        if (mergedUpdateInfo != null) {
                            speedPerSecSupportInOneCheck = mergedUpdateInfo.getNetSpeedThreshold();
                        } else if (mergedVgcUpdateInfo != null) {
                            speedPerSecSupportInOneCheck = mergedVgcUpdateInfo.getNetSpeedThreshold();
                        }
                        //检查规则
                        boolean isConform = isConformToRule(version, speedPerSecSupportInOneCheck, hasExecuteSmartPlan);
                        if (isConform) {
                            CommonUtils.startInstall(getContext(), ConstantsUtils.InstallStrategy.INSTALL_INTELLIGENT);
                            LogUtils.i(TAG, "Start to install update!");
                            LogUtils.eventLog("Install intelligently");
                        } else {
                            // Reached when the rules are not met.
                            b.f(getContext());
                        }
                    } else {
                        LogUtils.e(TAG, "Sim locker is locked!");
                        NoticeUtils.checkIfNeedSendSimLockOrSecureBootNotification(getContext(), 1003, version);
                        b.i(getContext());
                        RxBus.getInstance().<InstallEvent>post(new InstallEvent(4096, "pin=" + hasSIMPinSet, "secureBoot=" + secureBootOpen));
                        PrefsUtils.putBoolean(getContext(), "has_try_smart_install_failed_due_sim_or_secure", true, "smart_install");
                    }
                } else {
                    // Called when b.a reports no install is needed.
                    b.i(getContext());
                }
                break;
            case 1://自动检查执行
                // An existing plan suppresses b.e, so repeated auto-check broadcasts do not
                // re-plan.
                boolean alreadySetSmartPlan = PrefsUtils.getBoolean(getContext(), "is_smart_install_plan_set", false, "smart_install");
                if (!alreadySetSmartPlan) {
                    if (needInstall) {
                        b.e(getContext());
                    }
                } else {
                    LogUtils.i(TAG, "Intelligent install plan is already set!");
                }
                break;
            case 2://重设定时任务
                if (needInstall) {
                    // Re-plans only when an install is still needed.
                    b.a(getContext(), true);
                }
                break;
            case 3://关机
                onShutDown();
                break;
        }

    }

    @Override
    public void onUpdateStart(String filePath, String md5, ConstantsUtils.InstallStrategy installStrategy) {
        super.onUpdateStart(filePath, md5, installStrategy);
            // Runs for every install strategy. The entry timestamp is recorded only for
            // INTELLIGENT_INSTALLATION.
            b.b(getContext(), true);
            PrefsUtils.removePrefs(getContext(), "night_install_version", "smart_install");
            if (ConstantsUtils.InstallStrategy.INSTALL_INTELLIGENT.equals(installStrategy)) {
                PrefsUtils.putLong(getContext(), "timestamp_of_enter_smart_install", System.currentTimeMillis(), "smart_install");
            }
    }

    /**
     * 关机任务
     */
    private void onShutDown() {
        // The shutdown broadcast calls the same b.b overload with false, where other paths pass
        // true.
        b.b(getContext(), false);
    }

    @Override
    public void onPreferenceChanged(ConstantsUtils.PreferenceItem type, boolean checked) {
        super.onPreferenceChanged(type, checked);
            LogUtils.i(TAG, "Intelligent installation preference change,status : " + (checked ? "OPENED" : "CLOSED"));
            // Only INTELLIGENT_INSTALLATION is handled; the checked value is used only in the log
            // above.
            switch (type) {
                case INTELLIGENT_INSTALLATION:
                    b.b(getContext());
                    DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
                    UpdateInfo mergedUpdateInfo = downloadInfoManager.getDownloadUpdateInfo();
                    VgcUpdateInfo vgcUpdateInfo = downloadInfoManager.getVgcDownloadUpdateInfo();
                    // Same re-plan as elsewhere: b.a decides, then b.e needs a successful
                    // download.
                    if (b.a(getContext(), mergedUpdateInfo, vgcUpdateInfo)) {
                        boolean isDownloadSucceed = DownloadInfoManager.getInstance(getContext()).isDownloadSucceed();
                        if (isDownloadSucceed) {
                            b.e(getContext());
                        }
                    }
                    break;
        }
    }

    private boolean isConformToRule(String version, long speedPerSecSupportInOneCheck, boolean executeSmartPlan) {
        // "unknown" is the read default. If h.a.a cannot turn the stored text into a value, the
        // check fails at once and the network baseline below is not updated.
        String usingRealIdleTime = PrefsUtils.getString(getContext(), "using_real_idle_time", "unknown", "smart_install");
        com.evmerel.updater.h.a idleTime = com.evmerel.updater.h.a.a(usingRealIdleTime);
        if (idleTime == null) {
            LogUtils.e(TAG, "Idle time occur error! " + usingRealIdleTime);
            return false;
        }
        boolean isConform;

        long currentNetworkDataUsage = CommonUtils.getTotalRxBytes(getContext());
        long lastNetworkDataUsage = PrefsUtils.getLong(getContext(), "last_network_data_usage", 0L);
        // The new total is stored before comparing, so each call measures traffic since the
        // previous call. On the first call the baseline is 0, so the delta is the whole received
        // total. This key is stored without the "smart_install" name argument.
        PrefsUtils.putLong(getContext(), "last_network_data_usage", currentNetworkDataUsage);
        //是否进入安装时段
        boolean isInInstallPeriod = b.a(getContext(), idleTime);
        //是否进入接入充电或者达到最低电量要求
        boolean isCharging = CommonUtils.isCharging(getContext());
        boolean powerValueOver = b.h(getContext());
        //是否在通话中
        boolean callIdle = CommonUtils.isCallIdle(getContext());
        //灭屏时间
        boolean sleepTimeIsLongerThanAppointedInterval = CommonUtils.sleepTimeIsLongerThanAppointedInterval(getContext(), Configs.SmartInstallConfig.getScreenOffTimeInSec());
        //是否在录音
        boolean anyVoiceActive = CommonUtils.isAnyVoiceActive(getContext());
        //是否灭屏
        boolean isScreenOff = CommonUtils.isScreenOff(getContext());
        //网络空闲时间是否大于设定的时间，根据速度以及和下次的检查时间间隔判断
        boolean isNetworkIdleLongTime;
        if (ConstantsUtils.ISEXPORT) {
            // Export limit is check frequency times the speed threshold. For example, 600 s times
            // 200 gives 120000 bytes, so a delta of 150000 fails. Non-export builds use a fixed
            // byte threshold from config.
            isNetworkIdleLongTime = currentNetworkDataUsage - lastNetworkDataUsage <= Configs.SmartInstallConfig.getCheckFreqInSec() * speedPerSecSupportInOneCheck;
        } else {
            isNetworkIdleLongTime = currentNetworkDataUsage - lastNetworkDataUsage <= Configs.SmartInstallConfig.getNetUsageThreshold();
        }
        //是否有闹钟
        boolean alarmHaveSet = b.j(getContext());
        //手电筒是否关闭
        boolean flashlightTuneOff = CommonUtils.isFlashLightOff(getContext());

        //是否运行猴子测试
        boolean monkeyTestRunning = CommonUtils.isMonkeyTestRunning();

        LogUtils.encryptStringLog(getContext(), TAG, "smart rule check: ", "Screen off time need > " + Configs.SmartInstallConfig.getScreenOffTimeInSec() + "sec; " + "Is in install period? " + isInInstallPeriod + "; Is charger connected? " + isCharging + "; Is battery enough? " + powerValueOver + "; Is call idle? " + callIdle + "; Is longer than appointed interval? " + sleepTimeIsLongerThanAppointedInterval + "; ; Is any voice Active? " + anyVoiceActive + "; Is screen off? " + isScreenOff + "; Is network idle? " + isNetworkIdleLongTime + ", last network data usage : " + lastNetworkDataUsage + ", current : " + currentNetworkDataUsage + "; Is flash light off? " + flashlightTuneOff);
        // Every condition must hold, with two alternatives: charging or enough battery, and idle
        // network or no network connection.
        isConform = isInInstallPeriod && (isCharging || powerValueOver) && isScreenOff && sleepTimeIsLongerThanAppointedInterval && callIdle && !anyVoiceActive && (isNetworkIdleLongTime || !CommonUtils.isNetworkConnect(getContext())) && !alarmHaveSet && flashlightTuneOff && !monkeyTestRunning;
        // Success event 16384 needs a non-empty version as well as passing rules; otherwise the
        // failure event 4096 is posted with its reasons, unless executeSmartPlan suppresses it.
        if (isConform && !TextUtils.isEmpty(version)) {
            RxBus.getInstance().<InstallEvent>post(new InstallEvent(16384));
        } else {
            if (!executeSmartPlan) {
                RxBus.getInstance().<InstallEvent>post(new InstallEvent(4096, "lowPower=" + !(isCharging || powerValueOver), "screenTimeLimit=" + !sleepTimeIsLongerThanAppointedInterval, "backLimit=" + (!callIdle || anyVoiceActive), "downloading=" + !isNetworkIdleLongTime, "alarm=" + alarmHaveSet, "flashLight=" + !flashlightTuneOff));
            }
        }
        return isConform;
    }


    /**
     * 消息总线回调智能安装通知操作结果
     */
    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    private void onSmartInstallEvent(SmartInstallEvent event) {
        // Event ids 1, 2 and 3 share the same handling; other ids are ignored.
        switch (event.getEventId()) {
            case 1:
            case 2:
            case 3:
                b.a(getContext());
                b.k(getContext());
                break;
        }
    }

    /**
     * Runs on the io scheduler, unlike the other subscribers, which run on the main thread.
     */
    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.io)
    private void onDialogEvent(DialogEvent event) {
        switch (event.getEventId()) {
            // Only event 16 for the SMART_SWITCH_INDUCE dialog is handled. It turns the
            // intelligent-install switch on (1), writes 11 to the auto-download setting, and then
            // re-plans as in onPreferenceChanged.
            case 16:
                if (event.getDialogType() == ConstantsUtils.DialogType.SMART_SWITCH_INDUCE) {
                    CommonUtils.putIntIntoSettings(getContext(), "vivo_update_auto_download", 11);
                    CommonUtils.putIntIntoSettings(getContext(), "vivo_update_intelligent_installation", 1);
                    b.b(getContext());
                    DownloadInfoManager instance = DownloadInfoManager.getInstance(getContext());
                    UpdateInfo mergedUpdateInfo1 = instance.getDownloadUpdateInfo();
                    VgcUpdateInfo vgcDownloadUpdateInfo = instance.getVgcDownloadUpdateInfo();
                    if (b.a(getContext(), mergedUpdateInfo1, vgcDownloadUpdateInfo)) {
                        boolean isDownloadSucceed = DownloadInfoManager.getInstance(getContext()).isDownloadSucceed();
                        if (isDownloadSucceed) {
                            b.e(getContext());
                        }
                    }
                }
                break;
        }
    }
}
