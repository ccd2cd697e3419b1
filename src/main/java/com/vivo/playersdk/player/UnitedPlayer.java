/*
 * Picks one concrete IMediaPlayer backend when constructed and then forwards every interface call
 * to it unchanged. The four-argument constructor holds all the selection logic. The requested
 * type, the device API level and the exoEnable and ijkEnable flags from PlaySDKConfig together
 * choose ExoPlayerImpl, AndroidMediaPlayerImpl, AndroidMediaPlayer or IjkPlayerImpl. mPlayerImpl
 * is assigned only in that constructor, so data sources, listeners, tracks and playback state all
 * live in the backend, and the wrapper keeps no playback state of its own. Two setSurface
 * overloads reach backend-specific methods through instanceof checks, and getPlayerImpl exposes
 * the backend for direct use.
 */
package com.vivo.playersdk.player;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.vivo.playersdk.common.Constants;
import com.vivo.playersdk.common.LogEx;
import com.vivo.playersdk.common.PlaySDKConfig;
import com.vivo.playersdk.model.MediaTrackInfo;
import com.vivo.playersdk.model.PlayerParams;
import com.vivo.playersdk.model.VideoTrackInfo;
import com.vivo.playersdk.player.base.IMediaPlayer;
import com.vivo.playersdk.player.base.IPlayerListener;
import com.vivo.playersdk.player.impl.ExoPlayerImpl;
import com.vivo.playersdk.player.impl.AndroidMediaPlayerImpl;
import com.vivo.playersdk.player.impl.AndroidMediaPlayer;
import com.vivo.playersdk.player.impl.IjkPlayerImpl;
import com.vivo.playersdk.report.MediaLoadingInfo;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 播放器封装类
 * 按播放器类型创建具体实现（ExoPlayer、MediaPlayer、IjkPlayer），并将所有调用委托给该实现。
 */

public class UnitedPlayer implements IMediaPlayer {
    private static final String TAG = "UnitedPlayer";

    /**
     * Type the caller asked for, stored before any downgrade. If EXO_PLAYER is requested while
     * exoEnable is false, this still holds EXO_PLAYER even though the backend is
     * AndroidMediaPlayerImpl.
     */
    private Constants.PlayerType mPlayerType;
    /**
     * Backend that receives every delegated call. Every constructor branch assigns it exactly
     * once, so it is non-null once construction finishes.
     */
    private IMediaPlayer mPlayerImpl;

    /**
     * 构造函数，默认使用ExoPlayer
     *
     * @param context 上下文
     */
    public UnitedPlayer(Context context) {
        // Same as asking for EXO_PLAYER with no PlayerParams; the config checks below can still
        // switch it to a media player backend.
        this(context, Constants.PlayerType.EXO_PLAYER);
    }

    /**
     * 构造函数
     *
     * @param context    上下文
     * @param playerType 播放器类型
     */
    public UnitedPlayer(Context context, Constants.PlayerType playerType) {
        // Passes null params. Only the ExoPlayerImpl branches use urlParam, so for other types the
        // null is simply dropped.
        this(context, playerType, null);
    }

    /**
     * 构造函数，默认使用ExoPlayer
     *
     * @param context  上下文
     * @param urlParam 播放参数
     */
    public UnitedPlayer(Context context, PlayerParams urlParam) {
        // Params are kept only if the Exo backend is actually built; a fallback to
        // AndroidMediaPlayerImpl ignores them.
        this(context, Constants.PlayerType.EXO_PLAYER, urlParam);
    }

    /**
     * 构造函数
     *
     * @param context    上下文
     * @param playerType 播放器类型
     * @param urlParam   播放参数
     */
    public UnitedPlayer(Context context, Constants.PlayerType playerType, PlayerParams urlParam) {
        // Recorded from the argument before the API-level rewrite below changes the local
        // variable.
        mPlayerType = playerType;
        LogEx.w(TAG, "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

        // On devices below API 16, an Exo request is rewritten to MEDIA_PLAYER and falls into that
        // branch. Only the local parameter changes, so mPlayerType still says EXO_PLAYER.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && playerType == Constants.PlayerType.EXO_PLAYER ) {
            LogEx.w(TAG, "Build.VERSION.SDK_INT < 16 !!!!!! change to  android media player instance");
            playerType = Constants.PlayerType.MEDIA_PLAYER;
        }

        if (playerType == Constants.PlayerType.EXO_PLAYER) {
            // Exo can be turned off globally through config. The fallback is built without
            // urlParam, so those params are not applied here.
            if (!PlaySDKConfig.getInstance().getPlayerTypeConfig().exoEnable) {
                LogEx.w(TAG, "exo is unable!!!!!! change to  android media player instance");
                mPlayerImpl = new AndroidMediaPlayerImpl(context);
            } else {
                mPlayerImpl = new ExoPlayerImpl(context, urlParam);
            }
        } else if (playerType == Constants.PlayerType.MEDIA_PLAYER) {
            mPlayerImpl = new AndroidMediaPlayerImpl(context);
        } else if (playerType == Constants.PlayerType.MEDIA_PLAYER_ORI) {
            // MEDIA_PLAYER_ORI builds AndroidMediaPlayer, a different class from the
            // AndroidMediaPlayerImpl used for MEDIA_PLAYER and for every fallback.
            mPlayerImpl = new AndroidMediaPlayer(context);
        } else if (playerType == Constants.PlayerType.IJK_PLAYER) {
            // Same config gate as for Exo. With ijkEnable false, an IJK_PLAYER request gets
            // AndroidMediaPlayerImpl.
            if (!PlaySDKConfig.getInstance().getPlayerTypeConfig().ijkEnable) {
                LogEx.w(TAG, "ijk is unable!!!!!! change to android media player instance");
                mPlayerImpl = new AndroidMediaPlayerImpl(context);
            } else {
                mPlayerImpl = new IjkPlayerImpl(context);
            }
        } else {
            // Reached for any other enum value and for a null playerType, since the == comparisons
            // above just yield false for null. For example, null with exoEnable true builds
            // ExoPlayerImpl with urlParam.
            LogEx.w(TAG, "player type not specify");
            if (PlaySDKConfig.getInstance().getPlayerTypeConfig().exoEnable) {
                LogEx.w(TAG, "default : exo player");
                mPlayerImpl = new ExoPlayerImpl(context, urlParam);
            } else {
                LogEx.w(TAG, "default : android media player");
                mPlayerImpl = new AndroidMediaPlayerImpl(context);
            }
        }

    }

    /**
     * Returns the requested type, not the backend in use. Check getPlayerImpl with instanceof to
     * learn which backend was built.
     */
    public Constants.PlayerType getPlayerType() {
        return mPlayerType;
    }

    @Override
    public void setProxy(Map<String, String> proxy) {
        // This and the calls below forward unchanged. Any validation, state check or exception
        // comes from the chosen backend.
        mPlayerImpl.setProxy(proxy);
    }

    @Override
    public void setSpeed(float speed) {
        mPlayerImpl.setSpeed(speed);
    }

    @Override
    public void setSuperResolutionEnable(boolean should) {
        mPlayerImpl.setSuperResolutionEnable(should);
    }

    @Override
    public void setCompensationFrameLevel(int level) {
        mPlayerImpl.setCompensationFrameLevel(level);
    }

    @Override
    public void setVideoSurfaceView(SurfaceView display) {
        mPlayerImpl.setVideoSurfaceView(display);
    }

    @Override
    public void setVideoTextureView(TextureView display) {
        mPlayerImpl.setVideoTextureView(display);
    }

    @Override
    public void setDisplay(SurfaceHolder display) {
        mPlayerImpl.setDisplay(display);
    }

    @Override
    public void setSurface(Surface surface) {
        mPlayerImpl.setSurface(surface);
    }

    /**
     * Works only with the Exo backend, where the alignment flag goes to setSurfaceWithMode. For
     * any other backend the call does nothing and raises no error.
     */
    public void setSurface(Surface surface, boolean use256Alignment) {
        if (mPlayerImpl instanceof ExoPlayerImpl) {
            ((ExoPlayerImpl) mPlayerImpl).setSurfaceWithMode(surface, use256Alignment);
        }
    }

    /**
     * Works only with the Ijk backend, passing the flag to attachSurface. Other backends ignore it
     * silently.
     */
    public void setSurface(boolean attachToMediaPlayer) {
        if (mPlayerImpl instanceof IjkPlayerImpl) {
            ((IjkPlayerImpl) mPlayerImpl).attachSurface(attachToMediaPlayer);
        }
    }

    @Override
    public void setVolume(float increaseVolume){
        // The value is passed through as-is. Its range and meaning are set by the backend.
        mPlayerImpl.setVolume(increaseVolume);
    }


    @Override
    public void setPreloadMode(int preloadMode){
        mPlayerImpl.setPreloadMode(preloadMode);
    }

    @Override
    public int getPreloadMode(){
        return  mPlayerImpl.getPreloadMode();
    }

    @Override
    public long getCachedPosition() {
       // Cached position and its clearing are both delegated, so the value is whatever the backend
       // tracks.
       return mPlayerImpl.getCachedPosition();
    }

    @Override
    public void clearCachedPosition() {
       mPlayerImpl.clearCachedPosition();
    }

    @Override
    public Constants.PlayerState getCurrentPlayState() {
        return mPlayerImpl.getCurrentPlayState();
    }

    @Override
    public void setExtractorDataSource(Context context, Uri contentUri) {
        mPlayerImpl.setExtractorDataSource(context, contentUri);
    }

    @Override
    public void setDataSource(Context context, Uri contentUri) {
        // Each setDataSource overload forwards to the matching backend overload. The wrapper does
        // not remember which source was set.
        mPlayerImpl.setDataSource(context, contentUri);
    }

    @Override
    public void setDataSource(String path) {
        mPlayerImpl.setDataSource(path);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        mPlayerImpl.setDataSource(context, uri, headers);
    }

    @Override
    public void setDataSource(FileDescriptor fd) {
        mPlayerImpl.setDataSource(fd);
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) {
        mPlayerImpl.setDataSource(fd, offset, length);
    }

    @Override
    public void prepareAsync() {
        // Preparation is asynchronous in the backend. Completion is reported through listeners
        // registered on the backend, since they are forwarded there too.
        mPlayerImpl.prepareAsync();
    }

    @Override
    public void start() {
        mPlayerImpl.start();
    }

    @Override
    public void stop() {
        mPlayerImpl.stop();
    }

    @Override
    public void pause() {
        mPlayerImpl.pause();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mPlayerImpl.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        mPlayerImpl.setWakeMode(context, mode);
    }

    @Override
    public void openPlay(PlayerParams urlParam) {
        // The params go to the current backend. They do not change which backend was chosen; that
        // was fixed in the constructor.
        mPlayerImpl.openPlay(urlParam);
    }


    @Override
    public String getPlayingVideoTitle() {
        return mPlayerImpl.getPlayingVideoTitle();
    }

    @Override
    public String getContainerFormat() {
        return mPlayerImpl.getContainerFormat();
    }

    @Override
    public String getVideoFormat() {
        return mPlayerImpl.getVideoFormat();
    }

    @Override
    public String getAudioFormat() {
        return mPlayerImpl.getAudioFormat();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Play-when-ready, suspend-buffering and continue-buffering flags are stored and read back
        // by the backend, not by this wrapper.
        mPlayerImpl.setPlayWhenReady(playWhenReady);
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayerImpl.getPlayWhenReady();
    }

    @Override
    public void setSuspendBuffering(boolean suspendBuffering) {
        mPlayerImpl.setSuspendBuffering(suspendBuffering);
    }

    @Override
    public boolean getSuspendBuffering() {
        return mPlayerImpl.getSuspendBuffering();
    }

    @Override
    public void setAllowContinueBuffering(boolean allowContinueBuffering) {
        mPlayerImpl.setAllowContinueBuffering(allowContinueBuffering);
    }

    @Override
    public boolean isAllowContinueBuffering() {
        return mPlayerImpl.isAllowContinueBuffering();
    }

    public IMediaPlayer getPlayerImpl() {
        // Gives callers direct access to the backend, for example to cast it and reach methods not
        // on IMediaPlayer. Calls made that way skip this wrapper, but it holds no state that could
        // fall out of sync.
        return mPlayerImpl;
    }

    @Override
    public void addPlayListener(IPlayerListener listener) {
        // Listeners are registered on the backend itself, so they see only that backend's events.
        mPlayerImpl.addPlayListener(listener);
    }

    @Override
    public void removePlayListener(IPlayerListener listener) {
        mPlayerImpl.removePlayListener(listener);
    }

    @Override
    public int getVideoWidth() {
        return mPlayerImpl.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mPlayerImpl.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        return mPlayerImpl.isPlaying();
    }

    @Override
    public void seekTo(long millis) {
        // Position, duration and buffering queries below all come from the backend, in the units
        // it uses.
        mPlayerImpl.seekTo(millis);
    }

    @Override
    public long getCurrentPosition() {
        return mPlayerImpl.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mPlayerImpl.getDuration();
    }

    @Override
    public long getBufferedPosition() {
        return mPlayerImpl.getBufferedPosition();
    }

    @Override
    public int getCurrentBufferedPercent() {
        return mPlayerImpl.getCurrentBufferedPercent();
    }

    @Override
    public void release() {
        // Releases the backend, but this field keeps the reference. Later calls on the wrapper
        // still reach the released backend, and how they behave depends on it.
        mPlayerImpl.release();
    }

    @Override
    public void reset() {
        // Delegated reset. The backend stays the same object, so reuse after reset keeps the same
        // player type.
        mPlayerImpl.reset();
    }

    @Override
    public void setLooping(boolean looping) {
        mPlayerImpl.setLooping(looping);
    }

    @Override
    public boolean isLooping() {
        return mPlayerImpl.isLooping();
    }

    @Override
    public void setSilence(boolean needSilence) {
        mPlayerImpl.setSilence(needSilence);
    }

    @Override
    public ArrayList<VideoTrackInfo> getVideoTrackList() {
        // Track lists and maps are returned as the backend provides them. The wrapper makes no
        // copy and does no filtering.
        return mPlayerImpl.getVideoTrackList();
    }

    @Override
    public VideoTrackInfo getSelectedVideoTrack() {
        return mPlayerImpl.getSelectedVideoTrack();
    }

    @Override
    public int getMediaTrackCount(int trackType) {
        return mPlayerImpl.getMediaTrackCount(trackType);
    }

    @Override
    public HashMap<Integer, MediaTrackInfo> getMediaTrackMap(int trackType) {
        return mPlayerImpl.getMediaTrackMap(trackType);
    }

    @Override
    public void selectMediaTrack(int trackType, int trackIndex) {
        // The track type and index follow the backend's numbering, so use them together with
        // getMediaTrackMap from the same backend.
        mPlayerImpl.selectMediaTrack(trackType, trackIndex);
    }

    @Override
    public String getMediaFormat(int trackType, int trackIndex) {
        return mPlayerImpl.getMediaFormat(trackType, trackIndex);
    }

    @Override
    public int getSelectedMediaTrack(int type) {
        return mPlayerImpl.getSelectedMediaTrack(type);
    }

    @Override
    public void limitVideoMaxBitrate(float maxBitrate) {
        // Bitrate and size limits and clearAllVideoLimit are backend features. On backends without
        // adaptive track selection their effect is decided there.
        mPlayerImpl.limitVideoMaxBitrate(maxBitrate);
    }

    @Override
    public void limitVideoMaxSize(int width, int height) {
        mPlayerImpl.limitVideoMaxSize(width, height);
    }

    @Override
    public void clearAllVideoLimit() {
        mPlayerImpl.clearAllVideoLimit();
    }

   @Override
   public void selectVideoTrack(VideoTrackInfo trackInfo) {
        // Manual track choice goes to the backend, and selectAutoVideoTrack below hands the choice
        // back to the backend's automatic selection.
        mPlayerImpl.selectVideoTrack(trackInfo);
    }

    @Override
    public void selectAutoVideoTrack() {
        mPlayerImpl.selectAutoVideoTrack();
    }

    @Override
    public long getRecentBufferingSpeed() {
        return mPlayerImpl.getRecentBufferingSpeed();
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        // The classic one-per-event listeners are set on the backend, alongside any
        // IPlayerListener added through addPlayListener.
        mPlayerImpl.setOnPreparedListener(listener);
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mPlayerImpl.setOnCompletionListener(listener);
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mPlayerImpl.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mPlayerImpl.setOnSeekCompleteListener(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mPlayerImpl.setOnVideoSizeChangedListener(listener);
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mPlayerImpl.setOnErrorListener(listener);
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mPlayerImpl.setOnInfoListener(listener);
    }

    @Override
    public void setPlayerParams(PlayerParams params) {
        // Delegated like openPlay. Params given to the constructor reach only ExoPlayerImpl, so
        // this is the way to give params to other backends.
        mPlayerImpl.setPlayerParams(params);
    }

    @Override
    public MediaLoadingInfo getLoadingInfo() {
        // Loading statistics come straight from the backend. If it collects none, whatever it
        // returns comes back unchanged.
        return mPlayerImpl.getLoadingInfo();
    }

}
