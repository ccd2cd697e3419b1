/*
 * Delivers a cancellation: logs it, sets the package's mid limit to 60 in ThresholdManager, then
 * tells the task's status callback, if one is set. Unlike the success and failure runnables, it
 * leaves the task registered in DownloadManager2.
 */
package com.vivo.upgradelibrary.common.download;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ThresholdManager;

final class CancelRunnable implements Runnable {
    final BaseDownload task;

    CancelRunnable(BaseDownload task) {
        this.task = task;
    }

    @Override
    public final void run() {
        LogUtil.log("BaseDownload","callback download cancel");
        ThresholdManager.getInstance().setMidLimit(task.pkgName, 60);
        if (task.statusCallback != null) {
            task.statusCallback.onDownloadCancel();
        }
    }
}
