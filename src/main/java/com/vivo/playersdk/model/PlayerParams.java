/*
 * Serializable holder of playback settings: URL, title, resume point, feature switches, a preload
 * mode and probe, analysis, frame and timeout tuning values. Only the single-URL constructor fills
 * the tuning values with defaults; the no-argument constructor reaches it through delegation,
 * while the three-argument constructor leaves them at zero and false. Every setter stores its
 * value as given except two: setPreloadMode range-checks it and setTimeout rescales it.
 */
package com.vivo.playersdk.model;

import java.io.Serializable;

public class PlayerParams implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int PRELOAD_MODE_SHORT_PERIOD = 0;
    public static final int PRELOAD_MODE_MEDIUM_PERIOD = 1;
    public static final int PRELOAD_MODE_LONG_PERIOD = 2;
    /**
     * Default is the long-period mode, value 2.
     */
    public static final int PRELOAD_MODE_DEFAULT = PRELOAD_MODE_LONG_PERIOD;

    private boolean supportUrlRedirect = false; // 是否在播放前，进行url302跳转

    private boolean openTrafficStat = false;

    /**
     * 是否打开全局缓存
     */
    private boolean cacheMedia = false;

    /**
     * 是否禁用代理
     */
    private boolean disableProxy = false;

    /**
     * 是否需要使用定制的loadControl参数
     */
    private boolean useCustomLoadControl = false;

    /**
     * 预加载模式
     */
    private int preloadMode = PRELOAD_MODE_DEFAULT;


    private String playUrl;
    private String title;
    private int bookmarkPoint; // 续播点

    /**
     * Default parameters.
     * Declaration here for clear view.
     */
    private long mProbeSize;
    private long mAnalyzeDuration;
    private boolean mShouldFlushPackets;
    private boolean mShouldPacketBuffering;
    private int mFrameDropCount;
    private int mFirstFrameLoadCount;
    private int mAnalyzeFrameCount;
    private int mSkipLoopFilter;
    private long mTimeout;         // 网络超时, 微秒

    /**
     * Leaves every tuning field at its Java default (0 or false) because it does not call the
     * single-URL constructor.
     */
    public PlayerParams(String playUrl, int bookmarkPoint, String title) {
        this.bookmarkPoint = bookmarkPoint;
        this.playUrl = playUrl;
        this.title = title;
    }

    public PlayerParams() {
        // Delegates with an empty URL, so the tuning defaults are still applied and the title is
        // also empty.
        this("");
    }

    public PlayerParams(String playUrl) {
        // The title defaults to the URL and the bookmark point to 0 before the tuning defaults are
        // set.
        this(playUrl, 0, playUrl);
        // 10 * 1024 = 10240.
        mProbeSize = 10 * 1024;
        mAnalyzeDuration = 100;
        mShouldFlushPackets = true;
        mShouldPacketBuffering = false;
        mFrameDropCount = 5;
        mFirstFrameLoadCount = 2;
        mAnalyzeFrameCount = 2;
        mSkipLoopFilter = 48;
        // 60 * 1000 * 1000 = 60,000,000 microseconds, which is 60 seconds.
        mTimeout = 60 * 1000 * 1000;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getBookmarkPoint() {
        return bookmarkPoint;
    }

    public void setBookmarkPoint(int msec) {
        bookmarkPoint = msec;
    }

    public boolean isSupportUrlRedirect() {
        return supportUrlRedirect;
    }

    public void setSupportUrlRedirect(boolean supportUrlRedirect) {
        this.supportUrlRedirect = supportUrlRedirect;
    }

    public boolean isOpenTrafficStat() {
        return openTrafficStat;
    }

    public void setOpenTrafficStat(boolean openTrafficStat) {
        this.openTrafficStat = openTrafficStat;
    }

    public boolean isCacheMedia() {
        return cacheMedia;
    }

    public void setCacheMedia(boolean cacheMedia) {
        this.cacheMedia = cacheMedia;
    }

    public boolean isDisableProxy() {
        return disableProxy;
    }

    public void setDisableProxy(boolean disableProxy) {
        this.disableProxy = disableProxy;
    }

    public void setUseCustomLoadControl(boolean use) {
        this.useCustomLoadControl = use;
    }

    public boolean isUseCustomLoadControl() {
        return this.useCustomLoadControl;
    }

    public void setPreloadMode(int preloadMode) {
        // Values outside 0..2 are ignored and the previous mode is kept.
        if (preloadMode < PRELOAD_MODE_SHORT_PERIOD || preloadMode > PRELOAD_MODE_LONG_PERIOD) {

            return;
        }

        this.preloadMode = preloadMode;
    }

    public int getPreloadMode() {
        return this.preloadMode;
    }

    public void setProbeSize(long mProbeSize) {
        this.mProbeSize = mProbeSize;
    }

    public long getProbeSize() {
        return mProbeSize;
    }

    public void setAnalyzeDuration(long mAnalyzeDuration) {
        this.mAnalyzeDuration = mAnalyzeDuration;
    }

    public long getAnalyzeDuration() {
        return mAnalyzeDuration;
    }

    public void setShouldFlushPackets(boolean mShouldFlushPackets) {
        this.mShouldFlushPackets = mShouldFlushPackets;
    }

    public boolean shouldFlushPackets() {
        return mShouldFlushPackets;
    }

    public void setShouldPacketBuffering(boolean mShouldPacketBuffering) {
        this.mShouldPacketBuffering = mShouldPacketBuffering;
    }

    public boolean shouldPacketBuffering() {
        return mShouldPacketBuffering;
    }

    public void setFrameDropCount(int mFrameDropCount) {
        this.mFrameDropCount = mFrameDropCount;
    }

    public int frameDropCount() {
        return mFrameDropCount;
    }

    public void setFirstFrameLoadCount(int mFirstFrameLoadCount) {
        this.mFirstFrameLoadCount = mFirstFrameLoadCount;
    }

    public int firstFrameLoadCount() {
        return mFirstFrameLoadCount;
    }

    public void setAnalyzeFrameCount(int mAnalyzeFrameCount) {
        this.mAnalyzeFrameCount = mAnalyzeFrameCount;
    }

    public int getAnalyzeFrameCount() {
        return mAnalyzeFrameCount;
    }

    public void setSkipLoopFilter(int skipLoopFilter) {
        this.mSkipLoopFilter = skipLoopFilter;
    }

    public int getSkipLoopFilter() {
        return mSkipLoopFilter;
    }

    public void setTimeout(int mTimeout) {
        // Scales the argument by a million, so 60 stores 60,000,000 microseconds, the same as the
        // default.
        this.mTimeout = mTimeout * 1000 * 1000L;
    }

    public long getTimeout() {
        return mTimeout;
    }
}
