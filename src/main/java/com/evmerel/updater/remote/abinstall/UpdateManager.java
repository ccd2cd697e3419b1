/*
 * Drives a virtual A/B system update through the platform UpdateEngine and exposes it to other
 * processes as the IABUpdate binder service. The singleton binds a VUpdateEngineCallback on a
 * worker thread, hands the engine a payload that UpdateParser builds from the OTA and/or VGC file,
 * and turns engine status callbacks and polled results (refreshWithHelper) into numeric states.
 * Those states are kept in the static mUpdateState and in mAbUpdateInfo, and the code persists
 * them through PrefsUtils and pushes them to the registered IUpdateListeners, to notifications and
 * to a package-local broadcast. The flag bindUpdateEnginCallBackSucced is shared by all paths.
 * Binder death, a temperature pause or a stuck failure clears it, and the next getInstance or
 * getUpdateEngin then builds and binds a fresh engine.
 */
package com.evmerel.updater.remote.abinstall;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.icu.text.DecimalFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IUpdateEngine;
import android.os.RemoteException;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.provider.Settings;
import android.text.TextUtils;

import com.evmerel.updater.AppFeature;
import com.evmerel.updater.R;
import com.evmerel.updater.bean.NotificationButtonBean;
import com.evmerel.updater.worker.HeavyWorker;
import com.evmerel.updater.induce.NotificationUtils;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.install.abinstall.UpdateParser;
import com.evmerel.updater.install.abinstall.AbInstallHelper;
import com.evmerel.updater.worker.InstallWorker;
import com.evmerel.updater.remote.download.DownloadInfo;
import com.evmerel.updater.remote.download.UpdateDownloadManager;
import com.evmerel.updater.remote.RemoteLog;
import com.evmerel.updaterdsassistant.collect.DataCollectionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.ReflectUtils;
import com.evmerel.updater.utils.StringUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Its binder methods run on binder threads. Install, resume and reset work is posted to
 * InstallWorker, and binding and the pause check are posted to HeavyWorker, so these calls return
 * before their effects are visible.
 */
public class UpdateManager extends IABUpdate.Stub{
    private static final String TAG = "Updater/UpdateManager";

    /**
     * Engine codes. CLEANUP_PREVIOUS_UPDATE, INSALL_STATUS_ROLL_BACK and
     * INSTALL_PAUSE_FOR_TEMPERATURE are compared with status values, and INSTALL_CANCLED,
     * INSTALL_PAUSE_FOR_TEMPERATURE and INSTALL_FAILED_FOR_STUCK are compared with payload error
     * codes in both the callback and refreshWithHelper.
     */
    private static final int CLEANUP_PREVIOUS_UPDATE = 11;
    private static final int INSALL_STATUS_ROLL_BACK = 12;
    private static final int INSTALL_PAUSE_FOR_TEMPERATURE = 63;
    private static final int INSTALL_CANCLED = 48;
    private static final int INSTALL_FAILED_FOR_STUCK = 64;

    /**
     * Compared with the integer parsed from the engine's "update_state" query, both in
     * checkIfUpdatePause and when status 0 or INSALL_STATUS_ROLL_BACK arrives.
     */
    public static final int ENGINE_STATE_INITIATED = 1;
    public static final int ROLLBACE_FOR_UPDATER_FAILURE = 12;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance to another thread.
     */
    private volatile static UpdateManager mUpdateManger;
    private Context mContext;
    private AbUpdateStatusHelper mAbUpdateStatusHelper;
    private UpdateEngine mUpdateEngin;
    private VUpdateEngineCallback mVUpdateEnginCallback;
    /**
     * Last caller_src and update_state read from the engine. They are refreshed before each
     * comparison against the stored package type.
     */
    private String mUpdateEnginCaller;
    private int mUpdateEnginState;
    /**
     * Progress from the last status 3 or 4 report. It is reused as the shown progress when the
     * install stops, pauses or cleans up, so the bar does not jump back.
     */
    private float mLastProgress;
    private AbUpdateInfo mAbUpdateInfo;
    /**
     * Shared by every path that maps engine reports. It starts at 0 and is copied into
     * mAbUpdateInfo before listeners are told.
     */
    private static AbUpdaterState mUpdateState = new AbUpdaterState(0);
    private Notification.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;
    private final Object mLock = new Object();
    /**
     * Set when the engine reports INSTALL_PAUSE_FOR_TEMPERATURE. A status 3 arriving within 150 ms
     * of it is dropped, so a late progress report cannot turn the state back from 3 to 2.
     */
    private long mPauseTimeForTemperature;
    /**
     * Set when this class cancels or resets the engine for the same package type, or when
     * resetAbInstall handles 4129. While set, an INSTALL_CANCLED report is not turned into state 0
     * and the cancelled-info broadcast to listeners.
     */
    private boolean isUndoUpdatebySelf = false;
    /**
     * Throttle for listener and notification refreshes; see the checks in onStatusUpdate and
     * refreshWithHelper.
     */
    private long mLastRefeshTime = 0;
    /**
     * Starts at a value unequal to any state set here, so the first report always counts as a
     * state change and forces a refresh.
     */
    private long mLastUpdaterState = -2000L;
    private AbUpdateStatusHelper.StatusListener mStatusListener;
    /**
     * Made true after each successful applyPayload. While true, the state 2 notification also
     * reads the global fake-progress setting, and it goes false once real progress catches up.
     */
    private boolean mIsNeedGetFakeProcess = false;
    /**
     * Only ever set to true here, once a paused notification with a resume button is sent. From
     * then on every abProgressRefresh rebuilds the manager and builder.
     */
    private boolean notiHasButton;

    /**
     * Without virtual A/B the constructor returns at once and every field keeps its default, so
     * later calls find no context, engine or info. Otherwise it restores the saved AbUpdateInfo,
     * or starts a blank one, and builds the engine and the callback. If a saved info exists it
     * queues the pause check, then clears the bind flag and queues the first bind. If building the
     * engine throws, mUpdateEngin stays null and that first bind returns without doing anything.
     */
    private UpdateManager(Context context) {
        if (!InstallUtils.isVirtualAbEnabled()) {
            return;
        }
        mContext = context;
        mAbUpdateStatusHelper = new AbUpdateStatusHelper(context);
        mAbUpdateStatusHelper.attach(this);
        mAbUpdateInfo = getAbUpdateInfoFromSp();
        try {
            mUpdateEngin = new UpdateEngine();
        } catch (Exception e) {
            RemoteLog.logError(TAG, "UpdateEngine.<init> err:" + e.getMessage());
        }
        mVUpdateEnginCallback = new VUpdateEngineCallback(context);
        if(mAbUpdateInfo == null) {
            mAbUpdateInfo = new AbUpdateInfo();
            RemoteLog.logInfo(TAG, "UpdateManager mAbUpdateInfo reset");
        } else {
            checkIfUpdatePause();
        }
        RemoteLog.logInfo(TAG, "UpdateManager init");
        bindUpdateEnginCallBackSucced = false;
        bind(null, mUpdateEngin, mVUpdateEnginCallback);
    }

    /**
     * Rebuilds and rebinds the engine when the bind flag is false, then returns whatever
     * mUpdateEngin holds. Because bind runs later on the heavy worker, the returned engine may not
     * have the callback attached yet.
     */
    public UpdateEngine getUpdateEngin() {
        RemoteLog.logInfo(TAG, "getUpdateEngin");
        if (isNeedBind()) {
            updateEngineInit();
        }

        return mUpdateEngin;
    }

    /**
     * Asks the engine by reflection whether this callback is bound. Any reflection failure, or an
     * engine without an isBind method, yields true.
     */
    private boolean isUpdateCallBackBind(UpdateEngine updateEngine) {
        boolean isBind = true;
        try {
            isBind = (boolean)ReflectUtils.invokeMethod(updateEngine, "isBind", mVUpdateEnginCallback);
        } catch (Exception e) {

        }
        return isBind;
    }

    /**
     * Only on virtual A/B devices; elsewhere the existing engine, possibly null, is kept.
     */
    private void updateEngineInit() {
        if (InstallUtils.isVirtualAbEnabled()) {
            // The old engine is passed in before the assignment runs, so bind() gets the previous
            // instance to unbind and the new one to bind; both are evaluated left to right. As in
            // the constructor, an engine that fails to build is logged and the old one is kept.
            try {
                bind(mUpdateEngin, mUpdateEngin = new UpdateEngine(), mVUpdateEnginCallback);
            } catch (Exception e) {
                RemoteLog.logError(TAG, "UpdateEngine.<init> err:" + e.getMessage());
            }
        }
    }

    /**
     * A null context falls back to the application context from AppFeature, and the application
     * context is always stored so no activity is held. Calls after the first one also act as a
     * health check. If the bind flag has been cleared, for example by binder death, a new engine
     * is built and bound before the instance is returned.
     */
    public static UpdateManager getInstance(Context context) {
        if (mUpdateManger == null) {
            synchronized (UpdateManager.class) {
                if (mUpdateManger == null) {
                    mUpdateManger = new UpdateManager(context != null ? context.getApplicationContext() :
                            AppFeature.getInstance().getApplicationContext());
                }
            }
        } else {
            if (mUpdateManger.isNeedBind()) {
                RemoteLog.logInfo(TAG, "getInstance");
                mUpdateManger.updateEngineInit();
            }
        }

        return mUpdateManger;
    }

    /**
     * True only after updateEngine.bind succeeded in bind. It is cleared by unbind, by a bind
     * exception, by binder death, by INSTALL_PAUSE_FOR_TEMPERATURE and by
     * INSTALL_FAILED_FOR_STUCK. While it is false, isNeedBind makes the public entry points create
     * a fresh engine.
     */
    private boolean bindUpdateEnginCallBackSucced;

    public boolean isBindUpdateEnginCallBackSucced() {
        return bindUpdateEnginCallBackSucced;
    }

    public void setBindUpdateEnginCallBackSucced(boolean bindUpdateEnginCallBackSucced) {
        this.bindUpdateEnginCallBackSucced = bindUpdateEnginCallBackSucced;
    }

    /**
     * Runs on the heavy worker because it queries the engine. It first copies the saved state into
     * mUpdateState. If the engine is idle in ENGINE_STATE_INITIATED and still belongs to the saved
     * package type, a saved 2 or 3 becomes 3 and a saved 4 or 7 becomes 7. In both cases the pause
     * reason becomes 1 unless it is already 2. Example: saved state 4 with reason 0 gives state 7
     * with reason 1, while saved state 2 with reason 2 gives state 3 and keeps reason 2.
     */
    private void checkIfUpdatePause() {

        HeavyWorker.postHeavy(new Runnable() {
            @Override
            public void run() {
                mUpdateEnginCaller = getUpdateEngineCaller();
                mUpdateEnginState = getUpdateEngineState();
                mLastProgress = mAbUpdateInfo.getProgress();
                mUpdateState.set(mAbUpdateInfo.getUpdateState());
                RemoteLog.logInfo(TAG, "checkIfUpdatePause: mUpdateEnginCaller=" + mUpdateEnginCaller +
                        ", mUpdateEnginState=" + mUpdateEnginState + ", mLastProgress=" + mLastProgress);
                // A caller_src that differs from the saved package type, or any other engine
                // state, leaves the saved state unchanged.
                if (mAbUpdateInfo.getPackageType().equals(mUpdateEnginCaller) && mUpdateEnginState == ENGINE_STATE_INITIATED) {
                    if (2 == mAbUpdateInfo.getUpdateState() ||
                            3 == mAbUpdateInfo.getUpdateState()) {
                        mUpdateState.set(3);
                        if (mAbUpdateInfo.getPauseReason() != 2) {
                            mAbUpdateInfo.setPauseReason(1);
                        }
                    } else if (4 == mAbUpdateInfo.getUpdateState()
                            || 7 == mAbUpdateInfo.getUpdateState()) {
                        mUpdateState.set(7);
                        if (mAbUpdateInfo.getPauseReason() != 2) {
                            mAbUpdateInfo.setPauseReason(1);
                        }
                    }
                    mAbUpdateInfo.setUpdateState(mUpdateState.get());
                }
            }
        });

    }

    /**
     * Restarts an install only when no start or resume is being prepared (prepare status 0), the
     * saved state is 3 or 7, the battery meets both update limits, the engine is in
     * ENGINE_STATE_INITIATED and the device has cooled to more than 2 degrees below the
     * auto-resume temperature.
     */
    public void checkIfAutoResumeInstall() {

        RemoteLog.logInfo(TAG, "checkIfResumeInstall , prestatus=" + mAbUpdateInfo.getInstallOrResumePrepareStatus());
        if (null != mAbUpdateInfo && 0 == mAbUpdateInfo.getInstallOrResumePrepareStatus()) {
            if (3 == mAbUpdateInfo.getUpdateState() || 7 == mAbUpdateInfo.getUpdateState()) {
                if (CommonUtils.isBatterySatisfied(mContext, CommonUtils.getUpdateBatteryLimit(mContext, true), CommonUtils.getUpdateBatteryLimit(mContext, false))) {
                    int mEngineState = getUpdateEngineState();
                    // Example: with an auto-resume temperature of 45, a reading of 42 passes
                    // because 42 < 43, while 43 does not. setUndoPreInstall(false) keeps
                    // startAbInstall from cancelling or resetting the engine first.
                    if (mEngineState == ENGINE_STATE_INITIATED && InstallUtils.getCurrentTemperature() < mAbUpdateInfo.getAutoResumeTemperature() - 2) {
                        try {
                            mAbUpdateInfo.setUndoPreInstall(false);
                            mAbUpdateInfo.setAutoResume(true);
                            startAbInstall(mAbUpdateInfo);
                        } catch (RemoteException e) {
                            RemoteLog.logInfo(TAG, "checkIfResumeInstall exception " + e.getMessage());
                        }
                    }
                }

            }
        }

    }

    /**
     * Posted to the heavy worker, so the caller never blocks on the engine. It returns early for a
     * null engine or when a bind already succeeded. It first links mDeathRecipient to the engine's
     * binder, which it fetches by reflection, so a crash of the engine process clears the flag.
     * The flag is then checked again under mLock, because several binds can be queued and
     * binderDied writes the flag under the same lock.
     */
    public void bind(UpdateEngine lastEngine, UpdateEngine updateEngine, VUpdateEngineCallback vUpdateEnginCallback) {
        HeavyWorker.postHeavy(new Runnable() {
            @Override
            public void run() {
                if(updateEngine == null || !isNeedBind()) {
                    return;
                }

                try {
                    IUpdateEngine iUpdateEngine = (IUpdateEngine) ReflectUtils.invokeMethod(updateEngine, "getUpdateEngineInstance");
                    if (iUpdateEngine != null) {
                        iUpdateEngine.asBinder().linkToDeath(mDeathRecipient, 0);
                    }
                } catch (Exception e) {
                    RemoteLog.logError(TAG, "iUpdateEngine exception " + e.getMessage());
                }

                synchronized (mLock) {
                    if (isNeedBind()) {
                        try {
                            RemoteLog.logInfo(TAG, "start unbind");
                            // unbind runs before bind because unbind clears the flag. In the
                            // reverse order a successful bind would end up marked as unbound. A
                            // null lastEngine, which is what the constructor passes, is skipped.
                            unbind(lastEngine);
                            RemoteLog.logInfo(TAG, "unbind succeed start bind");
                            updateEngine.bind(vUpdateEnginCallback);
                            bindUpdateEnginCallBackSucced = true;
                            RemoteLog.logInfo(TAG, "bind succeed");
                        } catch (Exception e) {
                            RemoteLog.logInfo(TAG, "bind exception " + e.getMessage());
                            bindUpdateEnginCallBackSucced = false;
                        }
                    }
                }
            }
        });
    }

    /**
     * Logs on every call and is true while no bind has succeeded since the flag was last cleared.
     */
    private boolean isNeedBind() {
        RemoteLog.logInfo(TAG, "bindUpdateEnginCallBackSucced= " + bindUpdateEnginCallBackSucced);
        return !bindUpdateEnginCallBackSucced;
    }

    /**
     * A null engine is ignored. If unbind throws, the flag keeps its previous value.
     */
    public void unbind(UpdateEngine updateEngine) {
        if(updateEngine != null) {
            try {
                updateEngine.unbind();
                bindUpdateEnginCallBackSucced = false;
            } catch (Exception e) {
                RemoteLog.logError(TAG, "unbind exception " + e.getMessage());
            }
        }
    }

    /**
     * Builds the payload arguments in the same way as startAbInstall. With an OTA path, the VGC
     * path is passed as a "cota_url" entry when present. With no OTA path, the VGC file itself is
     * parsed. It then reports whether allocateSpace returned error code 0.
     */
    @Override
    public boolean spaceVerifySucceed(AbUpdateInfo abUpdateInfo) throws RemoteException {
        UpdateParser updateParser = new UpdateParser();
        String otaFilePath = abUpdateInfo.getFotaFilePath();
        String vgcFilePath = abUpdateInfo.getVgcFilePath();
        if (!TextUtils.isEmpty(otaFilePath)) {
            if (!TextUtils.isEmpty(vgcFilePath)) {
                updateParser.parse(new File(otaFilePath),
                        "install_temperature=" + abUpdateInfo.getInstallTemperature(), "cota_url=" + vgcFilePath, "caller_src=" + abUpdateInfo.getPackageType());
            } else {
                updateParser.parse(new File(otaFilePath),
                        "install_temperature=" + abUpdateInfo.getInstallTemperature(), "caller_src=" + abUpdateInfo.getPackageType());
            }
        } else {
            updateParser.parse(new File(vgcFilePath),
                    "install_temperature=" + abUpdateInfo.getInstallTemperature(), "caller_src=" + abUpdateInfo.getPackageType());
        }
        return spaceSatisfy(updateParser);
    }

    /**
     * The work runs on the install worker. It adds the process to the protect list if needed,
     * cancels or resets a previous engine update when isUndoPreInstall is set, parses the payload
     * and makes the given info the live mAbUpdateInfo. It then calls applyPayload on an engine
     * that is rebound if needed. Listeners are notified and the info is saved at the end, whether
     * applyPayload succeeded or not.
     */
    @Override
    public void startAbInstall(AbUpdateInfo abUpdateInfo) throws RemoteException {
        RemoteLog.logInfo(TAG, "startAbInstall info=" + abUpdateInfo);
        InstallWorker.postInstall(new Runnable() {
            @Override
            public void run() {
                if (!com.evmerel.updater.remote.AppFeature2.getInstance(mContext).isProtectListAdded()) {
                    com.evmerel.updater.remote.AppFeature2.getInstance(mContext).setProcessLevel(mContext, true);
                }
                isUndoUpdatebySelf = false;
                if(abUpdateInfo.isUndoPreInstall()) {
                    checkIfUndoUpdate(abUpdateInfo);
                }
                RemoteLog.logInfo(TAG, "checkIfUndoUpdate done " + ((mAbUpdateInfo != null) ? mAbUpdateInfo.getPackageType() : " null"));
                String otaFilePath = abUpdateInfo.getFotaFilePath();
                String vgcFilePath = abUpdateInfo.getVgcFilePath();
                UpdateParser updateParser = new UpdateParser();
                if (!TextUtils.isEmpty(otaFilePath)) {
                    if (!TextUtils.isEmpty(vgcFilePath)) {
                        updateParser.parse(new File(otaFilePath),
                                "install_temperature=" + abUpdateInfo.getInstallTemperature(), "cota_url=" + vgcFilePath, "caller_src=" + abUpdateInfo.getPackageType());
                    } else {
                        updateParser.parse(new File(otaFilePath),
                                "install_temperature=" + abUpdateInfo.getInstallTemperature(), "caller_src=" + abUpdateInfo.getPackageType());
                    }
                } else {
                    updateParser.parse(new File(vgcFilePath),
                            "install_temperature=" + abUpdateInfo.getInstallTemperature(), "caller_src=" + abUpdateInfo.getPackageType());
                }
                if (abUpdateInfo != null) {
                    mAbUpdateInfo = abUpdateInfo;
                    try {
                        // Prepare status 1 makes resumeAbInstall and checkIfAutoResumeInstall
                        // refuse to start again. A status 2 report moves it to 2, and most other
                        // reports and all failures set it back to 0.
                        mAbUpdateInfo.setInstallOrResumePrepareStatus(1);
                        mUpdateState.set(mAbUpdateInfo.getUpdateState());
                        RemoteLog.logInfo(TAG, "start applayload");
                        getUpdateEngin().applyPayload(updateParser.getUrl(), updateParser.getOffset(),
                                updateParser.getSize(), updateParser.getHeaderKeyValuePairs());
                        // Pause reason 0 clears any earlier pause, and the status helper starts
                        // polling with empty helper data so old samples do not mix with this run.
                        mAbUpdateInfo.setPauseReason(0);

                        isUndoUpdatebySelf = false;
                        mIsNeedGetFakeProcess = true;
                        if (mStatusListener != null) {
                            mStatusListener.startHelper();
                            mAbUpdateInfo.setHelperDsData("");
                        }
                    } catch (Exception e) {
                        RemoteLog.logError(TAG, "abinstall exception " + e.getMessage());
                        mAbUpdateInfo.setUpdateState(1);
                        mAbUpdateInfo.setInstallFailedCode(-1);
                        mAbUpdateInfo.setInstallOrResumePrepareStatus(0);
                        sendBroadCastForUpdateResult(mContext, mAbUpdateInfo.getPackageType(),
                                1, mAbUpdateInfo.getInstallStrategy());
                    }
                }
                onAbUpdateInfoRefresh();
            }
        });
    }

    @Override
    public void pauseAbInstall(AbUpdateInfo abUpdateInfo) throws RemoteException {
    }

    /**
     * Returns 0 for a null info, for a failed allocateSpace query, or when the space is already
     * enough (error code 0). Otherwise it returns the engine's required free space in the unit
     * that AllocateSpaceResult uses.
     */
    @Override
    public long freeSpaceNeeded(AbUpdateInfo abUpdateInfo) throws RemoteException {
        long spaceNeeded = 0;
        if(abUpdateInfo != null) {
            String otaFilePath = abUpdateInfo.getFotaFilePath();
            String vgcFilePath = abUpdateInfo.getVgcFilePath();
            UpdateParser updateParser = new UpdateParser();
            if (!TextUtils.isEmpty(otaFilePath)) {
                if (!TextUtils.isEmpty(vgcFilePath)) {
                    updateParser.parse(new File(otaFilePath),
                            "install_temperature=" + abUpdateInfo.getInstallTemperature(), "cota_url=" + vgcFilePath, "caller_src=" + abUpdateInfo.getPackageType());
                } else {
                    updateParser.parse(new File(otaFilePath),
                            "install_temperature=" + abUpdateInfo.getInstallTemperature(), "caller_src=" + abUpdateInfo.getPackageType());
                }
            } else {
                updateParser.parse(new File(vgcFilePath),
                        "install_temperature=" + abUpdateInfo.getInstallTemperature(), "caller_src=" + abUpdateInfo.getPackageType());
            }
            UpdateEngine.AllocateSpaceResult allocateSpaceResult = allocateSpaceResult(updateParser);
            if (allocateSpaceResult != null) {
                if (allocateSpaceResult.getErrorCode() != 0) {
                    spaceNeeded = allocateSpaceResult.getFreeSpaceRequired();
                }
            }
        }
        return spaceNeeded;
    }

    /**
     * Calls allocateSpace(url, headers) by reflection on an engine that is rebound if needed. Any
     * failure is logged and turned into null.
     */
    private UpdateEngine.AllocateSpaceResult allocateSpaceResult(UpdateParser updateParser) {
        UpdateEngine.AllocateSpaceResult result;
        try {
            result = (UpdateEngine.AllocateSpaceResult) ReflectUtils.invokeMethod(getUpdateEngin(), "allocateSpace",
                    updateParser.getUrl(), updateParser.getHeaderKeyValuePairs());
        } catch (Exception e) {
            result = null;
            RemoteLog.logError(TAG, "allocateSpaceResult check exception " + e.getMessage());
        }
        return result;
    }

    /**
     * Starts as true. If allocateSpaceResult returns null or the call throws, the exception is
     * caught and the space still counts as satisfied, so only an explicit non-zero error code
     * blocks the install.
     */
    private boolean spaceSatisfy(UpdateParser updateParser) {
        boolean satisfy = true;
        try {
            UpdateEngine.AllocateSpaceResult result = allocateSpaceResult(updateParser);
            satisfy = (result.getErrorCode() != 0 ? false : true);
        } catch (Exception e) {
            RemoteLog.logError(TAG, "spaceSatisfy check exception " + e.getMessage());
        }
        return satisfy;
    }

    /**
     * Posted to the install worker. It continues only when nothing is being prepared and the live
     * state is 3 or 7. It forwards the caller's info with undo turned off, and startAbInstall
     * queues a second task on the same worker, which therefore runs after this one.
     */
    @Override
    public void resumeAbInstall(AbUpdateInfo abUpdateInfo) {
        InstallWorker.postInstall(new Runnable() {
            @Override
            public void run() {
                RemoteLog.logInfo(TAG, "resumeAbInstall: InstallOrResumePrepareStatus = " +
                        mAbUpdateInfo.getInstallOrResumePrepareStatus());
                if (null != abUpdateInfo && null != mAbUpdateInfo &&
                        0 == mAbUpdateInfo.getInstallOrResumePrepareStatus()) {
                    if (3 == mAbUpdateInfo.getUpdateState() || 7 == mAbUpdateInfo.getUpdateState()) {
                        abUpdateInfo.setUndoPreInstall(false);
                        try {
                            startAbInstall(abUpdateInfo);
                        } catch (RemoteException e) {
                            RemoteLog.logInfo(TAG, "resumeAbInstall exception " + e.getMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * Checks the state of the passed info, not the live one, and cancels the engine only when that
     * state is 2.
     */
    @Override
    public void cancelAbInstall(AbUpdateInfo abUpdateInfo) throws RemoteException {
        if(abUpdateInfo.getUpdateState() == 2)
            getUpdateEngin().cancel();
    }

    /**
     * Branches on the passed state. With 20, the live info, created if missing, is marked 20 and
     * saved. With 4129, the saved info and notifications 2000, 2002 and 2001 are dropped, and
     * cancel and resetStatus are each guarded so that a failed cancel still allows the reset. A
     * null info or any other state goes to checkIfUndoUpdate.
     */
    @Override
    public void resetAbInstall(AbUpdateInfo abUpdateInfo) throws RemoteException {
        RemoteLog.logInfo(TAG, "resetAbInstall");
        InstallWorker.postInstall(new Runnable() {
            @Override
            public void run() {
                if(null != abUpdateInfo && abUpdateInfo.getUpdateState() == 20) {
                    if (mAbUpdateInfo == null) {
                        mAbUpdateInfo = new AbUpdateInfo();
                    }
                    mAbUpdateInfo.setUpdateState(20);
                    PrefsUtils.putAbUpdateInfo(mContext, mAbUpdateInfo);
                } else if(null != abUpdateInfo && abUpdateInfo.getUpdateState() == 4129) {
                    isUndoUpdatebySelf = true;
                    mAbUpdateInfo = new AbUpdateInfo();
                    RemoteLog.logInfo(TAG, "zip deleted reset");
                    PrefsUtils.deleteABUpdateInfo(mContext);
                    NotificationUtils.cancelNotification(mContext, 2000);
                    NotificationUtils.cancelNotification(mContext, 2002);
                    NotificationUtils.cancelNotification(mContext, 2001);
                    try {
                        getUpdateEngin().cancel();
                    } catch (Exception e) {
                        RemoteLog.logInfo(TAG, "zip deleted cancel:" + e.getMessage());
                    }
                    try {
                        getUpdateEngin().resetStatus();
                    } catch (Exception e) {
                        RemoteLog.logInfo(TAG, "zip deleted resetStatus:" + e.getMessage());
                    }

                } else {
                    checkIfUndoUpdate(abUpdateInfo);
                    RemoteLog.logInfo(TAG, "resetAbInstall checkIfUndoUpdate done");
                }
            }
        });
    }

    @Override
    public AbUpdateInfo getAbUpdateInfo() throws RemoteException {
        return mAbUpdateInfo;
    }

    /**
     * Returns 0 when no info exists, for example on a device without virtual A/B.
     */
    @Override
    public int getUpdateState() throws RemoteException {
        int state = 0;
        if(null != mAbUpdateInfo) {
            state = mAbUpdateInfo.getUpdateState();
        }
        return state;
    }

    /**
     * Each known key fills the bundle entry of the same name from a live engine query. An unknown
     * key returns an empty bundle.
     */
    @Override
    public Bundle getAbUpdateExtend(String arg) throws RemoteException {
        Bundle bundle = new Bundle();
        switch (arg) {
            case "updateEngineState":
                bundle.putInt("updateEngineState", getUpdateEngineState());
                break;
            case "updateEngineStatus":
                bundle.putInt("updateEngineStatus", getUpdateEngineStatus());
                break;
            case "updateEngineProgress":
                bundle.putFloat("updateEngineProgress", getUpdateEngineProgress());
                break;
            case "updateEngineResult":
                bundle.putInt("updateEngineResult", getUpdateEngineResult());
                break;
            case "updateEngineCaller":
                bundle.putString("updateEngineCaller", getUpdateEngineCaller());
                break;
        }
        return bundle;
    }

    /**
     * Guarded by its own monitor. Registration happens on binder threads, and callback and worker
     * threads iterate over a snapshot.
     */
    private ArrayList<IUpdateListener> mUpdateListensers = new ArrayList<>();

    /**
     * Returns a copy so callers can make binder calls to listeners without holding the lock, while
     * other threads add or remove entries.
     */
    private ArrayList<IUpdateListener> snapshotListeners() {
        synchronized (mUpdateListensers) {
            return new ArrayList<>(mUpdateListensers);
        }
    }

    /**
     * getInterfaceDescriptor makes a binder call first, so a listener whose process is already
     * gone fails with RemoteException before it is stored. Adding the same listener twice has no
     * effect.
     */
    @Override
    public void registerListener(IUpdateListener iUpdateListener) throws RemoteException {
        iUpdateListener.asBinder().getInterfaceDescriptor();
        synchronized (mUpdateListensers) {
            if (!mUpdateListensers.contains(iUpdateListener)) {
                mUpdateListensers.add(iUpdateListener);
                RemoteLog.logInfo(TAG, "registerListener over");
            }
        }
    }

    /**
     * Compares the binders rather than the proxy objects, because the same client can arrive
     * wrapped in a different proxy. It walks backward so that removing an entry does not skip the
     * next one.
     */
    @Override
    public void unregisterListener(IUpdateListener iUpdateListener) throws RemoteException {
        synchronized (mUpdateListensers) {
            for (int i = mUpdateListensers.size() - 1; i >= 0; i--) {
                if (mUpdateListensers.get(i).asBinder() == iUpdateListener.asBinder()) {
                    mUpdateListensers.remove(i);
                    RemoteLog.logInfo(TAG, "unregisterListener over");
                }
            }
        }
    }

    /**
     * Reads the engine's status and caller and acts on the status. For 6 it resets the engine; for
     * 3, 4 or 5 it cancels and then resets it. In both cases the live info is replaced and its
     * saved copy and notifications are dropped. For requested state 21 with engine status
     * INSALL_STATUS_ROLL_BACK, it records a rollback. Any other status changes nothing, and
     * exceptions are only logged.
     */
    public void checkIfUndoUpdate(AbUpdateInfo abUpdateInfo) {
        String newPackageType = "";
        if(null != abUpdateInfo) {
            newPackageType = abUpdateInfo.getPackageType();
        }
        int updateState = null != abUpdateInfo ? abUpdateInfo.getUpdateState() : 0;
        int preUpdateEngineStatus = getUpdateEngineStatus();
        String updateEngineCallerString = getUpdateEngineCaller();
        RemoteLog.logInfo(TAG, "updateEngineCaller=" + updateEngineCallerString +
                ", updateEngineStatus=" + preUpdateEngineStatus + ", newpackageType=" + newPackageType);
        try {
            if (6 == preUpdateEngineStatus) {
                // The cancel counts as self-made only when the new install has no package type or
                // the same one as the engine's caller. Example: new type "A" and caller "B" leave
                // the flag clear, so the callback still reports the cancel to listeners.
                if(TextUtils.isEmpty(newPackageType) || newPackageType.equals(updateEngineCallerString)) {
                    isUndoUpdatebySelf = true;
                }
                // The info is replaced and the saved copy deleted before the engine calls, so an
                // exception from resetStatus or cancel still leaves the info reset.
                mAbUpdateInfo = new AbUpdateInfo();
                RemoteLog.logInfo(TAG, "checkIfUndoUpdate mAbupdateInfo reset");
                PrefsUtils.deleteABUpdateInfo(mContext);
                getUpdateEngin().resetStatus();
                NotificationUtils.cancelNotification(mContext, 2000);
                NotificationUtils.cancelNotification(mContext, 2002);
                NotificationUtils.cancelNotification(mContext, 2001);
            } else if(3 == preUpdateEngineStatus ||
                    4 == preUpdateEngineStatus ||
                    5 == preUpdateEngineStatus) {
                if(TextUtils.isEmpty(newPackageType) || newPackageType.equals(updateEngineCallerString)) {
                    isUndoUpdatebySelf = true;
                }
                mAbUpdateInfo = new AbUpdateInfo();
                RemoteLog.logInfo(TAG, "checkIfUndoUpdate mAbupdateInfo reset");
                PrefsUtils.deleteABUpdateInfo(mContext);
                getUpdateEngin().cancel();
                getUpdateEngin().resetStatus();
                NotificationUtils.cancelNotification(mContext, 2000);
                NotificationUtils.cancelNotification(mContext, 2002);
                NotificationUtils.cancelNotification(mContext, 2001);
            } else if(updateState == 21 && preUpdateEngineStatus == INSALL_STATUS_ROLL_BACK) {
                mUpdateState.set(21);
                mAbUpdateInfo.setInstallFailedCode(INSALL_STATUS_ROLL_BACK);
                mAbUpdateInfo.setProgress(1.0f);
                mAbUpdateInfo.setInstallOrResumePrepareStatus(0);
                AbInstallHelper.setUpdateStatus(mContext, mUpdateState.get());
                mAbUpdateInfo.setUpdateState(mUpdateState.get());
                mLastUpdaterState = mUpdateState.get();
                PrefsUtils.putAbUpdateInfo(mContext, mAbUpdateInfo);
            }
        } catch (Exception e) {
            RemoteLog.logInfo(TAG, "undoUpdate exception " + e.getMessage());
        }

    }

    /**
     * Queries the given engine directly without rebinding. An empty answer or one that is not a
     * number yields 0.
     */
    public int getUpdateEngineStatus(UpdateEngine updateEngine) {
        String statusString = getUpdateEngineInfo(updateEngine, "update_status");
        int status = 0;
        if (!TextUtils.isEmpty(statusString)) {
            try {
                status = Integer.valueOf(statusString);
            } catch (Exception e) {
                RemoteLog.logInfo(TAG, "getUpdateEngineStatus exception " + e.getMessage());
            }
        }
        return status;
    }

    /**
     * Same as the overload above but goes through getUpdateEngin, which may build and bind a new
     * engine first.
     */
    public int getUpdateEngineStatus() {
        String statusString = getUpdateEngineInfo("update_status");
        int status = 0;
        if (!TextUtils.isEmpty(statusString)) {
            try {
                status = Integer.valueOf(statusString);
            } catch (Exception e) {
                RemoteLog.logInfo(TAG, "getUpdateEngineStatus exception " + e.getMessage());
            }
        }
        return status;
    }

    /**
     * Queries the given engine without rebinding. An empty or non-numeric "update_state" yields 0,
     * which never equals ENGINE_STATE_INITIATED.
     */
    public int getUpdateEngineState(UpdateEngine updateEngine) {
        String stateString = getUpdateEngineInfo(updateEngine, "update_state");
        int state = 0;
        if (!TextUtils.isEmpty(stateString)) {
            try {
                state = Integer.valueOf(stateString);
            } catch (Exception e) {
                RemoteLog.logInfo(TAG, "getUpdateEngineState exception " + e.getMessage());
            }
        }
        return state;
    }

    public int getUpdateEngineState() {
        String stateString = getUpdateEngineInfo("update_state");
        int state = 0;
        if (!TextUtils.isEmpty(stateString)) {
            try {
                state = Integer.valueOf(stateString);
            } catch (Exception e) {
                RemoteLog.logInfo(TAG, "getUpdateEngineState exception " + e.getMessage());
            }
        }
        return state;
    }

    /**
     * Returns the engine's "caller_src" text, or an empty string when the query fails.
     */
    public String getUpdateEngineCaller(UpdateEngine updateEngine) {
        return getUpdateEngineInfo(updateEngine, "caller_src");
    }

    public String getUpdateEngineCaller() {
        return getUpdateEngineInfo("caller_src");
    }

    /**
     * An empty or unparsable progress gives 0.0.
     */
    public float getUpdateEngineProgress() {
        String progressString = getUpdateEngineInfo("progress");
        float progress = 0.0f;
        if (!TextUtils.isEmpty(progressString)) {
            try {
                progress = Float.valueOf(progressString);
            } catch (Exception e) {
                RemoteLog.logInfo(TAG, "getUpdateEngineProgress exception " + e.getMessage());
            }
        }
        return progress;
    }

    /**
     * Defaults to -1 rather than 0, so a missing or unparsable "update_result" never equals the
     * value 2 that onPayloadApplicationComplete checks for.
     */
    public int getUpdateEngineResult(UpdateEngine updateEngine) {
        String resultString = getUpdateEngineInfo(updateEngine, "update_result");
        int result = -1;
        if (!TextUtils.isEmpty(resultString)) {
            try {
                result = Integer.valueOf(resultString);
            } catch (Exception e) {
                RemoteLog.logInfo(TAG, "getUpdateEngineResult exception " + e.getMessage());
            }
        }
        return result;
    }

    public int getUpdateEngineResult() {
        String resultString = getUpdateEngineInfo("update_result");
        int result = -1;
        if (!TextUtils.isEmpty(resultString)) {
            try {
                result = Integer.valueOf(resultString);
            } catch (Exception e) {
                RemoteLog.logInfo(TAG, "getUpdateEngineResult exception " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Calls queryMessage(key) by reflection. A null engine, a missing method or a binder error all
     * end up as an empty string. A null returned by the query passes through, and callers handle
     * it with TextUtils.isEmpty.
     */
    private String getUpdateEngineInfo(UpdateEngine updateEngine, String key) {
        String value = "";
        try {
            value = (String)ReflectUtils.invokeMethod(updateEngine, "queryMessage", key);
        } catch (Exception e) {
            RemoteLog.logError(TAG, "getUpdateEngineInfo exception " + e.getMessage());
        }
        return value;
    }

    private String getUpdateEngineInfo(String key) {
        String value = "";
        try {
            UpdateEngine updateEngine = getUpdateEngin();
            value = (String)ReflectUtils.invokeMethod(updateEngine, "queryMessage", key);
        } catch (Exception e) {
            RemoteLog.logError(TAG, "getUpdateEngineInfo exception " + e.getMessage());
        }
        return value;
    }

    /**
     * Inner class, so it reads and writes the manager's state directly. Its own mContext shadows
     * the outer one inside the callback methods.
     */
    public class VUpdateEngineCallback extends UpdateEngineCallback {

        private Context mContext;
        public VUpdateEngineCallback(Context context) {
            mContext = context;
        }

        /**
         * Turns engine status reports into the shared state, then refreshes listeners and the
         * notification at a limited rate. Reports for package types other than OTA_FOTA and LOCAL
         * are ignored after the status helper has been told that the callback is alive.
         */
        @Override
        public void onStatusUpdate(int status, float percent) {
            RemoteLog.logInfo(TAG, "onStatusUpdate= " + status + ", Percent=" + percent);
            boolean isLocalInstall = false;
            float finaPercent = percent;
            int curUpdaterState;
            if (mStatusListener != null) {
                mStatusListener.callBackValid("onStatusUpdate: status = " + status + " percent = " + percent);
            }

            if (TextUtils.equals(BaseFrameUtils.PackageType.LOCAL.toString(), mAbUpdateInfo.getPackageType())) {
                isLocalInstall = true;
            }

            if (!(BaseFrameUtils.PackageType.OTA_FOTA.toString()).equals(mAbUpdateInfo.getPackageType()) && !isLocalInstall) {
                RemoteLog.logInfo(TAG, " other install, return " + mAbUpdateInfo.getPackageType());
                return;
            }
            switch (status) {
                case 0:
                // A stop or rollback report keeps the pause only if the engine still belongs to
                // this package type and is in ENGINE_STATE_INITIATED. Then 2 or 3 becomes 3, and 4
                // or 7 becomes 7, showing the last progress. Other saved states leave mUpdateState
                // as it was. If the engine has moved on, the state drops to 0.
                case INSALL_STATUS_ROLL_BACK:
                    RemoteLog.logInfo(TAG, "mAbUpdateInfo=" + mAbUpdateInfo);
                    mAbUpdateInfo.setInstallOrResumePrepareStatus(0);
                    mUpdateEnginCaller = getUpdateEngineCaller(mUpdateEngin);
                    mUpdateEnginState = getUpdateEngineState(mUpdateEngin);
                    RemoteLog.logInfo(TAG, "getUpdateEngineCaller=" + mUpdateEnginCaller + ", updateEngeineState=" + mUpdateEnginState
                    + ", mLastProgress=" + mLastProgress);
                    if (mAbUpdateInfo != null && mAbUpdateInfo.getPackageType().equals(mUpdateEnginCaller) && mUpdateEnginState == ENGINE_STATE_INITIATED) {
                        if (2 == mAbUpdateInfo.getUpdateState() ||
                                3 == mAbUpdateInfo.getUpdateState()) {
                            mUpdateState.set(3);
                            if (mAbUpdateInfo.getPauseReason() != 2) {
                                mAbUpdateInfo.setPauseReason(1);
                            }
                            finaPercent = mLastProgress;
                        } else if (4 == mAbUpdateInfo.getUpdateState() ||
                                7 == mAbUpdateInfo.getUpdateState()) {
                            mUpdateState.set(7);
                            if (mAbUpdateInfo.getPauseReason() != 2) {
                                mAbUpdateInfo.setPauseReason(1);
                            }
                            finaPercent = mLastProgress;
                        }
                    } else {
                        mUpdateState.set(0);
                    }
                    break;
                // Status 2 only moves a start that is being prepared (1) on to 2, and other
                // prepare values stay as they are.
                case 2:
                    if (mAbUpdateInfo.getInstallOrResumePrepareStatus() == 1) {
                        mAbUpdateInfo.setInstallOrResumePrepareStatus(2);
                    }
                    break;
                case 3:
                    // Ignore progress reported right after a pause for temperature
                    if (System.currentTimeMillis() - mPauseTimeForTemperature < 150) {
                        return;
                    }
                    mUpdateState.set(2);
                    mLastProgress = percent;
                    mAbUpdateInfo.setInstallOrResumePrepareStatus(0);
                    break;
                case 4:
                    mUpdateState.set(4);
                    mLastProgress = percent;
                    mAbUpdateInfo.setInstallOrResumePrepareStatus(0);
                    break;
                // Becomes 5 unless it is already 6, so a late status 6 cannot undo the 6 set after
                // a successful completion.
                case 6:
                    if (6 != mUpdateState.get()) {
                        mUpdateState.set(5);
                    }
                    mAbUpdateInfo.setInstallOrResumePrepareStatus(0);
                    break;
                // Status 9 maps to state 1 and is kept as the failure code. The broadcast is sent
                // below, after the throttled refresh.
                case 9:
                    mUpdateState.set(1);
                    mAbUpdateInfo.setInstallFailedCode(status);
                    mAbUpdateInfo.setInstallOrResumePrepareStatus(0);
                    break;
                case CLEANUP_PREVIOUS_UPDATE:
                    finaPercent = mLastProgress;
                    break;
                default:
                    break;
            }
            curUpdaterState = mUpdateState.get();
            boolean shouldQuickRefresh = true;
            // For a non-local install, the UI is refreshed only while the OTA or VGC download
            // reports status 3. Otherwise notifications 2000 and 2002 are removed and this report
            // changes neither the info nor the listeners. If the lookup throws, shouldQuickRefresh
            // keeps its initial true.
            if (!isLocalInstall) {
                try {
                    DownloadInfo fotaDownloadInfo = UpdateDownloadManager.getInstance(mContext).getDownloadInfo("ota_pacakge");
                    DownloadInfo vgcDownloadInfo = UpdateDownloadManager.getInstance(mContext).getDownloadInfo("vgc_package");

                    if ((fotaDownloadInfo != null && fotaDownloadInfo.getStatus() == 3) || (vgcDownloadInfo != null && vgcDownloadInfo.getStatus() == 3)){
                        shouldQuickRefresh = true;
                    } else {
                        shouldQuickRefresh = false;
                    }
                    if (!shouldQuickRefresh) {
                        RemoteLog.logInfo(TAG, "isLocalInstall: " + isLocalInstall + ", needRefresh:" + shouldQuickRefresh);
                        NotificationUtils.cancelNotification(mContext, 2000);
                        NotificationUtils.cancelNotification(mContext, 2002);
                    }
                } catch (RemoteException e) {

                }
            }

            // Refreshes when the state changed since the last report, when more than 200 ms have
            // passed, or when progress has reached 1.0. Example: two status 3 reports 50 ms apart
            // at the same state leave the second one unsent, while one 250 ms later goes out.
            if (shouldQuickRefresh && (curUpdaterState != mLastUpdaterState || (System.currentTimeMillis() - mLastRefeshTime) > 200 || finaPercent >= 1.0f)) {
                mLastRefeshTime = System.currentTimeMillis();
                mAbUpdateInfo.setUpdateState(mUpdateState.get());
                mAbUpdateInfo.setProgress(finaPercent);
                if (mUpdateState.get() == 2 ||
                        mUpdateState.get() == 3 ||
                        mUpdateState.get() == 4 ||
                        mUpdateState.get() == 7) {
                    // The int cast truncates, so 0.456 becomes 45.
                    int percentNoti = (int) (100 * finaPercent);
                    abNotiRefresh(mContext, mUpdateState, percentNoti);
                }

                // In state 0 the progress is reset, and notification 2000 survives only for
                // OTA_FOTA. In state 5 both notifications are removed.
                if (mUpdateState.get() == 0) {
                    if (!(BaseFrameUtils.PackageType.OTA_FOTA.toString()).equals(mAbUpdateInfo.getPackageType())) {
                        NotificationUtils.cancelNotification(mContext, 2000);
                    }
                    NotificationUtils.cancelNotification(mContext, 2002);
                    mAbUpdateInfo.setProgress(0.0f);
                } else if (mUpdateState.get() == 5) {
                    NotificationUtils.cancelNotification(mContext, 2002);
                    NotificationUtils.cancelNotification(mContext, 2000);
                }
                onAbUpdateInfoRefresh();
            }
            // A status 9 failure is broadcast even when the throttle skipped the refresh.
            if (status == 9) {
                sendBroadCastForUpdateResult(mContext, mAbUpdateInfo.getPackageType(),
                        mUpdateState.get(), mAbUpdateInfo.getInstallStrategy());
            }

            // Updated last, because abProgressRefresh compares against the previous state to
            // decide whether to rebuild its builder.
            mLastUpdaterState = curUpdaterState;
        }

        /**
         * Ends an apply attempt. A cancel that this class did not cause resets the state to 0, and
         * listeners get an info with state 33. Code 0 finishes the install as 6, 21 or 20,
         * depending on the state and the status saved by AbInstallHelper.
         * INSTALL_PAUSE_FOR_TEMPERATURE records a pause with reason 2. Any other code is a failure
         * (1), or 21 when an earlier install's result is 2. The common tail then saves the status,
         * notifies listeners and may broadcast.
         */
        @Override
        public void onPayloadApplicationComplete(int errorCode) {
            mUpdateEnginCaller = getUpdateEngineCaller();
            RemoteLog.logInfo(TAG, "onPayloadApplicationComplete " + errorCode +
                    ", isUndoUpdatebySelf=" + isUndoUpdatebySelf + ", mUpdateEnginCaller=" + mUpdateEnginCaller);
            if (mStatusListener != null) {
                mStatusListener.callBackValid("onPayloadApplicationComplete: errorCode = " + errorCode);
            }
            boolean sendBroadcast = false;
            // The cancel is only taken as a user or system cancel when the engine's caller is a
            // local or FOTA install and this class did not cause it. When isUndoUpdatebySelf is
            // set, code 48 is handled by the checks below like any other code.
            if (errorCode == INSTALL_CANCLED && InstallUtils.isLocalOrFotaType(mUpdateEnginCaller)) {
                if (!isUndoUpdatebySelf) {
                    NotificationUtils.cancelNotification(mContext, 2000);
                    NotificationUtils.cancelNotification(mContext, 2002);
                    NotificationUtils.cancelNotification(mContext, 2001);
                    mUpdateState.set(0);
                    AbInstallHelper.setUpdateStatus(mContext, mUpdateState.get());
                    mAbUpdateInfo.setUpdateState(mUpdateState.get());
                    mLastUpdaterState = mUpdateState.get();
                    onAbUpdateInstallCanceledInfoRefresh(mUpdateEnginCaller);
                    stopDelayedQuery();
                    return;
                }
            }
            if (!(BaseFrameUtils.PackageType.OTA_FOTA.toString()).equals(mAbUpdateInfo.getPackageType())
                    && !BaseFrameUtils.PackageType.LOCAL.toString().equals(mAbUpdateInfo.getPackageType())) {
                RemoteLog.logInfo(TAG, " other install, return , ota_fota string= " + BaseFrameUtils.PackageType.OTA_FOTA.toString()
                        + ", package=" + mAbUpdateInfo.getPackageType());
                stopDelayedQuery();
                return;
            }

            if (errorCode == 0) {
                // Only a completion reached from state 5 is a normal success. It moves to 6, sets
                // progress to 1.0 and is broadcast.
                if (5 == mUpdateState.get()) {
                    mUpdateState.set(6);
                    abNotiRefresh(mContext, mUpdateState, 100);
                    mAbUpdateInfo.setProgress(1.0f);
                    sendBroadcast = true;
                } else if (6 == AbInstallHelper.getUpdateStatus(mContext, 0) && getUpdateEngineStatus() == INSALL_STATUS_ROLL_BACK) {
                    mUpdateState.set(21);
                    mAbUpdateInfo.setInstallFailedCode(INSALL_STATUS_ROLL_BACK);
                    mAbUpdateInfo.setProgress(0.0f);
                    mAbUpdateInfo.setProgress(1.0f);
                } else {
                    if (mUpdateState.get() == 0) {
                        if (6 == AbInstallHelper.getUpdateStatus(mContext, 0)) {
                            mUpdateState.set(20);
                            mAbUpdateInfo.setProgress(1.0f);
                        }
                    }
                }
                mAbUpdateInfo.setInstallOrResumePrepareStatus(0);
                stopDelayedQuery();
            } else if (INSTALL_PAUSE_FOR_TEMPERATURE == errorCode) {
                // Clearing the flag makes the next getInstance or getUpdateEngin build and bind a
                // new engine. The pause time lets onStatusUpdate drop a status 3 that arrives
                // late.
                bindUpdateEnginCallBackSucced = false;
                mPauseTimeForTemperature = System.currentTimeMillis();
                if (mAbUpdateInfo != null) {
                    if (2 == mAbUpdateInfo.getUpdateState() ||
                            3 == mAbUpdateInfo.getUpdateState()) {
                        mUpdateState.set(3);
                        // The paused progress is the last reported one, not the engine's, so the
                        // notification keeps the bar where it stopped.
                        mAbUpdateInfo.setProgress(mLastProgress);
                        mAbUpdateInfo.setPauseReason(2);
                        abNotiRefresh(mContext, mUpdateState, (int) (100 * mLastProgress));
                    } else if (4 == mAbUpdateInfo.getUpdateState() ||
                            7 == mAbUpdateInfo.getUpdateState()) {
                        mUpdateState.set(7);
                        mAbUpdateInfo.setProgress(mLastProgress);
                        mAbUpdateInfo.setPauseReason(2);
                        abNotiRefresh(mContext, mUpdateState, (int) (100 * mLastProgress));
                    }
                }
                mAbUpdateInfo.setInstallOrResumePrepareStatus(0);
                mAbUpdateInfo.setUpdateState(mUpdateState.get());
                DataCollectionUtils.reportAbPause(mContext, mAbUpdateInfo);
            } else  {
                // A stuck failure also forces a rebind on the next access.
                if (INSTALL_FAILED_FOR_STUCK == errorCode) {
                    bindUpdateEnginCallBackSucced = false;
                }
                boolean preInstalledCase = false;
                // If the saved status is 6 and the engine's result is 2, the state becomes 21
                // without a broadcast. Every other failure becomes state 1 and is broadcast.
                if (6 == AbInstallHelper.getUpdateStatus(mContext, 0)) {
                    if (getUpdateEngineResult(mUpdateEngin) == 2) {
                        mUpdateState.set(21);
                        preInstalledCase = true;
                    }
                }
                if(!preInstalledCase) {
                    mUpdateState.set(1);
                    sendBroadcast = true;
                }
                mAbUpdateInfo.setInstallFailedCode(errorCode);
                abNotiRefresh(mContext, mUpdateState, 0);
                mAbUpdateInfo.setProgress(0.0f);
                mAbUpdateInfo.setInstallOrResumePrepareStatus(0);
            }

            AbInstallHelper.setUpdateStatus(mContext, mUpdateState.get());
            // UpdateInfo refresh
            mAbUpdateInfo.setUpdateState(mUpdateState.get());
            mLastUpdaterState = mUpdateState.get();
            // Failures also end the status helper's polling, since no further engine reports are
            // expected.
            if (mAbUpdateInfo.getUpdateState() == 1) {
                stopDelayedQuery();
            }
            if (sendBroadcast) {
                sendBroadCastForUpdateResult(mContext, mAbUpdateInfo.getPackageType(),
                        mUpdateState.get(), mAbUpdateInfo.getInstallStrategy());
            }
            onAbUpdateInfoRefresh();
        }
    }

    private void stopDelayedQuery() {
        if (mStatusListener != null) {
            mStatusListener.endHelper();
        }
    }

    /**
     * Applies results polled by the status helper, using the same mapping as onStatusUpdate with
     * two extra values. Statuses 31 and 41 become states 3 and 7 and carry an error code that
     * gives the pause reason. Status 0 with a real error becomes a failure. Every call adds its
     * sample to the helper's data, and the state is written to the info before the throttled
     * refresh.
     */
    public void refreshWithHelper(int currentQueryTimes, int status, float percent, int errorCode) {
        RemoteLog.logInfo("Updater/AbUpdateStatusHelper", "refreshWithHelper: currentQueryTimes = " + currentQueryTimes
                + " status = " + status + " percent = " + percent + " errorCode = " + errorCode);
        if (!BaseFrameUtils.PackageType.OTA_FOTA.toString().equals(mAbUpdateInfo.getPackageType())
                && !BaseFrameUtils.PackageType.LOCAL.toString().equals(mAbUpdateInfo.getPackageType())) {
            RemoteLog.logInfo("Updater/AbUpdateStatusHelper",
                    "refreshWithHelper: other install return! getPackageType = " + mAbUpdateInfo.getPackageType());
            return;
        }
        mAbUpdateInfo.setHelperDsData(mAbUpdateStatusHelper.obtainDsData(mAbUpdateInfo.getHelperDsData(),
                currentQueryTimes, status, percent, errorCode));
        mUpdateEnginCaller = getUpdateEngineCaller();
        boolean sendBroadcast = true;
        // Status 0 is a failure only for error codes other than -1, 0,
        // INSTALL_PAUSE_FOR_TEMPERATURE and INSTALL_CANCLED. Those four change nothing here and
        // send no broadcast.
        if (status == 0) {
            if (errorCode != -1 && errorCode != INSTALL_PAUSE_FOR_TEMPERATURE && errorCode != 0
                    && errorCode != INSTALL_CANCLED) {
                mUpdateState.set(1);
                if (INSTALL_FAILED_FOR_STUCK == errorCode) {
                    bindUpdateEnginCallBackSucced = false;
                }
                mAbUpdateInfo.setProgress(0.0f);
                mAbUpdateInfo.setInstallFailedCode(errorCode);
                abNotiRefresh(mContext, mUpdateState, 0);
                AbInstallHelper.setUpdateStatus(mContext, mUpdateState.get());
                stopDelayedQuery();
            } else {
                sendBroadcast = false;
            }
        } else if (status == 6) {
            mUpdateState.set(6);
            mAbUpdateInfo.setInstallOrResumePrepareStatus(0);
            mLastProgress = 1.0f;
            abNotiRefresh(mContext, mUpdateState, 100);
            stopDelayedQuery();
            percent = 1.0f;
        } else if (status == 9) {
            mUpdateState.set(1);
            mAbUpdateInfo.setInstallFailedCode(status);
            mAbUpdateInfo.setInstallOrResumePrepareStatus(0);
        } else {
            sendBroadcast = false;
            // Example: status 31 with error 63 and percent 0.4 gives state 3, pause reason 2 and a
            // forced rebind, and 0.4 is kept as the last progress. An error of 48 from a local or
            // FOTA caller that this class did not cause ends as state 0 with the cancelled
            // refresh.
            if (status == 31 || status == 41) {
                mUpdateState.set(status == 31 ? 3 : 7);
                mLastProgress = percent;
                mAbUpdateInfo.setInstallOrResumePrepareStatus(0);
                if (INSTALL_PAUSE_FOR_TEMPERATURE == errorCode) {
                    bindUpdateEnginCallBackSucced = false;
                    mAbUpdateInfo.setProgress(mLastProgress);
                    mAbUpdateInfo.setPauseReason(2);
                    AbInstallHelper.setUpdateStatus(mContext, mUpdateState.get());
                } else if (errorCode == INSTALL_CANCLED) {
                    if (InstallUtils.isLocalOrFotaType(mUpdateEnginCaller) && !isUndoUpdatebySelf) {
                        NotificationUtils.cancelNotification(mContext, 2000);
                        NotificationUtils.cancelNotification(mContext, 2002);
                        NotificationUtils.cancelNotification(mContext, 2001);
                        AbInstallHelper.setUpdateStatus(mContext, mUpdateState.get());
                        mUpdateState.set(0);
                        mAbUpdateInfo.setUpdateState(mUpdateState.get());
                        mLastUpdaterState = mUpdateState.get();
                        onAbUpdateInstallCanceledInfoRefresh(mUpdateEnginCaller);
                        stopDelayedQuery();
                        return;
                    }
                } else {
                    mAbUpdateInfo.setPauseReason(1);
                }
                stopDelayedQuery();
            } else if (status == 2) {
                if (mAbUpdateInfo.getInstallOrResumePrepareStatus() == 1) {
                    mAbUpdateInfo.setInstallOrResumePrepareStatus(2);
                }
            } else if (status == 3) {
                mUpdateState.set(2);
                mLastProgress = percent;
                mAbUpdateInfo.setInstallOrResumePrepareStatus(0);
            } else if (status == 4) {
                mUpdateState.set(4);
                mLastProgress = percent;
                mAbUpdateInfo.setInstallOrResumePrepareStatus(0);
            } else if (status == CLEANUP_PREVIOUS_UPDATE) {
                percent = mLastProgress;
            } else if (status == INSALL_STATUS_ROLL_BACK) {
                mUpdateState.set(0);
                mAbUpdateInfo.setInstallOrResumePrepareStatus(0);
            }
        }
        // Unlike onStatusUpdate, the state and progress are stored before the throttle check. A
        // skipped refresh is therefore still included in the next save.
        mAbUpdateInfo.setUpdateState(mUpdateState.get());
        mAbUpdateInfo.setProgress(percent);
        long curUpdaterState = mUpdateState.get();
        // Uses the same rule as the callback: refresh on a state change, after 200 ms, or at
        // progress 1.0.
        if (curUpdaterState != mLastUpdaterState || (System.currentTimeMillis() - mLastRefeshTime) > 200 || percent >= 1.0f) {
            mLastRefeshTime = System.currentTimeMillis();
            if (mUpdateState.get() == 2 || mUpdateState.get() == 3 || mUpdateState.get() == 4 || mUpdateState.get() == 7) {
                abNotiRefresh(mContext, mUpdateState, (int) (100 * percent));
            }
            if (mUpdateState.get() == 0) {
                NotificationUtils.cancelNotification(mContext, 2000);
                NotificationUtils.cancelNotification(mContext, 2002);
                mAbUpdateInfo.setProgress(0.0f);
            }
            onAbUpdateInfoRefresh();
        }
        if (sendBroadcast) {
            sendBroadCastForUpdateResult(mContext, mAbUpdateInfo.getPackageType(), mUpdateState.get(),
                    mAbUpdateInfo.getInstallStrategy());
        }
        mLastUpdaterState = curUpdaterState;
    }

    /**
     * Shows progress only for install strategies other than INSTALL_INTELLIGENT and
     * INSTALL_ASSISENT, and never in states 1, 20, 21 or 6. The percent passes through
     * InstallUtils.computeTempRatio before use.
     */
    private void abNotiRefresh(Context context, AbUpdaterState updaterState, int percent) {
        RemoteLog.logInfo(TAG, "InstallStrategy:" + mAbUpdateInfo.getInstallStrategy());
        if (!BaseFrameUtils.InstallStrategy.INSTALL_INTELLIGENT.toString().equals(mAbUpdateInfo.getInstallStrategy())
                && !BaseFrameUtils.InstallStrategy.INSTALL_ASSISENT.toString().equals(mAbUpdateInfo.getInstallStrategy())) {
            if(1 != updaterState.get() && 20 != updaterState.get()
                    && 21 != updaterState.get() && 6 != updaterState.get()) {
                abProgressRefresh(context, updaterState,
                        (int) InstallUtils.computeTempRatio(updaterState.get(), percent, false),
                        mAbUpdateInfo.getPackageType());
            }
        }
    }

    /**
     * The manager and builder are rebuilt when missing, when the state changed since the last
     * report, or once a button notification was sent, so a new state never reuses an old layout.
     * If the builder cannot be created, nothing is shown. LOCAL installs open the package-copy
     * action, and other installs open the updater activity with the notification flag set.
     */
    private void abProgressRefresh(Context context, AbUpdaterState updaterState, int progress, String packageType) {
        int fakeProgress = 0;
        float abFakeProgress = 0.0f;
        if (mNotificationManager == null || (mLastUpdaterState != updaterState.get()) || notiHasButton) {
            mNotificationManager = (NotificationManager) context.getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (mNotificationBuilder == null || (mLastUpdaterState != updaterState.get()) || notiHasButton) {
            try {
                mNotificationBuilder = NotificationUtils.createMainNotificationBuilder(context.getApplicationContext());
            } catch (Exception e) {
                RemoteLog.logError(TAG, "Notification error " + e);
                return;
            }
        }
        if (mNotificationBuilder == null || mNotificationManager == null) {
            return;
        }
        String targetAction;

        RemoteLog.logInfo(TAG, "abProgressRefresh: updateState=" + updaterState.get() + ", progress = " + progress + "notihaiButton="+notiHasButton);
        NotificationUtils.NotificationExtras extra= new NotificationUtils.NotificationExtras("update_status", String.valueOf(updaterState.get()));
        if (mAbUpdateInfo != null && BaseFrameUtils.PackageType.LOCAL.toString().equals(mAbUpdateInfo.getPackageType())) {
            extra.setSecondKey("package_task");
            extra.setSecondValue("task_ab_install");
            extra.setSecondKey("reason");
            extra.setSecondValue("notification_ab");
            targetAction = "com.vivo.action.ACTION_SYSTEM_UPDATER_PACKAGE_COPY";
        } else {
            extra.setThirdKey("start_from_notification");
            extra.setFlag(true);
            extra.setSecondKey("start_update_activity_trigger");
            extra.setSecondValue("ab_noit");
            targetAction = "com.evmerel.updater.action.START_UPDATERACTIVITY";
        }

        // A state 2 OTA_FOTA install may show a global fake progress, clamped to 0..1, when it is
        // ahead of the real one. The bar and the subtext use the larger of the two. Example: real
        // 30 and fake 0.5 show 50%, and real 60 then clears the fake flag because 0.5 <= 0.6.
        // Nothing is posted until the real progress is above 0.
        if (updaterState.get() == 2 || updaterState.get() == 4) {
            String abPrintMsg = context.getResources().getString(R.string.on_install);
            if(progress < 0) {
                progress = 0;
            }
            if ( updaterState.get() == 2) {
                if( BaseFrameUtils.PackageType.OTA_FOTA.toString().equals(packageType) && mIsNeedGetFakeProcess) {
                    abFakeProgress = Settings.Global.getFloat(mContext.getContentResolver(), "com_evmerel_updater_fake_progress", 0.0f);
                    if (abFakeProgress < 0.0f) {
                        abFakeProgress = 0.0f;
                    } else if (abFakeProgress > 1.0f) {
                        abFakeProgress = 1.0f;
                    }
                    fakeProgress = (int)(abFakeProgress*100);
                }
            }
            RemoteLog.logInfo(TAG, "abProgressRefresh: abFakeProgress = " + abFakeProgress);
            mNotificationBuilder.setProgress(100, Math.max(progress, fakeProgress), false);
            mNotificationBuilder.setSubText(
                    DecimalFormat.getPercentInstance(Locale.getDefault())
                            .format(Math.max((progress / 100f), abFakeProgress)));
            if (abFakeProgress <= (progress / 100f)) {
                mIsNeedGetFakeProcess = false;
            }

            if (progress > 0) {
                NotificationUtils.sendActivityNotificationWithManager(context, mNotificationManager, mNotificationBuilder,
                        targetAction, abPrintMsg, null, true, false, false, extra);
            }
        } else if (updaterState.get() == 3 || updaterState.get() == 7) {
            mNotificationBuilder.setProgress(100, progress, false);
            if (progress < 0) {
                progress = 0;
            }
            mNotificationBuilder.setSubText(
                    DecimalFormat.getPercentInstance(Locale.getDefault())
                            .format(progress / 100f));
            // Example: with an install temperature of 45, a reading of 42 counts as cool, since 42
            // < 43. When cool with enough battery, notification 2000 is removed. When cool but low
            // on battery, a button sends the resume broadcast, limited to this package. When not
            // cool, the temperature pause text is posted without a button.
            if (InstallUtils.getCurrentTemperature() < mAbUpdateInfo.getInstallTemperature() - 2) {
                if (CommonUtils.isBatterySatisfied(mContext, CommonUtils.getUpdateBatteryLimit(mContext, true),
                        CommonUtils.getUpdateBatteryLimit(mContext, false))) {
                    NotificationUtils.cancelNotification(mContext, 2000);
                } else {
                    Intent resumeIntent = new Intent("com.evmerel.updater_AB_INSTALL_RESUME_INSTALL_CLICK");
                    resumeIntent.setPackage(context.getPackageName());
                    String pausedTitle = StringUtils.getResFormatString(context, R.string.noti_title_install_paused, VersionUtils.getVersionSplice(mAbUpdateInfo.getFotaVersion(), mAbUpdateInfo.getVgcVersion()));
                    NotificationButtonBean buttonBean = new NotificationButtonBean(context.getString(R.string.continue_to_install), resumeIntent);
                    notiHasButton = true;
                    NotificationUtils.sendActivityNotificationWithManager(context, mNotificationManager,
                            mNotificationBuilder, targetAction, pausedTitle, null,
                            false, true, true, extra, buttonBean);
                }
            } else {
                String pausePrintMsg = StringUtils.getResFormatString(context, R.string.noti_title_intall_paused_tempetatrue_new, VersionUtils.getVersionSplice(mAbUpdateInfo.getFotaVersion(), mAbUpdateInfo.getVgcVersion()));
                NotificationUtils.sendActivityNotificationWithManager(context, mNotificationManager,
                        mNotificationBuilder, targetAction, pausePrintMsg, null,
                        false, true, true, extra, null);
            }
        }
    }

    /**
     * Listeners receive a new info that holds only the engine's caller type and state 33, while
     * the live info is what gets saved. Dead binders are skipped, and an exception from one
     * listener does not stop the others.
     */
    private void onAbUpdateInstallCanceledInfoRefresh(String packageType) {
        AbUpdateInfo mCanceledAbUpdateInfo = new AbUpdateInfo();
        mCanceledAbUpdateInfo.setPackageType(packageType);
        mCanceledAbUpdateInfo.setUpdateState(33);
        for (IUpdateListener iUpdateListener: snapshotListeners()) {
            try {
                if (iUpdateListener.asBinder().isBinderAlive()) {
                    RemoteLog.logInfo(TAG, "on abupdate info refresh1");
                    iUpdateListener.onChange(mCanceledAbUpdateInfo);
                }
            } catch (Exception e) {
                RemoteLog.logErrorWithThrowable(TAG, "on ab update info refresh exception ", e);
            }
        }
        PrefsUtils.putAbUpdateInfo(mContext, mAbUpdateInfo);
    }

    /**
     * Pushes the live info to every listener whose binder is alive, logs and skips the listeners
     * that fail, and then saves the info.
     */
    private void onAbUpdateInfoRefresh() {
        for (IUpdateListener iUpdateListener: snapshotListeners()) {
            try {
                if (iUpdateListener.asBinder().isBinderAlive()) {
                    RemoteLog.logInfo(TAG, "on abupdate info refresh");
                    iUpdateListener.onChange(mAbUpdateInfo);
                }
            } catch (Exception e) {
                RemoteLog.logErrorWithThrowable(TAG, "on ab update info refresh exception ", e);
            }
        }
        PrefsUtils.putAbUpdateInfo(mContext, mAbUpdateInfo);
    }

    /**
     * Versions and the failure code are always read from the live info, not from the arguments.
     * The broadcast is limited to this app's package.
     */
    private void sendBroadCastForUpdateResult(Context context, String pkType, int update_state, String strategy) {
        Intent intent = new Intent("com.evmerel.updater.SYSTEM_UPDATE_STATE");
        intent.putExtra("pkType", pkType);
        intent.putExtra("update_state", update_state);
        intent.putExtra("strategy", strategy);
        intent.putExtra("fotaVersion", mAbUpdateInfo.getFotaVersion());
        intent.putExtra("vgcVersion", mAbUpdateInfo.getVgcVersion());
        intent.putExtra("failedCode", mAbUpdateInfo.getInstallFailedCode());
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Registered on the engine's binder in bind. The flag is cleared under mLock so it cannot race
     * the locked bind step, and the next getInstance or getUpdateEngin then builds a fresh engine.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            synchronized (mLock) {
                RemoteLog.logWarning(TAG, "update_engine is dead");
                bindUpdateEnginCallBackSucced = false;
            }
        }

    };

    private AbUpdateInfo getAbUpdateInfoFromSp() {
        return PrefsUtils.getAbUpdateInfo(mContext);
    }

    /**
     * Holds a single listener, and a new registration replaces the old one. Null disables the
     * helper's start and end calls and the liveness reports made from the callbacks.
     */
    public void registerStatusListener(AbUpdateStatusHelper.StatusListener listener) {
        this.mStatusListener = listener;
    }

    /**
     * Returns the current engine without the rebind check that getUpdateEngin performs, so it may
     * be null or no longer bound.
     */
    public UpdateEngine getUpdateEngine() {
        return mUpdateEngin;
    }

}
