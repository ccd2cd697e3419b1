/*
 * Callback for downloadApk: progress updates, then a result code with the apk path.
 */
package com.vivo.upgrade.library.callback;

public interface OnDownloadListener {
    void onApkDownload(int code, String path);

    void onProgress(float progress);
}
