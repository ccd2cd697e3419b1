/*
 * Progress callback for a DownloadTask; unlike BaseProgressRunnable, it passes whether the task is
 * waiting to retry as the second flag, read when the runnable runs.
 */
package com.vivo.upgradelibrary.common.download;

final class TaskProgressRunnable implements Runnable {
    final DownloadTask task;
    final float progress;

    TaskProgressRunnable(DownloadTask task, float progress) {
        this.task = task;
        this.progress = progress;
    }

    @Override
    public final void run() {
        if (task.listener != null) {
            task.listener.onProgressUpdate(progress, task.isRetryWaiting());
        }
    }
}
