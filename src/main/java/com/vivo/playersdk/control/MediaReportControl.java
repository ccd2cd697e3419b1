/*
 * Counts buffering starts and adds up buffering time in milliseconds in one MediaLoadingInfo.
 * markBufferingStart records the start time, and the next markBufferingEnd adds the elapsed time
 * to the running total.
 */
package com.vivo.playersdk.control;

import com.vivo.playersdk.report.MediaLoadingInfo;

/**
 * Function: 媒体统计管理类<br>
 * <p>
 * 加载时间及加载时间间隔统计处理类.
 */

public class MediaReportControl {

    private MediaLoadingInfo mLoadingInfo; // 上报数据集
    private long mAutoLoadStartTime; // 自动播放时加载开始时间

    public MediaReportControl() {
        mLoadingInfo = new MediaLoadingInfo();
    }

    /**
     * 缓冲开始/启动加载动作时
     */
    public void markBufferingStart() {
        mLoadingInfo.setLoadingCount(mLoadingInfo.loadingCount() + 1); // 加载次数
        mAutoLoadStartTime = System.currentTimeMillis();
    }

    /**
     * 缓冲结束时
     */
    public void markBufferingEnd() {
        long endTime = System.currentTimeMillis(); // 缓冲结束时间
        int loadingInterval = 0; // 加载时间间隔
        // A clock that did not move forward adds 0 instead of a negative interval.
        if (endTime > mAutoLoadStartTime) {
            loadingInterval = (int) (endTime - mAutoLoadStartTime);
        }
        mLoadingInfo.setLoadingInterval(mLoadingInfo.loadingInterval() + loadingInterval);
    }

    public MediaLoadingInfo loadingInfo() {
        return mLoadingInfo;
    }
}
