package com.vivo.ic.dm.impl;

import com.vivo.ic.dm.DownloadInfo;
import com.vivo.ic.dm.StopRequestException;
import com.vivo.ic.dm.network.IHttpDownload;

/**
 * Stand-in for the maker's download library callback com.vivo.ic.dm.impl.DownloadLifeListener:
 * the engine reports each step of a download's life through it.
 */
public interface DownloadLifeListener {
    void onBeforeDownload(DownloadInfo info);

    void onBeforeRequest(DownloadInfo info);

    void onAfterRequest(DownloadInfo info) throws StopRequestException;

    void onRequestFailed(DownloadInfo info, IHttpDownload httpDownload) throws StopRequestException;

    void onDownloadStatusChanged(DownloadInfo info, int status);

    void onDownloadSizeChange(DownloadInfo info, long currentSize, long totalSize, long speed);

    void onDownloadSpeedChange(DownloadInfo info, long speed);

    void onDownloadPaused(DownloadInfo info, int reason);

    void onDownloadPausedByNetChange(long[] downloadIds);

    void onDownloadStartByNetChange(long[] downloadIds);

    void onDownloadSucceed(DownloadInfo info, int status);

    void onDownloadFailed(DownloadInfo info, int status);
}
