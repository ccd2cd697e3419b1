/*
 * Plays media through the platform MediaPlayer behind the SDK's common player interface, passing
 * each MediaPlayer callback to base-class dispatch and notify hooks while keeping its own
 * PlayerState. applyPlayerParams parses the URL and bookmark, then posts message 101 to a private
 * HandlerThread. That thread waits for a surface from setVideoSurfaceView or setVideoTextureView
 * before openVideo sets the data source and calls prepareAsync. onPrepared applies the saved seek,
 * starts playback if playWhenReady is set, and launches a background scan of tracks from a
 * separate MediaExtractor, which needs its own source from setExtractorDataSource. stop and
 * release are also posted to the handler thread, and release wakes any open that is still waiting
 * for a surface.
 */
package com.vivo.playersdk.player.impl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.vivo.playersdk.common.Constants;
import com.vivo.playersdk.common.LogEx;
import com.vivo.playersdk.model.MediaTrackInfo;
import com.vivo.playersdk.model.PlayerParams;
import com.vivo.playersdk.model.VideoTrackInfo;
import com.vivo.playersdk.player.base.BasePlayerImpl;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Android原生MediaPlayer解码播放器实现
 */
public class AndroidMediaPlayerImpl extends BasePlayerImpl implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {
    private static final String TAG = "AndroidMediaPlayerImpl";
    /**
     * Class-wide monitor held while the MediaPlayer and MediaExtractor are constructed, so
     * construction is serialized across all instances.
     */
    private static byte[] LOCK = new byte[0];

    private MediaPlayer mediaPlayer = null;
    /**
     * Position in ms to apply once the player can seek. It is set from the bookmark, by pause, or
     * by seekTo in a state where seeking is not possible, and it is consumed and zeroed by
     * onPrepared or by a direct seek.
     */
    private int seekWhenPrepared;
    /**
     * Position captured when the SurfaceView's surface is destroyed and re-applied when a new one
     * is created; only the SurfaceView path uses it.
     */
    private long savedPosition = 0L;
    /**
     * Written from caller threads, the handler thread and MediaPlayer callbacks; it gates
     * isPlayable, updateBufferingSpeed and canSetSpeed.
     */
    private Constants.PlayerState playerState = Constants.PlayerState.IDLE;
    /**
     * Set to true under surfaceLock by the surface callbacks; message 101 waits on it.
     */
    private boolean surfaceReady = false;
    /**
     * Read in onPrepared to decide whether to start, and in checkStartPlayback to decide whether
     * to mark STARTED.
     */
    private boolean playWhenReady = false;
    /**
     * Last percent from onBufferingUpdate, used to scale the duration into a buffered position.
     */
    private int bufferedPercent = 0;
    private Uri uri;
    private Context appContext;

    /**
     * True from onPrepared until stop, release or reset; isPlayable and the track methods require
     * it.
     */
    private boolean prepared = false;
    /**
     * Set once by releasePlayer; after that, setDisplay and setSurface do nothing.
     */
    private boolean released = false;

    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Keyed by extractor track index; rebuilt by loadTrackInfo after preparation and nulled by
     * clearTrackInfo.
     */
    private HashMap<Integer, MediaTrackInfo> audioTracks = null;
    private HashMap<Integer, MediaTrackInfo> videoTracks = null;
    /**
     * Maps a track type to the track index chosen through selectMediaTrack.
     */
    private HashMap<Integer, Integer> selectedTracks = null;

    /**
     * Monitor for the surface handshake: surface callbacks and release notify it, and message 101
     * waits on it.
     */
    private final Object surfaceLock = new Object();

    /**
     * Separate from the MediaPlayer and used only to build the track maps, so it needs its own
     * source from setExtractorDataSource.
     */
    private MediaExtractor extractor;

    /**
     * Runs on handlerThread's looper, so open, stop, release and start polling run one at a time
     * on that thread, in the order they were posted.
     */
    private class PlayerHandler extends Handler {

        public PlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 101:
                    // Message 101 blocks the handler thread until a surface callback sets
                    // surfaceReady and notifies, or release is requested; the loop re-checks the flag so a spurious wakeup
                    // or interrupt cannot open the video before a display exists.
                    synchronized (surfaceLock) {
                        while (!surfaceReady && playerState != Constants.PlayerState.END) {
                            try {
                                surfaceLock.wait();
                            } catch (InterruptedException ignored) { }
                        }
                        // Reached when release set END before any surface existed; the open is
                        // dropped without calling openVideo.
                        if (!surfaceReady) {
                            break;
                        }
                    }
                    // Called outside surfaceLock, so surface callbacks are not blocked while
                    // reset, setDataSource and prepareAsync run.
                    openVideo();
                    break;
                case 102:
                    stopPlayback();
                    break;
                case 103:
                    // Queued behind any pending open or stop, so those finish before the player is
                    // freed.
                    releasePlayer();
                    break;
                case 104:
                    // Posted by onPrepared when it starts playback; it re-posts itself until the
                    // position moves.
                    checkStartPlayback();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates the player and extractor, routes every MediaPlayer callback to this object, and
     * starts the handler thread; the application context is kept for openVideo.
     */
    public AndroidMediaPlayerImpl(Context appContext) {
        super(appContext);
        synchronized (LOCK) {
            mediaPlayer = new MediaPlayer();
            extractor = new MediaExtractor();
        }
        this.appContext = appContext.getApplicationContext();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        // Must come last, because applyPlayerParams, stop and release post to the handler this
        // creates.
        initHandlerThread();
    }

    @Override
    public void setVideoSurfaceView(SurfaceView surfaceView) {
        // The callback is registered before the validity check, so later re-creations of the
        // surface still reach the player.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                setDisplay(holder);
                // Restores the position saved when the previous surface was destroyed; zero means
                // nothing was saved.
                if (savedPosition > 0) {
                    seekTo(savedPosition);
                }
                savedPosition = 0L;
                // 同步
                synchronized (surfaceLock) {
                    surfaceReady = true;
                    surfaceLock.notify();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                //usually do nothing.
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                setDisplay(null);
                // getCurrentPosition returns 0 when the player is not playable, so in that case
                // nothing is restored later.
                savedPosition = getCurrentPosition();
                surfaceReady = false;
            }
        });
        // The created callback does not fire for a surface that already exists, so the display is
        // attached and the waiting open is released here.
        if (surfaceView.getHolder().getSurface().isValid()) {
            setDisplay(surfaceView.getHolder());
            synchronized (surfaceLock) {
                surfaceReady = true;
                surfaceLock.notify();
            }
        }
    }

    @Override
    public void setVideoTextureView(TextureView textureView) {
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                Surface surface = new Surface(surfaceTexture);
                setSurface(surface);
                // 同步
                synchronized (surfaceLock) {
                    surfaceReady = true;
                    surfaceLock.notify();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning false leaves the release of the SurfaceTexture to the caller, under
                // the TextureView listener contract.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        // Same already-available case as the SurfaceView path: no availability callback will come
        // for this texture.
        if (textureView.isAvailable()) {
            setSurface(new Surface(textureView.getSurfaceTexture()));
            synchronized (surfaceLock) {
                surfaceReady = true;
                surfaceLock.notify();
            }
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        // After release the MediaPlayer is freed, so surface changes that arrive later are
        // dropped.
        if (released) {
            return;
        }
        // Errors from the platform call are logged rather than thrown, so a surface callback
        // cannot fail on them.
        try {
            mediaPlayer.setDisplay(holder);
        } catch (Exception e) {
            LogEx.e(TAG, "call setDisplay Error.", e);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        if (released) {
            return;
        }
        try {
            mediaPlayer.setSurface(surface);
        } catch (Exception e) {
            LogEx.e(TAG, "call setSurface Error.", e);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        try {
            // mediaUrl keeps only the path part of the URI, without scheme or query.
            mediaUrl = uri.getPath();
            mediaPlayer.setDataSource(context, uri);
        } catch (Exception e) {
            // Checked exceptions such as IOException leave unchanged through sneakyThrow, which
            // lets openVideo catch them through openDataSource.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void setDataSource(String path) {
        try {
            Uri uri = Uri.parse(path);
            mediaUrl = uri.getPath();

            final String scheme = uri.getScheme();
            if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase("file")) {
                mediaPlayer.setDataSource(uri.getPath());
            } else {
                mediaPlayer.setDataSource(path);
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        try {
            // Unlike the other URI overloads, mediaUrl is updated only after the source is
            // accepted.
            mediaPlayer.setDataSource(context, uri, headers);
            mediaUrl = uri.getPath();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void setDataSource(FileDescriptor descriptor) {
        try {
            // mediaUrl is left unchanged for descriptor sources.
            mediaPlayer.setDataSource(descriptor);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void setDataSource(FileDescriptor descriptor, long offset, long length) {
        try {
            mediaPlayer.setDataSource(descriptor, offset, length);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void prepareAsync() {
        // The state becomes PREPARING only after the async call returns; if the call throws,
        // openVideo's handlers set ERROR instead.
        mediaPlayer.prepareAsync();
        playerState = Constants.PlayerState.PREPARING;
        dispatchCmd(Constants.PlayCMD.OPEN);
    }

    @Override
    public void start() {
        // Ignored unless the player is prepared and not in IDLE, ERROR or END.
        if (isPlayable()) {
            mediaPlayer.start();
            dispatchCmd(Constants.PlayCMD.START);
            playerState = Constants.PlayerState.STARTED;
            dispatchStateChanged(playerState);
        }
    }

    @Override
    public void stop() {
        // Cleared at once, so position and duration queries stop touching the player before the
        // queued stop runs.
        prepared = false;
        // Posted so that stop runs after any pending open on the handler thread.
        handler.sendEmptyMessage(102);
        dispatchCmd(Constants.PlayCMD.STOP);
    }

    @Override
    public void pause() {
        if (isPlayable()) {
            mediaPlayer.pause();
            dispatchCmd(Constants.PlayCMD.PAUSE);
            // Keeps the paused position, so onPrepared seeks there if the player is prepared again
            // before a seek or bookmark replaces it.
            seekWhenPrepared = mediaPlayer.getCurrentPosition();
            playerState = Constants.PlayerState.PAUSED;
            dispatchStateChanged(playerState);
        }
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        mediaPlayer.setWakeMode(context, mode);
    }

    @Override
    public void applyPlayerParams(PlayerParams params) {
        updateTitle(params);

        mediaUrl = params.getPlayUrl();
        LogEx.i(TAG, "call open play, url = " + mediaUrl);

        // A null URL is reported as an error, and nothing is posted.
        if (mediaUrl == null) {
            dispatchError(-1, "url is null", null);
        } else {
            try {
                // The parsed URI is kept for openVideo, which runs later on the handler thread.
                uri = Uri.parse(mediaUrl);
            } catch (Exception e) {
                dispatchError(-1, "url parse failed", null);
                LogEx.i(TAG, "uri parse failed");
                return;
            }

            int strBreakPoint = params.getBookmarkPoint();
            // A negative bookmark becomes 0, which onPrepared treats as no seek.
            if (strBreakPoint < 0) {
                LogEx.i(TAG, "strBreakPoint <0. reset strBreakPoint = 0");
                strBreakPoint = 0;
            }
            this.seekWhenPrepared = strBreakPoint;

            LogEx.i(TAG, "begin open. mSeekWhenPrepared = " + "mSeekWhenPrepared");

            // Opening runs on the handler thread because message 101 may block until a surface
            // exists; this call returns at once.
            handler.sendEmptyMessage(101);

        }
    }

    @Override
    public long getBufferedPosition() {
        if (isPlayable()) {
            // Scales duration by percent using long math: 120000 ms at 45 percent gives
            // 120000*45/100 = 54000 ms.
            return getDuration() * bufferedPercent / 100;
        }
        return 0;
    }

    @Override
    public Constants.PlayerState getCurrentPlayState() {
        return playerState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        try {
            return mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            LogEx.e(TAG, "call isPlaying Error.", e);
        }
        return false;
    }

    @Override
    public void seekTo(long msec) {
        // MediaPlayer takes int milliseconds, so values above Integer.MAX_VALUE do not survive
        // this cast.
        int seekMsec = (int) msec;
        // Seeks directly in PREPARED, STARTED, PAUSED or PLAYBACK_COMPLETED; in other states the
        // target is stored and onPrepared applies it.
        if (updateBufferingSpeed()) {
            mediaPlayer.seekTo(seekMsec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = seekMsec;
        }
        dispatchCmd(Constants.PlayCMD.SEEK);
    }

    @Override
    public long getCurrentPosition() {
        if (!isPlayable()) {
            return 0;
        }
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            LogEx.e(TAG, "call getCurrentPosition Error.", e);
        }
        return 0;
    }

    @Override
    public long getDuration() {
        // STOPPED is let through even though prepared is false after stop, so the duration stays
        // readable; if the platform call throws, 0 is returned.
        if (!isPlayable() && playerState != Constants.PlayerState.STOPPED) {
            return 0;
        }
        try {
            return mediaPlayer.getDuration();
        } catch (IllegalStateException e) {
            LogEx.e(TAG, "call getDuration Error.", e);
        }
        return 0;
    }

    @Override
    public void release() {
        prepared = false;
        // The state changes here, on the caller thread, so a handler blocked in message 101 sees
        // END when it wakes.
        playerState = Constants.PlayerState.END;
        dispatchStateChanged(playerState);
        // Wakes a message 101 wait; without this the handler thread could wait forever and the
        // queued release would never run.
        synchronized (surfaceLock) {
            surfaceLock.notify();
        }
        handler.sendEmptyMessage(103);
    }

    @Override
    public void reset() {
        prepared = false;
        try {
            // Runs synchronously, unlike stop and release; on IllegalStateException the state is
            // left as it was.
            mediaPlayer.reset();
            playerState = Constants.PlayerState.IDLE;
            dispatchStateChanged(playerState);
        } catch (IllegalStateException e) {
            LogEx.e(TAG, "call reset Error.", e);
        }
    }

    @Override
    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    @Override
    public boolean isLooping() {
        return mediaPlayer.isLooping();
    }

    @Override
    public void setSilence(boolean isSilence) {
        if (isSilence) {
            // Muting sets both channels to 0; unmuting restores full volume 1, not any level given
            // earlier to setVolume.
            mediaPlayer.setVolume(0, 0);
        } else {
            mediaPlayer.setVolume(1, 1);
        }
    }

    @Override
    public void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void setExtractorDataSource(Context context, Uri uri) {
        try {
            if (extractor != null) {
                // Only the extractor gets this source, and loadTrackInfo lists tracks from it
                // rather than from the MediaPlayer's source.
                extractor.setDataSource(context, uri, null);
            }
        } catch (IOException e) {
            LogEx.w(TAG, "Unable to extract content: " + uri);
            // A failure is reported through dispatchError rather than thrown.
            dispatchError(100009, "", null);
        }
    }

    @Override
    public void setProxy(Map<String,String> proxy) {}

    @Override
    public ArrayList<VideoTrackInfo> getVideoTrackList() {
        // Returns a new empty list on each call; the video track selection and limit methods below
        // have no effect with this player.
        return new ArrayList<>();
    }

    @Override
    public String getVideoFormat() {
        return "unknown";
    }

    @Override
    public VideoTrackInfo getSelectedVideoTrack() {
        return null;
    }

    @Override
    public void selectVideoTrack(VideoTrackInfo videoTrack) {}

    @Override
    public void selectAutoVideoTrack() {}

    @Override
    public void limitVideoMaxSize(int maxWidth, int maxHeight) {}

    @Override
    public void limitVideoMaxBitrate(float maxBitKbps) {}

    @Override
    public void clearAllVideoLimit() {}

    private void initHandlerThread() {
        // The null check keeps repeated calls from starting a second thread.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("com.vivo.playersdk.mediaplayerHandlerThread");
            handlerThread.start();
            handler = new PlayerHandler(handlerThread.getLooper());
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        LogEx.i(TAG, "onBufferingUpdate called");
        LogEx.i(TAG, "percent:" + percent);
        // Stored before dispatching, so getBufferedPosition already sees the new percent.
        bufferedPercent = percent;
        dispatchBufferingUpdate(percent);
        notifyBufferingUpdate(percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        notifyCompletion();
        LogEx.i(TAG, "onCompletion called");
        // Completion does not overwrite an ERROR state.
        if (playerState != Constants.PlayerState.ERROR) {
            playerState = Constants.PlayerState.PLAYBACK_COMPLETED;
            dispatchStateChanged(Constants.PlayerState.PLAYBACK_COMPLETED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int errorCode, int extra) {
        LogEx.e(TAG, "onError called");
        LogEx.e(TAG, "ErrorCode： " + errorCode + ";  extra: " + extra);

        // The state turns ERROR first, so isPlayable and onCompletion see it.
        playerState = Constants.PlayerState.ERROR;
        dispatchStateChanged(playerState);

        // The extra code is checked before the what code, so a server-died error with one of the
        // listed extras gets that extra's mapping; anything unmatched maps to 199999.
        int convertedCode = 199999;
        if (extra == -0x6e) {
            convertedCode = 100004;
        } else if (extra == -0x3f2) {
            convertedCode = 100005;
        } else if (extra == -0x3ef) {
            convertedCode = 100006;
        } else if (extra == -0x3ec) {
            convertedCode = 100007;
        } else if (errorCode == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            convertedCode = 100008;
        }
        LogEx.e(TAG, "internal onError called, errorCode = " + convertedCode);
        dispatchError(convertedCode, "", null);

        // The return value tells MediaPlayer whether the error was handled; if it was not,
        // MediaPlayer also calls onCompletion.
        return notifyError(errorCode, extra, null);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int whatInfo, int extra) {
        LogEx.i(TAG, "onInfo called");
        LogEx.i(TAG, "whatInfo ----" + whatInfo + ", extra--------" + extra);

        switch (whatInfo) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                LogEx.i(TAG, "MEDIA_INFO_BUFFERING_START");
                playerState = Constants.PlayerState.BUFFERING_START;

                onBufferingStart();
                dispatchStateChanged(playerState);
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                LogEx.i(TAG, "MEDIA_INFO_BUFFERING_END");
                playerState = Constants.PlayerState.BUFFERING_END;

                onBufferingEnd();
                dispatchStateChanged(playerState);

                LogEx.i(TAG, "mSeekWhenPrepared: " + seekWhenPrepared);
                // Listeners see BUFFERING_END and then STARTED, in that order, from the same
                // event.
                playerState = Constants.PlayerState.STARTED;
                dispatchStateChanged(playerState);
                break;

            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                LogEx.i(TAG, "MEDIA_INFO_METADATA_UPDATE");
                break;

            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                LogEx.w(TAG, "MEDIA_INFO_NOT_SEEKABLE");
                break;

            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                LogEx.e(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                break;

            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                LogEx.w(TAG, "MEDIA_INFO_BAD_INTERLEAVING");
                break;

            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                LogEx.i(TAG, "MEDIA_INFO_UNKNOWN");
                break;

            // The first rendered frame also marks the state STARTED.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                playerState = Constants.PlayerState.STARTED;
                dispatchStateChanged(playerState);
                break;

            default:
                break;
        }

        // Every info code, handled above or not, reaches the notify listeners.
        return notifyInfo(whatInfo, extra);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        LogEx.i(TAG, "onPrepared called");
        // Set before the early returns, so track loading runs even when the state below is ERROR
        // or IDLE.
        prepared = true;
        // AsyncTask runs loadTrackInfo on a background thread and reports back on the main thread.
        new TrackLoadTask().execute();

        // ERROR or IDLE means the open failed or the player was reset meanwhile, so no seek or
        // start is applied.
        if (playerState == Constants.PlayerState.ERROR
                || playerState == Constants.PlayerState.IDLE) {
            return;
        }

        // A STARTED state that is already set is kept rather than stepped back to PREPARED.
        if (Constants.PlayerState.STARTED != playerState) {
            playerState = Constants.PlayerState.PREPARED;
            dispatchStateChanged(playerState);
        }

        int seekToPosition = seekWhenPrepared;
        // For example, a bookmark of 30000 seeks to 30 s and zeroes the field; a bookmark of 0
        // skips the seek.
        if (seekToPosition > 0) {
            mp.seekTo(seekToPosition);
            seekWhenPrepared = 0;
        }
        if (playWhenReady) {
            // Started on mp directly rather than through start(), so playerState stays PREPARED
            // until checkStartPlayback or a rendering-start info sets STARTED.
            mp.start();
            handler.sendEmptyMessage(104);
        }

        notifyPrepared();
    }

    /**
     * Background track scan; on success it feeds info code 1001 through onInfo, so the notify
     * listeners receive it after the maps are filled.
     */
    private class TrackLoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                loadTrackInfo();
            } catch (Exception e) {
                // Any exception from the extractor yields false, and no notification is sent.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onTracksLoaded(aBoolean);
        }

        protected void onTracksLoaded(Boolean result) {
            if(result) {
                onInfo(mediaPlayer,1001,0);
            }
        }
    }

    private void loadTrackInfo() {
        // Skipped if stop, reset or release cleared prepared before the task ran; the previous
        // maps then stay in place.
        if (prepared) {
            audioTracks = new HashMap<>();
            videoTracks = new HashMap<>();
            // New maps replace the old ones, so any earlier selection is dropped.
            selectedTracks = new HashMap<>();
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i ++) {
                MediaFormat format = extractor.getTrackFormat(i);
                MediaTrackInfo info = new MediaTrackInfo(i, format);
                // A track whose MIME type contains neither 'audio' nor 'video' goes into neither
                // map; one containing both would go into both.
                if (format.containsKey(MediaFormat.KEY_MIME) && format.getString(MediaFormat.KEY_MIME).contains("audio")) {
                    audioTracks.put(i, info);
                }
                if (format.containsKey(MediaFormat.KEY_MIME) && format.getString(MediaFormat.KEY_MIME).contains("video")) {
                    videoTracks.put(i, info);
                }
            }
        }
    }

    @Override
    public HashMap<Integer, MediaTrackInfo> getMediaTrackMap(int trackType) {
        if (prepared) {
            if (trackType == 2) {
                return audioTracks;
            }
            if (trackType == 1) {
                return videoTracks;
            }
        }
        return null;
    }

    @Override
    public void selectMediaTrack(int trackType, int trackId) {
        if (!prepared) {
            return;
        }
        if (trackType == 2) {
            if(null != audioTracks && audioTracks.containsKey(trackId)) {
                // The extractor index is passed to MediaPlayer.selectTrack unchanged.
                mediaPlayer.selectTrack(trackId);
                if (selectedTracks == null) {
                    selectedTracks = new HashMap<>();
                }
                selectedTracks.put(trackType,trackId);
            }
        }
    }

    @Override
    public int getMediaTrackCount(int trackType){
        int count = 0;
        if (trackType == 2) {
            if (audioTracks != null) {
                return audioTracks.size();
            }
        }
        if (trackType == 1) {
            if (videoTracks != null) {
                return videoTracks.size();
            }
        }
        return count;
    }

    @Override
    public String getMediaFormat(int trackType, int trackId) {
        if (trackType == 2) {
            if (audioTracks != null && audioTracks.containsKey(trackId)) {
                MediaTrackInfo track = audioTracks.get(trackId);
                if (track != null && track.getTrackFormat() != null) {
                    return track.getTrackFormat().getString(MediaFormat.KEY_MIME);
                }
            }
        }
        if (trackType == 1) {
            if (videoTracks != null && videoTracks.containsKey(trackId)) {
                MediaTrackInfo track = videoTracks.get(trackId);
                if (track != null && track.getTrackFormat() != null) {
                    return track.getTrackFormat().getString(MediaFormat.KEY_MIME);
                }
            }
        }
        return null;
    }

    @Override
    public int getSelectedMediaTrack(int trackType) {
        // A selection made through selectMediaTrack takes priority; otherwise API 21 and up ask
        // MediaPlayer with trackType as given, and older versions return -1.
        if (selectedTracks != null && selectedTracks.containsKey(trackType)) {
            return selectedTracks.get(trackType);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return mediaPlayer.getSelectedTrack(trackType);
        }
        return -1;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        LogEx.i(TAG, "onSeekComplete called");
        notifySeekComplete();

        // Only after completion: a seek back into the media moves the state to STARTED or PAUSED,
        // depending on whether playback is running.
        if (playerState == Constants.PlayerState.PLAYBACK_COMPLETED) {
            Constants.PlayerState newStae;
            if(isPlaying()) {
                newStae = Constants.PlayerState.STARTED;
            } else {
                newStae = Constants.PlayerState.PAUSED;
            }
            if (newStae != playerState) {
                playerState = newStae;
                dispatchStateChanged(newStae);
            }
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        LogEx.i(TAG, "onVideoSizeChanged called");
        LogEx.i(TAG, "video:" + width + "*" + height);
        // The view listener, when set, gets every size, including zero sizes and sizes reported in
        // states the dispatch path skips.
        if (playerViewListener != null) {
            playerViewListener.onVideoSizeChanged(width, height, 0, 1f);
        }
        notifyVideoSizeChanged(width, height);
        // The dispatch path filters out ERROR, IDLE and PAUSED states and zero sizes, while the
        // notify listeners get every size.
        if (mediaPlayer != null && playerState != Constants.PlayerState.ERROR && playerState != Constants.PlayerState.IDLE && playerState != Constants.PlayerState.PAUSED
                && width > 0 && height > 0) {
            dispatchVideoSizeChanged(width, height);
        }
    }

    @Override
    public void setSpeed(float speed) {
        // A speed change needs API 23 for PlaybackParams, a positive speed, and a state other than
        // IDLE, STOPPED or END; otherwise the call is ignored.
        if (canSetSpeed(speed)) {
            try {
                PlaybackParams pp = mediaPlayer.getPlaybackParams();
                // The existing params are reused, so their other settings carry over with the new
                // speed.
                if (pp == null) {
                    pp = new PlaybackParams();
                }
                pp.setSpeed(speed);
                mediaPlayer.setPlaybackParams(pp);
            } catch (IllegalStateException e) {
                LogEx.e(TAG, "call setSpeed in illegal state ");
            } catch (IllegalArgumentException e) {
                LogEx.e(TAG, "call setSpeed int illegal argument");
            }
        }
    }

    private boolean canSetSpeed(float speed) {
        if (speed <= 0) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if (playerState == Constants.PlayerState.IDLE || playerState == Constants.PlayerState.STOPPED || playerState == Constants.PlayerState.END) {
            return false;
        }

        return true;
    }

    @Override
    public void setSuperResolutionEnable(boolean enable) {
        final int superResolutionInvoke = 8;
        // Builds a request parcel with the interface token, the command value and 1 or 0, then
        // passes it to MediaPlayer's non-public invoke method through reflection; any failure,
        // including a missing method, is only logged.
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            request.writeInterfaceToken("android.media.IMediaPlayer");
            request.writeInt(superResolutionInvoke);
            request.writeInt(enable ? 1 : 0);
            Method method = mediaPlayer.getClass().getDeclaredMethod("invoke", Parcel.class, Parcel.class);
            method.setAccessible(true);
            method.invoke(mediaPlayer, request, reply);
        } catch (Exception xe) {
            LogEx.e(TAG, "setSuperResolutionEnable:", xe);
        } finally {
            // Both parcels are recycled whether or not the call worked.
            request.recycle();
            reply.recycle();
        }
    }

    @Override
    public void setCompensationFrameLevel(int level) {
        final int compensationFrameLevelInvoke = 9;
        Parcel comRequest = null;
        Parcel comReply = null;
        try {
            Class<?> clazz = mediaPlayer.getClass();
            // Here the request comes from the non-public newRequest method instead of a
            // hand-written token; if reflection fails before this assignment, comRequest stays
            // null, which the finally block checks.
            Method createMethod = clazz.getDeclaredMethod("newRequest");
            createMethod.setAccessible(true);
            comRequest = (Parcel) createMethod.invoke(mediaPlayer);
            comReply = Parcel.obtain();
            comRequest.writeInt(compensationFrameLevelInvoke);
            comRequest.writeInt(level);
            Method method = clazz.getDeclaredMethod("invoke", Parcel.class, Parcel.class);
            method.setAccessible(true);
            method.invoke(mediaPlayer, comRequest, comReply);
        } catch (Exception e) {
            LogEx.i(TAG, "setInsertFrameLevel:", e);
        } finally {
            if (comRequest != null) {
                comRequest.recycle();
            }
            if (comReply != null) {
                comReply.recycle();
            }
        }

    }

    /**
     * 判断当前播放状态下是否可以直接执行seek
     */
    protected boolean updateBufferingSpeed() {
        if (mediaPlayer == null) {
            return false;
        }

        // These are the four MediaPlayer states in which the platform accepts seekTo.
        if (playerState == Constants.PlayerState.PREPARED
                || playerState == Constants.PlayerState.STARTED
                || playerState == Constants.PlayerState.PAUSED
                || playerState == Constants.PlayerState.PLAYBACK_COMPLETED) {
            return true;
        }

        return false;
    }

    /**
     * 播放器当前是否支持被操作
     */
    protected boolean isPlayable() {
        // Needs both the prepared flag and a suitable state; for example, after stop prepared is
        // false, so this fails whatever the state.
        return mediaPlayer != null && prepared && playerState != Constants.PlayerState.IDLE && playerState != Constants.PlayerState.ERROR && playerState != Constants.PlayerState.END;
    }

    private void checkStartPlayback() {
        // Polls every 100 ms until the position leaves 0, then marks STARTED if start was
        // requested; getCurrentPosition returns 0 while the player is not playable, so polling
        // continues in that case too.
        if (getCurrentPosition() == 0) {
            handler.sendEmptyMessageDelayed(104, 100);
        } else {
            if (playWhenReady && playerState != Constants.PlayerState.STARTED) {
                playerState = Constants.PlayerState.STARTED;
                dispatchStateChanged(playerState);
            }
        }
    }

    private void stopPlayback() {
        if (mediaPlayer != null) {
            // Runs on the handler thread after any pending open; stop has already cleared
            // prepared.
            mediaPlayer.stop();
            playerState = Constants.PlayerState.STOPPED;
            dispatchStateChanged(playerState);
        }
    }

    private void releasePlayer() {
        // The guard makes a second release do nothing.
        if (released) {
            return;
        }
        released = true;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            dispatchReleased();
            resetListeners();
        }
        if (extractor != null) {
            extractor.release();
        }
        clearTrackInfo();
        if (handlerThread != null) {
            // quitSafely lets messages that are already due run, then ends the thread; messages
            // posted to the handler afterwards are not delivered.
            handlerThread.quitSafely();
        }
    }

    /**
     * After this, getMediaTrackCount returns 0 and getMediaFormat returns null until the maps are
     * rebuilt.
     */
    public void clearTrackInfo() {
        videoTracks = null;
        audioTracks = null;
        selectedTracks = null;
    }

    private void openVideo() {
        LogEx.i(TAG, "--------openVideo start----------");
        // Any earlier session is reset, so setDataSource is legal again.
        if (playerState != Constants.PlayerState.IDLE) {
            mediaPlayer.reset();
            playerState = Constants.PlayerState.IDLE;
        }
        try {
            // Goes through setDataSource(Context, Uri), so mediaUrl is replaced by the URI's path.
            openDataSource(appContext, uri);
            prepareAsync();
        } catch (IllegalArgumentException ex) {
            LogEx.w(TAG, "Unable to open content: " + uri);
            playerState = Constants.PlayerState.ERROR;
            dispatchError(100001, "", null);
            ex.printStackTrace();
        } catch (IllegalStateException ex) {
            LogEx.w(TAG, "Unable to open content: " + uri);
            playerState = Constants.PlayerState.ERROR;
            dispatchError(100002, "", null);
            ex.printStackTrace();
        } catch (IOException ex) {
            LogEx.w(TAG, "Unable to open content: " + uri);
            playerState = Constants.PlayerState.ERROR;
            dispatchError(100003, "", null);
            ex.printStackTrace();
        }
        LogEx.i(TAG, "--------openVideo end----------");
    }

    // setDataSource会原样抛出IOException，此处声明以便openVideo中捕获
    private void openDataSource(Context context, Uri uri) throws IOException {
        setDataSource(context, uri);
    }

    // 不经包装地重新抛出捕获到的异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original exception leaves as it is; the
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
