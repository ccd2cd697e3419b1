/*
 * Reports how much of the download already exists before it starts: the temp file's length divided
 * by totalSize, or 0 with no temp file. Example: 2,500,000 of 10,000,000 bytes gives 0.25.
 */
package com.vivo.upgradelibrary.common.download;

final class PrepareRunnable implements Runnable {
    final BaseDownload task;

    PrepareRunnable(BaseDownload task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (task.statusCallback != null) {
            task.statusCallback.prepareDownload(task.tempFile == null ? 0.0F : (float) task.tempFile.length() / task.totalSize);
        }
    }
}
