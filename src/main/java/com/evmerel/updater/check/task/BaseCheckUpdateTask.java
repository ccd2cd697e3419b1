/*
 * Runs one update check against the server on a worker thread, then reconciles the result with the
 * update info saved on the device on the main thread. checkUpdate builds the URL and parameters,
 * posts the request, decrypts and parses the reply, and maps it to resultCode and resultStatus.
 * notifyCheckEnd then either clears the saved packages or saves the new ones. It deletes stale
 * download records and directories and reports each step to StrategyFactory. The four active and
 * passive FOTA and VGC snapshots are read once in the constructor and never reloaded, so every
 * later comparison uses the state from before this check. Setters must be called before execute,
 * because doInBackground and onPreExecute read silent, forceCheck and trigger.
 */
package com.evmerel.updater.check.task;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.evmerel.updater.R;
import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.bean.UpdateCheckResultInfo;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.countrycode.CountryCodeCheckUtils;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.install.abinstall.AbUpdateManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.receiver.BootCompleteReceiver;
import com.evmerel.updater.remote.abinstall.AbUpdateInfo;
import com.evmerel.updater.utils.CheckResultUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.IOUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.SecurityUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updater.utils.WebHelper;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.io.File;
import java.util.HashMap;

/**
 * An AsyncTask with no progress type whose result is the parsed UpdateCheckResultInfo, or null
 * when no URL could be built. It also acts as a dialog cancel listener, so a progress dialog can
 * stop it.
 */
public class BaseCheckUpdateTask
        extends AsyncTask<Void, Void, UpdateCheckResultInfo>
        implements DialogInterface.OnCancelListener {

    private static final String TAG = "Updater/BaseCheckUpdateTask";

    /**
     * Holds the application context taken in the constructor, so the task keeps no reference to
     * the caller's own context.
     */
    protected Context context;

    /**
     * Receives the start, end, deletion and new-package callbacks that this task fires in
     * sequence.
     */
    private StrategyFactory strategyFactory;

    /**
     * When true, the request is flagged as silent, a degraded state ends the check with no
     * package, passive infos are kept, and no out-of-space dialog is shown.
     */
    private boolean silent = false;

    private boolean checkDone = false;

    /**
     * Written on the worker thread and read in onPostExecute. It starts at 8, which handlePackages
     * treats as the no-package case. A succeeded check whose retcode is neither 210 nor 0 leaves
     * it at 8, so that check also clears packages.
     */
    private int resultCode = 8;

    /**
     * Short status tag passed to onCheckEnd. It stays null only if checkUpdate never sets it, for
     * example when a succeeded retcode is neither 210 nor 0.
     */
    private String resultStatus;

    /**
     * Saved infos from PrefsUtils, where true selects the active slot and false the passive slot.
     * They are not reloaded after prefs are deleted, so they describe the state from before this
     * check.
     */
    private UpdateInfo activeFotaInfo;

    private UpdateInfo passiveFotaInfo;

    private VgcUpdateInfo activeVgcInfo;

    private VgcUpdateInfo passiveVgcInfo;

    /**
     * ORed with silent into one request flag. It also keeps passive infos in notifyNewPackage when
     * no new package arrives.
     */
    private boolean forceCheck = false;
    /**
     * Set during checkUpdate after the response arrives. When true, the parsed reply is ignored
     * and a bare retcode 210 result is used instead.
     */
    private boolean prohibited = false;
    /**
     * Sent with the request, passed to StrategyFactory, and compared with MANUL to decide whether
     * handleBootCompleteDelay does any work.
     */
    private BaseFrameUtils.CheckTrigeType trigger = BaseFrameUtils.CheckTrigeType.OTHER;

    private boolean pendingFlag = false;//预留


    /**
     * Empty hook for subclasses. notifyCheckEnd calls it with the final resultCode only after
     * saved infos and downloads have been reconciled.
     */
    protected void onCheckStatusChanged(int code) {
    }

    /**
     * Keeps the application context and snapshots the four saved infos; any of them may be null
     * when nothing is stored for that slot.
     */
    public BaseCheckUpdateTask(Context context) {
        this.context = context.getApplicationContext();
        strategyFactory = StrategyFactory.getInstance(context);
        activeFotaInfo = PrefsUtils.getUpdateInfo(context, true);
        passiveFotaInfo = PrefsUtils.getUpdateInfo(context, false);
        activeVgcInfo = PrefsUtils.getVgcUpdateInfo(context, true);
        passiveVgcInfo = PrefsUtils.getVgcUpdateInfo(context, false);
    }


    /**
     * Only takes effect if set before execute, because checkUpdate and notifyNewPackage read it
     * later.
     */
    public void setForceCheck(boolean forceCheck) {
        this.forceCheck = forceCheck;
    }

    protected boolean isForceCheck() {
        return forceCheck;
    }

    public BaseFrameUtils.CheckTrigeType getTrigger() {
        return trigger;
    }

    public void setTrigger(BaseFrameUtils.CheckTrigeType trigger) {
        this.trigger = trigger;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    boolean isSilent() {
        return silent;
    }

    protected void setCheckDone(boolean done) {
        this.checkDone = done;
    }

    /**
     * Runs on the AsyncTask worker thread; every network, decryption and prefs write in
     * checkUpdate happens here.
     */
    @Override
    protected UpdateCheckResultInfo doInBackground(Void... v) {
        return checkUpdate(v);
    }

    /**
     * Order matters: URL check, boot-complete bookkeeping, request, decryption, prohibited and
     * degraded overrides, parsing, then result mapping. With an empty URL it returns null, with
     * resultCode 2 and status url_null, and no request is sent.
     */
    protected UpdateCheckResultInfo checkUpdate(Void... v) {
        String url = getRequestUrl();
        if (TextUtils.isEmpty(url)) {
            LogUtils.e(TAG, "url build wrong !");
            resultCode = 2;
            resultStatus = "url_null";
            return null;
        }

        // for boot complete
        handleBootCompleteDelay();
        boolean brokenState = CommonUtils.isSystemBroken(context);
        // silent and forceCheck are merged into one flag. The broken state is passed once as
        // computed here and once negated from a fresh isSystemBroken call.
        String params = HttpUtils.getUpdateRequestParams(context,
                silent || forceCheck, brokenState, getTrigger(), !CommonUtils.isSystemBroken(context));
        LogUtils.encryptStringLog(context, TAG, "check u: ", url + ", " + params);
        String response = HttpUtils.getResponse(context, url, params, "POST");
        LogUtils.d(TAG, "Get response from server: " + response);
        // The no_connected marker from getResponse is passed to the parser as is; every other
        // response is decrypted first.
        if (!"no_connected".equals(response)) {
            response = SecurityUtils.decryptResponse(context, response);
        }
        // Evaluated after the request has been sent. A prohibited state, or degraded info during a
        // silent check, replaces the reply with retcode 210, which handleCheckResult maps to
        // resultCode 8 and handlePackages treats as no package.
        prohibited = VersionUtils.isProhibitedState(context);
        boolean degradeInfo = CommonUtils.checkDegradeInfo(context);
        UpdateCheckResultInfo checkResultInfo;
        if (prohibited || (degradeInfo && silent)) {
            checkResultInfo = new UpdateCheckResultInfo();
            checkResultInfo.setRetcode(210);
        } else {
            checkResultInfo = CheckResultUtils.getCheckResultInfoFromJson(context, response);
        }
        // A failed check sets resultCode 2 but still returns the object, which may be null, so
        // notifyCheckEnd gets whatever infos it carries.
        if (!CheckResultUtils.isCheckSucceed(checkResultInfo)) {
            handleResponseError(checkResultInfo, response);
        } else {
            // A successful result can still be downgraded to a bare 210 result, which then follows
            // the same no-package path as a server 210.
            if (checkResultInfo != null && shouldResetResult(checkResultInfo)) {
                checkResultInfo = new UpdateCheckResultInfo();
                checkResultInfo.setRetcode(210);
            }
            handleCheckResult(checkResultInfo);
        }
        return checkResultInfo;
    }

    /**
     * Both branches set resultCode 2; only the status tag shows whether parsing produced no object
     * (request_error) or an unsuccessful one (result_e).
     */
    private void handleResponseError(UpdateCheckResultInfo checkResultInfo, String response) {
        if (checkResultInfo == null) {
            resultCode = 2;
            resultStatus = "request_error";
        } else {
            resultCode = 2;
            resultStatus = "result_e";
        }
    }

    /**
     * Maps a retcode to state. 210 gives 8 and result_n. 0 with at least one FOTA or VGC info
     * gives 1024 and result_succed. 0 with neither gives 2 and result_parse_error. Any other
     * retcode changes nothing.
     */
    private void handleCheckResult(UpdateCheckResultInfo checkResultInfo) {
        if (checkResultInfo.getRetcode() == 210) {
            resultCode = 8;
            resultStatus = "result_n";
        } else if (checkResultInfo.getRetcode() == 0) {
            // 服务器返回有数据，解析数据
            if (checkResultInfo.getFotaUpdateInfo() != null || checkResultInfo.getVgcUpdateInfo() != null) {
                resultCode = 1024;
                resultStatus = "result_succed";
                // 判断升级后的版本对应的国家码
                if (ConstantsUtils.ISEXPORT && !RegionUtils.isIndia()) {
                    updateCountryCode(checkResultInfo);
                }
                downloadBanner(checkResultInfo);
            } else {
                resultCode = 2;
                resultStatus = "result_parse_error";
            }
        }
    }

    /**
     * Does nothing without FOTA info. Otherwise it always deletes the old banner file and
     * downloads a new one from the info's banner path only when its cross version counts as an OS
     * upgrade. So a non-upgrade result leaves no banner on disk.
     */
    private void downloadBanner(UpdateCheckResultInfo checkResultInfo) {
        if (checkResultInfo == null) {
            LogUtils.e(TAG, "<crossUp>" + " checkResultInfo is null");
            return;
        }
        UpdateInfo fotaUpdateInfo = checkResultInfo.getFotaUpdateInfo();
        if (fotaUpdateInfo == null) {
            LogUtils.e(TAG, "<crossUp>" + " updateInfo is null");
            return;
        }
        String bannerPath = CommonUtils.getBannerPath(context);
        IOUtils.deleteFileImpl(new File(bannerPath));
        String crossVersion = fotaUpdateInfo.getCrossVersion();
        if (!CommonUtils.isOsUp(crossVersion)) {
            LogUtils.e(TAG, "<crossUp>" + " is not osUp");
            return;
        }
        HttpUtils.downloadFile(fotaUpdateInfo.getBannerPath(), bannerPath, "<crossUp>");
    }

    /**
     * 是否重置检测结果
     */
    private boolean shouldResetResult(UpdateCheckResultInfo checkResultInfo) {
        UpdateInfo fotaUpdateInfo = checkResultInfo.getFotaUpdateInfo();
        if (fotaUpdateInfo != null && checkResultInfo.getFotaUpdateInfo().getVersion() != null) {
            if ("1".equals(VersionUtils.get("persist.vivo.systemunlock.version", "0"))) {
                String checkVersion = checkResultInfo.getFotaUpdateInfo().getVersion();
                String successVersion = PrefsUtils.getString(context, "updater_success_version", "");
                boolean isVersionSame = checkVersion.equals(successVersion);
                LogUtils.i(TAG, "isVersionSame " + isVersionSame + " checkVersion " + checkVersion + " successVersion " + successVersion);
                if (isVersionSame && CheckResultUtils.isFullUpgrade(checkResultInfo.getFotaUpdateInfo())) {
                    // 符合条件返回true,系统已破损才返回true
                    return CommonUtils.isSystemBroken(context);
                }
            }
        }
        return false;
    }

    private String getRequestUrl() {
        return HttpUtils.getUpdateRequestUrl(context);
    }

    /**
     * Runs on the main thread before doInBackground and reports the start to StrategyFactory with
     * the FOTA tag and trigger name.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        strategyFactory.onTaskPreExecute("FOTA", trigger.toString());
        strategyFactory.onCheckStart(isSilent(), trigger.toString());
    }

    /**
     * AsyncTask calls this on the main thread only when the task was not cancelled; a cancelled
     * check skips all reconciliation and callbacks.
     */
    @Override
    protected void onPostExecute(UpdateCheckResultInfo checkResultInfo) {
        notifyCheckEnd(checkResultInfo);
    }

    /**
     * 检测结束后，调用
     */
    protected void notifyCheckEnd(UpdateCheckResultInfo checkResultInfo) {
        super.onPostExecute(checkResultInfo);
        // A null result, such as after a URL or request error, yields two null infos. With
        // resultCode 2, handlePackages then returns early without touching prefs.
        UpdateInfo fotaUpdateInfo = checkResultInfo != null ? checkResultInfo.getFotaUpdateInfo() : null;
        VgcUpdateInfo vgcInfo = checkResultInfo != null ? checkResultInfo.getVgcUpdateInfo() : null;
        // 保存文件
        handlePackages(fotaUpdateInfo, vgcInfo);
        // 处理完文件后，再去更改checkStatus
        onCheckStatusChanged(resultCode);
        // Receives the pre-check snapshots next to the new infos, so strategies can compare old
        // and new packages, plus the final code, status and trigger.
        strategyFactory.onCheckEnd(resultCode, isSilent(), activeFotaInfo, passiveFotaInfo,
                activeVgcInfo, passiveVgcInfo, fotaUpdateInfo, vgcInfo, resultStatus, trigger);
    }

    /**
     * Cancels with interruption while the task is pending or running; the cancel has no effect
     * once it has finished.
     */
    @Override
    public void onCancel(DialogInterface arg0) {
        if (getStatus() != Status.FINISHED) {
            cancel(true);
        }
    }

    /**
     * 对返回的结果进行处理
     */
    private boolean handlePackages(UpdateInfo2 checkFotaInfo, UpdateInfo2 checkVgcInfo) {
        // 检测结果为无升级包时
        if (resultCode == 8) {
            // The no-package path wins over everything else and uses the pre-check snapshots, not
            // prefs reloaded at this point.
            clearNoPackage(activeFotaInfo, passiveFotaInfo, activeVgcInfo, passiveVgcInfo);
            return true;
        }
        // 检测结果出错时
        if (checkFotaInfo == null && checkVgcInfo == null) {
            // Reached with resultCode 2 or 1024 when the server sent neither FOTA nor VGC info,
            // for example after a request error.
            LogUtils.e(TAG, "checkResult result info is null");
            return false;
        }
        // Saving happens before any deletions. If a save fails, refreshPackages is skipped, so no
        // stale package or download is removed on that check.
        boolean isSaved = saveUpdateInfo(checkFotaInfo, checkVgcInfo);
        if (!isSaved) {
            return false;
        }
        refreshPackages(checkFotaInfo, checkVgcInfo);
        return true;
    }

    /**
     * 刷新升级包
     */
    private void refreshPackages(UpdateInfo2 checkFotaInfo, UpdateInfo2 checkVgcInfo) {
        LogUtils.i("Updater/StrategyFactory", "onCheckedPackageInServer");
        // Hands both the new and the pre-check infos to WebHelper before any prefs or downloads
        // are changed below.
        WebHelper.getInstance(context).refreshLogCache(checkFotaInfo, checkVgcInfo, activeFotaInfo,
                passiveFotaInfo, activeVgcInfo, passiveVgcInfo);
        // With no new FOTA but a saved active FOTA, a VGC download that is both active and hanging
        // is deleted with its file. The block that follows does the same for a FOTA download when
        // no new VGC arrives.
        if (checkFotaInfo == null && activeFotaInfo != null) {
            VgcUpdateInfo availableVgcUpdate = DownloadInfoManager.getInstance(context).getAvailableVgcUpdate();
            if (availableVgcUpdate != null
                    && DownloadInfoManager.getInstance(context).isDownloadActive("vgc_package")
                    && DownloadInfoManager.getInstance(context).isDownloadHanging("vgc_package")) {
                LogUtils.d(TAG, "no active fota pacakge first, delete ondownloading vgc pakage");
                DownloadInfoManager.getInstance(context).deleteRecordAndFile("vgc_package",
                        availableVgcUpdate.getFileName());
            }
        }

        if (checkVgcInfo == null && activeVgcInfo != null) {
            UpdateInfo availableUpdate = DownloadInfoManager.getInstance(context).getAvailableUpdate();
            if (availableUpdate != null
                    && DownloadInfoManager.getInstance(context).isDownloadActive("ota_pacakge")
                    && DownloadInfoManager.getInstance(context).isDownloadHanging("ota_pacakge")) {
                LogUtils.d(TAG, "no active vgc pacakge first, delete ondownloading fota pakage");
                DownloadInfoManager.getInstance(context).deleteRecordAndFile("ota_pacakge",
                        availableUpdate.getFileName());
            }
        }

        boolean activeFotaDeleted = false;
        boolean passiveFotaDeleted = false;
        boolean activeVgcDeleted = false;
        boolean passiveVgcDeleted = false;

        // Only the opposite slot is touched. A new active package drops the saved passive info
        // when compare(passive, new) is zero or negative. A new passive package drops the saved
        // active info when compare(active, new) is zero or negative.
        if (checkFotaInfo != null) {
            if (checkFotaInfo.isActivePackage() && passiveFotaInfo != null) {
                int i = VersionUtils.compare(passiveFotaInfo.getVersion(), checkFotaInfo.getVersion());
                if (i <= 0) {
                    PrefsUtils.deleteUpdateInfo(context, false);
                    passiveFotaDeleted = true;
                }
            } else if (!checkFotaInfo.isActivePackage() && activeFotaInfo != null) {
                int i = VersionUtils.compare(activeFotaInfo.getVersion(), checkFotaInfo.getVersion());
                if (i >= 0) {
                    PrefsUtils.deleteUpdateInfo(context, true);
                    activeFotaDeleted = true;
                }
            }
        }

        if (checkVgcInfo != null) {
            if (checkVgcInfo.isActivePackage() && passiveVgcInfo != null) {
                int i = VersionUtils.compare(passiveVgcInfo.getVersion(), checkVgcInfo.getVersion());
                if (i <= 0) {
                    PrefsUtils.deleteVgcUpdateInfo(context, false);
                    passiveVgcDeleted = true;
                }
            } else if (!checkVgcInfo.isActivePackage() && activeVgcInfo != null) {
                int i = VersionUtils.compare(activeVgcInfo.getVersion(), checkVgcInfo.getVersion());
                if (i >= 0) {
                    PrefsUtils.deleteVgcUpdateInfo(context, true);
                    activeVgcDeleted = true;
                }
            }
        }

        // When both kinds of one slot were dropped, the full deletion path runs. For example,
        // active FOTA and active VGC both deleted means activeDeleted is true and
        // onNoActivePackageExists fires. Otherwise the per-kind path runs, which can also stop the
        // A/B update.
        if ((activeFotaDeleted && activeVgcDeleted) || (passiveFotaDeleted && passiveVgcDeleted)) {
            boolean activeDeleted = activeFotaDeleted && activeVgcDeleted;
            boolean passiveDeleted = passiveFotaDeleted && passiveVgcDeleted;
            notifyPackageDeletion(activeDeleted, passiveDeleted, activeFotaDeleted, activeVgcDeleted,
                    passiveFotaDeleted, passiveVgcDeleted);
        } else {
            notifyDeleteWhenChecked(activeFotaDeleted, activeVgcDeleted, passiveFotaDeleted, passiveVgcDeleted);
        }
        // 升级包信息改变提醒
        notifyPackageChanges(checkFotaInfo, checkVgcInfo);
    }

    /**
     * 删除没有的升级包
     */
    private void clearNoPackage(UpdateInfo activeFotaInfo,
                                UpdateInfo passiveFotaInfo,
                                VgcUpdateInfo activeVgcInfo,
                                VgcUpdateInfo passiveVgcInfo) {

        // Saved active infos are always deleted; passive infos are deleted only for a non-silent
        // check.
        boolean activeFotaDeleted = false;
        boolean passiveFotaDeleted = false;
        boolean activeVgcDeleted = false;
        boolean passiveVgcDeleted = false;
        if (activeFotaInfo != null || activeVgcInfo != null) {
            LogUtils.i("Updater/StrategyFactory", "11");
            if (activeFotaInfo != null) {
                PrefsUtils.deleteUpdateInfo(context, true);
                activeFotaDeleted = true;
            }
            if (activeVgcInfo != null) {
                PrefsUtils.deleteVgcUpdateInfo(context, true);
                activeVgcDeleted = true;
            }
        }
        if (!isSilent() && (passiveFotaInfo != null || passiveVgcInfo != null)) {
            LogUtils.i("Updater/StrategyFactory", "13");
            if (passiveFotaInfo != null) {
                PrefsUtils.deleteUpdateInfo(context, false);
                passiveFotaDeleted = true;
            }
            if (passiveVgcInfo != null) {
                PrefsUtils.deleteVgcUpdateInfo(context, false);
                passiveVgcDeleted = true;
            }
        }
        // 此处表明服务器没有新的升级包
        LogUtils.i(TAG, "onNoPackageInServer");
        // Always reports no active package. It reports no passive package only when not silent,
        // matching the passive deletion just above.
        notifyPackageDeletion(true, !silent, activeFotaDeleted, activeVgcDeleted, passiveFotaDeleted, passiveVgcDeleted);
    }

    /**
     * 升级包信息变更通知
     */
    private void notifyPackageChanges(UpdateInfo2 checkFotaInfo, UpdateInfo2 checkVgcInfo) {
        // A new info always counts as new. Its version counts as changed unless the snapshot in
        // the same slot holds an equal version. Example: new active FOTA B with active snapshot A
        // is changed; with snapshot B it is unchanged; a new passive FOTA with no passive snapshot
        // is changed.
        boolean newFotaInfo = false;
        boolean newVgcInfo = false;
        boolean fotaVersionChanged = false;
        boolean vgcVersionChanged = false;
        if (checkFotaInfo != null) {
            newFotaInfo = true;
            fotaVersionChanged = true;
            if (checkFotaInfo.isActivePackage()) {
                if (activeFotaInfo != null && activeFotaInfo.getVersion().equals(checkFotaInfo.getVersion())) {
                    fotaVersionChanged = false;
                }
            } else {
                if (passiveFotaInfo != null && passiveFotaInfo.getVersion().equals(checkFotaInfo.getVersion())) {
                    fotaVersionChanged = false;
                }
            }
        }
        if (checkVgcInfo != null) {
            newVgcInfo = true;
            vgcVersionChanged = true;
            if (checkVgcInfo.isActivePackage()) {
                if (activeVgcInfo != null && activeVgcInfo.getVersion().equals(checkVgcInfo.getVersion())) {
                    vgcVersionChanged = false;
                }
            } else {
                if (passiveVgcInfo != null && passiveVgcInfo.getVersion().equals(checkVgcInfo.getVersion())) {
                    vgcVersionChanged = false;
                }
            }
        }

        notifyNewPackage(checkFotaInfo, checkVgcInfo, newFotaInfo, newVgcInfo, fotaVersionChanged,
                vgcVersionChanged);
    }

    /**
     * 保存升级信息
     */
    private boolean saveUpdateInfo(UpdateInfo2... allPackages) {

        // Null entries are skipped. It stops at the first failed put, so a FOTA info saved before
        // a failed VGC save stays saved.
        boolean isSaveSuccess = true;
        for (UpdateInfo2 info : allPackages) {
            if (info != null) {
                if (!PrefsUtils.putUpdateInfo(context, info)) {
                    isSaveSuccess = false;
                    break;
                }
            }
        }
        // Treats a failed put as lack of space. For a visible check it opens the space manager and
        // falls back to a toast if no activity can handle it; silent checks only log.
        if (!isSaveSuccess) {
            // 超出空间，提示设备空间不够
            if (!isSilent()) {
                try {
                    CommonUtils.showSpaceManagerDialog(context, ConstantsUtils.OutOfSpace.DATA_SPACE,
                            context.getResources().getString(R.string.space_manager_tips_check));
                } catch (ActivityNotFoundException e) {
                    CommonUtils.postToast(context, R.string.data_out_of_space, Toast.LENGTH_SHORT);
                }
            }
            LogUtils.d(TAG, "===========checkResult return false\r\n");
            return false;
        }
        return true;
    }


    private void notifyPackageDeletion(boolean forceFotaDelete, boolean forceVgcDelete, boolean newFotaDelete,
                                       boolean newVgcDelete, boolean oldFotaDelete, boolean oldVgcDelete) {

        // Download statuses and availability are queried fresh here, after the prefs deletions
        // made by the caller.
        DownloadInfoManager manager = DownloadInfoManager.getInstance(context);
        int fotaStatus = manager.queryFotaStatus();
        int vgcStatus = manager.queryVgcStatus();
        boolean fotaStatusInValid = manager.isValidStatus(fotaStatus);
        boolean fotaStatusComplete = manager.isFinished(fotaStatus);

        boolean vgcStatusInValid = manager.isValidStatus(vgcStatus);
        boolean vgcStatusComplete = manager.isFinished(vgcStatus);

        boolean fotaInfoNull = manager.getAvailableUpdate() == null ? true : false;
        boolean vgcInfoNull = manager.getAvailableVgcUpdate() == null ? true : false;

        LogUtils.d(TAG, "fota dl status: " + fotaStatus
                + ",fota info is null ?: " + fotaInfoNull
                + ", vgc dl status: " + vgcStatus
                + ", vgc info is null ? " + vgcInfoNull);
        boolean fotaIsDeleted = false;
        boolean vgcIsDeleted = false;
        // 删除原先的下载记录和文件
        if ((fotaStatusInValid || fotaStatusComplete) && (fotaInfoNull) && !(CommonUtils.isUpdating())) {
            LogUtils.d(TAG, "ota current downloaded is not latest, delete it");
            manager.deleteOtaRecord();
            manager.resetDownloadDirectory("ota_pacakge");
            fotaIsDeleted = true;
        }
        if ((vgcStatusInValid || vgcStatusComplete) && (vgcInfoNull)) {
            if (!(CommonUtils.isUpdating())) {
                LogUtils.d(TAG, "vgc current downloaded is not latest, delete it");
                manager.deleteDownloadRecord("vgc_package");
                manager.resetDownloadDirectory("vgc_package");
                vgcIsDeleted = true;
            }
        }

        // The two force flags choose which callbacks fire. Both receive the statuses and whether
        // each download was actually removed.
        if (forceFotaDelete) {
            strategyFactory.onNoActivePackageExists(isSilent(), newFotaDelete, newVgcDelete, fotaStatus,
                    fotaIsDeleted, vgcStatus, vgcIsDeleted);
        }
        if (forceVgcDelete) {
            strategyFactory.onNoPassivePackageExists(oldFotaDelete, oldVgcDelete, fotaStatus,
                    fotaIsDeleted, vgcStatus, vgcIsDeleted);
        }
    }

    private void notifyDeleteWhenChecked(boolean newFotaDelete,
                                         boolean newVgcDelete,
                                         boolean oldFotaDelete,
                                         boolean oldVgcDelete) {
        // Same status and availability rules as notifyPackageDeletion. Here a single isUpdating
        // check gates both kinds, and any deletion first calls undoUpdate on the A/B manager.
        DownloadInfoManager manager = DownloadInfoManager.getInstance(context);
        int fotaStatus = manager.queryFotaStatus();
        int vgcStatus = manager.queryVgcStatus();
        boolean fotaStatusInValid = manager.isValidStatus(fotaStatus);
        boolean fotaStatusComplete = manager.isFinished(fotaStatus);

        boolean vgcStatusInValid = manager.isValidStatus(vgcStatus);
        boolean vgcStatusComplete = manager.isFinished(vgcStatus);

        boolean fotaInfoNull = manager.getAvailableUpdate() == null ? true : false;
        boolean vgcInfoNull = manager.getAvailableVgcUpdate() == null ? true : false;

        LogUtils.d(TAG, "fota dl status: " + fotaStatus
                + ",fota info is null ?: " + fotaInfoNull
                + ", vgc dl status: " + vgcStatus
                + ", vgc info is null ? " + vgcInfoNull);

        // 升级中时，什么也不做
        boolean deleteFota = false;
        boolean deleteVgc = false;
        // While an update is in progress neither flag can be set, so no download is touched and no
        // undo happens; the callback still fires with both flags false.
        if (!(CommonUtils.isUpdating())) {
            if (((vgcStatusInValid || vgcStatusComplete)) && (vgcInfoNull)) {
                deleteVgc = true;
            }
            if (((fotaStatusInValid || fotaStatusComplete)) && (fotaInfoNull)) {
                deleteFota = true;
            }
        }
        // 如果有待删除的升级包，需要先终止升级
        if (deleteFota || deleteVgc) {
            AbUpdateManager.getInstance(context).undoUpdate(5, "");
        }
        if (deleteFota) {
            LogUtils.d(TAG, "ota current downloaded is not latest, delete it");
            manager.deleteOtaRecord();
            manager.resetDownloadDirectory("ota_pacakge");
        }
        if (deleteVgc) {
            LogUtils.d(TAG, "vgc current downloaded is not latest, delete it");
            manager.deleteDownloadRecord("vgc_package");
            manager.resetDownloadDirectory("vgc_package");
        }
        // 通知下载管理模块删除非最新下载
        strategyFactory.onPackageDeleteWhenNewChecked(newFotaDelete, newVgcDelete, oldFotaDelete, oldVgcDelete,
                fotaStatus, deleteFota, vgcStatus, deleteVgc);
    }

    private void notifyNewPackage(UpdateInfo2 checkFotaInfo,
                                  UpdateInfo2 checkVgcInfo,
                                  boolean newFotaInfo,
                                  boolean newVgcInfo,
                                  boolean fotaVersionChanged,
                                  boolean vgcVersionChanged) {
        // Statuses are read before the prefs deletions below, but availability is read after them.
        DownloadInfoManager manager = DownloadInfoManager.getInstance(context);
        int fotaStatus = manager.queryFotaStatus();
        int vgcStatus = manager.queryVgcStatus();
        boolean fotaStatusInValid = manager.isValidStatus(fotaStatus);
        boolean fotaStatusComplete = manager.isFinished(fotaStatus);

        boolean vgcStatusInValid = manager.isValidStatus(vgcStatus);
        boolean vgcStatusComplete = manager.isFinished(vgcStatus);

        // 没有对应的新升级包时，删除保存的升级信息
        if (!newFotaInfo) {
            // With no new FOTA, the saved active info is always dropped. The passive info is
            // dropped only on a visible, non-forced check. VGC follows the same rule below.
            if (activeFotaInfo != null) {
                PrefsUtils.deleteUpdateInfo(context, true);
            }
            if (!isSilent() && !isForceCheck() && passiveFotaInfo != null) {
                PrefsUtils.deleteUpdateInfo(context, false);
            }
        }
        if (!newVgcInfo) {
            if (activeVgcInfo != null) {
                PrefsUtils.deleteVgcUpdateInfo(context, true);
            }
            if (!isSilent() && !isForceCheck() && passiveVgcInfo != null) {
                PrefsUtils.deleteVgcUpdateInfo(context, false);
            }
        }

        boolean fotaInfoNull = manager.getAvailableUpdate() == null ? true : false;
        boolean vgcInfoNull = manager.getAvailableVgcUpdate() == null ? true : false;

        LogUtils.d(TAG, "fota dl status: " + fotaStatus
                + ",fota info is null ?: " + fotaInfoNull
                + ", vgc dl status: " + vgcStatus
                + ", vgc info is null ? " + vgcInfoNull);

        boolean fotaIsDeleted = false;
        boolean vgcIsDeleted = false;

        // 删除原先的下载记录和文件
        if ((fotaStatusInValid || fotaStatusComplete) && (fotaInfoNull) && !(CommonUtils.isUpdating())) {
            LogUtils.d(TAG, "ota current downloaded is not latest, delete it");
            manager.deleteOtaRecord();
            manager.resetDownloadDirectory("ota_pacakge");
            fotaIsDeleted = true;
        }
        // Same rule as for FOTA: deletion needs isValidStatus or isFinished on the status, no
        // available VGC update, and no update in progress.
        if ((vgcStatusInValid || vgcStatusComplete) && (vgcInfoNull) && !(CommonUtils.isUpdating())) {
            LogUtils.d(TAG, "vgc current downloaded is not latest, delete it");
            manager.deleteDownloadRecord("vgc_package");
            manager.resetDownloadDirectory("vgc_package");
            vgcIsDeleted = true;
        }
        // 无对应新升级包且旧下载已删除时，取消全部下载
        if ((!newFotaInfo && fotaIsDeleted) || (!newVgcInfo && vgcIsDeleted)) {
            // Removing a download with no replacing info cancels both kinds. Example: no new FOTA
            // and its download deleted, while a new VGC exists, still cancels and resets the VGC
            // download.
            manager.cancelDownloads(new String[]{"ota_pacakge", "vgc_package"});
            manager.resetDownloadDirectory("ota_pacakge");
            manager.resetDownloadDirectory("vgc_package");
            strategyFactory.onDownloadDelete();
        }
        boolean silentCheck = isSilent();
        // Completion is judged from the statuses queried before any deletions in this method.
        boolean downloadComplete = manager.isDownloadComplete(fotaStatus, vgcStatus);
        strategyFactory.onNewUpdatePackageChecked(checkFotaInfo, checkVgcInfo, newFotaInfo,
                newVgcInfo, fotaVersionChanged, vgcVersionChanged, silentCheck, downloadComplete);
    }

    /**
     * 更新国家码信息
     */
    private void updateCountryCode(UpdateCheckResultInfo checkResult) {
        // Does nothing without ext data. It skips when both the server and local area values are
        // empty, and otherwise saves the server value whenever the two differ, even when only one
        // side is empty.
        if (checkResult == null) {
            return;
        }
        UpdateCheckResultInfo.DataBean data = checkResult.getData();
        if (data == null || data.getExt() == null) {
            return;
        }
        String info = data.getExt().getAreaCy();
        String countryInfo = CountryCodeCheckUtils.getAreaCountryInfo();
        LogUtils.i(TAG, "localAreaCode: " + countryInfo + " ,info: " + info);
        if (TextUtils.isEmpty(info) && TextUtils.isEmpty(countryInfo)) {
            return;
        }
        if (!TextUtils.equals(countryInfo, info)) {
            CountryCodeCheckUtils.saveAreaCountryInfo(context, info);
        }
    }

    /**
     * 手动检测时检查上次升级的结果
     * 若上次升级包为OTA_FOTA，记录上次升级是否因二进制错误失败
     */
    private void handleBootCompleteDelay() {
        // 手动检测
        if (!(this instanceof UpdateCheckTask && BaseFrameUtils.CheckTrigeType.MANUL == trigger)) {
            // Only a manual check run by an UpdateCheckTask instance goes further; every other
            // check returns here.
            return;
        }
        boolean updating = CommonUtils.isUpdating(context);
        String lastOTAType = InstallUtils.getLastPkOtaType(context);
        final String logFilePath = ConstantsUtils.RECOVERY_PATH + "/last_update_flag";
        boolean isRecoveryLogFileExist = new File(logFilePath).exists();
        LogUtils.d(TAG, "dealWithBootCompleteDelay: lastOTAType = " + lastOTAType
                + " isRecoveryLogFileExist = " + isRecoveryLogFileExist + " isUpdating = " + updating);
        // A/B path: when the manager reports update result 2 for an OTA_FOTA package, the
        // binary-error flag is set to true; it is never cleared here.
        if (TextUtils.equals(lastOTAType, "AB")) {
            int updateResult = AbUpdateManager.getInstance(context).getUpdateResult();
            AbUpdateInfo abUpdateInfo = AbUpdateManager.getInstance(context).queryAbUpdateInfo();
            if (abUpdateInfo != null && updateResult == 2) {
                String packageType = abUpdateInfo.getPackageType();
                if (BaseFrameUtils.PackageType.OTA_FOTA.toString().equals(packageType)) {
                    PrefsUtils.putBoolean(context, "update_failed_for_binary_error", true);
                }
            }
        } else if (TextUtils.equals(lastOTAType, "RECOVERY")) {
            // Recovery path: it needs both the last_update_flag file under the recovery path and
            // an update in progress. A parse failure leaves both values empty, so nothing is
            // written.
            if (isRecoveryLogFileExist && updating) {
                String dcReason = "";
                String dcVgc = "";
                try {
                    // 读取上次升级失败的原因
                    HashMap<String, String> hashMap = BootCompleteReceiver.parseDataCollectionFile(logFilePath);
                    dcReason = hashMap.get("status");
                    dcVgc = hashMap.get("vgcstatus");
                } catch (Exception e) {
                    LogUtils.e(TAG, "dealWithBootCompleteDelay: DataCollection read " + logFilePath, e);
                }
                // Continues when at least one of status or vgcstatus is non-empty.
                if (!(TextUtils.isEmpty(dcReason) && TextUtils.isEmpty(dcVgc))) {
                    //上次升级的包类型
                    String packageType = InstallUtils.getPackageType(context);
                    if (BaseFrameUtils.PackageType.OTA_FOTA.toString().equals(packageType)) {
                        // Uses status whenever it is non-null, even if empty, and falls back to
                        // vgcstatus only for null. Unlike the A/B branch, the flag is written as
                        // true or false.
                        String dcTemp = dcReason != null ? dcReason : dcVgc;
                        boolean result = CommonUtils.isFullBecauseUpdateFailed(dcTemp);
                        PrefsUtils.putBoolean(context, "update_failed_for_binary_error", result);
                    }
                }
            }
        }
    }

}
