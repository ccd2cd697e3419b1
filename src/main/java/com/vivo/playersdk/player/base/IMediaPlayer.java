package com.vivo.playersdk.player.base;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.vivo.playersdk.common.Constants;
import com.vivo.playersdk.model.MediaTrackInfo;
import com.vivo.playersdk.model.PlayerParams;
import com.vivo.playersdk.model.VideoTrackInfo;
import com.vivo.playersdk.report.MediaLoadingInfo;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Playback contract shared by the player implementations. Listener callbacks and the track and
 * format queries are declared here.
 */
public interface IMediaPlayer {

    /**
     * Interface definition for a callback to be invoked when the media
     * source is ready for playback.
     */
    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    /**
     * Interface definition for a callback to be invoked when playback of
     * a media source has completed.
     */
    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    /**
     * Interface definition for a callback to be invoked indicating buffering
     * Buffering progress in percent is given.
     */
    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    /**
     * Interface definition for a callback to be invoked indicating
     * the completion of a seek operation.
     */
    interface OnSeekCompleteListener {
        /**
         * Called to indicate the completion of a seek operation.
         */
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height);

    }

    /**
     * The return value is passed back to the player. BasePlayerImpl returns false when no listener
     * is set.
     */
    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra, Map<String, Object> extras);
    }

    /**
     * 0x80000000 is Integer.MIN_VALUE when read as an int.
     */
    int MEDIA_ERROR_SYSTEM = 0x80000000;  // to be used as errorCode
    //info
    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    /**
     * Preload modes run from shortest to longest. BasePlayerImpl reports LONG_PERIOD unless
     * overridden.
     */
    int PRELOAD_MODE_SHORT_PERIOD = 0;
    int PRELOAD_MODE_MEDIUM_PERIOD = 1;
    int PRELOAD_MODE_LONG_PERIOD = 2;

    // default mode
    int PRELOAD_MODE_DEFAULT = PRELOAD_MODE_LONG_PERIOD;

    int MEDIA_INFO_AUDIO_NOT_PLAYING = 804;
    int MEDIA_INFO_TRACK_READY = 1001;
    int MEDIA_INFO_FIRST_FRAME = 1002;
    int MEDIA_INFO_DROP_FRAMES = 1003;

    /**
     * Sets the data source (file path) to use.
     *
     * @param path the path of the file, or the http URL
     */
    void setDataSource(String path);

    /**
     * Sets the data source as a content Uri.
     *
     * @param context the Context to use when resolving the Uri
     * @param uri     the Content URI of the data you want to play
     */
    void setDataSource(Context context, Uri uri);

    /**
     * Sets the data source as a content Uri.
     *
     * @param context the Context to use when resolving the Uri
     * @param uri     the Content URI of the data you want to play
     * @param headers the headers to be sent together with the request for the data
     */
    void setDataSource(Context context, Uri uri, Map<String, String> headers);

    /**
     * Sets the data source (FileDescriptor) to use. It is the caller's responsibility
     * to close the file descriptor.
     *
     * @param fd the FileDescriptor for the file you want to play
     */
    void setDataSource(FileDescriptor fd);

    /**
     * Sets the data source (FileDescriptor) to use.  It is the caller's responsibility
     * to close the file descriptor.
     *
     * @param fd     the FileDescriptor for the file you want to play
     * @param offset the offset into the file where the data to be played starts, in bytes
     * @param length the length in bytes of the data to be played
     */
    void setDataSource(FileDescriptor fd, long offset, long length);

    /**
     * Prepares the player for playback, asynchronously.
     */
    void prepareAsync();

    /**
     * Starts or resumes playback.
     */
    void start();

    /**
     * Stops playback.
     */
    void stop();

    /**
     * Pauses playback. Call start() to resume.
     */
    void pause();

    /**
     * Releases resources associated with this player object.
     */
    void release();

    /**
     * Resets the player to its uninitialized state. After calling
     * this method, you will have to initialize it again by setting the
     * data source and calling prepareAsync().
     */
    void reset();

    /**
     * Seeks to specified time position.
     *
     * @param msec the offset in milliseconds from the start to seek to
     */
    void seekTo(long msec);

    /**
     * Gets the current playback position.
     *
     * @return the current position in milliseconds
     */
    long getCurrentPosition();

    /**
     * Gets the duration of the file.
     *
     * @return the duration in milliseconds
     */
    long getDuration();

    int getVideoWidth();

    int getVideoHeight();

    /**
     * Checks whether the player is playing.
     *
     * @return true if currently playing, false otherwise
     */
    boolean isPlaying();

    /**
     * Gets the estimate of the absolute position in milliseconds up to which
     * the stream is buffered.
     *
     * @return total buffered position in milliseconds
     */
    long getBufferedPosition();

    int getCurrentBufferedPercent();

    Constants.PlayerState getCurrentPlayState();

    void setScreenOnWhilePlaying(boolean screenOn);

    void setVolume(float leftVolume);

    String getPlayingVideoTitle();

    /**
     * When URL redirect is enabled, the params may be applied later from the redirect callback
     * instead of during this call.
     */
    void openPlay(PlayerParams playerParams);

    /**
     * Bytes received during the most recent one-second sample.
     */
    long getRecentBufferingSpeed();

    /**
     * Listeners form a set, so adding the same one twice has no extra effect. Callbacks run on the
     * main thread.
     */
    void addPlayListener(IPlayerListener listener);

    void removePlayListener(IPlayerListener listener);

    /**
     * BasePlayerImpl keeps these setters' listeners only through weak references.
     */
    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    // connect video view
    void setVideoSurfaceView(SurfaceView videoSurfaceView);

    void setVideoTextureView(TextureView videoTextureView);

    void setSurface(Surface surface);

    void setDisplay(SurfaceHolder surfaceHolder);

    String getContainerFormat();

    void setWakeMode(Context context, int mode);

    //set playWhenReady
    void setPlayWhenReady(boolean playWhenReady);

    //get playWhenReady
    boolean getPlayWhenReady();

    /**
     * The base implementation returns null.
     */
    String getMediaFormat(int type, int channelIndex);

    int getPreloadMode();

    void setPreloadMode(int mode);

    boolean isLooping();

    void setLooping(boolean looping);

    /**
     * The base implementation returns 0.
     */
    long getCachedPosition();

    void clearCachedPosition();

    //选择音轨、字幕
    void selectMediaTrack(int trackType, int trackIndex);

    /**
     * The base implementation returns -1.
     */
    int getSelectedMediaTrack(int trackType);

    void setPlayerParams(PlayerParams playerParams);

    void setSuperResolutionEnable(boolean superResolutionEnable);

    void setSuspendBuffering(boolean suspendBuffering);

    boolean getSuspendBuffering();

    /**
     * 设置是否静音
     *
     * @param silence true 静音
     */
    void setSilence(boolean silence);

    /**
     * 设置代理服务器相关信息
     */
    void setProxy(Map<String,String> config);

    VideoTrackInfo getSelectedVideoTrack();

    ArrayList<VideoTrackInfo> getVideoTrackList();

    void selectAutoVideoTrack();

    void selectVideoTrack(VideoTrackInfo videoTrackInfo);

    void limitVideoMaxSize(int width, int height);

    void clearAllVideoLimit();

    void limitVideoMaxBitrate(float maxBitrate);

    void setExtractorDataSource(Context applicationContext, Uri uri);

    HashMap<Integer, MediaTrackInfo> getMediaTrackMap(int type);

    void setSpeed(float speed);

    int getMediaTrackCount(int trackType);

    void setCompensationFrameLevel(int compensationFrameLevel);

    String getVideoFormat();

    String getAudioFormat();

    void setAllowContinueBuffering(boolean allowContinueBuffering);

    boolean isAllowContinueBuffering();

    /**
     * May return null when no report control is present.
     */
    MediaLoadingInfo getLoadingInfo();
}
