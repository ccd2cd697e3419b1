/*
 * Drives the main update screen through RxBus events. start registers for events and then either
 * shows a package that CommonUtils already holds or runs a manual check. Check results, download
 * progress and install steps all come back as events, which are mapped onto view states.
 * mShowingVersion records whether a version is on screen, and download and night-install events
 * are ignored while it is false. A download click runs a pre-download check, then network and
 * mobile-data dialogs, then a storage check and queueing in DownloadInfoManager.
 */
package com.evmerel.updater.ui;

import android.content.Intent;

import com.evmerel.trialversion.trialversion.activity.TrialVersionActivity;
import com.evmerel.updater.R;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.check.task.UpdateCheckTask;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.download.task.PrepareDownloadCheckTask;
import com.evmerel.updater.install.abinstall.AbUpdateManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.rx.event.CheckEvent;
import com.evmerel.updater.rx.event.ClickEvent;
import com.evmerel.updater.rx.event.DownloadEvent;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.rx.event.SmartInstallEvent;
import com.evmerel.updater.smartinstall.SmartInstallUtils;
import com.evmerel.updater.ui.widget.CheckIndicatorView.CheckIndicatorStatus;
import com.evmerel.updater.ui.widget.DownloadControllerView.DownloadControllerStatus;
import com.evmerel.updater.ui.widget.DownloadIndicatorView.DownloadIndicatorStatus;
import com.evmerel.updater.utils.CheckResultUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updater.utils.WebHelper;
import com.vivo.updaterbaseframe.bean.UpdateConfig;
import com.vivo.updaterbaseframe.mvp.BasePresenter;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.util.ArrayList;

/**
 * Logic of the main update screen: runs the foreground check, download and install, and turns
 * the check, download and install events into the states of the UpdateView. The strategies act
 * on background events only; the events of this screen (isBackGround() false) are handled here.
 */
public class UpdatePresenter extends BasePresenter<UpdateView> {
    private static final String TAG = "Updater/UpdatePresenter";
    /**
     * Download tag of the fota package; onResume and showNewVersion always pass this tag to
     * emitData.
     */
    private static final String TAG_OTA = "ota_pacakge";
    private static final String TAG_VGC = "vgc_package";

    /** True while the screen shows a new version. */
    private boolean mShowingVersion;

    /**
     * Shows the package already found (and its download state), or checks for one.
     */
    public void start() {
        // Registration comes before anything is shown or checked, so every event posted by the
        // work below reaches this presenter until onDestroy unregisters it.
        RxBus.getInstance().register(this);
        UpdateInfo fotaInfo = CommonUtils.getAvailableFotaInfo(mContext, true);
        VgcUpdateInfo vgcInfo = CommonUtils.getAvailableVgcInfo(mContext, true);
        // Either package alone is enough to show the new-version state; a manual check runs only
        // when both are null.
        if (fotaInfo != null || vgcInfo != null) {
            showNewVersion(fotaInfo, vgcInfo);
        } else {
            UpdateCheckTask checkTask = new UpdateCheckTask(mContext);
            checkTask.setTrigger(BaseFrameUtils.CheckTrigeType.MANUL);
            checkTask.execute();
        }
    }

    @Override
    public void onResume() {
        // The download state is re-emitted only while a version is shown, since onDownloadEvent
        // would drop the event anyway.
        if (mShowingVersion) {
            DownloadInfoManager.getInstance(mContext).emitData(TAG_OTA);
        }
    }

    @Override
    public void onDestroy() {
        RxBus.getInstance().unregister(this);
    }

    private void showNewVersion(UpdateInfo fotaInfo, VgcUpdateInfo vgcInfo) {
        // The flag is set first, so the download event requested at the end of this method passes
        // the guard in onDownloadEvent.
        mShowingVersion = true;
        String otaVersion = fotaInfo == null ? null : fotaInfo.getVersion();
        String vgcVersion = vgcInfo == null ? null : vgcInfo.getVersion();
        String vgcVersionShow = vgcInfo == null ? null : vgcInfo.getVersionShow();
        if (fotaInfo != null) {
            // Cross-version styling is recorded only for a non-zero style color.
            if (fotaInfo.getStyleColor() != 0) {
                mView.recordCrossVersion(fotaInfo.getCrossVersion(), fotaInfo.getStyleColor());
            }
            mView.recordIsFullPackage(CheckResultUtils.isFullUpgrade(fotaInfo));
        }
        mView.recordTotalSize(CommonUtils.getTotalPackageLength(fotaInfo, vgcInfo));
        mView.recordVersion(VersionUtils.getVersionSplice(otaVersion, vgcVersion, vgcVersionShow), otaVersion);
        mView.showUpdateLog(WebHelper.getInstance(mContext).getLogHtmlPathAndCacheIt(fotaInfo, vgcInfo));
        // Starts from the to-download state; a download that is already running or finished
        // replaces it once the emitted event arrives.
        mView.setDownloadIndicatorStatus(DownloadIndicatorStatus.TO_DOWNLOAD);
        mView.setDownloadControllerStatus(DownloadControllerStatus.TO_DOWNLOAD);
        // The download state of the package, if any, arrives as a download event.
        DownloadInfoManager.getInstance(mContext).emitData(TAG_OTA);
    }

    /**
     * Checks the package again before downloading it; the result comes back as check event 512
     * (unchanged) or 16 (a newer package).
     */
    private void prepareDownload() {
        UpdateInfo fotaInfo = CommonUtils.getAvailableFotaInfo(mContext, true);
        VgcUpdateInfo vgcInfo = CommonUtils.getAvailableVgcInfo(mContext, true);
        // With neither package available, nothing is checked and the user sees a server connection
        // error.
        if (fotaInfo == null && vgcInfo == null) {
            mView.toast(mContext.getString(R.string.error_server_connect));
            return;
        }
        mView.setDownloadControllerStatus(DownloadControllerStatus.PREPARING_DOWNLOAD);
        // The result arrives in onCheckEvent. CHECK_DONE_BEFORE_MANUAL_DOWNLOAD moves on to the
        // network step, CHECK_NEW_INFO_BY_MANUAL_DOWNLOAD_VERIFY shows the newer version, and the
        // two BEFORE_MANUAL_DOWNLOAD errors reset the button.
        new PrepareDownloadCheckTask(mContext, fotaInfo, vgcInfo).execute();
    }

    private void downloadWithNetworkNotice() {
        // Wi-Fi and Bluetooth download at once and no network shows dialog 102. Every other
        // connection type needs the user to confirm in a dialog first.
        switch (CommonUtils.getNetworkConnectType(mContext)) {
            case WIFI:
            case BLUETOOTH:
                startDownload();
                break;
            case NULL:
                mView.setDownloadControllerStatus(DownloadControllerStatus.TO_DOWNLOAD);
                mView.showOneDialog(102);
                break;
            default:
                // The controller returns to the to-download state before the dialog, so the button
                // is clickable again if the dialog is dismissed.
                mView.setDownloadControllerStatus(DownloadControllerStatus.TO_DOWNLOAD);
                // Same mobile data dialogs as the background download; "continue" posts click 2.
                int dataNetworkCheckResult = CommonUtils.mobileNetworkDownloadCheck(mContext);
                // Each result of the mobile data check opens its own dialog; any value outside 0
                // to 4 falls through to dialog 101.
                if (dataNetworkCheckResult == 4) {
                    mView.showOneDialog(111);
                } else if (dataNetworkCheckResult == 3) {
                    mView.showOneDialog(110);
                } else if (dataNetworkCheckResult == 2) {
                    mView.showOneDialog(107);
                } else if (dataNetworkCheckResult == 1) {
                    mView.showOneDialog(105);
                } else if (dataNetworkCheckResult == 0) {
                    mView.showOneDialog(106);
                } else {
                    mView.showOneDialog(101);
                }
                break;
        }
    }

    private void startDownload() {
        UpdateInfo fotaInfo = CommonUtils.getAvailableFotaInfo(mContext, true);
        VgcUpdateInfo vgcInfo = CommonUtils.getAvailableVgcInfo(mContext, true);
        // Reserved storage comes only from the fota package and is added to the length of both
        // packages. For example, 3000 MB of packages with 500 MB reserved need 3500 MB free.
        long reservedSpace = fotaInfo != null ? fotaInfo.getReservedStorage() : 0;
        if ((fotaInfo == null && vgcInfo == null)
                || !CommonUtils.checkEnoughStorage(mContext, CommonUtils.getTotalPackageLength(fotaInfo, vgcInfo) + reservedSpace, true)) {
            // Leaves the button in the to-download state so the user can try again.
            mView.setDownloadControllerStatus(DownloadControllerStatus.TO_DOWNLOAD);
            return;
        }
        DownloadInfoManager manager = DownloadInfoManager.getInstance(mContext);
        String channel = ConstantsUtils.DownloadType.NORMAL_MANUAL_DOWNLOAD.toString();
        // When isNetworkWifi is false the download counts as over mobile, and addDownload gives
        // new tasks no retries.
        boolean overMobile = !CommonUtils.isNetworkWifi(mContext);
        ArrayList<UpdateConfig> updateConfigs = new ArrayList<>();
        // Each package is handled on its own: one may be resumed while the other is queued, and a
        // missing or finished one is skipped.
        addDownload(manager, updateConfigs, fotaInfo, TAG_OTA, manager.getFotaStatus(), channel, overMobile);
        addDownload(manager, updateConfigs, vgcInfo, TAG_VGC, manager.getVgcStatus(), channel, overMobile);
        // Only newly queued tasks go through redirect resolution; resumed ones were already
        // restarted inside addDownload.
        if (updateConfigs.size() > 0) {
            manager.resolveRedirectsAsync(updateConfigs);
        }
        // Set even when nothing was queued or resumed; later download events replace it with the
        // real state.
        mView.setDownloadIndicatorStatus(DownloadIndicatorStatus.DOWNLOAD_PREPARING);
        mView.setDownloadControllerStatus(DownloadControllerStatus.PREPARING_DOWNLOAD);
    }

    /**
     * An unfinished download of the package is resumed; a package with no download is queued.
     */
    private void addDownload(DownloadInfoManager manager, ArrayList<UpdateConfig> updateConfigs,
                             com.vivo.updaterbaseframe.bean.UpdateInfo2 info, String tag, int status,
                             String channel, boolean overMobile) {
        // A missing package or a finished download needs no work.
        if (info == null || manager.isFinished(status)) {
            return;
        }
        // A valid status means a task already exists, so it is resumed on this channel and its
        // state re-emitted instead of being queued again.
        if (manager.isValidStatus(status)) {
            manager.resumeDownload(tag, overMobile, true, true, channel);
            manager.emitData(tag);
            return;
        }
        UpdateConfig config = new UpdateConfig();
        config.setUpdateInfo(info);
        config.setTag(tag);
        config.setForced(true);
        // New tasks get 2 retries on Wi-Fi and none over mobile.
        config.setRetryCount(overMobile ? 0 : 2);
        config.setChannel(channel);
        // The task is only collected here; startDownload hands all collected configs to a single
        // resolveRedirectsAsync call.
        updateConfigs.add(config);
    }

    private void resumeDownload() {
        // Without a network nothing is resumed; dialog 102 is shown, as in
        // downloadWithNetworkNotice.
        if (CommonUtils.getNetworkConnectType(mContext) == ConstantsUtils.NetWorkType.NULL) {
            mView.showOneDialog(102);
            return;
        }
        DownloadInfoManager manager = DownloadInfoManager.getInstance(mContext);
        String channel = ConstantsUtils.DownloadType.ACTIVITY_RESUME_DOWNLOAD.toString();
        boolean overMobile = !CommonUtils.isNetworkWifi(mContext);
        // A package is resumed only if the manager reports it as paused.
        if (manager.isFotaPaused()) {
            manager.resumeDownload(TAG_OTA, overMobile, true, true, channel);
        }
        if (manager.isVgcPaused()) {
            manager.resumeDownload(TAG_VGC, overMobile, true, true, channel);
        }
        // Re-emits the state, so the resulting DownloadEvent takes the view out of its paused
        // look.
        manager.emitData(TAG_OTA);
    }

    /**
     * RxBus delivers this on the main thread, so the view is updated directly.
     */
    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onCheckEvent(CheckEvent event) {
        // Background checks are left to the strategies, and events that arrive after the view
        // detaches are dropped.
        if (!isAttached() || event.isBackGround()) {
            return;
        }
        LogUtils.i(TAG, "check event " + event.getEventId());
        switch (event.getEventId()) {
            // All three widgets enter the checking state together; the error cases below change
            // only the check indicator.
            case CheckEvent.CHECKING:
                mView.setCheckIndicatorStatus(CheckIndicatorStatus.CHECKING);
                mView.setDownloadIndicatorStatus(DownloadIndicatorStatus.CHECKING);
                mView.setDownloadControllerStatus(DownloadControllerStatus.CHECKING);
                break;
            case CheckEvent.ERROR_SERVER_RESPONSE:
                mView.setCheckIndicatorStatus(CheckIndicatorStatus.ERROR_SERVER_RESPONSE);
                break;
            case CheckEvent.ERROR_CONNECT_TO_SERVER:
                mView.setCheckIndicatorStatus(CheckIndicatorStatus.ERROR_CONNECT_TO_SERVER);
                break;
            case CheckEvent.NETWORK_DISCONNECT:
                mView.setCheckIndicatorStatus(CheckIndicatorStatus.NETWORK_DISABLED);
                break;
            case CheckEvent.UP_TO_DATE:
                // If a version was on screen, the view switches to the no-version state and the
                // flag is cleared, so later download events are ignored.
                if (mShowingVersion) {
                    mShowingVersion = false;
                    mView.changeToNoVersion();
                }
                mView.setCheckIndicatorStatus(CheckIndicatorStatus.UP_TO_DATE);
                break;
            case CheckEvent.CHECK_NEW_INFO_BY_MANUAL_DOWNLOAD_VERIFY:
                // A newer package found by the pre-download check replaces the shown one in the
                // to-download state, so the user has to start the download again.
                showNewVersion(event.getFotaUpdateInfo(), event.getVgcUpdateInfo());
                break;
            case CheckEvent.CHECK_DONE_BEFORE_MANUAL_DOWNLOAD:
                downloadWithNetworkNotice();
                break;
            case CheckEvent.ERROR_SERVER_RESPONSE_BEFORE_MANUAL_DOWNLOAD:
            case CheckEvent.ERROR_CONNECT_TO_SERVER_BEFORE_MANUAL_DOWNLOAD:
                mView.setDownloadControllerStatus(DownloadControllerStatus.TO_DOWNLOAD);
                mView.toast(mContext.getString(R.string.error_server_connect));
                break;
            default:
                break;
        }
    }

    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onDownloadEvent(DownloadEvent event) {
        // Download events count only while a version is shown; after DELETE_DOWNLOAD or UP_TO_DATE
        // they are dropped until a version is shown again.
        if (!isAttached() || !mShowingVersion) {
            return;
        }
        DownloadInfoManager manager = DownloadInfoManager.getInstance(mContext);
        int fotaStatus = event.getFotaStatus();
        int vgcStatus = event.getVgcStatus();
        switch (event.getEventId()) {
            case DownloadEvent.REFRESH_PROGRESS:
                // When the two packages differ, the branch order decides. If either package is
                // downloading the screen shows running, even when the other has failed. Paused
                // comes before failed, and failed comes before complete.
                if (manager.isAnyDownloading(fotaStatus, vgcStatus)) {
                    mView.setDownloadIndicatorStatus(DownloadIndicatorStatus.DOWNLOAD_RUNNING);
                    mView.setDownloadControllerStatus(DownloadControllerStatus.RUNNING);
                    mView.refreshProgress(event.getProgress());
                } else if (manager.isAnyPaused(fotaStatus, vgcStatus)) {
                    mView.setDownloadIndicatorStatus(DownloadIndicatorStatus.DOWNLOAD_PAUSED);
                    mView.setDownloadControllerStatus(DownloadControllerStatus.PAUSED);
                    mView.refreshProgress(event.getProgress());
                } else if (manager.isAnyFailed(fotaStatus, vgcStatus)) {
                    mView.setDownloadIndicatorStatus(DownloadIndicatorStatus.DOWNLOAD_FAILED);
                    mView.setDownloadControllerStatus(DownloadControllerStatus.FAILED);
                } else if (manager.isDownloadComplete(fotaStatus, vgcStatus)) {
                    mView.setDownloadIndicatorStatus(DownloadIndicatorStatus.DOWNLOAD_SUCCEED);
                    mView.setDownloadControllerStatus(DownloadControllerStatus.TO_INSTALL);
                }
                break;
            case DownloadEvent.DOWNLOAD_FAILED_CODE:
                mView.setDownloadIndicatorStatus(DownloadIndicatorStatus.DOWNLOAD_FAILED);
                mView.setDownloadControllerStatus(DownloadControllerStatus.FAILED);
                break;
            case DownloadEvent.DELETE_DOWNLOAD:
                // Clears the flag first, so further events for the deleted package are ignored.
                mShowingVersion = false;
                mView.changeToNoVersion();
                break;
            default:
                break;
        }
    }

    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onInstallEvent(InstallEvent event) {
        // Unlike download events, install events are shown even when mShowingVersion is false.
        if (!isAttached()) {
            return;
        }
        switch (event.getEventId()) {
            case InstallEvent.CHECKING:
                mView.setDownloadIndicatorStatus(DownloadIndicatorStatus.NTEGRITY_CHECKING);
                mView.setDownloadControllerStatus(DownloadControllerStatus.INTEGRITY_CHECKING);
                break;
            case InstallEvent.CHECK_SUCCEED:
                mView.setDownloadControllerStatus(DownloadControllerStatus.PREPARE_INSTALL);
                mView.setDownloadIndicatorStatus(DownloadIndicatorStatus.NTEGRITY_CHECK_SUCCEED);
                break;
            case InstallEvent.INSTALL_PREPARING:
                mView.setDownloadControllerStatus(DownloadControllerStatus.PREPARE_INSTALL);
                break;
            case InstallEvent.CHECK_FAILED:
                mView.setDownloadIndicatorStatus(DownloadIndicatorStatus.NTEGRITY_CHECK_FAILED);
                mView.setDownloadControllerStatus(DownloadControllerStatus.FAILED);
                break;
            case InstallEvent.AB_CHECK_FAILED:
                mView.setDownloadControllerStatus(DownloadControllerStatus.INSTALL_FAILED);
                break;
            case InstallEvent.AB_INTALL_PROGRESS:
                DownloadControllerStatus status = getAbInstallStatus(event.getInstallStatus());
                // An unmapped state leaves the controller unchanged, but the progress is still
                // refreshed.
                if (status != null) {
                    mView.setDownloadControllerStatus(status);
                }
                mView.refreshProgress(event.getInstallProgress());
                break;
            case InstallEvent.AB_SPACE_VERIFY_FAILED:
            case InstallEvent.BATTERY_NOT_ENOUGH:
            case InstallEvent.SDCARD_NOT_MOUNTED:
            case InstallEvent.CHECK_IS_MONKEY_NOW:
            case InstallEvent.TEMPETATURE_NOT_SATISFY:
            case InstallEvent.RECOVERY_INSTALL_STORAGE_NOT_SATISFY:
                // The install did not start (InstallService tells why); the package stays ready.
                mView.setDownloadControllerStatus(DownloadControllerStatus.TO_INSTALL);
                break;
            default:
                break;
        }
    }

    /**
     * A/B install states: 2 installing, 3 paused, 4 verifying, 7 verifying paused, 5 and 6 done
     * (reboot to finish), 1 not started, 20 and above failed.
     */
    private DownloadControllerStatus getAbInstallStatus(int state) {
        switch (state) {
            case 1:
                return DownloadControllerStatus.TO_INSTALL;
            case 2:
                return DownloadControllerStatus.ON_INSTALL;
            case 3:
                return DownloadControllerStatus.INSTALL_PAUSED;
            case 4:
                return DownloadControllerStatus.ON_AB_INSTALL_VERIFYING;
            case 5:
            case 6:
                return DownloadControllerStatus.INSTALL_SUCCEED;
            case 7:
                return DownloadControllerStatus.VERIFYING_PAUSED;
            default:
                // States 0, 8 to 19 and negative values map to null, so the caller keeps the
                // current controller state; 25, for example, gives INSTALL_FAILED.
                return state >= 20 ? DownloadControllerStatus.INSTALL_FAILED : null;
        }
    }

    /**
     * SmartInstallStrategy, subscribed at the app's start, sets the plan for the same event before
     * this runs; the plan's version is then shown as the planned night-install tip.
     */
    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onSmartInstallEvent(SmartInstallEvent event) {
        // An empty version, which is the default when none is stored, ends the handler without a
        // tip.
        String version = PrefsUtils.getString(mContext, "night_install_version", "", "smart_install");
        if (!isAttached() || !mShowingVersion || !SmartInstallUtils.isSmartInstallPlanSet(mContext) || version.isEmpty()) {
            return;
        }
        DownloadInfoManager manager = DownloadInfoManager.getInstance(mContext);
        // A recovery install is assumed only on virtual A/B devices whose available packages do
        // not take the A/B path.
        boolean isRecoveryInstall = InstallUtils.isVirtualAbEnabled()
                && !InstallUtils.isAbUpdate(manager.getAvailableUpdate(), manager.getAvailableVgcUpdate());
        mView.showNightInstallPlanTips(version, isRecoveryInstall, false, false);
    }

    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onClickEvent(ClickEvent event) {
        if (!isAttached() || event.isBackGround()) {
            return;
        }
        LogUtils.i(TAG, "click event " + event.getEventId());
        switch (event.getEventId()) {
            case ClickEvent.TO_DOWNLOAD:
            case ClickEvent.TO_REDOWNLOAD:
                // Both first run the pre-download check instead of downloading at once.
                prepareDownload();
                break;
            case ClickEvent.TO_START_DOWNLOAD:
                // Skips the pre-download check and the network dialogs and goes straight to the
                // storage check and queueing.
                startDownload();
                break;
            case ClickEvent.TO_INSTALL:
                CommonUtils.startInstall(mContext, BaseFrameUtils.InstallStrategy.INSTALL_NOW_ACTIVITY.toString());
                break;
            case ClickEvent.TO_REQUEST_PAUSE:
                DownloadInfoManager.getInstance(mContext).pauseAllDownloads();
                // The follow-up TO_PAUSE_NOW event falls into this switch's default branch, so
                // posting it causes no loop here.
                RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_PAUSE_NOW));
                break;
            case ClickEvent.TO_CONTINUE:
                resumeDownload();
                break;
            case ClickEvent.TO_GO_2_UPDATER_SETTING:
                mView.finishJobToSetting();
                break;
            case ClickEvent.TO_EXIT:
                mView.finishJob();
                break;
            case ClickEvent.TO_APP_UPGRADE_SETTINGS:
                Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage("com.iqoo.trafficupgrade");
                // getLaunchIntentForPackage returns null when the package is missing or has no
                // launcher activity; the click then does nothing.
                if (launchIntent != null) {
                    JumpUtils.startActivitySafety(mContext, launchIntent);
                }
                break;
            case ClickEvent.TO_TIPS:
                JumpUtils.jumpToTipsExplore(mContext);
                break;
            case ClickEvent.TO_TRIAL_VERSION:
                JumpUtils.startActivitySafety(mContext, new Intent(mContext, TrialVersionActivity.class));
                break;
            case ClickEvent.TO_CONTINUE_INSTALL:
            case ClickEvent.TO_CONTINUE_VERIFY:
                // Resuming an install and resuming a verification use the same call.
                AbUpdateManager.getInstance(mContext).resumeInstall(false, true, true);
                break;
            case ClickEvent.TO_REBOOT:
                InstallUtils.applyAbUpdate(mContext, BaseFrameUtils.UpdateMethod.UPDATE_NOW_ACTIVITY);
                break;
            case ClickEvent.TO_LOG_ACTIVITY:
                JumpUtils.startActivitySafety(mContext, new Intent(mContext, LogActivity.class));
                break;
            case ClickEvent.TO_INSTALL_AT_NIGHT:
                // SmartInstallStrategy sets the plan; the tip follows in onSmartInstallEvent.
                RxBus.getInstance().post(new SmartInstallEvent(SmartInstallEvent.FROM_ACTIVITY));
                break;
            case ClickEvent.TO_REBOOT_AT_NIGHT:
                // The route of the A/B reboot notification's night button.
                mContext.sendBroadcast(new Intent(ConstantsUtils.Notification.NOTI_ACTON_AB_INSTALL_REBOOT_NIGHT_CLICK)
                        .setPackage(mContext.getPackageName()));
                break;
            default:
                break;
        }
    }
}
