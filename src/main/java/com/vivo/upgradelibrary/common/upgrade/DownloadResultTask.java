/*
 * Carries one result code from NoUiUpgradeManager to the caller's OnDownloadListener as a Runnable
 * posted to the main thread; the file path passed to onApkDownload is always null here.
 */
package com.vivo.upgradelibrary.common.upgrade;

import com.vivo.upgrade.library.callback.OnDownloadListener;

final class DownloadResultTask implements  Runnable{
    final NoUiUpgradeManager owner;
    final OnDownloadListener listener;
    final int code;
    final String filePath;

    DownloadResultTask(NoUiUpgradeManager upgradeManager, OnDownloadListener downloadListener,
                       int resultCode){
        this.owner = upgradeManager;
        this.listener = downloadListener;
        this.code = resultCode;
        this.filePath = null;
    }
    @Override
    public final void run() {
        listener.onApkDownload(code, filePath);
    }
}
