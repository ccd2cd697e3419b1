/*
 * Runs a binder download service that starts, pauses, resumes and cancels package downloads
 * through the DownloadManager library, and keeps each task's state in a DownloadInfo. The OTA and
 * VGC update packages each have their own field. Other tasks, such as the agreement downloads, are
 * kept in maps keyed by task name and by library download id. Client calls and library callbacks
 * (mDownloadListener, NetDealerDownloadInterceptor) move a task's status between -1 and 4, and
 * most of these changes go through onDownloadInfoChanged. That method saves the info as JSON in
 * the "remote" preferences, tells registered listeners, updates the progress notification and
 * broadcasts when a task reaches success or failure. The first getInstance reloads the saved OTA
 * and VGC infos, so a restarted process can pick up where its downloads were.
 */
package com.evmerel.updater.remote.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evmerel.updater.download.util.DownloadUtils;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.remote.AppFeature2;
import com.evmerel.updater.remote.RemoteCommonUtils;
import com.evmerel.updater.remote.RemoteReflectUtils;
import com.evmerel.updater.remote.download.aidl.IDownload;
import com.evmerel.updater.remote.download.aidl.IDownloadListener;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.vgc.custom.VgcCustomManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vivo.ic.BaseLib;
import com.vivo.ic.dm.DownloadConfig;
import com.vivo.ic.dm.DownloadManager;
import com.vivo.ic.dm.Downloads;
import com.vivo.ic.dm.StopRequestException;
import com.vivo.ic.dm.impl.DownloadIntercepter;
import com.vivo.ic.dm.impl.DownloadLifeListener;
import com.vivo.ic.dm.network.IHttpDownload;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each public override is reached through the generated Stub, so it can run on binder threads
 * while library callbacks arrive on others. Only the listener list and the two receiver methods
 * are synchronized; the info fields and counters are read and written without locks.
 */
public class UpdateDownloadManager extends IDownload.Stub {

    /**
     * The application context from getInstance, used for preferences, broadcasts, notifications
     * and the receiver.
     */
    private Context mContext;
    /**
     * The library singleton. It is configured once in init, and its ids are what every callback is
     * matched against.
     */
    private DownloadManager mDownloadManagerImpl;
    private final static String TAG = "Updater/UpdateDownloadManager-";
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static UpdateDownloadManager sUpdateDownloadManager;
    /**
     * Passed to the library as its download notification. This class also posts its own
     * notification in checkIfShowDownNotification.
     */
    private Notifier mNotifier;
    /**
     * The OTA package task, or null when none is tracked. download replaces it with the caller's
     * info, and resetSpValue sets it back to null when it is cancelled.
     */
    private DownloadInfo mOTADownloadInfo;
    /**
     * The VGC package task, with the same lifecycle as mOTADownloadInfo but under the
     * "vgc_package" name.
     */
    private DownloadInfo mVgcDownloadInfo;
    /**
     * Infos for tasks other than OTA and VGC, keyed by task name. Entries are added in
     * onDownloadInfoChanged rather than in download, so a task becomes findable here only after
     * its first change is reported.
     */
    private ConcurrentHashMap<String, DownloadInfo> mDownloadInfoMap = new ConcurrentHashMap<String, DownloadInfo>();
    /**
     * The last status reported for each other task. A broadcast goes out only when a task moves
     * into 3 or 4 from some other value.
     */
    private ConcurrentHashMap<String, Integer> mDownloadStatusMap = new ConcurrentHashMap<String, Integer>();
    /**
     * Maps a library id to a task name for the agreement downloads, because library callbacks
     * carry only the id.
     */
    private ConcurrentHashMap<Long, String> mDownloadTaskIdMap = new ConcurrentHashMap<Long, String>();
    /**
     * The last status seen for OTA, seeded from the saved info at launch. It is used to broadcast
     * only on a real transition into 3 or 4, and to spot a move from 2 to 1 so that notification
     * 10001 is cleared.
     */
    private int mOTADownloadLastStatus = -1;
    private int mVgcDownloadLastStatus = -1;
    /**
     * Set when the download notification builder is first created. After that, a retry state
     * cancels notification 1006.
     */
    private boolean downloadNotiOnshow = false;
    /**
     * Reused across progress updates. When it is null, the next active and visible update may
     * build a fresh notification.
     */
    private Notification.Builder mNotificationBuild;
    private NotificationManager mNotificationManager;
    /**
     * Combined progress of both packages, computed in handleDownloadChanged. It is -1 when neither
     * package is known. netChangeHandle skips its listener refresh when this value is 100.
     */
    private int mDownloadProgress;

    /**
     * Binder listeners. They are read or changed only while synchronized on this list.
     */
    private ArrayList<IDownloadListener> mUpdateDownloadListeners = new ArrayList<IDownloadListener>();

    /**
     * Synchronized, so concurrent first callers cannot create two instances or run init twice.
     * Storing the application context keeps the singleton from holding the caller's context.
     */
    public static synchronized UpdateDownloadManager getInstance(Context context) {
        if (sUpdateDownloadManager == null) {
            sUpdateDownloadManager = new UpdateDownloadManager();
            sUpdateDownloadManager.init(context.getApplicationContext());
        }
        return sUpdateDownloadManager;
    }

    /**
     * 初始化并监听网络变化
     */
    private void init(Context ctx) {
        // Initialization order matters: the library is configured before the saved infos are
        // restored, because the restore step may already call pauseDownloadImpl on
        // mDownloadManagerImpl.
        mContext = ctx;
        BaseLib.init(mContext, TAG);
        mNotifier = new Notifier(mContext);
        mDownloadManagerImpl = DownloadManager.getInstance();
        // The library may download on mobile data, and per-package mobile rules are applied later
        // by netChangeHandle. It runs up to 5 tasks at once, reports progress at most every 600 ms
        // and times out connects and reads after 20 seconds. Files go under the directory
        // CommonUtils gives for the "ota_pacakge" name.
        DownloadConfig config = new DownloadConfig.Builder(
                CommonUtils.getUpdatePackageDirectory(mContext, "ota_pacakge"))
                .setAllowDownloadInMobile(true)
                .setAutoStartDownload(true)
                .setConcurrentNum(5)
                .setDownloadNotification(mNotifier)
                .setDownloadIntercepter(new NetDealerDownloadInterceptor())
                .setDownloadProgressGapMs(600)
                .setConnectTimeoutMs(20 * 1000)
                .setReadTimeoutMs(20 * 1000)
                .build();
        mDownloadManagerImpl.init(config);

        // From here on, library callbacks update the restored infos through mDownloadListener.
        mDownloadManagerImpl.addDownloadListener(mDownloadListener);
        //如果存在升级包 尝试是否可下载 是否暂停等
        handlUpdateDownloadWhenRemoteLaunch();
    }


    /**
     * 当远程服务启动的时候，处理升级包的下载情况
     */
    private void handlUpdateDownloadWhenRemoteLaunch() {
        // OTA is restored first, then VGC, and then both are reported in one change with
        // showNotification false. Listeners and preferences get the restored state, but no
        // download notification is raised at launch.
        handleOTADownloadWhenRemoteLaunch();
        handleVgcDownlaodWhenRemoteLaunch();
        // If neither info was saved, both arguments are null. In that case nothing is persisted,
        // and handleDownloadChanged sets mDownloadProgress to -1.
        onDownloadInfoChanged(false, mOTADownloadInfo, mVgcDownloadInfo);
    }

    private void handleOTADownloadWhenRemoteLaunch() {
        // Returns null when nothing is saved or the JSON cannot be parsed; in that case OTA stays
        // untracked.
        mOTADownloadInfo = getOTADownloadInfoInSp();
        if (mOTADownloadInfo == null) {
            return;
        }

        // A saved info with id -1 cannot be matched to any library task, so it is marked failed
        // instead of being restored as active.
        if (mOTADownloadInfo.getDownloadID() == -1) {
            // This runs before mOTADownloadLastStatus is seeded, so that field is still -1 and the
            // failure is broadcast.
            idIsInvalid(mOTADownloadInfo);
            return;
        } else {
            // The task name is set again after loading, so later comparisons against "ota_pacakge"
            // match this field whatever name was saved.
            mOTADownloadInfo.setTaskName("ota_pacakge");
        }

        // Seeding the last status means a saved status of 3 or 4 is not broadcast a second time
        // when the startup change is reported.
        mOTADownloadLastStatus = mOTADownloadInfo.getStatus();

        boolean isMobileNetwork = (CommonUtils.getNetworkConnectType(mContext) == ConstantsUtils.NetWorkType.MOBILE);

        if (isDownloading(mOTADownloadInfo)) {
            LogUtils.i(TAG, "handle OTA Download WhenRemoteLaunch: mStatus is DOWNLOADING");
            // A download that was active before the restart is paused if the device is now on
            // mobile data that this package may not use. Its reason "AUTO" tells it apart from
            // manual and network pauses. The new status is saved by the combined change that
            // follows.
            if (isMobileNetwork && !allowDownloadInMobile(mOTADownloadInfo)) {
                pauseDownloadImpl(mOTADownloadInfo);
                mOTADownloadInfo.setStatus(2);
                mOTADownloadInfo.setPauseReason("AUTO");
            }
            return;
        } else {
            LogUtils.i(TAG, "initSpValues: mStatus is not DOWNLOADING,so do nothing,mDownloadPauseReason become null");
        }
    }

    private void idIsInvalid(DownloadInfo info) {
        LogUtils.i(TAG, "download errorMsg" + "idIsInvalid");
        info.setPauseReason(null);
        info.setStatus(4);
        info.setDownloadFailedReason(-1);
        info.setDownloadErrorMsg("idIsInvalid");
        onDownloadInfoChanged(info);
        UpdateDownloadNotification.cancelDownloadNotification(mContext);
    }

    /**
     * Follows the same steps as the OTA restore, for the VGC info under the "vgc_package" name and
     * its own saved key.
     */
    private void handleVgcDownlaodWhenRemoteLaunch() {
        mVgcDownloadInfo = getVgcDownloadInfoInSp();
        if (mVgcDownloadInfo == null) {
            return;
        }
        if (mVgcDownloadInfo.getDownloadID() == -1) {
            idIsInvalid(mVgcDownloadInfo);
            return;
        } else {
            mVgcDownloadInfo.setTaskName("vgc_package");
        }

        mVgcDownloadLastStatus = mVgcDownloadInfo.getStatus();
        boolean isMobileNetwork = (CommonUtils.getNetworkConnectType(mContext) == ConstantsUtils.NetWorkType.MOBILE);
        if (isDownloading(mVgcDownloadInfo)) {
            LogUtils.i(TAG, "handle Vgc Download WhenRemoteLaunch: mStatus is DOWNLOADING");
            if (isMobileNetwork && !allowDownloadInMobile(mVgcDownloadInfo)) {
                pauseDownloadImpl(mVgcDownloadInfo);
                mVgcDownloadInfo.setStatus(2);
                mVgcDownloadInfo.setPauseReason("AUTO");
            }
            return;
        } else {
            LogUtils.i(TAG, "initSpValues: mStatus is not DOWNLOADING,so do nothing,mDownloadPauseReason become null");
        }
    }

    // status values: -1 none, 0 started, 1 downloading, 2 paused, 3 succeeded, 4 failed
    private boolean isDownloading(DownloadInfo info) {
        if (info == null) {
            return false;
        }
        int status = info.getStatus();
        return (status == 0 || status == 1);
    }


    /**
     * 是否允许移动网络下载
     */
    private boolean allowDownloadInMobile(DownloadInfo info) {
        boolean isMobileDownloadBlocked = VgcCustomManager.getInstance().shouldBlockRoamingCheck(mContext);
        if (isMobileDownloadBlocked) {
            return false;
        } else {
            boolean enableInSettings = false;
            if (info != null) {
                enableInSettings = info.isAllowDownloadInMobile();
            }
            return enableInSettings;
        }
    }


    /**
     * Called by the library through the interceptor on each network change; it returns true when
     * the library's callback should be intercepted. For example, on mobile with OTA's mobile flag
     * off, active packages are paused with reason "network", nothing is resumed and true is
     * returned. On Wi-Fi, it returns false and auto-resumes each flagged package, unless either
     * package is hung.
     */
    private boolean netChangeHandle() {
        if (mOTADownloadInfo == null && mVgcDownloadInfo == null) {
            return true; //不需要更新，中断
        }
        boolean isNetworkMobile = (CommonUtils.getNetworkConnectType(mContext) == ConstantsUtils.NetWorkType.MOBILE);
        // The OTA info's mobile setting is checked, or the VGC info's when there is no OTA info,
        // and that result governs both packages.
        boolean allowDownloadInMobile = allowDownloadInMobile(mOTADownloadInfo != null ? mOTADownloadInfo : mVgcDownloadInfo);
        if (isNetworkMobile && !allowDownloadInMobile) {

            if (isDownloading(mOTADownloadInfo)) { //正在下载
                pauseDownloadImpl(mOTADownloadInfo);
                mOTADownloadInfo.setStatus(2);
                mOTADownloadInfo.setPauseReason("network");
            }
            if (isDownloading(mVgcDownloadInfo)) {
                pauseDownloadImpl(mVgcDownloadInfo);
                mVgcDownloadInfo.setStatus(2);
                mVgcDownloadInfo.setPauseReason("network");
            }

            // When combined progress is already 100, the pause is not reported here. The updated
            // statuses are then saved and broadcast only with a later change.
            if (mDownloadProgress != 100) {
                onDownloadInfoChanged(false, mOTADownloadInfo, mVgcDownloadInfo);
            }
        }

        boolean intercept = !allowDownloadInMobile && isNetworkMobile;
        // A hang on either package blocks auto-resume for both, so a package paused with
        // "newver_hang" stays paused after reconnecting.
        boolean needHandleDownloadHang = ((mOTADownloadInfo != null && mOTADownloadInfo.isDownloadHang())
                || (mVgcDownloadInfo != null && mVgcDownloadInfo.isDownloadHang()));

        LogUtils.i(TAG, "intercept: " + intercept + ",allowDownloadInMobile: " + allowDownloadInMobile
                + ",isNetworkMobile: " + isNetworkMobile);
        if (!intercept && !needHandleDownloadHang) {
            // Each package resumes with its own saved network type and visibility.
            // resumeDownloadImpl then sets allowAutoResume again.
            if (mOTADownloadInfo != null && mOTADownloadInfo.isAllowAutoResume()) {
                resumeDownloadImpl(mOTADownloadInfo.getTaskName(), mOTADownloadInfo.getDownloadNetWorkType(), mOTADownloadInfo.isVisible());
            }
            if (mVgcDownloadInfo != null && mVgcDownloadInfo.isAllowAutoResume()) {
                resumeDownloadImpl(mVgcDownloadInfo.getTaskName(), mVgcDownloadInfo.getDownloadNetWorkType(), mVgcDownloadInfo.isVisible());
            }
        }

        //如果不允许恢复则拦截此次回调
        return intercept;
    }


    /**
     * Starts a fresh library task for the info's task name, replacing any previous task with that
     * name. The status is 0 until the library reports that it is running.
     */
    @Override
    public void download(DownloadInfo info) throws RemoteException {
        if (info == null) {
            return;
        }
        String taskName = info.getTaskName();
        LogUtils.i(TAG, taskName + " download network_type: " + info.getDownloadNetWorkType());
        // Calls the binder method locally to find the info currently tracked under this task name.
        DownloadInfo mDownloadInfo = getDownloadInfo(taskName);

        //version updater download twice
        if ((mDownloadInfo != null)
                && mDownloadInfo.getFileName().equals(info.getFileName())
                && mDownloadInfo.getDownloadingVersion().equals(info.getDownloadingVersion())) {
            int status = mDownloadInfo.getStatus();
            if (status == 0 || 1 == status) {
                LogUtils.i(TAG, "download one package twice");
                return;
            }
        }

        // Asks AppFeature2 to set the process level whenever it reports that the protect list is
        // not yet added. This is checked again on each start or resume request.
        if (!AppFeature2.getInstance(mContext).isProtectListAdded()) {
            AppFeature2.getInstance(mContext).setProcessLevel(mContext, true);
        }

        // Cancelling first removes the old library task and its saved info, and resetSpValue
        // clears the OTA or VGC field. The new info therefore replaces the old one rather than
        // running alongside it.
        cancelDownload(taskName);

        // Columns handed to the library's start call: allowed network types, the source URI, the
        // target file path, the title and the visibility value.
        ContentValues values = new ContentValues();
        values.put("allowed_network_types", info.getDownloadNetWorkType());
        values.put("uri", info.getDownloadUrl());
        values.put("_data", info.getFullFilePath());
        values.put("title", info.getTitle());
        values.put("visibility", 3);
        // The returned id is how every later library callback is matched back to this info.
        long downloadID = mDownloadManagerImpl.start(values);

        // For the OTA and VGC tasks the caller's info object itself becomes the tracked field, so
        // later changes are made to that same object.
        if ("ota_pacakge".equals(taskName)) {
            mOTADownloadInfo = info;
            mOTADownloadInfo.setDownloadID(downloadID);
            mOTADownloadInfo.setStatus(0);
            onDownloadInfoChanged(mOTADownloadInfo);
        } else if ("vgc_package".equals(taskName)) {
            mVgcDownloadInfo = info;
            mVgcDownloadInfo.setDownloadID(downloadID);
            mVgcDownloadInfo.setStatus(0);
            onDownloadInfoChanged(mVgcDownloadInfo);
        } else if ("user_agreement".equals(taskName) || "privacy_agreement".equals(taskName)) {
            info.setDownloadID(downloadID);
            info.setStatus(0);
            if (mDownloadTaskIdMap != null) {
                mDownloadTaskIdMap.put(downloadID, taskName);
            }
            // A call with a single info saves and broadcasts, but does not reach listeners,
            // because handleDownloadChanged runs only when two or more infos are passed.
            onDownloadInfoChanged(info);
        }
    }

    /**
     * 同时开始下载两个包 调用两次onDownloadInfoChanged回调可能不准确 对外只回调一次处理
     */
    @Override
    public void downloads(DownloadInfo fotaInfo, DownloadInfo vgcInfo) throws RemoteException {
        if (!AppFeature2.getInstance(mContext).isProtectListAdded()) {
            AppFeature2.getInstance(mContext).setProcessLevel(mContext, true);
        }
        // Both starts always run, because each is its own statement and is not cut short by the
        // first result.
        boolean changed1 = downloadImpAndCheckIfUpdateDownload(fotaInfo);
        boolean changed2 = downloadImpAndCheckIfUpdateDownload(vgcInfo);

        if (changed1 || changed2) {
            onDownloadInfoChanged(mOTADownloadInfo, mVgcDownloadInfo);
        }
    }
    /**
     * Works like download, but returns true only when the OTA or VGC field was replaced, and
     * leaves reporting to the caller. Agreement tasks report themselves and return false. A
     * duplicate or null request also returns false.
     */
    private boolean downloadImpAndCheckIfUpdateDownload(DownloadInfo info) throws RemoteException {
        if (info == null) {
            return false;
        }
        String taskName = info.getTaskName();
        LogUtils.i(TAG, taskName + " download network_type: " + info.getDownloadNetWorkType());
        DownloadInfo mDownloadInfo = getDownloadInfo(taskName);

        //version updater download twice
        if ((mDownloadInfo != null)
                && mDownloadInfo.getFileName().equals(info.getFileName())
                && mDownloadInfo.getDownloadingVersion().equals(info.getDownloadingVersion())) {
            int status = mDownloadInfo.getStatus();
            if (status == 0 || 1 == status) {
                LogUtils.i(TAG, "download one package twice");
                return false;
            }
        }

        cancelDownload(taskName);

        ContentValues values = new ContentValues();
        values.put("allowed_network_types", info.getDownloadNetWorkType());
        values.put("uri", info.getDownloadUrl());
        values.put("_data", info.getFullFilePath());
        values.put("title", info.getTitle());
        values.put("visibility", 3);
        long downloadID = mDownloadManagerImpl.start(values);

        if ("ota_pacakge".equals(taskName)) {
            mOTADownloadInfo = info;
            mOTADownloadInfo.setDownloadID(downloadID);
            mOTADownloadInfo.setStatus(0);
            return true;
        } else if ("vgc_package".equals(taskName)) {
            mVgcDownloadInfo = info;
            mVgcDownloadInfo.setDownloadID(downloadID);
            mVgcDownloadInfo.setStatus(0);
            return true;
        } else if ("user_agreement".equals(taskName) || "privacy_agreement".equals(taskName)) {
            info.setDownloadID(downloadID);
            info.setStatus(0);
            if (mDownloadTaskIdMap != null) {
                mDownloadTaskIdMap.put(downloadID, taskName);
            }
            onDownloadInfoChanged(info);
        }

        return false;
    }


    /**
     * Defaults to showing the notification. Only the launch restore passes false.
     */
    private void onDownloadInfoChanged(DownloadInfo... downloadInfos) {
        onDownloadInfoChanged(true, downloadInfos);
    }
    /**
     * just handle download info changed
     */
    private void onDownloadInfoChanged(boolean showNotification, DownloadInfo... downloadInfos) {
        if (mOTADownloadInfo != null) {
            LogUtils.d(TAG, "**********************************************");
            LogUtils.d(TAG, mOTADownloadInfo.toString());
            LogUtils.d(TAG, "**********************************************");
        }
        if (mVgcDownloadInfo != null) {
            LogUtils.d(TAG, "**********************************************");
            LogUtils.d(TAG, mVgcDownloadInfo.toString());
            LogUtils.d(TAG, "**********************************************");
        }

        LogUtils.i(TAG, "onDownloadInfoChanged mOTADownloadInfo: " + mOTADownloadInfo + " ,, mVgcDownloadInfo: " + mVgcDownloadInfo);

        if (downloadInfos == null) {
            return;
        }
        // Saving happens before listeners are called, so a client that reads the preferences after
        // a callback sees the new state.
        saveDownloadInfoInSp(downloadInfos);

        // Only the first two arguments are forwarded. handleDownloadChanged identifies OTA and VGC
        // by task name, so their order does not matter.
        if(downloadInfos.length>1){
            handleDownloadChanged(showNotification, downloadInfos[0], downloadInfos[1]);
        }
        for (DownloadInfo info : downloadInfos) {
            if (info == null) {
                continue;
            }
            int status = info.getStatus();
            if ("ota_pacakge".equals(info.getTaskName())) {
                LogUtils.i(TAG, "mOTADownloadLastStatus: " + mOTADownloadLastStatus + ", status: " + status);

                // For example, last status 1 and new status 3 gives one broadcast and sets last to
                // 3. A second report of 3 sends nothing. A change to 2 only updates the last
                // status.
                if (mOTADownloadLastStatus != status && (status == 3 || status == 4)) {
                    mOTADownloadLastStatus = status;
                    //发送广播通知下载状态改变
                    Intent intent = new Intent("com.vivo.updater.download.status.change");
                    intent.putExtra("task", "ota_pacakge");
                    // Restricting the broadcast to this app's package keeps it from reaching other
                    // apps.
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);
                } else if (mOTADownloadLastStatus != status){
                    mOTADownloadLastStatus = status;
                }
            } else if ("vgc_package".equals(info.getTaskName())) {
                LogUtils.i(TAG, "vgc last status: " + mVgcDownloadLastStatus + ", status: " + status);

                if (mVgcDownloadLastStatus != status && (status == 3 || status == 4)) {
                    mVgcDownloadLastStatus = status;
                    //发送广播通知下载状态改变
                    Intent intent = new Intent("com.vivo.updater.download.status.change");
                    intent.putExtra("task", "vgc_package");
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);
                } else if (mVgcDownloadLastStatus != status){
                    mVgcDownloadLastStatus = status;
                }
            } else {
                if (mDownloadInfoMap == null || mDownloadStatusMap == null) {
                    continue;
                }

                // A task with no status recorded yet starts from -1, so its first 3 or 4 is always
                // broadcast.
                int lastStatus = -1;
                String taskName = info.getTaskName();
                // An info with an empty task name is skipped here, although it was already saved
                // under the "other_download_info_" key with an empty suffix.
                if (TextUtils.isEmpty(taskName)) {
                    continue;
                }
                if (mDownloadStatusMap.get(taskName) != null) {
                    lastStatus = mDownloadStatusMap.get(taskName);
                }
                LogUtils.i(TAG, taskName + " download lastStatus: " + lastStatus + ", status: " + status);
                if (lastStatus != status && (status == 3 || status == 4)) {
                    //发送广播通知下载状态改变
                    Intent intent = new Intent("com.vivo.updater.download.status.change");
                    intent.putExtra("task", taskName);
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);
                    mDownloadStatusMap.put(taskName, status);
                } else if (lastStatus != status){
                    mDownloadStatusMap.put(taskName, status);
                }

                // This is where agreement infos first enter mDownloadInfoMap. Each report replaces
                // the entry with the object just passed in.
                mDownloadInfoMap.put(taskName, info);
            }
        }
    }


    /**
     * Each info is saved as pretty-printed JSON without HTML escaping: OTA under "download_info",
     * VGC under "vgc_download_info", and any other task under "other_download_info_" plus its
     * name, all in the "remote" preferences. If saving fails, that task is cancelled.
     */
    private void saveDownloadInfoInSp(DownloadInfo... infos) {
        for (DownloadInfo info : infos) {
            if (info == null) {
                continue;
            }
            try {
                Gson gson = new GsonBuilder()
                        .disableHtmlEscaping()
                        .setPrettyPrinting()
                        .create();
                String content = gson.toJson(info, DownloadInfo.class);
                if ("ota_pacakge".equals(info.getTaskName())) {
                    PrefsUtils.putString(mContext, "download_info", content, "remote");
                } else if ("vgc_package".equals(info.getTaskName())) {
                    PrefsUtils.putString(mContext, "vgc_download_info", content, "remote");
                } else {
                    PrefsUtils.putString(mContext, "other_download_info_" + info.getTaskName(), content, "remote");
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "saveDownloadInfo", e);
                cancelDownloadImpl(info);
            }
        }
    }


    /**
     * Reads back the saved OTA JSON. An empty string gives null, and unparseable data is logged
     * and also gives null.
     */
    private DownloadInfo getOTADownloadInfoInSp() {
        String data = PrefsUtils.getString(mContext, "download_info", "", "remote");
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        try {
            Gson gson = new Gson();
            DownloadInfo info = gson.fromJson(data, DownloadInfo.class);
            return info;
        } catch (Exception e) {
            LogUtils.e(TAG, "get DownloadInfo", e);
            cancelDownloadImpl(mOTADownloadInfo);
        }

        return null;
    }

    /**
     * Does the same for the VGC key, returning null on empty or unparseable data.
     */
    private DownloadInfo getVgcDownloadInfoInSp() {
        String data = PrefsUtils.getString(mContext, "vgc_download_info", "", "remote");
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        try {
            Gson gson = new Gson();
            DownloadInfo info = gson.fromJson(data, DownloadInfo.class);
            return info;
        } catch (Exception e) {
            LogUtils.e(TAG, "get DownloadInfo", e);
            cancelDownloadImpl(mVgcDownloadInfo);
        }

        return null;
    }

    /**
     * Pauses only the two update packages. Each one that was active is marked manual and loses
     * auto-resume, so netChangeHandle will not restart it. A single combined change is sent when
     * at least one of them was paused.
     */
    @Override
    public void pauseAllDownloads() throws RemoteException {
        LogUtils.i(TAG, "pause all download");
        boolean changed1 = pauseDownloadAndCheckIfPauseUpdateDownload("ota_pacakge");
        boolean changed2 = pauseDownloadAndCheckIfPauseUpdateDownload("vgc_package");

        if (changed1 || changed2) {
            onDownloadInfoChanged(mOTADownloadInfo, mVgcDownloadInfo);
        }
    }

    @Override
    public void pauseDownload(String taskName, boolean isDownloadHang) throws RemoteException {
        LogUtils.i(TAG, "pause Download " + taskName + ", hang : " + isDownloadHang);
        if ("ota_pacakge".equals(taskName)) {
            if (mOTADownloadInfo == null) {
                return;
            }
            if (mOTADownloadInfo.getStatus() == 1 || mOTADownloadInfo.getStatus() == 0) {
                pauseDownloadImpl(mOTADownloadInfo);
                mOTADownloadInfo.setStatus(2);
                mOTADownloadInfo.setPauseReason(isDownloadHang ? "newver_hang" : "manual");
            }
            if (isDownloadHang) {
                // Hang bytes are captured only on the first hang. For example, a first hang at 300
                // bytes stores 300, and a later hang call at 500 bytes keeps 300.
                if (!mOTADownloadInfo.isDownloadHang()) {
                    mOTADownloadInfo.setDownloadHang(isDownloadHang);
                    // handleDownloadChanged subtracts these bytes from both the downloaded and
                    // total sizes when it computes combined progress.
                    mOTADownloadInfo.setHangBytes(mOTADownloadInfo.getCurrentBytes());
                }
                UpdateDownloadNotification.cancelDownloadNotification(mContext);
            }

            // A single-info call saves and broadcasts, but does not reach listeners.
            onDownloadInfoChanged(mOTADownloadInfo);
        } else if ("vgc_package".equals(taskName)) {
            if (mVgcDownloadInfo == null) {
                return;
            }
            if (mVgcDownloadInfo.getStatus() == 1 || mVgcDownloadInfo.getStatus() == 0) {
                pauseDownloadImpl(mVgcDownloadInfo);
                mVgcDownloadInfo.setStatus(2);
                mVgcDownloadInfo.setPauseReason(isDownloadHang ? "newver_hang" : "manual");
            }
            if (isDownloadHang) {
                if (!mVgcDownloadInfo.isDownloadHang()) {
                    mVgcDownloadInfo.setDownloadHang(isDownloadHang);
                    mVgcDownloadInfo.setHangBytes(mVgcDownloadInfo.getCurrentBytes());
                }
                UpdateDownloadNotification.cancelDownloadNotification(mContext);
            }

            onDownloadInfoChanged(mVgcDownloadInfo);
        } else {
            if (mDownloadInfoMap == null) {
                return;
            }
            DownloadInfo info = mDownloadInfoMap.get(taskName);
            if (info == null) {
                return;
            }
            pauseDownloadImpl(info);
            info.setPauseReason("manual");
            info.setStatus(2);
            onDownloadInfoChanged(info);
        }
    }

    /**
     * Returns true only when an OTA or VGC task was actually paused, so pauseAllDownloads can send
     * one combined change. Other tasks report their own change and return false.
     */
    private boolean pauseDownloadAndCheckIfPauseUpdateDownload(String taskName) {

        if ("ota_pacakge".equals(taskName)) {
            if (mOTADownloadInfo == null) {
                return false;
            }
            if (mOTADownloadInfo.getStatus() == 1 || mOTADownloadInfo.getStatus() == 0) {
                pauseDownloadImpl(mOTADownloadInfo);
                mOTADownloadInfo.setPauseReason("manual");
                mOTADownloadInfo.setAllowAutoResume(false);//主动暂停，需修改自动恢复属性
                mOTADownloadInfo.setStatus(2);
                return true;
            }
        } else if ("vgc_package".equals(taskName)) {
            if (mVgcDownloadInfo == null) {
                return false;
            }
            if (mVgcDownloadInfo.getStatus() == 1 || mVgcDownloadInfo.getStatus() == 0) {
                pauseDownloadImpl(mVgcDownloadInfo);
                mVgcDownloadInfo.setPauseReason("manual");
                mVgcDownloadInfo.setAllowAutoResume(false);//主动暂停，需修改自动恢复属性
                mVgcDownloadInfo.setStatus(2);
                return true;
            }
        } else {
            if (mDownloadInfoMap == null) {
                return false;
            }
            DownloadInfo info = mDownloadInfoMap.get(taskName);
            if (info != null && (info.getStatus() == 1
                    || info.getStatus() == 0)) {
                pauseDownloadImpl(info);
                info.setPauseReason("manual");
                info.setAllowAutoResume(false);//主动暂停，需修改自动恢复属性
                info.setStatus(2);
                onDownloadInfoChanged(info);
            }
        }

        return false;
    }

    /**
     * 暂停下载
     */
    private void pauseDownloadImpl(DownloadInfo info) {
        LogUtils.i(TAG, "<pauseDownloadImpl>");
        if(mDownloadManagerImpl!=null && info!=null){
            if(info.getStatus()==3){
                return;
            }
            mDownloadManagerImpl.pause(info.getDownloadID());
        }
    }


    @Override
    public void resumeDownload(String taskName, int downloadNetWorkType, boolean isVisible) throws RemoteException {
        if (!AppFeature2.getInstance(mContext).isProtectListAdded()) {
            AppFeature2.getInstance(mContext).setProcessLevel(mContext, true);
        }
        resumeDownloadImpl(taskName, downloadNetWorkType, isVisible);
    }

    /**
     * Resumes by library id with the given network type and visibility, and sets allowAutoResume
     * to true. The status is not changed here; it moves to 1 only when the library reports
     * onBeforeDownload or a running status. A finished package is not resumed, and one whose id is
     * -1 is marked failed instead.
     */
    private void resumeDownloadImpl(String taskName, int downloadNetWorkType, boolean isShowNotification) {

        LogUtils.i(TAG, "resume Download: task is " + taskName + " , net is " + downloadNetWorkType);

        // When the VGC customization blocks mobile data, the caller's network type is replaced
        // with 2. The info then also records 2 as its network type.
        boolean isMobileDownloadBlocked = VgcCustomManager.getInstance().shouldBlockRoamingCheck(mContext);
        if (isMobileDownloadBlocked) {
            downloadNetWorkType = 2;
        }

        ContentValues values = new ContentValues();
        values.put("allowed_network_types", downloadNetWorkType);
        values.put("visibility", 3);

        if ("ota_pacakge".equals(taskName) && mOTADownloadInfo != null) {
            LogUtils.i(TAG, "ota status:" + mOTADownloadInfo.getStatus());
            if (mDownloadManagerImpl != null && mOTADownloadInfo != null
                    && mOTADownloadInfo.getStatus() != 3) {
                if (mOTADownloadInfo.getDownloadID() == -1) {
                    idIsInvalid(mOTADownloadInfo);
                    return;
                }
                mOTADownloadInfo.setDownloadNetWorkType(downloadNetWorkType);
                mOTADownloadInfo.setVisible(isShowNotification);
                mOTADownloadInfo.setAllowAutoResume(true);
                mDownloadManagerImpl.resumeWithConditions("_id", String.valueOf(mOTADownloadInfo.getDownloadID()), values);
            }
        } else if ("vgc_package".equals(taskName) && mVgcDownloadInfo != null) {
            LogUtils.i(TAG, "vgc status:" + mVgcDownloadInfo.getStatus());
            if (mDownloadManagerImpl != null && mVgcDownloadInfo != null
                    && mVgcDownloadInfo.getStatus() != 3) {
                if (mVgcDownloadInfo.getDownloadID() == -1) {
                    idIsInvalid(mVgcDownloadInfo);
                    return;
                }
                mVgcDownloadInfo.setDownloadNetWorkType(downloadNetWorkType);
                mVgcDownloadInfo.setVisible(isShowNotification);
                mVgcDownloadInfo.setAllowAutoResume(true);
                mDownloadManagerImpl.resumeWithConditions("_id", String.valueOf(mVgcDownloadInfo.getDownloadID()), values);
            }
        } else {
            if (mDownloadInfoMap == null || mDownloadInfoMap.get(taskName) == null) {
                return;
            }
            DownloadInfo info = mDownloadInfoMap.get(taskName);
            if (info == null) {
                return;
            }

            LogUtils.i(TAG, "status:" + info.getStatus());
            info.setDownloadNetWorkType(downloadNetWorkType);
            info.setVisible(isShowNotification);
            info.setAllowAutoResume(true);
            // Other tasks are resumed whatever their status, including a finished one.
            mDownloadManagerImpl.resumeWithConditions("_id", String.valueOf(info.getDownloadID()), values);
            mDownloadInfoMap.put(taskName, info);
        }
    }


    @Override
    public void cancelDownload(String taskName) throws RemoteException {

        if ("ota_pacakge".equals(taskName)) {
            cancelDownloadImpl(mOTADownloadInfo);
        } else if ("vgc_package".equals(taskName)) {
            cancelDownloadImpl(mVgcDownloadInfo);
        } else {
            if (mDownloadInfoMap == null) {
                return;
            }
            cancelDownloadImpl(mDownloadInfoMap.get(taskName));
        }
    }

    /**
     * Cancels the library task by "_id", then clears the field or map entry and its saved
     * preference. The notification is removed only when the other package is also inactive (null,
     * -1 or hung). For example, cancelling OTA while VGC is downloading keeps the notification.
     */
    private void cancelDownloadImpl(DownloadInfo info) {
        if (info == null) {
            return;
        }
        LogUtils.i(TAG, "cancelDownload");
        if (mDownloadManagerImpl != null) {
            mDownloadManagerImpl.cancel("_id", String.valueOf(info.getDownloadID()));
            resetSpValue(info.getTaskName());
            // resetSpValue has already cleared the cancelled task's field, so in practice this
            // check is about the other package.
            if (((mOTADownloadInfo == null) || (mOTADownloadInfo.getStatus() == -1 || mOTADownloadInfo.isDownloadHang()))
                    && (mVgcDownloadInfo == null || (mVgcDownloadInfo.getStatus() == -1 || mVgcDownloadInfo.isDownloadHang()))) {
                UpdateDownloadNotification.cancelDownloadNotification(mContext);
            }
        }
    }


    /**
     * Clears the in-memory info and its saved preference for one task name. For other tasks it
     * removes the "download_info_" plus name key.
     */
    private void resetSpValue(String taskName) {
        if ("ota_pacakge".equals(taskName)) {
            mOTADownloadInfo = null;
            PrefsUtils.removePrefs(mContext, "download_info", "remote");
        } else if ("vgc_package".equals(taskName)) {
            mVgcDownloadInfo = null;

            PrefsUtils.removePrefs(mContext, "vgc_download_info", "remote");
        } else {
            if (mDownloadInfoMap == null) {
                return;
            }
            mDownloadInfoMap.remove(taskName);
            PrefsUtils.removePrefs(mContext, "download_info_" + taskName, "remote");
        }
    }

    @Override
    public int getDownloadStatus(String taskName) throws RemoteException {
        if ("ota_pacakge".equals(taskName)) {
            return (mOTADownloadInfo != null) ? mOTADownloadInfo.getStatus() : -1;
        } else if ("vgc_package".equals(taskName)) {
            return (mVgcDownloadInfo != null) ? mVgcDownloadInfo.getStatus() : -1;
        } else {
            if (mDownloadStatusMap == null) {
                return -1;
            } else {
                Integer status = mDownloadStatusMap.get(taskName);
                return status != null ? status : -1;
            }
        }
    }

    @Override
    public Bundle getDownloadStatusExtend(String taskName) throws RemoteException {
        Bundle bundle = new Bundle();
        if ("ota_pacakge".equals(taskName) || "vgc_package".equals(taskName)) {
            int fotaProgress = -1;
            int vgcProgress = -1;
            if (mOTADownloadInfo != null){
                bundle.putInt("fotaStatus", mOTADownloadInfo.getStatus());
                fotaProgress = mOTADownloadInfo.getProgress();
                bundle.putBoolean("isFotaHang", mOTADownloadInfo.isDownloadHang());
                bundle.putLong("fotaHangBytes", mOTADownloadInfo.getHangBytes());
                bundle.putInt("resumeNet", mOTADownloadInfo.getResumeNetWorkType());
                switch (mOTADownloadInfo.getStatus()){
                    // Status 0 falls to the default case, so its raw progress is kept but no
                    // reason or URL is added.
                    case -1:
                        fotaProgress = -1;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        bundle.putString("fota_pause_reason", mOTADownloadInfo.getPauseReason());
                        bundle.putString("fota_real_url", mOTADownloadInfo.getRealDownloadUrl());
                        break;
                    case 4:
                        fotaProgress = -1;
                        bundle.putInt("fota_dlf_reason", mOTADownloadInfo.getDownloadFailedReason());
                        bundle.putString("fota_dle_msg", mOTADownloadInfo.getDownloadErrorMsg());
                        bundle.putString("fota_real_url", mOTADownloadInfo.getRealDownloadUrl());
                        break;
                    default:
                        break;
                }
                bundle.putInt("fotaProgress", fotaProgress);
            }
            if (mVgcDownloadInfo != null){
                vgcProgress = mVgcDownloadInfo.getProgress();
                bundle.putInt("vgcStatus", mVgcDownloadInfo.getStatus());
                LogUtils.i(TAG,"&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
                LogUtils.i(TAG,"mVgcDownloadInfo.isDownloadHang " + mVgcDownloadInfo.isDownloadHang() );
                LogUtils.i(TAG,"&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
                bundle.putBoolean("isVgcHang", mVgcDownloadInfo.isDownloadHang());
                bundle.putLong("vgcHangBytes", mVgcDownloadInfo.getHangBytes());
                bundle.putInt("resumeNet", mVgcDownloadInfo.getResumeNetWorkType());
                switch (mVgcDownloadInfo.getStatus()){
                    case -1:
                        vgcProgress = -1;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        bundle.putString("vgc_pause_reason", mVgcDownloadInfo.getPauseReason());
                        break;
                    case 4:
                        vgcProgress = -1;
                        bundle.putInt("vgc_dlf_reason", mVgcDownloadInfo.getDownloadFailedReason());
                        bundle.putString("vgc_dle_msg", mVgcDownloadInfo.getDownloadErrorMsg());
                        break;
                    default:
                        break;
                }
                bundle.putInt("vgcProgress", vgcProgress);
            }

            bundle.putInt("progress", mDownloadProgress);
        } else {
            if (mDownloadInfoMap == null || mDownloadInfoMap.get(taskName) == null) {
                return bundle;
            }
            DownloadInfo info = mDownloadInfoMap.get(taskName);
            if (info == null) {
                return bundle;
            }
            LogUtils.i(TAG, "get Download StatusExtend,pause_reason: " + info.getPauseReason());
            int status = info.getStatus();
            int progress = -1;
            bundle.putInt("status", status);
            switch (status) {
                case 0:
                    progress = info.getProgress();
                    break;
                case 1:
                case 2:
                case 3:
                    bundle.putString("pause_reason", info.getPauseReason());
                    progress = info.getProgress();
                    break;
                case 4:
                    bundle.putInt("download_failed_reason", info.getDownloadFailedReason());
                    bundle.putString("download_error_msg", info.getDownloadErrorMsg());
                    break;
                default:
                    break;
            }
            bundle.putInt("progress", progress);
        }
        return bundle;
    }

    @Override
    public DownloadInfo getDownloadInfo(String taskName) throws RemoteException {
        LogUtils.i(TAG, "getDownloadInfo mOTADownloadInfo: " + mOTADownloadInfo + " , mVgcDownloadInfo: " + mVgcDownloadInfo);

        if ("ota_pacakge".equals(taskName)) {
            return mOTADownloadInfo;
        } else if ("vgc_package".equals(taskName)) {
            return mVgcDownloadInfo;
        } else {
            return (mDownloadInfoMap != null) ? mDownloadInfoMap.get(taskName) : null;
        }
    }


    @Override
    public void registerListener(String taskName, IDownloadListener listener) throws RemoteException {
        LogUtils.i(TAG, "registerListener start");

        listener.asBinder().getInterfaceDescriptor();
        synchronized (mUpdateDownloadListeners) {
            // Duplicates are checked by equals on the listener object, while unregisterListener
            // matches by binder identity.
            if (!mUpdateDownloadListeners.contains(listener)) {
                mUpdateDownloadListeners.add(listener);
                LogUtils.i(TAG, "registerListener finished");
            }
        }

    }

    @Override
    public void unregisterListener(String taskName, IDownloadListener listener) throws RemoteException {
        LogUtils.i(TAG, "unregisterListener start");
        synchronized (mUpdateDownloadListeners) {
            // Iterating backwards keeps indexes valid while matching entries are removed.
            for (int i = mUpdateDownloadListeners.size() - 1; i >= 0; i--) {
                if (mUpdateDownloadListeners.get(i).asBinder() == listener.asBinder()) {
                    mUpdateDownloadListeners.remove(i);
                    LogUtils.i(TAG, "unregisterListener end");
                }
            }
        }
    }

    @Override
    public void refreshDownloadHangLength(String taskName, long hangBytes) throws RemoteException {
        if ("ota_pacakge".equals(taskName) || "vgc_package".equals(taskName)) {
            if ("ota_pacakge".equals(taskName)) {
                mOTADownloadInfo.setHangBytes(hangBytes);
            } else if ("vgc_package".equals(taskName)) {
                mVgcDownloadInfo.setHangBytes(hangBytes);
            }
            onDownloadInfoChanged(mOTADownloadInfo, mVgcDownloadInfo);
        }
    }

    /**
     * Computes combined progress and pushes both packages' status and progress to listeners. It
     * then updates the notification when showNotification is set.
     */
    private void handleDownloadChanged(boolean showNotification, DownloadInfo... infos) {
        if (infos == null) {
            return;
        }
        DownloadInfo fotaDownloadInfo = null;
        DownloadInfo vgcDownloadInfo = null;
        for (DownloadInfo info : infos) {
            if (info != null && "ota_pacakge".equals(info.getTaskName())) {
                fotaDownloadInfo = info;
            } else if (info != null && "vgc_package".equals(info.getTaskName())) {
                vgcDownloadInfo = info;
            }
        }
        // If neither info belongs to OTA or VGC, progress becomes -1 and no one is notified.
        if (fotaDownloadInfo == null && vgcDownloadInfo == null) {
            //this should not happen
            mDownloadProgress = -1;
            return;
        }
        int fotaStatus = -1;
        int vgcStatus = -1;
        int fotaProgress = -1;
        int vgcProgress = -1;
        int fotaResumeNet = 1;
        if (fotaDownloadInfo != null && vgcDownloadInfo != null) {
            fotaStatus = fotaDownloadInfo.getStatus();
            vgcStatus = vgcDownloadInfo.getStatus();
            fotaProgress = fotaDownloadInfo.getProgress();
            vgcProgress = vgcDownloadInfo.getProgress();
            // Hang bytes are removed from both sides. For example, OTA at 600 of 1000 with 200
            // hung and VGC at 50 of 100 with none gives 100*(650-200)/(1100-200) = 50.
            mDownloadProgress = (int) (100L * (fotaDownloadInfo.getCurrentBytes() + vgcDownloadInfo.getCurrentBytes() - fotaDownloadInfo.getHangBytes() - vgcDownloadInfo.getHangBytes())
                    / (fotaDownloadInfo.getTotalBytes() + vgcDownloadInfo.getTotalBytes() - fotaDownloadInfo.getHangBytes() - vgcDownloadInfo.getHangBytes()));
            // The resume network type is 1 when no package sets it. It comes from OTA when both
            // packages exist and from VGC when only VGC does.
            fotaResumeNet = fotaDownloadInfo.getResumeNetWorkType();
        } else if (fotaDownloadInfo != null) {
            fotaStatus = fotaDownloadInfo.getStatus();
            fotaProgress = fotaDownloadInfo.getProgress();
            mDownloadProgress = fotaDownloadInfo.getProgress();
            fotaResumeNet = fotaDownloadInfo.getResumeNetWorkType();
        } else if (vgcDownloadInfo != null) {
            vgcStatus = vgcDownloadInfo.getStatus();
            vgcProgress = vgcDownloadInfo.getProgress();
            mDownloadProgress = vgcDownloadInfo.getProgress();
            fotaResumeNet = vgcDownloadInfo.getResumeNetWorkType();
        }

        // The list is copied under the lock, so binder calls to listeners run without holding it.
        // Dead binders are skipped but stay registered.
        ArrayList<IDownloadListener> listeners;
        synchronized (mUpdateDownloadListeners) {
            listeners = new ArrayList<IDownloadListener>(mUpdateDownloadListeners);
        }
        for (IDownloadListener listener : listeners) {
            if (listener.asBinder().isBinderAlive()) {
                try {
                    LogUtils.i(TAG, "handleDownloadChanged invoked");
                    listener.onChange(fotaStatus, vgcStatus, fotaProgress, vgcProgress, mDownloadProgress, fotaResumeNet);
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "handleDownloadSizeChange: Exception e = " + e.getMessage());
                }
            }
        }

        if (showNotification) {
            // At this point the last-status fields still hold the previous values, because
            // onDownloadInfoChanged updates them only after this call returns. A move from 2 to 1
            // is therefore detected here, and notification 10001 is cancelled.
            if ((mOTADownloadLastStatus == 2 && fotaStatus == 1)
                ||(mVgcDownloadLastStatus == 2 && vgcStatus == 1)){
                //from pause to donwload
                if(mNotificationManager==null){
                    mNotificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                }
                mNotificationManager.cancel(10001);
            }

            checkIfShowDownNotification(fotaDownloadInfo, vgcDownloadInfo, fotaStatus, vgcStatus, mDownloadProgress);
        }

    }


    /**
     * Shows the download notification only when no package is hung, at least one status is not -1,
     * and at least one package is visible. Otherwise the notification is cancelled and the builder
     * is dropped, so the next active update starts a fresh one.
     */
    private void checkIfShowDownNotification(DownloadInfo fotaInfo, DownloadInfo vgcInfo, int fotaStatus, int vgcStatus, int progress) {
        boolean hang = (fotaInfo != null && fotaInfo.isDownloadHang()) || (vgcInfo != null && vgcInfo.isDownloadHang());
        boolean isDownload = !hang && (fotaStatus != -1 || vgcStatus != -1);
        boolean visible = ((fotaInfo != null && fotaInfo.isVisible()) || (vgcInfo != null && vgcInfo.isVisible()));
        if (isDownload && visible) {
            // In the retry state, an already shown notification 1006 is cancelled and nothing is
            // posted.
            if (DownloadUtils.needsRetryDownload(fotaInfo, vgcInfo, fotaStatus, vgcStatus)) {
                LogUtils.i(TAG, "paused");
                if (downloadNotiOnshow) {
                    mNotificationManager.cancel(1006);
                }
                return;
            }
            // are we need to show download notification
            if (mNotificationBuild == null && DownloadUtils.isFirstTypeActive(fotaInfo, vgcInfo, fotaStatus, vgcStatus)) {
                mNotificationBuild = UpdateDownloadNotification.showDownloadNotification(mContext);
                // The starting text adds up raw byte counts without subtracting hang bytes. A
                // package that is not present counts as 0.
                long totalBytes = (fotaInfo != null ? fotaInfo.getTotalBytes() : 0) + (vgcInfo != null ? vgcInfo.getTotalBytes() : 0);
                long hasDownloadBytes = (fotaInfo != null ? fotaInfo.getCurrentBytes() : 0) + (vgcInfo != null ? vgcInfo.getCurrentBytes() : 0);
                //update notification bar
                String contentText = String.format("%s/%s", CommonUtils.getPackageSize(hasDownloadBytes), CommonUtils.getPackageSize(totalBytes));
                mNotificationBuild.setContentText(contentText);
                downloadNotiOnshow = true;
            }
            mNotificationBuild = UpdateDownloadNotification.updateDownloadNotificationBuild(mContext, fotaInfo, vgcInfo, fotaStatus, vgcStatus, progress, mNotificationBuild);
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (mNotificationManager != null && mNotificationBuild != null) {
                //just show percent greater than 0
                if (CommonUtils.isTalkBackServiceOn(mContext) && progress <= 0) {
                    return;
                }
                mNotificationManager.notify(1006, mNotificationBuild.build());
            }
        } else {
            UpdateDownloadNotification.cancelDownloadNotification(mContext);
            mNotificationBuild = null;
        }
    }


    /**
     * When a package runs again its hang flag is cleared. The other package's hang is cleared only
     * if that package has already finished (3).
     */
    private void checkIfNeedRefreshDownloadHang(String taskName) {
        if ("ota_pacakge".equals(taskName)) {
            mOTADownloadInfo.setDownloadHang(false);
            if (mVgcDownloadInfo != null && mVgcDownloadInfo.getStatus() == 3 && mVgcDownloadInfo.isDownloadHang()) {
                mVgcDownloadInfo.setDownloadHang(false);
            }
        } else if ("vgc_package".equals(taskName)) {
            mVgcDownloadInfo.setDownloadHang(false);
            if (mOTADownloadInfo != null && mOTADownloadInfo.getStatus() == 3 && mOTADownloadInfo.isDownloadHang()) {
                mOTADownloadInfo.setDownloadHang(false);
            }
        }
    }


    /********
     * network
     ********/
    private class NetDealerDownloadInterceptor implements DownloadIntercepter {

        /**
         * @return true，表示拦截该回调;false表示不拦截
         * @description
         * handle net change
         */
        @Override
        public boolean handleNetChange() {
            LogUtils.i(TAG, "handleNetChange");
            try {
                return netChangeHandle();
            } catch (Exception e) {
                // Any exception inside netChangeHandle intercepts the callback instead of letting
                // it propagate into the library.
                return true;
            }
        }

        /**
         * @return false默认不拦截
         */
        @Override
        public boolean handleMediaMounted() {
            // Media-mounted events always go through to the library unchanged.
            return false;
        }
    }

    /**
     * Each callback matches the library id against OTA first, then VGC, and then the id map for
     * other tasks.
     */
    private DownloadLifeListener mDownloadListener = new DownloadLifeListener() {

        @Override
        public void onBeforeDownload(com.vivo.ic.dm.DownloadInfo dinfo) {
            LogUtils.i(TAG, "onBeforeDownload");
            if (dinfo != null) {
                if ((mOTADownloadInfo != null && mOTADownloadInfo.getDownloadID() == dinfo.getId())) {
                    onUpdateDownloadResume("ota_pacakge");
                } else if (mVgcDownloadInfo != null && mVgcDownloadInfo.getDownloadID() == dinfo.getId()) {
                    onUpdateDownloadResume("vgc_package");
                } else if (mDownloadInfoMap != null) {
                    onDownloadResume(dinfo.getId());
                }
            }
        }

        @Override
        public void onAfterRequest(com.vivo.ic.dm.DownloadInfo dinfo) throws StopRequestException {

        }

        @Override
        public void onBeforeRequest(com.vivo.ic.dm.DownloadInfo dinfo) {
            LogUtils.i(TAG, "onBeforeRequest ");
            if (InstallUtils.isVirtualAbEnabled()) {
                String fullFilePath = (dinfo != null ? dinfo.getFileName() : null);
                RemoteReflectUtils.invokeMethod(dinfo, "setActualPath", (TextUtils.isEmpty(fullFilePath)
                        ? (mOTADownloadInfo != null ? mOTADownloadInfo.getFullFilePath() : null) : fullFilePath));
            }
        }

        @Override
        public void onDownloadFailed(com.vivo.ic.dm.DownloadInfo dinfo, int status) {
            LogUtils.i(TAG, "onDownloadFailed, status: " + status);
            if (dinfo == null) {
                return;
            }
            LogUtils.i(TAG, "onDownloadFailed, id: " + dinfo.getId());
            if ((mOTADownloadInfo != null && mOTADownloadInfo.getDownloadID() == dinfo.getId())) {
                LogUtils.i(TAG, "download errorMsg: " + dinfo.getErrorMsg());
                mOTADownloadInfo.setPauseReason(null);
                mOTADownloadInfo.setStatus(4);
                mOTADownloadInfo.setDownloadFailedReason(status);
                mOTADownloadInfo.setDownloadErrorMsg(dinfo.getErrorMsg());
                mOTADownloadInfo.setRealDownloadUrl(dinfo.getRequestUri());
                onDownloadInfoChanged(mOTADownloadInfo, mVgcDownloadInfo);
                UpdateDownloadNotification.cancelDownloadNotification(mContext);
            } else if (mVgcDownloadInfo != null && mVgcDownloadInfo.getDownloadID() == dinfo.getId()) {
                LogUtils.i(TAG, "download errorMsg: " + dinfo.getErrorMsg());
                mVgcDownloadInfo.setPauseReason(null);
                mVgcDownloadInfo.setStatus(4);
                mVgcDownloadInfo.setDownloadFailedReason(status);
                mVgcDownloadInfo.setDownloadErrorMsg(dinfo.getErrorMsg());
                 onDownloadInfoChanged(mOTADownloadInfo, mVgcDownloadInfo);
                UpdateDownloadNotification.cancelDownloadNotification(mContext);
            } else if (mDownloadInfoMap != null && mDownloadTaskIdMap != null) {
                // An id with no mapping becomes the name "unknown". Normally no info is kept under
                // that name, so nothing changes.
                String taskName = mDownloadTaskIdMap.get(dinfo.getId()) == null ? "unknown" : mDownloadTaskIdMap.get(dinfo.getId());
                DownloadInfo info = mDownloadInfoMap.get(taskName);
                if (info != null) {
                    info.setPauseReason(null);
                    info.setStatus(4);
                    info.setDownloadFailedReason(status);
                    info.setDownloadErrorMsg(dinfo.getErrorMsg());
                    onDownloadInfoChanged(info);
                }
            }
        }

        @Override
        public void onRequestFailed(
                com.vivo.ic.dm.DownloadInfo dinfo, IHttpDownload httpd)
                throws StopRequestException {
            LogUtils.i(TAG, "onRequestFailed ");

        }

        @Override
        public void onDownloadPaused(com.vivo.ic.dm.DownloadInfo dinfo, int reason) {
            LogUtils.i(TAG, "onDownloadPaused");

            if (dinfo == null) {
                return;
            }
            if ((mOTADownloadInfo != null && mOTADownloadInfo.getDownloadID() == dinfo.getId())) {
                mOTADownloadInfo.setStatus(2);
                if (reason == 198) {
                    mOTADownloadInfo.setPauseReason("memory_leak");
                }
                onDownloadInfoChanged(mOTADownloadInfo, mVgcDownloadInfo);
                registerWifiVerfyReceiver(mContext);
            } else if (mVgcDownloadInfo != null && mVgcDownloadInfo.getDownloadID() == dinfo.getId()) {
                mVgcDownloadInfo.setStatus(2);
                if (reason == 198) {
                    mVgcDownloadInfo.setPauseReason("memory_leak");
                }
                onDownloadInfoChanged(mOTADownloadInfo, mVgcDownloadInfo);
                registerWifiVerfyReceiver(mContext);
            } else if (mDownloadInfoMap != null && mDownloadTaskIdMap != null) {
                String taskName = mDownloadTaskIdMap.get(dinfo.getId());
                DownloadInfo info = mDownloadInfoMap.get(taskName);
                if (info != null) {
                    info.setStatus(2);
                    if (reason == 198) {
                        info.setPauseReason("memory_leak");
                    }
                    onDownloadInfoChanged(info);
                }
            }

        }

        @Override
        public void onDownloadPausedByNetChange(long[] downloadIDSs) {
            LogUtils.i(TAG, "onDownloadPausedByNetChange " + downloadIDSs);

            // The library reports which ids it paused, but both packages, unless finished, are
            // marked paused for network whatever the ids are.
            if (mOTADownloadInfo != null && mOTADownloadInfo.getStatus() != 3 && mOTADownloadInfo.getStatus() != 4) {
                mOTADownloadInfo.setPauseReason("network");
                mOTADownloadInfo.setStatus(2);
            }
            if (mVgcDownloadInfo != null && mVgcDownloadInfo.getStatus() != 3 && mVgcDownloadInfo.getStatus() != 4) {
                mVgcDownloadInfo.setPauseReason("network");
                mVgcDownloadInfo.setStatus(2);
            }
            // Saved and reported even when neither package is tracked; in that case
            // handleDownloadChanged only sets progress to -1.
            onDownloadInfoChanged(mOTADownloadInfo, mVgcDownloadInfo);
        }


        @Override
        public void onDownloadSizeChange(com.vivo.ic.dm.DownloadInfo mDinfo,
                                         long currentSize, long totalSize, long extra) {
            int progress = 100;
            if ((mOTADownloadInfo != null) && (mDinfo != null) && (mOTADownloadInfo.getDownloadID() == mDinfo.getId())) {
                progress = (int) (1.0f * currentSize * 100 / totalSize);
                LogUtils.i(TAG, "ota on download size change: " + progress + ",status: " + mDinfo.getStatus());
                if (Downloads.Impl.isStatusSuccess(mDinfo.getStatus())) {
                    mOTADownloadInfo.setStatus(3);
                    progress = 100;
                }
                mOTADownloadInfo.setProgress(progress);
                mOTADownloadInfo.setCurrentBytes(mDinfo.getCurrentBytes());
                onDownloadInfoChanged(mOTADownloadInfo, mVgcDownloadInfo);
            } else if (mVgcDownloadInfo != null && mDinfo != null && (mVgcDownloadInfo.getDownloadID() == mDinfo.getId())) {
                progress = (int) (1.0f * currentSize * 100 / totalSize);
                LogUtils.d(TAG, "vgc on download size change: " + progress + ",status: " + mDinfo.getStatus());
                if (Downloads.Impl.isStatusSuccess(mDinfo.getStatus())) {
                    mVgcDownloadInfo.setStatus(3);
                    progress = 100;
                }
                mVgcDownloadInfo.setProgress(progress);
                mVgcDownloadInfo.setCurrentBytes(mDinfo.getCurrentBytes());
                onDownloadInfoChanged(mOTADownloadInfo, mVgcDownloadInfo);
            }
        }


        @Override
        public void onDownloadSpeedChange(
                com.vivo.ic.dm.DownloadInfo dinfo, long speed) {
            LogUtils.i(TAG, "onDownloadSpeedChange");

        }

        @Override
        public void onDownloadStartByNetChange(long[] downloadIds) {
            LogUtils.i(TAG, "onDownloadStartByNetChange");

        }



        @Override
        public void onDownloadSucceed(com.vivo.ic.dm.DownloadInfo dinfo, int status) {
            if (dinfo == null) {
                LogUtils.e(TAG, "onDownloadSuccessed downloadInfo null");
                return;
            }

            LogUtils.i(TAG, "onDownloadSuccessed " + dinfo.getId());
            if ((mOTADownloadInfo != null && mOTADownloadInfo.getDownloadID() == dinfo.getId())) {
                mOTADownloadInfo.setPauseReason(null);
                mOTADownloadInfo.setProgress(100);
                mOTADownloadInfo.setStatus(3);
                mOTADownloadInfo.setCurrentBytes(dinfo.getCurrentBytes());
                mOTADownloadInfo.setRealDownloadUrl(dinfo.getRequestUri());
                mOTADownloadInfo.setDownloadSucceedTime(System.currentTimeMillis());
                onDownloadInfoChanged(mOTADownloadInfo, mVgcDownloadInfo);
            } else if (mVgcDownloadInfo != null && mVgcDownloadInfo.getDownloadID() == dinfo.getId()) {
                mVgcDownloadInfo.setPauseReason(null);
                mVgcDownloadInfo.setProgress(100);
                mVgcDownloadInfo.setStatus(3);
                mVgcDownloadInfo.setCurrentBytes(dinfo.getCurrentBytes());
                mVgcDownloadInfo.setDownloadSucceedTime(System.currentTimeMillis());
                onDownloadInfoChanged(mOTADownloadInfo, mVgcDownloadInfo);
            } else if (mDownloadInfoMap != null && mDownloadTaskIdMap != null) {
                String taskName = mDownloadTaskIdMap.get(dinfo.getId());
                DownloadInfo info = mDownloadInfoMap.get(taskName);
                if (info != null) {
                    info.setPauseReason(null);
                    info.setProgress(100);
                    info.setStatus(3);
                    onDownloadInfoChanged(info);
                }
            }
        }


        // Once the library resumes a package, the portal-login receiver is no longer needed. A
        // package already at 3 or 4 keeps its status.
        private void onUpdateDownloadResume( String taskName) {
            LogUtils.i(TAG, "onDownloadResume");
            unRegisterWifiVerfyReceiver(mContext);
            if ("ota_pacakge".equals(taskName)) {
                if (mOTADownloadInfo == null) {
                    return;
                }
                if (mOTADownloadInfo.getStatus() == 3
                        || mOTADownloadInfo.getStatus() == 4) {
                    return;
                }

                mOTADownloadInfo.setStatus(1);
                onDownloadInfoChanged(mOTADownloadInfo, mVgcDownloadInfo);
            } else if ("vgc_package".equals(taskName)) {
                if (mVgcDownloadInfo == null) {
                    return;
                }
                if (mVgcDownloadInfo.getStatus() == 3
                        || mVgcDownloadInfo.getStatus() == 4) {
                    return;
                }

                mVgcDownloadInfo.setStatus(1);
                onDownloadInfoChanged(mOTADownloadInfo, mVgcDownloadInfo);
            }
        }

        // Finds other tasks through the id map. An unmapped id, or a task at 3 or 4, is left
        // unchanged.
        private void onDownloadResume(long downloadID) {
            LogUtils.i(TAG, "onDownloadResume " + downloadID);
            DownloadInfo info = mDownloadTaskIdMap != null && mDownloadTaskIdMap.get(downloadID) != null ?
                    mDownloadInfoMap.get(mDownloadTaskIdMap.get(downloadID)) : null;
            if (info == null) {
                return;
            }

            if (info.getStatus() == 3
                    || info.getStatus() == 4) {
                return;
            }

            info.setStatus(1);
            onDownloadInfoChanged(info);
        }

        @Override
        public void onDownloadStatusChanged(com.vivo.ic.dm.DownloadInfo dinfo, int status) {

            if ((dinfo != null) && (mOTADownloadInfo != null && mOTADownloadInfo.getDownloadID() == dinfo.getId())) {
                LogUtils.i(TAG, "onDownloadStatusChanged " + dinfo.getStatus()
                        + ",  mOTALastStatus: " + mOTADownloadLastStatus);
                if (dinfo.getStatus() == 192) {
                    if (mOTADownloadInfo.getStatus() != 4
                            && mOTADownloadInfo.getStatus() != 3) {
                        mOTADownloadInfo.setStatus(1);
                        checkIfNeedRefreshDownloadHang("ota_pacakge");
                        onDownloadInfoChanged(mOTADownloadInfo, mVgcDownloadInfo);
                    }
                } else if (dinfo.getStatus() == 195) {
                    mOTADownloadInfo.setStatus(2);
                    mOTADownloadInfo.setPauseReason("network");
                    onDownloadInfoChanged(mOTADownloadInfo, mVgcDownloadInfo);
                }
            } else if ((dinfo != null) && (mVgcDownloadInfo != null && mVgcDownloadInfo.getDownloadID() == dinfo.getId())) {
                LogUtils.i(TAG, "vgc onDownloadStatusChanged " + dinfo.getStatus()
                        + ",  vgc last status: " + mVgcDownloadLastStatus);
                if (dinfo.getStatus() == 192) {
                    if (mVgcDownloadInfo.getStatus() != 4
                            && mVgcDownloadInfo.getStatus() != 3) {
                        mVgcDownloadInfo.setStatus(1);
                        checkIfNeedRefreshDownloadHang("vgc_package");
                        onDownloadInfoChanged(mOTADownloadInfo, mVgcDownloadInfo);
                    }
                } else if (dinfo.getStatus() == 195) {
                    mVgcDownloadInfo.setStatus(2);
                    mVgcDownloadInfo.setPauseReason("network");
                    onDownloadInfoChanged(mOTADownloadInfo, mVgcDownloadInfo);
                }
            }

            // When RemoteCommonUtils reports true, any downloading task is paused directly in the
            // library. Its status then arrives through later callbacks. Exceptions, including a
            // null dinfo, are logged and ignored.
            if (RemoteCommonUtils.isNet2GDownloadAllowed(mContext)) {
                try {
                    if (dinfo.isDownloading()) {
                        LogUtils.i(TAG, "Download is not allowed on 2g network");
                        mDownloadManagerImpl.pause(dinfo.getId());
                    }
                } catch (Exception e) {
                    LogUtils.i(TAG, "An exception occurred while the download was paused:" + e.toString());
                }
            }
        }
    };

    /**
     * Non-null exactly while the portal-login receiver is registered. It is only changed inside
     * the two synchronized methods.
     */
    private BroadcastReceiver mWifiVerfyReceiver = null;
    /**
     * Registers at most one receiver. On a logged-in state of 1 while on Wi-Fi, it resumes each
     * tracked package with network type 2 and its own visibility, then unregisters itself.
     */
    private synchronized void registerWifiVerfyReceiver(Context context) {
        if (mWifiVerfyReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter("android.net.vivo.wifi.captive_portal_logged_in");
        mWifiVerfyReceiver = new BroadcastReceiver() {
            private boolean receiveredLogedState = false;

            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtils.i(TAG, "mWifiVerfyReceiver onReceiver");
                if (intent == null) {
                    return;
                }
                int loggedState = intent.getIntExtra("captive_portal_logged_state", -1);
                LogUtils.d(TAG, "loggedState: " + loggedState);
                if (loggedState == 1 && !receiveredLogedState) {
                    boolean isWifi = CommonUtils.isNetworkWifi(context);
                    if (isWifi) {
                        try {
                            // network type 2: wifi
                            if (mOTADownloadInfo != null) {
                                resumeDownload("ota_pacakge", 2, mOTADownloadInfo.isVisible());
                            }
                            if (mVgcDownloadInfo != null) {
                                resumeDownload("vgc_package", 2, mVgcDownloadInfo.isVisible());
                            }
                        } catch (RemoteException e) {
                            LogUtils.e(TAG, "wifi verfy receiver exception " + e);
                        }

                        unRegisterWifiVerfyReceiver(mContext);
                    }
                }
            }
        };
        context.registerReceiver(mWifiVerfyReceiver, filter);
    }


    /**
     * Unregister errors are only logged. The field is cleared either way, so a later register can
     * create a new receiver.
     */
    private synchronized void unRegisterWifiVerfyReceiver(Context context) {
        if (mWifiVerfyReceiver != null) {
            try {
                context.unregisterReceiver(mWifiVerfyReceiver);
            } catch (Exception e) {
                LogUtils.e(TAG, "receiver unregister error!");
            }
            mWifiVerfyReceiver = null;
        }
    }


    /**
     * Parses saved JSON into a DownloadInfo. Empty or malformed data gives null, and no task is
     * cancelled.
     */
    private DownloadInfo parseDownloadInfoData(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        try {
            Gson gson = new Gson();
            DownloadInfo info = gson.fromJson(data, DownloadInfo.class);
            return info;
        } catch (Exception e) {
            LogUtils.e(TAG, "parseContent", e);
        }

        return null;
    }
}
