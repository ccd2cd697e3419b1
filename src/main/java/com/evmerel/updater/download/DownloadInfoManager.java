/*
 * Acts as one shared client for a download service reached over a binder. It obtains the IDownload
 * interface from a remote bundle, registers a progress listener, and registers again whenever the
 * binder dies or a call finds it unavailable. Listener callbacks and status queries refresh cached
 * FOTA and VGC status and progress fields, and changes are posted on RxBus as DownloadEvent
 * objects with repeats filtered out. To start a download, prepareAndDownload or
 * resolveRedirectsAsync asks an HTTP endpoint for each package's redirected URL and then calls
 * startDownloadTasks, which builds DownloadInfo records for the service; enqueueDownloads and
 * resumeDownload restart tasks the service already holds. Results go to the StrategyFactory
 * strategy, and the task names "ota_pacakge" and "vgc_package" decide which bundle keys are read.
 */
package com.evmerel.updater.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evmerel.updater.R;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.remote.download.DownloadInfo;
import com.evmerel.updater.remote.download.aidl.IDownload;
import com.evmerel.updater.remote.download.aidl.IDownloadListener;
import com.evmerel.updater.rx.event.DownloadEvent;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.IOUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updater.utils.UToolsUtils;
import com.evmerel.updater.worker.HeavyWorker;
import com.evmerel.vgc.custom.VgcCustomManager;
import com.vivo.updaterbaseframe.bean.UpdateConfig;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadInfoManager {

  private static final String TAG = "Updater/DownloadInfoManager";
  /**
   * Lazily created singleton, guarded by the synchronized getInstance.
   */
  private static DownloadInfoManager sInstance;
  /**
   * Binder proxy to the download service; null until registerDataListener succeeds. It is replaced
   * on each new registration, so callers test isServiceAlive before every use.
   */
  private IDownload mDownloadManager;
  /**
   * The single listener object held at a time; an earlier one is unregistered before a replacement
   * is made.
   */
  private IDownloadListener mDownloadListener;
  private Context mContext;
  private int mFotaStatus = -1; // ota download status
  private int mFotaProgress = -1;// ota download progress
  /**
   * mLastFotaStatus, mLastVgcStatus and mLastProgress hold the values from the previous progress
   * callback, and updateDownloadProgress compares against them to drop unchanged events.
   */
  private int mLastFotaStatus = -1;
  private int mVgcStatus = -1; // vgc download status
  private int mVgcProgress = -1; // vgc download progress
  private int mLastVgcStatus = -1;
  private int mLastProgress = -1;
  
  private DownloadInfoManager(Context context) {
    mContext = context;
    // Registration runs on a worker thread, so the service may still be unbound when the
    // constructor returns.
    registerListenerWithRetry("ota_pacakge");
    // The ":remote" download service announces each task that finished or failed with this broadcast.
    mContext.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Both queries go over the binder and also overwrite the cached status fields, so the
        // completion check below sees fresh values.
        int fotaStatus = queryFotaStatus();
        int vgcStatus = queryVgcStatus();
        if (isDownloadComplete(fotaStatus, vgcStatus)) {
          // The strategy hears of success only when isDownloadComplete accepts the pair, e.g. fota
          // 3 with vgc -1 and no OTA hang; a broadcast for a single failed task triggers nothing
          // here.
          StrategyFactory.getInstance(mContext).onDownloadSucceed(getAvailableUpdate(), getAvailableVgcUpdate(), fotaStatus, vgcStatus);
        }
      }
    }, new IntentFilter("com.vivo.updater.download.status.change"), Context.RECEIVER_NOT_EXPORTED);
  }

  /**
   * Pulls the OTA status bundle once after a successful registration, so cached status and both
   * progress values match the service's state before any callback arrives.
   */
  private void refreshStatusFromBundle(){
    Bundle bundle = getOtaStatusBundle();
    if(bundle != null){
      mFotaStatus = bundle.getInt("fotaStatus", -1);
      mVgcStatus = bundle.getInt("vgcStatus", -1);
      mFotaProgress = bundle.getInt("fotaProgress", -1);
      mVgcProgress = bundle.getInt("vgcProgress", -1);
    }
  }

  /**
   * Synchronized so that concurrent first calls create a single instance. An existing instance
   * whose service was never obtained gets another registration attempt instead of a new object.
   */
  public synchronized static DownloadInfoManager getInstance(Context context) {
    if (sInstance == null) {
      // Keeps the application context, so the singleton never holds an Activity or other
      // short-lived context.
      sInstance = new DownloadInfoManager(context.getApplicationContext());
    } else if (sInstance.getDownloadManager() == null) {
      LogUtils.d(TAG, "sInstance is not null, but mUpdateDownloadManager is null. re-register!");
      sInstance.registerListenerWithRetry("ota_pacakge");
    }
    return sInstance;
  }

  public IDownload getDownloadManager() {
    return mDownloadManager;
  }

  /**
   * 获取指定下载任务的文件存放目录。
   *
   * @param taskName 下载任务名
   * @return 文件目录
   */
  public String getPackageDirectory(String taskName) {
    return CommonUtils.getUpdatePackageDirectory(mContext, taskName);
  }

  /**
   * 获取指定下载任务下某个安装包的存放路径。
   *
   * @param taskName 下载任务名
   * @param packageName 安装包的文件名
   * @return 文件的绝对路径
   */
  public String getDownloadFilePath(String taskName, String packageName) {
    return getPackageDirectory(taskName) + "/" + packageName;
  }

  /**
   * 更新下载进度。该方法封装了对进度的的更新处理与数据传递。
   * 该方法最终会通过RxBus将{@link DownloadEvent}传递给监听方。
   * 该方法将根据状态值和传入的强制更新标志，对重复发送的数据进行过滤。
   *
   * @param forceRefresh 是否强制更新。true，即不管当前进度数据如何，都会通知到监听方。
   * 否则，仅当与上次传递的数据不同时，才会往下走。
   * @param fotaStatus 全量包的当前状态值
   * @param vgcStatus VGC包的当前状态值
   * @param fotaProgress 全量包的当前下载进度值
   * @param vgcProgress VGC包的当前下载进度值
   * @param progress 本次汇总的下载进度值
   * @param resumeNet 网络类型代码
   */
  private void updateDownloadProgress(boolean forceRefresh, int fotaStatus, int vgcStatus,
        int fotaProgress, int vgcProgress, int progress, int resumeNet) {
    // 将进度限制在0到100之间
    if(progress < 0){
      progress = 0;
    }else if(progress > 100){
      progress = 100;
    }
    // Per-package progress is cached on every call, even when no event is posted.
    mFotaProgress = fotaProgress;
    mVgcProgress = vgcProgress;
    // An event goes out when the combined progress or either status differs from the last call, or
    // when the caller forces it. Example: two callbacks with progress 50 and unchanged statuses
    // post only once.
    if (mLastProgress != progress || fotaStatus != mLastFotaStatus || vgcStatus != mLastVgcStatus || forceRefresh) {
      LogUtils.d(TAG,
          "onDownloadProcessChanged: last = " + mLastProgress + " " + mLastFotaStatus
                  + " " + mLastVgcStatus + " now = " + progress
                  + " " + fotaStatus +" " + vgcStatus+ " forceRefresh = " + forceRefresh);
      mLastProgress = progress;
      setFotaStatus(fotaStatus);
      setVgcStatus(vgcStatus);
      // The event carries progress as a 0..1 fraction, e.g. 45 becomes 0.45f.
      RxBus.getInstance().post(
          new DownloadEvent(DownloadEvent.REFRESH_PROGRESS, fotaStatus,
                          vgcStatus, progress * 1.0f / 100, resumeNet));
    }
    // The last-status fields are updated on every call, but mLastProgress changes only when an
    // event is posted.
    mLastFotaStatus = fotaStatus;
    mLastVgcStatus = vgcStatus;
  }

  /**
   * 注册一个下载状态的回调。该回调将注册到外部进程，用以获取下载通知。
   * 注册过程中的异常会被捕获，防止Binder服务死亡导致的异常抛出。
   *
   * @param taskName 下载任务名
   * @return 返回true表示注册过程无误，返回false则相反。
   */
  private boolean registerDataListener(String taskName) {
    // 服务已存活时直接返回。
    if(isServiceAlive()) return true;

    Bundle bundle = CommonUtils.getRemoteBundle(mContext, "getDownloadBinder");
    // Registration fails without throwing when the remote bundle or its "download" binder is
    // missing; the caller may then retry.
    if ((bundle != null) && (bundle.getBinder("download") != null)) {
      try {
        mDownloadManager = IDownload.Stub.asInterface(bundle.getBinder("download"));
        LogUtils.d(TAG, "mUpdateDownloadManager: " + mDownloadManager);
        if (mDownloadListener != null) {
          // The old listener is removed from the newly obtained service before it is replaced.
          mDownloadManager.unregisterListener(taskName, mDownloadListener);
          mDownloadListener = null;
        }
        mDownloadListener = new IDownloadListener.Stub() {

          @Override
          public void onChange(int fotaStatus, int vgcStatus, int fotaProgress, int vgcProgress, int progress,
              int resumeNet) throws RemoteException {
            // Binder callbacks are never forced, so duplicate progress reports are filtered.
            updateDownloadProgress(false, fotaStatus, vgcStatus, fotaProgress, vgcProgress, progress, resumeNet);
          }
        };
        mDownloadManager.registerListener(taskName, mDownloadListener);
        // A death recipient starts a fresh retry cycle when the service process dies. Each
        // successful registration attaches one more recipient to the new binder.
        mDownloadManager.asBinder().linkToDeath(new IBinder.DeathRecipient() {
          @Override
          public void binderDied() {
            LogUtils.w(TAG, "remote service is dead");
            registerListenerWithRetry(taskName);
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
   * 注册数据回调，在工作线程中操作，最多尝试5次。
   *
   * @param taskName 下载任务名
   */
  public void registerListenerWithRetry(String taskName) {
    SimpleScheduler.runOnWorkerThread(new Runnable() {
      @Override
      public void run() {
        // Up to five attempts, one after another with no wait between them. The log shows counts 1
        // to 5 because the counter is incremented in the loop test.
        int registerTimes = 0;
        while (registerTimes++ < 5) {
          if (registerDataListener(taskName)) {
            // Status and progress are refreshed only after a successful registration; after five
            // failures the cached fields keep their old values.
            refreshStatusFromBundle();
            return;
          }
          LogUtils.w(TAG, "Try register data listener (times: " + registerTimes + " )");
        }
        LogUtils.e(TAG, "Register data listener failed!");
      }
    });
  }

  /**
   * Query the download status and emit an event.
   * 发送当前状态的通知。
   *
   * @param taskName 下载任务名
   */
  public void emitData(String taskName) {
    // The bundle is fetched for the given task; when the service is down this returns null and
    // starts a re-registration.
    Bundle bundle = getDownloadStatusBundle(taskName);
    if (bundle != null) {
      int fotaStatus = bundle.getInt("fotaStatus", -1);
      int vgcStatus = bundle.getInt("vgcStatus", -1);
      int fotaProgress = bundle.getInt("fotaProgress", -1);
      int vgcProgress = bundle.getInt("vgcProgress", -1);
      // Combined progress defaults to 0 while the other fields default to -1, so a missing key
      // posts an event at 0%.
      int progress = bundle.getInt("progress", 0);
      int resumeNet = bundle.getInt("resumeNet", -1);
      // Forced, so the current state is posted even when it equals the last event, e.g. for a
      // listener that has just subscribed.
      updateDownloadProgress(true, fotaStatus,vgcStatus, fotaProgress,vgcProgress,progress, resumeNet);
    } else {
      LogUtils.e(TAG, "emitData,bundle is null");
    }
  }
  
  /**
   * 获取升级包重定向后的下载地址并开始下载，随后恢复各下载任务。
   *
   * @param updateList 待解析重定向地址并下载的升级包集合
   * @param afterUpdateList 需要恢复下载的升级包集合
   */
  public void prepareAndDownload(ArrayList<UpdateConfig> updateList,
      ArrayList<UpdateConfig> afterUpdateList) {
    // The remote dialog is stopped before any network work starts.
    CommonUtils.stopPopRemoteDialog(mContext);
    HeavyWorker.runOrPostHeavy(new Runnable() {
      @Override
      public void run() {
        // The order matters: redirects are resolved and new downloads started before existing
        // tasks in afterUpdateList are resumed, all in the same runnable.
        resolveRedirects(updateList);
        enqueueDownloads(afterUpdateList);
      }
    });
  }

  /**
   * 解析升级包下载地址重定向后的链接，并按集合下标写回对应的升级包数据，随后开始下载。
   * 任一升级包获取失败时，上报失败并结束处理。
   *
   * @param updateList 待处理的升级包集合
   */
  private void resolveRedirects(ArrayList<UpdateConfig> updateList) {
    for (int i = 0; i < updateList.size(); i++) {
      UpdateConfig config = updateList.get(i);
      // Null configs or configs without update info are skipped and left in the list unchanged.
      UpdateInfo2 updateInfo = config == null ? null : config.getUpdateInfo();
      if (updateInfo != null) {
        // The request marks the download visible only when the config is not forced.
        boolean visible = !config.isForced();
        String requestType = config.getChannel();
        long now = System.currentTimeMillis();
        long ts = 0;
        if (updateInfo.isActivePackage()) {
          // With no stored first-check time the default is now, so timeSpan comes out as 0.
          ts =  PrefsUtils.getLong(mContext, "time_stamp_of_active_first_checked", now);
        } else {
          ts = PrefsUtils.getLong(mContext, "time_stamp_of_passive_first_checked", now);
        }
        // Example: a first check stored 3,600,000 ms ago gives a timeSpan of 3,600,000, which is
        // sent with the redirect request.
        long timeSpan = now - ts;
        String baseUrl = HttpUtils.getUrlFromGet(updateInfo.getDownloadURL());
        String requestParam = HttpUtils.getDlRequestParams(mContext, updateInfo.getDownloadURL(),
          updateInfo.getVersion(), visible, requestType, updateInfo.isActivePackage(), timeSpan, updateInfo.isTrialVersion());
        LogUtils.encryptStringLog(mContext, TAG, "dl : ", baseUrl + ", " + requestParam);

        String dlRedirResponse = null;
        // An empty base URL skips the POST, leaving the response null, and getDlRedir is then
        // given null.
        if (!TextUtils.isEmpty(baseUrl)) {
          dlRedirResponse = HttpUtils.getResponse(mContext, baseUrl, requestParam, "POST");
        }
        LogUtils.d(TAG, "dlRedirResponse=" + dlRedirResponse);
        String downloadUrl = HttpUtils.getDlRedir(mContext, dlRedirResponse);

        if (TextUtils.isEmpty(downloadUrl)) {
          "ota_pacakge".equals(config.getTag());
          // A failed redirect ends the whole batch: earlier packages keep their redirected URLs,
          // but startDownloadTasks is never called, so no package starts downloading.
          StrategyFactory.getInstance(mContext).onDownloadFailed(null, null, downloadUrl,
                302, 1, "redir error");
          return;
        }
        // The resolved URL, host IP, expected length and check value of the full package are saved
        // to preferences. For a VGC package only its own real URL is saved.
        if (updateInfo instanceof UpdateInfo) {
          String downloadIp = HttpUtils.getUrlIPaddress(downloadUrl);
          PrefsUtils.putString(mContext, "current_download_ip", downloadIp);
          PrefsUtils.putString(mContext, "current_download_real_url", downloadUrl);
          PrefsUtils.putString(mContext, "current_download_file_length", String.valueOf(updateInfo.getFileLength()));
          PrefsUtils.putString(mContext, "current_download_md5", updateInfo.getPackageVerfyValue());
        }else if(updateInfo instanceof VgcUpdateInfo){
          PrefsUtils.putString(mContext, "current_download_real_url_vgc", downloadUrl);
        }

        // The redirected URL is stored on the config and read back by startDownloadTasks as the
        // download address.
        config.setDlRedir(downloadUrl);
        updateList.set(i, config);
      }
    }
    startDownloadTasks(updateList);
  }

  /**
   * Runs the same redirect resolution as resolveRedirects as a posted heavy task, with no resume
   * step afterwards.
   */
  public void resolveRedirectsAsync(ArrayList<UpdateConfig> updateList){
    CommonUtils.stopPopRemoteDialog(mContext);
    HeavyWorker.postHeavy(new Runnable(){

      @Override
      public void run() {
        for (int i = 0; i < updateList.size(); i++) {
          UpdateConfig config = updateList.get(i);
          UpdateInfo2 updateInfo = config == null ? null : config.getUpdateInfo();
          if (updateInfo != null) {
            boolean visible = !config.isForced();
            String requestType = config.getChannel();
            long now = System.currentTimeMillis();
            long ts = 0;
            if (updateInfo.isActivePackage()) {
              ts =  PrefsUtils.getLong(mContext, "time_stamp_of_active_first_checked", now);
            } else {
              ts = PrefsUtils.getLong(mContext, "time_stamp_of_passive_first_checked", now);
            }
            long timeSpan = now - ts;
            String baseUrl = HttpUtils.getUrlFromGet(updateInfo.getDownloadURL());
            String requestParam = HttpUtils.getDlRequestParams(mContext, updateInfo.getDownloadURL(),
              updateInfo.getVersion(), visible, requestType, updateInfo.isActivePackage(), timeSpan, updateInfo.isTrialVersion());
            LogUtils.encryptStringLog(mContext, TAG, "dl : ", baseUrl + ", " + requestParam);

            String dlRedirResponse = null;
            if (!TextUtils.isEmpty(baseUrl)) {
              dlRedirResponse = HttpUtils.getResponse(mContext, baseUrl, requestParam, "POST");
            }
            LogUtils.i(TAG, "dlRedirResponse=" + dlRedirResponse);
            String downloadUrl = HttpUtils.getDlRedir(mContext, dlRedirResponse);

            // Stricter than resolveRedirects: an empty base URL or a "no_connected" response is
            // also treated as a redirect failure and stops the batch.
            if (TextUtils.isEmpty(baseUrl) || "no_connected".equals(dlRedirResponse) || TextUtils.isEmpty(downloadUrl)) {
              StrategyFactory.getInstance(mContext).onDownloadFailed(null, null, downloadUrl,
                    302, 1, "redir error");
              return;
            }
            if (updateInfo instanceof UpdateInfo) {
              String downloadIp = HttpUtils.getUrlIPaddress(downloadUrl);
              PrefsUtils.putString(mContext, "current_download_ip", downloadIp);
              PrefsUtils.putString(mContext, "current_download_real_url", downloadUrl);
              PrefsUtils.putString(mContext, "current_download_file_length", String.valueOf(updateInfo.getFileLength()));
              PrefsUtils.putString(mContext, "current_download_md5", updateInfo.getPackageVerfyValue());
            }else if(updateInfo instanceof VgcUpdateInfo){
              PrefsUtils.putString(mContext, "current_download_real_url_vgc", downloadUrl);
            }
            config.setDlRedir(downloadUrl);
            updateList.set(i, config);
          }
        }
        startDownloadTasks(updateList);
      }});
  }

  private void startDownloadTasks(ArrayList<UpdateConfig> updateList){
    // Stale download directories are cleaned before each task directory is reset, so the reset
    // works on writable storage.
    checkWritableDirectories(updateList);

    ArrayList<DownloadInfo> downloadInfos = new ArrayList<>();
    for (UpdateConfig config : updateList) {
      UpdateInfo2 updateInfo = config == null ? null : config.getUpdateInfo();
      if (updateInfo != null) {
        // Each task's directory is deleted and recreated, so earlier partial files for that task
        // are discarded before the new download.
        resetDownloadDirectory(config.getTag());
        DownloadInfo info = new DownloadInfo();
        info.setTaskName(config.getTag());
        info.setDownloadingVersion(updateInfo.getVersion());
        info.setVisible(config.isForced());
        info.setFileName(updateInfo.getFileName());
        info.setFullFilePath(CommonUtils.getUpdatePackageDirectory(mContext, config.getTag()) + "/" +
            updateInfo.getFileName());
        info.setTitle(this.mContext.getResources().getString(R.string.app_name));
        // The address comes from the redirected URL set during resolution, not from the original
        // download URL.
        info.setDownloadUrl(UToolsUtils.getDownloadUrl(config.getDlRedir()));
        info.setAllowDownloadInMobile(config.isSilent());
        info.setTotalBytes(updateInfo.getFileLength());
        info.setDownloadNetWorkType(config.getRetryCount());
        if(updateInfo instanceof VgcUpdateInfo){
          info.setVgcVersionShow(((VgcUpdateInfo)updateInfo).getVersionShow());
        }
        downloadInfos.add(info);
      }
    }
    try {
      if (isServiceAlive()) {
        // One task goes through download and two through the paired downloads call; more than two
        // are sent one at a time. An empty list sends nothing, but onDownloadStart still fires.
        if(downloadInfos.size() == 1){
          mDownloadManager.download(downloadInfos.get(0));
        }else if (downloadInfos.size() == 2){
          mDownloadManager.downloads(downloadInfos.get(0),downloadInfos.get(1));
        }else if(downloadInfos.size() > 2){
          for (int i=0; i < downloadInfos.size(); i++){
            mDownloadManager.download(downloadInfos.get(i));
          }
        }
        StrategyFactory.getInstance(mContext).onDownloadStart(updateList);
      } else {
        LogUtils.e(TAG, "downloadImpl: mUpdateDownloadManager is null!");
        registerListenerWithRetry("ota_pacakge");
      }
    } catch (DeadObjectException e) {
      registerListenerWithRetry("ota_pacakge");
    } catch(Exception e) {
      LogUtils.e(TAG, e.toString());
    }
  }


  /**
   * 对集合中的升级包逐个恢复下载。
   *
   * @param updateList 待下载的升级包配置集合。
   */
  public void enqueueDownloads(ArrayList<UpdateConfig> updateList) {
    if (updateList == null)
      return;
    for (UpdateConfig config : updateList) {
      if (config == null || config.getUpdateInfo() == null)
        continue;
      // A retry count of 0 is passed as permission to download on mobile data. The manual flag and
      // download type come from preferences and default to false and AUTO_DOWNLOAD.
      resumeDownload(config.getTag(), config.getRetryCount() == 0, config.isForced(),
          PrefsUtils.getBoolean(mContext, "is_download_in_manual_way", false),
          PrefsUtils.getString(mContext, "download_type",
          ConstantsUtils.DownloadType.AUTO_DOWNLOAD.toString()));
    }
  }

  /**
   * 用于恢复下载。仅当下载服务中存在该任务时才会恢复。
   *
   * @param taskName 下载任务名。
   * @param allowDownloadInMobile 是否允许在移动网络下下载。
   * @param isFileOnly 传递给下载服务的任务标志。
   * @param isManualWay 是否是手动触发。
   * @param downloadType 下载类型。
   */
  public synchronized void resumeDownload(String taskName, boolean allowDownloadInMobile, boolean isFileOnly, boolean isManualWay, String downloadType) {
    LogUtils.i(TAG, "Resume the downloading task!");
    if (isServiceAlive()) {
      try {
        // A status of -1 means the service has no such task, so nothing is resumed and the
        // strategy is not told.
        if(mDownloadManager.getDownloadStatus(taskName) == -1){
            return;
          }
        // The mobile flag is passed on as a network code: true becomes 0 and false becomes 2.
        mDownloadManager.resumeDownload(taskName, allowDownloadInMobile ? 0 : 2,isFileOnly);
        StrategyFactory.getInstance(mContext).onDownloadResume(taskName, isManualWay, downloadType);
      } catch (RemoteException e) {
        LogUtils.e(TAG, "resume Download ", e);
        registerListenerWithRetry(taskName);
      }
    } else {
      LogUtils.e(TAG, "resume Download,but mUpdateDownloadManager is null!");
      registerListenerWithRetry(taskName);
    }
  }

  public synchronized void pauseAllDownloads(){
    if(isServiceAlive()){
      try {
        mDownloadManager.pauseAllDownloads();
      }catch (RemoteException e) {
        LogUtils.e(TAG, "pauseDownload", e);
        // No task applies to a global pause, so re-registration is started with an empty name.
        registerListenerWithRetry("");
      }
    } else {
        LogUtils.e(TAG, "pauseDownload,but mUpdateDownloadManager is null");
        registerListenerWithRetry("");
    }
  }

  public synchronized void pauseDownload(String taskName, boolean isFailed){
      // Read over the binder, which also refreshes the cached status fields.
      int status = getDownloadStatus(taskName);
      // Only tasks in status 1 or 0 are paused unless the caller marks the pause as a failure.
      // With isFailed set, the pause is sent whatever the status is, and the strategy is told the
      // task hangs.
      if(status == 1 || status == 0 || isFailed){
          if(isServiceAlive()){
              try{
                  mDownloadManager.pauseDownload(taskName, isFailed);
                  if(isFailed){
                      StrategyFactory.getInstance(mContext).onDownloadHang(taskName);
                  }
              }catch (RemoteException e) {
                  LogUtils.e(TAG, "pauseDownload", e);
                  registerListenerWithRetry(taskName);
              }
          } else {
              LogUtils.e(TAG, "pauseDownload,but mUpdateDownloadManager is null");
              registerListenerWithRetry(taskName);
          }
      }
  }

  public synchronized int queryFotaStatus() {
    // The bundle lookup already refreshes the cached status; the assignment below then sets
    // mFotaStatus to -1 when the service cannot be reached.
    Bundle bundle = getOtaStatusBundle();
    int status = -1;
    if (bundle != null) {
      status = bundle.getInt("fotaStatus", -1);
    }
    mFotaStatus = status;
    LogUtils.i(TAG, "fota download status query result is " + status);
    return status;
  }

  public synchronized int queryVgcStatus() {
    // Read from the VGC task's bundle; a null bundle resets mVgcStatus to -1.
    Bundle bundle = getDownloadStatusBundle("vgc_package");
    int status = -1;
    if (bundle != null) {
      status = bundle.getInt("vgcStatus", -1);
    }
    mVgcStatus = status;
    LogUtils.i(TAG, "vgc download status query result is " + status);
    return status;
  }

  /**
   * Fetches the OTA task's extended status bundle and syncs both cached statuses from it. Returns
   * null and starts a re-registration when the service is down or the call fails.
   */
  public Bundle getOtaStatusBundle(){
    if (isServiceAlive()) {
      try {
        Bundle otaStatusBundle = mDownloadManager.getDownloadStatusExtend("ota_pacakge");
        updateStatusFromBundle("ota_pacakge", otaStatusBundle);
        return otaStatusBundle;
      } catch (RemoteException e) {
        LogUtils.e(TAG, "get Download Status Extend", e);
        registerListenerWithRetry("ota_pacakge");
      }
    } else {
      LogUtils.e(TAG, "get Download Status Extend,but mUpdateDownloadManager is null");
      registerListenerWithRetry("ota_pacakge");
    }
    return null;
  }

  public DownloadInfo getOtaDownloadInfo(){
    if (isServiceAlive()) {
      try {
        return mDownloadManager.getDownloadInfo("ota_pacakge");
      } catch (RemoteException e) {
        LogUtils.e(TAG, "get Download Status Extend", e);
        registerListenerWithRetry("ota_pacakge");
      }
    } else {
      LogUtils.e(TAG, "get DownloadInfo,but mUpdateDownloadManager is null");
      registerListenerWithRetry("ota_pacakge");
    }
    return null;
  }

  public DownloadInfo getVgcDownloadInfo(){
    if (isServiceAlive()) {
      try {
        return mDownloadManager.getDownloadInfo("vgc_package");
      } catch (RemoteException e) {
        LogUtils.e(TAG, "get Download Status Extend", e);
        registerListenerWithRetry("vgc_package");
      }
    } else {
      LogUtils.e(TAG, "get DownloadInfo,but mUpdateDownloadManager is null");
      registerListenerWithRetry("vgc_package");
    }
    return null;
  }

  /**
   * Bytes received for the OTA task, or 0 when no download info is available.
   */
  public long getOtaCurrentBytes(){
    DownloadInfo downloadInfo = getOtaDownloadInfo();
    if (downloadInfo == null) {
      return 0;
    }
    return downloadInfo.getCurrentBytes();
  }

  public long getVgcCurrentBytes(){
    DownloadInfo downloadInfo = getVgcDownloadInfo();
    if (downloadInfo == null) {
      return 0;
    }
    return downloadInfo.getCurrentBytes();
  }

  public DownloadInfo getDownloadInfo(String type){
      if (isServiceAlive()) {
          try {
              return mDownloadManager.getDownloadInfo(type);
          } catch (RemoteException e) {
              LogUtils.e(TAG, "get Download Status Extend", e);
              registerListenerWithRetry(type);
          }
      } else {
          LogUtils.e(TAG, "get DownloadInfo,but mUpdateDownloadManager is null");
          registerListenerWithRetry(type);
      }
      return null;
  }

    /**
     * VGC tasks read "vgc_dlf_reason" and every other task reads "fota_dlf_reason"; the result is
     * -1 without a bundle or key.
     */
    public int getDlfReason(String taskName){
        Bundle bundle = getDownloadStatusBundle(taskName);
        if(bundle != null){
            if("vgc_package".equals(taskName)){
                return bundle.getInt("vgc_dlf_reason",-1);
            }else {
                return bundle.getInt("fota_dlf_reason",-1);
            }
        }
        return -1;
    }


  public int getFotaProgress(){
    Bundle otaStatusBundle = getOtaStatusBundle();
    if(otaStatusBundle != null){
      // A missing key reads as 0 and a negative stored value is raised to 0, so a reachable
      // service yields 0..n. When the bundle is null, -1 is returned and the cached value is left
      // unchanged.
      mFotaProgress = otaStatusBundle.getInt("fotaProgress", 0);
      if(mFotaProgress < 0){
        mFotaProgress = 0;
      }
      return mFotaProgress;
    }else{
      LogUtils.e(TAG, "emitData,bundle is null");
    }
    return -1;
  }

  public boolean isServiceAlive(){
    // The field is read once into a local, so a concurrent re-registration cannot swap it between
    // the null check and the liveness call.
    IDownload downloadManager = mDownloadManager;
    return downloadManager != null && downloadManager.asBinder().isBinderAlive();
  }

  /**
   * Returns the cached value with no binder call; it may be stale until a query or callback
   * refreshes it.
   */
  public int getFotaStatus(){
    return mFotaStatus;
  }

    public int getVgcStatus(){
    return mVgcStatus;
  }


  /**
   * True unless the freshly queried OTA status is -1 or 4.
   */
  public boolean isOtaStatusActive(){
    int status = queryFotaStatus();
    return isValidStatus(status);
  }

  public boolean isDownloadActive(String key){
    int status = getDownloadStatus(key);
    return isValidStatus(status);
  }

  public boolean isFotaPaused(){
    return isPaused(queryFotaStatus());
  }

  public boolean isVgcPaused(){
    return isPaused(queryVgcStatus());
  }

  public boolean isFotaNetworkBlocked(){
    // Returns true when the queried OTA status is 1, the same code isDownloading tests for.
    return isDownloading(queryFotaStatus());
  }


  public boolean isFotaFinished(){
    return isFinished(queryFotaStatus());
  }

  public boolean isAllDownloadsFinished(){
      // Uses the cached statuses, but isDownloadComplete may still make binder calls to check for
      // hangs.
      return isDownloadComplete(mFotaStatus, mVgcStatus);
  }

  public boolean isOtaPausedForMemoryLeak(){
    Bundle bundle = getOtaStatusBundle();
    String pauseReason = null;
    if(bundle != null){
      // Reads the unprefixed "pause_reason" key from the OTA bundle; a missing key gives "AUTO",
      // which does not match.
      pauseReason = bundle.getString("pause_reason","AUTO");
    }
    return !TextUtils.isEmpty(pauseReason) && "memory_leak".equals(pauseReason);
  }

    public boolean isPausedForMemoryLeak(String taskName){
        Bundle bundle = getDownloadStatusBundle(taskName);
        String pauseReason = null;
        if(bundle != null){
            if("vgc_package".equals(taskName)) {
                // The per-task form reads "vgc_pause_reason" or "fota_pause_reason" instead.
                pauseReason = bundle.getString("vgc_pause_reason", "AUTO");
            }else {
                pauseReason = bundle.getString("fota_pause_reason", "AUTO");
            }
        }
        return !TextUtils.isEmpty(pauseReason) && "memory_leak".equals(pauseReason);
    }

  public boolean isNetworkError(String taskName){
    int reason = getDlfReason(taskName);
    int status = getDownloadStatus(taskName);
    // Dlf reasons 198 and 199, or status 4, are all reported as network errors.
    return reason == 198 ||
            reason == 199 ||
            status == 4;
  }

  public boolean isAutoDownloadEnabled(Context context) {
    // A custom setting other than -1 decides directly. Otherwise the local preference is used,
    // with -1 treated as enabled, and the resolved value is written back to settings. Example:
    // custom -1 and preference -1 write 1 and return true.
    int autoDownloadSettingStatus = VgcCustomManager.getInstance().getAutoDownloadChecked(context, -1);
    if(autoDownloadSettingStatus == -1) {
      int autoDownlaod = PrefsUtils.getInt(mContext, "auto_downlaod", -1, "updaterSettings");
      int settingAutoDownload = autoDownlaod == -1 ? 1 : autoDownlaod;

      CommonUtils.putIntIntoSettings(context, "vivo_update_auto_download", settingAutoDownload);
      return settingAutoDownload == 1;
    }else {
      return autoDownloadSettingStatus == 1;
    }
  }


  public VgcUpdateInfo getAvailableVgcUpdate(){
    // The service's downloading version is compared first with the stored passive VGC info, then
    // with the active one; the first match is returned.
    final VgcUpdateInfo activeVgcUpdateInfo = PrefsUtils.getVgcUpdateInfo(mContext, true);
    VgcUpdateInfo vgcUpdateInfo = PrefsUtils.getVgcUpdateInfo(mContext, false);
    DownloadInfo vgcDownloadInfo = getDownloadInfo("vgc_package");
    if(vgcDownloadInfo != null && !TextUtils.isEmpty(vgcDownloadInfo.getDownloadingVersion()) ){
      // The cached VGC status is taken from the download info whenever a version is present, even
      // if neither stored info matches.
      setVgcStatus(vgcDownloadInfo.getStatus());
      if(vgcUpdateInfo != null && vgcDownloadInfo.getDownloadingVersion().equals(vgcUpdateInfo.getVersion())) {
        return vgcUpdateInfo;
      }else if(activeVgcUpdateInfo != null && vgcDownloadInfo.getDownloadingVersion().equals(activeVgcUpdateInfo.getVersion())) {
        return activeVgcUpdateInfo;
      }
    }
    return null;
  }

  public UpdateInfo getAvailableUpdate(){
    // Same matching for the full package: the passive info is tried before the active one, and
    // null is returned if neither matches or there is no download info.
    final UpdateInfo activeUpdateInfo = PrefsUtils.getUpdateInfo(mContext, true);
    UpdateInfo otaUpdateInfo = PrefsUtils.getUpdateInfo(mContext, false);
    DownloadInfo downloadInfo = getOtaDownloadInfo();
    if(downloadInfo != null && !TextUtils.isEmpty(downloadInfo.getDownloadingVersion()) ){
      setFotaStatus(downloadInfo.getStatus());
      if(otaUpdateInfo != null && downloadInfo.getDownloadingVersion().equals(otaUpdateInfo.getVersion())) {
        return otaUpdateInfo;
      }else if(activeUpdateInfo != null && downloadInfo.getDownloadingVersion().equals(activeUpdateInfo.getVersion())) {
        return activeUpdateInfo;
      }
    }
    return null;
  }

  public void deleteOtaRecord(){
    LogUtils.i(TAG, "Delete download record");
    if(isServiceAlive()){
      try {
        mDownloadManager.cancelDownload("ota_pacakge");
        // The cached status is cleared only after the service accepts the cancel.
        mFotaStatus = -1;
      } catch (RemoteException e) {
        LogUtils.e(TAG, "delete otaDownload Only", e);
        registerListenerWithRetry("ota_pacakge");
      }
    }else{
      LogUtils.e(TAG, "delete otaDownload Only,but mUpdateDownloadManager is null");
      registerListenerWithRetry("ota_pacakge");
    }
  }

    public void deleteDownloadRecord(String taskName) {
        LogUtils.i(TAG, "Delete download record" + " "+taskName);
        if (isServiceAlive()) {
            try {
                mDownloadManager.cancelDownload(taskName);
                // Any task name other than the OTA one clears the VGC cached status.
                if("ota_pacakge".equals(taskName)){
                    mFotaStatus = -1;
                }else{
                    mVgcStatus = -1;
                }
            } catch (RemoteException e) {
                LogUtils.e(TAG, "delete Download Only", e);
                registerListenerWithRetry(taskName);
            }
        } else {
            LogUtils.e(TAG, "delete Download Only,but mUpdateDownloadManager is null");
            registerListenerWithRetry(taskName);
        }
    }

    public void cancelDownloads(String... taskNames) {
        LogUtils.i(TAG, "Delete download record");
        if (isServiceAlive()) {
            // Each name is cancelled on its own, so a failure on one still lets the rest run. An
            // empty argument list does nothing when the service is alive.
            for (String taskName : taskNames) {
                try {
                    mDownloadManager.cancelDownload(taskName);
                    if ("ota_pacakge".equals(taskName)) {
                        mFotaStatus = -1;
                    } else {
                        mVgcStatus = -1;
                    }
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "delete otaDownload Only", e);
                    registerListenerWithRetry(taskName);
                }
            }
        } else {
            LogUtils.e(TAG, "delete downloads Only,but mUpdateDownloadManager is null");
            registerListenerWithRetry("");
        }
    }


  public void deleteDownloadFile(String packageName, String fileName){
    // packageName is used as the task name that selects the directory.
    String fullPath = getDownloadFilePath(packageName, fileName);
    File deleteFile = new File(fullPath);
    if (deleteFile.exists()) {
      deleteFile.delete();
    }
    // The log line is written whether or not a file existed.
    LogUtils.i(TAG, "delete file: " + deleteFile.getAbsolutePath());
  }

  public void deleteRecordAndFile(String packageName, String fileName){
    deleteDownloadRecord(packageName);
    deleteDownloadFile(packageName, fileName);
  }

  public void deleteRecordAndDirectory(String taskName){
    deleteDownloadRecord(taskName);
    // 清理目录
    resetDownloadDirectory(taskName);
  }

  public void resetDownloadDirectory(String taskName){
    // The directory is deleted and recreated, leaving an empty directory for the task.
    File file = new File(getPackageDirectory(taskName));
    if (file.exists()) {
      IOUtils.deleteFile(getPackageDirectory(taskName));
    }
    file.mkdirs();
    // FBE设备上，目录位于旧路径时清理另一存储位置下的对应目录
    if (CommonUtils.isFBE() && getPackageDirectory(taskName).startsWith("/data/vivo-updater/com.evmerel.updater")) {
      deleteFbeDirectory(taskName);
    }
  }

  public void resetLocalUpgradeDirectory(){
    // The local-upgrade data directory is emptied by deleting it and making it again.
    String localUpgradePckDoNotDeleted = CommonUtils.getLocalUpgradeDataDirectory(mContext);
    File doNotDeletedFile = new File(localUpgradePckDoNotDeleted);
    if (doNotDeletedFile.exists()) {
      IOUtils.deleteFile(localUpgradePckDoNotDeleted);
    }
    doNotDeletedFile.mkdirs();
  }

  public void deleteFbeDirectory(String taskName){
    boolean isVgc = "vgc_package".equals(taskName);
    // The other root comes from getRootUpdatePackageDirectory with selector 2, with a VGCPackage
    // or OTAPackage subfolder chosen by task name.
    String fbeDir = CommonUtils.getRootUpdatePackageDirectory(mContext, 2)  + "/" + (isVgc ? "VGCPackage" : "OTAPackage");
    File fbeDirFile = new File(fbeDir);
    if(fbeDirFile.exists()){
      IOUtils.deleteFile(fbeDir);
    }
  }

  public boolean isPackageFilesReady(UpdateInfo updateInfo1, VgcUpdateInfo updateInfo2){
    // Uses the cached statuses, so a query or callback must have refreshed them first.
    boolean isFotaFinished = isFinished(mFotaStatus);
    boolean isVgcFinish =  isFinished(mVgcStatus);
    // Nothing is ready when no update info is given or neither package is in status 3.
    if((updateInfo1 == null && updateInfo2 == null) || (!isFotaFinished && !isVgcFinish)){
      return false;
    }
    // With both packages present and finished, both files must exist on disk.
    if((updateInfo1 != null && updateInfo2 != null) && isFotaFinished && isVgcFinish){
      boolean fotaPackageExist = IOUtils.isFileExist(getDownloadFilePath("ota_pacakge", updateInfo1.getFileName()));
      boolean vgcPackageExist = IOUtils.isFileExist(getDownloadFilePath("vgc_package", updateInfo2.getFileName()));
      return fotaPackageExist && vgcPackageExist;
    }
    // A single finished package counts as ready when the other is inactive (-1 or 4) or hanging.
    // Example: fota 3, vgc -1 and a full-package file on disk return true.
    if(updateInfo1 != null && isFotaFinished  && (!isValidStatus(mVgcStatus) || isDownloadHanging("vgc_package"))){
      boolean fotaPackageExist = IOUtils.isFileExist(getDownloadFilePath("ota_pacakge", updateInfo1.getFileName()));
      return fotaPackageExist;
    }else if(updateInfo2 != null && isVgcFinish && (!isValidStatus(mFotaStatus) || isDownloadHanging("ota_pacakge"))){
      boolean vgcPackageExist = IOUtils.isFileExist(getDownloadFilePath("vgc_package", updateInfo2.getFileName()));
      return vgcPackageExist;
    }
    return false;
  }

  public boolean isDownloadSuccessful(String taskName){
    return 3 == getDownloadStatus(taskName);
  }

  /**
   * 获取指定升级项的下载状态。
   *
   * @param taskName 请求下载的升级项名称
   * @return 返回一个描述下载状态的数值，获取失败时返回-1
   */
  public synchronized int getDownloadStatus(String taskName) {
    Bundle bundle = getDownloadStatusBundle(taskName);
    // The status key depends on the task: VGC reads "vgcStatus", OTA reads "fotaStatus" and any
    // other task reads "status". An unreachable service gives -1.
    return (bundle != null) ? (
        "vgc_package".equals(taskName) ? bundle.getInt("vgcStatus",-1) :
            ("ota_pacakge".equals(taskName) ? bundle.getInt("fotaStatus",-1) : bundle.getInt("status", -1))) : -1;
  }

  /**
   * Every successful lookup also syncs the cached statuses for the two known tasks. Failures
   * return null after starting a re-registration.
   */
  public Bundle getDownloadStatusBundle(String taskName){
    if (isServiceAlive()) {
      try {
        Bundle bundle = mDownloadManager.getDownloadStatusExtend(taskName);
        updateStatusFromBundle(taskName, bundle);
        return bundle;
      } catch (RemoteException e) {
        LogUtils.e(TAG, "get Download StatusExtend", e);
        registerListenerWithRetry(taskName);
      }
    } else {
      LogUtils.e(TAG, "get Download StatusExtend,but mUpdateDownloadManager is null");
      registerListenerWithRetry(taskName);
    }
    return null;
  }

  private void updateStatusFromBundle(String taskName, Bundle bundle){
    // A bundle for either known task carries both "fotaStatus" and "vgcStatus", so both cached
    // values are updated from one lookup; other task names leave the cache alone.
    if(bundle != null && ("ota_pacakge".equals(taskName) || "vgc_package".equals(taskName))){
      int fotaStatus = bundle.getInt("fotaStatus", -1);
      int vgcStatus = bundle.getInt("vgcStatus", -1);
      setFotaStatus(fotaStatus);
      setVgcStatus(vgcStatus);
      LogUtils.i(TAG, "fota download status query result is " + mFotaStatus+",vgcstatus: " + mVgcStatus);
    }
  }

  public boolean isDownloadHanging(String taskName){
    // A null bundle counts as not hanging.
    Bundle bundle = getDownloadStatusBundle(taskName);
    if(bundle != null){
      if("vgc_package".equals(taskName)){
        return bundle.getBoolean("isVgcHang", false);
      }else{
        return bundle.getBoolean("isFotaHang", false);
      }
    }
    return false;
  }

  public long getHangBytes(String taskName){
    Bundle bundle = getDownloadStatusBundle(taskName);
    if(bundle != null){
      if("vgc_package".equals(taskName)){
        return bundle.getLong("vgcHangBytes", 0);
      }else{
        return bundle.getLong("fotaHangBytes", 0);
      }
    }
    return 0;
  }

  /**
   * Synchronized so that writes from binder callbacks, the broadcast receiver and queries on other
   * threads do not interleave.
   */
  private synchronized void setFotaStatus(int status) {
    if (mFotaStatus != status) {
      mFotaStatus = status;
    }
  }

  private synchronized void setVgcStatus(int status) {
    if (mVgcStatus != status) {
      mVgcStatus = status;
    }
  }

  /**
   * 当升级包存放目录不可写时，清理旧的下载目录。
   *
   * @param updateConfigs 待下载的升级包配置集合
   */
  private void checkWritableDirectories(List<UpdateConfig> updateConfigs) {
    // Returns at once for a null or empty list.
    if(updateConfigs == null || updateConfigs.size() == 0){
      return;
    }
    UpdateInfo fotaInfo = null;
    VgcUpdateInfo vgcUpdateInfo = null;
    // If several configs carry the same package type, the last one found is used.
    for(int i = 0; i < updateConfigs.size(); i++){
      UpdateInfo2 updateInfo = updateConfigs.get(i).getUpdateInfo();
      if(updateInfo instanceof UpdateInfo){
        fotaInfo = (UpdateInfo) updateInfo;
      }
      if(updateInfo instanceof VgcUpdateInfo){
        vgcUpdateInfo = (VgcUpdateInfo) updateInfo;
      }
    }
    boolean isAbUpdate = InstallUtils.isAbUpdate(fotaInfo, (UpdateInfo2) vgcUpdateInfo);
    // A/B updates clean when the A/B subdirectory is not writable. Other updates clean only on SDK
    // 31 or newer when the FBE data directory is not writable; below 31 nothing is cleaned.
    boolean isNeedClean = isAbUpdate ? (!CommonUtils.isAbSubDirCanWrite(mContext)) : (Build.VERSION.SDK_INT >= 31) ? !CommonUtils.isFBEInDataCanWrite() : false;
    if (isNeedClean) {
        deleteOldDownloadDirs(isAbUpdate);
    }
  }

  private void deleteOldDownloadDirs(boolean isAbUpdate){
    //清理之前的升级包数据文件
    String needDeleteDir = null;
    if(isAbUpdate){
      // The trailing "*" makes the shell commands act on the directory's contents rather than on
      // the directory itself.
      needDeleteDir = CommonUtils.getRootUpdatePackageDirectory(mContext, 4) + File.separator + "*";
    }else{
      needDeleteDir = "/data/vivo-updater" + File.separator + "*";
    }
    LogUtils.i(TAG, "deleteOldDownloadDir: needDeleteDir = " + needDeleteDir);
    if(TextUtils.isEmpty(needDeleteDir)) return;
    String[] cmd = new String[2];
    cmd[0] = "chmod -R 777 " + needDeleteDir;
    cmd[1] = "rm -rf " + needDeleteDir;
    // With the encryption daemon, two prepared command strings are run with the target path
    // appended after a "?". Otherwise chmod runs first so that rm can then remove every entry.
    if(CommonUtils.isEncryptionDaemon()){
      CommonUtils.runShell("R2jUC3Me/bIMP0WyGQOlkAUzP1HDmYMVgaDsU/pSUK2pXwv2jChATaXJBKbvw63xoouWGZyq8MD+1fZs/FoieEMNf9wMRYaHOTanDRU7/lHiQPG4yKwmT9j4FDcSBbiFTrAhc9FQ0j4nzdP80YV3p2RKsxELAwUp1TnWooslazcOSwUg6ipeeIbe0341kW+pHyF+/siRmtkhCy9iBnMJkhwIu4srXqFB6datV7yTIpyiqN7AJNN9TRiNhTNoHaCeHRMvh8YIwOPcYorLeoOYnYp8kWR1zdOq61IKpoILTmTmpVy+n59mWzIaXHLa3zSUdDKdBw8QvhOKESc7O11SRw==?" + needDeleteDir);
      CommonUtils.runShell("B7hRfSRT94MliBGZRIMcrSkfGu7Ln4YsHmpk3jcnoGxs4Rg23N5g9kAS6FRyCtCaKgHASgDQjXzZt8gJz01uH1jPHMDhJM/qScZAa/sajU8YOeqrVovuNXWVlZalzCI5BJuSu9X5QQ3gpSidmU6uhgNCOjF9vGXmxXX16fLE/JCHMMmWXMdv/BXzRvlay69FHzh1xYR5mK08Ooc4ueVNIGNgnnr9Xs40igwPEu4iwhoWQGaDXeHJpmv0enXC65jPMQp5bvYRzqYIuX7iLF+BJCtotiDRBxG1F+fn7MDd5CreN6ru/y2mKYWh175N0Gxe2XB5MxICqrlpiUeP9RYs5g==?" + needDeleteDir);
    } else {
      CommonUtils.runShell(cmd[0]);
      CommonUtils.runShell(cmd[1]);
    }
  }

  /**
   * -1 and 4 count as inactive; codes 0 to 3 count as valid.
   */
  public boolean isValidStatus(int status){
    return status != -1 && status != 4;
  }

  
  public boolean isAnyPaused(int fotaStatus, int vgcStatus){
    return fotaStatus == 2 || vgcStatus == 2;
  }

  public boolean isPaused(int status){
      return status == 2;
  }

  
  public boolean isAnyFailed(int fotaStatus, int vgcStatus){
    return fotaStatus == 0 || vgcStatus == 0;
  }

  
  public boolean isDownloading(int status){
      return status == 1;
  }

  
  public boolean isCombinedReady(int fotaStatus, int vgcStatus){
    return false;
  }

  
  public boolean isFinished(int status){
      return status == 3;
  }

  
  public boolean isAnyDownloading(int fotaStatus, int vgcStatus){
    return fotaStatus == 1 || vgcStatus == 1;
  }

  
  public boolean isDownloadComplete(int fotaStatus, int vgcStatus){
    // Complete when both are 3, or when one package is 3 and not hanging while the other is -1 or
    // hanging. Example: fota 3 and vgc 3 return true without any binder call, but a single
    // finished package makes hang lookups over the binder.
    return (fotaStatus == 3 && vgcStatus == 3) || 
               (fotaStatus == 3 && !isDownloadHanging("ota_pacakge") &&
               (vgcStatus == -1 || isDownloadHanging("vgc_package"))) || (vgcStatus == 3 && !isDownloadHanging("vgc_package") &&
               (fotaStatus == -1 || isDownloadHanging("ota_pacakge")));
  }

  
  public boolean isAnyHanging(int fotaStatus, int vgcStatus){
    // Code 4 is the same code that isValidStatus treats as inactive.
    return fotaStatus == 4 || vgcStatus == 4;
  }
}
