/*
 * Mirrors the state of a remote AB install service, reached as a binder fetched through a remote
 * bundle call, in a cached AbUpdateInfo. One lazily built instance registers a status listener on
 * a worker thread. Each status push refreshes the cache and is re-posted on RxBus as a progress
 * event, and a binder death starts registration again. The public methods start, resume, reset and
 * size installs by filling or reusing the cached info and passing it to the service, while
 * update-engine status, result and caller source are read by reflection on an UpdateEngine. Most
 * remote calls catch and log failures and fall back to the cached info or a default value.
 */
package com.evmerel.updater.install.abinstall;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UpdateEngine;
import android.text.TextUtils;

import com.evmerel.updater.induce.NotificationUtils;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.remote.abinstall.AbUpdateInfo;
import com.evmerel.updater.remote.abinstall.IABUpdate;
import com.evmerel.updater.remote.abinstall.IUpdateListener;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.ui.UpdateStatusManager;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.ReflectUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.vivo.updaterbaseframe.thread.BackgroundThread;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

public class AbUpdateManager {
    private static final String TAG = "Updater/ABUpdateManager";
    /**
     * Shared instance, created by the first getInstance call and then kept for the life of the
     * process.
     */
    private static AbUpdateManager instance;
    private IABUpdate updateManager;
    private Context context;
    private IUpdateListener updateListener;
    /**
     * Cached install state, written by status pushes, queries, and the start, undo and free-space
     * calls, and read by the resume, progress and result checks.
     */
    private AbUpdateInfo updateInfo;
    /**
     * Stays null when virtual AB is disabled or its constructor throws.
     */
    private UpdateEngine updateEngine;

    /**
     * Counts registration tries within a scheduled run; getInstance sets it back to zero before it
     * reschedules.
     */
    private int registerAttempts = 0;

    private AbUpdateManager(Context context) {
        this.context = context;
        registerAttempts = 0;
        // Seeding from preferences gives callers the last known state before the service has
        // answered.
        updateInfo = PrefsUtils.getAbUpdateInfo(context);
        if (InstallUtils.isVirtualAbEnabled()) {
            try {
                updateEngine = new UpdateEngine();
            } catch (Exception e) {
                LogUtils.e(TAG, "UpdateEngine.<init> err:" + e.getMessage());
            }
        }
        // Registration is asynchronous, so getUpdateManager can still return null right after
        // construction.
        scheduleListenerRegistration();
    }

    public IABUpdate getUpdateManager() {
        return updateManager;
    }

    /**
     * The application context is stored so the singleton does not keep a short-lived context.
     * Later calls retry registration whenever the binder or the listener is missing.
     */
    public static AbUpdateManager getInstance(Context context) {
        if (null == instance) {
            instance = new AbUpdateManager(context.getApplicationContext());
        } else if (instance.getUpdateManager() == null || instance.updateListener == null) {
            instance.registerAttempts = 0;
            instance.scheduleListenerRegistration();
        }
        return instance;
    }

    public void scheduleListenerRegistration() {
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // The post-increment tests the old value, so counts 0 to 4 give five tries, run
                // back to back with no delay.
                while (registerAttempts++ < 5) {
                    if (registerUpdateListener()) {
                        // The cache is refreshed as soon as registration succeeds, so it does not
                        // stay on preference data until the next push.
                        initAbUpdateInfo();
                        return;
                    }
                    LogUtils.w(TAG, "Try register updater listener (times: " +
                            registerAttempts + " )");
                }
                LogUtils.e(TAG, "Register updater listener failed!");
            }
        });
    }

    /**
     * Returns true at once while the current binder is alive, which keeps repeat calls from
     * registering a second listener. Otherwise it fetches a new binder under the key
     * "updateManger" and registers a fresh listener and death recipient on it.
     */
    private boolean registerUpdateListener() {
        if (updateManager != null && updateManager.asBinder().isBinderAlive()) {
            return true;
        }
        Bundle bundle = CommonUtils.getRemoteBundle(context, "getUpdateManager");
        if (bundle != null && bundle.getBinder("updateManger") != null) {
            try {
                updateManager = IABUpdate.Stub.asInterface(bundle.getBinder("updateManger"));
                LogUtils.d(TAG, "updateManger: " + updateManager);
                // A leftover listener is unregistered from the newly fetched binder before it is
                // replaced.
                if (updateListener != null) {
                    updateManager.unregisterListener(updateListener);
                    updateListener = null;
                }
                updateListener = new IUpdateListener.Stub() {
                    @Override
                    public void onChange(AbUpdateInfo abUpdateInfo) throws RemoteException {
                        onAbUpdateStatusRefresh(abUpdateInfo);
                    }
                };
                updateManager.registerListener(updateListener);
                // On death the listener is cleared and registration is scheduled again; the next
                // try fetches a new binder because the old one is no longer alive.
                updateManager.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        LogUtils.w(TAG, "remote service is dead");
                        updateListener = null;
                        scheduleListenerRegistration();
                    }
                }, 0);
            } catch (Exception e) {
                // A failure in asInterface, registration or linkToDeath counts as a failed try, so
                // the loop retries; updateManager may already point at the new binder by then.
                LogUtils.e(TAG, "registUpdateListener failed", e);
                return false;
            }
            LogUtils.i(TAG, "registUpdateListener succeed");
            return true;
        }
        return false;
    }

    /**
     * Called from onChange, which runs on a binder thread. The cache is updated before any
     * filtering, so ignored pushes still change it.
     */
    private void onAbUpdateStatusRefresh(AbUpdateInfo abUpdateInfo) {
        LogUtils.d(TAG, "onAbUpdateStatusRefresh abUpdateInfo= " + abUpdateInfo);
        if (abUpdateInfo == null) {
            return;
        }
        updateInfo = abUpdateInfo;
        final String packageType = abUpdateInfo.getPackageType();
        int updateState = abUpdateInfo.getUpdateState();
        float progress = abUpdateInfo.getProgress();
        LogUtils.d(TAG, "onAbUpdateStatusRefresh: packageType=" + packageType + "update status= " + updateState + ", progress=" + progress);
        // Only LOCAL and OTA_FOTA package types produce events.
        if (!BaseFrameUtils.PackageType.LOCAL.toString().equals(packageType) && !BaseFrameUtils.PackageType.OTA_FOTA.toString().equals(packageType)) {
            LogUtils.d(TAG, "packageType=" + packageType + "," + BaseFrameUtils.PackageType.OTA_FOTA.toString() + ",");
            return;
        }

        // State 0 updates the cache but posts no event.
        if (updateState == 0) {
            return;
        }
        // Progress is passed as a whole percent and the result is cut back to two decimals:
        // progress 0.456 passes 45, and a returned 45.7 becomes 45, then 0.45.
        float temp = InstallUtils.computeTempRatio(updateState, (int) (progress * 100), false);
        progress = ((int) temp) / 100f;
        InstallEvent event = new InstallEvent(InstallEvent.AB_INTALL_PROGRESS, progress, updateState, packageType);
        // For states 3 and 7 the event also carries the pause reason, the auto-resume flag and the
        // install strategy.
        if (updateState == 3 || updateState == 7) {
            event.setCode(abUpdateInfo.getPauseReason());
            event.setAutoResume(abUpdateInfo.isAutoResume());
            event.setInstallStrategy(abUpdateInfo.getInstallStrategy());
        }
        RxBus.getInstance().post(event);
    }


    /**
     * On failure the previous cache is kept.
     */
    private void initAbUpdateInfo() {
        try {
            LogUtils.d(TAG, "initAbUpateInfo");
            updateInfo = updateManager.getAbUpdateInfo();
        } catch (Exception e) {
            LogUtils.d(TAG, "initAbUpdateInfo exception " + e.getMessage());
        }
    }

    /**
     * Needs updateManager set and passes its RemoteException on to the caller. Notification 2000
     * is cancelled and the install flag cleared only when the type is not OTA_FOTA; 2001 and 2002
     * are always cancelled.
     */
    public void startAbInstall(BaseFrameUtils.PackageType type, String filePath,
                               String type1, String type2, String fotafilePath, String vgcFilePath,
                               boolean performedPreInstallHere,
                               int installTemperature,
                               boolean full,
                               int autoResumeTemperature,
                               int manualResumeTemperature
    ) throws RemoteException {
        LogUtils.d(TAG, "startAbInstall");

        if (!BaseFrameUtils.PackageType.OTA_FOTA.equals(type)) {
            UpdateStatusManager.getInstance(context).setOnInstallorPreInstall(false);
            NotificationUtils.cancelNotification(context, 2000);
        }
        NotificationUtils.cancelNotification(context, 2002);
        NotificationUtils.cancelNotification(context, 2001);

        InstallUtils.setLastPkOtaType(context, "AB");
        // A new info replaces the cache on each call, so no state or progress carries over from
        // earlier installs.
        updateInfo = new AbUpdateInfo(type.toString(), filePath, type1, type2);
        updateInfo.setFotaFilePath(fotafilePath);
        updateInfo.setVgcFilePath(vgcFilePath);
        updateInfo.setFull(full);
        updateInfo.setUndoPreInstall(performedPreInstallHere);
        updateInfo.setInstallTemperature(installTemperature);
        updateInfo.setAutoResumeTemperature(autoResumeTemperature);
        updateInfo.setManualResumeTemperature(manualResumeTemperature);
        updateManager.startAbInstall(updateInfo);
    }


    /**
     * Does nothing unless virtual AB is enabled. The status chooses which info is sent to
     * resetAbInstall.
     */
    public void undoUpdate(int updateStatus, String packageType) {
        if (!InstallUtils.isVirtualAbEnabled()) {
            return;
        }
        LogUtils.d(TAG, "<undoUpdate> " + updateStatus);
        if (updateInfo != null && BaseFrameUtils.PackageType.OTA_FOTA.toString().equals(updateInfo.getPackageType())
                && updateStatus != 0) {
            UpdateStatusManager.getInstance(context).setOnInstallorPreInstall(false);
        }

        // Status 5 posts a deleted-zip event only when a cache exists.
        if (updateInfo != null && updateStatus == 5) {
            RxBus.getInstance().post(new InstallEvent(InstallEvent.AB_INSTALL_DELETED_ZIP));
        } else if (updateStatus == 20) {
            if (updateInfo == null) {
                updateInfo = new AbUpdateInfo();
            }
            updateInfo.setUpdateState(20);
        } else if (updateStatus == 21) {
            updateInfo = new AbUpdateInfo();
            updateInfo.setUpdateState(21);
            updateInfo.setProgress(1.0f);
            updateInfo.setInstallFailedCode(12);
            updateInfo.setPackageType(packageType);
        }

        try {
            // Status 5 sends a separate info with state 4129 and leaves the cache untouched; every
            // other status sends the cache.
            if (updateStatus == 5) {
                AbUpdateInfo info = new AbUpdateInfo();
                info.setUpdateState(4129);
                updateManager.resetAbInstall(info);
            } else {
                updateManager.resetAbInstall(updateInfo);
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "undoUpdate exception " + e.getMessage());
        }
    }

    /**
     * Status 1 matches none of the branches in undoUpdate, so the cache is sent as it is and the
     * empty package type goes unused.
     */
    public void resetUpdate() {
        undoUpdate(1, "");
    }

    /**
     * Reads only the cache, with no remote query: true for positive states other than 1, 20 and
     * 21, so state 5 gives true and state 0 gives false.
     */
    public boolean isInOnInstall() {
        if (updateInfo != null) {
            LogUtils.d(TAG, "inOnInstall:updatestate= " + updateInfo.getUpdateState());
            return updateInfo.getUpdateState() > 0 && updateInfo.getUpdateState() != 1
                    && updateInfo.getUpdateState() != 21 && updateInfo.getUpdateState() != 20;
        }
        return false;
    }

    public boolean canInstallAbUpdate(Context context) {
        return InstallUtils.isAbInstallValid(context, updateInfo);
    }

    public String getPackageType() {
        return updateInfo != null ? updateInfo.getPackageType() : "";
    }

    /**
     * Refreshes from the service first; -1 means no info is available.
     */
    public int getUpdateState() {
        updateInfo = queryAbUpdateInfo();
        if (updateInfo != null) {
            LogUtils.d(TAG, "updatestate= " + updateInfo.getUpdateState());
            return updateInfo.getUpdateState();
        }
        return -1;
    }

    /**
     * If the remote call fails, the previous cache is returned.
     */
    public AbUpdateInfo queryAbUpdateInfo() {
        try {
            updateInfo = updateManager.getAbUpdateInfo();
        } catch (Exception e) {
            LogUtils.e(TAG, "getAbUpdateInfo exception " + e.getMessage());
        }
        return updateInfo;
    }

    /**
     * Takes progress from the cache but the state from the caller, scaled as in the push handler;
     * -1 when there is no cache.
     */
    public float getProgressForState(int state) {
        if (updateInfo != null) {

            float temp = InstallUtils.computeTempRatio(state, (int) (updateInfo.getProgress() * 100), false);
            return ((int) temp) / 100f;
        }
        return -1;
    }

    /**
     * Queries the service, then returns true only for OTA_FOTA in state 5 or 6.
     */
    public boolean isUpdateReadyToApply() {
        updateInfo = queryAbUpdateInfo();
        if (updateInfo != null && BaseFrameUtils.PackageType.OTA_FOTA.toString().equals(updateInfo.getPackageType())
                && (updateInfo.getUpdateState() == 6 || updateInfo.getUpdateState() == 5)) {
            return true;
        }
        return false;
    }

    /**
     * An empty or non-numeric value gives 0, the same as the engine reporting 0.
     */
    public int getUpdateEngineStatus() {
        String status = getUpdateEngineInfo("update_status");
        LogUtils.d(TAG, "getUpdateEngineStatus: status = " + status);
        if (!TextUtils.isEmpty(status)) {
            try {
                return Integer.valueOf(status);
            } catch (Exception e) {
                LogUtils.d(TAG, "getUpdateEngineStatus exception " + e.getMessage());
                return 0;
            }
        }
        return 0;
    }

    public String getCallerSrc() {
        return getUpdateEngineInfo("caller_src");
    }

    /**
     * Runs on the background thread through runOrPost and needs a non-null cache, since it reads
     * resume temperatures from it.
     */
    public void resumeInstall(final boolean isAuto, final boolean isbatteryCheck, final boolean isTempCheck) {
        BackgroundThread.runOrPost(new Runnable() {
            @Override
            public void run() {
                boolean batteryAllow = true;
                if (isbatteryCheck) {
                    boolean powerSaveType = CommonUtils.isPowerSaveType(context);
                    // The required battery level is 70 in power-save mode and 30 otherwise,
                    // checked together with the update battery limit.
                    int batterLimit = powerSaveType ? 70 : 30;
                    int updateBatteryLimit = CommonUtils.getUpdateBatteryLimit(context, false);
                    batteryAllow = CommonUtils.isBatterySatisfied(context, batterLimit, updateBatteryLimit);
                }
                if (batteryAllow) {
                    LogUtils.d(TAG, "resumeInstall: batter allow ");
                    int tempLimit, temp;
                    temp = InstallUtils.getCurrentTemperature();
                    // Auto resume uses the auto limit and manual resume the manual limit.
                    tempLimit = isAuto ? updateInfo.getAutoResumeTemperature() :
                            updateInfo.getManualResumeTemperature();
                    boolean tempAllow = true;
                    // With a limit of 45, a reading of 43 is refused because 43 < 43 is false,
                    // while 42 is allowed.
                    if (isTempCheck) {
                        // resume only once the device is at least 2 degrees below the limit
                        tempAllow = temp < tempLimit - 2;
                    }
                    // Auto resume also needs engine status 0 or 12, and the status may be queried
                    // twice; manual resume skips this check.
                    if (tempAllow && (!isAuto || getUpdateEngineStatus() == 0 || getUpdateEngineStatus() == 12)) {
                        try {
                            updateInfo.setAutoResume(isAuto);
                            if (!isAuto) {
                                // Manual resume stores its limit as the install temperature sent
                                // to the service.
                                updateInfo.setInstallTemperature(tempLimit);
                            }
                            updateManager.resumeAbInstall(updateInfo);
                        } catch (Exception e) {
                            LogUtils.d(TAG, "resumeInstall excetion " + e.getMessage());
                        }
                    } else {
                        // This log also covers auto resumes refused because of the engine status.
                        LogUtils.d(TAG, "resumeInstall: temp not allow " + temp);
                    }

                }
            }
        });
    }

    /**
     * Asks the engine for its result only when the caller source is local or FOTA and the cached
     * state is 5, 6, 20 or 21, or the preference flag is set; otherwise it reports SUCCESS.
     */
    public int getUpdateResult() {
        LogUtils.d(TAG, "getUpdateResult mAbUpdateInfo=" + updateInfo);
        if (updateInfo != null && InstallUtils.isLocalOrFotaType(getCallerSrc())
                && (updateInfo.getUpdateState() == 6 || updateInfo.getUpdateState() == 5 ||
                updateInfo.getUpdateState() == 21 || updateInfo.getUpdateState() == 20)) {
            return getUpdateEngineResult();
        } else if (updateInfo != null && InstallUtils.isLocalOrFotaType(getCallerSrc())
                && PrefsUtils.getBoolean(context, "ab_updater_helper_valid", false, "remote_ab_info")) {
            return getUpdateEngineResult();
        }
        return UpdateEngine.ErrorCodeConstants.SUCCESS;
    }

    /**
     * -1 when the value is empty or not a number.
     */
    public int getUpdateEngineResult() {
        String updateEngineResult = getUpdateEngineInfo("update_result");
        LogUtils.d(TAG, "updateEngineResult=" + updateEngineResult);
        if (!TextUtils.isEmpty(updateEngineResult)) {
            try {
                return Integer.valueOf(updateEngineResult);
            } catch (Exception e) {
                LogUtils.d(TAG, "getUpdateEngineResult exception " + e.getMessage());
            }
        }
        return -1;
    }

    /**
     * Replaces the cache with an info built as in startAbInstall but without temperatures or
     * flags; returns 0 if the remote call fails.
     */
    public long getFreeSpaceNeeded(BaseFrameUtils.PackageType type, String filePath,
                                   String type1, String type2, String fotafilePath, String vgcFilePath) {
        updateInfo = new AbUpdateInfo(type.toString(), filePath, type1, type2);
        updateInfo.setFotaFilePath(fotafilePath);
        updateInfo.setVgcFilePath(vgcFilePath);
        long spaceNeeded = 0;
        try {
            spaceNeeded = updateManager.freeSpaceNeeded(updateInfo);
        } catch (Exception e) {
            LogUtils.d(TAG, "getFreeSpaceNeeded e " + e.getMessage());
        }
        LogUtils.d(TAG, "spaceNeeded = " + spaceNeeded);
        return spaceNeeded;
    }

    /**
     * Calls queryMessage by reflection and casts the result to String; returns an empty string
     * when the call throws.
     */
    private String getUpdateEngineInfo(String key) {
        String value = "";
        try {
            value = (String) ReflectUtils.invokeMethod(updateEngine, "queryMessage", key);
        } catch (Exception e) {
            LogUtils.e(TAG, "getUpdateEngineInfo exception " + e.getMessage());
        }
        return value;
    }

    /**
     * Calls setMessage by reflection; failures are only logged.
     */
    public void setUpdateEngineMessage(String key, String value) {
        try {
            ReflectUtils.invokeMethod(updateEngine, "setMessage", key, value);
        } catch (Exception e) {
            LogUtils.e(TAG, "setMessageForUpdateEngine exception " + e.getMessage());
        }
    }
}
