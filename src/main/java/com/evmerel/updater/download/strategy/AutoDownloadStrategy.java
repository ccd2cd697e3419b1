/*
 * Decides when update packages are downloaded without user action. It reacts to static broadcasts,
 * bus events, network changes, screen-off and update-check callbacks from its base strategy.
 * Broadcasts become AutoDownloadEvents on the RxBus. The io subscriber then either calls
 * tryAutoDownload, which starts an AutoDownloadTask once autoDownloadJustice passes, or arms a
 * one-minute alarm whose broadcast comes back through the same path. The task's lifecycle events
 * drive the isInAutoDownloadCheck flag, and the process exits if they arrive out of order; freshly
 * checked packages go through checkIfAutodownloadSatisfied and startAutoDownload, which hand fota
 * and vgc UpdateConfig lists to DownloadInfoManager.
 */
package com.evmerel.updater.download.strategy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.download.task.AutoDownloadTask;
import com.evmerel.updater.download.util.DownloadUtils;
import com.evmerel.updater.remote.download.DownloadInfo;
import com.evmerel.updater.rx.event.AutoDownloadEvent;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.rx.event.DownloadEvent;
import com.evmerel.updater.rx.event.TaskLifeCycleEvent;
import com.evmerel.updater.utils.AlarmUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updater.worker.HeavyWorker;
import com.evmerel.updaterdsassistant.dispatch.ReportDispatcher;
import com.vivo.updaterassistant.AssistantUtils;
import com.vivo.updaterbaseframe.bean.UpdateConfig;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The class is control auto_download's strategy of download.
 */
public class AutoDownloadStrategy extends BaseStrategy {
    private static final String TAG = "Updater/strategy/AutoDownloadStrategy";
    /**
     * Assigned only in onAppFeatureSetUp, so every handler that reads it relies on that call
     * having run first.
     */
    private Context mContext;
    /**
     * True between an AutoDownloadTask's onPreExecute and onPostExecute events.
     * autoDownloadJustice refuses while it is set, so this strategy starts no second task during a
     * running check.
     */
    private boolean isInAutoDownloadCheck = false;
    /**
     * True from the start of an AutoDownloadTask in tryAutoDownload until its onPreExecute event
     * arrives.
     */
    private boolean isAutoDownloadTaskPending = false;

    @Override
    public boolean onAppFeatureSetUp() {
        mContext = getContext();
        RxBus.getInstance().register(this);
        registerStaticBroadcast("com.vivo.updater.action.AUTO_DOWNLOAD");
        registerStaticBroadcast("com.vivo.updater.action.POWER_CONNECT");
        registerStaticBroadcast("com.vivo.updater.alarm.action.CHARGED_TRIGGER");
        registerStaticBroadcast("com.vivo.updater.alarm.action.LOCKED_TRIGGER");
        return super.onAppFeatureSetUp();
    }

    @Override
    public boolean onStaticBroadCastReceive(String action, Intent intent) {
        LogUtils.d(TAG, "Receive action : " + action);
        // An unknown action keeps -1, matches no case in the second switch and posts nothing, but
        // still reaches the base class.
        int eventID = -1;
        switch (action) {
            case "com.vivo.updater.action.AUTO_DOWNLOAD" :
                eventID = 1;
                break;
            case "com.vivo.updater.action.POWER_CONNECT" :
                eventID = 4;
                break;
            case "com.vivo.updater.alarm.action.LOCKED_TRIGGER":
                eventID = 16;
                break;
            case "com.vivo.updater.alarm.action.CHARGED_TRIGGER":
                eventID = 8;
                break;
            default:
                //do nothing
                break;
        }
        switch (eventID) {
            case 1:
                // try download immediately
                RxBus.getInstance().post(new AutoDownloadEvent(AutoDownloadEvent.DEFAULT_TRIGGER));
                break;
            // Power connection does not download directly: the delayed CHARGED_TRIGGER only arms
            // an alarm, whose broadcast later returns here as case 8.
            case 4:
                // delayed by 3s
                RxBus.getInstance().postDelayed(new AutoDownloadEvent(AutoDownloadEvent.CHARGED_TRIGGER), 3000L);
                break;
            // Alarm broadcasts armed by setAutoDownloadAlarmClock arrive here and lead straight to
            // a download attempt.
            case 8:
                RxBus.getInstance().post(new AutoDownloadEvent(AutoDownloadEvent.ALARM_CHARGED_TRIGGER));
                break;
            // The locked alarm only leads to a download if the screen is still off when the event
            // is handled.
            case 16:
                RxBus.getInstance().post(new AutoDownloadEvent(AutoDownloadEvent.ALARM_LOCKED_TRIGGER));
                break;
            default:
                //do nothing
                break;
        }
        return super.onStaticBroadCastReceive(action, intent);
    }

    /**
     * Synchronized on this, like tryAutoDownload, so the pending and in-check flags change under
     * the same lock that tryAutoDownload reads them with.
     */
    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    public synchronized void onTaskLifeCycleChanged(TaskLifeCycleEvent lifeCycleEvent) {
        final Class autoDownloadTask = AutoDownloadTask.class;
        // Lifecycle events of other task types are ignored; the match is by class identity.
        if (lifeCycleEvent.getTaskType() == autoDownloadTask) {
            LogUtils.i(TAG, "life: " + lifeCycleEvent.getCurrentLifeCycle());
            switch (lifeCycleEvent.getCurrentLifeCycle()) {
                case onPreExecute:
                    // A second onPreExecute while a check is active breaks the expected pre,
                    // background, post order, and the process is ended.
                    if (isInAutoDownloadCheck) {
                        LogUtils.e(TAG, "onPreExecute event comes,but isInAutoDownloadCheck is true");
                        System.exit(0);
                    } else {
                        // This hands over the guard: tryAutoDownload tests the pending flag, and
                        // autoDownloadJustice tests the in-check flag from here on.
                        isInAutoDownloadCheck = true;
                        isAutoDownloadTaskPending = false;
                    }
                    break;
                case doInBackground:
                    // doInBackground must arrive inside the window that onPreExecute opened;
                    // otherwise the process exits.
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
                    // Clearing the flag here is what lets the next trigger start a new task.
                    isInAutoDownloadCheck = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns the auto download setting on for event 26 of the auto download switch induce dialog.
     */
    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onDialogEvent(DialogEvent dialogEvent) {
        // Both the click id and the dialog type must match before the global setting is written.
        if (dialogEvent.getEventId() == DialogEvent.DIALOG_CLICK_OPEN_AUTO_DOWNLOAD_SWITCH_INDUCE) {
            if (dialogEvent.getDialogType() == ConstantsUtils.DialogType.AUTO_DOWNLOAD_SWITCH_INDUCE) {
                Settings.Global.putInt(getContext().getContentResolver(), "vivo_update_auto_download", 1);
            }
        }
    }

    /**
     * Deals with the auto download events posted from the static broadcasts.
     * The event will decide when to start to do {@link AutoDownloadTask}
     */
    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.io)
    public void onAutodownloadStrategyTrigger(AutoDownloadEvent autoDownloadEvent) {
        // A null event is dropped before logging, which would otherwise dereference it.
        if (autoDownloadEvent == null) {
            return;
        }
        LogUtils.i(TAG, "AutoDownloadEvent eventId = " + autoDownloadEvent.getEventId());
        // Event ids not listed below fall out of the switch and do nothing.
        switch (autoDownloadEvent.getEventId()) {
            case AutoDownloadEvent.DEFAULT_TRIGGER:
                tryAutoDownload();
                break;
            case AutoDownloadEvent.CHARGED_TRIGGER:
                // Charging only arms an alarm 1 * 60 * 1000 = 60000 ms ahead, and only when a
                // download would be allowed right now. When the alarm fires it comes back as
                // ALARM_CHARGED_TRIGGER, and the checks run again through tryAutoDownload.
                if (autoDownloadJustice()) {
                    setAutoDownloadAlarmClock(mContext, "com.vivo.updater.alarm.action.CHARGED_TRIGGER", 1 * 60 * 1000);
                }
                break;
            case AutoDownloadEvent.ALARM_CHARGED_TRIGGER:
                tryAutoDownload();
                break;
            case AutoDownloadEvent.ALARM_LOCKED_TRIGGER:
                // The screen state is read when the alarm event is handled, not when the alarm was
                // set in onScreenOff.
                boolean isScreenOff = CommonUtils.isScreenOff(mContext);
                if (isScreenOff) {
                    tryAutoDownload();
                }
                break;
        }
    }

    /**
     * Runs on the io thread and is synchronized with onTaskLifeCycleChanged, so the pending flag
     * is read and set without a lifecycle event landing between the two steps.
     */
    private synchronized void tryAutoDownload() {
        LogUtils.i(TAG, "tryAutoDownload start!");
        // Roaming with network use forbidden stops the attempt before any task state is touched.
        if (CommonUtils.isForbidUseNetForRoaming(getContext())) {
            LogUtils.d(TAG, "Forbid autoDownload! reason:roaming");
            return;
        }
        // The task sets isInAutoDownloadCheck through its lifecycle events, so a started task that
        // has not yet reached onPreExecute is tracked by isAutoDownloadTaskPending.
        if (!isAutoDownloadTaskPending && autoDownloadJustice()) {
            // Set before execute so that a trigger arriving before the task's onPreExecute sees
            // the task as pending and starts no duplicate.
            isAutoDownloadTaskPending = true;
            new AutoDownloadTask(mContext).execute();
            LogUtils.d(TAG, "AutoDownloadTask is started.");
        }
    }

    /**
     * Returns true only if no check is running, the auto-download version has arrived, the
     * deleted-version and one-day checks do not block, no started download is running normally,
     * and the package is active and allowed by DownloadUtils. Each failing step returns false at
     * once, so later checks are skipped.
     */
    private boolean autoDownloadJustice() {
        if (isInAutoDownloadCheck) {
            LogUtils.i(TAG, "isInAutoDownloadCheck: "+ isInAutoDownloadCheck);
            return false;
        }
        if (!DownloadUtils.isAutoDownloadVersionArrived(getContext())) {
            LogUtils.i(TAG, "isInAutoDownloadCheck: "+ isInAutoDownloadCheck);
            return false;
        }
        DownloadInfoManager manager = DownloadInfoManager.getInstance(getContext());
        UpdateInfo ota = manager.getAvailableUpdate();
        VgcUpdateInfo vgc = manager.getAvailableVgcUpdate();
        // The deleted versions and the delete time come from preferences, with defaults of an
        // empty string and 0 when nothing is stored.
        String otaDeletedVersion = PrefsUtils.getString(getContext(), "ota_delete_download_version", "");
        String vgcDeletedVersion = PrefsUtils.getString(getContext(), "vgc_delete_download_version", "");
        long deleteTime = PrefsUtils.getLong(getContext(), "delete_download_time", 0);

        // fotaInfo and vgcInfo come from CommonUtils and are separate from ota and vgc taken from
        // the manager. The version comparison and isActive use these, while the started checks use
        // the manager's objects.
        UpdateInfo fotaInfo = CommonUtils.getAvailableFotaInfo(getContext(), true);
        VgcUpdateInfo vgcInfo = CommonUtils.getAvailableVgcInfo(getContext(),true);
        String otaVersion = (fotaInfo != null) ? fotaInfo.getVersion() : "";
        String vgcVersion = (vgcInfo != null) ? vgcInfo.getVersion() : "";

        // Both stored deleted versions must equal the current ones to block. If the ota version
        // matches but the vgc version differs, the method moves on to the time check.
        if (otaDeletedVersion.equals(otaVersion) && vgcDeletedVersion.equals(vgcVersion)) {
            LogUtils.d(TAG, "No longer auto download cleared version");
            return false;
        }

        // Math.abs makes the window two-sided, so a stored time up to one day later than now also
        // blocks; 24*60*60*1000 = 86400000 ms. With the default time 0, the difference is far
        // larger and the check passes.
        if (Math.abs(System.currentTimeMillis() - deleteTime) < 24 * 60 * 60 * 1000) {
            LogUtils.d(TAG, "24 hours for the next new version not auto download");
            return false;
        }

        int fotaStatus = manager.getFotaStatus();
        int vgcStatus = manager.getVgcStatus();
        // A package counts as started only when the manager holds its info and its status passes
        // isValidStatus.
        boolean isFotaStarted = (ota != null) && manager.isValidStatus(fotaStatus);
        boolean isVgcStarted = (vgc != null) && manager.isValidStatus(vgcStatus);

        // Order of precedence: an enhanced vgc package makes it active. Otherwise the fota
        // package's own flag wins when present, and failing that the vgc package's flag. With
        // neither info present, isActive stays false.
        boolean isActive = false;
        if (vgcInfo != null) {
            if (vgcInfo.isEnhancedDownload()) {
                isActive = true;
            } else if (fotaInfo != null) {
                isActive = fotaInfo.isActivePackage();
            } else
                isActive = vgcInfo.isActivePackage();
        } else if (fotaInfo != null) {
            isActive = fotaInfo.isActivePackage();
        }

        // A network error on any started package sets this flag, and the flag overrides both early
        // returns below.
        boolean isNeedToReDownload = (isFotaStarted && manager.isNetworkError("ota_pacakge")) || (isVgcStarted && manager.isNetworkError("vgc_package"));

        // A started download that is neither hanging nor in need of a re-download is left alone.
        // For example, fota started, not hanging and no network error returns false before vgc is
        // looked at.
        if (isFotaStarted && !manager.isDownloadHanging("ota_pacakge") && !isNeedToReDownload) {
            LogUtils.d(TAG, ", fota Download Started and not hang return");
            return false;
        } else if(isVgcStarted && !manager.isDownloadHanging("vgc_package") && !isNeedToReDownload) {
            LogUtils.d(TAG, ", vgc Download Started and not hang return");
            return  false;
        }
        LogUtils.d(TAG, "isActive: " + isActive + ", is Need To ReDownload:" + isNeedToReDownload);
        if (isActive && DownloadUtils.isAutoDownloadAllowed(mContext, fotaInfo, vgcInfo)) {
            return true;
        }
        return false;
    }

    /**
     * when network changes, if available package exists, goto download.
     * checkIfDownloadPaused 3 minutes later when net is mobile
     */
    @Override
    public boolean onNetworkChanged(boolean connected, boolean wifiConnected) {
        LogUtils.i(TAG, "isConnected: " + connected + ",isWifiConnect: " + wifiConnected);
        // Disconnect events skip straight to the base class.
        if (connected) {
            DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
            int fotaStatus = downloadInfoManager.getFotaStatus();
            int vgcStatus = downloadInfoManager.getVgcStatus();
            boolean isFotaStarted = downloadInfoManager.isValidStatus(fotaStatus);
            boolean isVgcStarted = downloadInfoManager.isValidStatus(vgcStatus);
            boolean isInvalidStatus = isFotaStarted || isVgcStarted;
            // The block runs only when the fota or the vgc download has already started;
            // isInvalidStatus is true in exactly that case.
            if (isInvalidStatus) {
                boolean isDownloadHang = (downloadInfoManager.isDownloadHanging("ota_pacakge") ||
                        downloadInfoManager.isDownloadHanging("vgc_package"));
                // When either package is hanging, nothing is enqueued here, but the mobile-network
                // check below still runs.
                if (!isDownloadHang) {
                    UpdateInfo2 onlineFota = DownloadInfoManager.getInstance(getContext()).getAvailableUpdate();
                    UpdateInfo2 onlineVgc = DownloadInfoManager.getInstance(getContext()).getAvailableVgcUpdate();
                    ArrayList<UpdateConfig> updateConfigs = new ArrayList<>();
                    // A config is built only for a package that has started and still has info in
                    // the manager. Forced and channel are read from preferences so the download
                    // keeps the mode it began with.
                    if (isFotaStarted && onlineFota != null) {
                        UpdateConfig fotaUpdateConfig = new UpdateConfig();
                        fotaUpdateConfig.setUpdateInfo(onlineFota);
                        fotaUpdateConfig.setTag("ota_pacakge");
                        fotaUpdateConfig.setForced(PrefsUtils.getBoolean(mContext, "is_download_in_manual_way", false));
                        fotaUpdateConfig.setChannel(PrefsUtils.getString(mContext, "download_type", ConstantsUtils.DownloadType.AUTO_DOWNLOAD.toString()));
                        updateConfigs.add(fotaUpdateConfig);
                    }
                    if (isVgcStarted && onlineVgc != null) {
                        UpdateConfig vgcUpdateConfig = new UpdateConfig();
                        vgcUpdateConfig.setUpdateInfo(onlineVgc);
                        vgcUpdateConfig.setTag("vgc_package");
                        vgcUpdateConfig.setForced(PrefsUtils.getBoolean(mContext, "is_download_in_manual_way", false));
                        vgcUpdateConfig.setChannel(PrefsUtils.getString(mContext, "download_type", ConstantsUtils.DownloadType.AUTO_DOWNLOAD.toString()));
                        updateConfigs.add(vgcUpdateConfig);
                    }
                    // The silent-assistant path enqueues on any connection and passes the wifi
                    // state on to applyAutoDownloadFlags. The other path resumes only on wifi.
                    int assistantIsFota = onlineFota != null && AssistantUtils.isAssistantSilent(onlineFota) ? 1 : 0;
                    if (assistantIsFota == 1 && AssistantUtils.isAutoDownloadSatisfied(getContext(), onlineFota)) {
                        DownloadInfoManager manager = DownloadInfoManager.getInstance(mContext);
                        manager.enqueueDownloads(AssistantUtils.applyAutoDownloadFlags(onlineFota, updateConfigs, wifiConnected));
                    }else {
                        // skip the download when the user paused this version
                        String pausedVer = PrefsUtils.getString(getContext(), "manual_pause_version", "");
                        String currentVer = VersionUtils.getVersionSplice(onlineFota != null ? onlineFota.getVersion() : null, onlineVgc != null ? onlineVgc.getVersion() : null);
                        // The fota and vgc versions are spliced together and compared with the
                        // stored pause, so only a pause of that exact combination blocks resuming.
                        // An empty pause record never blocks.
                        boolean hasPausedByUser = !TextUtils.isEmpty(pausedVer) && pausedVer.equals(currentVer);
                        if (wifiConnected && !hasPausedByUser) {
                            DownloadInfoManager.getInstance(mContext).enqueueDownloads(updateConfigs);
                        }
                    }
                }
                CommonUtils.setNeedRefreshUIAfterWiFiConnect(wifiConnected);
                // On mobile data a check is queued on the heavy worker. checkIfDownloadPaused
                // tests the network type again when it runs, because the connection may have
                // changed in those 180000 ms.
                if (connected && !wifiConnected) {
                    if (CommonUtils.getNetworkConnectType(getContext()) == ConstantsUtils.NetWorkType.MOBILE) {
                        HeavyWorker.postHeavyDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkIfDownloadPaused();
                            }
                        }, 180000L);
                    }
                }
            }
        }
        return super.onNetworkChanged(connected, wifiConnected);
    }

    /**
     * Reports a fota download that is blocked on mobile data and not allowed there. This happens
     * only for downloads that are not silent-assistant and not manual. The method only reports; it
     * changes no download state.
     */
    private void checkIfDownloadPaused() {
        if (CommonUtils.getNetworkConnectType(getContext()) == ConstantsUtils.NetWorkType.MOBILE) {
            DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
            DownloadInfo downloadingFile = downloadInfoManager.getOtaDownloadInfo();
            UpdateInfo updateInfo = downloadInfoManager.getAvailableUpdate();
            if (downloadingFile != null && updateInfo != null) {
                int assistantIsFota = AssistantUtils.isAssistantSilent(updateInfo) ? 1 : 0;
                if (assistantIsFota != 1) {
                    boolean isManualDownload = PrefsUtils.getBoolean(mContext, "is_download_in_manual_way", false);
                    if (!isManualDownload) {
                        boolean isPausedOnMobile = downloadInfoManager.isFotaNetworkBlocked();
                        if (isPausedOnMobile && !downloadingFile.isAllowDownloadInMobile()) {
                            // The report carries the way, the target version, the status and the
                            // download type, with "unknown" when no type is stored.
                            ReportDispatcher.getInstance().report(getContext(), 13, 1,
                                    "way=" + updateInfo.getWay(),
                                    "targetVer=" + downloadingFile.getDownloadingVersion(),
                                    "status=" + downloadingFile.getStatus(),
                                    "dlType=" + PrefsUtils.getString(mContext, "download_type", "unknown"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Main-thread subscriber that re-enqueues downloads after a network pause, but only for
     * silent-assistant fota packages whose auto-download conditions hold.
     */
    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void monitorDownloadPause(DownloadEvent downloadEvent) {
        int eventId = downloadEvent.getFotaStatus();
        // Only fota status 2 is handled; the pause reason is then read from the manager's status
        // bundle.
        if (eventId == 2) {
            Bundle bundle = DownloadInfoManager.getInstance(getContext()).getOtaStatusBundle();
            // Needs the pause reason "network" and a live connection, so the resume is tried only
            // once the network is back.
            if (bundle != null && "network".equals(bundle.getString("pause_reason")) && CommonUtils.isNetworkConnect(getContext())) {
                LogUtils.i(TAG, "Download pause and pause_reason is " + bundle.getString("pause_reason"));
                UpdateInfo onlineFota = DownloadInfoManager.getInstance(getContext()).getAvailableUpdate();
                VgcUpdateInfo onlineVgc = DownloadInfoManager.getInstance(getContext()).getAvailableVgcUpdate();
                DownloadInfoManager manager = DownloadInfoManager.getInstance(getContext());
                int fotaStatus = manager.getFotaStatus();
                int vgcStatus = manager.getVgcStatus();
                boolean isFotaStarted = manager.isValidStatus(fotaStatus);
                boolean isVgcStarted = manager.isValidStatus(vgcStatus);
                // Without fota info nothing is enqueued, even when a vgc download has started.
                if (onlineFota != null) {
                    if (AssistantUtils.isAssistantSilent(onlineFota) && AssistantUtils.isAutoDownloadSatisfied(getContext(), onlineFota)) {
                        ArrayList<UpdateConfig> updateConfigs = new ArrayList<>();
                        if (isFotaStarted && onlineFota != null) {
                            UpdateConfig fotaUpdateConfig = new UpdateConfig();
                            fotaUpdateConfig.setUpdateInfo(onlineFota);
                            fotaUpdateConfig.setTag("ota_pacakge");
                            // Forced is false and the channel is auto download here, unlike
                            // onNetworkChanged, which restores both from preferences.
                            fotaUpdateConfig.setForced(false);
                            fotaUpdateConfig.setChannel(ConstantsUtils.DownloadType.AUTO_DOWNLOAD.toString());
                            updateConfigs.add(fotaUpdateConfig);
                        }
                        if (isVgcStarted && onlineVgc != null) {
                            UpdateConfig vgcUpdateConfig = new UpdateConfig();
                            vgcUpdateConfig.setUpdateInfo(onlineVgc);
                            vgcUpdateConfig.setTag("vgc_package");
                            vgcUpdateConfig.setForced(false);
                            vgcUpdateConfig.setChannel(ConstantsUtils.DownloadType.AUTO_DOWNLOAD.toString());
                            updateConfigs.add(vgcUpdateConfig);
                        }
                        DownloadInfoManager manager2 = DownloadInfoManager.getInstance(mContext);
                        // The wifi state passed to applyAutoDownloadFlags is read at the moment of
                        // enqueueing.
                        manager2.enqueueDownloads(AssistantUtils.applyAutoDownloadFlags(onlineFota, updateConfigs, CommonUtils.isNetworkWifi(getContext())));
                    }
                }
            }
        }
    }

    /**
     * Arms the locked alarm one minute ahead when a download would be allowed now. When the alarm
     * fires, the screen must still be off for tryAutoDownload to run.
     */
    @Override
    public boolean onScreenOff() {
        LogUtils.i(TAG, "onScreenOff");
        if (autoDownloadJustice()) {
            setAutoDownloadAlarmClock(mContext, "com.vivo.updater.alarm.action.LOCKED_TRIGGER", 1 * 60 * 1000);
        }
        return super.onScreenOff();
    }

    @Override
    public boolean onSystemUpdateStart(String type, String fileAll, String fileFull, BaseFrameUtils.UpdateMethod updateMethod) {
        // Removes the arrived flag that onNewUpdatePackageChecked sets, so the flag is set again
        // only after a later package check.
        PrefsUtils.removePrefs(getContext(), "auto_download_version_arrived");
        return super.onSystemUpdateStart(type, fileAll, fileFull, updateMethod);
    }

    @Override
    public boolean onNoActivePackageExists(boolean isFotaNotExist, boolean isFotaAssistant, boolean isVgcNotExist, int fotaStatus, boolean isFotaUpdating, int vgcStatus, boolean isVgcUpdating) {
        // Writes false rather than removing the key, unlike onSystemUpdateStart.
        PrefsUtils.putBoolean(getContext(), "auto_download_version_arrived", false);
        return super.onNoActivePackageExists(isFotaNotExist, isFotaAssistant, isVgcNotExist, fotaStatus, isFotaUpdating, vgcStatus, isVgcUpdating);
    }

    @Override
    public boolean onPackageDeleteWhenNewChecked(boolean isFotaDelete, boolean isVgcDelete, boolean isFotaAssistant, boolean isVgcAssistant, int fotaStatus, boolean isFotaUpdating, int vgcStatus, boolean isVgcUpdating) {
        // The arrived flag is reset only when a package was actually deleted.
        if (isFotaDelete || isVgcDelete) {
            PrefsUtils.putBoolean(getContext(), "auto_download_version_arrived", false);
        }
        return super.onPackageDeleteWhenNewChecked(isFotaDelete, isVgcDelete, isFotaAssistant, isVgcAssistant, fotaStatus, isFotaUpdating, vgcStatus, isVgcUpdating);
    }

    /**
     * Repeats the deleted-version and one-day checks of autoDownloadJustice against the freshly
     * checked infos. On a worker thread it then marks the version arrived, prefers the manager's
     * info for downloads already started, and starts the download once
     * checkIfAutodownloadSatisfied passes.
     */
    @Override
    public boolean onNewUpdatePackageChecked(final UpdateInfo2 fotaInfo, final UpdateInfo2 vgcInfo, final boolean fotaAvailable, final boolean vgcAvailable, boolean isDownLoadInManualWay, boolean isSilentCheckBySystem, final boolean isAutoDownloadRegionSatisfied, boolean isSupportReverseDiff) {
        String otaDeletedVersion = PrefsUtils.getString(getContext(), "ota_delete_download_version", "");
        String vgcDeletedVersion = PrefsUtils.getString(getContext(), "vgc_delete_download_version", "");
        long deleteTime = PrefsUtils.getLong(getContext(), "delete_download_time", 0);

        String otaVersion = (fotaInfo != null) ? fotaInfo.getVersion() : "";
        String vgcVersion = (vgcInfo != null) ? vgcInfo.getVersion() : "";

        // Both early returns skip the base-class call, which runs only when these checks pass.
        if (otaDeletedVersion.equals(otaVersion) && vgcDeletedVersion.equals(vgcVersion)) {
            LogUtils.d(TAG, "No longer auto download cleared version");
            return false;
        }

        if (Math.abs(System.currentTimeMillis() - deleteTime) < 24 * 60 * 60 * 1000) {
            LogUtils.d(TAG, "24 hours for the next new version not auto download");
            return false;
        }
        // The region must be satisfied, and at least one package must be present, available and
        // active, before any worker thread starts.
        if (isAutoDownloadRegionSatisfied && ((fotaInfo != null && fotaAvailable && fotaInfo.isActivePackage())
                || (vgcInfo != null && vgcAvailable && vgcInfo.isActivePackage()))) {
            SimpleScheduler.runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    // Written before any other check in this runnable, so it stays true even when
                    // the download is refused below.
                    PrefsUtils.putBoolean(getContext(), "auto_download_version_arrived", true);
                    DownloadInfoManager infoManager = DownloadInfoManager.getInstance(getContext());
                    UpdateInfo2 onlyFotaInfo = infoManager.getAvailableUpdate();
                    UpdateInfo2 onlyVgcInfo = infoManager.getAvailableVgcUpdate();
                    int fotaStatus = infoManager.getFotaStatus();
                    int vgcStatus = infoManager.getVgcStatus();
                    boolean isFotaStarted = infoManager.isValidStatus(fotaStatus);
                    boolean isVgcStarted = infoManager.isValidStatus(vgcStatus);

                    // For example, if a fota download has already started, its stored info
                    // replaces the checked one, so the running download's URL is compared and
                    // reused. Otherwise the info from the new check is used.
                    UpdateInfo2 onlyFotaInfoNew = fotaInfo;
                    UpdateInfo2 onlyVgcInfoNew = vgcInfo;
                    if (onlyFotaInfo != null && isFotaStarted) {
                        onlyFotaInfoNew = onlyFotaInfo;
                    }
                    if (onlyVgcInfo != null && isVgcStarted) {
                        onlyVgcInfoNew = onlyVgcInfo;
                    }
                    boolean isAutoDownloadAllowed = checkIfAutodownloadSatisfied(onlyFotaInfoNew, onlyVgcInfoNew, fotaAvailable, vgcAvailable, fotaStatus, vgcStatus);
                    if (isAutoDownloadAllowed) {
                        isFotaStarted = infoManager.isValidStatus(fotaStatus);
                        isVgcStarted = infoManager.isValidStatus(vgcStatus);
                        // if updating, do nothing.
                        boolean isUpdating = CommonUtils.isUpdating();
                        // While CommonUtils.isUpdating() is true, nothing is started.
                        if (isUpdating) {
                            return;
                        }

                        // a started download paused for memory leak is resumed directly
                        boolean fotaIsMemoryLeak = infoManager.isPausedForMemoryLeak("ota_pacakge");
                        boolean vgcIsMemoryLeak = infoManager.isPausedForMemoryLeak("vgc_package");

                        // A started download paused for a memory leak is restarted before the
                        // incompatible-version check below can stop it.
                        if ((isFotaStarted || isVgcStarted) && (fotaIsMemoryLeak || vgcIsMemoryLeak)) {
                            startAutoDownload(onlyFotaInfoNew, onlyVgcInfoNew, fotaAvailable, vgcAvailable);
                            return;
                        }
                        // This check applies only when the info is an UpdateInfo; other
                        // UpdateInfo2 types go straight to the start.
                        if (onlyFotaInfoNew instanceof UpdateInfo && CommonUtils.isArdVerIncompatibleExist(getContext(), (UpdateInfo) onlyFotaInfoNew)) {
                            return;
                        }
                        startAutoDownload(onlyFotaInfoNew, onlyVgcInfoNew, fotaAvailable, vgcAvailable);
                    }
                }
            });
        }
        return super.onNewUpdatePackageChecked(fotaInfo, vgcInfo, fotaAvailable, vgcAvailable, isDownLoadInManualWay, isSilentCheckBySystem, isAutoDownloadRegionSatisfied, isSupportReverseDiff);
    }

    /**
     * Checks whether the packages are not yet downloaded, fit into the available space
     * and are allowed to be downloaded automatically.
     */
    public boolean checkIfAutodownloadSatisfied(UpdateInfo2 onlineFotaInfo, UpdateInfo2 onlineVgcInfo, boolean fotaAvailable,
                                                boolean vgcAvailable, int fotaStatus, int vgcStatus) {
        // Refuses when both packages are already finished. Otherwise the branch is chosen by which
        // packages are both available and non-null, trying the pair first, then fota, then vgc.
        boolean fotaFinished = DownloadInfoManager.getInstance(getContext()).isFinished(fotaStatus);
        boolean vgcFinished = DownloadInfoManager.getInstance(getContext()).isFinished(vgcStatus);
        if (fotaFinished && vgcFinished) {
            LogUtils.d(TAG, "fota and vgc already download, return");
            return false;
        }
        long size = CommonUtils.getSdcardAvailableSize();
        LogUtils.d(TAG, "available sd size " + size);
        // The combined size must be strictly below the free space. For example, 3000 + 1500 = 4500
        // against 4500 free is refused.
        if (fotaAvailable && onlineFotaInfo != null && vgcAvailable && onlineVgcInfo != null) {
            long totalSize = onlineFotaInfo.getFileLength() + onlineVgcInfo.getFileLength();
            if (totalSize >= size) {
                return false;
            }
            return DownloadUtils.isAutoDownloadAllowed(getContext(), onlineFotaInfo, onlineVgcInfo);
        } else if (fotaAvailable && onlineFotaInfo != null) {
            // In the fota-only branch, a finished fota refuses even if the vgc package is
            // unfinished, because vgc was not available.
            if (DownloadInfoManager.getInstance(getContext()).isFinished(fotaStatus)) {
                LogUtils.d(TAG, "fota already download , return");
                return false;
            }
            long totalSize = onlineFotaInfo.getFileLength();
            if (totalSize >= size) {
                return false;
            }
            return DownloadUtils.isAutoDownloadAllowed(getContext(), onlineFotaInfo, null);
        } else if (vgcAvailable && onlineVgcInfo != null) {
            if (DownloadInfoManager.getInstance(getContext()).isFinished(vgcStatus)) {
                LogUtils.d(TAG, "vgc already download , return");
                return false;
            }
            long totalSize = onlineVgcInfo.getFileLength();
            if (totalSize >= size) {
                return false;
            }
            return DownloadUtils.isAutoDownloadAllowed(getContext(), null, onlineVgcInfo);
        }
        // When no package is both available and non-null, the result is false.
        return false;
    }

    /**
     * Builds two lists, which both go to prepareAndDownload. The first holds new downloads to
     * start automatically. The second holds already-started downloads with the same URL,
     * re-requested with their stored forced and channel settings.
     */
    private void startAutoDownload(UpdateInfo2 onlineFotaInfo, UpdateInfo2 onlineVgcInfo, boolean fotaAvailable, boolean vgcAvailable) {
        String fotaDownloadUrl = null;
        String vgcDownloadUrl = null;
        if (fotaAvailable && onlineFotaInfo != null) {
            fotaDownloadUrl = onlineFotaInfo.getDownloadURL();
        }
        if (vgcAvailable && onlineVgcInfo != null) {
            vgcDownloadUrl = onlineVgcInfo.getDownloadURL();
        }
        // Nothing happens when neither package yields a URL or when CommonUtils.isUpdating() is
        // true.
        if ((fotaDownloadUrl != null || vgcDownloadUrl != null) && !CommonUtils.isUpdating()) {
            DownloadInfoManager congfigManager = DownloadInfoManager.getInstance(getContext());
            UpdateInfo fotaUpdateInfo = congfigManager.getAvailableUpdate();
            VgcUpdateInfo vgcUpdateInfo = congfigManager.getAvailableVgcUpdate();

            int fotaStatus = congfigManager.getFotaStatus();
            int vgcStatus = congfigManager.getVgcStatus();

            // if exist downloading task, we must to check config whether or not the same as onlineFotaInfo.
            // when urls are the same, don't to re-prepare
            boolean isFotaUrlSame = (fotaUpdateInfo != null && congfigManager.isValidStatus(fotaStatus)) && (onlineFotaInfo != null && fotaUpdateInfo.getDownloadURL().equals(onlineFotaInfo.getDownloadURL()));
            boolean isVgcUrlSame = (vgcUpdateInfo != null && congfigManager.isValidStatus(vgcStatus)) && (onlineVgcInfo != null && vgcUpdateInfo.getDownloadURL().equals(onlineVgcInfo.getDownloadURL()));

            LogUtils.eventLog("AutoDownloadTask start");
            // When the URLs differ, deleteRecordAndFile is called with the tag and the new file
            // name before any config is built.
            if (!isFotaUrlSame && onlineFotaInfo != null) {
                congfigManager.deleteRecordAndFile("ota_pacakge", onlineFotaInfo.getFileName());
            }
            if (!isVgcUrlSame && onlineVgcInfo != null) {
                congfigManager.deleteRecordAndFile("vgc_package", onlineVgcInfo.getFileName());
            }
            int assistantIsFota = onlineFotaInfo != null && AssistantUtils.isAssistantSilent(onlineFotaInfo) ? 1 : 0;

            ArrayList<UpdateConfig> updateConfigs = new ArrayList<>();
            ArrayList<UpdateConfig> unableToAutoDownload = new ArrayList<>();

            boolean isFotaEnhancedDownload = onlineFotaInfo != null && (onlineFotaInfo.isEnhancedDownload() || AssistantUtils.isAssistantSilent(onlineFotaInfo)) ? true : false;
            boolean isVgcEnhancedDownload = onlineVgcInfo != null && (onlineVgcInfo.isEnhancedDownload() || AssistantUtils.isAssistantSilent(onlineFotaInfo)) ? true : false;
            // isFotaNeedNewDownload is false only when the URL differs, fota is not enhanced and
            // vgc is. For example, plain fota with enhanced vgc gives false||false||false for fota
            // and true for vgc, so only vgc goes into updateConfigs.
            boolean isFotaNeedNewDownload = isFotaUrlSame || isFotaEnhancedDownload || !isVgcEnhancedDownload;
            boolean isVgcNeedNewDownload = isVgcUrlSame || isVgcEnhancedDownload || !isFotaEnhancedDownload;
            LogUtils.d(TAG, "isFotaNeedNewDownload: "+isFotaNeedNewDownload+", isVgcNeedNewDownload:"+isVgcNeedNewDownload);
            if (fotaDownloadUrl != null && !isFotaUrlSame && isFotaNeedNewDownload) {
                UpdateConfig fotaUpdateConfig = new UpdateConfig();
                fotaUpdateConfig.setUpdateInfo(onlineFotaInfo);
                fotaUpdateConfig.setTag("ota_pacakge");
                fotaUpdateConfig.setForced(false);
                fotaUpdateConfig.setChannel(ConstantsUtils.DownloadType.AUTO_DOWNLOAD.toString());
                updateConfigs.add(fotaUpdateConfig);
            } else if (fotaDownloadUrl != null && isFotaUrlSame && !congfigManager.isFinished(fotaStatus)) { //當前的fota和最新的fota下载任务一致，且没完成前使用手动下载重新拉取一次
                UpdateConfig fotaUpdateConfig = new UpdateConfig();
                fotaUpdateConfig.setUpdateInfo(onlineFotaInfo);
                fotaUpdateConfig.setTag("ota_pacakge");
                fotaUpdateConfig.setForced(PrefsUtils.getBoolean(mContext, "is_download_in_manual_way", false));
                fotaUpdateConfig.setChannel(PrefsUtils.getString(mContext, "download_type", ConstantsUtils.DownloadType.AUTO_DOWNLOAD.toString()));
                unableToAutoDownload.add(fotaUpdateConfig);
            }

            if (vgcDownloadUrl != null && !isVgcUrlSame && isVgcNeedNewDownload) {
                UpdateConfig vgcUpdateConfig = new UpdateConfig();
                vgcUpdateConfig.setUpdateInfo(onlineVgcInfo);
                vgcUpdateConfig.setTag("vgc_package");
                vgcUpdateConfig.setForced(false);
                vgcUpdateConfig.setChannel(ConstantsUtils.DownloadType.AUTO_DOWNLOAD.toString());
                updateConfigs.add(vgcUpdateConfig);
            } else if (vgcDownloadUrl != null && isVgcUrlSame && !congfigManager.isFinished(vgcStatus)) {
                UpdateConfig vgcUpdateConfig = new UpdateConfig();
                vgcUpdateConfig.setUpdateInfo(onlineVgcInfo);
                vgcUpdateConfig.setTag("vgc_package");
                vgcUpdateConfig.setForced(PrefsUtils.getBoolean(mContext, "is_download_in_manual_way", false));
                vgcUpdateConfig.setChannel(PrefsUtils.getString(mContext, "download_type", ConstantsUtils.DownloadType.AUTO_DOWNLOAD.toString()));
                unableToAutoDownload.add(vgcUpdateConfig);
            }

            if (updateConfigs.size() > 0 || unableToAutoDownload.size() > 0) {
                // On the silent-assistant path, applyAutoDownloadFlags is applied to both lists
                // with the current wifi state before they are handed over.
                if (assistantIsFota == 1 && AssistantUtils.isAutoDownloadSatisfied(getContext(), onlineFotaInfo)) {
                    DownloadInfoManager manager = DownloadInfoManager.getInstance(getContext());
                    manager.prepareAndDownload(
                            AssistantUtils.applyAutoDownloadFlags(onlineFotaInfo, updateConfigs, CommonUtils.isNetworkWifi(getContext())),
                            AssistantUtils.applyAutoDownloadFlags(onlineFotaInfo, unableToAutoDownload, CommonUtils.isNetworkWifi(getContext())));
                } else {
                    DownloadInfoManager.getInstance(getContext()).prepareAndDownload(updateConfigs, unableToAutoDownload);
                }
            }

            // This runs even when both lists are empty, as long as the URL and updating check
            // above passed.
            if (CommonUtils.isScreenOff(getContext())) {
                CommonUtils.cancelAnyDialog(getContext());
            }
        }
    }

    /**
     * Cancels both trigger alarms before setting the requested one, so only the latest charged or
     * locked alarm stays armed. For example, mills of 60000 sets it one minute from now.
     */
    private void setAutoDownloadAlarmClock(Context context, String type, long mills) {
        AlarmUtils.cancelAlarm(context, "com.vivo.updater.alarm.action.CHARGED_TRIGGER");
        AlarmUtils.cancelAlarm(context, "com.vivo.updater.alarm.action.LOCKED_TRIGGER");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() + mills);
        AlarmUtils.setAlarm(context, type, calendar);
    }
}
