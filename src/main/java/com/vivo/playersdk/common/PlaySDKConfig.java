/*
 * Process-wide singleton holding the application context, the user agent, which player engines are
 * allowed, a redirect timeout and a surface view flag. The context, user agent and engine choice
 * stay null until init runs, and init also fills DeviceInfo.
 */
package com.vivo.playersdk.common;

import android.content.Context;

import com.google.android.exoplayer2.util.Util;

/**
 * PlaySDK的全局配置
 */
public class PlaySDKConfig {

    private static final String TAG = "PlaySDKConfig";
    private static PlaySDKConfig mPlayerSDKConfig = null;
    private Context mContext;
    private String mUserAgent;
    private PlayerTypeConfig mPlayerTypeConfig;
    /**
     * Defaults to 3000; the setter accepts any value without a range check.
     */
    private int mRedirectTimeOut = 3000;
    private boolean mForceUseSurfaceView = false;
    /**
     * Zero-length array used only as the monitor that guards creation of the instance.
     */
    private static byte[] LOCK = new byte[0];

    /**
     * 获取PlaySDK的配置
     */
    public static PlaySDKConfig getInstance() {
        // Creation happens under the lock, so concurrent first calls share one instance.
        synchronized (LOCK) {
            if (mPlayerSDKConfig == null) {
                mPlayerSDKConfig = new PlaySDKConfig();
            }
        }
        return mPlayerSDKConfig;
    }

    private PlaySDKConfig() {

    }

    /**
     * @param context application context
     * @see #init(Context, PlayerTypeConfig)
     * 使用默认设置初始化
     */
    public void init(Context context) {
        init(context, new PlayerTypeConfig());
    }

    /**
     * 初始化 PlaySDK 的配置
     *
     * @param context          application context 必须传
     * @param playerTypeConfig 播放内核类型
     */
    public void init(Context context, PlayerTypeConfig playerTypeConfig) {
        // Stores the application context rather than the context passed in, so holding it does not
        // keep a shorter-lived context alive.
        mContext = context.getApplicationContext();
        mPlayerTypeConfig = playerTypeConfig;

        DeviceInfo.init(context);

        // The user agent is built only when Exo is enabled; otherwise getUserAgent keeps its
        // previous value, null at first.
        if (playerTypeConfig.exoEnable) {
            mUserAgent = Util.getUserAgent(context, "PlaySDK");
            LogEx.i(TAG, "user agent:" + mUserAgent);
        }
    }


    public Context getContext() {
        return mContext;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public int getRedirectTimeOut() {
        return mRedirectTimeOut;
    }

    public void setRedirectTimeOut(int timeOut) {
        mRedirectTimeOut = timeOut;
    }

    public boolean isForceUseSurfaceView() {
        return mForceUseSurfaceView;
    }

    public void setForceUseSurfaceView(boolean forceUseSurfaceView) {
        mForceUseSurfaceView = forceUseSurfaceView;
    }

    /**
     * Engine switches read by init; by default Exo is on and IJK is off.
     */
    public static class PlayerTypeConfig {
        /**
         * 是否允许使用 Exo 内核
         */
        public boolean exoEnable = true;
        /**
         * 是否允许使用 IJK 内核
         */
        public boolean ijkEnable = false;
    }

    public PlayerTypeConfig getPlayerTypeConfig() {
        return mPlayerTypeConfig;
    }
}
