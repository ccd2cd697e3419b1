/*
 * Reacts to callbacks from the base update strategy (app setup, static broadcasts, screen unlock,
 * activity resume, download, install, check and preference events) by keeping induce bookkeeping
 * in preferences, cancelling notifications and choosing whether a finished download installs at
 * once, pops a countdown dialog or is handed to the InduceManager. Each override does its own side
 * effects and then returns the superclass result for the same arguments. The inducer field is
 * filled in onAppFeatureSetUp, and most later callbacks use it without a null check, so setup must
 * run first. Four RxBus subscribers run on the main thread. The dialog events among them keep the
 * PopDialogManager countdown-showing flag current, and onDownloadSucceed reads that flag before it
 * pops another countdown dialog.
 */
package com.evmerel.updater.install.strategy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.evmerel.updater.R;
import com.evmerel.updater.bean.PrivacyTerms;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.config.Configs;
import com.evmerel.updater.config.bean.AppInfo;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.download.util.DownloadUtils;
import com.evmerel.updater.induce.InduceManager;
import com.evmerel.updater.induce.InduceNotificationManager;
import com.evmerel.updater.induce.NotificationUtils;
import com.evmerel.updater.induce.PopDialogManager;
import com.evmerel.updater.install.abinstall.ABInstallManager;
import com.evmerel.updater.install.abinstall.AbUpdateManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.remote.download.UpdateDownloadNotification;
import com.evmerel.updater.rx.event.CheckEvent;
import com.evmerel.updater.rx.event.ClickEvent;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.service.NetworkJobService;
import com.evmerel.updater.smartinstall.SmartInstallUtils;
import com.evmerel.updater.ui.UpdateActivity;
import com.evmerel.updater.ui.UpdateStatusManager;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.InduceUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.PrivacyTermsHelper;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updater.worker.HeavyWorker;
import com.evmerel.vgc.custom.VgcCustomManager;
import com.vivo.updaterassistant.AssistantUtils;
import com.vivo.updaterbaseframe.bean.UpdateConfig;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Updater默认下载安装策略
 */
public class BaseUpdateStrategy extends BaseStrategy {
    private static final String TAG = "Updater/BaseUpdateStrategy";
    /**
     * Assigned only in onAppFeatureSetUp. Every callback that uses it dereferences it directly,
     * except the delayed task in onNewUpdatePackageChecked, which checks it for null first.
     */
    private InduceManager inducer;

    @Override
    public boolean onAppFeatureSetUp() {
        // Registering with RxBus lets the private @RxBus.Subscribe methods below receive
        // CheckEvent, InstallEvent, ClickEvent and DialogEvent on the main thread.
        RxBus.getInstance().register(this);
        // Each action registered here is delivered back through onStaticBroadCastReceive, where
        // the switch picks its handling by the same literal string.
        registerStaticBroadcast("com.vivo.updater.action.POPPED_DIALOG");
        registerStaticBroadcast("com.evmerel.updater.dialog.action");
        registerStaticBroadcast("bbk.start.UpdateActivity");
        registerStaticBroadcast("com.evmerel.updater.action.NOTIFICATION_DELETE");
        registerStaticBroadcast("com.evmerel.updater.action.notification.DOWNLOAD");
        registerStaticBroadcast("com.vivo.updater.action.POPPED_DIALOG");
        registerStaticBroadcast("com.evmerel.updater.AB_INSTALL_NOTI_REBOOT_NOW_CLICK");
        // The shared InduceManager instance is cached here for the callbacks below. Until this
        // runs, the field is null.
        inducer = InduceManager.getInstance();
        return super.onAppFeatureSetUp();
    }

    @Override
    public boolean onStaticBroadCastReceive(String action, Intent intent) {
        // Switching on a String requires a non-null action. An action with no case only reaches
        // the superclass call.
        switch (action) {
            case "com.vivo.updater.action.POPPED_DIALOG":
                // Any popped dialog cancels notification 10001 and the download notification,
                // whatever its type.
                NotificationUtils.cancelNotification(getContext(), 10001);
                UpdateDownloadNotification.cancelDownloadNotification(getContext());
                // A missing dialog_type extra yields -1, which matches neither branch, so only the
                // cancellations above take effect.
                int dialogType = intent.getIntExtra("dialog_type", -1);
                if (dialogType == 1006
                        || dialogType == 2004
                        || dialogType == 1003
                        || dialogType == 2003) {
                    // Download-induce bookkeeping: last time, a counter, the shown version and
                    // size, and the treaty time and version. All of them are read from the extras
                    // that came with the dialog.
                    InduceUtils.recordLastDownloadInduceTime(getContext());
                    InduceUtils.recordDownloadInduceTimes(getContext());
                    InduceUtils.recordInduceOnShowVersion(getContext(), intent.getStringExtra("dialog_version"));
                    InduceUtils.recordInduceOnShowVersionSize(getContext(), intent.getStringExtra("version_size"));
                    InduceUtils.recordInduceDownloadTimeForTreaty(getContext());
                    InduceUtils.recordInduceDownloadVerForTreaty(getContext(), intent.getStringExtra("dialog_version"));
                } else if (dialogType == 2007
                        || dialogType == 2008
                        || dialogType == 2005
                        || dialogType == 2006
                        || dialogType == 2003) {
                    // Install-induce bookkeeping. It runs only for dialog types that the first
                    // branch did not already take.
                    InduceUtils.recordLastInstallInduceTime(getContext());
                    InduceUtils.recordInstallInduceTimes(getContext());
                    // A stored value of -1 means no first install-induce time exists yet, so only
                    // the earliest pop is kept and later pops leave it unchanged.
                    if (InduceUtils.getFirstInstallInduceTime(getContext()) == -1) {
                        InduceUtils.recordFirstInstallInduceTime(getContext());
                    }
                    InduceUtils.recordInduceInstallTimeForTreaty(getContext());
                    InduceUtils.recordInduceInstallVerForTreaty(getContext(), intent.getStringExtra("dialog_version"));
                }
                break;
            case "com.evmerel.updater.AB_INSTALL_NOTI_REBOOT_NOW_CLICK":
                // A tap on the reboot-now notification applies the AB update and tags it with the
                // UPDATE_NOW_NOTI method.
                InstallUtils.applyAbUpdate(getContext(), BaseFrameUtils.UpdateMethod.UPDATE_NOW_NOTI);
                break;
            case "bbk.start.UpdateActivity":
                // getStringExtra returns null when the extra is absent. TextUtils.isEmpty treats
                // null and "" alike, so both fall into the fallback below.
                String trigger = "";
                if (intent != null) {
                    trigger = intent.getStringExtra("start_update_activity_trigger");
                }
                if (TextUtils.isEmpty(trigger)) {
                    // With no explicit trigger, a true start_from_flash extra sets the trigger to
                    // "flash_notification". Otherwise the trigger stays empty and
                    // launchUpdateActivity adds no trigger extra.
                    if (intent != null && intent.getBooleanExtra("start_from_flash", false)) {
                        trigger = "flash_notification";
                    }
                    launchUpdateActivity(getContext(), action, trigger);
                } else {
                    launchUpdateActivity(getContext(), action, trigger);
                }
                break;
            case "com.evmerel.updater.dialog.action":
                // An enhanced auto-download version is stored only when four things hold: the
                // dialog type is 1003 or 2003, the method is "RemindLater", auto_download is
                // exactly "true", and dialog_version is taken as the version. Every other
                // combination just breaks.
                int dialogType1 = intent.getIntExtra("dialog_type", -1);
                if (dialogType1 == 1003 || dialogType1 == 2003) {
                    String method = intent.getStringExtra("method");
                    if ("RemindLater".equals(method)) {
                        String autoDownloadSelect = intent.getStringExtra("auto_download");
                        LogUtils.d(TAG, "autoDownloadSelect:" + autoDownloadSelect);
                        if ("true".equals(autoDownloadSelect)) {
                            String versionName = intent.getStringExtra("dialog_version");
                            LogUtils.i(TAG, "dialog_version:" + versionName);
                            DownloadUtils.setAutoDownloadEnhancedVersion(getContext(), versionName);
                        }
                    }
                }
                break;
            case "com.evmerel.updater.action.NOTIFICATION_DELETE":
                // The -1 default can never equal 10001. So show_download_button is cleared only
                // when notification 10001 itself was deleted.
                if (10001 == intent.getIntExtra("noti_id", -1)) {
                    PrefsUtils.putBoolean(getContext(), "show_download_button", false);
                }
                break;
            default:
                break;
        }
        // Every case, including the default one, returns the superclass result.
        return super.onStaticBroadCastReceive(action, intent);
    }

    @Override
    public boolean onUserPresent(final boolean isLockScreen) {
        // The check and the induce call are handed to HeavyWorker, and the superclass result is
        // returned without waiting for them.
        HeavyWorker.runOrPostHeavy(new Runnable() {
            @Override
            public void run() {
                boolean isNotInUpdateActivity = !CommonUtils.isUpdaterMainActivity(getContext());
                LogUtils.i(TAG, "isNotInUpdateActivity " + isNotInUpdateActivity);
                // All three must hold: the updater main activity is not in front, no update is
                // running, and more than 180000 ms (three minutes) have passed since boot. For
                // example, an unlock 120000 ms after boot shows no induce.
                if (isNotInUpdateActivity && !CommonUtils.isUpdating() && SystemClock.elapsedRealtime() > 180000L) {
                    InduceManager.getInstance().onUserPresent(getContext());
                }
            }
        });
        return super.onUserPresent(isLockScreen);
    }

    @Override
    public boolean onActivityResumed(Class<? extends Activity> currentActivity) {
        // The match is made only on the simple class name "UpdateActivity", so resuming any other
        // activity skips all cancellations.
        if (currentActivity != null && "UpdateActivity".equals(currentActivity.getSimpleName())) {
            NotificationUtils.cancelNotification(getContext(), 10001);
            NotificationUtils.cancelNotification(getContext(), 1003);
            NotificationUtils.cancelNotification(getContext(), 1002);
            NotificationUtils.cancelNotification(getContext(), 1201);
            // The download notification is removed only when every download has finished, so a
            // download still in progress keeps its notification.
            if (DownloadInfoManager.getInstance(getContext()).isAllDownloadsFinished()) {
                UpdateDownloadNotification.cancelDownloadNotification(getContext());
            }
            NotificationUtils.cancelNotification(getContext(), 2001);
            // Notification 2002 is cancelled only on virtual AB devices. The other ids above are
            // cancelled whenever UpdateActivity resumes.
            if (InstallUtils.isVirtualAbEnabled()) {
                NotificationUtils.cancelNotification(getContext(), 2002);
            }
        }
        return super.onActivityResumed(currentActivity);
    }

    @Override
    public boolean onDownloadStart(ArrayList<UpdateConfig> updateConfigList) {
        // These accumulate across the config list. Null configs and configs with other tags are
        // skipped.
        String fotaVersionStr = null;
        long fotaFileLength = 0;
        String vgcVersionStr = null;
        String vgcVersionShowStr = null;
        long vgcFileLength = 0;
        boolean isForcedUpdate = false;
        UpdateInfo2 fotaUpdateInfo = null;
        UpdateInfo2 vgcUpdateInfo = null;

        // Lengths are summed with +=, but the version, the info object and isForcedUpdate are
        // overwritten, so the last matching config wins. For example, a forced "ota_pacakge"
        // followed by a non-forced "vgc_package" leaves isForcedUpdate false.
        for (UpdateConfig config : updateConfigList) {
            if (config != null && "ota_pacakge".equals(config.getTag())) {
                    fotaUpdateInfo = config.getUpdateInfo();
                    fotaVersionStr = fotaUpdateInfo == null ? null : fotaUpdateInfo.getVersion();
                    fotaFileLength +=  fotaUpdateInfo == null ? 0 : fotaUpdateInfo.getFileLength();
                    isForcedUpdate =  config.isForced();
            } else if (config != null && "vgc_package".equals(config.getTag())) {
                    vgcUpdateInfo = config.getUpdateInfo();
                    vgcVersionStr = vgcUpdateInfo == null ? null : vgcUpdateInfo.getVersion();
                    // The display version comes only from VgcUpdateInfo. For any other UpdateInfo2
                    // subtype vgcVersionShowStr stays null.
                    if (vgcUpdateInfo instanceof VgcUpdateInfo) {
                        vgcVersionShowStr = ((VgcUpdateInfo) vgcUpdateInfo).getVersionShow();
                    }
                    vgcFileLength += vgcUpdateInfo == null ? 0 : vgcUpdateInfo.getFileLength();
                    isForcedUpdate = config.isForced();
            }
        }
        // The combined display version is the value compared below against the version stored when
        // a download induce was shown.
        String versionShow = VersionUtils.getVersionSplice(fotaVersionStr, vgcVersionStr, vgcVersionShowStr);
        // This runs only for non-forced downloads while a download induce notification is flagged
        // as showing. The flag is cleared first, so the block acts once per shown notification.
        if (!isForcedUpdate && InduceUtils.isDownloadInduceNotiOnShow(getContext())) {
            InduceUtils.clearDownloadInduceNotiOnShowFlag(getContext());
            String induceNotiOnShowVersion = InduceUtils.getInduceOnShowVersion(getContext());
            // The stored version is normalised by getNewShowVersion before the comparison. A null
            // result skips the resend and cancels notification 10001.
            induceNotiOnShowVersion = VersionUtils.getNewShowVersion(getContext(), induceNotiOnShowVersion);
            if (induceNotiOnShowVersion != null && induceNotiOnShowVersion.equals(versionShow)) {
                // The size is the sum of both packages, for example 1000 + 200 = 1200, and it is
                // passed through CommonUtils.getPackageSize for the notification.
                long size = fotaFileLength + vgcFileLength;
                // The cross version replaces the displayed version only after the match has
                // succeeded, only on isOcean or isTier, and only when the FOTA info is an
                // UpdateInfo with a non-empty cross version.
                if ((APIVersionUtils.isOcean() || APIVersionUtils.isTier()) && (fotaUpdateInfo instanceof UpdateInfo)) {
                    String crossVersion = ((UpdateInfo)fotaUpdateInfo).getCrossVersion();
                    if (!TextUtils.isEmpty(crossVersion)) {
                        induceNotiOnShowVersion = crossVersion;
                    }
                }
                InduceNotificationManager.getInstance().sendNewPackageNotification(
                        getContext(), induceNotiOnShowVersion, CommonUtils.getPackageSize(size));
            } else {
                NotificationUtils.cancelNotification(getContext(), 10001);
            }
        }
        // On virtual AB devices, a new download clears the AB install notifications and resets
        // is_system_updater_succeed to false. onSystemUpdateSucceed sets that flag back to true.
        if (InstallUtils.isVirtualAbEnabled()) {
            NotificationUtils.cancelNotification(getContext(), 2000);
            NotificationUtils.cancelNotification(getContext(), 2002);
            NotificationUtils.cancelNotification(getContext(), 2001);
            NotificationUtils.cancelNotification(getContext(), 1201);
            PrefsUtils.putBoolean(getContext(), "is_system_updater_succeed", false);
        }
        // A network job is scheduled on every download start, whatever the branch taken above.
        NetworkJobService.scheduleNetworkJob(getContext());
        return super.onDownloadStart(updateConfigList);
    }

    @Override
    public boolean onDownloadDelete() {
        // Deleting a download drops the install-induce counts and the pending countdown-dialog
        // flag, so a later successful download starts counting again from nothing. onDownloadHang
        // does the same.
        InduceUtils.clearInstallInduceRecords(getContext());
        PopDialogUtils.clearNeedPopCountDownDialogFlag(getContext());
        return super.onDownloadDelete();
    }

    @Override
    public boolean onDownloadHang(String hungDownloadInfo) {
        InduceUtils.clearInstallInduceRecords(getContext());
        PopDialogUtils.clearNeedPopCountDownDialogFlag(getContext());
        return super.onDownloadHang(hungDownloadInfo);
    }

    @Override
    public boolean onDownloadResume(String downloadingUpdateInfo, boolean needNewCheck, String downloadingFailReason) {
        // Resuming a download only cancels notification 10001.
        NotificationUtils.cancelNotification(getContext(), 10001);
        return super.onDownloadResume(downloadingUpdateInfo, needNewCheck, downloadingFailReason);
    }

    @Override
    public boolean onDownloadSucceed(final UpdateInfo2 fotaInfo, final UpdateInfo2 vgcInfo, final int downloadId, final int installStrategy) {
        // These three steps run on the caller's thread before the asynchronous part starts.
        NotificationUtils.cancelNotification(getContext(), 10001);
        InduceUtils.clearInstallInduceRecords(getContext());

        InduceUtils.recordDownloadSucceedTime(getContext());
        // The value 0 is only a seed. The privacy-term query runs on the io scheduler and
        // dispatchInstall runs on the main thread, so this method returns the superclass result
        // before any install decision is made.
        Observable.just(0).observeOn(Schedulers.io())
                .map(new Func1<Integer, List<PrivacyTerms>>() {
                    @Override
                    public List<PrivacyTerms> call(Integer integer) {
                        return PrivacyTermsHelper.getInstance().getNeedShowPrivacyTerms(getContext());
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<PrivacyTerms>>() {
                    @Override
                    public void onCompleted() {
                        this.unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On an error, the subscriber unsubscribes without calling
                        // dispatchInstall, so this success triggers no install, dialog or induce
                        // action.
                        this.unsubscribe();
                    }

                    @Override
                    public void onNext(List<PrivacyTerms> privacyTermsList) {
                        // One list arrives per subscription, so dispatchInstall runs at most once
                        // for each download success.
                        this.dispatchInstall(privacyTermsList);
                    }

                    private void dispatchInstall(List<PrivacyTerms> privacyTermsList) {
                        // A null or empty list means no privacy terms are pending. Any pending
                        // term sends control to the non-manual else branch.
                        boolean needShowPrivacyTerms = privacyTermsList != null && privacyTermsList.size() > 0;
                        UpdateInfo updateInfo = null;
                        // updateInfo stays null unless the FOTA info is an UpdateInfo. In that
                        // case the reserved storage used below is 0.
                        if (fotaInfo != null && fotaInfo instanceof UpdateInfo) {
                            updateInfo = (UpdateInfo) fotaInfo;
                        }
                        // An empty Android version skips the incompatible-app lookup, so
                        // incompatibleAppInstalled stays false.
                        String latestArdVersion = CommonUtils.prepareAndroidUpgrageCheck(getContext(),
                                DownloadInfoManager.getInstance(getContext()).getAvailableUpdate());
                        boolean incompatibleAppInstalled = false;
                        if (!TextUtils.isEmpty(latestArdVersion)) {
                            List<AppInfo> incompatibleAppList =
                                    Configs.IncompatibleAppsConfig.getIncompatibleAppList(getContext(), latestArdVersion, false);
                            incompatibleAppInstalled = incompatibleAppList != null && incompatibleAppList.size() > 0;
                        }
                        LogUtils.i(TAG, "Is Ard Ver Incompatible: " + incompatibleAppInstalled);
                        // The reserved storage from the FOTA info becomes the space that
                        // checkEnoughStorage must find free.
                        long installReservedSpace = updateInfo == null ? 0 : updateInfo.getReservedStorage();
                        boolean hasEnoughStorage = CommonUtils.checkEnoughStorage(getContext(), installReservedSpace, false, true);
                        LogUtils.i(TAG, "Is Install Storage Enough: " + hasEnoughStorage);
                        // The manual path needs all four: a manual download in progress, no
                        // pending privacy terms, not the precautions custom type, and no
                        // incompatible apps. Otherwise the else branch at the end decides.
                        if (DownloadUtils.isManualDownloadInProgress(getContext())
                                && !needShowPrivacyTerms
                                && !VgcCustomManager.getInstance().isPrecautionsCustomType()
                                && !incompatibleAppInstalled) {
                            // The same battery limit is passed for both limit arguments. If the
                            // user is calling, is in the updater, or the battery check fails, only
                            // the countdown flag is set, so the dialog can pop later.
                            if (!CommonUtils.isCalling(getContext())
                                    && !CommonUtils.isUpdaterMainActivity(getContext())
                                    && CommonUtils.isBatterySatisfied(getContext(), CommonUtils.getUpdateBatteryLimit(getContext(), false), CommonUtils.getUpdateBatteryLimit(getContext(), false))) {
                                // 用户手动检查更新，且下载成功 --> 弹窗倒计时
                                if ((InstallUtils.isAbUpdate(updateInfo, (UpdateInfo2) vgcInfo) && InstallUtils.isDirectInstallTempSatisfied(updateInfo, (UpdateInfo2) vgcInfo))
                                        || (CommonUtils.isScreenOff(getContext()) && InstallUtils.isAbUpdate(updateInfo, (UpdateInfo2) vgcInfo))
                                        || (CommonUtils.isScreenOff(getContext()) && !InstallUtils.isAbUpdate(updateInfo, (UpdateInfo2) vgcInfo) && hasEnoughStorage)) {
                                    CommonUtils.startInstall(getContext(), BaseFrameUtils.InstallStrategy.INSTALL_DIRECT.toString());
                                } else {
                                    // The countdown dialog needs all of these: no countdown dialog
                                    // already showing, an AB update or a non-AB update with enough
                                    // storage, no children mode, and TalkBack off.
                                    if (!PopDialogManager.getInstance().isCountDownDialogShowing()
                                            && (InstallUtils.isAbUpdate(updateInfo, (UpdateInfo2) vgcInfo)
                                                || !InstallUtils.isAbUpdate(updateInfo, (UpdateInfo2) vgcInfo) && hasEnoughStorage)
                                            && !CommonUtils.isChildrenMode(getContext())
                                            && !CommonUtils.isTalkBackServiceOn(getContext())) {
                                        PopDialogUtils.setNeedPopCountDownDialogFlag(getContext());
                                        inducer.showInstallInduceCountDownDialog(getContext(), fotaInfo, vgcInfo);
                                    } else if (CommonUtils.isChildrenMode(getContext())) {
                                        PopDialogUtils.setNeedPopCountDownDialogFlag(getContext());
                                    } else {
                                        inducer.onDownloadSucceed(getContext(), fotaInfo, vgcInfo);
                                    }
                                }
                            } else {
                                PopDialogUtils.setNeedPopCountDownDialogFlag(getContext());
                            }
                        } else {
                            // disappearingSynBoot needs FOTA info, a finished download for this id
                            // and a silent assistant. When it is true, nothing is done here.
                            boolean disappearingSynBoot = fotaInfo != null && DownloadInfoManager.getInstance(getContext()).isFinished(downloadId)
                                    && AssistantUtils.isAssistantSilent(fotaInfo);
                            boolean isEnhancedInstall = fotaInfo != null && fotaInfo.isEnhancedInstall();
                            // Otherwise the inducer runs only when smart install is off or the
                            // package is an enhanced install. With smart install on and a normal
                            // package, nothing happens here.
                            if (!disappearingSynBoot && (!SmartInstallUtils.isSmartInstallEnabled(getContext()) || isEnhancedInstall)) {
                                inducer.onDownloadSucceed(getContext(), fotaInfo, vgcInfo);
                            }
                        }
                    }
                });
        return super.onDownloadSucceed(fotaInfo, vgcInfo, downloadId, installStrategy);
    }

    @Override
    public boolean onInstallPackageSucceed(String packageType,
                                           String fotaVersion,
                                           String vgcVersion,
                                           BaseFrameUtils.InstallStrategy installStrategy) {
        // Only OTA_FOTA installs record the AB success time, cancel notification 2000 after 10 *
        // 1000 ms and resume the AB install. The inducer call below runs for every package type.
        if (BaseFrameUtils.PackageType.OTA_FOTA.toString().equals(packageType)) {
            InstallUtils.initAbInstallSucceedTime(getContext());
            HeavyWorker.postHeavyDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationUtils.cancelNotification(getContext(), 2000);
                }
            }, 10 * 1000);
            AbUpdateManager.getInstance(getContext()).resumeInstall(true, true, true);
        }
        inducer.onInstallPackageSucceed(getContext(), packageType, fotaVersion, vgcVersion, installStrategy);
        return super.onInstallPackageSucceed(packageType, fotaVersion, vgcVersion, installStrategy);
    }

    @Override
    public boolean onSystemUpdateSucceed(String packageType, BaseFrameUtils.UpdateMethod updateMethod) {
        // The inducer is told first. Then, on virtual AB devices, the success flag is set that
        // onDownloadStart and onSystemUpdateStart reset, the AB update is undone with code 20, and
        // the patch-or-full record is cleared.
        inducer.onSystemUpdateSucceed(getContext(), packageType, updateMethod);
        if (InstallUtils.isVirtualAbEnabled()) {
            PrefsUtils.putBoolean(getContext(), "is_system_updater_succeed", true);
            AbUpdateManager.getInstance(getContext()).undoUpdate(20, packageType);
            InstallUtils.clearLastPkPatchOrFull(getContext());
        }
        return super.onSystemUpdateSucceed(packageType, updateMethod);
    }

    @Override
    public boolean onInStallPackageStart(String packageType,
                                         String fotaVersion,
                                         String vgcVersion,
                                         BaseFrameUtils.InstallStrategy installStrategy) {
        // Starting an install clears the pending countdown flag, the dialog timer and the
        // reboot-induce counts, and stores the strategy name. installStrategy must be non-null
        // because toString is called on it.
        PopDialogUtils.clearNeedPopCountDownDialogFlag(getContext());
        InstallUtils.setInstallStrategy(getContext(), installStrategy.toString());
        CommonUtils.cancelAndStopDialogTimer(getContext());
        InduceUtils.clearRebootInduceTimes(getContext());
        UpdateDownloadNotification.cancelDownloadNotification(getContext());
        return super.onInStallPackageStart(packageType, fotaVersion, vgcVersion, installStrategy);
    }

    @Override
    public boolean onInstallPackageFailed(String packageType,
                                          String fotaVersion,
                                          String vgcVersion,
                                          int errorCode,
                                          BaseFrameUtils.InstallStrategy installStrategy) {
        // The AB update is reset for every package type. For OTA_FOTA, the OTA record, the VGC
        // download record and both download directories are also removed before the AB install is
        // resumed.
        AbUpdateManager.getInstance(getContext()).resetUpdate();
        if (BaseFrameUtils.PackageType.OTA_FOTA.toString().equals(packageType)) {
            DownloadInfoManager.getInstance(getContext()).deleteOtaRecord();
            DownloadInfoManager.getInstance(getContext()).resetDownloadDirectory("ota_pacakge");
            DownloadInfoManager.getInstance(getContext()).deleteDownloadRecord("vgc_package");
            DownloadInfoManager.getInstance(getContext()).resetDownloadDirectory("vgc_package");
            AbUpdateManager.getInstance(getContext()).resumeInstall(true, true, true);
        }
        // The strategy is passed to the inducer as a string, so installStrategy must be non-null
        // here too.
        inducer.onInstallPackageFailed(getContext(), packageType, fotaVersion, vgcVersion, errorCode, installStrategy.toString());
        InstallUtils.clearLastPkPatchOrFull(getContext());
        return super.onInstallPackageFailed(packageType, fotaVersion, vgcVersion, errorCode, installStrategy);
    }

    @Override
    public boolean onSystemUpdateFailed(String packageType,
                                        String fotaVersion,
                                        String vgcVersion,
                                        String errorMsg,
                                        BaseFrameUtils.UpdateMethod updateMethod) {
        // On virtual AB devices, TextUtils.equals accepts a null packageType, which then takes the
        // resetUpdate branch. Only OTA_FOTA undoes the update, with code 21.
        inducer.onSystemUpdateFailed(getContext(), packageType, fotaVersion, vgcVersion, errorMsg, updateMethod);
        if (InstallUtils.isVirtualAbEnabled()) {
            if (TextUtils.equals(packageType, BaseFrameUtils.PackageType.OTA_FOTA.toString())) {
                AbUpdateManager.getInstance(getContext()).undoUpdate(21, packageType);
            } else {
                AbUpdateManager.getInstance(getContext()).resetUpdate();
            }
            InstallUtils.clearLastPkPatchOrFull(getContext());
        }
        return super.onSystemUpdateFailed(packageType, fotaVersion, vgcVersion, errorMsg, updateMethod);
    }

    @Override
    public boolean onSystemUpdateStart(String packageType,
                                       String fotaVersion,
                                       String vgcVersion,
                                       BaseFrameUtils.UpdateMethod updateMethod) {
        // A system update starting clears both kinds of induce records, the countdown flag, the AB
        // success time and the patch-or-full record, and stores the update method, which must be
        // non-null.
        InduceUtils.clearInstallInduceRecords(getContext());
        PopDialogUtils.clearNeedPopCountDownDialogFlag(getContext());
        InduceUtils.clearDownloadInduceRecords(getContext());
        InstallUtils.clearAbInstallSucceedTime(getContext());
        InstallUtils.setUpdateMethod(getContext(), updateMethod.toString());
        InstallUtils.clearLastPkPatchOrFull(getContext());
        if (InstallUtils.isVirtualAbEnabled()) {
            PrefsUtils.putBoolean(getContext(), "is_system_updater_succeed", false);
        }
        return super.onSystemUpdateStart(packageType, fotaVersion, vgcVersion, updateMethod);
    }

    @Override
    public boolean onNewUpdatePackageChecked(UpdateInfo2 fotaUpdateInfo,
                                             UpdateInfo2 vgcUpdateInfo,
                                             boolean checkedFotaUpdate,
                                             boolean checkedVgcUpdate,
                                             boolean checkedFotaUpdateFirst,
                                             boolean checkedVgcUpdateFirst,
                                             final boolean doInduce,
                                             boolean fotaSuccess) {
        // The labels in this log do not all match the values printed next to them, so read the
        // values by position.
        LogUtils.d(TAG, "checkedFotaUpdate: "
                + checkedFotaUpdate + ", checkedVgcUpdate: " + checkedVgcUpdate + "， "
                + "checkedFotaUpdateFirst: " + fotaUpdateInfo + ", checkedVgcUpdateFirst: "
                + vgcUpdateInfo + "checkedFotaUpdateFirst: " + checkedFotaUpdateFirst + ", checkedVgcUpdateFirst: " + checkedVgcUpdateFirst);
        // This block runs only when either package was checked for the first time. It stamps the
        // first-check time and resets notifications, the remote dialog, the new-version dialog
        // timestamp and the download-induce records.
        if (checkedFotaUpdateFirst || checkedVgcUpdateFirst) {
            NotificationUtils.cancelNotification(getContext(), 10001);
            NotificationUtils.cancelNotification(getContext(), 2000);
            PrefsUtils.putLong(getContext(), "time_stamp_of_active_first_checked", System.currentTimeMillis());
            CommonUtils.stopPopRemoteDialog(getContext());
            PrefsUtils.removePrefs(getContext(), "timestamp_of_pop_new_version_dialog");
            InduceUtils.clearDownloadInduceRecords(getContext());
            if (InstallUtils.isVirtualAbEnabled()) {
                // On virtual AB devices, the FOTA package type is stored as the last patch-or-full
                // value, or "" when there is no FOTA info.
                InstallUtils.setLastPkPatchOrFull(getContext(), fotaUpdateInfo != null ? fotaUpdateInfo.getType() : "");
            }
        }
        // 60S后再触发
        HeavyWorker.postHeavyDelayed(new Runnable() {
            @Override
            public void run() {
                // These locals shadow the method parameters. The delayed task reloads both
                // packages instead of using the callback's arguments.
                UpdateInfo fotaUpdateInfo = null;
                VgcUpdateInfo vgcUpdateInfo = null;

                DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
                // A package with an active download is read from DownloadInfoManager. Otherwise it
                // is read from preferences through PrefsUtils with true.
                if (downloadInfoManager.isDownloadActive("ota_pacakge")) {
                    fotaUpdateInfo = downloadInfoManager.getAvailableUpdate();
                } else {
                    fotaUpdateInfo = PrefsUtils.getUpdateInfo(getContext(), true);
                }
                if (downloadInfoManager.isDownloadActive("vgc_package")) {
                    vgcUpdateInfo = downloadInfoManager.getAvailableVgcUpdate();
                } else {
                    vgcUpdateInfo = PrefsUtils.getVgcUpdateInfo(getContext(), true);
                }
                // The inducer is called only when doInduce is set, at least one reloaded package
                // is an active package, and inducer is non-null. It also receives whether every
                // download has finished.
                if (doInduce && ((fotaUpdateInfo != null && fotaUpdateInfo.isActivePackage())
                        || (vgcUpdateInfo != null && vgcUpdateInfo.isActivePackage())) && inducer != null) {
                    inducer.onNewActivePackageChecked(getContext(), fotaUpdateInfo, vgcUpdateInfo, downloadInfoManager.isAllDownloadsFinished());
                }
            } }, 60 * 1000);
        return super.onNewUpdatePackageChecked(fotaUpdateInfo, vgcUpdateInfo, checkedFotaUpdate,
                checkedVgcUpdate, checkedFotaUpdateFirst, checkedVgcUpdateFirst, doInduce, fotaSuccess);
    }

    @Override
    public boolean onNoActivePackageExists(
            boolean keepLatestHashFota,
            boolean deleteFota,
            boolean deleteVgc,
            int downloadStatusFota,
            boolean verifyResultFota,
            int downloadStatusVgc,
            boolean verifyResultVgc) {
        // These three removals happen on every call, whatever the flags.
        PrefsUtils.removePrefs(getContext(), "auto_download_version_enhanced_download");
        PrefsUtils.removePrefs(getContext(), "timestamp_of_pop_new_version_dialog");
        InduceUtils.clearDownloadInduceRecords(getContext());
        // The stronger cleanup runs when both packages are deleted, or when either download is
        // finished and verified. For example, deleteFota true with deleteVgc false and no
        // finished, verified download stops after the three removals above.
        if ((deleteFota && deleteVgc)
                || (DownloadUtils.isDownloadFinished(downloadStatusFota) && verifyResultFota)
                || DownloadUtils.isDownloadFinished(downloadStatusVgc) && verifyResultVgc) {
            NotificationUtils.cancelNotification(getContext(), 10001);
            PrefsUtils.removePrefs(getContext(), "need_send_noti_later");
            InduceUtils.clearInstallInduceRecords(getContext());
            CommonUtils.stopPopRemoteDialog(getContext());
            CommonUtils.cancelAnyDialog(getContext());
        }

        return super.onNoActivePackageExists(keepLatestHashFota, deleteFota, deleteVgc, downloadStatusFota,
                verifyResultFota, downloadStatusVgc, verifyResultVgc);
    }

    @Override
    public boolean onNoPassivePackageExists(
            boolean deleteFota,
            boolean deleteVgc,
            int downloadStatusFota,
            boolean verifyResultFota,
            int downloadStatusVgc,
            boolean verifyResultVgc) {
        // This uses the same three-way condition as onNoActivePackageExists, but here it only
        // clears the install-induce records.
        if (DownloadUtils.isDownloadFinished(downloadStatusFota) && verifyResultFota
                || DownloadUtils.isDownloadFinished(downloadStatusVgc) && verifyResultVgc
                || (deleteFota && deleteVgc)) {
            InduceUtils.clearInstallInduceRecords(getContext());
        }

        return super.onNoPassivePackageExists(deleteFota, deleteVgc, downloadStatusFota,
                verifyResultFota, downloadStatusVgc, verifyResultVgc);
    }

    @Override
    public boolean onPackageDeleteWhenNewChecked(boolean deleteFota,
                                                 boolean deleteVgc,
                                                 boolean keepLatestHashFota,
                                                 boolean keepLatestHashVgc,
                                                 int downloadStatusFota,
                                                 boolean verifyResultFota,
                                                 int downloadStatusVgc,
                                                 boolean verifyResultVgc) {
        // The two checks are independent. Deleting either package drops notification 10001 and the
        // pending later notification. A finished, verified package clears the install-induce
        // records.
        if (deleteFota || deleteVgc) {
            NotificationUtils.cancelNotification(getContext(), 10001);
            PrefsUtils.removePrefs(getContext(), "need_send_noti_later");
        }
        if (DownloadUtils.isDownloadFinished(downloadStatusFota) && verifyResultFota
                || (DownloadUtils.isDownloadFinished(downloadStatusVgc) && verifyResultVgc)) {
            InduceUtils.clearInstallInduceRecords(getContext());
        }
        return super.onPackageDeleteWhenNewChecked(deleteFota, deleteVgc, keepLatestHashFota, keepLatestHashVgc,
                downloadStatusFota, verifyResultFota, downloadStatusVgc, verifyResultVgc);
    }

    @Override
    public boolean onPreferenceChanged(String key, boolean newValue) {
        // Turning intelligent installation either on or off clears the install-induce records and
        // cancels open dialogs. newValue is only logged.
        if (ConstantsUtils.PreferenceItem.INTELLIGENT_INSTALLATION.toString().equals(key)) {
            LogUtils.d(TAG, "Intelligent installation preference change,status : " + (newValue ? "OPENED" : "CLOSED"));
            InduceUtils.clearInstallInduceRecords(getContext(), false);
            CommonUtils.cancelAnyDialog(getContext());
        }
        return super.onPreferenceChanged(key, newValue);
    }

    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onCheckEvent(CheckEvent event) {
        int eventId = event.getEventId();
        LogUtils.i(TAG, "Get check event : " + eventId);
        // Only background manual-verify check events reach the inducer. All other check events are
        // just logged.
        if (eventId == CheckEvent.CHECK_NEW_INFO_BY_MANUAL_DOWNLOAD_VERIFY) {
            if (event.isBackGround()) {
                LogUtils.i(TAG, "checked newer version after background preparedownloadcheck");
                inducer.onNewPackageCheckedByManualVerify(getContext(), event.getFotaUpdateInfo(), event.getVgcUpdateInfo());
            }
        }
    }

    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onInstallEvent(InstallEvent event) {
        int eventId = event.getEventId();
        switch (eventId) {
            // An AB space failure clears the smart-install prefs, the countdown flag and the
            // remote dialog, then passes the required AB space to the inducer.
            case InstallEvent.AB_SPACE_VERIFY_FAILED:
                SmartInstallUtils.clearSmartInstallPrefs(getContext(), false);
                PopDialogUtils.clearNeedPopCountDownDialogFlag(getContext());
                CommonUtils.stopPopRemoteDialog(getContext());
                inducer.onAbInstallSpaceVerifyFailed(getContext(), event.getPackageType(), event.getFotaVersion(), event.getInstallStrategy(), event.getAbSpaceRequired());
                break;
            case InstallEvent.CHECK_FAILED:
                PopDialogUtils.clearNeedPopCountDownDialogFlag(getContext());
                Toast.makeText(getContext(), R.string.verify_error, Toast.LENGTH_SHORT).show();
                break;
            case InstallEvent.AB_CHECK_FAILED:
                PopDialogUtils.clearNeedPopCountDownDialogFlag(getContext());
                // When the event has neither a FOTA nor a VGC version, only a generic toast
                // appears. Otherwise the inducer treats the event as an install failure with its
                // code.
                if (TextUtils.isEmpty(event.getFotaVersion()) && TextUtils.isEmpty(event.getVgcVersion())) {
                    Toast.makeText(getContext(), R.string.update_fail_hint_tips, Toast.LENGTH_SHORT).show();
                } else {
                    inducer.onInstallPackageFailed(getContext(), event.getPackageType(), event.getFotaVersion(), event.getVgcVersion(), event.getCode(), event.getInstallStrategy());
                }
                break;
            case InstallEvent.AB_INTALL_PROGRESS:
                // For OTA_FOTA progress events, the pre-install state is cleared unless the status
                // is 2 with zero progress. For example, status 2 with progress 0 leaves it alone,
                // while status 2 with progress 5 clears it.
                if (BaseFrameUtils.PackageType.OTA_FOTA.toString().equals(event.getPackageType())
                        && (event.getInstallStatus() != 2 || event.getInstallProgress() > 0)) {
                    UpdateStatusManager.getInstance(getContext()).setOnInstallorPreInstall(false);
                }
                break;
            default:
                break;
        }
    }

    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onClickEvent(ClickEvent event) {
        if (event == null) {
            return;
        }
        switch (event.getEventId()) {
            // Choosing to install or reboot at night drops the pending countdown flag and closes
            // open dialogs.
            case ClickEvent.TO_INSTALL_AT_NIGHT:
            case ClickEvent.TO_REBOOT_AT_NIGHT:
                PopDialogUtils.clearNeedPopCountDownDialogFlag(getContext());
                CommonUtils.cancelAnyDialog(getContext());
                break;
            default:
                break;
        }
    }

    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onDialogEvent(DialogEvent event) {
        if (event == null) {
            return;
        }
        int eventId = event.getEventId();
        ConstantsUtils.DialogType dialogType = event.getDialogType();
        LogUtils.i(TAG, "onDialogEvent:" + eventId + ", dialogType" + dialogType);
        switch (eventId) {
            // Only the countdown dialog for manual downloads counts here. Its show and dismiss
            // events keep the PopDialogManager flag current, which onDownloadSucceed checks before
            // it pops another countdown dialog.
            case DialogEvent.DIALOG_ON_SHOW:
                if (ConstantsUtils.DialogType.COUNTDOWN_INSTALL_MANUAL_DOWNLOAD == dialogType) {
                    PopDialogManager.getInstance().setCountDownDialogShowing(true);
                    UpdateDownloadNotification.cancelDownloadNotification(getContext());
                }
                break;
            case DialogEvent.DIALOG_ON_DIMISS:
                if (ConstantsUtils.DialogType.COUNTDOWN_INSTALL_MANUAL_DOWNLOAD == dialogType) {
                    PopDialogManager.getInstance().setCountDownDialogShowing(false);
                }
                break;
            case DialogEvent.DIALOG_CLICK_INSTALL_NOW:
                if (ConstantsUtils.DialogType.COUNTDOWN_INSTALL_MANUAL_DOWNLOAD == dialogType) {
                    // Install-now and count-over both start the install, each with its own
                    // strategy string, so the two ways of starting stay distinguishable.
                    CommonUtils.startInstall(getContext(), BaseFrameUtils.InstallStrategy.INSTALL_NOW_DIALOG.toString());
                }
                break;
            case DialogEvent.DIALOG_CLICK_COUNT_OVER:
                if (ConstantsUtils.DialogType.COUNTDOWN_INSTALL_MANUAL_DOWNLOAD == dialogType) {
                    CommonUtils.startInstall(getContext(), BaseFrameUtils.InstallStrategy.INSTALL_NOW_COUNT.toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * The intent carries the dialog type, and start_from_new_version_dialog is true only for type
     * 1006. FLAG_ACTIVITY_NEW_TASK lets the start succeed from a non-Activity context.
     */
    private void launchUpdateActivityFromDialog(int dialogType) {
        Intent mainAactivity = new Intent(getContext(), UpdateActivity.class);
        mainAactivity.putExtra("dialog_type", dialogType);
        mainAactivity.putExtra("start_from_new_version_dialog", dialogType == 1006);
        mainAactivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JumpUtils.startActivitySafety(getContext(), mainAactivity);
        LogUtils.d(TAG, "Start UpdateActivity");
    }

    private void launchUpdateActivity(Context context, String action, String trigger) {
        Intent mainAactivity = new Intent(context, UpdateActivity.class);
        // Only the "bbk.start.UpdateActivity" action marks the launch as coming from a
        // notification and forwards a non-empty trigger. Any other action starts UpdateActivity
        // with no extras.
        switch (action) {
            case "bbk.start.UpdateActivity":
                mainAactivity.putExtra("start_from_notification", true);
                if (!TextUtils.isEmpty(trigger)) {
                    mainAactivity.putExtra("start_update_activity_trigger", trigger);
                }
                break;
            default:
                break;
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in comes from getContext()
        // in the broadcast handler, not from an Activity.
        mainAactivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JumpUtils.startActivitySafety(context, mainAactivity);
        LogUtils.d(TAG, "Start UpdateActivity");
    }
}
