/*
 * Reacts to update-check, download and install events, and to two broadcast actions from a dialog
 * and a notification, to start, resume, pause or clear FOTA and VGC package downloads. Broadcasts
 * and RxBus events set the shared download type and pass through network, storage and
 * force-download checks before any download is queued. The check and package-state callbacks pause
 * whichever package keeps running when a new one is found, and delete download records that have
 * no stored update info. Preferences hold the retry count, download mode and type, the
 * manual-pause version, the finish time and the time the auto-download dialog was last shown.
 */
package com.evmerel.updater.strategy;

import android.content.Intent;

import com.evmerel.updater.R;
import com.evmerel.updater.a.c;
import com.evmerel.updater.b.e;
import com.evmerel.updater.bean.PackageDownloadBean;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.remote.download.DownloadInfo;
import com.evmerel.updater.remote.download.UpdateDownloadNotification;
import com.evmerel.updater.rx.RxBus;
import com.evmerel.updater.rx.event.CheckEvent;
import com.evmerel.updater.rx.event.ClickEvent;
import com.evmerel.updater.rx.event.DownloadEvent;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.service.DownloadInfoManager;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.DownloadUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.NotificationUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updaterassistant.a.a;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The methods marked with Override are callbacks that first run the superclass version and then
 * add their own download handling. The three private RxBus subscribers receive events only after
 * setup has registered this object.
 */
public class DownloadStrategy extends c {
    private static final String TAG = "Updater/strategy/DownloadStrategy";
    /**
     * This is static, so every instance shares the last chosen download type. Each setup call
     * resets it to NOTI_BACKGROUND_DOWNLOAD. It is later written into download beans and resume
     * calls, and read by checkIfNeedShowDownloadNotification.
     */
    private static ConstantsUtils.DownloadType mDownloadType;

    @Override
    public void setup() {
        // The superclass setup runs first, and only then is this object registered on RxBus, so no
        // subscriber can fire before that setup is done.
        super.setup();
        RxBus.getInstance().register(this);
        mDownloadType = ConstantsUtils.DownloadType.NOTI_BACKGROUND_DOWNLOAD;
        // These two actions are the only ones onStaticBroadCastReceive matches. Any other action
        // leaves its index at -1 and does nothing.
        registerStaticBroadcast("com.evmerel.updater.action.notification.DOWNLOAD");
        registerStaticBroadcast("com.evmerel.updater.dialog.action");
    }

    @Override
    public void onStaticBroadCastReceive(String action, Intent intent) {
        super.onStaticBroadCastReceive(action, intent);
        if (intent != null) {
            // The hash only narrows the choice. The equals call that follows decides, so a string
            // with a colliding hash still gets index -1.
            int actionIndex = -1;
            int hashCode = action.hashCode();
            if (hashCode != -2129456761) {
                if (hashCode == 1848849704 && action.equals("com.evmerel.updater.action.notification.DOWNLOAD")) {
                    actionIndex = 1;
                }
            } else if (action.equals("com.evmerel.updater.dialog.action")) {
                actionIndex = 0;
            }
            // Index 0 is the dialog action, which reads the "method" extra. Index 1 is the
            // notification action, which reads "download_type".
            if (actionIndex == 0) {
                String downloadType = intent.getStringExtra("method");
                LogUtils.d(TAG, "downloadType: " + downloadType);
                if ("download_and_install".equals(downloadType)) {
                    onDownloadTrigger(ConstantsUtils.DownloadType.DIALOG_DOWNLOAD_AND_INSTALL);
                } else if ("just_download".equals(downloadType)) {
                    onDownloadTrigger(ConstantsUtils.DownloadType.DIALOG_BACKGROUND_DOWNLOAD);
                } else if ("RemindLater".equals(downloadType) && 1006 == intent.getIntExtra("dialog_type", 0) && !CommonUtils.isNetworkWifi(getContext())) {
                    checkIfNeedPopAutoDownloadSwitchInduce();
                }
            } else if (actionIndex == 1) {
                String downloadType = intent.getStringExtra("download_type");
                LogUtils.d(TAG, "downloadType: " + downloadType);
                // Notification 10001 is cancelled and the panels collapsed before any branch runs,
                // so even an unknown download_type removes the notification.
                NotificationUtils.cancelNotification(getContext(), 10001);
                CommonUtils.collapsePanels(getContext());
                if ("download_and_install".equals(downloadType)) {
                    onDownloadTrigger(ConstantsUtils.DownloadType.NOTI_DOWNLOAD_AND_INSTALL);
                } else if ("just_download".equals(downloadType)) {
                    onDownloadTrigger(ConstantsUtils.DownloadType.NOTI_BACKGROUND_DOWNLOAD);
                } else if ("resume_download".equals(downloadType)) {
                    // NOTI_RESUME_DOWNLOAD is assigned directly because onDownloadTrigger's switch
                    // ignores that type. The resume path therefore never calls isReadyForDownload.
                    mDownloadType = ConstantsUtils.DownloadType.NOTI_RESUME_DOWNLOAD;
                    networkNoticeBeforeResumeDownload();
                }
            }
        }
    }

    @Override
    public void onNoActivePackageExists(boolean isFotaInitedByConfigFile, boolean isVgcInitedByConfigFile, boolean isFotaFirmwareUpgradeSucc, int vgcInstallResult, boolean isFotaFirmwareUpgradeFail, int fotaInstallResult, boolean isVgcFirmwareUpgradeFail) {
        super.onNoActivePackageExists(isFotaInitedByConfigFile, isVgcInitedByConfigFile, isFotaFirmwareUpgradeSucc, vgcInstallResult, isFotaFirmwareUpgradeFail, fotaInstallResult, isVgcFirmwareUpgradeFail);
        // Passing true lets checkDownloadingPackage post DownloadEvent(8) if it deletes a stale
        // package.
        checkDownloadingPackage(true);
        // On a failed firmware upgrade the finish time is dropped and DownloadEvent(8) is posted,
        // even if checkDownloadingPackage already posted the same event just above.
        if (isFotaFirmwareUpgradeFail || isVgcFirmwareUpgradeFail) {
            PrefsUtils.removePrefs(getContext(), "download_finished_time");
            RxBus.getInstance().post(new DownloadEvent(8));
        }
    }

    @Override
    public void onNoPassivePackageExists(boolean isFotaInitedByConfigFile, boolean isVgcInitedByConfigFile, int vgcInstallResult, boolean isFotaFirmwareUpgradeFail, int fotaInstallResult, boolean isVgcFirmwareUpgradeFail) {
        super.onNoPassivePackageExists(isFotaInitedByConfigFile, isVgcInitedByConfigFile, vgcInstallResult, isFotaFirmwareUpgradeFail, fotaInstallResult, isVgcFirmwareUpgradeFail);
        // Unlike the active case, this clears only the finish time. It posts no event and does not
        // check the downloaded packages.
        if (isFotaFirmwareUpgradeFail || isVgcFirmwareUpgradeFail) {
            PrefsUtils.removePrefs(getContext(), "download_finished_time");
        }
    }

    @Override
    public void onPackageDeleteWhenNewChecked(boolean isFotaInitedByConfigFile, boolean isVgcInitedByConfigFile, boolean isFota, boolean isVgc, int vgcInstallResult, boolean isFotaFirmwareUpgradeFail, int fotaInstallResult, boolean isVgcFirmwareUpgradeFail) {
        super.onPackageDeleteWhenNewChecked(isFotaInitedByConfigFile, isVgcInitedByConfigFile, isFota, isVgc, vgcInstallResult, isFotaFirmwareUpgradeFail, fotaInstallResult, isVgcFirmwareUpgradeFail);
        if (isFotaFirmwareUpgradeFail || isVgcFirmwareUpgradeFail) {
            PrefsUtils.removePrefs(getContext(), "download_finished_time");
            // The event is posted only when one of the failed upgrades was started from a config
            // file. A failure without that flag just drops the finish time.
            if (isFotaInitedByConfigFile || isVgcInitedByConfigFile) {
                RxBus.getInstance().post(new DownloadEvent(8));
            }
        }
    }

    @Override
    public void onNewUpdatePackageChecked(UpdateInfo fotaUpdateInfo, VgcUpdateInfo vgcUpdateInfo, boolean isFota, boolean isVgc, boolean isNotifyCheckPackageDeleteWhenNewChecked, boolean isToastAlreadyNewestInRxBus, boolean isNewFotaCheck) {
        super.onNewUpdatePackageChecked(fotaUpdateInfo, vgcUpdateInfo, isFota, isVgc, isNotifyCheckPackageDeleteWhenNewChecked, isToastAlreadyNewestInRxBus, isNewFotaCheck);
        // The FOTA and VGC infos and statuses are read once before any pause, so every branch
        // below decides on the same snapshot.
        DownloadInfoManager instance = DownloadInfoManager.getInstance(getContext());
        UpdateInfo currentFotaDl = instance.getDownloadUpdateInfo();
        VgcUpdateInfo currentVgcDl = instance.getVgcDownloadUpdateInfo();
        int fotaDlStatus = instance.getFotaDownloadStatus();
        int vgcDlStatus = instance.getVgcDownloadStatus();
        // When both packages are newly found, the pausing is left to
        // pauseDownloadIfInDownloadRunning. With only one side new, the other side's running
        // download is paused only if its current package is not marked active.
        if (isFota && isVgc) {
            pauseDownloadIfInDownloadRunning(fotaUpdateInfo, vgcUpdateInfo, currentFotaDl, currentVgcDl, fotaDlStatus, vgcDlStatus);
        } else if (isFota && fotaUpdateInfo != null) {
            if (!instance.isDownloadStarted(fotaDlStatus) && currentVgcDl != null && instance.isDownloadStarted(vgcDlStatus) && !currentVgcDl.isActivePackage()) {
                DownloadInfoManager.getInstance(getContext()).pauseUpdateDownload("vgc_package", true);
                UpdateDownloadNotification.cancelDownloadNotification(getContext());
            }
        } else if (isVgc && vgcUpdateInfo != null && !instance.isDownloadStarted(vgcDlStatus) && currentFotaDl != null && instance.isDownloadStarted(fotaDlStatus) && !currentFotaDl.isActivePackage()) {
            // "ota_pacakge" is the exact FOTA task key used throughout this class, and it must
            // match character for character.
            DownloadInfoManager.getInstance(getContext()).pauseUpdateDownload("ota_pacakge", true);
            UpdateDownloadNotification.cancelDownloadNotification(getContext());
        }
        // The flag is true when every non-null new info is an active package, or when both are
        // null. For example, a new non-active FOTA info gives false, so a stale-package delete
        // then posts no DownloadEvent(8).
        checkDownloadingPackage(((fotaUpdateInfo == null || fotaUpdateInfo.isActivePackage()) && (vgcUpdateInfo == null || vgcUpdateInfo.isActivePackage())) ? true : false);
    }

    /**
     * This does nothing unless both new infos are non-null. It pauses the one task that has
     * started while the other has not. If both or neither have started, nothing is paused.
     */
    private void pauseDownloadIfInDownloadRunning(UpdateInfo newFotaUpdateInfo, VgcUpdateInfo newVgcUpdateInfo, UpdateInfo currentFotaUpdateInfo, VgcUpdateInfo currentVgcUpdateInfo, int fotaDownloadStatus, int vgcDownloadStatus) {
        if (newFotaUpdateInfo != null && newVgcUpdateInfo != null) {
            if (!DownloadUtils.isDownloadStarted(fotaDownloadStatus) && DownloadUtils.isDownloadStarted(vgcDownloadStatus) && currentVgcUpdateInfo != null) {
                LogUtils.d(TAG, "pause and hang vgc download");
                DownloadInfoManager.getInstance(getContext()).pauseUpdateDownload("vgc_package", true);
            } else if (!DownloadUtils.isDownloadStarted(vgcDownloadStatus) && DownloadUtils.isDownloadStarted(fotaDownloadStatus) && currentFotaUpdateInfo != null) {
                LogUtils.d(TAG, "pause and hang fota DOWNLOAD");
                DownloadInfoManager.getInstance(getContext()).pauseUpdateDownload("ota_pacakge", true);
            }
        }
    }

    @Override
    public void onInstallPackageSucceed(boolean isJustRepair) {
        super.onInstallPackageSucceed(isJustRepair);
        // Success and failure of the install both lead to the same folder cleanup.
        checkIfNeedToDeletePackageAfterUpdate();
    }

    @Override
    public void onInstallPackageFailed(String packageName, int retryTime, boolean isJustRepair) {
        super.onInstallPackageFailed(packageName, retryTime, isJustRepair);
        checkIfNeedToDeletePackageAfterUpdate();
    }

    /**
     * Only the four dialog and notification start types are accepted. Any other type,
     * NOTI_RESUME_DOWNLOAD included, leaves mDownloadType unchanged and does nothing.
     */
    public void onDownloadTrigger(ConstantsUtils.DownloadType type) {
        switch (type) {
            case DIALOG_BACKGROUND_DOWNLOAD:
            case DIALOG_DOWNLOAD_AND_INSTALL:
            case NOTI_BACKGROUND_DOWNLOAD:
            case NOTI_DOWNLOAD_AND_INSTALL:
                // The type is stored before isReadyForDownload runs because that method and
                // checkIfNeedShowDownloadNotification read mDownloadType.
                mDownloadType = type;
                ConstantsUtils.NetWorkType networkType = CommonUtils.getNetworkConnectType(getContext());
                // The boolean result is ignored. The Wi-Fi prompt check below runs whether or not
                // a download was readied.
                isReadyForDownload(networkType);
                if (ConstantsUtils.NetWorkType.WIFI == networkType) {
                    checkIfNeedPopAutoDownloadSwitchInduce();
                }
                break;
            default:
                break;
        }
    }

    private void checkIfNeedPopAutoDownloadSwitchInduce() {
        // The prompt appears only while the auto-download switch is off. Showing it records the
        // current time, which restarts the interval.
        if (!CommonUtils.isAutoDownloadSwitchOn(getContext())) {
            long nowPopDialogTime = System.currentTimeMillis();
            // at most once every 60 days
            if (Math.abs(nowPopDialogTime - getLastPopAutoDownloadInduceDialogTime()) > 5184000000L) {
                PopDialogUtils.showOneDialog(getContext(), 104, false);
                recordLastPopAutoDownloadInduceDialogTime();
            }
        }
    }

    private void checkIfNeedToDeletePackageAfterUpdate() {
        // The cleanup runs only when secure boot or FBE is reported. The folder work runs on a
        // worker thread rather than the caller's thread.
        if (CommonUtils.isSecureBootOpen(getContext()) || CommonUtils.isFBE()) {
            SimpleScheduler.runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    // Each folder is cleared only when its task has not started, so a download
                    // that began after the install is left alone. The OTA folder is gated by the
                    // no-argument isDownloadStarted check.
                    if (!DownloadInfoManager.getInstance(DownloadStrategy.this.getContext()).isDownloadStarted()) {
                        DownloadInfoManager.getInstance(DownloadStrategy.this.getContext()).clearDownloadFolders("ota_pacakge");
                    }
                    if (!DownloadInfoManager.getInstance(DownloadStrategy.this.getContext()).isDownloadStarted("vgc_package")) {
                        DownloadInfoManager.getInstance(DownloadStrategy.this.getContext()).clearDownloadFolders("vgc_package");
                    }
                }
            });
        }
    }

    /**
     * A package counts as stale when its status is started or succeeded but no update info is
     * stored for it. isDelete only controls whether DownloadEvent(8) is posted, not whether the
     * deletion happens.
     */
    private void checkDownloadingPackage(boolean isDelete) {
        DownloadInfoManager instance = DownloadInfoManager.getInstance(getContext());
        int fotaDownloadStatus = instance.queryOTADownloadStatus();
        int vgcDlowndStatus = instance.queryVgcDownloadStatus();
        boolean isFotaDownloadStarted = instance.isDownloadStarted(fotaDownloadStatus);
        boolean isFotaDownloadSucceed = instance.isDownloadSucceed(fotaDownloadStatus);
        boolean isVgcDownloadStarted = instance.isDownloadStarted(vgcDlowndStatus);
        boolean isVgcDownloadSucceed = instance.isDownloadSucceed(vgcDlowndStatus);
        boolean isFotaInfoNull = instance.getDownloadUpdateInfo() == null;
        boolean isVgcInfoNull = instance.getVgcDownloadUpdateInfo() == null;
        boolean isNeedCheckFotaPackage = (isFotaDownloadStarted || isFotaDownloadSucceed) && isFotaInfoNull;
        boolean isNeedCheckVgcPackage = (isVgcDownloadStarted || isVgcDownloadSucceed) && isVgcInfoNull;
        boolean isDeletePackageWhenNewChecked = false;
        LogUtils.d(TAG, "fota dl status: " + fotaDownloadStatus + ",fota info is null ?: " + isFotaInfoNull + ", vgc dl status: " + vgcDlowndStatus + ", vgc info is null ? " + isVgcInfoNull);
        // Nothing is deleted while CommonUtils.isUpdating reports true, so a package in use by an
        // update survives even when stale.
        if (isNeedCheckFotaPackage && !CommonUtils.isUpdating()) {
            LogUtils.d(TAG, "ota current downloaded is not latest, delete it");
            DownloadInfoManager.getInstance(getContext()).deleteFOTADownloadOnly();
            DownloadInfoManager.getInstance(getContext()).clearDownloadFolders("ota_pacakge");
            isDeletePackageWhenNewChecked = true;
        }
        if (isNeedCheckVgcPackage && !CommonUtils.isUpdating()) {
            LogUtils.d(TAG, "vgc current downloaded is not latest, delete it");
            DownloadInfoManager.getInstance(getContext()).deleteDownloadOnly("vgc_package");
            DownloadInfoManager.getInstance(getContext()).clearDownloadFolders("vgc_package");
            isDeletePackageWhenNewChecked = true;
        }
        // The finish time is cleared whenever either package was deleted. The event also needs the
        // caller's isDelete to be true.
        if (isDeletePackageWhenNewChecked) {
            PrefsUtils.removePrefs(getContext(), "download_finished_time");
            if (isDelete) {
                RxBus.getInstance().post(new DownloadEvent(8));
            }
        }
    }

    @Override
    public void onDownloadDelete() {
        super.onDownloadDelete();
        PrefsUtils.removePrefs(getContext(), "download_finished_time");
        // Both delete and hang clear the finish time and the succeed-callback flag. Only delete
        // also cancels the download notification.
        DownloadUtils.clearDownloadSucceedCallbackFlag(getContext());
        UpdateDownloadNotification.cancelDownloadNotification(getContext());
    }

    @Override
    public void onDownloadHang(String task) {
        super.onDownloadHang(task);
        PrefsUtils.removePrefs(getContext(), "download_finished_time");
        DownloadUtils.clearDownloadSucceedCallbackFlag(getContext());
    }

    @Override
    public void onDownloadFailed(UpdateInfo fotaUpdateInfo, VgcUpdateInfo vgcUpdateInfo, String failedReason, int fotaChangeStatusCode, int vgcChangeStatusCode, String task) {
        super.onDownloadFailed(fotaUpdateInfo, vgcUpdateInfo, failedReason, fotaChangeStatusCode, vgcChangeStatusCode, task);
        LogUtils.i(TAG, "clear download !");
        // After any failure both download records are dropped, whichever task failed. The shared
        // retry counter then goes up by one.
        DownloadInfoManager.getInstance(getContext()).deleteFOTADownloadOnly();
        DownloadInfoManager.getInstance(getContext()).deleteDownloadOnly("vgc_package");
        addDownloadRetryTimes();
    }

    @Override
    public void onDownloadStart(ArrayList<PackageDownloadBean> downloadBean) {
        super.onDownloadStart(downloadBean);
        boolean isManual = false;
        String downloadType = "";
        // The OTA bean wins: finding it stops the loop. Otherwise the last non-null bean's values
        // are kept. For example, [vgc, ota] uses ota's values, [vgc] uses vgc's, and an empty list
        // stores false and "".
        Iterator<PackageDownloadBean> it = downloadBean.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            PackageDownloadBean bean = it.next();
            if (bean == null || !"ota_pacakge".equals(bean.getTask())) {
                if (bean != null) {
                    isManual = bean.isManu();
                    downloadType = bean.getDownloadType();
                }
            } else {
                isManual = bean.isManu();
                downloadType = bean.getDownloadType();
                break;
            }
        }
        PrefsUtils.putBoolean(getContext(), "is_download_in_manual_way", isManual);
        PrefsUtils.putString(getContext(), "download_type", downloadType);
        DownloadUtils.clearDownloadSucceedCallbackFlag(getContext());
        // Starting a download clears the version saved by a manual pause (click event 4), so that
        // mark lasts only until the next start or resume.
        PrefsUtils.removePrefs(getContext(), "manual_pause_version");
    }

    @Override
    public void onDownloadResume(String taskName, boolean isManual, String downloadType) {
        super.onDownloadResume(taskName, isManual, downloadType);
        // Both known tasks write the same two prefs. Any other task name writes neither, but the
        // manual-pause version is still cleared.
        if ("ota_pacakge".equals(taskName)) {
            PrefsUtils.putBoolean(getContext(), "is_download_in_manual_way", isManual);
            PrefsUtils.putString(getContext(), "download_type", downloadType);
        } else if ("vgc_package".equals(taskName)) {
            PrefsUtils.putBoolean(getContext(), "is_download_in_manual_way", isManual);
            PrefsUtils.putString(getContext(), "download_type", downloadType);
        }
        PrefsUtils.removePrefs(getContext(), "manual_pause_version");
    }

    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    private void onInstallEvent(InstallEvent event) {
        int eventId = event.getEventId();
        // The retry count in "download_retry_times" is shared with onDownloadFailed. Event 16 adds
        // one, event 32 resets it to 0, and any other event id is ignored.
        if (eventId == 16) {
            addDownloadRetryTimes();
        } else if (eventId == 32) {
            PrefsUtils.putInt(getContext(), "download_retry_times", 0);
        }
    }

    private void addDownloadRetryTimes() {
        // This is a read-then-write on the pref, so each call adds exactly one to the stored
        // value, starting from 0 when none is stored.
        PrefsUtils.putInt(getContext(), "download_retry_times", PrefsUtils.getInt(getContext(), "download_retry_times", 0) + 1);
    }

    private void networkNoticeBeforeResumeDownload() {
        ConstantsUtils.NetWorkType networkType = CommonUtils.getNetworkConnectType(getContext());
        // Bluetooth and Wi-Fi resume at once. On mobile only a dialog is shown, chosen by the
        // mobileNetworkDownloadCheck result, and no network shows dialog 102.
        switch (networkType) {
            case BLUETOOTH:
            case WIFI:
                resumeDownload();
                break;
            case MOBILE:
                int mobileNetWorkProtocol = CommonUtils.mobileNetworkDownloadCheck(getContext());
                if (mobileNetWorkProtocol == 2) {
                    PopDialogUtils.showOneDialog(getContext(), 107, true);
                } else if (mobileNetWorkProtocol == 1) {
                    PopDialogUtils.showOneDialog(getContext(), 105, true);
                } else if (mobileNetWorkProtocol == 0) {
                    PopDialogUtils.showOneDialog(getContext(), 106, true);
                } else {
                    PopDialogUtils.showOneDialog(getContext(), 101, true);
                }
                break;
            case NULL:
                PopDialogUtils.showOneDialog(getContext(), 102, true);
                break;
            default:
                LogUtils.i(TAG, "Network status can not be matched!");
                break;
        }
    }

    private void resumeDownload() {
        DownloadInfoManager instance = DownloadInfoManager.getInstance(getContext());
        UpdateInfo fotaUpdateInfo = DownloadInfoManager.getInstance(getContext()).getDownloadUpdateInfo();
        VgcUpdateInfo vgcUpdateInfo = DownloadInfoManager.getInstance(getContext()).getVgcDownloadUpdateInfo();
        // A missing info counts as 0 bytes, so that package adds nothing to the storage need.
        long totalFotaLengthLeft = fotaUpdateInfo != null ? fotaUpdateInfo.getFileLength() : 0;
        long totalVgcLenthLeft = vgcUpdateInfo != null ? vgcUpdateInfo.getFileLength() : 0;
        // The space still needed is total − progress × total ÷ 100 for each package, with progress
        // taken as a percent. For example, 1,000,000 bytes at 40% needs 600,000. Multiplying
        // before dividing keeps the whole-number division exact to the byte.
        if (!CommonUtils.checkEnoughStorage(getContext(), (totalFotaLengthLeft - ((instance.getOTADownloadProgress() * totalFotaLengthLeft) / 100)) + (totalVgcLenthLeft - ((instance.getVgcDownloadProgress() * totalVgcLenthLeft) / 100)), true)) {
            return;
        }
        if (DownloadInfoManager.getInstance(getContext()).isOTADownloadPaused()) {
            // The second argument is true off Wi-Fi. Each task is resumed only if its own record
            // reports paused.
            DownloadInfoManager.getInstance(getContext()).resumeDownload("ota_pacakge", !CommonUtils.isNetworkWifi(getContext()), true, true, mDownloadType.toString());
        }
        if (DownloadInfoManager.getInstance(getContext()).isVgcDownloadPaused()) {
            DownloadInfoManager.getInstance(getContext()).resumeDownload("vgc_package", !CommonUtils.isNetworkWifi(getContext()), true, true, mDownloadType.toString());
        }
        // Data is emitted for the OTA task even when only the VGC task was resumed.
        DownloadInfoManager.getInstance(getContext()).emitData("ota_pacakge");
    }

    private void networkNoticeBeforeDownload() {
        UpdateInfo fotaUpdateInfo = CommonUtils.getAvailableFotaInfo(getContext(), true);
        VgcUpdateInfo vgcUpdateInfo = CommonUtils.getAvailableVgcInfo(getContext(), true);
        // A download needs at least one available info and a mounted SD card. Otherwise only the
        // error toast is shown.
        if ((fotaUpdateInfo != null || vgcUpdateInfo != null) && CommonUtils.isSdcardMounted(getContext())) {
            // Storage is checked before the network. When space runs short the method stops after
            // the possible notification and shows no network dialog.
            if (!CommonUtils.checkEnoughStorage(getContext(), CommonUtils.getTotalPackageLength(fotaUpdateInfo, vgcUpdateInfo), true)) {
                checkIfNeedShowDownloadNotification(mDownloadType, fotaUpdateInfo, vgcUpdateInfo);
                return;
            }
            ConstantsUtils.NetWorkType networkType = CommonUtils.getNetworkConnectType(getContext());
            switch (networkType) {
                case BLUETOOTH:
                case WIFI:
                    startUpdateDownload(fotaUpdateInfo, vgcUpdateInfo);
                    break;
                case MOBILE:
                    LogUtils.i(TAG, "networkNoticeBeforeDownload, DIALOG_MOBILE_NETWORK");
                    int mobileNetWorkProtocol = CommonUtils.mobileNetworkDownloadCheck(getContext());
                    // A result of 3 shows dialog 108 here. 2, 1 and 0 each have their own dialog,
                    // and any other value shows 101.
                    if (mobileNetWorkProtocol == 3) {
                        PopDialogUtils.showOneDialog(getContext(), 108, true);
                    } else if (mobileNetWorkProtocol == 2) {
                        PopDialogUtils.showOneDialog(getContext(), 107, true);
                    } else if (mobileNetWorkProtocol == 1) {
                        PopDialogUtils.showOneDialog(getContext(), 105, true);
                    } else if (mobileNetWorkProtocol == 0) {
                        PopDialogUtils.showOneDialog(getContext(), 106, true);
                    } else {
                        PopDialogUtils.showOneDialog(getContext(), 101, true);
                    }
                    break;
                case NULL:
                    checkIfNeedShowDownloadNotification(mDownloadType, fotaUpdateInfo, vgcUpdateInfo);
                    PopDialogUtils.showOneDialog(getContext(), 102, true);
                    break;
                default:
                    LogUtils.i(TAG, "Network status can not be matched!");
                    break;
            }
        } else {
            CommonUtils.postToast(getContext(), R.string.background_check_error, 0);
        }
    }

    private boolean isReadyForDownload(ConstantsUtils.NetWorkType networkType) {
        DownloadInfoManager instance = DownloadInfoManager.getInstance(getContext());
        UpdateInfo fotaUpdateInfo = instance.getDownloadUpdateInfo();
        VgcUpdateInfo vgcUpdateInfo = instance.getVgcDownloadUpdateInfo();
        boolean isDownloadingFota = fotaUpdateInfo != null && instance.isDownloadStarted("ota_pacakge");
        boolean isDownloadingVgc = vgcUpdateInfo != null && instance.isDownloadStarted("vgc_package");
        // A package that is already downloading keeps its current info. Otherwise the info is
        // reloaded from prefs through PrefsUtils.
        if (!isDownloadingFota) {
            fotaUpdateInfo = PrefsUtils.getUpdateInfo(getContext(), true);
        }
        if (!isDownloadingVgc) {
            vgcUpdateInfo = PrefsUtils.getVgcUpdateInfo(getContext(), true);
        }
        boolean isNeedForceDownloadFota = fotaUpdateInfo != null && (fotaUpdateInfo.isEnhancedDownload() || a.a(fotaUpdateInfo.getAssistantBean()));
        boolean isNeedForceDownloadVgc = vgcUpdateInfo != null && vgcUpdateInfo.isUrgent();
        // When only VGC is forced (urgent), the FOTA info is dropped so that only VGC goes on,
        // unless FOTA is already downloading. The next check is the mirror case with FOTA forced
        // (enhanced, or its assistant bean passes a.a).
        if (!isDownloadingFota && isNeedForceDownloadVgc && !isNeedForceDownloadFota) {
            fotaUpdateInfo = null;
        }
        if (!isDownloadingVgc && isNeedForceDownloadFota && !isNeedForceDownloadVgc) {
            vgcUpdateInfo = null;
        }
        boolean isReadyForDownload;
        // Only a missing network blocks here. Mobile counts as ready, and its dialogs come later
        // in networkNoticeBeforeDownload.
        switch (networkType) {
            case NULL:
                checkIfNeedShowDownloadNotification(mDownloadType, fotaUpdateInfo, vgcUpdateInfo);
                PopDialogUtils.showOneDialog(getContext(), 102, true);
                isReadyForDownload = false;
                break;
            default:
                isReadyForDownload = true;
                break;
        }
        LogUtils.i(TAG, "isReadyForDownload result: " + isReadyForDownload);
        if (isReadyForDownload) {
            // The chosen pair, either of which may be null, is passed to an e instance that is
            // executed. No download is queued in this method.
            e queryPackageAsyncTask = new e(getContext(), fotaUpdateInfo, vgcUpdateInfo);
            queryPackageAsyncTask.a(true);
            queryPackageAsyncTask.execute(new Void[0]);
        }
        return isReadyForDownload;
    }

    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    private void onCheckEvent(CheckEvent event) {
        // Events are dropped while isUpdaterMainActivity reports true. Each action below also
        // needs isBackGround to be true.
        if (event == null || CommonUtils.isUpdaterMainActivity(getContext())) {
            LogUtils.i(TAG, "is updater main activity.");
            return;
        }
        int eventId = event.getEventId();
        LogUtils.i(TAG, "Get check event : " + eventId);
        // Event 8 shows the already-newest toast, 128 and 256 show the check-error toast, and 512
        // starts the network and storage checks.
        if (eventId != 8) {
            if (eventId != 128 && eventId != 256) {
                if (eventId == 512 && event.isBackGround()) {
                    networkNoticeBeforeDownload();
                }
            } else if (event.isBackGround()) {
                CommonUtils.postToast(getContext(), R.string.background_check_error, 1);
            }
        } else if (event.isBackGround()) {
            LogUtils.i(TAG, "Toast: already newest");
            CommonUtils.postToast(getContext(), R.string.already_newest_toast, 1);
        }
    }

    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    private void onClickEvent(ClickEvent event) {
        int eventId = event.getEventId();
        LogUtils.i(TAG, "Get click event : " + eventId);
        // Both available infos are read for every click, though only ids 2 and 9 use them.
        UpdateInfo availableFotaInfo = CommonUtils.getAvailableFotaInfo(getContext(), true);
        VgcUpdateInfo availableVgcInfo = CommonUtils.getAvailableVgcInfo(getContext(), true);
        if (eventId != 2) {
            if (eventId != 4) {
                if (eventId != 5) {
                    if (eventId == 9 && event.isBackGround() && (availableFotaInfo != null || availableVgcInfo != null)) {
                        checkIfNeedShowDownloadNotification(mDownloadType, availableFotaInfo, availableVgcInfo);
                    }
                } else if (event.isBackGround()) {
                    resumeDownload();
                }
            } else {
                DownloadInfo fotaDownloadInfo = DownloadInfoManager.getInstance(getContext()).getOTADownloadInfo();
                DownloadInfo vgcDownloadInfo = DownloadInfoManager.getInstance(getContext()).getVGCDownloadInfo();
                // Event 4 stores a version string built from both downloading versions, either of
                // which may be null. onDownloadStart or onDownloadResume clears it later.
                PrefsUtils.putString(getContext(), "manual_pause_version", VersionUtils.getVersionSplice(fotaDownloadInfo != null ? fotaDownloadInfo.getDownloadingVersion() : null, vgcDownloadInfo != null ? vgcDownloadInfo.getDownloadingVersion() : null));
            }
        } else if (event.isBackGround()) {
            if (availableFotaInfo != null || availableVgcInfo != null) {
                startUpdateDownload(availableFotaInfo, availableVgcInfo);
            } else {
                CommonUtils.postToast(getContext(), R.string.background_check_error, 0);
            }
        }
    }

    private void startUpdateDownload(UpdateInfo fotaUpdateInfo, VgcUpdateInfo vgcUpdateInfo) {
        // While an update is running no download starts. Without a network only the notification
        // check runs.
        if (CommonUtils.isUpdating()) {
            LogUtils.i(TAG, "isUpdating return.");
        } else if (CommonUtils.isNetworkConnect(getContext())) {
            // mDownloadType is null here only if setup has not yet run.
            if (mDownloadType == null) {
                mDownloadType = ConstantsUtils.DownloadType.NOTI_BACKGROUND_DOWNLOAD;
            }
            DownloadInfoManager instance = DownloadInfoManager.getInstance(getContext());
            int fotaDownloadStatus = instance.getFotaDownloadStatus();
            int vgcDownloadStatus = instance.getVgcDownloadStatus();
            boolean isNeedDownloadFota = false;
            // A task counts as paused when it has started but not succeeded. Such a task is
            // resumed and its data emitted instead of being queued again.
            boolean isFotaPaused = fotaUpdateInfo != null && instance.isDownloadStarted(fotaDownloadStatus) && !instance.isDownloadSucceed(fotaDownloadStatus);
            if (isFotaPaused) {
                instance.resumeDownload("ota_pacakge", !CommonUtils.isNetworkWifi(getContext()), true, true, mDownloadType.toString());
                instance.emitData("ota_pacakge");
            }
            boolean isVgcPaused = false;
            if (vgcUpdateInfo != null && instance.isDownloadStarted(vgcDownloadStatus) && !instance.isDownloadSucceed(vgcDownloadStatus)) {
                isVgcPaused = true;
            }
            if (isVgcPaused) {
                instance.resumeDownload("vgc_package", !CommonUtils.isNetworkWifi(getContext()), true, true, mDownloadType.toString());
                instance.emitData("vgc_package");
            }
            // New beans are built only when at least one of the two tasks was not resumed.
            if (!isFotaPaused || !isVgcPaused) {
                if (fotaUpdateInfo != null || vgcUpdateInfo != null) {
                    // Neither forced, or both forced, downloads both. Only VGC forced downloads
                    // just VGC. Only FOTA forced downloads just FOTA.
                    boolean isForceDownloadFota = fotaUpdateInfo != null && (fotaUpdateInfo.isEnhancedDownload() || a.a(fotaUpdateInfo.getAssistantBean()));
                    boolean isForceDownloadVgc = vgcUpdateInfo != null && vgcUpdateInfo.isUrgent();
                    if (isForceDownloadFota || !isForceDownloadVgc) {
                        isNeedDownloadFota = true;
                    }
                    boolean isNeedDownloadVgc = isForceDownloadVgc || !isForceDownloadFota;
                    boolean isAssistant = fotaUpdateInfo != null && a.a(fotaUpdateInfo.getAssistantBean());
                    ArrayList<PackageDownloadBean> beans = new ArrayList<>();
                    // A task that was resumed above or has already succeeded gets no bean, so no
                    // package is queued twice.
                    if (fotaUpdateInfo != null && isNeedDownloadFota && !isFotaPaused && !instance.isDownloadSucceed(fotaDownloadStatus)) {
                        PackageDownloadBean bean = new PackageDownloadBean();
                        bean.setBaseUpdateInfo(fotaUpdateInfo);
                        bean.setTask("ota_pacakge");
                        bean.setManu(true);
                        // The net type is 2 on Wi-Fi and 0 on any other network.
                        bean.setDownloadNetType(!CommonUtils.isNetworkWifi(getContext()) ? 0 : 2);
                        bean.setDownloadType(mDownloadType.toString());
                        beans.add(bean);
                    }
                    if (vgcUpdateInfo != null && !isVgcPaused && isNeedDownloadVgc && !instance.isDownloadSucceed(vgcDownloadStatus)) {
                        PackageDownloadBean vgcBean = new PackageDownloadBean();
                        vgcBean.setBaseUpdateInfo(vgcUpdateInfo);
                        vgcBean.setTask("vgc_package");
                        vgcBean.setManu(true);
                        vgcBean.setDownloadNetType(!CommonUtils.isNetworkWifi(getContext()) ? 0 : 2);
                        vgcBean.setDownloadType(mDownloadType.toString());
                        beans.add(vgcBean);
                    }
                    if (beans.size() > 0) {
                        // When the FOTA assistant bean passes a.a, the beans go to the a.a
                        // overload with the Wi-Fi flag instead of downloadUpdatePackages.
                        // fotaUpdateInfo is non-null on that path.
                        if (isAssistant) {
                            a.a(getContext(), fotaUpdateInfo.getAssistantBean(), beans, CommonUtils.isNetworkWifi(getContext()));
                        } else {
                            DownloadInfoManager.getInstance(getContext()).downloadUpdatePackages(beans);
                        }
                        // The event and toast follow only when at least one bean was queued.
                        RxBus.getInstance().post(new DownloadEvent(4));
                        CommonUtils.postToast(getContext(), R.string.started_download, 1);
                    }
                }
            }
        } else {
            checkIfNeedShowDownloadNotification(mDownloadType, fotaUpdateInfo, vgcUpdateInfo);
        }
    }

    private void checkIfNeedShowDownloadNotification(ConstantsUtils.DownloadType type, UpdateInfo fotaUpdateInfo, VgcUpdateInfo vgcUpdateInfo) {
        // The five listed types cover every start type and the resume type. Any other type, or
        // null, shows nothing.
        if (type == ConstantsUtils.DownloadType.DIALOG_BACKGROUND_DOWNLOAD || type == ConstantsUtils.DownloadType.DIALOG_DOWNLOAD_AND_INSTALL || type == ConstantsUtils.DownloadType.NOTI_BACKGROUND_DOWNLOAD || type == ConstantsUtils.DownloadType.NOTI_DOWNLOAD_AND_INSTALL || type == ConstantsUtils.DownloadType.NOTI_RESUME_DOWNLOAD) {
            boolean isApmReject = (fotaUpdateInfo != null && (a.a(fotaUpdateInfo.getAssistantBean()) || fotaUpdateInfo.isEnhancedDownload())) || (vgcUpdateInfo != null && vgcUpdateInfo.isEnhancedDownload());
            // The notification is skipped when any package is enhanced or assistant-driven, when
            // the battery check fails, or when both infos are null.
            if (!isApmReject && CommonUtils.isBatterySatisfied(getContext(), com.evmerel.a.b.a.a().e(), com.evmerel.a.b.a.a().e()) && (fotaUpdateInfo != null || vgcUpdateInfo != null)) {
                String version = PrefsUtils.getString(getContext(), "new_package_on_show_version", "");
                String versionSize = PrefsUtils.getString(getContext(), "new_package_on_show_version_size", "");
                // The stored version and size fill the summary as "version(size)", for example
                // "2.0(1.2GB)". Either part is empty when not stored.
                String summary = String.format(getContext().getString(R.string.new_package_checked_first_summary), version + "(" + versionSize + ")");
                if (type == ConstantsUtils.DownloadType.NOTI_RESUME_DOWNLOAD) {
                    // The resume notification shows the stored progress, default 0. Every other
                    // type passes -1.
                    NotificationUtils.showNotificationForDownload(getContext(), summary, false, true, true, PrefsUtils.getInt(getContext(), "new_package_on_show_progress", 0));
                    return;
                }
                NotificationUtils.showNotificationForDownload(getContext(), summary, false, true, false, -1);
            }
        }
    }

    public long getLastPopAutoDownloadInduceDialogTime() {
        return PrefsUtils.getLong(getContext(), "timestamp_of_last_pop_autodl_induce", 0L);
    }

    private void recordLastPopAutoDownloadInduceDialogTime() {
        // The time is written with the apply-style put, which the 60-day check reads back through
        // getLastPopAutoDownloadInduceDialogTime.
        PrefsUtils.putLongApply(getContext(), "timestamp_of_last_pop_autodl_induce", System.currentTimeMillis());
    }
}
