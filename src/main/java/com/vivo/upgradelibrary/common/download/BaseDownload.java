/*
 * Downloads one update package over HTTP on a worker thread into a temporary file, then copies it
 * to its final path and, when the update carries patch data, rebuilds the full package from the
 * installed one. The builder fills in the files, size, URL and package name from the update info,
 * and run then calls prepareDownload, startDownload and innerDownload in turn. innerDownload
 * follows up to four redirects, resumes with a Range header on follow-up requests and hands the
 * stream to transferData. Every outcome, success included, is reported as a DownloadState through
 * onFailure, and progress and listener callbacks are posted to the main thread. The volatile
 * cancelled and paused flags let other threads stop the copy loop between reads.
 */
package com.vivo.upgradelibrary.common.download;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.bean.PatchInfo;
import com.vivo.upgradelibrary.common.network.HttpDnsConnector;
import com.vivo.upgradelibrary.common.network.HttpUtils2;
import com.vivo.upgradelibrary.common.network.RequestBase;
import com.vivo.upgradelibrary.common.patch.PatchManager;
import com.vivo.upgradelibrary.common.install.ModuleRegistry;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.PackageInfoManager;
import com.vivo.upgradelibrary.common.manager.PathManager;
import com.vivo.upgradelibrary.common.manager.ThresholdManager;
import com.vivo.upgradelibrary.common.manager.api.DeviceInfoProvider;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;
import com.vivo.upgradelibrary.common.utils.NetworkUtils;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class BaseDownload extends RequestBase<AppUpdateInfo> implements RetryListener, Runnable {

    protected String pkgName;
    protected ProgressListener listener;
    protected NetworkChangeMonitor stateListener;
    protected Exception lastException;
    DownloadListener statusCallback;
    ModuleRegistry downloadInfo;
    String downloadUrl;
    AppUpdateInfo updateInfo;
    File tempFile;
    File targetFile;
    long totalSize;
    protected boolean retryEnabled;
    /**
     * Bound to the main looper, so every notify method runs its callback on the UI thread in the
     * order it was posted.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set from outside the download thread; transferData checks it before each read and returns
     * without deleting the temp file, so a later run can resume from its length.
     */
    volatile boolean paused;
    private URL url;
    private String requestToken;
    private int redirectCount;
    private boolean cancelCheckEnabled;
    /**
     * Written by cancel, possibly from another thread, and read by prepareDownload and the copy
     * loop; volatile so the worker sees the change.
     */
    private volatile boolean cancelled;

    @Override
    public final Map<String, String> buildParams(AppUpdateInfo updateInfo) {
        Map<String, String> params = super.buildParams(updateInfo);
        params.put("origin", Integer.toString(2));
        params.put("locale", Locale.getDefault().getLanguage());
        params.put("country", Locale.getDefault().getCountry());
        params.put("elapsedtime", Long.toString(SystemClock.elapsedRealtime()));
        params.put("nt", NetworkUtils.getNetworkTypeName(ModuleBridgeManager.getInstance().getContext()));
        if (this.updateInfo != null && !TextUtils.isEmpty(this.updateInfo.patch)) {
            params.put("patchFullInfo", this.updateInfo.patch);
        }
        return params;
    }

    @Override
    public void run() {
        // onRetry runs after every pass, whether or not the download was started or succeeded.
        if (prepareDownload()) {
            startDownload();
        }
        onRetry();
    }

    /**
     * Sets the cancel flag before removing the task so a running copy loop stops at its next
     * check; the failure callback is sent only when notify is true.
     */
    public final void cancel(boolean notify) {
        LogUtil.info("BaseDownload", "cancel download");
        cancelled = true;
        DownloadManager2.InstanceHolder.instance.removeTask(this.pkgName);
        if (updateInfo != null) {
            ModuleBridgeManager.getInstance().getReporter().report(pkgName, "12", String.valueOf(updateInfo.vercode), String.valueOf(updateInfo.level), DeviceInfoUtils.getUpdateType(updateInfo), String.valueOf(updateInfo.originalLevel));
        }
        if (notify) {
            onFailure(new DownloadState(5,9,"cancel download"));
        }

    }

    /**
     * Checks run in order and the first one that fails ends the run: a cancelled task, a cancel
     * check with no tasks left, an empty manager, a zero size, missing file paths, and finally a
     * target that is already complete. Only the checks that call onFailure report a state; an
     * empty manager just returns false.
     */
    public boolean prepareDownload() {
        if (cancelled) {
            onFailure(new DownloadState(5,9,"cancel download"));
            return false;
        }
        if (cancelCheckEnabled && !DownloadManager2.InstanceHolder.instance.hasTasks()) {
            LogUtil.debug("BaseDownload", "someone called CancleDownload ,so stop");
            onFailure(new DownloadState(5,9,"cancel download,stop"));
            return false;
        }

        if (!DownloadManager2.InstanceHolder.instance.hasTasks()) {
            return false;
        }

        // Lowers this worker thread's priority before any file or network work starts.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // build sets totalSize to 0 whenever the real size is not positive, so such updates stop
        // here and the progress divisions later never divide by zero.
        if (totalSize == 0) {
            onFailure(new DownloadState(4,10,"total download is 0"));
            return false;
        }

        if (tempFile == null || targetFile == null) {
            onFailure(new DownloadState(4,10,"unknown error"));
            return false;
        }

        // A target of exactly the expected length counts as finished: an APK is reported as
        // success without downloading, while a leftover patch file is deleted and fetched again,
        // because the patch step deletes its input and must have a fresh copy.
        if (targetFile.exists() && targetFile.length() == totalSize) {
            if (targetFile.getName().endsWith(".patch")) {
                PathManager.getInstance().deleteFile(targetFile.getAbsolutePath());
                LogUtil.debug("BaseDownload", "patch file is exits,delete and go on");
                return true;
            }

            onFailure(new DownloadState(0,0,"success"));

            return false;
        }
        return true;
    }

    public void startDownload() {
        DeviceInfoUtils.adjustFileName(updateInfo);
        PathManager.getInstance().cleanPurgeableFiles(this.tempFile);
        ThresholdManager.getInstance().setMidLimit(pkgName, 50);

        try {
            Map<String, String> params = parseQueryParams(downloadUrl);
            requestToken = buildRequestBody(updateInfo, params);
            url = new URL(getUrlWithoutParams(downloadUrl));
        } catch (MalformedURLException e) {
            LogUtil.error("BaseDownload", "Exception:" + e);
            onFailure(new DownloadState(4,10,"Exception:" + e));
            return;
        }

        // Reset so the first loop pass in innerDownload opens the connection through HttpUtils2
        // with the request body rather than as a plain redirect request.
        redirectCount = 0;
        innerDownload();
    }


    /**
     * Returns null for an empty URL or a parse error, otherwise a map of each non-empty query key
     * to its first value; a URL without a query gives an empty map.
     */
    private static Map<String, String> parseQueryParams(String durl) {
        if (TextUtils.isEmpty(durl)) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        try {
            Uri uri = Uri.parse(durl);
            Set<String> paramNames = uri.getQueryParameterNames();
            for (String key : paramNames) {
                if (!TextUtils.isEmpty(key)) {
                    String value = uri.getQueryParameter(key);
                    map.put(key, value);
                }
            }
            return map;
        } catch (Exception e) {
            LogUtil.error("BaseDownload", "uri parse error", e);
            return null;
        }
    }

    private static String getUrlWithoutParams(String durl) {
        try {
            int start = durl.indexOf(":");
            int end = durl.indexOf("?", start);
            if (end > 0) {
                return durl.substring(0, end);
            }
        } catch (Exception e) {
            LogUtil.error("BaseDownload", "get no params url parse error", e);
        }
        return durl;
    }

    /**
     * The first pass uses the prepared request; each redirect opens a plain connection to the new
     * URL and, if part of the file is already on disk, asks for the rest with a Range header.
     * Exceptions are mapped to states, and the connection is always disconnected.
     */
    private void innerDownload() {
        HttpURLConnection con = null;
        try {
            LogUtil.debug("BaseDownload", "innerDownload durl : " + url);
            // A directory in the temp file's place is removed first, otherwise the file could not
            // be opened for writing.
            if (tempFile.isDirectory()) {
                PathManager.getInstance().deleteDirectory(tempFile.getAbsolutePath());
            }
            // The bytes already saved form the resume point, e.g. 3,000,000 of 10,000,000 bytes
            // reports 0.3 progress and later sends "bytes=3000000-".
            long currentBytes = 0;
            if (!tempFile.exists()) {
                PathManager.getInstance().createFileIfAbsent(tempFile);
            } else {
                currentBytes = tempFile.length();
            }
            notifyProgress((float) currentBytes / (float) this.totalSize);
            while (redirectCount < 4) {
                if (redirectCount == 0) {
                    try {
                        con = HttpUtils2.openConnection(this.url,
                                this.requestToken, 45000, 45000, null);
                    } catch (UnknownHostException e) {
                        // When the host cannot be resolved, the request is retried against the
                        // white-listed domain list from the device provider; with no provider, an
                        // empty list or no connection, the original exception is rethrown.
                        DeviceInfoProvider deviceInfoProvider = ModuleBridgeManager.getInstance().getDeviceInfoProvider();
                        if (deviceInfoProvider == null) {
                            throw e;
                        }
                        List<String> ip = deviceInfoProvider.getDomainWhiteList();
                        if (ip == null || ip.isEmpty()) {
                            throw e;
                        }
                        if (con != null) {
                            con.disconnect();
                        }
                        con = HttpDnsConnector.connect(ip, getUrlWithoutParams(downloadUrl), requestToken);
                        if (con == null) {
                            throw e;
                        }
                    }
                } else {
                    con = (HttpURLConnection) this.url.openConnection();
                    con.setConnectTimeout(45000);
                    con.setReadTimeout(45000);
                    if (currentBytes > 0) {
                        String val = "bytes=" + currentBytes + "-";
                        con.addRequestProperty("Range", val);
                        LogUtil.debug("BaseDownload", "continue download " + tempFile
                                + " current bytes is " + currentBytes);

                    }
                }
                // Redirects are followed by hand so that each hop counts toward the limit of four
                // passes and can carry the Range header.
                con.setInstanceFollowRedirects(false);
                int responseCode = con.getResponseCode();
                LogUtil.debug("BaseDownload", "get ResponseCode " + responseCode
                        + " content Length" + con.getContentLength()
                        + " mRedirectionCount " + redirectCount);


                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        // A 200 response holds the whole file, so the temp file is overwritten; a
                        // 206 holds only the requested range, so it is appended.
                        transferData(con, false);
                        return;
                    case HttpURLConnection.HTTP_PARTIAL:
                        transferData(con, true);
                        return;
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case 307:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                        final String location = con.getHeaderField("Location");
                        // Location is resolved against the current URL, so relative targets such
                        // as "/file.apk" keep the host of the last hop.
                        url = new URL(url, location);
                        redirectCount++;
                        continue;
                    case 416:
                        LogUtil.debug("BaseDownload", con.getResponseMessage() + ", delete temp file.");
                        // 416 means the saved length no longer fits the file on the server; the
                        // temp file is deleted so the next attempt starts from zero.
                        tempFile.delete();
                        onFailure(new DownloadState(1,10,"http range error"));
                        return;
                    default:
                        onFailure(new DownloadState(1,10,"default http response code " + responseCode));
                        return;
                }
            }
        } catch (FileNotFoundException e) {
            LogUtil.error("BaseDownload", "Exception:" + e);
            onFailure(new DownloadState(3,8,"Exception:" + e));
        } catch (SocketException e) {
            LogUtil.error("BaseDownload", "Exception:" + e);
            lastException = e;
            onFailure(new DownloadState(2,2,"Exception:" + e));
        } catch (IOException e) {
            LogUtil.error("BaseDownload", "Exception:" + e);
            // A message containing ENOSPC means the disk is full; it gets its own state and,
            // unlike other I/O errors, leaves lastException unchanged.
            if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("ENOSPC")) {
                onFailure(new DownloadState(3,7,"Exception:" + e));
            } else {
                lastException = e;
                onFailure(new DownloadState(2,8,"Exception:" + e));
            }
        } catch (Exception e) {
            LogUtil.error("BaseDownload", "Exception:" + e);
            onFailure(new DownloadState(4,10,"Exception:" + e));
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Copies the stream into the temp file until end of stream, cancel or pause. Only on end of
     * stream is the temp file copied to the target, deleted, checked against totalSize and, in
     * patch mode, turned into the full package.
     */
    private void transferData(HttpURLConnection con, boolean append) throws IOException {
        LogUtil.debug("BaseDownload", "start transferData " + append);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = con.getInputStream();
            out = new FileOutputStream(tempFile, append);
            // Read after the stream is opened: with append false, FileOutputStream has already
            // truncated the file, so progress starts at 0; with append it starts at the saved
            // length.
            long progress = tempFile.length();
            notifyProgress(progress / (float) this.totalSize);
            byte[] buf = new byte[8192];
            int len = 0;
            long tempSum = 0;
            // Progress is posted about 800 times per file, but at least every 2048 bytes, e.g. 80
            // MB gives 104,857 bytes while 1 MB gives 1310, raised to 2048.
            int interval = (int) (this.totalSize / 800);// 更新800次
            if (interval < 2048) {
                interval = 2048;
            }
            LogUtil.debug("BaseDownload", "pid: " + android.os.Process.myTid() + " writefile start");
            while (true) {
                if (cancelled) {
                    LogUtil.debug("BaseDownload", "pid: " + android.os.Process.myTid() + " download cancel");
                    return;
                }
                if (paused) {
                    LogUtil.debug("BaseDownload", "pid: " + android.os.Process.myTid() + " download paused");
                    return;
                }
                if ((len = in.read(buf)) == -1) {
                    break;
                }

                out.write(buf, 0, len);
                tempSum += len;
                progress += len;
                // The check at the file's end forces a final 1.0 update even when the last chunk
                // is smaller than the interval.
                if (tempSum >= interval || progress >= this.totalSize) {
                    // If cancelled meanwhile, the update is skipped and the next pass returns at
                    // the cancel check at the top of the loop.
                    if (cancelled) {
                        continue;
                    }
                    if (this.totalSize != 0) {
                        notifyProgress(progress / (float) this.totalSize);
                    }
                    tempSum = 0;
                }
            }
            LogUtil.debug("BaseDownload", "pid: " + android.os.Process.myTid() + " writefile end");
            PathManager.copyFile(tempFile, targetFile);
            tempFile.delete();

            if (this.targetFile.exists()) {
                // Size is checked on the copied target; a mismatch is reported with its own state
                // and the target is kept.
                if (this.targetFile.length() == this.totalSize) {
                    if ((updateInfo != null) && (!TextUtils.isEmpty(updateInfo.patch))) {
                        LogUtil.debug("BaseDownload", "patch mode");
                        int resultCode = patchWithChannel(this.targetFile.getAbsolutePath(), updateInfo);
                        if (resultCode == 0) { //成功
                            onFailure(new DownloadState(0,0,"success"));
                        } else {
                            onFailure(new DownloadState(21,11,"patch error" + resultCode));
                        }
                        ModuleBridgeManager.getInstance().getReporter().reportPatchResult(pkgName, updateInfo, String.valueOf(resultCode));
                    } else { //下载完成
                        LogUtil.debug("BaseDownload", "apk mode");
                        onFailure(new DownloadState(0,0,"success"));
                    }

                } else {
                    onFailure(new DownloadState(23,10,"file size is error"));
                }
            } else {
                onFailure(new DownloadState(4,10,"target file not exist"));
            }
        } finally {
            DeviceInfoUtils.closeQuietly(in);
            DeviceInfoUtils.closeQuietly(out);
        }

    }

    final void notifyStarted() {
        mainHandler.post(new PrepareRunnable(this));
    }

    protected void notifyMessage(final String content) {
        mainHandler.post(new SuccessRunnable(this, content));
    }

    final void notifyFinished(DownloadState state) {
        reportStatus(state);
        mainHandler.post(new CancelRunnable(this));
    }

    /**
     * A state with code 21, which transferData uses for a patch error, is marked as waiting when
     * the update level is 9, 8, 7 or 2 and the device is on a mobile network; every state is then
     * posted to the main thread.
     */
    final void notifyResult(DownloadState state) {
        if (state != null && state.getCode() == 21
                && (updateInfo.level == 9 || updateInfo.level == 8
                || updateInfo.level == 7 || updateInfo.level == 2)
                && NetworkUtils.isMobileNetwork(ModuleBridgeManager.getInstance().getContext())) {
            state.markWaiting();
        }
        mainHandler.post(new FailureRunnable(this, state));
    }

    final void notifyDelayed(DownloadState state) {
        // Posted 6 × 1000 = 6000 ms later rather than at once.
        this.mainHandler.postDelayed(new FailureIfIdleRunnable(this, state), 6

                * 1000);
    }

    public void notifyProgress(float progress) {
        mainHandler.post(new BaseProgressRunnable(this, progress));
    }

    protected final void reportStatus(DownloadState state) {
        ModuleBridgeManager.getInstance().getReporter().reportDownloadResult(pkgName, updateInfo,false, String.valueOf(state.getCode()), state.getMessage());
    }

    //补丁合包与校验
    private int patchWithChannel(String newApk, AppUpdateInfo updateinfo) {
        LogUtil.debug("BaseDownload", "start patchWithChannel ");
        int resultCode = -1;
        try {
            String oldApk = PackageInfoManager.getInstance().getSourceDir();
            String newFile = PathManager.getInstance().buildFilePath(pkgName, false);
            PatchInfo patchInfo = new PatchInfo();
            patchInfo.setOldFilePath(oldApk);
            patchInfo.setOutputFilePath(newFile);
            patchInfo.setPatchFilePath(newApk);
            resultCode = PatchManager.getInstance().getPatcher().patch(patchInfo);
            LogUtil.debug("BaseDownload", "patchWithChannel result：" + resultCode);
            if (resultCode == 0) {
                LogUtil.debug("BaseDownload", "patchWithChannel error");
                String filePath = PathManager.getInstance().verifyFileSha256(updateinfo, newFile);
                if (TextUtils.isEmpty(filePath)) {
                    PathManager.getInstance().deleteFile(newFile);
                    resultCode = -2;
                }
            }

        } catch (Exception e) {
            LogUtil.error("BaseDownload", "patchWithChannel error", e);
        }
        LogUtil.debug("BaseDownload", "patchWithChannel : resultcode " + resultCode);
        PathManager.getInstance().deleteFile(newApk);
        return resultCode;
    }

    /**
     * 下载状态回调接口
     */
    public interface ProgressListener {
        /**
         * 下载进度改变
         */
        void onProgressUpdate(float progress, boolean startOrCompleted);
    }

    public static final class DownloadBuilder {
        BaseDownload task;

        public DownloadBuilder(BaseDownload task) {
            this.task = task;
        }

        public final DownloadBuilder setUpdateInfo(AppUpdateInfo updateInfo) {
            this.task.updateInfo = updateInfo;
            return this;
        }

        public final DownloadBuilder setStatusCallback(DownloadListener statusCallback) {
            task.statusCallback = statusCallback;
            return this;
        }

        public final DownloadBuilder setListener(ProgressListener lr) {
            task.listener = lr;
            return this;
        }

        public final DownloadBuilder setCancelCheckEnabled(boolean enabled) {
            task.cancelCheckEnabled = enabled;
            return this;
        }

        public final DownloadBuilder disableRetry() {
            task.retryEnabled = false;
            return this;
        }

        /**
         * With update info, derives the target from the file name and the temp file from the
         * download URL joined to the file name. A negative real size becomes 0, which
         * prepareDownload rejects. Without update info only the package name is set, so
         * prepareDownload will fail on the zero size.
         */
        public final BaseDownload build() {
            if (this.task.updateInfo != null) {
                this.task.targetFile = PathManager.getInstance().getDownloadFile(
                        this.task.updateInfo.filename);
                this.task.tempFile = PathManager.getInstance().getPreDownloadFile(
                        this.task.updateInfo.durl + this.task.updateInfo.filename);
                this.task.totalSize = (this.task.updateInfo.getRealSize() > 0 ?
                        this.task.updateInfo.getRealSize() : 0L);
                this.task.downloadUrl = this.task.updateInfo.durl;
                this.task.downloadInfo = ModuleBridgeManager.getInstance().getModuleRegistry();
                this.task.pkgName = (TextUtils.isEmpty(this.task.updateInfo.getPkgName()) ?
                        PackageInfoManager.getInstance().getPackageName() : this.task.updateInfo.getPkgName());
            }else{
                this.task.pkgName = PackageInfoManager.getInstance().getPackageName();
            }

            return task;
        }
    }
}
