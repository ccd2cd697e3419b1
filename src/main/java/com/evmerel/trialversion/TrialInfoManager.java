/*
 * Process-wide singleton that starts server requests for trial versions, closed beta and public
 * beta, and holds the last known info objects. Every request builds a task, hands it the caller's
 * callback and runs it on AsyncTask.THREAD_POOL_EXECUTOR, so results arrive only through that
 * callback and several requests may run at once. Integer action codes choose the task class; codes
 * without a case start nothing. The three held fields are plain fields set and read without
 * locking.
 */
package com.evmerel.trialversion;

import android.content.Context;
import android.os.AsyncTask;

import com.evmerel.mvp.base.DataCallback;
import com.evmerel.trialversion.closedbeta.model.task.ClosedBetaApplyTask;
import com.evmerel.trialversion.closedbeta.model.task.ClosedBetaExitTask;
import com.evmerel.trialversion.closedbeta.model.task.ClosedBetaManualCheckTask;
import com.evmerel.trialversion.closedbeta.model.task.ClosedBetaRequestTask;
import com.evmerel.trialversion.closedbeta.model.task.ClosedBetaWithdrawTask;
import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.evmerel.trialversion.publicbeta.model.bean.PublicBetaInfo;
import com.evmerel.trialversion.publicbeta.model.task.BasePublicBetaRequestTask;
import com.evmerel.trialversion.publicbeta.model.task.PublicBetaApplyTask;
import com.evmerel.trialversion.publicbeta.model.task.PublicBetaCheckTask;
import com.evmerel.trialversion.trialversion.callback.TrialCheckListener;
import com.evmerel.trialversion.trialversion.task.TrialVersionCheckTask;
import com.evmerel.trialversion.trialversion.task.TrialVersionWithdrawTask;
import com.evmerel.updater.bean.UpdateCheckResultInfo;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;

public class TrialInfoManager {

    /**
     * Cleared by fetchTrialVersion when a FOTA update is pending; otherwise changed only through
     * the setters.
     */
    private UpdateInfo updateInfo;
    private PublicBetaInfo publicBetaInfo;
    private ClosedBetaInfo closedBetaInfo;

    /**
     * The holder class is initialized on the first call, so the JVM creates the instance once
     * without explicit locking.
     */
    public static TrialInfoManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Unlike fetchTrialVersion, skips the pending-FOTA check and always uses the trigger "verfy".
     */
    public void prepareDownloadTrialVersion(Context context, TrialCheckListener callback) {
        LogUtils.i("Updater/TrialInfoManager", "prepareDownloadTrialVersion");
        TrialVersionCheckTask checkTask = new TrialVersionCheckTask(context);
        checkTask.setCallback(callback);
        checkTask.setTrigger("verfy");
        checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void fetchTrialVersion(Context context, String trigger, TrialCheckListener callback) {
        // If either FOTA query returns an update, the stored updateInfo is cleared and
        // conditionsNotMet runs at once on the caller's thread; no task starts.
        if (!hasNoAvailableFota(context)) {
            LogUtils.i("Updater/TrialInfoManager", "fota updater info not null.");
            setUpdateInfo(null);
            callback.conditionsNotMet();
        } else {
            LogUtils.i("Updater/TrialInfoManager", "fetchTrialVersionFromServer");
            TrialVersionCheckTask checkTask = new TrialVersionCheckTask(context);
            checkTask.setCallback(callback);
            checkTask.setTrigger(trigger);
            checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Runs TrialVersionWithdrawTask; the UpdateCheckResultInfo comes back only through the
     * callback.
     */
    public void fetchUpdateCheckResult(Context context, DataCallback<UpdateCheckResultInfo> callback) {
        TrialVersionWithdrawTask task = new TrialVersionWithdrawTask(context);
        task.setCallback(callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void fetchClosedBeta(Context context, int action, DataCallback<ClosedBetaInfo> callback) {
        LogUtils.i("Updater/TrialInfoManager", "fetchClosedBetaFromServer action:" + action);
        ClosedBetaRequestTask task = null;
        // Mapping: 1 and 11 start the manual check, 2 the apply task, 3 and 4 the exit task, 5 the
        // withdraw task. Any other code, such as 7, only logs, and the callback is never called.
        switch (action) {
            case 1:
            case 11:
                //检测
                task = new ClosedBetaManualCheckTask(context, action);
                break;
            case 2:
                //封闭测试申请
                task = new ClosedBetaApplyTask(context, action);
                break;
            case 3:
            case 4:
                //封闭测试选择进入或退出
                task = new ClosedBetaExitTask(context, action);
                break;
            case 5:
                task = new ClosedBetaWithdrawTask(context, action);
                break;
            default:
                break;
        }

        if (task != null) {
            task.setCallback(callback);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void applyForClosedBeta(Context context, String userPaper, DataCallback<ClosedBetaInfo> callback) {
        LogUtils.i("Updater/TrialInfoManager", "applyForClosedBeta.");
        // Same action 2 as fetchClosedBeta, but this path also passes the user's paper answer to
        // the task.
        ClosedBetaApplyTask task = new ClosedBetaApplyTask(context, 2);
        task.setPaperInfo(userPaper);
        task.setCallback(callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void fetchClosedBetaByChoice(Context context, boolean selectJoin, DataCallback<ClosedBetaInfo> callback) {
        // Join maps to 3 and leave to 4; both reach ClosedBetaExitTask with that code.
        int action = selectJoin ? 3 : 4;
        fetchClosedBeta(context, action, callback);
    }

    public void fetchPublicBeta(Context context, DataCallback<PublicBetaInfo> callback) {
        // Actions 2 and 3 both create PublicBetaApplyTask; only the code passed to it differs.
        fetchPublicBetaFromServer(context, 2, callback);
    }

    public void fetchPublicBetaAlternate(Context context, DataCallback<PublicBetaInfo> callback) {
        fetchPublicBetaFromServer(context, 3, callback);
    }

    public void fetchClosedBetaRecord(Context context, DataCallback<ClosedBetaInfo> callback) {
        // Action 5 selects ClosedBetaWithdrawTask.
        fetchClosedBeta(context, 5, callback);
    }

    public void fetchUpdateCheck(Context context, DataCallback<UpdateCheckResultInfo> callback) {
        // Same as fetchUpdateCheckResult, which runs TrialVersionWithdrawTask.
        fetchUpdateCheckResult(context, callback);
    }

    public void fetchPublicBetaFromServer(Context context, int action, DataCallback<PublicBetaInfo> callback) {
        LogUtils.i("Updater/TrialInfoManager", "fetchPublicBetaFromServer action:" + action);
        BasePublicBetaRequestTask task = null;
        // 1, 11 and 111 start PublicBetaCheckTask; 2 and 3 start PublicBetaApplyTask; any other
        // code starts nothing and the callback never fires.
        switch (action) {
            case 1:
            case 11:
            case 111:
                task = new PublicBetaCheckTask(context, action);
                break;
            case 2:
            case 3:
                task = new PublicBetaApplyTask(context, action);
            default:
                break;
        }

        if (task != null) {
            task.setCallback(callback);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * True only when both getAvailableFotaInfo queries, with true and with false, return null.
     */
    public boolean hasNoAvailableFota(Context context) {
        UpdateInfo apkInfo = CommonUtils.getAvailableFotaInfo(context, true);
        UpdateInfo romInfo = CommonUtils.getAvailableFotaInfo(context, false);
        return apkInfo == null && romInfo == null;
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(UpdateInfo updateInfo) {
        // Stores the reference as given; null is accepted and is what fetchTrialVersion sets.
        this.updateInfo = updateInfo;
    }

    public PublicBetaInfo getPublicBetaInfo() {
        return publicBetaInfo;
    }

    public void setPublicBetaInfo(PublicBetaInfo publicBetaInfo) {
        this.publicBetaInfo = publicBetaInfo;
    }

    public ClosedBetaInfo getClosedBetaInfo() {
        return closedBetaInfo;
    }

    public void setClosedBetaInfo(ClosedBetaInfo closedBetaInfo) {
        this.closedBetaInfo = closedBetaInfo;
    }

    private static class InstanceHolder {
        private static final TrialInfoManager INSTANCE = new TrialInfoManager();
    }

    private TrialInfoManager() {
    }
}
