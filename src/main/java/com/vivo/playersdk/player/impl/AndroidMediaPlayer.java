/*
 * Adapts android.media.MediaPlayer to the BasePlayerImpl contract so the rest of the SDK can drive
 * it like any other player. Command methods call the MediaPlayer, then record a PlayerState in the
 * state field and dispatch it along with a PlayCMD. Asynchronous MediaPlayer callbacks arrive in
 * the nested MediaPlayerListener, which updates the same state field and buffered percentage and
 * forwards events through the base class's notify and dispatch methods. The MediaPlayer is created
 * in the constructor, and updateBufferingSpeed registers the listener again after reset or
 * release. Checked exceptions from data-source calls are rethrown unchanged through sneakyThrow.
 */
package com.vivo.playersdk.player.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.vivo.playersdk.common.Constants.PlayCMD;
import com.vivo.playersdk.common.Constants.PlayerState;
import com.vivo.playersdk.common.LogEx;
import com.vivo.playersdk.model.PlayerParams;
import com.vivo.playersdk.model.VideoTrackInfo;
import com.vivo.playersdk.player.base.BasePlayerImpl;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public class AndroidMediaPlayer extends BasePlayerImpl {
    private static final String TAG = "AndroidMediaPlayerImpl";
    private final MediaPlayerListener listener;
    /**
     * Last percentage reported by onBufferingUpdate; getBufferedPosition scales the duration by
     * it.
     */
    private int bufferedPercent;
    /**
     * Static, so one lock is shared by every instance and serializes MediaPlayer construction
     * across threads.
     */
    private static byte[] syncLock = new byte[0];

    /**
     * Set once by release; setDisplay and setSurface check it so they never touch the released
     * MediaPlayer, and release checks it so it runs only once.
     */
    private boolean released;
    private MediaPlayer player;

    /**
     * Written both by the command methods and by listener callbacks, and returned as-is by
     * getCurrentPlayState.
     */
    private PlayerState state;

    private boolean playWhenReady;//MediaPlayer该标志暂未使用先将变量保存上

    public AndroidMediaPlayer(Context context) {
        super(context);
        released = false;
        player = null;
        bufferedPercent = 0;
        state = PlayerState.IDLE;
        playWhenReady = false;
        synchronized (syncLock) {
            player = new MediaPlayer();
        }
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The listener must exist before updateBufferingSpeed runs, because that method registers
        // this same object for every callback.
        listener = new MediaPlayerListener(this);
        updateBufferingSpeed();
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        if (!released) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        try {
            player.setDataSource(context, uri);
        } catch (Throwable e) {
            // The declared return type lets this line be a throw statement, so the compiler treats
            // the method as ending here.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void setDataSource(String path) {
        try {
            Uri hald = Uri.parse(path);
            String scheme = hald.getScheme();
            if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase("file")) {
                player.setDataSource(hald.getPath());
            } else {
                player.setDataSource(path);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        try {
            player.setDataSource(context, uri, headers);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void setDataSource(FileDescriptor fd) {
        try {
            player.setDataSource(fd);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) {
        try {
            player.setDataSource(fd, offset, length);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void setProxy(Map<String, String> headers) {
    }

    @Override
    protected void applyPlayerParams(PlayerParams params) {
    }

    @Override
    public void openPlay(PlayerParams params) {
    }

    @Override
    public void prepareAsync() {
        // State and command events are sent only after the MediaPlayer call returns, so if it
        // throws IllegalStateException, state keeps its old value and listeners see nothing;
        // start, stop and pause follow the same order.
        player.prepareAsync();
        state = PlayerState.PREPARING;
        dispatchStateChanged(PlayerState.PREPARING);
        dispatchCmd(PlayCMD.OPEN);
    }

    @Override
    public void start() {
        player.start();
        state = PlayerState.STARTED;
        dispatchStateChanged(PlayerState.STARTED);
        dispatchCmd(PlayCMD.START);
    }

    @Override
    public void stop() {
        player.stop();
        state = PlayerState.STOPPED;
        dispatchStateChanged(PlayerState.STOPPED);
        dispatchCmd(PlayCMD.STOP);
    }

    @Override
    public void pause() {
        player.pause();
        state = PlayerState.PAUSED;
        dispatchStateChanged(PlayerState.PAUSED);
        dispatchCmd(PlayCMD.PAUSE);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean on) {
        player.setScreenOnWhilePlaying(on);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        player.setWakeMode(context, mode);
    }

    @Override
    public boolean isPlaying() {
        try {
            return player.isPlaying();
        } catch (IllegalStateException e) {
            LogEx.e(TAG, "call isPlaying Error.", e);
        }
        return false;
    }

    @Override
    public void seekTo(long where) {
        // MediaPlayer takes an int millisecond position, so a value above Integer.MAX_VALUE (about
        // 24.8 days) wraps when cast. SEEK is dispatched at once, while the state change waits for
        // onSeekComplete.
        player.seekTo((int) where);
        dispatchCmd(PlayCMD.SEEK);
    }

    //IllegalStateException 兼容处理：
    // 在illegal state时候都返回0
    @Override
    public long getCurrentPosition() {
        try {
            return player.getCurrentPosition();
        } catch (IllegalStateException e) {
            LogEx.e(TAG, "call getCurrentPosition Error.", e);
        }
        return 0;
    }

    @Override
    public long getDuration() {
        try {
            return player.getDuration();
        } catch (IllegalStateException e) {
            LogEx.e(TAG, "call getDuration Error.", e);
        }
        // Zero is also returned when MediaPlayer has no known duration, so getBufferedPosition
        // then yields 0 too.
        return 0;
    }

    @Override
    public long getBufferedPosition() {
        // Multiplying before dividing keeps precision: a 200000 ms duration at 45 percent gives
        // 200000*45/100 = 90000 ms.
        return (getDuration() * (bufferedPercent)) / 100;
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        // The flag is set before the native release so that a second call returns at once, even
        // when this one fails partway.
        released = true;
        player.release();
        state = PlayerState.END;
        dispatchStateChanged(PlayerState.END);
        dispatchReleased();
        // The base-class listeners are cleared first; afterwards the MediaPlayer callbacks are
        // registered with the same internal listener object again.
        resetListeners();
        updateBufferingSpeed();
    }

    @Override
    public void reset() {
        try {
            player.reset();
            state = PlayerState.IDLE;
            dispatchStateChanged(PlayerState.IDLE);
        } catch (IllegalStateException e) {
            // If reset throws, state is not changed to IDLE, but the listeners are still reset and
            // registered again below.
            LogEx.e(TAG, "call reset Error.", e);
        }
        resetListeners();
        updateBufferingSpeed();
    }

    @Override
    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    @Override
    public boolean isLooping() {
        return player.isLooping();
    }

    @Override
    public void setSilence(boolean silence) {
        if (silence) {
            // Both channels go to 0 or to full scale 1.0; setVolume below applies one value to
            // left and right alike.
            player.setVolume(0, 0);
        } else {
            player.setVolume(1, 1);
        }
    }

    @Override
    public void setVolume(float vol) {
        player.setVolume(vol, vol);
    }

    @Override
    public ArrayList<VideoTrackInfo> getVideoTrackList() {
        // This backend exposes no video tracks: every call returns a new empty list, selection and
        // limits do nothing, and the selected track is null.
        return new ArrayList<>();
    }

    @Override
    public void selectAutoVideoTrack() {
    }

    @Override
    public void selectVideoTrack(VideoTrackInfo track) {
    }

    @Override
    public VideoTrackInfo getSelectedVideoTrack() {
        return null;
    }

    @Override
    public void limitVideoMaxSize(int width, int height) {
    }

    @Override
    public void limitVideoMaxBitrate(float bitrate) {
    }

    @Override
    public void clearAllVideoLimit() {
    }

    @Override
    public void setVideoSurfaceView(SurfaceView videoSurfaceView) {
        setDisplay(videoSurfaceView.getHolder());
    }

    @Override
    public void setVideoTextureView(TextureView videoTextureView) {
        // A new Surface is built from the view's SurfaceTexture on every call and passed on
        // through setSurface, which skips it after release.
        setSurface(new Surface(videoTextureView.getSurfaceTexture()));
    }

    @Override
    public void setSurface(Surface videoSurface) {
        if (!released) {
            player.setSurface(videoSurface);
        }
    }

    @Override
    public String getVideoFormat() {
        return "unknown";
    }

    @Override
    public PlayerState getCurrentPlayState() {
        return state;
    }

    @Override
    public void setPlayWhenReady(boolean ready) {
        this.playWhenReady = ready;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    @Override
    public void setSpeed(float speed) {
        // PlaybackParams needs API 23 (M); on older devices the speed request is silently ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            PlaybackParams param = player.getPlaybackParams();
            // When the player has no current params, a fresh PlaybackParams is used, so only speed
            // is set explicitly.
            if (param == null) {
                param = new PlaybackParams();
            }
            param.setSpeed(speed);
            player.setPlaybackParams(param);
        } catch (IllegalStateException e) {
            LogEx.e(TAG, "call setSpeed in illegal state ");
        } catch (IllegalArgumentException e) {
            LogEx.e(TAG, "call setSpeed int illegal argument");
        }
    }

    @Override
    public void setSuperResolutionEnable(boolean open) {
        // The request starts with an interface token, then two ints, and is sent through
        // MediaPlayer's non-public invoke method found by reflection; any failure, including a
        // missing method, is only logged.
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken("android.media.IMediaPlayer");
            request.writeInt(8);
            request.writeInt(open ? 1 : 0);
            Method invoke = player.getClass().getDeclaredMethod("invoke", Parcel.class, Parcel.class);
            invoke.setAccessible(true);
            invoke.invoke(player, request, reply);
        } catch (Exception e) {
            LogEx.e(TAG,"setSuperResolutionEnable:",e);
        } finally {
            // Both parcels come from Parcel.obtain, so they are always non-null here and are
            // recycled whether or not invoke succeeded.
            request.recycle();
            reply.recycle();
        }
    }

    @Override
    public void setCompensationFrameLevel(int level) {
        Parcel request = null;
        Parcel reply = null;
        try {
            // Here the request parcel comes from MediaPlayer's non-public newRequest rather than
            // Parcel.obtain, so no token is written in this method.
            Method newRequest = player.getClass().getDeclaredMethod("newRequest");
            newRequest.setAccessible(true);
            request = (Parcel) newRequest.invoke(player);
            reply = Parcel.obtain();
            request.writeInt(9);
            request.writeInt(level);
            Method invoke = player.getClass().getDeclaredMethod("invoke", Parcel.class, Parcel.class);
            invoke.setAccessible(true);
            invoke.invoke(player, request, reply);
        } catch (Exception e) {
            LogEx.i(TAG, "setInsertFrameLevel:", e);
        } finally {
            // Either parcel can still be null if reflection failed before it was created, hence
            // the checks before recycling.
            if (request != null) {
                request.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
    }

    /**
     * Registers the single MediaPlayerListener for all seven MediaPlayer callbacks; the
     * constructor, reset and release all call it.
     */
    private void updateBufferingSpeed() {
        player.setOnPreparedListener(listener);
        player.setOnBufferingUpdateListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnSeekCompleteListener(listener);
        player.setOnVideoSizeChangedListener(listener);
        player.setOnErrorListener(listener);
        player.setOnInfoListener(listener);
    }

    // rethrows checked exceptions from MediaPlayer without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static class MediaPlayerListener
            implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener {
        /**
         * Held weakly so the callbacks registered on MediaPlayer do not keep this wrapper
         * reachable; after it is collected every callback does nothing, and onError and onInfo
         * return false.
         */
        public final WeakReference<AndroidMediaPlayer> target;

        public MediaPlayerListener(AndroidMediaPlayer impl) {
            this.target = new WeakReference<>(impl);
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            AndroidMediaPlayer impl = target.get();
            if (impl != null) {
                impl.bufferedPercent = percent;
                impl.dispatchBufferingUpdate(impl.bufferedPercent);
                // The percentage is stored before being forwarded, so getBufferedPosition called
                // from a listener already sees the new value.
                impl.notifyBufferingUpdate(percent);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            AndroidMediaPlayer impl = target.get();
            if (impl != null) {
                impl.notifyCompletion();
                // notifyCompletion runs before the state becomes PLAYBACK_COMPLETED, so code
                // reacting to it still sees the earlier state.
                impl.state = PlayerState.PLAYBACK_COMPLETED;
                impl.dispatchStateChanged(impl.state);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            AndroidMediaPlayer impl = target.get();

            if (impl != null) {
                impl.state = PlayerState.ERROR;
                impl.dispatchStateChanged(impl.state);
                int errorType = 199999;
                // The SDK code is chosen from extra first: for example, extra equal to
                // MEDIA_ERROR_IO gives 100007. Only when extra matches none of the four cases does
                // what count, giving 100008 for MEDIA_ERROR_SERVER_DIED and 199999 otherwise.
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT: {
                        errorType = 100004;
                    }
                    break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: {
                        errorType = 100005;
                    }
                    break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED: {
                        errorType = 100006;
                    }
                    break;
                    case MediaPlayer.MEDIA_ERROR_IO: {
                        errorType = 100007;
                    }
                    break;
                    default:
                        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                            errorType = 100008;
                        }
                        break;
                }

                LogEx.e(TAG, "internal onError called, errorCode = " + errorType);
                impl.dispatchError(errorType, "", null);
                // The result of notifyError becomes MediaPlayer's return value; returning false
                // makes MediaPlayer go on to call onCompletion.
                return impl.notifyError(what, extra, null);
            }
            return false;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            AndroidMediaPlayer impl = target.get();
            if (impl != null) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                        impl.state = PlayerState.STARTED;
                        impl.dispatchStateChanged(impl.state);
                    }
                    break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                        // This overwrites PAUSED, so BUFFERING_END later restores PAUSED only if
                        // pause() was called after buffering began.
                        impl.state = PlayerState.BUFFERING_START;
                        impl.onBufferingStart();
                        impl.dispatchStateChanged(impl.state);
                    }
                    break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                        // BUFFERING_END is dispatched as the end-of-buffering signal, and STARTED
                        // follows at once, or PAUSED if the player was paused while buffering.
                        boolean paused = PlayerState.PAUSED == impl.state;
                        impl.state = PlayerState.BUFFERING_END;
                        impl.onBufferingEnd();
                        impl.dispatchStateChanged(impl.state);
                        // A player that was not paused ends in STARTED, whatever its state before
                        // buffering started.
                        impl.state = paused ? PlayerState.PAUSED : PlayerState.STARTED;
                        impl.dispatchStateChanged(impl.state);
                    }
                    break;
                    default:
                        break;
                }
                // Every info code, handled here or not, is forwarded and its handled flag returned
                // to MediaPlayer.
                return impl.notifyInfo(what, extra);
            }
            return false;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            AndroidMediaPlayer impl = target.get();
            if (impl != null) {
                // Prepared listeners are always notified, but the state is left alone when it is
                // ERROR, IDLE or STARTED, for example when start() ran before this callback or
                // reset() ran in between.
                impl.notifyPrepared();
                if (PlayerState.ERROR == impl.state ||
                        PlayerState.IDLE == impl.state ||
                        PlayerState.STARTED == impl.state) {
                    return;
                }
                impl.state = PlayerState.PREPARED;
                impl.dispatchStateChanged(impl.state);
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            AndroidMediaPlayer impl = target.get();
            if (impl != null) {
                impl.notifySeekComplete();
                //表示seek完成，继续播放; a paused player stays paused
                if (PlayerState.PAUSED == impl.state) {
                    return;
                }
                // Any state other than PAUSED, including PREPARED or PLAYBACK_COMPLETED, becomes
                // STARTED once a seek finishes.
                impl.state = PlayerState.STARTED;
                impl.dispatchStateChanged(impl.state);
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            AndroidMediaPlayer impl = target.get();
            if (impl != null) {
                impl.notifyVideoSizeChanged(width, height);
                // The view listener from the base class is optional and receives the new size with
                // the rotation fixed at zero.
                if (impl.playerViewListener != null) {
                    final int defaultInitPlayerRotation = 0;//默认初始视频顺时针旋转角度
                    impl.playerViewListener.onVideoSizeChanged(width, height, defaultInitPlayerRotation, 1);
                }

            }
        }
    }
}
