/*
 * Runs an update download with no progress UI and passes each outcome to the optional
 * downloadListener. download submits the request through the base class. When update info is
 * present, it also sends one report built from the version code, level, update type and original
 * level. prepareUpgrade always starts a download with justDownload false. A finished download and
 * an already-present file both report status 0 with the path. A failure reports the state's level
 * and a cancel reports 9, both with a null path.
 */
package com.vivo.upgradelibrary.normal.upgrademode;

import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.upgrade.BaseUpgrade;
import com.vivo.upgradelibrary.common.download.DownloadState;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;

/**
 * 不含进度条等UI界面下载模块
*/
public class NoUiDownloadAndUpgrade extends BaseUpgrade {

    public NoUiDownloadAndUpgrade(Builder build) {
        super(build);
    }

    /**
     * Does nothing in this mode, so progress reaches the listener only through onProgressUpdate.
     */
    @Override
    public void prepareDownload(float progress) {

    }

    @Override
    public void onProgressUpdate(float progress, boolean isNeedDownload) {
        // isNeedDownload is not consulted; every update is forwarded whenever a listener is set.
        if (downloadListener != null) {
            downloadListener.onProgress(progress);
        }
    }

    @Override
    public void download(final boolean justDownload) {
        submitRequest(justDownload);
        if (updateInfo != null) {
            ModuleBridgeManager.getInstance().getReporter()
                    .report(pkgName, "11", String.valueOf(updateInfo.vercode), String.valueOf(updateInfo.level),
                            DeviceInfoUtils.getUpdateType(updateInfo), String.valueOf(updateInfo.originalLevel));
        }
    }

    @Override
    public void prepareUpgrade(boolean justdownload) {
        download(false);
    }

    @Override
    public void dealDownloadFileExist(String filePath) {
        super.dealDownloadFileExist(filePath);
        if (downloadListener != null) {
            downloadListener.onApkDownload(0, filePath);
        }
    }

    @Override
    public void onDownloadSuccess(String filePath) {
        if (downloadListener != null) {
            downloadListener.onApkDownload(0, filePath);
        }
    }

    @Override
    public void onDownloadFailed(DownloadState state) {
        if (downloadListener != null) {
            downloadListener.onApkDownload(state.getLevel(), null);
        }
    }

    @Override
    public void onDownloadCancel() {
        if (downloadListener != null) {
            downloadListener.onApkDownload(9, null);
        }
    }
}
