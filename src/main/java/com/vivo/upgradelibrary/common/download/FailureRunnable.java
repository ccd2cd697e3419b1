/*
 * Ends a failed task: updates the package's mid limit unless the state is marked waiting, removes
 * the task from DownloadManager2, reports the status, then notifies the callback.
 */
package com.vivo.upgradelibrary.common.download;

import com.vivo.upgradelibrary.common.manager.ThresholdManager;

final class FailureRunnable implements Runnable {
    final BaseDownload task;
    final DownloadState state;

    FailureRunnable(BaseDownload task, DownloadState state) {
        this.task = task;
        this.state = state;
    }

    @Override
    public final void run() {
        // A null state also gets the limit update.
        if (state == null || state.getCode() != 22) {
            ThresholdManager.getInstance().setMidLimit(task.pkgName, 60);
        }
        // Removing the task before the callback lets the callback submit a new task for the
        // package, which putTask could otherwise drop while this task is still registered.
        DownloadManager2.getInstance().removeTask(task.pkgName);
        task.reportStatus(state);
        if (task.statusCallback != null) {
            task.statusCallback.onDownloadFailed(state);
        }
    }
}
