/*
 * Stand-in for the IjkPlayer engine tv.danmaku.ijk.media.player.IjkMediaPlayer, a native FFmpeg
 * player that is not available here. It keeps the settings it is given and, when asked to prepare,
 * reports through the error listener that the engine is unavailable; it never plays media.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * Unlike IjkPlayer, no native library is loaded, and start, pause, seekTo, setSurface, setSpeed
 * and setVolume do nothing, so nothing is decoded or drawn.
 */
public class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    public static final int SDL_FCC_RV32 = 0x32335652;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Long> options = new HashMap<>();
    private String dataSource;
    private boolean looping;
    private boolean released;

    private OnPreparedListener onPreparedListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnCompletionListener onCompletionListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;

    public IjkMediaPlayer() {
    }

    /**
     * The option is only stored, keyed "category:name"; IjkPlayer hands options to the native
     * player, so here they change nothing.
     */
    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setAudioStreamType(int streamType) {
    }

    /**
     * No media has been opened by the engine, so there is no media info.
     */
    public MediaInfo getMediaInfo() {
        return null;
    }

    public void setDisplay(SurfaceHolder sh) {
    }

    public void setSurface(Surface surface) {
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        dataSource = String.valueOf(uri);
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        dataSource = String.valueOf(uri);
    }

    public void setDataSource(String path) throws IOException {
        dataSource = path;
    }

    public void setDataSource(FileDescriptor fd) throws IOException {
        dataSource = String.valueOf(fd);
    }

    /**
     * The native engine is missing, so preparing fails: the error listener is told on the main
     * thread, as the engine would report a failed open.
     */
    public void prepareAsync() {
        if (released) {
            return;
        }
        // IjkPlayer opens the source and later calls onPrepared; here only onError fires, with
        // MEDIA_ERROR_UNKNOWN, so the prepared, info and completion listeners are never called.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnErrorListener listener = onErrorListener;
                if (listener != null && !released) {
                    listener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0, false,
                            "ijkplayer engine is not available, cannot open " + dataSource);
                }
            }
        });
    }

    public void start() {
    }

    public void stop() {
    }

    public void pause() {
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    public void setWakeMode(Context context, int mode) {
    }

    public void setSpeed(float speed) {
    }

    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public boolean isPlaying() {
        return false;
    }

    public void seekTo(long msec) {
    }

    public long getCurrentPosition() {
        return 0;
    }

    public long getDuration() {
        return 0;
    }

    public void release() {
        released = true;
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void reset() {
        dataSource = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setVolume(float leftVolume, float rightVolume) {
    }

    /**
     * Nothing is opened, so there are no tracks.
     */
    public IjkTrackInfo[] getTrackInfo() {
        return new IjkTrackInfo[0];
    }

    public int getSelectedTrack(int trackType) {
        return -1;
    }

    public void selectTrack(int track) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }
}
