/*
 * Implements the shared part of IMediaPlayer for concrete players. It keeps two kinds of
 * callbacks: single, weakly held listeners that the notify* methods call synchronously, and a set
 * of IPlayerListener objects that the dispatch* methods post to the main thread. openPlay records
 * the container format and the traffic-stat setting, optionally resolves a URL redirect, and then
 * passes the parameters to the subclass through applyPlayerParams. dispatchCmd(OPEN) and the first
 * later STARTED state together measure load time. While trafficStatRunning is set, a main-thread
 * runnable samples received bytes once per second to derive buffering speed; the state,
 * completion, error and release paths set or clear that flag.
 */
package com.vivo.playersdk.player.base;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.vivo.playersdk.common.AppTrafficStats;
import com.vivo.playersdk.common.Constants;
import com.vivo.playersdk.common.LogEx;
import com.vivo.playersdk.common.ProxyConfig;
import com.vivo.playersdk.common.UrlRedirectUtil;
import com.vivo.playersdk.control.MediaReportControl;
import com.vivo.playersdk.model.MediaTrackInfo;
import com.vivo.playersdk.model.PlayerParams;
import com.vivo.playersdk.player.impl.ExoPlayerImpl;
import com.vivo.playersdk.report.MediaLoadingInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class BasePlayerImpl implements IMediaPlayer {
    private static final String TAG = "BasePlayerImpl";
    protected PlayerViewListener playerViewListener;
    /**
     * The single listeners are held only through WeakReference, so a listener with no other strong
     * reference can be collected, after which its notify* call silently does nothing.
     */
    private WeakReference<OnPreparedListener> preparedListener;
    private WeakReference<OnCompletionListener> completionListener;
    private WeakReference<OnBufferingUpdateListener> bufferingUpdateListener;
    private WeakReference<OnSeekCompleteListener> seekCompleteListener;
    private WeakReference<OnVideoSizeChangedListener> videoSizeChangedListener;
    private WeakReference<OnErrorListener> errorListener;
    private WeakReference<OnInfoListener> infoListener;

    protected String playingVideoTitle = "";
    /**
     * Set by dispatchCmd(OPEN) and reset to 0 by the first STARTED state; non-zero means an open
     * is waiting for its first start.
     */
    private long openTimeMillis = 0;
    protected String mediaUrl = "";
    private String containerFormat = "unknown";

    private Handler mainHandler;
    /**
     * Despite its name, this holds the previous received-byte reading from speedMonitor, not a
     * time; 0 means no sample has been taken yet.
     */
    private long lastBufferingTimeMillis = 0;
    private AppTrafficStats speedMonitor;
    /**
     * Gates rescheduling of the sampling runnable; checkBufferingSpeed only reposts itself while
     * this is true.
     */
    private boolean trafficStatRunning = false;
    private boolean trafficStatEnabled = false;

    private long globalBufferingSpeed = 0;
    private final Runnable checkBufferingSpeedRunnable = new Runnable() {
        @Override
        public void run() {
            checkBufferingSpeed();
        }
    };

    /**
     * A copy-on-write set ignores duplicate listeners, and each dispatch loop iterates a snapshot,
     * so add or remove during a loop does not throw ConcurrentModificationException.
     */
    final private CopyOnWriteArraySet<IPlayerListener> playListeners = new CopyOnWriteArraySet<IPlayerListener>();
    protected ProxyConfig proxyManager;

    protected MediaReportControl mediaReportControl;

    public BasePlayerImpl(Context context) {
        // Every post in this class goes to the main looper, so IPlayerListener callbacks and speed
        // sampling run on the main thread; context must not be null.
        mainHandler = new Handler(context.getMainLooper());
        speedMonitor = new AppTrafficStats(context);
        proxyManager = new ProxyConfig();
        mediaReportControl = new MediaReportControl();
    }

    private void parseContainerFormat(String dataSource) {
        if (!TextUtils.isEmpty(dataSource)) {
            int dot = dataSource.lastIndexOf(".");
            if (dot != -1) {
                containerFormat = dataSource.substring(dot + 1);
            }
        }
    }

    @Override
    public String getContainerFormat() {
        return containerFormat;
    }

    @Override
    public String getPlayingVideoTitle() {
        return playingVideoTitle;
    }

    @Override
    public void openPlay(final PlayerParams playerParams) {
        parseContainerFormat(playerParams.getPlayUrl());

        // Stored before either branch so that startTrafficStat, whether called directly or from
        // the redirect callback, sees the setting for this open.
        trafficStatEnabled = playerParams.isOpenTrafficStat();

        // With redirect support, applyPlayerParams and startTrafficStat run only after the
        // callback delivers a non-empty URL; until then the subclass receives no parameters.
        if(playerParams.isSupportUrlRedirect()){
            // 执行重定向逻辑
            UrlRedirectUtil urlRedirectUtil = new UrlRedirectUtil(new UrlRedirectUtil.UrlRedirectListener() {
                @Override
                public void onUrlRedirected(String redirectUrl) {
                    if (!TextUtils.isEmpty(redirectUrl)) {
                        playerParams.setPlayUrl(redirectUrl);
                        applyPlayerParams(playerParams); // 设置参数
                        startTrafficStat(); // 开启流量监控
                    } else {
                        // 处理 URL 重定向失败的情况
                        if(BasePlayerImpl.this instanceof ExoPlayerImpl){
                            dispatchError(202500,
                                    "UrlRedirect Fail",
                                    null);
                            notifyError(200000,
                                    202500,
                                    null);
                        }else {
                            dispatchError(100003,
                                    "UrlRedirect Fail",
                                    null);
                            notifyError(100003,
                                    100003,
                                    null);
                        }
                    }
                }
            },proxyManager);

            // The redirect util was built with the same ProxyConfig instance that setProxy fills,
            // so proxy settings applied beforehand are used here.
            urlRedirectUtil.redirect(playerParams.getPlayUrl());
        }else {
            applyPlayerParams(playerParams); // 设置参数
            startTrafficStat(); // 开启流量监控
        }

    }

    /**
     * 返回最近一次统计得到的缓冲速度（每秒统计一次）。
     *
     * @return 最近一个统计周期内接收的字节数（B/s）
     */

    @Override
    public long getRecentBufferingSpeed() {
        // Returns the last delta computed by checkBufferingSpeed, or 0 before any sample. After
        // the very first sample it equals the raw byte counter, because the previous reading was
        // 0.
        return globalBufferingSpeed;
    }

    @Override
    public void addPlayListener(IPlayerListener listener) {
        playListeners.add(listener);
    }

    @Override
    public void removePlayListener(IPlayerListener listener) {
        playListeners.remove(listener);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        // Passing null stores a reference whose get() returns null, which disables this callback.
        preparedListener = new WeakReference<>(listener);
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = new WeakReference<>(listener);
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingUpdateListener = new WeakReference<>(listener);
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = new WeakReference<>(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = new WeakReference<>(listener);
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = new WeakReference<>(listener);
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = new WeakReference<>(listener);
    }

    /**
     * Clears every weak listener, the view listener and the IPlayerListener set; queued
     * main-thread posts that already captured a listener still run.
     */
    public void resetListeners() {
        LogEx.i(TAG, "resetListeners called");
        if (preparedListener != null) {
            preparedListener.clear();
        }
        if (completionListener != null) {
            completionListener.clear();
        }
        if (bufferingUpdateListener != null) {
            bufferingUpdateListener.clear();
        }
        if (seekCompleteListener != null) {
            seekCompleteListener.clear();
        }
        if (videoSizeChangedListener != null) {
            videoSizeChangedListener.clear();
        }
        if (errorListener != null) {
            errorListener.clear();
        }
        if (infoListener != null) {
            infoListener.clear();
        }
        playerViewListener = null;

        playListeners.clear();
    }

    /**
     * The notify* methods call the listener on the caller's thread, unlike dispatch*, which posts
     * to the main handler.
     */
    protected final void notifyPrepared() {
        if (preparedListener != null) {
            final OnPreparedListener l = preparedListener.get();
            if (l != null) {
                l.onPrepared(this);
            }
        }
    }

    protected final void notifyCompletion() {
        if (completionListener != null) {
            final OnCompletionListener l = completionListener.get();
            if (l != null) {
                l.onCompletion(this);
            }
        }
        // Clearing the flag stops sampling after the next scheduled run, because
        // checkBufferingSpeed then does not repost itself.
        trafficStatRunning = false;
    }

    protected final void notifyBufferingUpdate(final int percent) {
        if (bufferingUpdateListener != null) {
            final OnBufferingUpdateListener l = bufferingUpdateListener.get();
            if (l != null) {
                l.onBufferingUpdate(this, percent);
            }
        }
    }

    protected final void notifySeekComplete() {
        if (seekCompleteListener != null) {
            final OnSeekCompleteListener l = seekCompleteListener.get();
            if (l != null) {
                l.onSeekComplete(this);
            }
        }
    }

    protected final void notifyVideoSizeChanged(final int width, final int height) {
        if (videoSizeChangedListener != null) {
            final OnVideoSizeChangedListener l = videoSizeChangedListener.get();
            if (l != null) {
                l.onVideoSizeChanged(this, width, height);
            }
        }
    }

    protected final boolean notifyError(final int what, final int extra, final Map<String, Object> extras) {
        if (errorListener != null) {
            final OnErrorListener l = errorListener.get();
            if (l != null) {
                // When a live error listener exists, its result is returned directly and
                // trafficStatRunning is left unchanged; the flag is cleared only on the fallback
                // path that returns false.
                return l.onError(this, what, extra, extras);
            }
        }
        trafficStatRunning = false;
        return false;
    }

    protected final boolean notifyInfo(final int what, final int extra) {
        if (infoListener != null) {
            final OnInfoListener l = infoListener.get();
            if (l != null) {
                return l.onInfo(this, what, extra);
            }
        }
        return false;
    }

    protected void dispatchBufferingUpdate(final int percent) {
        LogEx.d(TAG, "onBufferingUpdate,percent:" + percent);
        for (final IPlayerListener playListener : playListeners) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    playListener.onBufferingUpdate(percent);
                }
            });
        }
    }

    protected void dispatchStateChanged(final Constants.PlayerState state) {
        LogEx.d(TAG, "onStateChanged:" + state);
        // The first STARTED state after an OPEN is turned into BEGIN_PLAY for play listeners,
        // delayed by 200 ms. STARTED itself is not forwarded, and startTrafficStat is not called
        // in this branch.
        if (Constants.PlayerState.STARTED == state && openTimeMillis != 0) {
            for (final IPlayerListener listener : playListeners) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStateChanged(Constants.PlayerState.BEGIN_PLAY);
                    }
                }, 200);
            }
            // Example: OPEN at t and STARTED at t + 1500 ms gives a loadingTime of 1500, which is
            // logged; values of 30000 ms or more are not logged.
            long loadingTime = System.currentTimeMillis() - openTimeMillis;
            if (loadingTime < 30 * 1000) {
                try {
                    // getDuration() is in milliseconds, so this logs whole seconds; getVideoFormat
                    // may be overridden, hence the catch.
                    LogEx.d(TAG, "load time：" + loadingTime + ", duration：" + (int) (getDuration() / 1000)
                            + ", format：" + getVideoFormat());
                } catch (Exception e) {
                    LogEx.e(TAG, "report play begin wrong", e);
                }
            }
            // Resetting here routes every later STARTED state to the else branch, which forwards
            // it and resumes traffic sampling.
            openTimeMillis = 0;
        } else {
            if (state == Constants.PlayerState.STARTED) {
                startTrafficStat();
            } else if (state == Constants.PlayerState.PAUSED) {
                // PAUSED cancels the pending sample and clears trafficStatRunning so STARTED can resume it.
                mainHandler.removeCallbacks(checkBufferingSpeedRunnable);
                trafficStatRunning = false;
            }
            for (final IPlayerListener listener : playListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStateChanged(state);
                    }
                });
            }
        }
    }

    protected void dispatchError(final int errorCode, final String errorMsg, final Map<String, Object> extras) {
        LogEx.d(TAG, "onError,errorCode:" + errorCode + ",errorMsg:" + errorMsg);
        try {
            long duration = getDuration() / 1000;
            String format = getVideoFormat();
        } catch (Exception e) {
            LogEx.e(TAG, "report play error wrong", e);
        }
        // Each listener gets its own main-thread post, so delivery order matches the iteration
        // order of the snapshot.
        for (final IPlayerListener playListener : playListeners) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    playListener.onError(errorCode, errorMsg, extras);
                }
            });
        }
    }

    protected void resetTrafficStat() {
        LogEx.d(TAG, "resetIsTrafficStaticing");
        // Only clears the flag; an already queued sample still runs once and then stops
        // rescheduling.
        trafficStatRunning = false;
    }

    protected void dispatchReleased() {
        LogEx.d(TAG, "onReleased");
        for (final IPlayerListener playListener : playListeners) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    playListener.onReleased();
                }
            });
        }
        // Stops sampling after any already queued run, matching completion and error.
        trafficStatRunning = false;
    }

    protected void dispatchVideoSizeChanged(final int width, final int height) {
        LogEx.d(TAG, "onPlayingVideoSizeChanged,width:" + width + ",height:" + height);
        for (final IPlayerListener playListener : playListeners) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    playListener.onVideoSizeChanged(width, height);
                }
            });
        }
    }

    protected void dispatchTrackChanged(final int trackType) {
        LogEx.d(TAG, "onTrackChanged");
        for (final IPlayerListener playListener : playListeners) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    playListener.onTrackChanged(trackType);
                }
            });
        }
    }

    protected void updateTitle(PlayerParams playerParams) {
        if (playerParams != null) {
            playingVideoTitle = playerParams.getTitle();
            // Falls back to the play URL when the title is null or empty, so the title getter
            // shows the source instead.
            if (TextUtils.isEmpty(playingVideoTitle)) {
                playingVideoTitle = playerParams.getPlayUrl();
            }
        }
    }

    protected void dispatchCmd(final Constants.PlayCMD cmd) {
        if (Constants.PlayCMD.OPEN == cmd) {
            // Marks the open time that dispatchStateChanged uses to compute load time on the first
            // STARTED state.
            openTimeMillis = System.currentTimeMillis();
        }
        for (final IPlayerListener playListener : playListeners) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    playListener.onCmd(cmd);
                }
            });
        }
    }

    public interface PlayerViewListener {
        void onVideoSizeChanged(int videoWidth, int videoHeight, int videoSarNum, float videoSarDen);
    }

    public void setPlayerViewListener(final PlayerViewListener listener) {
        // A plain strong reference, unlike the weak single listeners; resetListeners sets it back
        // to null.
        playerViewListener = listener;
    }

    /**
     * Called by openPlay, either immediately or after a successful redirect, with the possibly
     * rewritten play URL.
     */
    protected abstract void applyPlayerParams(PlayerParams playerParams);

    protected void startTrafficStat() {
        // The guard keeps at most one sampling loop running; sampling starts only when enabled
        // through PlayerParams and not already running.
        if (!trafficStatRunning && trafficStatEnabled) {
            // Removing first drops any pending delayed run, so the immediate post below does not
            // add a second chain of samples.
            mainHandler.removeCallbacks(checkBufferingSpeedRunnable);
            mainHandler.post(checkBufferingSpeedRunnable);
            trafficStatRunning = true;
        }
    }

    // 每秒采样一次接收字节数，差值即为缓冲速度
    private void checkBufferingSpeed() {
        long read = speedMonitor.getRxBytes();
        // Example: a reading of 5,300,000 after a previous reading of 5,000,000 one second earlier
        // gives 300,000 B/s.
        globalBufferingSpeed = read - lastBufferingTimeMillis;
        // On the first sample the previous reading is 0, so no speed is sent to listeners; this
        // sample only sets the baseline.
        if (lastBufferingTimeMillis > 0) {
            final long speed = globalBufferingSpeed;
            LogEx.d(TAG, "buffering speed: " + globalBufferingSpeed + "B/s");
            for (final IPlayerListener playListener : playListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        playListener.onBufferingSpeedUpdate(speed);
                    }
                });
            }
        }
        lastBufferingTimeMillis = read;
        // Removing before reposting keeps a single pending instance, even if this run came from an
        // immediate post in startTrafficStat.
        mainHandler.removeCallbacks(checkBufferingSpeedRunnable);
        if (trafficStatRunning) {
            mainHandler.postDelayed(checkBufferingSpeedRunnable, 1000);
        }
    }

    /**
     * 设置代理服务器相关信息
     */
    @Override
    public void setProxy(Map<String, String> config) {
        // Mutates the shared proxyManager, which openPlay also hands to UrlRedirectUtil.
        proxyManager.applyConfig(config);
    }

    /**
     * These are no-op or fixed-value defaults for optional interface methods; a subclass that does
     * not override one gets the value shown here.
     */
    @Override
    public void clearCachedPosition() {
    }

    @Override
    public long getCachedPosition() {
        return 0;
    }

    @Override
    public void selectMediaTrack(int trackType, int trackIndex) {
    }

    @Override
    public void setPreloadMode(int mode) {
    }

    @Override
    public int getPreloadMode() {
        // The value 2 equals IMediaPlayer.PRELOAD_MODE_LONG_PERIOD, which is also
        // PRELOAD_MODE_DEFAULT, and setPreloadMode here does not change it.
        return 2;
    }

    @Override
    public void setSuperResolutionEnable(boolean enable) {
    }

    @Override
    public String getMediaFormat(int type, int channelIndex) {
        return null;
    }

    @Override
    public int getCurrentBufferedPercent() {
        return 0;
    }

    @Override
    public void setPlayerParams(PlayerParams playerParams) {
    }

    @Override
    public int getSelectedMediaTrack(int trackType) {
        return -1;
    }

    @Override
    public void setSuspendBuffering(boolean suspend) {
    }

    @Override
    public boolean getSuspendBuffering() {
        return false;
    }

    @Override
    public String getVideoFormat() {
        // dispatchStateChanged logs this value on first start, so subclasses that override it
        // change that log line.
        return "unknown";
    }

    @Override
    public String getAudioFormat() {
        return "unknown";
    }

    @Override
    public void setAllowContinueBuffering(boolean allow) {
    }

    @Override
    public boolean isAllowContinueBuffering() {
        return true;
    }

    @Override
    public MediaLoadingInfo getLoadingInfo() {
        // Returns null if there is no report control; the constructor always creates one, so null
        // only occurs if a subclass reassigns the protected field.
        return mediaReportControl != null ? mediaReportControl.loadingInfo() : null;
    }

    @Override
    public void setExtractorDataSource(Context context, Uri uri) {
    }

    @Override
    public HashMap<Integer, MediaTrackInfo> getMediaTrackMap(int type) {
        return null;
    }

    @Override
    public void setSpeed(float speed) {
    }

    @Override
    public int getMediaTrackCount(int trackType) {
        return 0;
    }

    @Override
    public void setCompensationFrameLevel(int level) {
    }

    /**
     * Buffering start and end marks feed the loading info that getLoadingInfo returns; subclasses
     * call these in pairs from their buffering events.
     */
    protected final void onBufferingStart() {
        if (mediaReportControl != null)
            mediaReportControl.markBufferingStart();
    }

    protected final void onBufferingEnd() {
        if (mediaReportControl != null)
            mediaReportControl.markBufferingEnd();
    }
}
