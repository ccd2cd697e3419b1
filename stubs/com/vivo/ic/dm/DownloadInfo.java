package com.vivo.ic.dm;

/**
 * Stand-in for the maker's download library record com.vivo.ic.dm.DownloadInfo: one download as
 * the engine keeps it (persisted by DownloadManager).
 */
public class DownloadInfo {
    long mId = -1;
    String mUri;
    String mFileName;
    String mActualPath;
    String mTitle;
    int mVisibility;
    int mAllowedNetworkTypes;
    volatile int mStatus = Downloads.Impl.STATUS_PENDING;
    volatile long mCurrentBytes;
    volatile long mTotalBytes = -1;
    String mErrorMsg;
    String mRequestUri;

    // run-time control, not persisted
    volatile boolean mRunning;
    volatile int mStopRequest;

    public long getId() {
        return mId;
    }

    public int getStatus() {
        return mStatus;
    }

    public long getCurrentBytes() {
        return mCurrentBytes;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    /** The target path the download was started with (the "_data" value). */
    public String getFileName() {
        return mFileName;
    }

    /** The URL actually requested, after redirects. */
    public String getRequestUri() {
        return mRequestUri != null ? mRequestUri : mUri;
    }

    public boolean isDownloading() {
        return mStatus == Downloads.Impl.STATUS_RUNNING || mStatus == Downloads.Impl.STATUS_PENDING;
    }

    /** Where the bytes are written; by default the file name given at start. */
    public void setActualPath(String path) {
        mActualPath = path;
    }

    String getTargetPath() {
        return mActualPath != null ? mActualPath : mFileName;
    }
}
