/*
 * Ends a successful download: updates the package's mid limit, removes the task from
 * DownloadManager2 so a new one can be submitted, then hands the file path to the status callback.
 */
package com.vivo.upgradelibrary.common.download;

import com.vivo.upgradelibrary.common.manager.ThresholdManager;

final class SuccessRunnable implements Runnable {
    final BaseDownload task;
    final String filePath;

    SuccessRunnable(BaseDownload task, String filePath) {
        this.task = task;
        this.filePath = filePath;
    }

    @Override
    public final void run() {
        ThresholdManager.getInstance().setMidLimit(task.pkgName, 60);
        DownloadManager2.getInstance().removeTask(task.pkgName);
        if (task.statusCallback != null) {
            task.statusCallback.onDownloadSuccess(filePath);
        }
    }
}
