/*
 * Holds two integers, a loading count and a loading interval, each stored by a setter and returned
 * unchanged by its getter; both start at zero.
 */
package com.vivo.playersdk.report;

public class MediaLoadingInfo {
    private int mLoadingCount = 0;
    private int mLoadingInterval = 0;

    public void setLoadingCount(int mCount) {
        mLoadingCount = mCount;
    }

    public void setLoadingInterval(int mInterval) {
        mLoadingInterval = mInterval;
    }

    public int loadingCount() {
        return mLoadingCount;
    }

    public int loadingInterval() {
        return mLoadingInterval;
    }

}
