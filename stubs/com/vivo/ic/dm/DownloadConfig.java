package com.vivo.ic.dm;

import com.vivo.ic.dm.impl.DownloadIntercepter;

/**
 * Stand-in for the maker's download library settings com.vivo.ic.dm.DownloadConfig.
 */
public class DownloadConfig {
    final String mDownloadDir;
    final boolean mAllowDownloadInMobile;
    final boolean mAutoStartDownload;
    final int mConcurrentNum;
    final DownloadNotifier mNotifier;
    final DownloadIntercepter mIntercepter;
    final long mProgressGapMs;
    final int mConnectTimeoutMs;
    final int mReadTimeoutMs;

    private DownloadConfig(Builder builder) {
        mDownloadDir = builder.mDownloadDir;
        mAllowDownloadInMobile = builder.mAllowDownloadInMobile;
        mAutoStartDownload = builder.mAutoStartDownload;
        mConcurrentNum = Math.max(1, builder.mConcurrentNum);
        mNotifier = builder.mNotifier;
        mIntercepter = builder.mIntercepter;
        mProgressGapMs = builder.mProgressGapMs;
        mConnectTimeoutMs = builder.mConnectTimeoutMs;
        mReadTimeoutMs = builder.mReadTimeoutMs;
    }

    public static class Builder {
        private final String mDownloadDir;
        private boolean mAllowDownloadInMobile;
        private boolean mAutoStartDownload;
        private int mConcurrentNum = 1;
        private DownloadNotifier mNotifier;
        private DownloadIntercepter mIntercepter;
        private long mProgressGapMs = 1000;
        private int mConnectTimeoutMs = 20000;
        private int mReadTimeoutMs = 20000;

        public Builder(String downloadDir) {
            mDownloadDir = downloadDir;
        }

        public Builder setAllowDownloadInMobile(boolean allow) {
            mAllowDownloadInMobile = allow;
            return this;
        }

        public Builder setAutoStartDownload(boolean autoStart) {
            mAutoStartDownload = autoStart;
            return this;
        }

        public Builder setConcurrentNum(int num) {
            mConcurrentNum = num;
            return this;
        }

        public Builder setDownloadNotification(DownloadNotifier notifier) {
            mNotifier = notifier;
            return this;
        }

        public Builder setDownloadIntercepter(DownloadIntercepter intercepter) {
            mIntercepter = intercepter;
            return this;
        }

        public Builder setDownloadProgressGapMs(long gapMs) {
            mProgressGapMs = gapMs;
            return this;
        }

        public Builder setConnectTimeoutMs(int timeoutMs) {
            mConnectTimeoutMs = timeoutMs;
            return this;
        }

        public Builder setReadTimeoutMs(int timeoutMs) {
            mReadTimeoutMs = timeoutMs;
            return this;
        }

        public DownloadConfig build() {
            return new DownloadConfig(this);
        }
    }
}
