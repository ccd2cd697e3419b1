/*
 * Wraps an IjkMediaPlayer so it can serve as a BasePlayerImpl. The constructor creates the native
 * player under a lock shared by all instances, applies default options and sends all seven player
 * callbacks to one inner listener. Callers may override options with setPlayerParams, then call
 * applyPlayerParams or set a data source and call prepareAsync. From then on the listener moves
 * the shared playerState through PREPARED, STARTED, buffering, completion and ERROR, dispatching
 * each change. Rendering targets come from SurfaceView or TextureView callbacks, and
 * getVideoTrackList caches video tracks in trackList for later selection lookups.
 */
package com.vivo.playersdk.player.impl;

import android.content.Context;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.vivo.playersdk.common.Constants;
import com.vivo.playersdk.common.Constants.PlayerState;
import com.vivo.playersdk.common.LogEx;
import com.vivo.playersdk.model.PlayerParams;
import com.vivo.playersdk.model.VideoTrackInfo;
import com.vivo.playersdk.player.base.BasePlayerImpl;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaFormat;
import tv.danmaku.ijk.media.player.misc.IjkMediaFormat;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkPlayerImpl extends BasePlayerImpl {
    private static final String LOG_TAG = "IjkPlayerImpl";

    /**
     * The one instance that handles every callback; setDataSource also calls its onError directly
     * to report an IOException as a player error.
     */
    private final MediaPlayerListener listener;
    private IjkMediaPlayer mediaPlayer;
    /**
     * Read only in onPrepared: when true, a finished preparation goes straight into start(); the
     * default false leaves the player at PREPARED.
     */
    private boolean playWhenReady = false;
    /**
     * Set true when a SurfaceView holder is created or a TextureView surface becomes available.
     */
    private boolean surfaceReady = false;
    /**
     * One-way flag set by release(); it makes release idempotent and gates setDisplay, setSurface
     * and attachSurface.
     */
    private boolean released = false;

    /**
     * Last percent reported by onBufferingUpdate, used by getBufferedPosition; stays 0 until the
     * first update arrives.
     */
    private int bufferedPercent = 0;
    /**
     * Kept so updateBufferingSpeed can detach the listener installed by setVideoTextureView.
     */
    private TextureView textureView;
    /**
     * Surface built over the TextureView's texture; attachSurface can rebind it and texture
     * destruction clears it.
     */
    private Surface surface = null;
    /**
     * Written both by the command methods and by the listener callbacks, so it reflects whichever
     * ran last; starts at IDLE.
     */
    private Constants.PlayerState playerState = Constants.PlayerState.IDLE;
    private Context context;

    private SurfaceTexture surfaceTexture;

    /**
     * Cache filled only by getVideoTrackList; getSelectedVideoTrack returns null until that has
     * run at least once.
     */
    ArrayList<VideoTrackInfo> trackList;
    /**
     * Extra value of the last track hint info (what 10101); hasVideoFlag tests its bit of value 2
     * to decide whether audio decode start counts as render start.
     */
    private int infoExtra = 0;
    /**
     * Static, so it is shared by every instance; it only guards native player construction, so
     * constructions from different instances of this class never overlap.
     */
    private static byte[] LOCK = new byte[0];

    public IjkPlayerImpl(Context context) {
        super(context);
        this.context = context;
        synchronized (LOCK) {
            mediaPlayer = new IjkMediaPlayer();
        }
        // Defaults applied before any data source exists; setPlayerParams may later overwrite some
        // of the same keys.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);

        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5);

        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "reconnect", 5);
        // With start-on-prepared at 0 the player waits after preparing; playback begins through
        // onPrepared when playWhenReady is set, or through an explicit start().
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);

        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "firstframeloadcount", 2);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);

        //加快探测
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10 * 1024);
        // 60 * 1000 * 1000 evaluates to 60,000,000.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", 60 * 1000 * 1000);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 100);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeframecount", 2);

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // The listener must exist before bindListeners registers it with the native player.
        listener = new MediaPlayerListener(this);
        bindListeners();
    }

    @Override
    public void setPlayerParams(PlayerParams params) {
        // The base class receives the params even when they are null; only the native options
        // below are skipped in that case.
        super.setPlayerParams(params);
        if (params == null) {
            return;
        }
        // Replaces the constructor values for these nine keys only; mediacodec, opensles,
        // overlay-format, reconnect, start-on-prepared, infbuf and http-detect-range-support keep
        // their constructor values.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", params.getProbeSize());
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", params.getAnalyzeDuration());
        // Boolean settings are passed as 1 for true and 0 for false.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", params.shouldFlushPackets() ? 1 : 0);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeframecount", params.getAnalyzeFrameCount());
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", params.shouldPacketBuffering() ? 1 : 0);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", params.frameDropCount());
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "firstframeloadcount", params.firstFrameLoadCount());
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", params.getSkipLoopFilter());
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", params.getTimeout());
    }

    @Override
    public String getVideoFormat() {
        // Returns the decoder name from the media info, falling back to "unknown" when the info is
        // null or the name is empty.
        String videoDecoder = "";
        if (mediaPlayer.getMediaInfo() != null) {
            videoDecoder = mediaPlayer.getMediaInfo().mVideoDecoder;
        }
        if (TextUtils.isEmpty(videoDecoder)) {
            videoDecoder = "unknown";
        }
        LogEx.d(LOG_TAG, "getVideoFormat:" + videoDecoder);
        return videoDecoder;
    }

    @Override
    public void applyPlayerParams(PlayerParams params) {
        // Nothing happens when params are null or have no URL. An IOException from the data source
        // is reported as an error (in setDataSource), and prepareAsync is then skipped.
        if (params == null || TextUtils.isEmpty(params.getPlayUrl())) {
            return;
        }
        updateTitle(params);
        setDataSource(context, Uri.parse(params.getPlayUrl()));
        // setDataSource routes an IOException through listener.onError with MEDIA_ERROR_UNKNOWN,
        // which is not -10001, so the state becomes ERROR and preparation is skipped.
        if (playerState == PlayerState.ERROR) {
            return;
        }
        prepareAsync();
    }

    /**
     * A non-static inner class: besides the owner reference it writes outer fields such as
     * bufferedPercent and calls outer methods such as dispatchVideoSizeChanged directly.
     */
    private final class MediaPlayerListener implements IMediaPlayer.OnBufferingUpdateListener,
            IMediaPlayer.OnCompletionListener,
            IMediaPlayer.OnErrorListener,
            IMediaPlayer.OnInfoListener,
            IMediaPlayer.OnPreparedListener,
            IMediaPlayer.OnSeekCompleteListener,
            IMediaPlayer.OnVideoSizeChangedListener {

        public final IjkPlayerImpl owner;

        public MediaPlayerListener(IjkPlayerImpl owner) {
            this.owner = owner;
        }

        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            if (owner != null) {
                // Stored before dispatching, so getBufferedPosition already returns the new value
                // inside any listener that reacts to the update.
                bufferedPercent = percent;
                owner.dispatchBufferingUpdate(percent);
                owner.notifyBufferingUpdate(percent);
            }
        }

        @Override
        public void onCompletion(IMediaPlayer mp) {
            if (owner != null) {
                // notifyCompletion fires before the state check, so it runs even when the ERROR
                // state is kept.
                owner.notifyCompletion();
                // keep the ERROR state instead of replacing it with PLAYBACK_COMPLETED
                if (owner.playerState == Constants.PlayerState.ERROR) {
                    return;
                }
                owner.playerState = Constants.PlayerState.PLAYBACK_COMPLETED;
                owner.dispatchStateChanged(owner.playerState);
            }
        }

        @Override
        public boolean onError(IMediaPlayer mp, final int what, final int extra, boolean isVivoErrorCode, String errorMsg) {
            LogEx.e(LOG_TAG, "onError called");
            LogEx.e(LOG_TAG, "ErrorCode： " + what + ";  extra: " + extra);
            if (owner != null) {
                // error code -10001 does not move the player into the ERROR state
                if ((what != (-10001))) {
                    // A failed setDataSource reaches this point, so applyPlayerParams sees ERROR
                    // and returns before prepareAsync.
                    owner.playerState = Constants.PlayerState.ERROR;
                    owner.dispatchStateChanged(owner.playerState);
                }
                // The same map, carrying the flag and message from the callback, goes to both
                // dispatchError and notifyError.
                Map<String, Object> map = new HashMap<>();
                map.put("is_vivo_error_code", isVivoErrorCode);
                map.put("error_msg", errorMsg);


                // extra is checked before what, so what 100 gives 100008 only when extra matches
                // none of the four values; for example what 100 with extra -110 gives 100004, what
                // 100 with extra 0 gives 100008, and anything else stays 199999.
                int errorCode = 199999;
                if (extra == -110) {
                    errorCode = 100004;
                } else if (extra == -1010) {
                    errorCode = 100005;
                } else if (extra == -1007) {
                    errorCode = 100006;
                } else if (extra == -1004) {
                    errorCode = 100007;
                } else if (what == 100) {
                    errorCode = 100008;
                }

                LogEx.e(LOG_TAG, "internal onError called, errorCode = " + errorCode);

                owner.dispatchError(errorCode, "", map);
                // The boolean from notifyError is handed back to the native player as this
                // callback's result.
                return owner.notifyError(what, extra, map);
            }
            return false;
        }

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // Every info event is logged with its description before it is handled.
            LogEx.w(LOG_TAG, describeInfo(what, extra));
            if (owner != null) {
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_UNKNOWN:
                        LogEx.i(LOG_TAG, "MEDIA_INFO_UNKNOWN");
                        break;
                    case IMediaPlayer.MEDIA_INFO_AUDIO_DECODED_START:
                        // For example infoExtra 1 gives (1 & 2) == 0, so audio decode start sets
                        // RENDER_STARTED; infoExtra 3 has the bit set, and the state is left
                        // unchanged.
                        if (!hasVideoFlag(owner.infoExtra)) {
                            owner.playerState = Constants.PlayerState.RENDER_STARTED;
                            owner.dispatchStateChanged(owner.playerState);
                        }
                        break;
                    case 10101: // MEDIA_INFO_MEDIA_TRACK_INFO_HINT
                        // Only a hint that arrives before audio decode start affects that case;
                        // the initial 0 makes the player treat the stream as having no video.
                        owner.infoExtra = extra;
                        break;
                    case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        // Video rendering start maps to STARTED, while info 4 below maps to
                        // RENDER_STARTED.
                        owner.playerState = Constants.PlayerState.STARTED;
                        owner.dispatchStateChanged(owner.playerState);
                        break;
                    case 4: // MEDIA_INFO_VIDEO_RENDERED_READY
                        owner.playerState = Constants.PlayerState.RENDER_STARTED;
                        owner.dispatchStateChanged(owner.playerState);
                        break;
                    case IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                        LogEx.e(LOG_TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        LogEx.i(LOG_TAG, "MEDIA_INFO_BUFFERING_START");

                        // The state is assigned before onBufferingStart runs and dispatched after
                        // it returns.
                        owner.playerState = Constants.PlayerState.BUFFERING_START;

                        onBufferingStart();

                        owner.dispatchStateChanged(owner.playerState);
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        LogEx.i(LOG_TAG, "MEDIA_INFO_BUFFERING_END");
                        // Two dispatches in a row: listeners see BUFFERING_END and then STARTED,
                        // and the state ends at STARTED.
                        owner.playerState = Constants.PlayerState.BUFFERING_END;
                        onBufferingEnd();
                        owner.dispatchStateChanged(owner.playerState);

                        owner.playerState = PlayerState.STARTED;
                        owner.dispatchStateChanged(owner.playerState);
                        break;
                    case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                        LogEx.w(LOG_TAG, "MEDIA_INFO_BAD_INTERLEAVING");
                        break;
                    case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                        LogEx.w(LOG_TAG, "MEDIA_INFO_NOT_SEEKABLE");
                        break;
                    case IMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                        LogEx.i(LOG_TAG, "MEDIA_INFO_METADATA_UPDATE");
                        break;
                    default:
                        break;
                }
                // Every event, handled or not, is passed on to notifyInfo, and its result is
                // returned.
                return owner.notifyInfo(what, extra);
            }
            return false;
        }

        @Override
        public void onPrepared(IMediaPlayer mp) {
            if (owner != null) {
                // notifyPrepared fires before the state check, so it runs even in the states that
                // are left alone.
                owner.notifyPrepared();
                // ERROR, IDLE and STARTED states are left as they are
                if (PlayerState.ERROR == owner.playerState ||
                        PlayerState.IDLE == owner.playerState ||
                        PlayerState.STARTED == owner.playerState) {
                    return;
                }
                if (PlayerState.STARTED != owner.playerState) {
                    owner.playerState = Constants.PlayerState.PREPARED;
                    owner.dispatchStateChanged(owner.playerState);
                }

                // Reached only after the state became PREPARED; for example, a preparation that
                // completes after reset() finds IDLE and neither changes the state nor starts
                // playback.
                if (owner.playWhenReady) {
                    owner.start();
                }
            }
        }

        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            if (owner != null) {
                owner.notifySeekComplete();
                // Any finished seek sets STARTED, whatever the state was before the seek.
                owner.playerState = Constants.PlayerState.STARTED;
                owner.dispatchStateChanged(owner.playerState);
            }
        }

        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
            if (owner != null) {
                owner.notifyVideoSizeChanged(width, height);

                // Called on the enclosing instance, which is the same object as owner.
                dispatchVideoSizeChanged(width, height);

                // Sample aspect ratio: sar 4/3 gives about 1.333; a zero numerator or denominator
                // keeps 1.0, which avoids dividing by zero and avoids a zero ratio.
                float displayRatio = 1.0f;
                if (sar_den != 0 && sar_num != 0) {
                    displayRatio = sar_num * 1.0f / sar_den;
                }
                if (owner.playerViewListener != null) {
                    // The third argument is always 0 here.
                    owner.playerViewListener.onVideoSizeChanged(width,
                            height, 0, displayRatio);
                }
            }
        }

        /**
         * Used only to build the log line; codes 4 and 10101 are matched by literal value.
         */
        private String describeInfo(int what, int extra) {
            StringBuilder sb = new StringBuilder();

            sb.append("onInfo Callback, what=" + what + ", extra=" + extra);

            switch (what) {
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    sb.append(", MEDIA_INFO_VIDEO_RENDERING_START");
                    break;
                case 4:
                    sb.append(", MEDIA_INFO_VIDEO_RENDERED_READY");
                    break;
                case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                    sb.append(", MEDIA_INFO_AUDIO_RENDERING_START");
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                    sb.append(", MEDIA_INFO_VIDEO_ROTATION_CHANGED");
                    break;
                case IMediaPlayer.MEDIA_INFO_AUDIO_DECODED_START:
                    sb.append(", MEDIA_INFO_AUDIO_DECODED_START");
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_DECODED_START:
                    sb.append(", MEDIA_INFO_VIDEO_DECODED_START");
                    break;
                case IMediaPlayer.MEDIA_INFO_OPEN_INPUT:
                    sb.append(", MEDIA_INFO_OPEN_INPUT");
                    break;
                case IMediaPlayer.MEDIA_INFO_FIND_STREAM_INFO:
                    sb.append(", MEDIA_INFO_FIND_STREAM_INFO");
                    break;
                case IMediaPlayer.MEDIA_INFO_COMPONENT_OPEN:
                    sb.append(", MEDIA_INFO_COMPONENT_OPEN");
                    break;
                case 10101:
                    sb.append(", MEDIA_INFO_MEDIA_TRACK_INFO_HINT");
                    break;

                default:
                    sb.append(", UNKNOWN");
            }

            return sb.toString();
        }

        private boolean hasVideoFlag(int extra) {
            // Tests the bit of value 2: extra 2 or 3 gives true, extra 1 gives false.
            return (extra & 0x00000002) != 0;
        }
    }

    private String parseContainerFormat(String playUrl) {
        String containerFormat = Uri.parse(playUrl).getScheme();
        if (TextUtils.isEmpty(containerFormat)) {
            return playUrl;
        }
        if ("file".equals(containerFormat)) {
            return Uri.decode(playUrl);
        } else if ("content".equals(containerFormat)) {
            try {
                return queryDataPath(Uri.parse(Uri.decode(playUrl)));
            } catch (Exception e) {
                return playUrl;
            }
        } else {
            return playUrl;
        }
    }

    /**
     * Reads the DATA column of the first row and decodes it. A null or empty result throws here,
     * and parseContainerFormat then falls back to the original URL.
     */
    private String queryDataPath(Uri contentUri) {
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, filePathColumn, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String _file_ = cursor.getString(columnIndex);
        cursor.close();
        return Uri.decode(_file_);
    }

    @Override
    public Constants.PlayerState getCurrentPlayState() {
        return playerState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Takes effect only at the next onPrepared; it does not start a player that is already
        // prepared.
        this.playWhenReady = playWhenReady;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setVideoSurfaceView(SurfaceView surfaceView) {
        // Each call adds another callback. Creation and size changes both rebind the holder, and
        // destruction does nothing.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                setDisplay(holder);
                surfaceReady = true;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                setDisplay(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
    }

    /**
     * Only removes the texture listener, so later surface-texture events no longer reach this
     * player.
     */
    public void updateBufferingSpeed() {
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
        }
    }

    @Override
    public void setVideoTextureView(TextureView textureView) {
        this.textureView = textureView;

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                IjkPlayerImpl.this.surfaceTexture = surfaceTexture;
                // A new Surface is built each time the texture becomes available, and it is bound
                // before surfaceReady is set.
                IjkPlayerImpl.this.surface = new Surface(IjkPlayerImpl.this.surfaceTexture);
                setSurface(IjkPlayerImpl.this.surface);
                surfaceReady = true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // The field is cleared first, so a later attachSurface(true) has nothing to
                // rebind.
                surface = null;
                setSurface(surface);
                // A non-null texture gives false, which under the TextureView contract leaves
                // releasing it to this class; release() does so through the surfaceTexture field.
                return (surfaceTexture == null);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        // After release the holder is ignored.
        if (!released) {
            mediaPlayer.setDisplay(sh);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        // After release, null is passed instead of the given surface.
        if (!released) {
            mediaPlayer.setSurface(surface);
        } else {
            mediaPlayer.setSurface(null);
        }
    }

    /**
     * Only rebinds the stored TextureView surface; false, a null surface or a released player do
     * nothing.
     */
    public void attachSurface(boolean isAttachSurface) {
        if (released) {
            return;
        }
        if (isAttachSurface) {
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        try {
            mediaPlayer.setDataSource(context, uri);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, IMediaPlayer.MEDIA_ERROR_IO, false, e.getMessage());
        }
        mediaUrl = uri.getPath();
    }

    @Override
    public void setDataSource(String uri) {
        // The string is resolved by parseContainerFormat before use; an IOException is only
        // printed, with no error callback or state change.
        mediaUrl = parseContainerFormat(uri);
        try {
            mediaPlayer.setDataSource(mediaUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        try {
            // An IOException here is only printed; the state stays as it was.
            mediaPlayer.setDataSource(context, uri, headers);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaUrl = uri.getPath();
    }

    @Override
    public void setDataSource(FileDescriptor fd) {
        try {
            mediaPlayer.setDataSource(fd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) {
        try {
            mediaPlayer.setDataSource(fd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void prepareAsync() {
        // The state becomes PREPARING right after the native call, and then the OPEN command is
        // dispatched; onPrepared later moves it on.
        mediaPlayer.prepareAsync();
        playerState = PlayerState.PREPARING;
        dispatchStateChanged(playerState);
        dispatchCmd(Constants.PlayCMD.OPEN);
    }

    @Override
    public void start() {
        // Used both by callers and by the auto-start in onPrepared; STARTED is set at once, before
        // any rendering info arrives.
        mediaPlayer.start();
        playerState = PlayerState.STARTED;
        dispatchStateChanged(playerState);
        dispatchCmd(Constants.PlayCMD.START);
    }

    @Override
    public void stop() {
        // Stop is reported as PAUSED, and traffic statistics are reset after the command dispatch.
        mediaPlayer.stop();
        playerState = PlayerState.PAUSED;
        dispatchStateChanged(playerState);
        dispatchCmd(Constants.PlayCMD.STOP);
        resetTrafficStat();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
        playerState = PlayerState.PAUSED;
        dispatchStateChanged(playerState);
        dispatchCmd(Constants.PlayCMD.PAUSE);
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
    public void setSpeed(float speed) {
        mediaPlayer.setSpeed(speed);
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
        return mediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(long msec) {
        // The state is not changed here; onSeekComplete later sets STARTED.
        mediaPlayer.seekTo(msec);
        dispatchCmd(Constants.PlayCMD.SEEK);
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public long getBufferedPosition() {
        // Duration times percent over 100, in long arithmetic: 200000 ms at 45% gives 90000;
        // before any buffering update it is 0.
        return getDuration() * bufferedPercent / 100;
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        // The texture is released before the native player, and a second call returns early at the
        // flag check.
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        released = true;
        mediaPlayer.release();
        playerState = PlayerState.END;
        dispatchStateChanged(playerState);
        dispatchReleased();
        resetListeners();
    }

    /***
     * Reset the MediaPlayer to its uninitialized state. After calling this method,
     * you will have to initialize it again by setting the data source and calling prepare().
     */
    @Override
    public void reset() {
        // The IDLE state also makes onPrepared ignore a preparation that completes after this
        // reset.
        mediaPlayer.reset();
        playerState = PlayerState.IDLE;
        dispatchStateChanged(playerState);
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
        // Unmuting restores full volume 1, not a level set earlier through setVolume.
        if (isSilence) {
            mediaPlayer.setVolume(0f, 0f);
        } else {
            mediaPlayer.setVolume(1f, 1f);
        }
    }

    @Override
    public void setVolume(float leftVolume) {
        // The one value is applied to both channels.
        mediaPlayer.setVolume(leftVolume, leftVolume);
    }

    @Override
    public void clearAllVideoLimit() {
    }

    @Override
    public void limitVideoMaxBitrate(float videoBitrateMax) {
    }

    @Override
    public void limitVideoMaxSize(int width, int height) {
    }

    @Override
    public ArrayList<VideoTrackInfo> getVideoTrackList() {
        // A new list on each call. If an exception occurs, the tracks found so far, or an empty
        // list, are still returned and cached.
        ArrayList<VideoTrackInfo> videoTrackInfos = new ArrayList<>();

        try {
            IjkTrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
            for (int i = 0; i < trackInfo.length; i++) {

                IjkTrackInfo info = trackInfo[i];
                if (IjkTrackInfo.MEDIA_TRACK_TYPE_VIDEO == info.getTrackType()) {
                    IMediaFormat iMediaFormat = info.getFormat();

                    // The cast expects an IjkMediaFormat; any other type throws, and the catch
                    // below ends the scan. The bitrate is narrowed to int.
                    IjkMediaFormat format = (IjkMediaFormat) iMediaFormat;
                    int bandWidth = (int) format.mMediaFormat.mBitrate;
                    int width = format.mMediaFormat.mWidth;
                    int height = format.mMediaFormat.mHeight;
                    // The stream index is stored as the track ID string, and selectVideoTrack
                    // parses it back.
                    int trackId = format.mMediaFormat.mIndex;

                    VideoTrackInfo trackInfo1 = new VideoTrackInfo();
                    trackInfo1.setBitrate(bandWidth);
                    trackInfo1.setHeight(height);
                    trackInfo1.setWidth(width);
                    trackInfo1.setTrackID(String.valueOf(trackId));

                    videoTrackInfos.add(trackInfo1);
                }
            }

        } catch (Exception trackEx) {
        }
        trackList = videoTrackInfos;
        return videoTrackInfos;
    }

    @Override
    public VideoTrackInfo getSelectedVideoTrack() {
        // Works only from the cache, so getVideoTrackList must have run and found at least one
        // video track.
        if (trackList == null || trackList.size() == 0) {
            return null;
        }
        int selectTrackID = mediaPlayer.getSelectedTrack(IjkTrackInfo.MEDIA_TRACK_TYPE_VIDEO);
        for (VideoTrackInfo trackInfo : trackList) {
            String trackID = trackInfo.getTrackID();
            // An ID that cannot be parsed becomes -1, which matches only if the player reports -1
            // as the selected track.
            int trackIdInt = -1;
            try {
                trackIdInt = Integer.parseInt(trackID);
            } catch (Exception er) {
            }
            if (selectTrackID == trackIdInt) {
                return trackInfo;
            }
        }
        return null;
    }

    @Override
    public void selectVideoTrack(VideoTrackInfo videoTrackInfo) {
        String trackID = videoTrackInfo.getTrackID();
        int trackIdInt = -1;
        try {
            trackIdInt = Integer.parseInt(trackID);
        } catch (Exception er) {
        }
        // Negative or unparsable IDs are ignored; for example "abc" parses to nothing, stays -1
        // and returns here.
        if (trackIdInt < 0) {
            return;
        }
        // Passes the stream index that getVideoTrackList stored as the track ID.
        mediaPlayer.selectTrack(trackIdInt);
    }

    @Override
    public void selectAutoVideoTrack() {
    }

    /**
     * Registers the single listener for all seven callback types; the constructor calls this once,
     * after creating the listener.
     */
    private void bindListeners() {
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.setOnBufferingUpdateListener(listener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnSeekCompleteListener(listener);
        mediaPlayer.setOnVideoSizeChangedListener(listener);
        mediaPlayer.setOnErrorListener(listener);
        mediaPlayer.setOnInfoListener(listener);
    }

    @Override
    public void setProxy(Map<String, String> proxyMap) {
    }
}
