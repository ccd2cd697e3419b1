/*
 * Download task with a retry policy: on a network failure it reruns itself up to five times at
 * once, then registers a NetworkChangeMonitor and waits for connectivity callbacks, which resume
 * it through DownloadManager2. Its atomic flags are read by the manager and by runnables posted to
 * the main handler. retryWaiting marks a task parked for retry, stopping is held from
 * startDownload until onFailure, and mobileRetryPending records whether the task was submitted on
 * mobile data. Failures end in the inherited notify methods, chosen by the state's code.
 */
package com.vivo.upgradelibrary.common.download;

import android.os.Process;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.PathManager;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class DownloadTask extends BaseDownload implements NetworkChangeMonitor.NetworkStateListener, Runnable {
    /**
     * Counts onMobileConnected calls while retry is enabled; only the first three ask for a
     * resume.
     */
    private int mobileRetryCount = 0;
    /**
     * Counts Wi-Fi-triggered resumes; at 30, both onWifiConnected and a network failure stop
     * retrying.
     */
    private AtomicInteger wifiRetryCount = new AtomicInteger(0);
    private AtomicBoolean retryWaiting = new AtomicBoolean(false);
    private AtomicBoolean mobileRetryPending = new AtomicBoolean(false);
    private AtomicBoolean stopping = new AtomicBoolean(false);
    // 已经重试的次数
    private int retryCount;

    /**
     * Marks the app store unusable, then binds the default one only on a device that is not
     * restricted and has writable external storage, and announces the start before the inherited
     * preparation runs.
     */
    @Override
    public final boolean prepareDownload() {
        LogUtil.log("DownloadTask","start download " + targetFile + " in thread " + Process.myTid());
        if (downloadInfo != null) {
            downloadInfo.setAppStoreUsable(false);
            if (!DeviceInfoUtils.isRestrictedDevice(ModuleBridgeManager.getInstance().getContext())) {
                if (PathManager.getInstance().canWriteExternalStorage()) {
                    downloadInfo.bindDefaultAppStore();
                } else {
                    LogUtil.log("DownloadTask","tryBindAppStore no ExternalStorage");
                }
            }
        }
        notifyStarted();
        return super.prepareDownload();
    }

    @Override
    public final void startDownload() {
        // Set true here and cleared only in onFailure, so isStopping reports true from the start
        // of an attempt until it fails.
        stopping.set(true);
        super.startDownload();
    }

    public final void setMobileRetryPending(boolean pending) {
        mobileRetryPending.set(pending);
    }

    /**
     * Returns the flag putTask set from the network type; resumeTask treats true as a reason to
     * skip mobile-triggered resumes.
     */
    public final boolean innerDownload() {
        return mobileRetryPending.get();
    }

    public final boolean isRetryWaiting() {
        return retryWaiting.get();
    }

    public final void setRetryWaiting(boolean waiting) {
        retryWaiting.set(waiting);
    }

    public final boolean isStopping() {
        return stopping.get();
    }

    /**
     * Each failure first clears stopping. Code 0 reports a file path, code 5 finishes, code 2 goes
     * through the retry policy, and any other code reports the result. Every branch except the
     * retry wait leaves retryWaiting false.
     */
    @Override
    public final void onFailure(DownloadState state) {
        stopping.set(false);
        // 网络失败时保留网络监听，以便网络恢复后继续下载
        if (state.getCode() != 2) {
            unregisterNetworkMonitor();
        }
        switch (state.getCode()) {
            case 0:
                // For a target ending in .patch, the message is the package's path from
                // PathManager instead of the patch file's own path; with no target file, no
                // message is sent.
                if (targetFile != null) {
                    String path = targetFile.getAbsolutePath();
                    if (path != null && path.endsWith(".patch")) {
                        notifyMessage(PathManager.getInstance().buildFilePath(pkgName, false));
                    } else {
                        notifyMessage(path);
                    }
                }
                retryWaiting.set(false);
                break;
            case 2:
                LogUtil.log("DownloadTask","download network failed and retrytimes is " + retryCount);
                // Once Wi-Fi has resumed the task 30 times, the failure is final.
                if (wifiRetryCount.get() >= 30) {
                    retryWaiting.set(false);
                    notifyResult(state);
                    break;
                }

                // Trace with retry enabled: failures with retryCount at 0 to 4 take the else
                // branch, each incrementing the count and calling run() again. The failure seen
                // with retryCount at 5 registers the monitor, parks the task in retry waiting and
                // reports a delayed state. With retry disabled, that failure reports the result
                // instead.
                if (retryCount >= 5 && retryEnabled) {
                    if (retryEnabled) {
                        if (stateListener == null) {
                            stateListener = new NetworkChangeMonitor(this);
                        }
                        // A NetworkCallback receives onAvailable for networks already up right
                        // after registration, and the legacy receiver gets the sticky connectivity
                        // broadcast, so a connected device may resume the task at once.
                        stateListener.register(ModuleBridgeManager.getInstance().getContext());
                    }
                    retryWaiting.set(true);
                    notifyDelayed(state);
                } else {
                    if (retryCount < 5) {
                        retryWaiting.set(false);
                        retryCount++;
                        // run() reruns the whole task on this thread rather than resubmitting it
                        // to DownloadExecutor.
                        run();
                        break;
                    }
                    notifyResult(state);
                }
                break;
            case 5:
                retryWaiting.set(false);
                notifyFinished(state);
                break;
            default:
                retryWaiting.set(false);
                notifyResult(state);
                break;
        }
    }

    @Override
    public final void notifyProgress(float progress) {
        // Progress goes through mainHandler rather than being delivered on the download thread.
        mainHandler.post(new TaskProgressRunnable(this, progress));
    }

    @Override
    protected final void notifyMessage(String message) {
        retryWaiting.get();
        // Reports the download result to the bridge's reporter, with true as its flag, before the
        // inherited message delivery.
        ModuleBridgeManager.getInstance().getReporter().reportDownloadResult(pkgName, updateInfo, true, "", "");
        super.notifyMessage(message);
    }

    private void unregisterNetworkMonitor() {
        if (stateListener != null) {
            stateListener.unregister(ModuleBridgeManager.getInstance().getContext());
        }
    }

    /**
     * Trace with retry enabled: calls with the count at 0, 1 and 2 ask the manager to resume,
     * which it refuses when the task was submitted on mobile data. The call at 3 reports state 25
     * instead, and later calls only increment the count. Nothing happens while retry is disabled.
     */
    @Override
    public final void onMobileConnected() {
        LogUtil.log("DownloadTask","connect mobile and mobile retry times：" + mobileRetryCount);
        if (retryEnabled) {
            if (mobileRetryCount < 3) {
                DownloadManager2.getInstance().resumeTask(pkgName, false);
            }
            if (mobileRetryCount == 3) {
                reportStatus(new DownloadState(25, 2, "Exception:" + lastException));
            }
            mobileRetryCount++;
        }
    }

    @Override
    public final void onWifiConnected() {
        LogUtil.log("DownloadTask","connect wifi and wifi retry times：" + wifiRetryCount.get());
        if (retryEnabled) {
            // The count is read once and written back plus one, so it grows only when a resume is
            // requested.
            int currentWifiRetryCounts = wifiRetryCount.get();
            if (currentWifiRetryCounts < 30) {
                LogUtil.log("DownloadTask","continue download");
                DownloadManager2.getInstance().resumeTask(pkgName, true);
                wifiRetryCount.set(currentWifiRetryCounts + 1);
            } else {
                unregisterNetworkMonitor();
                // After 30 resumes the monitor is removed. A failure with code 24 is raised only
                // if the manager says the task is still stopping, and it reaches onFailure's
                // default branch.
                if (DownloadManager2.getInstance().isTaskStopping(pkgName)) {
                    onFailure(new DownloadState(24, 2, "Exception:" + lastException));
                }
            }
        }
    }

    /**
     * Drops the app store binding that prepareDownload may have made.
     */
    @Override
    public final void onRetry() {
        if (downloadInfo != null) {
            downloadInfo.unbindAppStore();
        }
    }
}
