/*
 * Wraps a remote download service that it reaches through a binder taken from a Bundle returned by
 * CommonUtils.getRemoteBundle, and caches the status and progress of the OTA task ("ota_pacakge")
 * and the VGC task ("vgc_package"). One shared instance registers a change listener on a worker
 * thread, retrying up to five times, and registers again when the binder dies or a remote call
 * throws RemoteException. Status queries fetch a Bundle from the service and refresh the cached
 * fields; listener callbacks and emitData both pass through onDownloadProcessChanged, which clamps
 * progress and posts a DownloadEvent on RxBus only when something changed. downloadUpdatePackages
 * resolves a redirect URL for each package, then downloadImpl clears the task folders and submits
 * DownloadInfo records. Across the helpers a status of 0 is pending, 1 running, 2 paused, 3
 * succeeded, 4 error and -1 no task or unknown.
 */
package com.evmerel.updater.service;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evmerel.updater.R;
import com.evmerel.updater.bean.BaseUpdateInfo;
import com.evmerel.updater.bean.PackageDownloadBean;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.g.b;
import com.evmerel.updater.remote.download.DownloadInfo;
import com.evmerel.updater.remote.download.aidl.IDownload;
import com.evmerel.updater.remote.download.aidl.IDownloadListener;
import com.evmerel.updater.rx.RxBus;
import com.evmerel.updater.rx.event.DownloadEvent;
import com.evmerel.updater.strategy.StrategyFactory;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.IOUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updater.utils.UToolsUtils;
import com.evmerel.updaterdsassistant.b.a;

import java.io.File;
import java.util.ArrayList;

public class DownloadInfoManager {
    private static final String TAG = "Updater/DownloadInfoManager";
    /**
     * Cached per-package status and progress, -1 until the first query or callback; written by
     * initDownloadStatus, listener callbacks, status queries and the refresh helpers, and read
     * without a remote call by getFotaDownloadStatus and isDownloadSucceed().
     */
    private int mOTADownloadStatus = -1;
    private int mOTADownloadProgress = -1;
    private int mVgcDownloadStatus = -1;
    private int mVgcDownloadProgress = -1;
    private Context mContext;
    /**
     * Proxy to the remote download service; null until registerDataListenerImpl succeeds, so
     * remote calls first check isBinderAlive.
     */
    private IDownload mUpdateDownloadManager;
    /**
     * Guarded by the synchronized getInstance.
     */
    private static DownloadInfoManager sInstance = null;
    /**
     * Last clamped overall progress (0..100) that was posted; starting at -1 means the first
     * callback is posted even when it reports 0.
     */
    private int mUpdateDownloadProgress = -1;
    /**
     * Kept so that a later registration can unregister the old listener before adding a new one.
     */
    private IDownloadListener mDownloadListener;

    /**
     * Seeds the cache from the service's OTA bundle once registration succeeds; a null bundle
     * leaves the previous values. getOTADownloadStatusExtend has already refreshed both statuses
     * through refreshDownloadStatus, so the assignments here set the same values again and add
     * both progress values.
     */
    private void initDownloadStatus() {
        Bundle otaDownloadStatusExtend = getOTADownloadStatusExtend();
        if (otaDownloadStatusExtend != null) {
            int ota_status = otaDownloadStatusExtend.getInt("fotaStatus", -1);
            int vgc_status = otaDownloadStatusExtend.getInt("vgcStatus", -1);
            this.mOTADownloadStatus = ota_status;
            this.mVgcDownloadStatus = vgc_status;
            this.mOTADownloadProgress = otaDownloadStatusExtend.getInt("fotaProgress", -1);
            this.mVgcDownloadProgress = otaDownloadStatusExtend.getInt("vgcProgress", -1);
        }
    }

    /**
     * Registration runs asynchronously, so mUpdateDownloadManager is still null right after
     * construction and early callers see isBinderAlive return false.
     */
    private DownloadInfoManager(Context context) {
        this.mContext = context;
        // Register the OTA package task by default
        registerDataListener("ota_pacakge");
    }

    public synchronized static DownloadInfoManager getInstance(final Context context) {
        if (sInstance == null) {
            // The application context is stored, so the long-lived singleton does not keep a
            // shorter-lived context such as an Activity.
            sInstance = new DownloadInfoManager(context.getApplicationContext());
        } else {
            // Every call made while the proxy is still null queues another registration task on
            // the worker thread.
            if (sInstance.getmUpdateDownloadManager() == null) {
                LogUtils.d(TAG, "sInstance is not null, but mUpdateDownloadManager is null. re-register!");
                sInstance.registerDataListener("ota_pacakge");
            }
        }
        return sInstance;
    }

    public IDownload getmUpdateDownloadManager() {
        return mUpdateDownloadManager;
    }

    public String getDownloadDir(String target) {
        return CommonUtils.getUpdatePackageDirectory(this.mContext, target);
    }

    /**
     * Joins directory and file name with "/"; for example a directory "/d/OTA" and "u.zip" give
     * "/d/OTA/u.zip". downloadImpl builds the same path for each task, so deletion and existence
     * checks find the downloaded file.
     */
    public String getDownloadFullPath(String packageTarget, String fileName) {
        return getDownloadDir(packageTarget) + "/" + fileName;
    }

    /**
     * Clamps the overall progress to 0..100, so 130 becomes 100 and -5 becomes 0. The per-package
     * progress fields are stored before the duplicate check, so they stay current even when no
     * event is posted. An event is posted when the clamped progress or either status differs from
     * the cache, or always when isStart is true; progress 45 is posted as 0.45f.
     */
    private void onDownloadProcessChanged(boolean isStart, int fotaStatus, int vgcStatus, int fotaProgress,
                                          int vgcProgress, int updateProgress, int resumeNet) {
        int progress;
        if (updateProgress < 0) {
            progress = 0;
        } else if (updateProgress > 100) {
            progress = 100;
        } else {
            progress = updateProgress;
        }

        this.mOTADownloadProgress = fotaProgress;
        this.mVgcDownloadProgress = vgcProgress;

        // Identical progress and statuses from a listener callback are dropped, so subscribers see
        // each change only once.
        if (this.mUpdateDownloadProgress == progress
                && fotaStatus == this.mOTADownloadStatus
                && vgcStatus == this.mVgcDownloadStatus
                && !isStart) {
            return;
        }

        this.mUpdateDownloadProgress = progress;
        refreshFotaStatus(fotaStatus);
        refreshVgcStatus(vgcStatus);
        RxBus.getInstance().post(new DownloadEvent(2, fotaStatus, vgcStatus,
                ((float) progress) * 1.0f / 100.0f, resumeNet));
    }

    /**
     * Returns false when the service Bundle is null, carries no "download" binder, or any step
     * throws; on success the proxy is stored, the old listener is replaced and a death recipient
     * is linked. Callbacks from the new listener arrive on a binder thread, not the caller's
     * thread.
     */
    private boolean registerDataListenerImpl(final String target) {
        Bundle bundle = CommonUtils.getRemoteBundle(this.mContext, "getDownloadBinder");
        if (bundle == null) {
            return false;
        }
        if (bundle.getBinder("download") != null) {
            try {
                this.mUpdateDownloadManager = IDownload.Stub.asInterface(bundle.getBinder("download"));
                LogUtils.d(TAG, "mUpdateDownloadManager: " + this.mUpdateDownloadManager);

                // Replace any previously registered listener
                if (mDownloadListener != null) {
                    this.mUpdateDownloadManager.unregisterListener(target, mDownloadListener);
                    mDownloadListener = null;
                }
                // Callbacks pass isStart as false, so repeated identical reports are filtered by
                // onDownloadProcessChanged.
                mDownloadListener = new IDownloadListener.Stub() {

                    @Override
                    public void onChange(int fotaStatus, int vgcStatus, int fotaProgress, int vgcProgress,
                                         int updateProgress, int netStatus) throws RemoteException {
                        onDownloadProcessChanged(false, fotaStatus, vgcStatus, fotaProgress, vgcProgress,
                                updateProgress, netStatus);
                    }
                };

                this.mUpdateDownloadManager.registerListener(target, mDownloadListener);

                IBinder asBinder = this.mUpdateDownloadManager.asBinder();
                // When the service process dies the whole registration is repeated for the same
                // target, which fetches a fresh binder and a new listener.
                asBinder.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        LogUtils.w(TAG, "remote service is dead");
                        registerDataListener(target);
                    }
                }, 0);
            } catch (Exception e) {
                LogUtils.e(TAG, "registerDataListenerImpl failed", e);
                return false;
            }
            LogUtils.i(TAG, "registerDataListenerImpl succeed");
            return true;
        }
        return false;
    }

    /**
     * Returns at once; a worker thread makes up to five back-to-back attempts with no delay
     * between them. The first success seeds the cache through initDownloadStatus; after five
     * failures it only logs, and the proxy stays in whatever state the last attempt left it.
     */
    public void registerDataListener(final String target) {
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                int attemptTimes = 0;

                while (attemptTimes < 5) {
                    attemptTimes++;
                    if (registerDataListenerImpl(target)) {
                        initDownloadStatus();
                        return;
                    } else {
                        LogUtils.w(TAG, "Try register data listener (times: " + attemptTimes + " )");
                    }
                }
                LogUtils.e(TAG, "Register data listener failed!");
            }
        });

    }

    /**
     * Replays the service's current state through onDownloadProcessChanged with isStart set, so an
     * event is posted even when nothing changed. The overall progress comes from "progress" with
     * default 0, while statuses, per-package progress and "resumeNet" default to -1.
     */
    public void emitData(String target) {
        Bundle bundle = getDownloadStatusExtend(target);
        if (bundle == null) {
            LogUtils.e(TAG, "emitData,bundle is null");
            return;
        }
        onDownloadProcessChanged(true, bundle.getInt("fotaStatus", -1),
                bundle.getInt("vgcStatus", -1), bundle.getInt("fotaProgress", -1),
                bundle.getInt("vgcProgress", -1), bundle.getInt("progress", 0),
                bundle.getInt("resumeNet", -1));
    }

    /**
     * Stops the new-version dialog, then on a posted Runnable resolves a redirect URL for each
     * package and hands the whole list to downloadImpl. If any package fails to resolve, the
     * strategy receives onDownloadFailed with 302 and 1 and the Runnable returns, so no package of
     * the batch is submitted, including ones already resolved.
     */
    public void downloadUpdatePackages(@NonNull final ArrayList<PackageDownloadBean> downloadBeanArrayList) {
        CommonUtils.stopPopNewVersionDialog(mContext);
        b.a().post(new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < downloadBeanArrayList.size(); i++) {
                    PackageDownloadBean downloadBean = downloadBeanArrayList.get(i);
                    // Null beans and beans without update info are skipped here; they stay in the
                    // list and downloadImpl skips them too.
                    BaseUpdateInfo baseUpdateInfo = downloadBean == null ? null : downloadBean.getBaseUpdateInfo();
                    if (baseUpdateInfo == null) {
                        continue;
                    }
                    final boolean isStartDownloadAuto = !downloadBean.isManu();
                    String redirResponse = null;
                    long currentTimeStamp = System.currentTimeMillis();
                    // The first-checked timestamp defaults to now, so a package never recorded
                    // gets an interval of 0; a stored 1000 with a current time of 61000 gives
                    // 60000 ms.
                    long timeStampOfFirstChecked = baseUpdateInfo.isActivePackage() ?
                            PrefsUtils.getLong(mContext, "time_stamp_of_active_first_checked", currentTimeStamp)
                            : PrefsUtils.getLong(mContext, "time_stamp_of_passive_first_checked", currentTimeStamp);
                    long downloadInterval = currentTimeStamp - timeStampOfFirstChecked;

                    // The POST target is derived from the download URL by getUrlFromGet, and the
                    // request body is built from the same URL plus version, auto/manual, type,
                    // active, interval and trial flags.
                    String url = HttpUtils.getUrlFromGet(baseUpdateInfo.getDownloadURL());
                    String request = HttpUtils.getDlRequestParams(mContext,
                            baseUpdateInfo.getDownloadURL(),
                            baseUpdateInfo.getVersion(),
                            isStartDownloadAuto,
                            downloadBean.getDownloadType(),
                            baseUpdateInfo.isActivePackage(),
                            downloadInterval,
                            baseUpdateInfo.isTrialVersion());
                    LogUtils.encryptStringLog(mContext, TAG, "dl : ", url + ", " + request);
                    // With an empty URL no request is sent and redirResponse stays null, which the
                    // next check treats as a failure.
                    if (!TextUtils.isEmpty(url)) {
                        redirResponse = HttpUtils.getResponse(mContext, url, request, "POST");
                    }
                    LogUtils.i(TAG, "dlRedirResponse=" + redirResponse);

                    String redir = HttpUtils.getDlRedir(mContext, redirResponse);
                    // Fails when the URL is empty, when the response is "no_connected", or when no
                    // redirect can be parsed from the response.
                    if (TextUtils.isEmpty(url) || "no_connected".equals(redirResponse)
                            || TextUtils.isEmpty(redir)) {
                        // 获取下载地址错误 失败回调
                        StrategyFactory.getInstance(mContext).onDownloadFailed(null, null, redir,
                                302, 1,
                                "redir error");
                        return;
                    }
                    // Only UpdateInfo instances store their redirect details, length and checked
                    // value as the current download in preferences.
                    if (baseUpdateInfo instanceof UpdateInfo) {

                        // The value a.d returns for the redirect is saved under
                        // "current_download_ip" next to the encoded full URL.
                        String ip = a.d(redir);
                        String fullUrl = HttpUtils.getEncoderString(redir);
                        // set current download info
                        PrefsUtils.putString(mContext, "current_download_ip", ip);
                        PrefsUtils.putString(mContext, "current_download_real_url", fullUrl);
                        PrefsUtils.putString(mContext, "current_download_file_length",
                                String.valueOf(baseUpdateInfo.getFileLength()));
                        PrefsUtils.putString(mContext, "current_download_md5", baseUpdateInfo.getCheckedValue());
                    }

                    // The resolved redirect replaces the bean's download URL, and downloadImpl
                    // reads it from there.
                    downloadBean.setDownloadUrl(redir);
                    downloadBeanArrayList.set(i, downloadBean);
                }
                downloadImpl(downloadBeanArrayList);
            }
        });

    }

    /**
     * For each usable bean the task folder is wiped first, so any earlier partial file for that
     * task is lost, then a DownloadInfo is built. One record goes to download, two go together to
     * downloads, more go one at a time to download; with no records nothing is submitted, yet
     * onDownloadStart still fires while the binder is alive. A DeadObjectException re-registers
     * the OTA listener; other exceptions are only logged.
     */
    private void downloadImpl(@NonNull ArrayList<PackageDownloadBean> downloadBeanArrayList) {
        ArrayList<DownloadInfo> downloadInfos = new ArrayList<>();
        for (PackageDownloadBean downloadBean : downloadBeanArrayList) {
            BaseUpdateInfo baseUpdateInfo = downloadBean == null ? null : downloadBean.getBaseUpdateInfo();
            if (baseUpdateInfo == null) {
                continue;
            }
            clearDownloadFolders(downloadBean.getTask());

            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.setTaskName(downloadBean.getTask());
            downloadInfo.setDownloadingVersion(baseUpdateInfo.getVersion());
            // A manual download is visible and an automatic one is not.
            downloadInfo.setVisible(downloadBean.isManu());
            downloadInfo.setFileName(baseUpdateInfo.getFileName());
            // Same path as getDownloadFullPath(task, fileName).
            downloadInfo.setFullFilePath(CommonUtils.getUpdatePackageDirectory(mContext,
                    downloadBean.getTask()) + "/" + baseUpdateInfo.getFileName());
            downloadInfo.setTitle(mContext.getResources().getString(R.string.app_name));
            // The redirect stored by downloadUpdatePackages passes through
            // UToolsUtils.getDownloadUrl before it reaches the service.
            downloadInfo.setDownloadUrl(UToolsUtils.getDownloadUrl(downloadBean.getDownloadUrl()));
            downloadInfo.setAllowDownloadInMobile(downloadBean.isAllowADlInMobile());
            downloadInfo.setTotalBytes(baseUpdateInfo.getFileLength());
            downloadInfo.setDownloadNetWorkType(downloadBean.getDownloadNetType());
            downloadInfos.add(downloadInfo);
        }

        try {
            if (isBinderAlive()) {
                if (downloadInfos.size() == 1) {
                    this.mUpdateDownloadManager.download(downloadInfos.get(0));
                } else if (downloadInfos.size() == 2) {
                    this.mUpdateDownloadManager.downloads(downloadInfos.get(0), downloadInfos.get(1));
                } else if (downloadInfos.size() > 2) {
                    for (int i = 0; i < downloadInfos.size(); i++) {
                        this.mUpdateDownloadManager.download(downloadInfos.get(i));
                    }
                }
                StrategyFactory.getInstance(mContext).onDownloadStart(downloadBeanArrayList);
            } else {
                LogUtils.e(TAG, "downloadImpl: mUpdateDownloadManager is null!");
            }
        } catch (DeadObjectException e) {
            registerDataListener("ota_pacakge");
        } catch (Exception e) {
            LogUtils.e(TAG, e.toString());
        }
    }

    /**
     * Reads the task's visible flag from the service and the manual flag and download type from
     * preferences ("download_type" defaulting to AUTO_DOWNLOAD), then delegates to the
     * five-argument form. A null DownloadInfo resumes nothing; any exception is only logged.
     */
    public void resumeDownload(String target, boolean isManual) {
        try {
            DownloadInfo downloadInfo = this.mUpdateDownloadManager.getDownloadInfo(target);
            if (downloadInfo != null) {
                boolean visible = downloadInfo.isVisible();
                boolean isDownloadManual = PrefsUtils.getBoolean(mContext, "is_download_in_manual_way", false);
                String downloadType = PrefsUtils.getString(mContext, "download_type",
                        ConstantsUtils.DownloadType.AUTO_DOWNLOAD.toString());
                resumeDownload(target, isManual, visible, isDownloadManual, downloadType);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "get ota download info excepiton ");
        }
    }

    /**
     * Resumes only when the service reports a status other than -1, that is, when a task exists;
     * the mode passed is 0 for manual and 2 otherwise, and the strategy is told through
     * onDownloadResume. A RemoteException schedules re-registration for the target.
     */
    public synchronized void resumeDownload(String target, boolean isManual, boolean visible, boolean isDownloadManual, String downType) {
        LogUtils.i(TAG, "Resume the downloading task!");
        if (isBinderAlive()) {
            try {
                int downloadStatus = this.mUpdateDownloadManager.getDownloadStatus(target);
                if (downloadStatus != -1) {
                    this.mUpdateDownloadManager.resumeDownload(target,
                            isManual ? 0 : 2, visible);
                    StrategyFactory.getInstance(mContext).onDownloadResume(target, isDownloadManual, downType);
                }
            } catch (RemoteException e) {
                LogUtils.e(TAG, "resume Download ", e);
                registerDataListener(target);
            }
        } else {
            LogUtils.e(TAG, "resume Download,but mUpdateDownloadManager is null!");
        }
    }

    /**
     * A RemoteException schedules re-registration with an empty target.
     */
    public synchronized void pauseAllUpdateDownloads() {
        if (isBinderAlive()) {
            try {
                this.mUpdateDownloadManager.pauseAllDownloads();
            } catch (RemoteException e) {
                LogUtils.e(TAG, "pauseDownload", e);
                registerDataListener("");
            }
        } else {
            LogUtils.e(TAG, "pauseDownload,but mUpdateDownloadManager is null");
        }
    }

    /**
     * Pauses only a pending (0) or running (1) task, unless needThrottle forces it, in which case
     * the strategy also gets onDownloadHang. With a dead binder queryDownloadStatus returns -1, so
     * only the throttled path goes on, and it then just logs.
     */
    public synchronized void pauseUpdateDownload(String target, boolean needThrottle) {
        int downloadStatus = queryDownloadStatus(target);
        if (downloadStatus == 1 || downloadStatus == 0 || needThrottle) {
            if (isBinderAlive()) {
                try {
                    this.mUpdateDownloadManager.pauseDownload(target, needThrottle);
                    if (needThrottle) {
                        StrategyFactory.getInstance(mContext).onDownloadHang(target);
                    }
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "pauseDownload", e);
                    registerDataListener(target);
                }
            } else {
                LogUtils.e(TAG, "pauseDownload,but mUpdateDownloadManager is null");
            }
        }
    }

    /**
     * Unlike initDownloadStatus, this writes -1 into the cache when the service cannot be reached.
     */
    public synchronized int queryOTADownloadStatus() {
        Bundle otaDownloadStatusExtend = getOTADownloadStatusExtend();
        int status_code = otaDownloadStatusExtend != null ? otaDownloadStatusExtend.getInt("fotaStatus", -1) : -1;
        this.mOTADownloadStatus = status_code;
        LogUtils.i(TAG, "fota download status query result is " + status_code);
        return status_code;
    }

    /**
     * Reads "vgcStatus" from the VGC task's bundle and caches it, -1 when the bundle is
     * unavailable.
     */
    public synchronized int queryVgcDownloadStatus() {
        Bundle downloadStatusExtend = getDownloadStatusExtend("vgc_package");
        int status_code = downloadStatusExtend != null ? downloadStatusExtend.getInt("vgcStatus", -1) : -1;
        this.mVgcDownloadStatus = status_code;
        LogUtils.i(TAG, "vgc download status query result is " + status_code);
        return status_code;
    }

    /**
     * Besides returning the OTA bundle, refreshes both cached statuses from it. Returns null when
     * the binder is dead, or on RemoteException after scheduling re-registration.
     */
    public Bundle getOTADownloadStatusExtend() {
        if (isBinderAlive()) {
            try {
                Bundle downloadStatusExtend = this.mUpdateDownloadManager.getDownloadStatusExtend("ota_pacakge");
                refreshDownloadStatus("ota_pacakge", downloadStatusExtend);
                return downloadStatusExtend;
            } catch (RemoteException e) {
                LogUtils.e(TAG, "get Download Status Extend", e);
                registerDataListener("ota_pacakge");
                return null;

            }
        } else {
            LogUtils.e(TAG, "get Download Status Extend,but mUpdateDownloadManager is null");
            return null;
        }
    }

    /**
     * Returns null when the binder is dead or a RemoteException occurs, so callers must check for
     * null.
     */
    public DownloadInfo getOTADownloadInfo() {
        if (isBinderAlive()) {
            try {
                return this.mUpdateDownloadManager.getDownloadInfo("ota_pacakge");
            } catch (RemoteException e) {
                LogUtils.e(TAG, "get Download Status Extend", e);
                registerDataListener("ota_pacakge");
                return null;

            }
        } else {
            LogUtils.e(TAG, "get DownloadInfo,but mUpdateDownloadManager is null");
            return null;
        }
    }

    public DownloadInfo getVGCDownloadInfo() {
        if (isBinderAlive()) {
            try {
                return this.mUpdateDownloadManager.getDownloadInfo("vgc_package");
            } catch (RemoteException e) {
                LogUtils.e(TAG, "get Download Status Extend", e);
                registerDataListener("vgc_package");
                return null;

            }
        } else {
            LogUtils.e(TAG, "get DownloadInfo,but mUpdateDownloadManager is null");
            return null;
        }
    }

    /**
     * Same as the fixed-task getters, but the re-registration on RemoteException uses the given
     * task name.
     */
    public DownloadInfo getDownloadInfo (String taskName) {
        if (isBinderAlive()) {
            try {
                return this.mUpdateDownloadManager.getDownloadInfo(taskName);
            } catch (RemoteException e) {
                LogUtils.e(TAG, "get Download Status Extend", e);
                registerDataListener(taskName);
                return null;
            }
        } else {
            LogUtils.e(TAG, "get DownloadInfo,but mUpdateDownloadManager is null");
            return null;
        }
    }


    /**
     * Reads "download_failed_reason" from the OTA bundle; -1 means no bundle or no reason stored.
     */
    public int getDownloadFailedReason() {
        Bundle bundle = getOTADownloadStatusExtend();
        if (bundle != null) {
            return bundle.getInt("download_failed_reason", -1);
        }
        return -1;
    }

    /**
     * "vgc_package" reads the VGC key; any other target, including unknown ones, reads the FOTA
     * key.
     */
    public int getDownloadFailedReason(String target) {
        Bundle bundle = getDownloadStatusExtend(target);
        if (bundle != null) {
            if ("vgc_package".equals(target)) {
                return bundle.getInt("vgc_dlf_reason", -1);
            }
            return bundle.getInt("fota_dlf_reason", -1);
        }
        return -1;
    }

    /**
     * "unknown" is returned both when the bundle is unavailable and when the key is absent.
     */
    public String getDownloadErrorMsg(String target) {
        Bundle bundle = getDownloadStatusExtend(target);
        if (bundle != null) {
            if ("vgc_package".equals(target)) {
                return bundle.getString("vgc_dle_msg", "unknown");
            }
            return bundle.getString("fota_dle_msg", "unknown");
        }
        return "unknown";
    }

    /**
     * Picks the VGC or FOTA real-URL key like the other per-target getters, defaulting to
     * "unknown".
     */
    public String getRealDownloadUrl(String target) {
        Bundle bundle = getDownloadStatusExtend(target);
        if (bundle != null) {
            if ("vgc_package".equals(target)) {
                return bundle.getString("vgc_real_url", "unknown");
            }
            return bundle.getString("fota_real_url", "unknown");
        }
        return "unknown";
    }

    /**
     * A missing key reads as 0 and a negative value is raised to 0, with no upper clamp; -1 is
     * returned only when no bundle is available, so callers can tell that case from a real 0. The
     * cache is updated in both cases where a bundle exists.
     */
    public int getOTADownloadProgress() {
        int i;
        Bundle otaDownloadStatusExtend = getOTADownloadStatusExtend();
        if (otaDownloadStatusExtend != null) {
            int otaDownloadProgress = otaDownloadStatusExtend.getInt("fotaProgress", 0);
            this.mOTADownloadProgress = otaDownloadProgress;
            if (otaDownloadProgress < 0) {
                i = 0;
            } else {
                i = otaDownloadProgress;
            }
            this.mOTADownloadProgress = i;
            return i;
        }
        LogUtils.e(TAG, "emitData,bundle is null");
        return -1;
    }

    /**
     * Same as getOTADownloadProgress but for the VGC task and its "vgcProgress" key.
     */
    public int getVgcDownloadProgress() {
        int vgcDownloadProgress;
        Bundle downloadStatusExtend = getDownloadStatusExtend("vgc_package");
        if (downloadStatusExtend != null) {
            int vgcProgress = downloadStatusExtend.getInt("vgcProgress", 0);
            this.mVgcDownloadProgress = vgcProgress;
            if (vgcProgress < 0) {
                vgcDownloadProgress = 0;
            } else {
                vgcDownloadProgress = vgcProgress;
            }
            this.mVgcDownloadProgress = vgcDownloadProgress;
            return vgcDownloadProgress;
        }
        LogUtils.e(TAG, "emitData, bundle is null");
        return -1;
    }

    /**
     * The field is read once into a local, so a reassignment by another thread between the null
     * check and asBinder cannot cause a NullPointerException.
     */
    public boolean isBinderAlive() {
        IDownload downloadManager = this.mUpdateDownloadManager;
        return downloadManager != null && downloadManager.asBinder().isBinderAlive();
    }

    /**
     * Returns the cached value without a remote call, so it may lag behind the service.
     */
    public int getFotaDownloadStatus() {
        return this.mOTADownloadStatus;
    }

    public int getVgcDownloadStatus() {
        return this.mVgcDownloadStatus;
    }

    /**
     * Any status but -1 (no task) and 4 (error) counts as started; a paused task (2) is started.
     */
    public boolean isDownloadStarted(int i) {
        return (i == -1 || i == 4) ? false : true;
    }

    /**
     * This and the next two overloads query the service and refresh the cache before testing.
     */
    public boolean isDownloadStarted() {
        return isDownloadStarted(queryOTADownloadStatus());
    }

    public boolean isVgcDownloadStarted() {
        return isDownloadStarted(queryVgcDownloadStatus());
    }

    public boolean isDownloadStarted(String target) {
        return isDownloadStarted(queryDownloadStatus(target));
    }

    public boolean isDownloadPaused(int i) {
        return 2 == i;
    }

    /**
     * The two-argument forms below are true when either package matches.
     */
    public boolean isDownloadPaused(int fota, int vgc) {
        return isDownloadPaused(fota) || isDownloadPaused(vgc);
    }

    public boolean isOTADownloadPaused() {
        return isDownloadPaused(queryOTADownloadStatus());
    }

    public boolean isVgcDownloadPaused() {
        return isDownloadPaused(queryVgcDownloadStatus());
    }

    public boolean isDownloadPending(int i) {
        return 0 == i;
    }

    public boolean isDownloadPending(int fota, int vgc) {
        return isDownloadPending(fota) || isDownloadPending(vgc);
    }

    public boolean isOTADownloadPending() {
        return isDownloadPending(queryOTADownloadStatus());
    }

    /**
     * Returns false for every status, so the two-argument form below is false too.
     */
    public boolean isDownloadWaitingToRetry(int i) {
        return false;
    }

    public boolean isDownloadWaitingToRetry(int fota, int vgc) {
        return isDownloadWaitingToRetry(fota) || isDownloadWaitingToRetry(vgc);
    }

    public boolean isDownloadRunning(int i) {
        return 1 == i;
    }

    public boolean isDownloadRunning(int fota, int vgc) {
        return isDownloadRunning(fota) || isDownloadRunning(vgc);
    }

    public boolean isOTADownloadRunning() {
        return isDownloadRunning(queryOTADownloadStatus());
    }

    /**
     * 4 is the error status for either package.
     */
    public boolean isDownloadError(int fota, int vgc) {
        return fota == 4 || vgc == 4;
    }

    public boolean isDownloadSucceed(int i) {
        return 3 == i;
    }

    public boolean isFotaDownloadSucceed() {
        return isDownloadSucceed(queryOTADownloadStatus());
    }

    /**
     * Uses cached statuses, but the combined check can still make remote calls for hang flags.
     */
    public boolean isDownloadSucceed() {
        return isDownloadSucceed(this.mOTADownloadStatus, this.mVgcDownloadStatus);
    }

    /**
     * True when both packages succeeded, or when one succeeded and is not hung while the other has
     * no task (-1) or is hung; && binds tighter than ||. For example fota 3, vgc -1 with OTA not
     * hung gives true, while fota 3, vgc 1 with VGC not hung gives false. Each
     * isCurrentDownloadHang makes a remote call.
     */
    public boolean isDownloadSucceed(int fota, int vgc) {
        return fota == 3
                && vgc == 3
                || fota == 3
                && !isCurrentDownloadHang("ota_pacakge")
                && (vgc == -1 || isCurrentDownloadHang("vgc_package"))
                || vgc == 3
                && !isCurrentDownloadHang("vgc_package")
                && (fota == -1 || isCurrentDownloadHang("ota_pacakge"));
    }

    public boolean isDownloadSucceed(String target) {
        return 3 == queryDownloadStatus(target);
    }

    /**
     * The status key depends on the target; any other task uses "status". Returns -1 when the
     * service is unreachable; for the two known targets getDownloadStatusExtend also refreshes the
     * cache.
     */
    public synchronized int queryDownloadStatus(String target) {
        int status_code;
        Bundle downloadStatusExtend = getDownloadStatusExtend(target);
        if (downloadStatusExtend != null) {
            if ("vgc_package".equals(target)) {
                status_code = downloadStatusExtend.getInt("vgcStatus", -1);
            } else if ("ota_pacakge".equals(target)) {
                status_code = downloadStatusExtend.getInt("fotaStatus", -1);
            } else {
                status_code = downloadStatusExtend.getInt("status", -1);
            }
        } else {
            status_code = -1;
        }
        return status_code;
    }

    /**
     * Returns null when the binder is dead, or on RemoteException after scheduling re-registration
     * for the target.
     */
    public Bundle getDownloadStatusExtend(String target) {
        if (isBinderAlive()) {
            try {
                Bundle downloadStatusExtend = this.mUpdateDownloadManager.getDownloadStatusExtend(target);
                refreshDownloadStatus(target, downloadStatusExtend);
                return downloadStatusExtend;
            } catch (RemoteException e) {
                LogUtils.e(TAG, "get Download StatusExtend", e);
                registerDataListener(target);
                return null;

            }
        } else {
            LogUtils.e(TAG, "get Download StatusExtend,but mUpdateDownloadManager is null");
            return null;
        }
    }

    /**
     * Only the two known targets update the cache, and both statuses are read from one bundle, so
     * a query for either task refreshes both; a missing key writes -1.
     */
    private void refreshDownloadStatus(String target, Bundle downloadStatusExtend) {
        if (downloadStatusExtend != null && ("ota_pacakge".equals(
                target) || "vgc_package".equals(target))) {
            refreshFotaStatus(downloadStatusExtend.getInt("fotaStatus", -1));
            refreshVgcStatus(downloadStatusExtend.getInt("vgcStatus", -1));
            LogUtils.i(TAG, "fota download status query result is " + this.mOTADownloadStatus
                    + ",vgcstatus: " + this.mVgcDownloadStatus);
        }
    }

    /**
     * Reads the hang flag for the target's package; false when the bundle is unavailable.
     */
    public boolean isCurrentDownloadHang(String target) {
        Bundle downloadStatusExtend = getDownloadStatusExtend(target);
        if (downloadStatusExtend != null) {
            if ("vgc_package".equals(target)) {
                return downloadStatusExtend.getBoolean("isVgcHang", false);
            }
            return downloadStatusExtend.getBoolean("isFotaHang", false);
        }
        return false;
    }

    /**
     * Reads the hung byte count for the target's package; 0 when the bundle is unavailable.
     */
    public long getCurrentHangLength(String target) {
        Bundle downloadStatusExtend = getDownloadStatusExtend(target);
        if (downloadStatusExtend != null) {
            if ("vgc_package".equals(target)) {
                return downloadStatusExtend.getLong("vgcHangBytes", 0L);
            }
            return downloadStatusExtend.getLong("fotaHangBytes", 0L);
        }
        return 0L;
    }

    /**
     * True only when the OTA bundle's "pause_reason" equals "memory_leak"; a missing key reads as
     * "AUTO" and an unavailable bundle leaves the reason null, both giving false.
     */
    public boolean isInsufficientSpace() {
        Bundle bundle = getOTADownloadStatusExtend();
        String reason = null;
        if (bundle != null) {
            reason = bundle.getString("pause_reason", "AUTO");
        }
        return !TextUtils.isEmpty(reason) && "memory_leak".equals(reason);
    }

    /**
     * Same test, but reads the VGC or FOTA pause-reason key according to the target.
     */
    public boolean isInsufficientSpace(String target) {
        Bundle bundle = getDownloadStatusExtend(target);
        String reason = null;
        if (bundle != null) {
            if ("vgc_package".equals(target)) {
                reason = bundle.getString("vgc_pause_reason", "AUTO");
            } else {
                reason = bundle.getString("fota_pause_reason", "AUTO");
            }
        }
        return !TextUtils.isEmpty(reason) && "memory_leak".equals(reason);
    }

    /**
     * Needs a fresh download when the failed reason is 198 or 199 or the status is 4; this makes
     * two remote calls.
     */
    public boolean isNeedToReDownload(String target) {
        int downloadFailedReason = getDownloadFailedReason(target);
        int downloadStatus = queryDownloadStatus(target);
        if (downloadFailedReason == 198 || downloadFailedReason == 199 || downloadStatus == 4) {
            return true;
        }
        return false;
    }

    /**
     * Synchronized because both binder callbacks and caller threads write the cached statuses.
     */
    private synchronized void refreshFotaStatus(int i) {
        if (this.mOTADownloadStatus != i) {
            this.mOTADownloadStatus = i;
        }
    }

    private synchronized void refreshVgcStatus(int i) {
        if (this.mVgcDownloadStatus != i) {
            this.mVgcDownloadStatus = i;
        }
    }

    /**
     * A value other than -1 from a.a() decides directly, with only 1 meaning on. Otherwise the
     * "auto_downlaod" preference in "updaterSettings" is used, defaulting to 1, and is written to
     * settings through CommonUtils.putIntIntoSettings before the same test; a missing preference
     * therefore becomes 1, is written, and returns true.
     */
    public boolean isAutoDownloadSwitchOn(Context context) {
        boolean z = true;
        int checkUserSwitch = com.evmerel.a.b.a.a().a(context, -1);
        if (checkUserSwitch != -1) {
            if (checkUserSwitch != 1) {
                z = false;
            }
            return z;
        }
        int i = PrefsUtils.getInt(mContext, "auto_downlaod", -1, "updaterSettings");
        if (i == -1) {
            i = 1;
        }
        CommonUtils.putIntIntoSettings(context, "vivo_update_auto_download", i);
        if (i != 1) {
            z = false;
        }
        return z;
    }

    /**
     * Returns whichever stored VgcUpdateInfo has the version the service is downloading, checking
     * the false-flag copy first; it returns null when there is no download info, its version is
     * empty, or neither copy matches. It also refreshes the cached VGC status from the
     * DownloadInfo.
     */
    public VgcUpdateInfo getVgcDownloadUpdateInfo() {
        VgcUpdateInfo vgcUpdateInfo = PrefsUtils.getVgcUpdateInfo(this.mContext,true);
        VgcUpdateInfo wifiVgc = PrefsUtils.getVgcUpdateInfo(this.mContext,false);
        DownloadInfo vgcDownloadInfo = this.getDownloadInfo("vgc_package");
        if (vgcDownloadInfo != null && !TextUtils.isEmpty(vgcDownloadInfo.
                getDownloadingVersion())) {
            int downLoadStatus = vgcDownloadInfo.getStatus();
            this.refreshVgcStatus(downLoadStatus);
            if (wifiVgc != null && vgcDownloadInfo.getDownloadingVersion().
                    equals(wifiVgc.getVersion())) {
                vgcUpdateInfo = wifiVgc;
            } else if (vgcUpdateInfo == null || !vgcDownloadInfo.getDownloadingVersion().
                    equals(vgcUpdateInfo.getVersion())) {
                vgcUpdateInfo = null;
            }
        } else {
            vgcUpdateInfo = null;
        }
        return vgcUpdateInfo;
    }

    /**
     * Same matching as getVgcDownloadUpdateInfo, applied to the OTA task and the stored UpdateInfo
     * copies.
     */
    public UpdateInfo getDownloadUpdateInfo() {
        UpdateInfo updateInfo = PrefsUtils.getUpdateInfo(this.mContext,true);
        UpdateInfo wifiUpdateInfo = PrefsUtils.getUpdateInfo(this.mContext,false);
        DownloadInfo downloadInfo = this.getOTADownloadInfo();
        if (downloadInfo != null && !TextUtils.isEmpty(downloadInfo.getDownloadingVersion())) {
            int downLoadStatus = downloadInfo.getStatus();
            this.refreshFotaStatus(downLoadStatus);
            if (wifiUpdateInfo != null && downloadInfo.getDownloadingVersion().equals(wifiUpdateInfo.getVersion())) {
                updateInfo = wifiUpdateInfo;
            } else if (updateInfo == null || !downloadInfo.getDownloadingVersion().equals(updateInfo.getVersion())) {
                updateInfo = null;
            }
        } else {
            updateInfo = null;
        }
        return updateInfo;
    }

    /**
     * Cancels only the remote OTA task; files on disk are left, and deleteDownloadFile removes
     * them.
     */
    public void deleteFOTADownloadOnly() {
        LogUtils.i(TAG, "Delete download record");
        if (isBinderAlive()) {
            try {
                this.mUpdateDownloadManager.cancelDownload("ota_pacakge");
            } catch (RemoteException e) {
                LogUtils.e(TAG, "delete otaDownload Only", e);
                registerDataListener("ota_pacakge");
            }
        } else {
            LogUtils.e(TAG, "delete otaDownload Only,but mUpdateDownloadManager is null");
        }
    }

    public void deleteDownloadOnly(String target) {
        LogUtils.i(TAG, "Delete download record " + target);
        if (isBinderAlive()) {
            try {
                this.mUpdateDownloadManager.cancelDownload(target);
            } catch (RemoteException e) {
                LogUtils.e(TAG, "delete Download Only", e);
                registerDataListener(target);
            }
        } else {
            LogUtils.e(TAG, "delete Download Only,but mUpdateDownloadManager is null");
        }
    }

    /**
     * Each target is cancelled separately; a RemoteException on one schedules re-registration and
     * the loop goes on with the rest.
     */
    public void deleteDownloadsOnly(String... targets) {
        LogUtils.i(TAG, "Delete download record");
        if (isBinderAlive()) {
            for (String target : targets) {
                try {
                    this.mUpdateDownloadManager.cancelDownload(target);
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "delete otaDownload Only", e);
                    registerDataListener(target);
                }
            }
        } else {
            LogUtils.e(TAG, "delete downloads Only,but mUpdateDownloadManager is null");
        }

    }

    /**
     * The result of delete is not checked, and the path is logged even when no file existed.
     */
    public void deleteDownloadFile(String target, String fileName) {
        File file = new File(getDownloadFullPath(target, fileName));
        if ("vgc_package".equals(target)) {
            file = new File(getDownloadFullPath(target, fileName));
        }
        if (file.exists()) {
            file.delete();
        }
        LogUtils.i(TAG, "delete file: " + file.getAbsolutePath());
    }

    /**
     * Cancels the remote task before deleting the file on disk.
     */
    public void deleteDownload(String target, String fileName) {
        deleteDownloadOnly(target);
        deleteDownloadFile(target, fileName);
    }

    /**
     * Removes the task directory if present, then mkdirs, so an empty directory exists afterwards.
     * When CommonUtils.isFBE is true and the directory lies under a fixed updater data path, the
     * matching app-side folder is cleared too.
     */
    public void clearDownloadFolders(String target) {
        File file = new File(getDownloadDir(target));
        if (file.exists()) {
            IOUtils.deleteFile(getDownloadDir(target));
        }
        file.mkdirs();
        if (CommonUtils.isFBE() && getDownloadDir(target).startsWith("/data/vivo-updater/com.evmerel.updater")) {
            clearDownloadFoldersApp(target);
        }
    }

    /**
     * Uses "VGCPackage" for "vgc_package" and "OTAPackage" for any other target under
     * CommonUtils.getRootUpdatePackageDirectory(context, 2); the folder is deleted and not
     * recreated.
     */
    public void clearDownloadFoldersApp(String target) {
        String name = "VGCPackage";
        if (!"vgc_package".equals(target)) {
            name = "OTAPackage";
        }
        String directoryApp = CommonUtils.getRootUpdatePackageDirectory(this.mContext, 2) + "/" + name;
        File fileApp = new File(directoryApp);
        if (fileApp.exists()) {
            IOUtils.deleteFile(directoryApp);
        }
    }

    /**
     * Uses the cached statuses and checks the file only of each package that succeeded. With both
     * infos present and both succeeded, both files must exist; with only OTA succeeded, its file
     * counts if VGC has not started or is hung, and the same holds the other way round. For
     * example fota 3, vgc -1 and a present OTA file gives true.
     */
    public boolean isDownloadSucceedAndPackageExist(UpdateInfo updateInfo, VgcUpdateInfo vgcUpdateInfo) {
        boolean isFotaSuc = isDownloadSucceed(mOTADownloadStatus);
        boolean isVgcSuc = isDownloadSucceed(mVgcDownloadStatus);
        if ((updateInfo == null && vgcUpdateInfo == null) || (!isFotaSuc && !isVgcSuc)) {
            return false;
        }
        if (updateInfo != null && vgcUpdateInfo != null && isFotaSuc && isVgcSuc) {
            return IOUtils.isFileExist(getDownloadFullPath("ota_pacakge", updateInfo.getFileName()))
                    && IOUtils.isFileExist(getDownloadFullPath("vgc_package", vgcUpdateInfo.getFileName()));
        } else if (updateInfo != null && isFotaSuc && (
                !isDownloadStarted(mVgcDownloadStatus) || isCurrentDownloadHang("vgc_package"))) {
            return IOUtils.isFileExist(getDownloadFullPath("ota_pacakge", updateInfo.getFileName()));
        } else if (vgcUpdateInfo != null && isVgcSuc && (
                !isDownloadStarted(mOTADownloadStatus) || isCurrentDownloadHang("ota_pacakge"))) {
            return IOUtils.isFileExist(getDownloadFullPath("vgc_package", vgcUpdateInfo.getFileName()));
        } else {
            return false;
        }
    }
}
