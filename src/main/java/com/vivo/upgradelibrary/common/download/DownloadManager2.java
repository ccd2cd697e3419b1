/*
 * Process-wide registry of downloads keyed by package name, holding at most one task per package.
 * putTask records a new task and submits it to DownloadExecutor, and resumeTask resubmits a
 * DownloadTask parked in retry waiting. The success and failure runnables call removeTask when a
 * task ends. All methods are synchronized on the single instance, and each is a no-op or returns
 * false while the map is empty.
 */
package com.vivo.upgradelibrary.common.download;

import android.os.Build;
import android.util.ArrayMap;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

public final class DownloadManager2 {
    private Map<String, BaseDownload> tasks;

    private DownloadManager2() {
        // ArrayMap exists from API 19 on; older devices fall back to HashMap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            tasks = new ArrayMap<>();
        } else {
            tasks = new HashMap<>();
        }
    }

    public static DownloadManager2 getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * A new task replaces an existing one for the same package only when the old one is a
     * DownloadTask waiting to retry, which is first cancelled with false. Any other existing task
     * makes this call return without submitting. Example: while a package's task is still
     * downloading, a second putTask for it is ignored.
     */
    public final synchronized void putTask(String pkgName, BaseDownload task) {
        if (task == null) return;
        if (tasks != null && tasks.size() > 0) {
            BaseDownload oldTask = tasks.get(pkgName);
            if (oldTask != null) {
                if (oldTask instanceof DownloadTask) {
                    if (!((DownloadTask) oldTask).isRetryWaiting()) {
                        return;
                    }
                    oldTask.cancel(false);
                } else {
                    return;
                }
            }
        }
        // Records whether the device is on a mobile network at submit time; resumeTask later
        // refuses mobile-triggered resumes for such a task.
        if (task instanceof DownloadTask) {
            ((DownloadTask) task).setMobileRetryPending(NetworkUtils.isMobileNetwork(ModuleBridgeManager.getInstance().getContext()));
        }
        tasks.put(pkgName, task);
        DownloadExecutor.submit(task);
    }

    /**
     * 恢复下载任务
     */
    public final synchronized void resumeTask(String pkgName, boolean ignoreTotalRetry) {
        // Only a DownloadTask in retry waiting that is not stopping is resubmitted, and one
        // submitted on mobile data is also skipped when ignoreTotalRetry is false. DownloadTask
        // passes false from onMobileConnected and true from onWifiConnected, so Wi-Fi can resume a
        // task that mobile cannot.
        if (tasks != null && tasks.size() > 0) {
            BaseDownload baseTask = tasks.get(pkgName);
            if (baseTask instanceof DownloadTask && ((DownloadTask) baseTask).isRetryWaiting()) {
                if (((DownloadTask) baseTask).isStopping()) return;
                if (((DownloadTask) baseTask).innerDownload() && !ignoreTotalRetry)
                    return;

                // The flag is cleared before the same task object is resubmitted, so a second
                // resume call finds it not waiting and submits nothing.
                LogUtil.log("DownloadManager","execute continue download task!");
                ((DownloadTask) baseTask).setRetryWaiting(false);
                DownloadExecutor.submit(baseTask);
            } else {
                LogUtil.log("DownloadManager","download task is not waiting to retry");
            }
        }
    }

    public final synchronized void removeTask(String pkgName) {
        if (tasks != null && tasks.size() > 0) {
            tasks.remove(pkgName);
        }
    }

    /**
     * Cancels with true and reports whether a task existed; the entry stays in the map until
     * removeTask is called.
     */
    public final synchronized boolean cancelTask(String pkgName) {
        if (tasks != null && tasks.size() > 0) {
            BaseDownload task = tasks.get(pkgName);
            if (task != null) {
                task.cancel(true);
                return true;
            }
        }
        return false;
    }

    public final synchronized boolean hasTasks() {
        return tasks != null && tasks.size() > 0;
    }

    /**
     * False when the package has no task or its task is not a DownloadTask.
     */
    public final synchronized boolean isTaskStopping(String pkgName){
        if (tasks != null && tasks.size() > 0) {
            BaseDownload task = tasks.get(pkgName);
            if (task != null && task instanceof DownloadTask) {
                return (((DownloadTask) task).isStopping());
            }
        }
        return false;
    }

    /**
     * The holder class creates the instance on the first getInstance call, relying on JVM class
     * initialization for thread safety.
     */
    static final class InstanceHolder {
        static DownloadManager2 instance = new DownloadManager2();
    }
}
