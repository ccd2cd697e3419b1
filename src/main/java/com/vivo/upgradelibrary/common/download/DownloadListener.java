/*
 * Status callbacks for a download: prepare progress, cancel, failure with its state, and the
 * finished APK path.
 */
package com.vivo.upgradelibrary.common.download;

public interface DownloadListener {
    void prepareDownload(float progress);

    void onDownloadCancel();

    void onDownloadFailed(DownloadState downloadState);

    void onDownloadSuccess(String apkPath);
}
