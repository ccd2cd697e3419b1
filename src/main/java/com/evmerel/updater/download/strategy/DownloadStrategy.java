/*
 * Starts, resumes, pauses and cleans up the FOTA and VGC package downloads in response to
 * update-framework callbacks, static broadcasts and RxBus events, and first prompts the user about
 * network, storage and incompatible apps where needed. Notification and dialog broadcasts enter
 * through onStaticBroadCastReceive and reach onDownloadTrigger, which can show an
 * incompatible-apps warning before continueUpgrade runs isReadyForDownload and a
 * PrepareDownloadCheckTask. Check and click events lead to networkNoticeBeforeDownload,
 * resumeDownload and startUpdateDownload. The static downloadType records how the current download
 * was started; it is restored from preferences at setup, written by the trigger and start
 * callbacks, and read when choosing channels and notifications. Download records live in the
 * DownloadInfoManager singleton, while preference keys such as download_finished_time and
 * download_retry_times are cleared or updated as packages appear, finish, fail or are deleted.
 */
package com.evmerel.updater.download.strategy;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.BidiFormatter;
import android.text.TextUtils;
import android.widget.Toast;

import com.evmerel.updater.R;
import com.evmerel.updater.upgrade.UpgradeParty;
import com.evmerel.updater.upgrade.UpgradePartyFactory;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.config.CallBack;
import com.evmerel.updater.config.Configs;
import com.evmerel.updater.config.bean.AppInfo;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.download.task.PrepareDownloadCheckTask;
import com.evmerel.updater.download.util.DownloadUtils;
import com.evmerel.updater.induce.InduceNotificationManager;
import com.evmerel.updater.induce.NotificationUtils;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.remote.download.DownloadInfo;
import com.evmerel.updater.remote.download.UpdateDownloadNotification;
import com.evmerel.updater.rx.event.CheckEvent;
import com.evmerel.updater.rx.event.ClickEvent;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.rx.event.DownloadEvent;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.ui.FlipInnerOuterUtil;
import com.evmerel.updater.ui.dialogcontent.panel.ButtonClickInterface;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.ConstantsUtils.DownloadType;
import com.evmerel.updater.utils.ConstantsUtils.NetWorkType;
import com.evmerel.updater.utils.IOUtils;
import com.evmerel.updater.utils.InduceUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.vgc.custom.VgcCustomManager;
import com.vivo.updaterassistant.AssistantUtils;
import com.vivo.updaterbaseframe.bean.UpdateConfig;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.thread.BackgroundThread;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.rx.RxBus.RunningThreadType;
import com.vivo.updaterbaseframe.rx.RxBus.Subscribe;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadStrategy extends BaseStrategy {
    private static final String TAG = "Updater/strategy/DownloadStrategy";
    /**
     * Last FOTA status seen in a REFRESH_PROGRESS event, paired with mLastVgcStatus below. Both
     * start at -1, so the first event counts as a change unless both of its statuses are also -1.
     */
    private int mLastFotaStatus = -1;
    private int mLastVgcStatus = -1;
    /**
     * How the current or most recent download was started. The field is static, so every instance
     * shares it. It stays null if no valid name was ever parsed, and resumeDownload and
     * startUpdateDownload then fall back to NOTI_BACKGROUND_DOWNLOAD before they use it.
     */
    private static DownloadType downloadType;

    @Override
    public boolean onAppFeatureSetUp() {
        // Registering with RxBus lets the @Subscribe methods below receive events. Setup then
        // schedules the one-time data-clear cleanup, registers the three actions handled in
        // onStaticBroadCastReceive, and restores downloadType from preferences.
        RxBus.getInstance().register(DownloadStrategy.this);
        deleteDirForClearIfNeed();
        registerStaticBroadcast("com.evmerel.updater.action.notification.DOWNLOAD");
        registerStaticBroadcast("com.evmerel.updater.dialog.action");
        registerStaticBroadcast("com.evmerel.updater.AB_PACKAGE_DELETE");
        initDownloadType();
        return super.onAppFeatureSetUp();
    }

    private void initDownloadType() {
        try {
            // Reads the enum name stored under download_type by onDownloadStart or
            // onDownloadResume, defaulting to NOTI_BACKGROUND_DOWNLOAD when the key is absent.
            // valueOf throws for a name that is not a constant, such as the empty string
            // onDownloadStart can store, and the catch then leaves the field unchanged.
            downloadType = DownloadType.valueOf(PrefsUtils.getString(getContext(), "download_type",
                    DownloadType.NOTI_BACKGROUND_DOWNLOAD.toString()));
        } catch (Exception e) {
            LogUtils.e(TAG, "init downloadType exception =" + e.getMessage());
        }
    }

    @Override
    public boolean onStaticBroadCastReceive(String action, Intent intent) {
        if (null == intent) {
            // A null intent carries no extras to read, so it is passed straight to the base class.
            return super.onStaticBroadCastReceive(action, intent);
        }
        // This local shadows the static field, so the assignment in the resume branch writes the
        // static field through the class name.
        String downloadType = null;
        switch (action) {
            case "com.evmerel.updater.action.notification.DOWNLOAD":
                downloadType = intent.getStringExtra("download_type");
                LogUtils.d(TAG, "downloadType: " + downloadType);
                // Any notification action first removes notification 10001 and collapses the
                // panel, so the user sees the screen the action opens.
                NotificationUtils.cancelNotification(getContext(), 10001);
                CommonUtils.collapsePanels(getContext());
                if ("upgrade_now".equals(downloadType)) {
                    // upgrade_now opens an in-app deep link. setPackage keeps the intent from
                    // resolving to another app, and startActivitySafety starts it from the
                    // strategy's context.
                    Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("updater://upgrade.party/upgrade_now?from=notice_button"));
                    downloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    downloadIntent.setPackage(getContext().getPackageName());
                    JumpUtils.startActivitySafety(getContext(), downloadIntent);
                } else if ("start_google_upgrade_party".equals(downloadType)) {
                    startUpgradeParty();
                } else if ("download_and_install".equals(downloadType)) {
                    onDownloadTrigger(DownloadType.NOTI_DOWNLOAD_AND_INSTALL);
                } else if ("just_download".equals(downloadType)) {
                    onDownloadTrigger(DownloadType.NOTI_BACKGROUND_DOWNLOAD);
                } else if ("resume_download".equals(downloadType)) {
                    // The static type is set before the network check, so resumeDownload and any
                    // later notification decision see NOTI_RESUME_DOWNLOAD.
                    DownloadStrategy.downloadType = DownloadType.NOTI_RESUME_DOWNLOAD;
                    networkNoticeBeforeResumeDownload();
                }
                break;
            case "com.evmerel.updater.dialog.action":
                // Dialog broadcasts carry their choice in the method extra. Only the two download
                // values are handled; any other value is ignored.
                downloadType = intent.getStringExtra("method");
                LogUtils.d(TAG, "downloadType: " + downloadType);
                if ("download_and_install".equals(downloadType)) {
                    onDownloadTrigger(DownloadType.DIALOG_DOWNLOAD_AND_INSTALL);
                } else if ("just_download".equals(downloadType)) {
                    onDownloadTrigger(DownloadType.DIALOG_BACKGROUND_DOWNLOAD);
                }
                break;
            case "com.evmerel.updater.AB_PACKAGE_DELETE":
                // Deleting the A/B package cancels notification 2001. clearDownloadPackage then
                // does the file and record work on the background thread.
                NotificationUtils.cancelNotification(getContext(), 2001);
                clearDownloadPackage();
                break;
        }
        // Every branch falls through to the base class, so this method returns whatever the base
        // class returns.
        return super.onStaticBroadCastReceive(action, intent);
    }

    @Override
    public boolean onNoActivePackageExists(boolean isFotaChecked, boolean isVgcChecked, boolean isFotaServerError,
                                           int fotaFlags, boolean isFotaSameVersion, int vgcFlags, boolean isVgcSameVersion) {
        // With isUpgrade true, any stale FOTA or VGC record left without available info is deleted
        // and BACKGROUND_DELETE_DOWNLOAD is posted. The same-version branch below posts that event
        // again, so subscribers can receive it twice in one call.
        checkDownloadingPackage(true);
        if (isFotaSameVersion || isVgcSameVersion) {
            PrefsUtils.removePrefs(getContext(), "download_finished_time");
            RxBus.getInstance().post(new DownloadEvent(DownloadEvent.BACKGROUND_DELETE_DOWNLOAD));
        }
        return super.onNoActivePackageExists(isFotaChecked, isVgcChecked, isFotaServerError, fotaFlags, isFotaSameVersion, vgcFlags, isVgcSameVersion);
    }

    @Override
    public boolean onNoPassivePackageExists(boolean isFotaChecked, boolean isVgcChecked, int fotaFlag,
                                            boolean isFotaSameVersion, int vgcFlag, boolean isVgcSameVersion) {
        // A passive result only drops the finished timestamp. It neither checks records nor posts
        // a delete event.
        if (isFotaSameVersion || isVgcSameVersion) {
            PrefsUtils.removePrefs(getContext(), "download_finished_time");
        }
        return super.onNoPassivePackageExists(isFotaChecked, isVgcChecked, fotaFlag, isFotaSameVersion, vgcFlag, isVgcSameVersion);
    }

    @Override
    public boolean onPackageDeleteWhenNewChecked(boolean isFotaHasPackage, boolean isVgcHasPackage, boolean isOldFotaChecked,
                                                 boolean isOldVgcChecked, int fotaFlags, boolean isFotaSameVersion, int vgcFlag, boolean isVgcSameVersion) {
        if (isFotaSameVersion || isVgcSameVersion) {
            PrefsUtils.removePrefs(getContext(), "download_finished_time");
            // The delete event is posted only when a side now has a package that the previous
            // check did not cover. For example, isFotaHasPackage true with isOldFotaChecked false
            // posts the event, while both true does not.
            if ((isFotaHasPackage && !isOldFotaChecked) || (isVgcHasPackage && !isOldVgcChecked)) {
                RxBus.getInstance().post(new DownloadEvent(DownloadEvent.BACKGROUND_DELETE_DOWNLOAD));
            }
        }
        return super.onPackageDeleteWhenNewChecked(isFotaHasPackage, isVgcHasPackage, isOldFotaChecked, isOldVgcChecked,
                fotaFlags, isFotaSameVersion, vgcFlag, isVgcSameVersion);
    }

    /**
     * FOTA与VGC包检查成功.
     *
     * @param fotaUpdateInfo FOTA升级包信息
     * @param vgcUpdateInfo VGC升级包信息
     * @param isFotaHasPackage FOTA包非空
     * @param isVgcHasPackage VGC包非空
     * @param isFotaChecked 是否检测过FOTA包
     * @param isVgcChecked 是否检测过VGC包
     * @param isFotaSameVersion FOTA版本相同
     * @param isVgcSameVersion VGC版本相同
     */
    @Override
    public boolean onNewUpdatePackageChecked(UpdateInfo2 fotaUpdateInfo, UpdateInfo2 vgcUpdateInfo, boolean isFotaChecked,
                                             boolean isVgcChecked, boolean isFotaHasPackage, boolean isVgcHasPackage,
                                             boolean isFotaSameVersion, boolean isVgcSameVersion) {
        // The manager's cached available infos and statuses describe the download already in
        // progress, and they are compared with the newly checked infos below.
        DownloadInfoManager manager = DownloadInfoManager.getInstance(getContext());
        UpdateInfo availableFotaInfo = manager.getAvailableUpdate();
        VgcUpdateInfo availableVgcInfo = manager.getAvailableVgcUpdate();
        int fotaStatus = manager.getFotaStatus();
        int vgcStatus = manager.getVgcStatus();
        if (isFotaChecked && isVgcChecked) {
            // When both sides were checked, the helper decides which running download to pause.
            pauseDownloadIfInDownloadRunning(fotaUpdateInfo, vgcUpdateInfo, availableFotaInfo, availableVgcInfo, fotaStatus, vgcStatus);
        } else if (isFotaChecked && fotaUpdateInfo != null) {
            // Only FOTA was checked and it returned an info. If FOTA has no valid download while a
            // non-active VGC download does, that VGC download is paused with the hang flag and its
            // notification is removed.
            if (!manager.isValidStatus(fotaStatus) && availableVgcInfo != null && manager.isValidStatus(vgcStatus)
                    && !availableVgcInfo.isActivePackage()) {
                DownloadInfoManager.getInstance(getContext()).pauseDownload(
                        "vgc_package", true);
                UpdateDownloadNotification.cancelDownloadNotification(getContext());
            }
        } else if (isVgcChecked && vgcUpdateInfo != null) {
            // Mirror of the FOTA branch: a non-active FOTA download is paused when only VGC was
            // checked and VGC itself has no valid download.
            if (!manager.isValidStatus(vgcStatus) && availableFotaInfo != null && manager.isValidStatus(fotaStatus)
                    && !availableFotaInfo.isActivePackage()) {
                DownloadInfoManager.getInstance(getContext()).pauseDownload(
                        "ota_pacakge", true);
                UpdateDownloadNotification.cancelDownloadNotification(getContext());
            }
        }
        // isUpgrade becomes false when either new package is not active, so
        // checkDownloadingPackage still deletes stale records but does not post
        // BACKGROUND_DELETE_DOWNLOAD. Example: a FOTA info with isActivePackage false gives false,
        // while both infos null gives true.
        boolean isUpgrade = true;
        if ((fotaUpdateInfo != null && !fotaUpdateInfo.isActivePackage())
                || (vgcUpdateInfo != null && !vgcUpdateInfo.isActivePackage())) {
            isUpgrade = false;
        }
        checkDownloadingPackage(isUpgrade);
        return super.onNewUpdatePackageChecked(fotaUpdateInfo, vgcUpdateInfo, isFotaChecked, isVgcChecked, isFotaHasPackage,
                isVgcHasPackage, isFotaSameVersion, isVgcSameVersion);
    }

    /**
     * 新旧升级包检查成功,检测中下载的升级包版本是否与达到升级包版本相同
     */
    private void pauseDownloadIfInDownloadRunning(UpdateInfo2 newFotaUpdateInfo, UpdateInfo2 newVgcUpdateInfo, UpdateInfo2 oldFotaUpdateInfo,
                                                  UpdateInfo2 oldVgcUpdateInfo, int fotaStatus, int vgcStatus) {
        // Both new infos must exist; otherwise nothing is paused.
        if (newFotaUpdateInfo == null || newVgcUpdateInfo == null) {
            return;
        }
        // At most one side is paused. Example: FOTA status not valid, VGC status valid and an old
        // VGC info present pauses and hangs the VGC download. Because of the else-if, the FOTA
        // branch is reached only when this condition fails.
        if (!DownloadUtils.isValidDownloadStatus(fotaStatus) && DownloadUtils.isValidDownloadStatus(vgcStatus) && oldVgcUpdateInfo != null) {
            LogUtils.d(TAG, "pause and hang vgc download");
            DownloadInfoManager.getInstance(getContext()).pauseDownload(
                    "vgc_package", true);
        } else if (!DownloadUtils.isValidDownloadStatus(vgcStatus) && DownloadUtils.isValidDownloadStatus(fotaStatus) && oldFotaUpdateInfo != null) {
            LogUtils.d(TAG, "pause and hang fota DOWNLOAD");
            DownloadInfoManager.getInstance(getContext()).pauseDownload(
                    "ota_pacakge", true);
        }
    }

    @Override
    public boolean onSystemUpdateStart(String tag, String filePath, String version, BaseFrameUtils.UpdateMethod method) {
        // Both downloads are cancelled once a system update starts, so no package keeps
        // downloading during installation.
        DownloadInfoManager.getInstance(getContext()).cancelDownloads(new String[]{"ota_pacakge", "vgc_package"});
        return super.onSystemUpdateStart(tag, filePath, version, method);
    }

    @Override
    public boolean onSystemUpdateSucceed(String tag, BaseFrameUtils.UpdateMethod method) {
        // For local or FOTA tags, success and failure below are handled the same way: package
        // files are cleaned up and any open dialog is closed.
        if (InstallUtils.isLocalOrFotaType(tag)) {
            checkIfNeedToDeletePackageAfterUpdate();
            CommonUtils.cancelAnyDialog(getContext());
        }
        return super.onSystemUpdateSucceed(tag, method);
    }

    @Override
    public boolean onSystemUpdateFailed(String tag, String failedTimes, String errorCode, String failReason, BaseFrameUtils.UpdateMethod method) {
        if (InstallUtils.isLocalOrFotaType(tag)) {
            checkIfNeedToDeletePackageAfterUpdate();
            CommonUtils.cancelAnyDialog(getContext());
        }
        return super.onSystemUpdateFailed(tag, failedTimes, errorCode, failReason, method);
    }

    @Override
    public boolean onInstallPackageFailed(String tag, String errorCode, String actionPolicy, int failedCode, BaseFrameUtils.InstallStrategy installStrategy) {
        // A failed install only closes dialogs, and only for the OTA_FOTA tag.
        if (BaseFrameUtils.PackageType.OTA_FOTA.toString().equals(tag)) {
            CommonUtils.cancelAnyDialog(getContext());
        }
        return super.onInstallPackageFailed(tag, errorCode, actionPolicy, failedCode, installStrategy);
    }

    private void startUpgradeParty() {
        // The factory may return null, in which case nothing happens. A failure in prepare is
        // logged and swallowed, so the broadcast handler carries on.
        UpgradeParty upgradeParty = UpgradePartyFactory.create();
        if (upgradeParty != null) {
            try {
                upgradeParty.prepare(getContext());
            } catch (Exception e) {
                LogUtils.i(TAG, "<startUpgradeParty> err:" + e.getMessage());
            }
        }
    }

    public void onDownloadTrigger(final DownloadType type) {
        // Only the four dialog and notification trigger types go further. Any other type,
        // including NOTI_RESUME_DOWNLOAD, is ignored here.
        if (type == DownloadType.DIALOG_BACKGROUND_DOWNLOAD ||
                type == DownloadType.DIALOG_DOWNLOAD_AND_INSTALL ||
                type == DownloadType.NOTI_BACKGROUND_DOWNLOAD ||
                type == DownloadType.NOTI_DOWNLOAD_AND_INSTALL) {
            final UpdateInfo updateInfo = PrefsUtils.getUpdateInfo(getContext(), true);
            // A non-empty result from the Android upgrade check is the key used to look up
            // incompatible apps. An empty result skips the warning and continues straight to the
            // download.
            final String upgradeCheckResult = CommonUtils.prepareAndroidUpgrageCheck(getContext(), updateInfo);
            if (!TextUtils.isEmpty(upgradeCheckResult)) {
                // To pop up simple document which contains incompatible apps info
                long time = CommonUtils.countTime(new CallBack() {
                    @Override
                    public boolean execute() {
                        List<AppInfo> appInfoList = Configs.IncompatibleAppsConfig
                                .getIncompatibleAppList(getContext(), upgradeCheckResult, SystemClock.elapsedRealtime());
                        if (appInfoList != null && appInfoList.size() > 0) {
                            // der names the trigger for the warning dialog and its events. Only
                            // the four types admitted above reach here, so each maps to one of the
                            // four strings.
                            String der = "unknow";
                            switch (type) {
                                case DIALOG_BACKGROUND_DOWNLOAD:
                                    der = "dialog_background_download";
                                    break;
                                case DIALOG_DOWNLOAD_AND_INSTALL:
                                    der = "dialog_downloadand_install";
                                    break;
                                case NOTI_BACKGROUND_DOWNLOAD:
                                    der = "noti_background_download";
                                    break;
                                case NOTI_DOWNLOAD_AND_INSTALL:
                                    der = "noti_downloadand_install";
                                    break;
                            }
                            // Notification-triggered paths may first show the continue tip through
                            // FlipInnerOuterUtil before the warning appears.
                            if (TextUtils.equals(der, "noti_downloadand_install") || TextUtils.equals(der, "noti_background_download")) {
                                FlipInnerOuterUtil.showContinueTipsIfNeed(getContext());
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), CommonUtils.getDialogThemeId());
                            // The dialog is not cancelable, so the user can leave it only through
                            // its buttons. The created dialog is handed to PopDialogUtils to be
                            // filled and shown.
                            builder.setCancelable(false);
                            AlertDialog mAlertDialog = builder.create();
                            final String finalDer = der;
                            ButtonClickInterface buttonClickInterface = new ButtonClickInterface() {
                                @Override
                                public void onButtonClick(int which) {
                                    // On the positive button, the event is posted, the accepted
                                    // version is stored under
                                    // update_continue_incompatible_warning_version (an empty
                                    // string when there is no info), the upgrade continues, and
                                    // the dialog is dismissed last.
                                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_POSITIVE_INCOMPATIBLE_WARNING, ConstantsUtils.DialogType.ANDROID_UPGRADE_INCOMPATIBLE_APPS_WARNING, finalDer));
                                    String flagVersion = updateInfo != null ? updateInfo.getVersion() : "";
                                    LogUtils.d(TAG, "Click to positive:flagVersion=" + flagVersion);
                                    PrefsUtils.putString(getContext(), "update_continue_incompatible_warning_version", flagVersion);
                                    continueUpgrade(type);
                                    if (mAlertDialog != null && mAlertDialog.isShowing()) {
                                        mAlertDialog.dismiss();
                                    }
                                }
                            };
                            PopDialogUtils.showIncompatibleWarning(
                                    getContext(), mAlertDialog, appInfoList, upgradeCheckResult, der, true, buttonClickInterface);
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void executeFinally(boolean isShow) {
                        if (!isShow) {
                            continueUpgrade(type);
                        }
                    }
                });
                // countTime returns the elapsed time it measured, which is logged along with the
                // trigger type.
                LogUtils.d(TAG, "<--showIncompatibleWarning-->" + type.toString() + "|countTime=" + time);
            } else {
                continueUpgrade(type);
            }
        }
    }

    private void continueUpgrade(DownloadType downloadType) {
        // The type is stored before isReadyForDownload runs, because that method reads the static
        // field when it decides whether to show a download notification.
        DownloadStrategy.downloadType = downloadType;
        NetWorkType netWorkType = CommonUtils.getNetworkConnectType(getContext());
        isReadyForDownload(netWorkType);
        // The auto-download prompt is considered only on Wi-Fi, after the readiness check has
        // started.
        if (NetWorkType.WIFI == netWorkType) {
            checkIfNeedPopAutoDownloadSwitchInduce();
        }
    }

    private void checkIfNeedPopAutoDownloadSwitchInduce() {
        // Returns early when auto-download is already on or the last prompt was within 5184000000
        // ms, which is sixty days. Math.abs also treats a recorded time in the future as recent.
        // When the prompt was never shown, the stored value is 0, the gap is huge, and the dialog
        // appears.
        if (CommonUtils.isAutoDownloadSwitchOn(getContext()) ||
                Math.abs(System.currentTimeMillis() - getLastPopAutoDownloadInduceDialogTime()) <=
                        5184000000L) {
            return;
        }

        PopDialogUtils.showOneDialog(getContext(),
                104, false);
        // The time is recorded right after showing the dialog, so the sixty-day window starts from
        // this prompt.
        recordLastPopAutoDownloadInduceDialogTime();
    }

    private void checkIfNeedToDeletePackageAfterUpdate() {

        // On virtual A/B devices whose last OTA type was AB, each side's record and directory are
        // deleted when that side still has info; otherwise only its directory is reset. FOTA is
        // judged by getAvailableUpdate and VGC by getVgcDownloadInfo.
        if (InstallUtils.isVirtualAbEnabled()
                && "AB".equals(InstallUtils.getLastPkOtaType(getContext()))) {
            if (DownloadInfoManager.getInstance(getContext()).getAvailableUpdate() != null) {
                DownloadInfoManager.getInstance(getContext()).deleteRecordAndDirectory("ota_pacakge");
            } else {
                DownloadInfoManager.getInstance(getContext()).resetDownloadDirectory("ota_pacakge");
            }
            if (DownloadInfoManager.getInstance(getContext()).getVgcDownloadInfo() != null) {
                DownloadInfoManager.getInstance(getContext()).deleteRecordAndDirectory("vgc_package");
            } else {
                DownloadInfoManager.getInstance(getContext()).resetDownloadDirectory("vgc_package");
            }
        } else if (CommonUtils.isSecureBootOpen(getContext()) || CommonUtils.isFBE()
                || InstallUtils.isVirtualAbEnabled()) {
            SimpleScheduler.runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    if (!DownloadInfoManager.getInstance(getContext()).isOtaStatusActive()) {
                        DownloadInfoManager.getInstance(getContext()).resetDownloadDirectory(
                                "ota_pacakge");
                    }
                    if (!DownloadInfoManager.getInstance(getContext())
                            .isDownloadActive("vgc_package")) {
                        DownloadInfoManager.getInstance(getContext()).resetDownloadDirectory(
                                "vgc_package");
                    }
                    // The local-upgrade directory is reset on this path whatever the state of the
                    // two downloads.
                    DownloadInfoManager.getInstance(getContext()).resetLocalUpgradeDirectory();
                }
            });

        }
    }

    private void checkDownloadingPackage(boolean isUpgrade) {
        DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
        // Statuses are queried live here rather than read from cache, so the decision reflects the
        // current download state.
        int fotaStatus = downloadInfoManager.queryFotaStatus();
        int vgcStatus = downloadInfoManager.queryVgcStatus();
        boolean latestVersion = false;
        boolean isFotaValid = downloadInfoManager.isValidStatus(fotaStatus);
        boolean isFotaFinished = downloadInfoManager.isFinished(fotaStatus);
        boolean isVgcValid = downloadInfoManager.isValidStatus(vgcStatus);
        boolean isVgcFinished = downloadInfoManager.isFinished(vgcStatus);

        boolean isFotaInfoEmpty = downloadInfoManager.getAvailableUpdate() == null;
        boolean isVgcInfoEmpty = downloadInfoManager.getAvailableVgcUpdate() == null;

        LogUtils.d(TAG, "fota dl status: " + fotaStatus + ",fota info is null ?: " + isFotaInfoEmpty
                + ", vgc dl status: " + vgcStatus + ", vgc info is null ? " + isVgcInfoEmpty);

        // A FOTA download that is valid or finished but no longer has an available update is
        // stale, and it is deleted unless an update is being installed. Example: a finished
        // status, null getAvailableUpdate and no update running lead to deleting the record and
        // resetting the directory.
        if ((isFotaValid || isFotaFinished)
                && isFotaInfoEmpty && !CommonUtils.isUpdating()) {
            LogUtils.d(TAG, "ota current downloaded is not latest, delete it");
            downloadInfoManager.deleteOtaRecord();
            downloadInfoManager.resetDownloadDirectory("ota_pacakge");
            latestVersion = true;
        }

        // Same rule for VGC, using the VGC record and directory.
        if ((isVgcValid || isVgcFinished)
                && isVgcInfoEmpty && !CommonUtils.isUpdating()) {
            LogUtils.d(TAG, "vgc current downloaded is not latest, delete it");
            downloadInfoManager.deleteDownloadRecord("vgc_package");
            downloadInfoManager.resetDownloadDirectory("vgc_package");
            latestVersion = true;
        }
        // latestVersion is true only when something was deleted. The finished timestamp is then
        // cleared, and the delete event is posted only for upgrade checks.
        if (latestVersion) {
            PrefsUtils.removePrefs(getContext(), "download_finished_time");
            if (isUpgrade) {
                RxBus.getInstance().post(new DownloadEvent(DownloadEvent.BACKGROUND_DELETE_DOWNLOAD));
            }
        }
    }

    @Override
    public boolean onDownloadDelete() {
        // Deleting a download also drops the finished time, the succeed callback and the progress
        // notification, so nothing refers to the removed package.
        PrefsUtils.removePrefs(getContext(), "download_finished_time");
        DownloadUtils.clearDownloadSucceedCallback(getContext());
        UpdateDownloadNotification.cancelDownloadNotification(getContext());
        return super.onDownloadDelete();
    }

    @Override
    public boolean onDownloadHang(String tag) {
        // A hung download loses its finished time and succeed callback but keeps its notification.
        PrefsUtils.removePrefs(getContext(),
                "download_finished_time");
        DownloadUtils.clearDownloadSucceedCallback(getContext());
        return super.onDownloadHang(tag);
    }

    @Override
    public boolean onDownloadFailed(UpdateInfo2 fotaInfo, UpdateInfo2 vgcInfo, String tag, int retryTimes, int retryMax, String errorTrace) {
        // The log labels retryTimes as the fail code, matching how the value is compared below.
        LogUtils.d(TAG, "onDownloadFailed ! downloadType=" + downloadType + ", failCode=" + retryTimes);
        DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
        // Both records are deleted whatever the tag, and the shared retry counter, also raised by
        // install check failures, goes up by one.
        downloadInfoManager.deleteOtaRecord();
        downloadInfoManager.deleteDownloadRecord("vgc_package");
        addDownloadRetryTimes();
        // A value of 302 is forwarded as a DOWNLOAD_FAILED_CODE event carrying it. Otherwise, on
        // virtual A/B devices and for any value but 1000, a failure notification is sent only for
        // the seven listed user-started types; a null type sends nothing.
        if (retryTimes == 302) {
            RxBus.getInstance().post(new DownloadEvent(DownloadEvent.DOWNLOAD_FAILED_CODE, retryTimes));
        } else if (retryTimes != 1000 && InstallUtils.isVirtualAbEnabled() && (downloadType == DownloadType.DIALOG_BACKGROUND_DOWNLOAD
                || downloadType == DownloadType.DIALOG_DOWNLOAD_AND_INSTALL
                || downloadType == DownloadType.NOTI_BACKGROUND_DOWNLOAD
                || downloadType == DownloadType.NOTI_DOWNLOAD_AND_INSTALL
                || downloadType == DownloadType.NOTI_RESUME_DOWNLOAD
                || downloadType == DownloadType.NORMAL_MANUAL_DOWNLOAD
                || downloadType == DownloadType.ACTIVITY_RESUME_DOWNLOAD)) {
            InduceNotificationManager.getInstance().sendDownloadFailedNotification(getContext());
        }
        return super.onDownloadFailed(fotaInfo, vgcInfo, tag, retryTimes, retryMax, errorTrace);
    }

    @Override
    public boolean onDownloadStart(ArrayList<UpdateConfig> updateConfigs) {
        boolean isForce = false;
        String downloadType = "";
        // The OTA config wins and ends the loop. Without one, the last non-null config's values
        // are kept. Examples: [vgc, ota] uses the OTA values, and [vgc] uses the VGC values. An
        // empty list leaves isForce false and the channel empty.
        for (UpdateConfig config : updateConfigs) {
            if (config != null && "ota_pacakge".equals(config.getTag())) {
                isForce = config.isForced();
                downloadType = config.getChannel();
                break;
            }else if (config != null){
                isForce = config.isForced();
                downloadType = config.getChannel();
            }
        }
        LogUtils.d(TAG, "downloadType=" + downloadType);
        try {
            // The channel holds the enum name set by startUpdateDownload. An empty or unknown name
            // makes valueOf throw, and the static type is left as it was.
            DownloadStrategy.downloadType = DownloadType.valueOf(downloadType);
        }catch (Exception e){
            LogUtils.d(TAG, "DownloadType excepton "+e.getMessage());
        }
        PrefsUtils.putBoolean(getContext(), "is_download_in_manual_way", isForce);
        // The channel string is stored as given, even when it is empty; initDownloadType tolerates
        // that on the next setup.
        PrefsUtils.putString(getContext(), "download_type", downloadType);
        DownloadUtils.clearDownloadSucceedCallback(getContext());
        // Starting a download drops any manual-pause mark and the notifications 10001 and 2001
        // that the broadcast handlers also cancel.
        PrefsUtils.removePrefs(getContext(), "manual_pause_version");
        NotificationUtils.cancelNotification(getContext(), 10001);
        NotificationUtils.cancelNotification(getContext(), 2001);
        return super.onDownloadStart(updateConfigs);
    }

    @Override
    public boolean onDownloadResume(String tag, boolean isForce, String downloadType) {
        // Only the two known tags persist the force flag and type, and both do it the same way.
        // Any tag still clears the manual-pause version.
        if ("ota_pacakge".equals(tag)) {
            PrefsUtils.putBoolean(getContext(), "is_download_in_manual_way", isForce);
            PrefsUtils.putString(getContext(),"download_type",downloadType);
        } else if ("vgc_package".equals(tag)) {
            PrefsUtils.putBoolean(getContext(), "is_download_in_manual_way", isForce);
            PrefsUtils.putString(getContext(),"download_type",downloadType);
        }
        PrefsUtils.removePrefs(getContext(), "manual_pause_version");
        return super.onDownloadResume(tag, isForce, downloadType);
    }

    @Subscribe(threadType = RunningThreadType.mainThread)
    private void onInstallEvent(InstallEvent installEvent) {
        // Install checks share the download retry counter: a failure adds one and a success resets
        // it to 0. A failed A/B space check cancels notification 1006.
        switch (installEvent.getEventId()) {
            case InstallEvent.CHECK_FAILED:
                addDownloadRetryTimes();
                break;
            case InstallEvent.AB_SPACE_VERIFY_FAILED:
                NotificationUtils.cancelNotification(getContext(), 1006);
                break;
            case InstallEvent.CHECK_SUCCEED:
                PrefsUtils.putInt(getContext(), "download_retry_times", 0);
                break;
        }
    }

    private void addDownloadRetryTimes() {
        // The counter starts at 0 when unset. Example: a stored 2 becomes 3.
        int times = PrefsUtils.getInt(getContext(), "download_retry_times", 0);
        PrefsUtils.putInt(getContext(), "download_retry_times", times + 1);
    }

    private void networkNoticeBeforeResumeDownload() {
        NetWorkType networkType = CommonUtils.getNetworkConnectType(getContext());
        // Wi-Fi and Bluetooth resume immediately, no network shows dialog 102, and mobile shows
        // one dialog chosen by mobileNetworkDownloadCheck. Results 0 to 4 each map to their own
        // dialog and any other result to 101, so on mobile the download is never resumed directly
        // here.
        switch (networkType) {
            case NULL:
                PopDialogUtils.showOneDialog(getContext(), 102, true);
                break;
            case WIFI:
            case BLUETOOTH:
                resumeDownload();
                break;
            case MOBILE:
                int dataNetworkCheckResult = CommonUtils.mobileNetworkDownloadCheck(getContext());
                if (dataNetworkCheckResult == 4) {
                    PopDialogUtils.showOneDialog(getContext(),
                            111, true);
                } else if (dataNetworkCheckResult == 3) {
                    PopDialogUtils.showOneDialog(getContext(),
                            110, true);
                } else if (dataNetworkCheckResult == 2) {
                    PopDialogUtils.showOneDialog(getContext(),
                            107, true);
                } else if (dataNetworkCheckResult == 1) {
                    PopDialogUtils.showOneDialog(getContext(),
                            105, true);
                } else if (dataNetworkCheckResult == 0) {
                    PopDialogUtils.showOneDialog(getContext(),
                            106, true);
                } else {
                    PopDialogUtils.showOneDialog(getContext(),
                            101, true);
                }
                break;
            default:
                LogUtils.i(TAG, "Network status can not be matched!");
                break;
        }
    }

    private void resumeDownload() {
        DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
        UpdateInfo otaInfo = DownloadInfoManager.getInstance(getContext()).getAvailableUpdate();
        VgcUpdateInfo vgcInfo = DownloadInfoManager.getInstance(getContext()).getAvailableVgcUpdate();
        long otaFileLength = otaInfo != null ? otaInfo.getFileLength() : 0; // 总大小
        long vgcFileLength = vgcInfo != null ? vgcInfo.getFileLength() : 0; // 总大小
        // The bytes still to fetch are each total length minus its current bytes. Example: FOTA
        // 1000 with 400 done and VGC 200 with 200 done give 600. A side without info counts as
        // length 0, but its current bytes are still subtracted.
        long remainLengthNeedToDownload = otaFileLength - downloadInfoManager.getOtaCurrentBytes() + vgcFileLength - downloadInfoManager.getVgcCurrentBytes();
        long reservedSpace = otaInfo != null ? otaInfo.getReservedStorage() : 0; //预留空间 可能为空
        // The FOTA reserved storage is added on top; the previous example with 50 reserved needs
        // 650. Nothing resumes when storage is short.
        long StrategyRequestSpace = remainLengthNeedToDownload + reservedSpace;
        if (!CommonUtils.checkEnoughStorage(getContext(), StrategyRequestSpace, true)) {
            return;
        }
        // Each paused package is resumed on its own; the first flag is true off Wi-Fi, matching
        // how a fresh download is configured. This reads the static downloadType, which falls back
        // to background notification download when it is unset.
        if (downloadType == null) {
            downloadType = DownloadType.NOTI_BACKGROUND_DOWNLOAD;
        }
        if (DownloadInfoManager.getInstance(getContext()).isFotaPaused()) {
            DownloadInfoManager.getInstance(getContext()).resumeDownload("ota_pacakge",
                    !CommonUtils.isNetworkWifi(getContext()), true, true,downloadType.toString());
        }
        if (DownloadInfoManager.getInstance(getContext()).isVgcPaused()) {
            DownloadInfoManager.getInstance(getContext()).resumeDownload("vgc_package",
                    !CommonUtils.isNetworkWifi(getContext()), true, true,downloadType.toString());
        }
        // Data is emitted for the OTA tag after either resume, including when only VGC was
        // resumed.
        DownloadInfoManager.getInstance(getContext()).emitData("ota_pacakge");
    }

    private void networkNoticeBeforeDownload() {

        // Infos are fetched fresh here, and the reserved space comes from FOTA only, defaulting to
        // 0.
        final UpdateInfo fotaInfo = CommonUtils.getAvailableFotaInfo(getContext(), true);
        final VgcUpdateInfo vgcInfo = CommonUtils.getAvailableVgcInfo(getContext(), true);
        long reservedSpace = fotaInfo != null ? fotaInfo.getReservedStorage() : 0; //预留空间 可能为空
        // With no info on either side, or storage not mounted, the user gets an error toast and no
        // download starts.
        if ((fotaInfo == null && vgcInfo == null) || !CommonUtils.isSdcardMounted(getContext())) {
            CommonUtils.postToast(getContext(), R.string.background_check_error,
                    Toast.LENGTH_SHORT);
            return;
        }
        // Unlike resumeDownload, the full combined package length is needed, since nothing is
        // downloaded yet.
        long lengthOfTheDownloadPackage = CommonUtils.getTotalPackageLength(fotaInfo, vgcInfo);
        long StrategyRequestSpace = lengthOfTheDownloadPackage + reservedSpace;
        //检查手机剩余存储空间
        if (!CommonUtils.checkEnoughStorage(getContext(), StrategyRequestSpace, true)) {
            // When storage is short, a download notification may be shown so the user can come
            // back to it later.
            checkIfNeedShowDownloadNotification(downloadType, fotaInfo, vgcInfo);
            return;
        }
        NetWorkType netWorkType = CommonUtils.getNetworkConnectType(getContext());
        // The switch matches resumeDownload, except that no network also shows a download
        // notification before dialog 102.
        switch (netWorkType) {
            case WIFI:
            case BLUETOOTH:
                startUpdateDownload(fotaInfo, vgcInfo);
                break;
            case NULL:
                checkIfNeedShowDownloadNotification(downloadType, fotaInfo, vgcInfo);
                PopDialogUtils.showOneDialog(getContext(), 102, true);
                break;
            case MOBILE:
                LogUtils.i(TAG, "networkNoticeBeforeDownload, DIALOG_MOBILE_NETWORK");
                int dataNetworkCheckResult = CommonUtils.mobileNetworkDownloadCheck(getContext());
                if (dataNetworkCheckResult == 4) {
                    PopDialogUtils.showOneDialog(getContext(),
                            111, true);
                } else if (dataNetworkCheckResult == 3) {
                    PopDialogUtils.showOneDialog(getContext(),
                            110, true);
                } else if (dataNetworkCheckResult == 2) {
                    PopDialogUtils.showOneDialog(getContext(),
                            107, true);
                } else if (dataNetworkCheckResult == 1) {
                    PopDialogUtils.showOneDialog(getContext(),
                            105, true);
                } else if (dataNetworkCheckResult == 0) {
                    PopDialogUtils.showOneDialog(getContext(),
                            106, true);
                } else {
                    PopDialogUtils.showOneDialog(getContext(),
                            101, true);
                }
                break;
            default:
                LogUtils.i(TAG, "Network status can not be matched!");
                break;
        }
    }

    private boolean isReadyForDownload(NetWorkType netWorkType) {
        boolean result;

        DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
        UpdateInfo otaInfo = downloadInfoManager.getAvailableUpdate();
        VgcUpdateInfo vgcInfo = downloadInfoManager.getAvailableVgcUpdate();
        // A side counts as downloading only when it has available info and an active download. For
        // such a side the manager's info is kept; otherwise the stored preference info is used.
        boolean isOtaDownloading = otaInfo != null && downloadInfoManager.isDownloadActive("ota_pacakge");
        boolean isVgcDownloading = vgcInfo != null && downloadInfoManager.isDownloadActive("vgc_package");
        if (!isOtaDownloading) {
            otaInfo = PrefsUtils.getUpdateInfo(getContext(), true);
        }
        if (!isVgcDownloading) {
            vgcInfo = PrefsUtils.getVgcUpdateInfo(getContext(),true);
        }
        // A side needs download when it is marked for enhanced download or the assistant-silent
        // check holds.
        boolean isNeedDownloadOta = otaInfo != null && (otaInfo.isEnhancedDownload() || AssistantUtils.isAssistantSilent(otaInfo));
        boolean isNeedDownloadVgc = vgcInfo != null && (vgcInfo.isEnhancedDownload() ||  AssistantUtils.isAssistantSilent(otaInfo));

        // When only one side needs download, the other side is dropped unless it is already
        // downloading. Example: FOTA idle, VGC needing download and FOTA not gives otaInfo null,
        // so only VGC is checked.
        if (!isOtaDownloading && isNeedDownloadVgc && !isNeedDownloadOta) {
            otaInfo = null;
        }
        if (!isVgcDownloading && isNeedDownloadOta && !isNeedDownloadVgc) {
            vgcInfo = null;
        }

        switch (netWorkType) {
            // Mobile data is allowed unless the roaming check blocks it, in which case dialog 111
            // is shown. Having no network shows a notification and dialog 102. Any other type is
            // allowed.
            case MOBILE:
                result = true;
                if (VgcCustomManager.getInstance().shouldBlockRoamingCheck(getContext())) {
                    PopDialogUtils.showOneDialog(getContext(),
                            111, true);
                    result = false;
                }
                break;
            case BLUETOOTH:
            case WIFI:
                result = true;
                break;
            case NULL:
                checkIfNeedShowDownloadNotification(downloadType, otaInfo, vgcInfo);
                PopDialogUtils.showOneDialog(getContext(), 102, true);
                result = false;
                break;
            default:
                result = true;
                break;
        }
        LogUtils.i(TAG, "isReadyForDownload result: " + result);
        // A ready network starts a forced PrepareDownloadCheckTask on the infos chosen above. The
        // caller never reads the returned result.
        if (result) {
            PrepareDownloadCheckTask task = new PrepareDownloadCheckTask(getContext(), otaInfo, vgcInfo);
            task.setForceCheck(true);
            task.execute();
        }
        return result;
    }

    @Subscribe(threadType = RunningThreadType.mainThread)
    private void onCheckEvent(CheckEvent checkEvent) {
        // Check events are ignored while the updater main activity is in front, and every case
        // below acts only on background events.
        if (null == checkEvent || CommonUtils.isUpdaterMainActivity(getContext())) {
            LogUtils.i(TAG, "is updater main activity.");
            return;
        }
        int eventId = checkEvent.getEventId();
        LogUtils.i(TAG, "Get check event : " + eventId);
        switch (eventId) {
            case CheckEvent.CHECK_DONE_BEFORE_MANUAL_DOWNLOAD:
                if (checkEvent.isBackGround()) {
                    // A finished pre-download check goes through the network and storage prompts
                    // before the download starts.
                    networkNoticeBeforeDownload();
                }
                break;
            case CheckEvent.UP_TO_DATE:
                if (checkEvent.isBackGround()) {
                    LogUtils.i(TAG, "Toast: already newest");
                    CommonUtils.postToast(getContext(), R.string.already_newest_toast,
                            Toast.LENGTH_LONG);
                }
                break;
            case CheckEvent.ERROR_SERVER_RESPONSE_BEFORE_MANUAL_DOWNLOAD:
            case CheckEvent.ERROR_CONNECT_TO_SERVER_BEFORE_MANUAL_DOWNLOAD:
                if (checkEvent.isBackGround()) {
                    CommonUtils.postToast(getContext(), R.string.background_check_error,
                            Toast.LENGTH_LONG);
                }
                break;
            default:
                break;
        }
    }

    @Subscribe(threadType = RunningThreadType.mainThread)
    private void onClickEvent(ClickEvent clickEvent) {
        int eventId = clickEvent.getEventId();
        LogUtils.i(TAG, "Get click event : " + eventId);
        // Both infos are read before the switch, whatever the event id, including for pause
        // clicks.
        UpdateInfo fotaInfo = CommonUtils.getAvailableFotaInfo(getContext(), true);
        VgcUpdateInfo vgcInfo = CommonUtils.getAvailableVgcInfo(getContext(), true);
        switch (eventId) {
            case ClickEvent.TO_START_DOWNLOAD:
                // Starting from a background click skips the network dialog and goes straight to
                // startUpdateDownload, which still checks connectivity.
                if (clickEvent.isBackGround()) {
                    if (fotaInfo == null && vgcInfo == null) {
                        CommonUtils.postToast(getContext(), R.string.background_check_error,
                                Toast.LENGTH_SHORT);
                        return;
                    }
                    startUpdateDownload(fotaInfo, vgcInfo);
                }
                break;
            case ClickEvent.TO_CONTINUE:
                if (clickEvent.isBackGround()) {
                    resumeDownload();
                }
                break;
            case ClickEvent.TO_PAUSE_NOW:
                DownloadInfo otaDownloadInfo = DownloadInfoManager.getInstance(getContext()).getOtaDownloadInfo();
                DownloadInfo vgcDownloadInfo = DownloadInfoManager.getInstance(getContext()).getVgcDownloadInfo();
                int fotaStatus = otaDownloadInfo == null ? -1 : otaDownloadInfo.getStatus();
                int vgcStatus = vgcDownloadInfo == null ? -1 : vgcDownloadInfo.getStatus();
                // A status of -1 stands for a missing record. When either side is downloading or
                // paused, the joined version string is stored so other code can tell the user
                // paused it. onDownloadStart and onDownloadResume clear it again.
                if (DownloadInfoManager.getInstance(getContext()).isAnyDownloading(fotaStatus, vgcStatus)
                        || DownloadInfoManager.getInstance(getContext()).isAnyPaused(fotaStatus, vgcStatus)) {
                    String otaVersion = otaDownloadInfo == null ? null : otaDownloadInfo.getDownloadingVersion();
                    String vgcVersion = vgcDownloadInfo == null ? null : vgcDownloadInfo.getDownloadingVersion();
                    final String versionSplice = VersionUtils.getVersionSplice(otaVersion, vgcVersion);
                    PrefsUtils.putString(getContext(), "manual_pause_version", versionSplice);
                }
                // The 300 ms delay lets the pause settle before the statuses are re-queried. The
                // induce notification appears only when a side is paused and no manual download is
                // in progress.
                BackgroundThread.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
                        final int otaStatus = downloadInfoManager.queryFotaStatus();
                        final int vgcStatus = downloadInfoManager.queryVgcStatus();
                        if (downloadInfoManager.isAnyPaused(otaStatus, vgcStatus) && !DownloadUtils.isManualDownloadInProgress(getContext())) {
                            InduceNotificationManager.getInstance().showDownloadInduceNotiWhenPaused(getContext());
                        }
                    }
                }, 300);
                break;
            case ClickEvent.MOBILE_DOWNLOAD_TO_CANCEL_ACTION:
                // Cancelling a mobile download from the background may leave a download
                // notification, as long as some info exists.
                if (clickEvent.isBackGround() && (fotaInfo != null || vgcInfo != null)) {
                    checkIfNeedShowDownloadNotification(downloadType, fotaInfo, vgcInfo);
                }
                break;
            default:
                break;
        }
    }

    @Subscribe(threadType = RunningThreadType.io)
    private void onDialogEvent(DialogEvent dialogEvent) {
        if (null == dialogEvent) {
            return;
        }
        int eventId = dialogEvent.getEventId();
        switch (eventId) {
            case DialogEvent.DIALOG_CLICK_AB_SPACE_NOT_ENOUGH_DELETE_PACKAGE:
                clearDownloadPackage();
                break;
            default:
                break;
        }
    }

    @Subscribe(threadType = RunningThreadType.mainThread)
    private void onDownloadEvent(DownloadEvent downloadEvent) {
        if (null == downloadEvent) {
            return;
        }
        int eventId = downloadEvent.getEventId();
        int fotaStatus = downloadEvent.getFotaStatus();
        int vgcStatus = downloadEvent.getVgcStatus();
        LogUtils.i(TAG, "Get download event : " + eventId + ", mLastFotaStatus: " + mLastFotaStatus + ", mLastVgcStatus: " + mLastVgcStatus);
        switch (eventId) {
            case DownloadEvent.REFRESH_PROGRESS:
                // Progress ticks with unchanged statuses do nothing, so each pause transition is
                // acted on once.
                if (mLastFotaStatus != fotaStatus || mLastVgcStatus != vgcStatus) {
                    mLastFotaStatus = fotaStatus;
                    mLastVgcStatus = vgcStatus;
                    if (DownloadInfoManager.getInstance(getContext()).isAnyPaused(mLastFotaStatus, mLastVgcStatus)) {
                        // Unlike the pause click, this path requires a manual download in
                        // progress, and it skips pauses caused by the memory-leak case. The 300 ms
                        // re-query makes sure the download is still paused before notifying.
                        if (!DownloadInfoManager.getInstance(getContext()).isOtaPausedForMemoryLeak()
                                && DownloadUtils.isManualDownloadInProgress(getContext())) {
                            LogUtils.d(TAG, "Download status is paused! Update interface!");
                            BackgroundThread.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
                                    final int otaStatus = downloadInfoManager.queryFotaStatus();
                                    final int vgcStatus = downloadInfoManager.queryVgcStatus();
                                    if (downloadInfoManager.isAnyPaused(otaStatus, vgcStatus)) {
                                        InduceNotificationManager.getInstance().showDownloadInduceNotiWhenPaused(getContext());
                                    }
                                }
                            }, 300);
                        }
                    }
                }
                break;
        }
    }

    private void startUpdateDownload(UpdateInfo fotaInfo, VgcUpdateInfo vgcInfo) {
        LogUtils.d(TAG, "startUpdateDownload");
        // Nothing starts while an update is installing. Without a network, only a download
        // notification may be shown.
        if (CommonUtils.isUpdating()) {
            LogUtils.i(TAG, "isUpdating return.");
            return;
        }
        if (!CommonUtils.isNetworkConnect(getContext())) {
            checkIfNeedShowDownloadNotification(downloadType, fotaInfo, vgcInfo);
            return;
        }
        if (downloadType == null) {
            downloadType = DownloadType.NOTI_BACKGROUND_DOWNLOAD;
        }
        DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
        int fotaStatus = downloadInfoManager.getFotaStatus();
        int vgcStatus = downloadInfoManager.getVgcStatus();
        boolean isOtaAddDownload = false;
        boolean isVgcAddDownload = false;
        if (fotaInfo != null) {
            // A side with a valid, unfinished status is resumed rather than added again. The first
            // resume flag is true off Wi-Fi, and data is emitted so listeners refresh.
            if (downloadInfoManager.isValidStatus(fotaStatus) && !downloadInfoManager.isFinished(fotaStatus)) {
                isOtaAddDownload = true;
                downloadInfoManager.resumeDownload("ota_pacakge",
                        !CommonUtils.isNetworkWifi(getContext()), true, true,downloadType.toString());
                downloadInfoManager.emitData("ota_pacakge");
            }
        }

        if (vgcInfo != null) {
            if (downloadInfoManager.isValidStatus(vgcStatus) && !downloadInfoManager.isFinished(vgcStatus)) {
                isVgcAddDownload = true;
                downloadInfoManager.resumeDownload("vgc_package",
                        !CommonUtils.isNetworkWifi(getContext()), true, true,downloadType.toString());
                downloadInfoManager.emitData("vgc_package");
            }
        }
        // Both sides resumed means there is nothing new to add. With no info on either side, there
        // is nothing to download.
        if (isOtaAddDownload && isVgcAddDownload) {
            return;
        }
        if (fotaInfo == null && vgcInfo == null) {
            return;
        }

        boolean isOtaNeedAutoDownload = fotaInfo != null && (fotaInfo.isEnhancedDownload() || AssistantUtils.isAssistantSilent(fotaInfo));
        boolean isVgcNeedAutoDownload = vgcInfo != null && (vgcInfo.isEnhancedDownload() || AssistantUtils.isAssistantSilent(vgcInfo));
        // 仅一方需要自动下载时，另一方不加入下载
        boolean isOtaCanDownload = !(!isOtaNeedAutoDownload && isVgcNeedAutoDownload);
        boolean isVgcCanDownload = !(!isVgcNeedAutoDownload && isOtaNeedAutoDownload);

        //是否是静默升级，FOTA的updateInfo为空时这个值会为false
        boolean isAutoUpdate = fotaInfo != null && AssistantUtils.isAssistantSilent(fotaInfo);
        ArrayList<UpdateConfig> updateConfigs = new ArrayList<>();
        // New configs are forced, retry twice on Wi-Fi and not at all on other networks, and carry
        // the type name, which onDownloadStart parses back into downloadType. Finished sides are
        // skipped.
        if (fotaInfo != null && isOtaCanDownload && !isOtaAddDownload) {
            if (!downloadInfoManager.isFinished(fotaStatus)) {
                UpdateConfig config = new UpdateConfig();
                config.setUpdateInfo(fotaInfo);
                config.setTag("ota_pacakge");
                config.setForced(true);
                config.setRetryCount(CommonUtils.isNetworkWifi(getContext()) ? 2 : 0);
                config.setChannel(downloadType.toString());
                updateConfigs.add(config);
            }
        }

        if (vgcInfo != null && !isVgcAddDownload && isVgcCanDownload) {
            if (!downloadInfoManager.isFinished(vgcStatus)) {
                UpdateConfig config = new UpdateConfig();
                config.setUpdateInfo(vgcInfo);
                config.setTag("vgc_package");
                config.setForced(true);
                config.setRetryCount(CommonUtils.isNetworkWifi(getContext()) ? 2 : 0);
                config.setChannel(downloadType.toString());
                updateConfigs.add(config);
            }
        }

        if (updateConfigs.size() > 0) {
            // Assistant-silent FOTA updates have their flags adjusted by AssistantUtils before
            // redirects are resolved. Either way the configs are queued asynchronously, then
            // BACKGROUND_DOWNLOAD is posted and a started toast is shown. An empty list does
            // nothing and shows no toast.
            if (isAutoUpdate){
                updateConfigs = AssistantUtils.applyAutoDownloadFlags(fotaInfo,updateConfigs,
                        CommonUtils.isNetworkWifi(getContext()));
                DownloadInfoManager.getInstance(getContext()).resolveRedirectsAsync(updateConfigs);
            }else{
                DownloadInfoManager.getInstance(getContext()).resolveRedirectsAsync(updateConfigs);
            }
            RxBus.getInstance().post(new DownloadEvent(DownloadEvent.BACKGROUND_DOWNLOAD));
            CommonUtils.postToast(getContext(), R.string.started_download,
                    Toast.LENGTH_LONG);

        }
    }

    private void checkIfNeedShowDownloadNotification(DownloadType downloadType, UpdateInfo fotaInfo, VgcUpdateInfo vgcInfo) {
        // Only the four dialog and notification types plus NOTI_RESUME_DOWNLOAD may produce a
        // notification. A null type produces none.
        boolean isHasNoticePermission = downloadType == DownloadType.DIALOG_BACKGROUND_DOWNLOAD ||
                downloadType == DownloadType.DIALOG_DOWNLOAD_AND_INSTALL ||
                downloadType == DownloadType.NOTI_BACKGROUND_DOWNLOAD ||
                downloadType == DownloadType.NOTI_DOWNLOAD_AND_INSTALL ||
                downloadType == DownloadType.NOTI_RESUME_DOWNLOAD;
        final boolean shouldAutoDownload = isHasNoticePermission && ((fotaInfo != null && (AssistantUtils.isAssistantSilent(fotaInfo) ||
                fotaInfo.isEnhancedDownload())) || (vgcInfo != null && vgcInfo.isEnhancedDownload()));
        // No notification is shown when the package will download automatically (assistant-silent
        // or enhanced), when the battery check fails, or when there is no info.
        if (isHasNoticePermission && !shouldAutoDownload
                && CommonUtils.isBatterySatisfied(getContext(), VgcCustomManager.getInstance().getDownloadBatteryBaseLimited()
                , VgcCustomManager.getInstance().getDownloadBatteryBaseLimited())
                && (fotaInfo != null || vgcInfo != null)) {
            // Resume triggers show the paused induce notification instead of the new-package one.
            if (downloadType == DownloadType.NOTI_RESUME_DOWNLOAD) {
                InduceNotificationManager.getInstance().showDownloadInduceNotiWhenPaused(getContext());
                return;
            }
            String showVersion = PrefsUtils.getString(getContext(), "new_package_on_show_version", "");
            String toInformVersion = VersionUtils.getNewShowVersion(getContext(), showVersion);
            BidiFormatter phoneBidiFormatter = BidiFormatter.getInstance();
            // unicodeWrap keeps the version readable inside text of either direction. The cross
            // version, when present, replaces it on the systems picked out by APIVersionUtils.
            toInformVersion = phoneBidiFormatter.unicodeWrap(toInformVersion);
            //Ocean 或 Tier 系统优先显示 crossVersion
            if ((APIVersionUtils.isOcean() || APIVersionUtils.isTier()) && fotaInfo != null && !TextUtils.isEmpty(fotaInfo.getCrossVersion())) {
                toInformVersion = fotaInfo.getCrossVersion();
            }
            String showVersionSize = PrefsUtils.getString(getContext(), "new_package_on_show_version_size", "");
            // The summary shows the version followed by its size in parentheses, both read from
            // preferences, for example "version(size)".
            String content = String.format(getContext().getString(R.string.new_package_checked_first_summary), toInformVersion + "(" + showVersionSize + ")");
            NotificationUtils.sendDownloadNoticeWithProgress(getContext(), content, false, true, false, -1);
        }
    }

    public long getLastPopAutoDownloadInduceDialogTime() {
        // Returns 0 when no prompt was ever recorded, which makes the sixty-day check pass the
        // first time.
        return PrefsUtils.getLong(getContext(), "timestamp_of_last_pop_autodl_induce",
                0L);
    }

    private void recordLastPopAutoDownloadInduceDialogTime() {
        // The time is saved with an apply-style write, so the caller does not wait for it.
        PrefsUtils.putLongApply(getContext(),
                "timestamp_of_last_pop_autodl_induce", System.currentTimeMillis());
    }

    private void clearDownloadPackage() {
        // Cleanup runs on the background thread, either directly or by posting to it. Both records
        // and directories go first, then the finished time, the smart_install plan entries, the
        // induce records, the countdown flag and the succeed callback.
        BackgroundThread.runOrPost(new Runnable() {
            @Override
            public void run() {
                DownloadInfoManager.getInstance(getContext()).deleteOtaRecord();
                DownloadInfoManager.getInstance(getContext()).resetDownloadDirectory("ota_pacakge");
                DownloadInfoManager.getInstance(getContext()).deleteDownloadRecord("vgc_package");
                DownloadInfoManager.getInstance(getContext()).resetDownloadDirectory("vgc_package");
                PrefsUtils.removePrefs(getContext(), "download_finished_time");
                PrefsUtils.removePrefs(getContext(), "night_install_version", "smart_install");
                PrefsUtils.removePrefs(getContext(), "is_user_setup_install_plan", "smart_install");
                InduceUtils.clearInstallInduceRecords(getContext());
                PopDialogUtils.clearNeedPopCountDownDialogFlag(getContext());
                DownloadUtils.clearDownloadSucceedCallback(getContext());
                CommonUtils.postToast(getContext(),
                        R.string.delete_success, Toast.LENGTH_SHORT);
                // DELETE_DOWNLOAD is posted last, so subscribers see the cleared state.
                RxBus.getInstance().post(new DownloadEvent(DownloadEvent.DELETE_DOWNLOAD));
            }
        });

    }

    private void deleteDirForClearIfNeed() {
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                // The flag defaults to true, so the cleanup runs whenever the key is absent, as
                // after preferences are wiped.
                boolean needDeleteUpdaterFile = PrefsUtils.getBoolean(getContext(),
                        "need_delete_updater_file_for_data_clear", true);
                LogUtils.i(TAG, "deleteDirForClearIfNeed: needDelete = " + needDeleteUpdaterFile);
                if (needDeleteUpdaterFile) {
                    // The flag is cleared before deleting, so the deletion is attempted at most
                    // once even if it fails. A null or empty target list deletes nothing.
                    PrefsUtils.putBoolean(getContext(),
                            "need_delete_updater_file_for_data_clear", false);
                    ArrayList deleteTargets = CommonUtils.getDirectoryForAppDataClear(getContext());
                    LogUtils.i(TAG, "deleteDirForClearIfNeed: deleteDirs = " + deleteTargets);
                    if (deleteTargets != null && deleteTargets.size() != 0) {
                        IOUtils.deleteFiles(deleteTargets);
                    }
                }
            }
        });
    }


}
