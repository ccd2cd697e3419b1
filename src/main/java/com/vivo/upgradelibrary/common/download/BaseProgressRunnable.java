/*
 * Forwards a captured progress value to a BaseDownload's listener, always with false as the second
 * flag, and does nothing when the listener is null.
 */
package com.vivo.upgradelibrary.common.download;

final class BaseProgressRunnable implements Runnable {
    final BaseDownload task;
    final float progress;

    BaseProgressRunnable(BaseDownload task, float progress) {
        this.task = task;
        this.progress = progress;
    }

    @Override
    public final void run() {
        if (task.listener != null) {
            task.listener.onProgressUpdate(progress, false);
        }
    }
}
