/*
 * Decides when update packages (the "ota_pacakge" fota task and the "vgc_package" task) are
 * downloaded automatically, and starts or resumes those downloads. Broadcasts registered in setup
 * become AutoDownloadEvent ids 1, 4, 8 and 16 on RxBus. The io-thread subscriber either calls
 * tryAutoDownload or arms a one-minute alarm whose broadcast later returns as event 8, and
 * screen-off arms a similar alarm that returns as event 16. autoDownloadJustice is the shared
 * gate; the flags isInAutoDownloadCheck and isAutoDownloadTaskPending, updated by tryAutoDownload
 * and by task b's lifecycle events, stop tryAutoDownload from starting a second task while one is
 * pending or running. Newly checked packages start downloads through startAutoDownload, and
 * network changes or network pauses resume unfinished downloads.
 */
package com.evmerel.updater.strategy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.evmerel.updater.a.c;
import com.evmerel.updater.b.b;
import com.evmerel.updater.bean.PackageDownloadBean;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.rx.RxBus;
import com.evmerel.updater.rx.event.AutoDownloadEvent;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.rx.event.DownloadEvent;
import com.evmerel.updater.rx.event.TaskLifeCycleEvent;
import com.evmerel.updater.service.DownloadInfoManager;
import com.evmerel.updater.utils.AlarmUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.DownloadUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updaterassistant.a.a;

import java.util.ArrayList;
import java.util.Calendar;

public class AutoDownloadStrategy extends c {
    private static final String TAG = "Updater/strategy/AutoDownloadStrategy";
    static final String ACTION_AUTO_DOWNLOAD = "com.vivo.updater.action.AUTO_DOWNLOAD";
    private static final String ACTION_POWER_CONNECTED = "com.vivo.updater.action.POWER_CONNECT";
    public static final String ALARM_CHARGED_TRIGGER = "com.vivo.updater.alarm.action.CHARGED_TRIGGER";
    public static final String ALARM_LOCKED_TRIGGER = "com.vivo.updater.alarm.action.LOCKED_TRIGGER";
    /**
     * One minute in milliseconds. It is used as the delay for both the charged alarm and the
     * locked alarm.
     */
    private static final long POWER_CONNECT_CHECK_DELAY = 60000;
    /**
     * Assigned in setup from getContext(). The event handlers and alarm helpers use it, so none of
     * them may run before setup.
     */
    private Context mContext;
    /**
     * True from task b's onPreExecute event until its onPostExecute event. While it is set,
     * autoDownloadJustice returns false, which blocks new attempts and new alarms.
     */
    private boolean isInAutoDownloadCheck = false;
    /**
     * True from the start of a b task in tryAutoDownload until its onPreExecute event arrives.
     */
    private boolean isAutoDownloadTaskPending = false;

    @Override
    public void setup() {
        super.setup();
        mContext = getContext();
        // Registering here is what lets the @RxBus.Subscribe methods below receive events,
        // including the AutoDownloadEvents this class posts to itself from
        // onStaticBroadCastReceive.
        RxBus.getInstance().register(this);
        registerStaticBroadcast(ACTION_AUTO_DOWNLOAD);
        registerStaticBroadcast(ACTION_POWER_CONNECTED);
        registerStaticBroadcast(ALARM_CHARGED_TRIGGER);
        registerStaticBroadcast(ALARM_LOCKED_TRIGGER);
    }

    @Override
    public void onBootComplete() {
        super.onBootComplete();
        LogUtils.i(TAG, "onBootComplete");
    }

    @Override
    public void onStaticBroadCastReceive(String action, Intent extraData) {
        super.onStaticBroadCastReceive(action, extraData);
        LogUtils.d(TAG, "Receive action : " + action);
        // Each known action is mapped to an AutoDownloadEvent id handled by
        // onAutodownloadStrategyTrigger, and unknown actions are ignored. Posting instead of
        // acting directly moves the work onto that subscriber's io thread.
        switch (action) {
            case ACTION_AUTO_DOWNLOAD:
                RxBus.getInstance().post(new AutoDownloadEvent(1));
                break;
            case ACTION_POWER_CONNECTED:
                // Power-connected is delayed three seconds before it is checked. That check only
                // arms the charged alarm, so the actual attempt comes a minute later as event 8.
                RxBus.getInstance().postDelay(new AutoDownloadEvent(4),
                        3000);
                break;
            case ALARM_CHARGED_TRIGGER:
                RxBus.getInstance().post(new AutoDownloadEvent(8));
                break;
            case ALARM_LOCKED_TRIGGER:
                RxBus.getInstance().post(new AutoDownloadEvent(16));
                break;
        }
    }


    /**
     * Synchronized on the same monitor as tryAutoDownload, so the flag changes here cannot
     * interleave with its check-then-start. Events for task types other than b are ignored.
     * Out-of-order events end the process through System.exit(0): a second onPreExecute while a
     * check is running, or doInBackground or onPostExecute without a preceding onPreExecute.
     */
    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    public synchronized void onTaskLifeCycleChanged(TaskLifeCycleEvent event) {
        if (event.getTaskType() == b.class) {
            LogUtils.i(TAG, "life: " + event.getCurrentLifeCycle());
            switch (event.getCurrentLifeCycle()) {
                case onPreExecute:
                    if (isInAutoDownloadCheck) {
                        LogUtils.e(TAG, "onPreExecute event comes,but isInAutoDownloadCheck is true");
                        System.exit(0);
                        break;
                    } else {
                        isInAutoDownloadCheck = true;
                        // From here on isInAutoDownloadCheck guards against a second task, so the
                        // pending marker set in tryAutoDownload is no longer needed.
                        isAutoDownloadTaskPending = false;
                    }
                    break;
                case doInBackground:
                    if (!isInAutoDownloadCheck) {
                        LogUtils.e(TAG, "doInBackground event comes,but isInAutoDownloadCheck is false");
                        System.exit(0);
                    }
                    break;
                case onPostExecute:
                    if (!isInAutoDownloadCheck) {
                        LogUtils.e(TAG, "onPostExecute event comes,but isInAutoDownloadCheck is false");
                        System.exit(0);
                    }
                    // Clearing the flag lets the next trigger pass autoDownloadJustice again.
                    isInAutoDownloadCheck = false;
                    break;
            }
        }
    }

    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    private void onDialogEvent(DialogEvent event) {
        // Only event id 26 with dialog type AUTO_DOWNLOAD_SWITCH_INDUCE has an effect here: it
        // writes 1 to a global auto-download setting. All other ids and dialog types are ignored.
        switch (event.getEventId()) {
            case 26:
                if (event.getDialogType() == ConstantsUtils.DialogType.AUTO_DOWNLOAD_SWITCH_INDUCE) {
                    Settings.Global.putInt(getContext().getContentResolver(),
                            "vivo_update_auto_download", 1);
                    break;
                }
                break;
        }
    }

    /**
     * Runs on the io thread, so the download-state queries in autoDownloadJustice stay off the
     * main thread. Ids 1 (auto-download action) and 8 (charged alarm) try at once. Id 4 (power
     * connected) only arms the charged alarm if the gate passes now. Id 16 (locked alarm) tries
     * only if the screen is still off when the alarm fires. A null event or an unknown id does
     * nothing.
     */
    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.io)
    public void onAutodownloadStrategyTrigger(final AutoDownloadEvent event) {
        if(event == null){
            return;
        }
        LogUtils.i(TAG, "AutoDownloadEvent eventId = " + event.getEventId());
        switch (event.getEventId()) {
            case 1:
                tryAutoDownload();
                break;
            case 4:
                if (autoDownloadJustice()) {
                    setAutoDownloadAlarmClock(mContext, ALARM_CHARGED_TRIGGER, POWER_CONNECT_CHECK_DELAY);
                }
                break;
            case 8:
                tryAutoDownload();
                break;
            case 16:
                if (CommonUtils.isScreenOff(mContext)) {
                    tryAutoDownload();
                }
                break;
        }
    }

    private synchronized void tryAutoDownload() {
        LogUtils.i(TAG, "tryAutoDownload start!");
        // Task b sets isInAutoDownloadCheck through its lifecycle events, so a started task that
        // has not yet reached onPreExecute is tracked by isAutoDownloadTaskPending.
        if (!isAutoDownloadTaskPending && autoDownloadJustice()) {
            // Set before execute so that a trigger arriving between here and onPreExecute sees the
            // pending flag and does not start a second task.
            isAutoDownloadTaskPending = true;
            new b(mContext).execute();
            LogUtils.d(TAG, "AutoDownloadTask is started.");
        }
    }

    /**
     * Returns true only in this case: no check is running, DownloadUtils reports that an
     * auto-download package has arrived, no started download is running unhung (unless a
     * re-download is needed), the chosen package is active, and DownloadUtils.autoDownloadVerify
     * accepts the available fota and vgc info.
     */
    private boolean autoDownloadJustice() {
        if (isInAutoDownloadCheck) {
            LogUtils.i(TAG, "isInAutoDownloadCheck: " + isInAutoDownloadCheck);
            return false;
        }
        boolean isAutoDownloadArrived = DownloadUtils.isAutoDownloadPackageArrived(getContext());
        if (!isAutoDownloadArrived) {
            LogUtils.i(TAG, "isInAutoDownloadCheck: " + isInAutoDownloadCheck);
            return false;
        }
        DownloadInfoManager downloadManager = DownloadInfoManager.getInstance(getContext());
        UpdateInfo downloadUpdateInfo = downloadManager.getDownloadUpdateInfo();
        VgcUpdateInfo downloadUpdateInfo1 = downloadManager.getVgcDownloadUpdateInfo();
        int fotaDownloadStatus = downloadManager.getFotaDownloadStatus();
        int vgcDownloadStatus = downloadManager.getVgcDownloadStatus();
        // A slot counts as downloading only when its download record exists and its status is a
        // started one. A status without a record does not count.
        boolean isFotaDownloading = (downloadUpdateInfo != null && downloadManager.isDownloadStarted(fotaDownloadStatus)) ? true : false;
        boolean isVgcDownloading = (downloadUpdateInfo1 != null && downloadManager.isDownloadStarted(vgcDownloadStatus)) ? true : false;
        UpdateInfo updateInfo = CommonUtils.getAvailableFotaInfo(getContext(), true);
        VgcUpdateInfo vgcUpdateInfo = CommonUtils.getAvailableVgcInfo(getContext(), true);
        boolean isActiveAssistant;
        // Picks which active flag decides. An enhanced vgc package always passes. Otherwise the
        // fota package's flag is used when fota info exists, and the vgc flag only when it does
        // not. With no vgc info, fota's flag is used, and false when fota info is also null.
        // Example: vgc present, not enhanced and active, fota present but inactive, gives false.
        if (vgcUpdateInfo != null) {
            if (vgcUpdateInfo.isEnhancedDownload()) {
                isActiveAssistant = true;
            } else {
                if (updateInfo == null) {
                    isActiveAssistant = vgcUpdateInfo.isActivePackage();
                } else {
                    isActiveAssistant = (updateInfo != null && updateInfo.isActivePackage() == true) ? true : false;
                }
            }
        } else {
            isActiveAssistant = (updateInfo != null && updateInfo.isActivePackage() == true) ? true : false;
        }
        // A re-download need in either slot lifts both of the early returns below. Example: fota
        // is downloading normally but vgc needs a re-download, so the fota check no longer returns
        // false.
        boolean isNeedToReDownload = false;
        if ((isFotaDownloading && downloadManager.isNeedToReDownload("ota_pacakge")) ||
                (isVgcDownloading && downloadManager.isNeedToReDownload("vgc_package"))) {
            isNeedToReDownload = true;
        }
        // A download that has started and is not hung blocks a new attempt, because there is
        // nothing to restart.
        if (isFotaDownloading && !downloadManager.isCurrentDownloadHang("ota_pacakge") && !isNeedToReDownload) {
            LogUtils.d(TAG, ", fota Download Started and not hang return");
            return false;
        }
        if (isVgcDownloading && !downloadManager.isCurrentDownloadHang("vgc_package") && !isNeedToReDownload) {
            LogUtils.d(TAG, ", vgc Download Started and not hang return");
            return false;
        }

        LogUtils.d(TAG, "isActive: " + isActiveAssistant + ", is Need To ReDownload:" + isNeedToReDownload);
        // Reached only when no healthy started download exists or a re-download is needed. The
        // final answer is the active flag combined with autoDownloadVerify on the freshly fetched
        // fota and vgc info.
        if (isActiveAssistant && DownloadUtils.autoDownloadVerify(mContext, updateInfo, vgcUpdateInfo)) {
            return true;
        }
        return false;
    }

    @Override
    public void onNetworkChanged(boolean isConnected, boolean isWifi) {
        super.onNetworkChanged(isConnected, isWifi);
        LogUtils.i(TAG, "isConnected: " + isConnected + ",isWifiConnect: " + isWifi);
        // Only connection gains act here; a disconnect does nothing beyond the parent call.
        if (isConnected) {
            boolean needResume = false;
            boolean isFotaNeedResume = false;
            boolean isVgcNeedResume = false;
            DownloadInfoManager downloadManager = DownloadInfoManager.getInstance(getContext());
            int fotaDownloadStatus = downloadManager.getFotaDownloadStatus();
            int vgcDownloadStatus = downloadManager.getVgcDownloadStatus();
            // A slot needs resuming when its download has started but not yet succeeded.
            if (downloadManager.isDownloadStarted(fotaDownloadStatus)
                    && !downloadManager.isDownloadSucceed(fotaDownloadStatus)) {
                isFotaNeedResume = true;
            }
            if (downloadManager.isDownloadStarted(vgcDownloadStatus)
                    && !downloadManager.isDownloadSucceed(vgcDownloadStatus)) {
                isVgcNeedResume = true;
            }
            if (isFotaNeedResume || isVgcNeedResume) {
                needResume = true;
                // If either slot is hung, neither slot is resumed from this callback.
                if (downloadManager.isCurrentDownloadHang("ota_pacakge")
                        || downloadManager.isCurrentDownloadHang("vgc_package")) {
                    needResume = false;
                }
            }
            if (needResume) {
                UpdateInfo downloadUpdateInfo = DownloadInfoManager.getInstance(getContext()).getDownloadUpdateInfo();
                VgcUpdateInfo downloadVgcUpdateInfo = DownloadInfoManager.getInstance(getContext()).getVgcDownloadUpdateInfo();
                // When the fota download record carries an assistant bean that a.a accepts,
                // resumption is handed to a.a with the Wi-Fi flag and the per-slot resume flags.
                // The vgc flag there also requires a vgc download record.
                if (downloadUpdateInfo != null
                        && a.a(downloadUpdateInfo.getAssistantBean())) {
                    a.a(getContext(), isWifi,
                            downloadUpdateInfo.getAssistantBean(), isFotaNeedResume,
                            isVgcNeedResume && downloadVgcUpdateInfo != null);
                } else {
                    // Without that bean, downloads resume only on Wi-Fi and only if the stored
                    // manual-pause version differs from the spliced fota and vgc versions. An
                    // empty stored value never counts as paused.
                    String pauseVersion = PrefsUtils.getString(getContext(), "manual_pause_version", "");
                    String fType = downloadUpdateInfo != null ? downloadUpdateInfo.getVersion() : null;
                    String vType = downloadVgcUpdateInfo != null ? downloadVgcUpdateInfo.getVersion() : null;
                    String version = VersionUtils.getVersionSplice(fType, vType);
                    boolean isPaused = false;
                    if (!TextUtils.isEmpty(pauseVersion)
                            && pauseVersion.equals(version)) {
                        isPaused = true;
                    }
                    if (isWifi && !isPaused) {
                        if (isFotaNeedResume && downloadUpdateInfo != null) {
                            DownloadInfoManager.getInstance(mContext).resumeDownload(
                                    "ota_pacakge", false);
                        }
                        if (isVgcNeedResume && downloadVgcUpdateInfo != null) {
                            DownloadInfoManager.getInstance(mContext).resumeDownload(
                                    "vgc_package", false);
                        }
                    }
                }
            }
            // The UI refresh flag is set whenever a slot was unfinished, even if nothing was
            // resumed because a slot was hung or the version was paused.
            if (isFotaNeedResume || isVgcNeedResume) {
                CommonUtils.setNeedRefreshUIAfterWiFiConnect(isWifi);
            }
        }
    }

    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    private void monitorDownloadPause(DownloadEvent event) {
        if (event.getFotaStatus() == 2) {
            Bundle otaDownloadStatusExtend = DownloadInfoManager.getInstance(getContext()).getOTADownloadStatusExtend();
            if (otaDownloadStatusExtend != null && "network".equals(otaDownloadStatusExtend.getString("pause_reason"))) {
                LogUtils.i(TAG, "Download pause and pause_reason is " + otaDownloadStatusExtend.getString("pause_reason"));
                UpdateInfo downloadUpdateInfo = DownloadInfoManager.getInstance(getContext()).getDownloadUpdateInfo();
                VgcUpdateInfo downloadVgcUpdateInfo = DownloadInfoManager.getInstance(getContext()).getVgcDownloadUpdateInfo();
                // Only the assistant-bean path is handled; without an accepted bean a network
                // pause is left for onNetworkChanged. The fota resume flag passed is the inverse
                // of the Wi-Fi state, and the vgc flag needs both a started vgc download and a vgc
                // record.
                if (downloadUpdateInfo != null
                        && a.a(downloadUpdateInfo.getAssistantBean())) {
                    a.a(getContext(),
                            CommonUtils.isNetworkWifi(getContext()),
                            downloadUpdateInfo.getAssistantBean(),
                            !CommonUtils.isNetworkWifi(getContext()),
                            DownloadInfoManager.getInstance(getContext()).isDownloadStarted("vgc_package")
                                    && downloadVgcUpdateInfo != null
                    );
                }
            }
        }
    }

    @Override
    public void onScreenOff() {
        super.onScreenOff();
        LogUtils.i(TAG, "onScreenOff");
        // Arms the locked alarm only if the gate passes now. When it fires, event 16 retries only
        // if the screen is still off.
        if (autoDownloadJustice()) {
            setAutoDownloadAlarmClock(mContext, ALARM_LOCKED_TRIGGER, POWER_CONNECT_CHECK_DELAY);
        }
    }


    @Override
    public void onUpdateStart(String installPkgFileName, String installPkgVgcFileName, ConstantsUtils.InstallStrategy updateType) {
        super.onUpdateStart(installPkgFileName, installPkgVgcFileName, updateType);
        // Removing the arrived marker when an update starts means an earlier arrival is not reused
        // afterwards.
        PrefsUtils.removePrefs(getContext(), "auto_download_version_arrived");
    }

    @Override
    public void onNoActivePackageExists(boolean fotaUpdateInfoExist, boolean vgcUpdateInfoExist, boolean fotaIsHintUpdateNeeded, int fotaStatus, boolean fotaIsActivePackage, int vgcStatus, boolean vgcIsActivePackage) {
        super.onNoActivePackageExists(fotaUpdateInfoExist, vgcUpdateInfoExist, fotaIsHintUpdateNeeded, fotaStatus, fotaIsActivePackage, vgcStatus, vgcIsActivePackage);
        // Marks that no auto-download version has arrived, since no active package exists.
        PrefsUtils.putBoolean(getContext(), "auto_download_version_arrived", false);
    }

    @Override
    public void onPackageDeleteWhenNewChecked(boolean isFotaNeedDelete, boolean isVgcNeedDelete, boolean isFotaRequested, boolean isVgcRequested, int fotaStatus, boolean isFotaActive, int vgcStatus, boolean isVgcActive) {
        super.onPackageDeleteWhenNewChecked(isFotaNeedDelete, isVgcNeedDelete, isFotaRequested, isVgcRequested, fotaStatus, isFotaActive, vgcStatus, isVgcActive);
        // The marker is reset only when at least one package is deleted; a check that deletes
        // nothing leaves it as it was.
        if (isFotaNeedDelete || isVgcNeedDelete) {
            PrefsUtils.putBoolean(getContext(), "auto_download_version_arrived", false);
        }
    }

    @Override
    public void onNewUpdatePackageChecked(UpdateInfo fotaUpdateInfo, VgcUpdateInfo vgcUpdateInfo, boolean isFotaDownloadAllowed, boolean isVgcDownloadAllowed, boolean isFotaSilentDownloadForce, boolean isVgcSilentDownloadForce, boolean isAutoDownloadEnabled) {
        super.onNewUpdatePackageChecked(fotaUpdateInfo, vgcUpdateInfo, isFotaDownloadAllowed, isVgcDownloadAllowed, isFotaSilentDownloadForce, isVgcSilentDownloadForce, isAutoDownloadEnabled);
        // Nothing happens unless auto-download is enabled and at least one package is both allowed
        // and active.
        if (!isAutoDownloadEnabled) {
            return;
        }
        if ((fotaUpdateInfo != null && isFotaDownloadAllowed && fotaUpdateInfo.isActivePackage())
                || (vgcUpdateInfo != null && isVgcDownloadAllowed && vgcUpdateInfo.isActivePackage())) {
            PrefsUtils.putBoolean(getContext(), "auto_download_version_arrived", true);
            DownloadInfoManager downloadManager = DownloadInfoManager.getInstance(getContext());
            UpdateInfo downloadUpdateInfo = downloadManager.getDownloadUpdateInfo();
            VgcUpdateInfo downloadUpdateInfo1 = downloadManager.getVgcDownloadUpdateInfo();
            int fotaDownloadStatus = downloadManager.getFotaDownloadStatus();
            int vgcDownloadStatus = downloadManager.getVgcDownloadStatus();
            // A started download keeps its own record; otherwise the newly checked info is used.
            // This way the space and verify checks measure the package that would actually be
            // downloaded or resumed.
            if (downloadUpdateInfo == null
                    || !downloadManager.isDownloadStarted(fotaDownloadStatus)) {
                downloadUpdateInfo = fotaUpdateInfo;
            }
            if (downloadUpdateInfo1 == null
                    || !downloadManager.isDownloadStarted(vgcDownloadStatus)) {
                downloadUpdateInfo1 = vgcUpdateInfo;
            }
            if (checkIfAutodownloadSatisfied(downloadUpdateInfo, downloadUpdateInfo1,
                    isFotaDownloadAllowed, isVgcDownloadAllowed, fotaDownloadStatus, vgcDownloadStatus)) {
                boolean isFotaDownloadStarted = downloadManager.isDownloadStarted(fotaDownloadStatus);
                boolean isVgcDownloadStarted = downloadManager.isDownloadStarted(vgcDownloadStatus);
                // No download is started or resumed while CommonUtils reports that an update is in
                // progress.
                if (!CommonUtils.isUpdating()) {
                    if ((!isFotaDownloadStarted && !isVgcDownloadStarted)
                            || (!downloadManager.isInsufficientSpace("vgc_package")
                            && !downloadManager.isInsufficientSpace("vgc_package"))) {
                        startAutoDownload(downloadUpdateInfo, downloadUpdateInfo1, isFotaDownloadAllowed, isVgcDownloadAllowed);
                    } else {
                        startAutoDownload(downloadUpdateInfo, downloadUpdateInfo1, isFotaDownloadAllowed, isVgcDownloadAllowed);
                    }
                }
            }
        }
    }

    /**
     * Returns false when both slots have already succeeded, when no allowed non-null package
     * exists, or when the free space is too small. Otherwise it returns the autoDownloadVerify
     * result. When both packages are allowed and present, the two lengths are summed. If only one
     * of them is allowed or non-null, that one is checked alone and must not have succeeded yet.
     */
    public boolean checkIfAutodownloadSatisfied(UpdateInfo fotaInfo, VgcUpdateInfo vgcUpdateInfo, boolean isFotaDownloadAllowed, boolean isVgcDownloadAllowed, int fotaDownloadStatus, int vgcDownloadStatus) {
        if (DownloadInfoManager.getInstance(getContext()).isDownloadSucceed(fotaDownloadStatus) && DownloadInfoManager.getInstance(getContext()).isDownloadSucceed(vgcDownloadStatus)) {
            LogUtils.d(TAG, "fota and vgc already download, return");
            return false;
        }
        long availableSize = CommonUtils.getSdcardAvailableSize();
        LogUtils.d(TAG, "available sd size " + availableSize);
        if (isFotaDownloadAllowed && fotaInfo != null
                && isVgcDownloadAllowed && vgcUpdateInfo != null) {
            // The comparison is >=, so an exact fit is rejected. Example: lengths of 800 and 300
            // against an available size of 1100 give 1100 >= 1100, so the result is false.
            if (fotaInfo.getFileLength() + vgcUpdateInfo.getFileLength() >= availableSize) {
                return false;
            }
            return DownloadUtils.autoDownloadVerify(getContext(), fotaInfo, vgcUpdateInfo);
        } else if (isFotaDownloadAllowed && fotaInfo != null) {
            if (DownloadInfoManager.getInstance(getContext()).isDownloadSucceed(fotaDownloadStatus)) {
                LogUtils.d(TAG, "fota already download , return");
                return false;
            }
            if (fotaInfo.getFileLength() >= availableSize) {
                return false;
            }
            return DownloadUtils.autoDownloadVerify(getContext(), fotaInfo, null);
        } else if (isVgcDownloadAllowed && vgcUpdateInfo != null) {
            if (DownloadInfoManager.getInstance(getContext()).isDownloadSucceed(vgcDownloadStatus)) {
                LogUtils.d(TAG, "vgc already download , return");
                return false;
            }
            if (vgcUpdateInfo.getFileLength() >= availableSize) {
                return false;
            }
            return DownloadUtils.autoDownloadVerify(getContext(), null, vgcUpdateInfo);
        } else {
            return false;
        }
    }


    private void startAutoDownload(UpdateInfo fotaInfo, VgcUpdateInfo vgcUpdateInfo, boolean isFotaDownloadAllowed, boolean isVgcDownloadAllowed) {
        // Both strings hold download URLs; each is null when its package is not allowed or is
        // absent, and with both null nothing is done.
        final String fotaVersion = (isFotaDownloadAllowed && fotaInfo != null) ? fotaInfo.getDownloadURL() : null;
        final String vgcVersion = (isVgcDownloadAllowed && vgcUpdateInfo != null) ? vgcUpdateInfo.getDownloadURL() : null;
        if (fotaVersion == null && vgcVersion == null) {
            return;
        }
        if (CommonUtils.isUpdating()) {
            return;
        }

        DownloadInfoManager downloadManager = DownloadInfoManager.getInstance(getContext());
        boolean isSameFotaInProgress = false;
        boolean isSameVgcInProgress = false;
        UpdateInfo inProgressFotaInfo = downloadManager.getDownloadUpdateInfo();
        VgcUpdateInfo inProgressVgcInfo = downloadManager.getVgcDownloadUpdateInfo();
        int fotaStatus = downloadManager.getFotaDownloadStatus();
        int vgcStatus = downloadManager.getVgcDownloadStatus();
        // "Same download" means a started record whose download URL equals the new package's URL.
        // Only then is the existing download kept and resumed instead of replaced.
        if (inProgressFotaInfo != null && downloadManager.isDownloadStarted(fotaStatus)) {
            if (fotaInfo != null && inProgressFotaInfo.getDownloadURL().equals(fotaInfo.getDownloadURL())) {
                isSameFotaInProgress = true;
            }
        }
        if (inProgressVgcInfo != null && downloadManager.isDownloadStarted(vgcStatus)) {
            if (vgcUpdateInfo != null && inProgressVgcInfo.getDownloadURL().equals(vgcUpdateInfo.getDownloadURL())) {
                isSameVgcInProgress = true;
            }
        }
        LogUtils.eventLog("AutoDownloadTask start");
        // Any other download in a slot is deleted, using the new package's file name, before a new
        // one is queued for that slot.
        if (!isSameFotaInProgress && fotaInfo != null) {
            downloadManager.deleteDownload("ota_pacakge", fotaInfo.getFileName());
        }
        if (!isSameVgcInProgress && vgcUpdateInfo != null) {
            downloadManager.deleteDownload("vgc_package", vgcUpdateInfo.getFileName());
        }

        boolean startHalfPatch = fotaInfo != null && a.a(fotaInfo.getAssistantBean());
        ArrayList<PackageDownloadBean> downloadBeans = new ArrayList<PackageDownloadBean>();
        boolean isFotaEnhancedDownload = false;
        if (fotaInfo != null && (fotaInfo.isEnhancedDownload()
                || a.a(fotaInfo.getAssistantBean()))) {
            isFotaEnhancedDownload = true;
        }
        boolean isVgcUrgent = false;
        if (vgcUpdateInfo != null && vgcUpdateInfo.isUrgent()) {
            isVgcUrgent = true;
        }
        // Priority between the slots works as follows. An urgent vgc package suppresses a new fota
        // download unless the fota package is enhanced or has an accepted assistant bean. An
        // enhanced fota package suppresses a new non-urgent vgc download. Example: urgent vgc with
        // a plain fota queues only vgc, while urgent vgc with an enhanced fota queues both.
        boolean isFotaNeedNewDownload = true;
        boolean isVgcNeedNewDownload = true;
        if (!isSameFotaInProgress
                && !isFotaEnhancedDownload && isVgcUrgent) {
            isFotaNeedNewDownload = false;
        }
        if (!isSameVgcInProgress
                && !isVgcUrgent && isFotaEnhancedDownload) {
            isVgcNeedNewDownload = false;
        }
        LogUtils.d(TAG, "isFotaNeedNewDownload: " + isFotaNeedNewDownload +
                ", isVgcNeedNewDownload:" + isVgcNeedNewDownload);
        // A new download gets a bean marked automatic and not manual. An in-progress same download
        // that has not succeeded is resumed instead, either through a.a when startHalfPatch holds
        // or through resumeDownload.
        if (fotaVersion != null && !isSameFotaInProgress
                && isFotaNeedNewDownload) {
            PackageDownloadBean downloadBean = new PackageDownloadBean();
            downloadBean.setBaseUpdateInfo(fotaInfo);
            downloadBean.setTask("ota_pacakge");
            downloadBean.setManu(false);
            downloadBean.setDownloadType(ConstantsUtils.DownloadType.AUTO_DOWNLOAD.toString());
            downloadBeans.add(downloadBean);
        } else if (fotaVersion != null && isSameFotaInProgress
                && !downloadManager.isDownloadSucceed(fotaStatus)) {
            if (startHalfPatch) {
                a.a(getContext(),
                        true,
                        fotaInfo.getAssistantBean(), isSameFotaInProgress, false);
            } else {
                downloadManager.resumeDownload(
                        "ota_pacakge", false);
            }
        }

        if (vgcVersion != null && !isSameVgcInProgress
                && isVgcNeedNewDownload) {
            PackageDownloadBean downloadBean = new PackageDownloadBean();
            downloadBean.setBaseUpdateInfo(vgcUpdateInfo);
            downloadBean.setTask("vgc_package");
            downloadBean.setManu(false);
            downloadBean.setDownloadType(ConstantsUtils.DownloadType.AUTO_DOWNLOAD.toString());
            downloadBeans.add(downloadBean);
        } else if (vgcVersion != null && isSameVgcInProgress
                && !downloadManager.isDownloadSucceed(vgcStatus)) {
            if (startHalfPatch) {
                a.a(getContext(),
                        true,
                        fotaInfo.getAssistantBean(), false, isSameVgcInProgress);
            } else {
                downloadManager.resumeDownload(
                        "vgc_package", false);
            }
        }
        // DownloadEvent 4 is posted only when at least one bean was queued, before the list goes
        // to a.a or to downloadUpdatePackages.
        if (downloadBeans.size() > 0) {
            RxBus.getInstance().post(
                    new DownloadEvent(4));
            if (startHalfPatch) {
                a.a(getContext(),
                        fotaInfo.getAssistantBean(), downloadBeans, true);
            } else {
                DownloadInfoManager.getInstance(getContext()).downloadUpdatePackages(downloadBeans);
            }

        }
        // Open dialogs are cancelled only while the screen is off.
        if (CommonUtils.isScreenOff(getContext())) {
            CommonUtils.cancelAnyDialog(getContext());
        }
    }

    private void setAutoDownloadAlarmClock(Context context, String action, long time) {
        // Both alarms are cancelled before the requested one is set at now plus time, so a new
        // request replaces whichever of the two was armed.
        AlarmUtils.cancelAlarm(context, ALARM_CHARGED_TRIGGER);
        AlarmUtils.cancelAlarm(context, ALARM_LOCKED_TRIGGER);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() + time);
        AlarmUtils.setAlarm(context, action, calendar);
    }
}
