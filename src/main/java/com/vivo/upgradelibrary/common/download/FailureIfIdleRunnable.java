/*
 * Delivers a failure to the status callback only while DownloadManager2 holds tasks and this
 * package's task is not stopping; otherwise it only logs. Unlike FailureRunnable, it neither
 * removes the task nor reports the status, so the task stays registered.
 */
package com.vivo.upgradelibrary.common.download;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ThresholdManager;

final class FailureIfIdleRunnable implements Runnable {
    final BaseDownload task;
    final DownloadState state;

    FailureIfIdleRunnable(BaseDownload task, DownloadState state) {
        this.task = task;
        this.state = state;
    }

    @Override
    public final void run() {
        if (DownloadManager2.getInstance().hasTasks() && !DownloadManager2.getInstance().isTaskStopping(task.pkgName)) {
            ThresholdManager.getInstance().setMidLimit(task.pkgName, 60);
            if (task.statusCallback != null) {
                task.statusCallback.onDownloadFailed(state);
            }
        } else {
            LogUtil.log("BaseDownload","not has download task or has downloading task,don't callback");
        }
    }
}
