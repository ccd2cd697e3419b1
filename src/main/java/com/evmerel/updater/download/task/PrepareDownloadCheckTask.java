/*
 * Runs a non-silent update check with the DOWNLOAD_VERIFY trigger before a manual download, to
 * confirm that the packages the caller already knows still match what the check now returns. The
 * constructor keeps the earlier fota and vgc infos. checkUpdate pauses through CommonUtils.delay,
 * posts a lifecycle event and then runs the base check. notifyCheckEnd compares the new result
 * with the kept infos by package verify value and posts a CheckEvent reporting either new info or
 * a finished check. Status changes are re-posted as CheckEvents, with two status codes mapped to
 * before-manual-download error events.
 */
package com.evmerel.updater.download.task;

import android.content.Context;
import android.text.TextUtils;

import com.evmerel.updater.bean.UpdateCheckResultInfo;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.check.task.BaseCheckUpdateTask;
import com.evmerel.updater.rx.event.CheckEvent;
import com.evmerel.updater.rx.event.TaskLifeCycleEvent;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

public class PrepareDownloadCheckTask extends BaseCheckUpdateTask {
    /**
     * Package infos known before this check, taken from the constructor and compared in
     * notifyCheckEnd; either may be null.
     */
    private UpdateInfo fotaInfo;
    private VgcUpdateInfo vgcInfo;

    public PrepareDownloadCheckTask(Context context, UpdateInfo oldFotaInfo, VgcUpdateInfo oldVgcInfo) {
        super(context);
        setSilent(false);
        setTrigger(BaseFrameUtils.CheckTrigeType.DOWNLOAD_VERIFY);
        fotaInfo = oldFotaInfo;
        vgcInfo = oldVgcInfo;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LogUtils.eventLog("PrepareDownloadCheckTask start");
        RxBus.getInstance().post(new TaskLifeCycleEvent(PrepareDownloadCheckTask.class, TaskLifeCycleEvent.LifeCycle.onPreExecute));
    }

    @Override
    protected void notifyCheckEnd(UpdateCheckResultInfo updateCheckResultInfo) {
        super.notifyCheckEnd(updateCheckResultInfo);
        // If the result is null or carries neither package, no verification event is posted; only
        // the end log and the lifecycle event follow.
        if (updateCheckResultInfo != null
            && (updateCheckResultInfo.getFotaUpdateInfo() != null || updateCheckResultInfo.getVgcUpdateInfo() != null)) {
            // verify check info;
            if (!isDownloadVerified(updateCheckResultInfo.getFotaUpdateInfo(), updateCheckResultInfo.getVgcUpdateInfo(), fotaInfo, vgcInfo) && !(isForceCheck() && getRequestUrl())) {
                // The boolean flag is true only for a forced check started outside the updater
                // main activity.
                RxBus.getInstance().post(new CheckEvent(CheckEvent.CHECK_NEW_INFO_BY_MANUAL_DOWNLOAD_VERIFY, (isForceCheck() && !CommonUtils.isUpdaterMainActivity(context)), updateCheckResultInfo.getFotaUpdateInfo(), updateCheckResultInfo.getVgcUpdateInfo()));
            } else {
                RxBus.getInstance().post(new CheckEvent(CheckEvent.CHECK_DONE_BEFORE_MANUAL_DOWNLOAD, isForceCheck()));
            }
        }
        LogUtils.eventLog("PrepareDownloadCheckTask end");
        RxBus.getInstance().post(new TaskLifeCycleEvent(PrepareDownloadCheckTask.class, TaskLifeCycleEvent.LifeCycle.onPostExecute));
    }

    @Override
    protected UpdateCheckResultInfo checkUpdate(Void... voids) {
        // The delay runs before the doInBackground event and before the inherited check starts, so
        // the request is postponed by that pause.
        CommonUtils.delay(1000L);
        RxBus.getInstance().post(new TaskLifeCycleEvent(PrepareDownloadCheckTask.class, TaskLifeCycleEvent.LifeCycle.doInBackground));
        return super.checkUpdate(voids);
    }

    /**
     * When iSVgc() is false only the fota pair counts: no old info counts as verified, otherwise
     * the new package must exist and carry the same verify value. Otherwise at least one old
     * package is required, and each old package present must match its new counterpart; e.g. old
     * fota null and old vgc present verifies only if the new vgc verify value equals the old one.
     */
    private boolean isDownloadVerified(UpdateInfo newFotaInfo, VgcUpdateInfo newVgcInfo, UpdateInfo oldFotaInfo, VgcUpdateInfo oldVgcInfo) {
        if (!VersionUtils.iSVgc()) {
            return oldFotaInfo == null || handlePackages(newFotaInfo, oldFotaInfo);
        }
        // no previous package to verify against
        if (oldFotaInfo == null && oldVgcInfo == null) {
            return false;
        }
        // every previous package must still match the new one
        return (oldFotaInfo == null || handlePackages(newFotaInfo, oldFotaInfo))
            && (oldVgcInfo == null || handlePackages(newVgcInfo, oldVgcInfo));
    }

    /**
     * A missing new package never matches; targetPackage must be non-null, which the callers
     * ensure, and TextUtils.equals treats two null verify values as equal.
     */
    private boolean handlePackages(UpdateInfo2 currentPackage, UpdateInfo2 targetPackage) {
        if (currentPackage == null) return false;
        return TextUtils.equals(currentPackage.getPackageVerfyValue(), targetPackage.getPackageVerfyValue());
    }

    /**
     * True when no shown version is stored under new_package_on_show_version, or when it equals
     * the version spliced from the currently available fota version and the vgc version and show
     * version. The local vgcInfo shadows the field, so the kept old vgc info plays no part here.
     */
    private boolean getRequestUrl() {
        String newShowVersion = PrefsUtils.getString(context, "new_package_on_show_version", null);
        UpdateInfo fotaNewestInfo = CommonUtils.getAvailableFotaInfo(context, true);
        VgcUpdateInfo vgcInfo = CommonUtils.getAvailableVgcInfo(context, true);
        String otaVersion = fotaNewestInfo == null ? null : fotaNewestInfo.getVersion();
        String vgcVersion = vgcInfo == null ? null : vgcInfo.getVersion();
        String vgcVersionShow = vgcInfo == null ? null : vgcInfo.getVersionShow();
        String splicedVersion = VersionUtils.getVersionSplice(otaVersion, vgcVersion, vgcVersionShow);
        return newShowVersion == null || newShowVersion.equals(splicedVersion);
    }

    @Override
    protected void onCheckStatusChanged(int status) {
        super.onCheckStatusChanged(status);
        // Runs after the base handling; statuses 2 and 4 become the server-response and connect
        // errors before manual download, and any other status is re-posted with its raw value.
        switch (status) {
            case 2:
                RxBus.getInstance().post(new CheckEvent(CheckEvent.ERROR_SERVER_RESPONSE_BEFORE_MANUAL_DOWNLOAD, isForceCheck()));
                break;
            case 4:
                RxBus.getInstance().post(new CheckEvent(CheckEvent.ERROR_CONNECT_TO_SERVER_BEFORE_MANUAL_DOWNLOAD, isForceCheck()));
                break;
            default:
                RxBus.getInstance().post(new CheckEvent(status, isForceCheck()));
                break;
        }
    }
}
