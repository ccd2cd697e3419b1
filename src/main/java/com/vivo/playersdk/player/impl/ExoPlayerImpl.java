/*
 * Wraps one ExoPlayer instance behind the SDK's BasePlayerImpl API. A data-source call, or
 * applyPlayerParams, builds a MediaSource whose kind (SmoothStreaming, DASH, HLS or progressive)
 * is inferred from how the URI path ends, optionally reading through the shared disk cache;
 * prepareAsync then hands it to the player, and start, pause, seekTo, stop, reset and release
 * drive it. The player's callbacks reach PlayerEventListener, which maps ExoPlayer states onto
 * Constants.PlayerState on the handler's thread, reports prepared, seek-complete, buffering, size
 * and error events, and turns exceptions into numeric codes. The main shared state is playerState,
 * preparationState (0 before prepare, 1 after prepareAsync, 2 once prepared is reported) and
 * seekCounter. Track methods read and steer the DefaultTrackSelector, the wake lock and
 * keep-screen-on follow play state, and CachePositionTask saves, restores or clears a resume
 * position on TaskExecutor.
 */
package com.vivo.playersdk.player.impl;

import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.NotProvisionedException;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.IllegalSeekPositionException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.decoder.CryptoException;
import com.google.android.exoplayer2.decoder.DecoderException;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.offline.DownloadException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashManifestStaleException;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.SampleQueueMappingException;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.GlUtil;
import com.google.android.exoplayer2.util.PriorityTaskManager;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.vivo.playersdk.common.CustomBandwidthMeter;
import com.vivo.playersdk.common.Constants;
import com.vivo.playersdk.common.CustomLoadControl;
import com.vivo.playersdk.common.LogEx;
import com.vivo.playersdk.common.PlaySDKConfig;
import com.vivo.playersdk.common.TaskExecutor;
import com.vivo.playersdk.common.cache.CacheManagerInternal;
import com.vivo.playersdk.common.cache.HlsCacheDataSourceFactory;
import com.vivo.playersdk.model.PlayerParams;
import com.vivo.playersdk.model.VideoTrackInfo;
import com.vivo.playersdk.player.base.BasePlayerImpl;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlPullParserException;

public class ExoPlayerImpl extends BasePlayerImpl {

    // Number of seeks that have not yet been reported as complete
    final AtomicInteger seekCounter = new AtomicInteger(0);
    /**
     * Track groups of the chosen video renderer, cached by getVideoTrackList; selectVideoTrack
     * passes them back to the selector with an override, so they must come from the same call that
     * produced the VideoTrackInfo.
     */
    private TrackGroupArray trackGroups;
    /**
     * Flattened list built by getVideoTrackList; getSelectedVideoTrack indexes into it and returns
     * null while it is still null.
     */
    private ArrayList<VideoTrackInfo> videoTrackList;
    /**
     * Bandwidth meter attached to the current main data source as its transfer listener; null
     * after a data source factory is built with isMainPlaying false, in which case the
     * suspend-buffering methods do nothing.
     */
    private CustomBandwidthMeter bufferingController;
    /**
     * Resume position last saved or restored by CachePositionTask; getCachedPosition exposes it
     * only while cacheMedia is set.
     */
    private long cachedPosition;
    /**
     * Upstream factory built for the current source, with a fresh bandwidth meter as its transfer
     * listener.
     */
    private DataSource.Factory dataSourceFactory;
    private SurfaceHolder surfaceHolder;
    /**
     * True while play state wants the device awake; combined with screenOnWhilePlaying to decide
     * keep-screen-on.
     */
    private boolean stayAwake;
    private boolean screenOnWhilePlaying;
    private MediaSource mediaSource;
    private Uri currentUri;
    private PowerManager.WakeLock wakeLock = null;
    private int videoHeight;
    private int videoWidth;
    private boolean isBuffering;
    /**
     * 0 before prepareAsync or after reset/release, 1 after prepareAsync until the first READY
     * state, 2 once notifyPrepared has run; seekTo uses values below 1 to defer seeks.
     */
    private int preparationState;
    private boolean listenersAttached;
    /**
     * Index of the renderer that plays video, or -1 until getVideoTrackList finds one with tracks.
     */
    private int videoRenderIndex;
    /**
     * Selected track index inside the video track group, as reported by the current track
     * selection.
     */
    private int selectedVideoIndex;
    /**
     * Highest buffered percentage already reported; onLoadingChanged only reports values above it.
     */
    private int bufferedPercent;
    /**
     * Set while a caller has asked setPlayWhenReady(true); applyPlayerParams reads it to start
     * playback once parameters arrive.
     */
    private boolean playWhenReadyRequested;
    /**
     * Set once applyPlayerParams has run; before that, pause also clears playWhenReadyRequested so
     * a later applyPlayerParams does not start playback.
     */
    private boolean playerParamsApplied;
    private Constants.PlayerState playerState;
    /**
     * Seek target recorded while the player is not yet prepared; prepareAsync applies it once and
     * resets it to 0.
     */
    private long pendingSeekPosition;
    /**
     * True between start() after completion and the next READY-while-playing, so isPlaying reports
     * true while the player rewinds.
     */
    private boolean replayingFromCompletion;
    /**
     * Whether media is read through the disk cache; forced false for local file URIs and checked
     * before each cache-position task.
     */
    private boolean cacheMedia;
    /**
     * Last preload mode applied; stays at 2 when there is no custom load control, because
     * applyPreloadMode returns before storing it.
     */
    private int preloadMode;
    private boolean disableProxy;
    private String containerFormatName;
    private boolean looping;
    private Context context;
    private final PlayerEventListener eventListener;
    private final CopyOnWriteArraySet<TimelineChangeListener> timelineListeners;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that built this
     * object; state callbacks and bandwidth samples run there.
     */
    private Handler handler;
    private DefaultTrackSelector trackSelector;
    /**
     * Only set when PlayerParams asks for the custom load control; every buffering control method
     * checks it for null.
     */
    private CustomLoadControl loadControl;
    private ExoPlayer player;
    private ProxyObserver proxyObserver;

    /**
     * Builds the ExoPlayer with an adaptive DefaultTrackSelector and the shared bandwidth meter,
     * choosing CustomLoadControl or DefaultLoadControl from params, then applies params and
     * preload mode. With null params the default load control is used and preload mode 2 is
     * passed, which changes nothing.
     */
    public ExoPlayerImpl(Context context, PlayerParams params) {
        super(context);
        this.videoHeight = 0;
        this.videoWidth = 0;
        this.isBuffering = false;
        this.preparationState = 0;
        this.listenersAttached = false;
        this.videoRenderIndex = -1;
        this.selectedVideoIndex = -1;
        this.bufferedPercent = 0;
        this.playWhenReadyRequested = false;
        this.playerParamsApplied = false;
        this.playerState = Constants.PlayerState.IDLE;
        this.pendingSeekPosition = 0L;
        this.replayingFromCompletion = false;
        this.cacheMedia = false;
        this.preloadMode = 2;
        this.disableProxy = false;
        this.containerFormatName = "";
        this.looping = false;
        // The application context is kept so the player never holds an Activity.
        this.context = context.getApplicationContext();
        this.eventListener = new PlayerEventListener();
        this.timelineListeners = new CopyOnWriteArraySet<>();
        this.handler = new Handler();
        DefaultBandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(context);
        ExoTrackSelection.Factory factory = new AdaptiveTrackSelection.Factory();
        this.trackSelector = new DefaultTrackSelector(context, factory);
        // Only this branch sets loadControl, so preload modes, continue-buffering and
        // bandwidth-driven buffer updates take effect only for players built with the custom load
        // control.
        if (params != null && params.isUseCustomLoadControl()) {
            this.loadControl = new CustomLoadControl();
            this.player = new ExoPlayer.Builder(context).setTrackSelector(this.trackSelector).setLoadControl(this.loadControl).setBandwidthMeter(bandwidthMeter).build();
        } else {
            this.player = new ExoPlayer.Builder(context).setTrackSelector(this.trackSelector).setLoadControl(new DefaultLoadControl()).setBandwidthMeter(bandwidthMeter).build();
        }
        // applyParams may set cacheMedia and pendingSeekPosition here, before any source exists;
        // the source is built later by setDataSource or applyPlayerParams.
        this.applyParams(params);
        int preloadMode = params != null ? params.getPreloadMode() : 2;
        this.applyPreloadMode(preloadMode);
        this.proxyObserver = new ProxyObserver();
        // Queues a restore of the cached position; when it runs it returns without effect while
        // currentUri is still null, which is the case until a media source has been built.
        TaskExecutor.getInstance().execute(new CachePositionTask(1));
    }

    @Override
    public String getContainerFormat() {
        // Set to "ss", "dash" or "hls" when the matching source is built; progressive sources
        // leave it empty, which reports as "unknown".
        if (TextUtils.isEmpty(this.containerFormatName)) return "unknown";
        return this.containerFormatName;
    }

    @Override
    public String getVideoFormat() {
        String mimeType = "";
        // Reads the currently selected video format from the player; when none is selected or its
        // sample MIME type is empty, "unknown" is returned.
        if (this.player.getVideoFormat() != null) {
            mimeType = this.player.getVideoFormat().sampleMimeType;
        }
        if (TextUtils.isEmpty(mimeType)) return "unknown";
        return mimeType;
    }

    @Override
    public String getAudioFormat() {
        String mimeType = "";
        if (this.player.getAudioFormat() != null) {
            mimeType = this.player.getAudioFormat().sampleMimeType;
        }
        if (TextUtils.isEmpty(mimeType)) return "unknown";
        return mimeType;
    }

    /**
     * Detaches eventListener and clears the video surface. listenersAttached stays true, so
     * prepareAsync will not re-add the listener; callbacks resume only when attachListeners is
     * called directly.
     */
    public void updateBufferingSpeed() {
        LogEx.i("ExoPlayerImpl", "resetBeforeInit called");
        if (this.player != null) {
            this.player.removeListener(this.eventListener);
            this.player.setVideoSurface(null);
        }
    }

    /**
     * Adds eventListener and sets listenersAttached so prepareAsync does not add it a second time.
     */
    public void attachListeners() {
        LogEx.i("ExoPlayerImpl", "initPlayer called");
        if (this.player != null) {
            this.listenersAttached = true;
            this.player.addListener(this.eventListener);
        }
    }

    @Override
    public void setVideoSurfaceView(SurfaceView surfaceView) {
        this.player.setVideoSurfaceView(surfaceView);
    }

    @Override
    public void setVideoTextureView(TextureView textureView) {
        this.player.setVideoTextureView(textureView);
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        this.surfaceHolder = sh;
        // Keeping the holder lets updateScreenKeepOn toggle keep-screen-on; surfaces given through
        // setSurface or the view setters leave surfaceHolder unchanged, so keep-screen-on is not
        // applied to them.
        Surface surface = sh != null ? sh.getSurface() : null;
        this.setSurface(surface);
    }

    @Override
    public void setSurface(Surface surface) {
        this.player.setVideoSurface(surface);
    }

    /**
     * The visible flag is not used; the surface is set the same way as setSurface.
     */
    public void setSurfaceWithMode(Surface surface, boolean visible) {
        this.player.setVideoSurface(surface);
    }

    @Override
    public void setVolume(float volume) {
        this.player.setVolume(volume);
    }

    @Override
    public void setPreloadMode(int mode) {
        applyPreloadMode(mode);
    }

    @Override
    public int getPreloadMode() {
        return this.preloadMode;
    }

    @Override
    public long getCachedPosition() {
        // Returns 0 when caching is off, even if an earlier saved value is still in
        // cachedPosition.
        if (this.cacheMedia) {
            return this.cachedPosition;
        }
        return 0L;
    }

    @Override
    public void clearCachedPosition() {
        if (!this.cacheMedia) {
            return;
        }
        // Clearing happens on TaskExecutor, so cachedPosition may still hold the old value right
        // after this returns.
        TaskExecutor.getInstance().execute(new CachePositionTask(2));
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        // Building the source also sets currentUri, a new data source factory and
        // containerFormatName; the source is not handed to the player until prepareAsync.
        this.mediaSource = buildMediaSource(uri);
        this.playingVideoTitle = uri.getPath();
        this.mediaUrl = uri.toString();
    }

    @Override
    public void setDataSource(String path) {
        Uri uri = Uri.parse(path);
        this.mediaSource = buildMediaSource(uri);
        this.playingVideoTitle = uri.getPath();
        this.mediaUrl = uri.toString();
    }

    @Override
    public void setDataSource(FileDescriptor fileDescriptor) {
    }

    @Override
    public void setDataSource(FileDescriptor fileDescriptor, long offset, long length) {
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> map) {
        // A null header map falls back to the plain builder; otherwise every HTTP request,
        // including manifest loads, carries these headers.
        this.mediaSource = buildMediaSourceWithHeaders(uri, null, map);
        this.playingVideoTitle = uri.getPath();
        this.mediaUrl = uri.toString();
    }

    @Override
    public void prepareAsync() {
        // Attaches the event listener only on the first prepare so callbacks are not delivered
        // twice.
        if (!this.listenersAttached) {
            this.attachListeners();
        }
        // Uses whatever mediaSource was last built; a data-source call or applyPlayerParams must
        // come first.
        this.player.prepare(this.mediaSource);
        if (this.cacheMedia) {
            TaskExecutor.getInstance().execute(new CachePositionTask(1));
        }
        // Must be set before the pending seek below, because seekTo would otherwise treat the
        // player as unprepared and store the position again. Example: a bookmark of 45000 stored
        // earlier is sought here to 45000, then cleared.
        this.preparationState = 1;
        if (this.pendingSeekPosition > 0L) {
            this.seekTo(this.pendingSeekPosition);
            this.pendingSeekPosition = 0L;
        }
        this.dispatchCmd(Constants.PlayCMD.OPEN);
    }

    @Override
    public void start() {
        // After completion, start rewinds to the default position and keeps playerState at
        // PLAYBACK_COMPLETED; replayingFromCompletion makes isPlaying true until READY with
        // playWhenReady sets STARTED.
        if (this.playerState == Constants.PlayerState.PLAYBACK_COMPLETED) {
            this.player.seekToDefaultPosition();
            this.replayingFromCompletion = true;
        } else {
            this.playerState = Constants.PlayerState.STARTED;
        }
        this.player.setPlayWhenReady(true);
        this.dispatchCmd(Constants.PlayCMD.START);
    }

    @Override
    public void stop() {
        if (this.cacheMedia) {
            // Saves the resume position before stopping, on TaskExecutor, so it reads the player
            // position of that moment.
            TaskExecutor.getInstance().execute(new CachePositionTask(0));
        }
        this.player.stop();
        this.playerState = Constants.PlayerState.STOPPED;
        this.dispatchStateChanged(this.playerState);
        this.dispatchCmd(Constants.PlayCMD.STOP);
        // Releases the wake lock and recomputes keep-screen-on through updateStayAwake.
        this.updateStayAwake(false);
        this.resetTrafficStat();
    }

    @Override
    public void pause() {
        if (this.cacheMedia) {
            TaskExecutor.getInstance().execute(new CachePositionTask(0));
        }
        this.player.setPlayWhenReady(false);
        // Before parameters are applied, this also clears playWhenReadyRequested so
        // applyPlayerParams will not start playback afterwards.
        if (!this.playerParamsApplied) {
            this.setPlayWhenReady(false);
        }
        // A completed player keeps PLAYBACK_COMPLETED, so pausing after the end sends no PAUSED
        // state or PAUSE command.
        if (this.playerState != Constants.PlayerState.PLAYBACK_COMPLETED) {
            this.playerState = Constants.PlayerState.PAUSED;
            this.dispatchStateChanged(this.playerState);
            this.dispatchCmd(Constants.PlayCMD.PAUSE);
        }
        this.updateStayAwake(false);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        this.screenOnWhilePlaying = screenOn;
        this.updateScreenKeepOn();
    }

    /**
     * Replaces the wake lock with one of the given flags; if the old lock was held it is released
     * first and the new one is acquired, so the held state carries over the swap.
     */
    @Override
    public void setWakeMode(Context context, int mode) {
        boolean isHeld = false;
        if (this.wakeLock != null) {
            if (this.wakeLock.isHeld()) {
                isHeld = true;
                this.wakeLock.release();
                LogEx.i("ExoPlayerImpl", "mWakeLock.release() in setWakeMode");
            }
            this.wakeLock = null;
        }
        // 0x20000000 is PowerManager.ON_AFTER_RELEASE
        mode |= 0x20000000;
        this.wakeLock = ((PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(mode, ExoPlayerImpl.class.getName());
        // Not reference counted, so a single release frees the lock however many times acquire
        // ran.
        this.wakeLock.setReferenceCounted(false);
        if (isHeld) {
            LogEx.i("ExoPlayerImpl", "mWakeLock.acquire() in setWakeMode");
            this.wakeLock.acquire();
        }
    }

    @Override
    public void setSpeed(float speed) {
        // Zero and negative speeds are ignored, leaving the current playback parameters in place.
        if (speed > 0.0f) {
            this.player.setPlaybackParameters(new PlaybackParameters(speed));
        }
    }

    /**
     * Acquires or releases the wake lock only when its held state differs from the request, then
     * records the request and recomputes keep-screen-on.
     */
    private void updateStayAwake(boolean stayAwake) {
        if (this.wakeLock != null) {
            if (stayAwake && !this.wakeLock.isHeld()) {
                this.wakeLock.acquire();
                LogEx.i("ExoPlayerImpl", "mWakeLock.acquire() in stayAwake");
            } else if (!stayAwake && this.wakeLock.isHeld()) {
                this.wakeLock.setReferenceCounted(false);
                this.wakeLock.release();
                LogEx.i("ExoPlayerImpl", "mWakeLock.release() in stayAwake");
            }
        }
        this.stayAwake = stayAwake;
        this.updateScreenKeepOn();
    }

    private void updateScreenKeepOn() {
        if (this.surfaceHolder != null) {
            // The screen is kept on only when the caller asked for it and playback wants to stay
            // awake; without a SurfaceHolder this does nothing.
            this.surfaceHolder.setKeepScreenOn(this.screenOnWhilePlaying && this.stayAwake);
        }
    }

    /**
     * Copies title, URL, caching choice and bookmark from params; null params change nothing.
     */
    private void applyParams(PlayerParams params) {
        if (params == null) {
            return;
        }
        this.updateTitle(params);
        this.mediaUrl = params.getPlayUrl();
        // Caching is never used for local file URIs, even when params ask for it.
        boolean enableCache = params.isCacheMedia() && !Util.isLocalFileUri(Uri.parse(this.mediaUrl));
        this.cacheMedia = enableCache;
        int bookmarkPoint = params.getBookmarkPoint();
        // Only a positive bookmark replaces the pending seek; 0 or a negative value keeps any
        // earlier pending position.
        this.pendingSeekPosition = bookmarkPoint > 0 ? bookmarkPoint : this.pendingSeekPosition;
    }

    /**
     * Mode 0 sets the buffer range to 3000..5000 and mode 1 to 10000..20000; any other mode is
     * stored but leaves the load control's current range.
     */
    private void applyPreloadMode(int mode) {
        if (this.loadControl == null) {
            return;
        }
        this.preloadMode = mode;
        if (this.preloadMode == 0) {
            this.loadControl.setBufferDurationRange(3000, 5000);
        } else if (preloadMode == 1) {
            this.loadControl.setBufferDurationRange(10000, 20000);
        }
    }

    @Override
    public void applyPlayerParams(PlayerParams playerParams) {
        this.playerParamsApplied = true;
        // Starts playback immediately if a caller already asked for it before parameters arrived.
        if (this.playWhenReadyRequested) {
            this.player.setPlayWhenReady(true);
        }
        this.updateTitle((playerParams));
        this.mediaUrl = playerParams.getPlayUrl();
        Uri uri = Uri.parse(this.mediaUrl);
        // cacheMedia must be decided before buildMediaSource below, which reads it to choose the
        // cached or plain upstream factory.
        boolean enableCache = playerParams.isCacheMedia() && !Util.isLocalFileUri(uri);
        this.cacheMedia = enableCache;
        this.disableProxy = playerParams.isDisableProxy();
        // Repeats the title, URL and cache settings and also takes the bookmark, which
        // prepareAsync then seeks to.
        this.applyParams(playerParams);
        // Rebuilds the source from the parameters' URL and prepares it at once, so callers need
        // not call setDataSource or prepareAsync themselves.
        this.mediaSource = buildMediaSource(uri);
        prepareAsync();
    }

    @Override
    public Constants.PlayerState getCurrentPlayState() {
        return this.playerState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady) {
            this.playWhenReadyRequested = true;
        } else {
            this.playWhenReadyRequested = false;
        }
        this.player.setPlayWhenReady(playWhenReady);
    }

    @Override
    public boolean getPlayWhenReady() {
        return this.player.getPlayWhenReady();
    }

    @Override
    public void setSuspendBuffering(boolean suspend) {
        // Suspending transfers is delegated to the bandwidth meter attached to the current data
        // source; with none attached the call is ignored.
        if (this.bufferingController != null) {
            this.bufferingController.setSuspendTransfer(suspend);
        }
    }

    @Override
    public boolean getSuspendBuffering() {
        if (this.bufferingController != null) {
            return this.bufferingController.isSuspendTransfer();
        }
        return false;
    }

    @Override
    public void setAllowContinueBuffering(boolean allow) {
        // Without the custom load control the request is ignored and isAllowContinueBuffering
        // keeps returning true.
        if (this.loadControl != null) {
            this.loadControl.setLoadingEnabled(allow);
        }
    }

    @Override
    public boolean isAllowContinueBuffering() {
        if (this.loadControl != null) {
            return this.loadControl.isLoadingEnabled();
        }
        return true;
    }

    @Override
    public int getVideoWidth() {
        return this.videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return this.videoHeight;
    }

    @Override
    public boolean isPlaying() {
        // BUFFERING_START counts as playing, so a stall during playback does not read as paused.
        return this.replayingFromCompletion || this.playerState == Constants.PlayerState.STARTED || this.playerState == Constants.PlayerState.BUFFERING_START;
    }

    @Override
    public void seekTo(long position) {
        LogEx.i("ExoPlayerImpl", "seekTo, position: " + position + ", preparationState: " + preparationState);
        // Positive seeks before prepareAsync are stored for prepareAsync to apply and reported as
        // complete at once. Seeks to 0 while unprepared fall through to the player.
        if (position > 0 && preparationState < 1) {
            this.pendingSeekPosition = position;
            this.notifySeekComplete();
            return;
        }
        // A seek still waiting for READY is reported complete here, so each seekTo gets exactly
        // one completion. Example: seekTo(5000) raises the counter 0 to 1; seekTo(9000) before
        // READY reports the first seek, drops to 0 and rises to 1 again; READY then reports the
        // second.
        if (seekCounter.get() > 0) {
            seekCounter.getAndDecrement();
            this.notifySeekComplete();
        }
        // The counter rises after the seek call; the READY handler in PlayerEventListener lowers
        // it and reports completion.
        this.player.seekTo(position);
        seekCounter.getAndIncrement();
        this.dispatchCmd(Constants.PlayCMD.SEEK);
    }

    @Override
    public long getCurrentPosition() {
        return this.player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return this.player.getDuration();
    }

    @Override
    public long getBufferedPosition() {
        return this.player.getBufferedPosition();
    }

    @Override
    public int getCurrentBufferedPercent() {
        return this.player.getBufferedPercentage();
    }

    @Override
    public void release() {
        // Runs the save synchronously rather than on TaskExecutor, because once playerState
        // becomes END below the task would return early, and the player would already be released.
        if (this.cacheMedia) {
            new CachePositionTask(0).run();
        }
        // Resetting to 0 makes later positive seeks wait for the next prepareAsync.
        this.preparationState = 0;
        this.player.clearVideoSurface();
        this.player.release();
        this.updateStayAwake(false);
        this.playerState = Constants.PlayerState.END;
        this.dispatchStateChanged(this.playerState);
        this.dispatchReleased();
        this.resetListeners();
        if (this.bufferingController != null) {
            this.bufferingController.setSuspendTransfer(false);
        }
        LogEx.i("ExoPlayerImpl", "release called");
    }

    @Override
    public void reset() {
        // Stops playback and rewinds before stopping; preparationState 0 means the next prepare
        // reports prepared again. The media source is kept, so prepareAsync can follow without a
        // new data source.
        this.preparationState = 0;
        this.updateStayAwake(false);
        this.player.setPlayWhenReady(false);
        this.player.seekToDefaultPosition();
        this.player.stop();
        this.playerState = Constants.PlayerState.IDLE;
        this.dispatchStateChanged(this.playerState);
        LogEx.i("ExoPlayerImpl", "reset called");
    }

    @Override
    public void setLooping(boolean looping) {
        // Turning looping on only calls the player when it was off; turning it off always sets
        // REPEAT_MODE_OFF.
        if (looping) {
            if (!this.looping) {
                this.player.setRepeatMode(Player.REPEAT_MODE_ONE);
                this.looping = true;
            }
        } else {
            this.player.setRepeatMode(Player.REPEAT_MODE_OFF);
            this.looping = false;
        }
    }

    @Override
    public boolean isLooping() {
        return this.looping;
    }

    @Override
    public void setSilence(boolean silence) {
        // Silence sets volume to 0 and unsilencing restores 1.0, not any volume given earlier
        // through setVolume.
        if (silence) {
            this.player.setVolume(0.0f);
        } else {
            this.player.setVolume(1.0f);
        }
    }

    @Override
    public ArrayList<VideoTrackInfo> getVideoTrackList() {
        // Null when the selector has not mapped tracks yet, i.e. before the source has been
        // prepared far enough.
        MappingTrackSelector.MappedTrackInfo trackInfo = this.trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return null;
        }
        int videoRenderIndex = -1;
        // The last renderer of video type that has any track groups wins; renderers with no groups
        // are skipped.
        for (int i = 0; i < trackInfo.getRendererCount(); ++i) {
            TrackGroupArray renderTrackGroup = trackInfo.getTrackGroups(i);
            if (renderTrackGroup.length != 0 && this.player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                videoRenderIndex = i;
            }
        }
        if (videoRenderIndex < 0) {
            return null;
        }
        this.videoRenderIndex = videoRenderIndex;
        LogEx.i("ExoPlayerImpl", "videoRenderIndex = " + videoRenderIndex);
        this.trackGroups = trackInfo.getTrackGroups(videoRenderIndex);
        TrackSelectionArray trackSelectionArray = this.player.getCurrentTrackSelections();
        // Also refreshes selectedVideoIndex from the live selection for the video renderer.
        ExoTrackSelection trackSelection = (ExoTrackSelection) trackSelectionArray.get(this.videoRenderIndex);
        if (trackSelection != null) {
            this.selectedVideoIndex = trackSelection.getSelectedIndexInTrackGroup();
            LogEx.i("ExoPlayerImpl", "getVideoTrackList, selectedIndex = " + this.selectedVideoIndex);
        }
        ArrayList<VideoTrackInfo> videoTrackList = new ArrayList<>();
        // Each track of each group becomes one entry, carrying Pair(groupIndex, trackIndex) for
        // selectVideoTrack. Example: groups of 3 and 2 tracks give 5 entries, the fourth carrying
        // (1, 0).
        for (int i = 0; i < this.trackGroups.length; i++) {
            TrackGroup trackGroup = this.trackGroups.get(i);
            for (int j = 0; j < trackGroup.length; ++j) {
                Format format = trackGroup.getFormat(j);
                VideoTrackInfo trackInfoObj = new VideoTrackInfo();
                trackInfoObj.setInternalObj(new Pair<>(i, j));
                // Width, height and bitrate equal to -1, the library's no-value marker, are left
                // unset on the entry.
                if (format.width != -1) {
                    trackInfoObj.setWidth(format.width);
                }
                if (format.height != -1) {
                    trackInfoObj.setHeight(format.height);
                }
                if (format.bitrate != -1) {
                    trackInfoObj.setBitrate(format.bitrate);
                }
                trackInfoObj.setTrackID(format.id);
                videoTrackList.add(trackInfoObj);
            }
        }
        this.videoTrackList = videoTrackList;
        return videoTrackList;
    }

    @Override
    public VideoTrackInfo getSelectedVideoTrack() {
        if (this.trackSelector == null) {
            return null;
        }
        // Builds the track list on demand; if no video renderer is found it returns null.
        if (this.videoRenderIndex < 0) {
            this.getVideoTrackList();
        }
        if (this.videoRenderIndex < 0) {
            return null;
        }
        TrackSelectionArray trackSelectionArray = this.player.getCurrentTrackSelections();
        ExoTrackSelection trackSelection = (ExoTrackSelection) trackSelectionArray.get(this.videoRenderIndex);
        if (trackSelection != null) {
            this.selectedVideoIndex = trackSelection.getSelectedIndexInTrackGroup();
        }
        // The in-group selected index is used directly as the position in the cached list, after
        // checking it is in range.
        if (this.videoTrackList == null || this.selectedVideoIndex < 0
                || this.videoTrackList.size() <= this.selectedVideoIndex) {
            return null;
        }
        return this.videoTrackList.get(this.selectedVideoIndex);
    }

    @Override
    public void limitVideoMaxBitrate(float bitrate) {
        DefaultTrackSelector.Parameters currentParameters = this.trackSelector.getParameters();
        if (currentParameters == null) {
            return;
        }
        // The argument is in megabits per second; 2.5 becomes a 2500000 bit-per-second cap for the
        // track selector.
        currentParameters = currentParameters.buildUpon()
                .setMaxVideoBitrate((int) (bitrate * 1000000f))
                .build();
        this.trackSelector.setParameters(currentParameters);
        LogEx.i("ExoPlayerImpl", "limitVideoMaxBitrate = " + bitrate);
    }

    @Override
    public void limitVideoMaxSize(int width, int height) {
        DefaultTrackSelector.Parameters currentParameters = this.trackSelector.getParameters();
        if (currentParameters == null) {
            return;
        }
        currentParameters = currentParameters.buildUpon()
                .setMaxVideoSize(width, height)
                .build();
        this.trackSelector.setParameters(currentParameters);
        LogEx.i("ExoPlayerImpl", "limitVideoMaxSize = " + width + "*" + height);
    }

    @Override
    public void clearAllVideoLimit() {
        // Replaces every selector parameter with defaults, so size and bitrate caps and any manual
        // track override are all dropped.
        DefaultTrackSelector.ParametersBuilder builder = new DefaultTrackSelector.ParametersBuilder();
        this.trackSelector.setParameters(builder.build());
        LogEx.i("ExoPlayerImpl", "clearAllVideoLimit = ");
    }

    @Override
    public void selectVideoTrack(VideoTrackInfo videoTrackInfo) {
        // Entries without a Pair internal object are ignored. The override uses videoRenderIndex
        // and trackGroups from the last getVideoTrackList call, and re-enables the video renderer
        // in case it was disabled.
        if (videoTrackInfo.getInternalObj() instanceof Pair) {
            Pair<Integer, Integer> internalObj = (Pair) videoTrackInfo.getInternalObj();
            int groupIndex = (int) internalObj.first;
            int trackIndex = (int) internalObj.second;
            LogEx.i("ExoPlayerImpl", "call selectVideoTrack, groupIndex = " + groupIndex + ", trackIndex = " + trackIndex);
            DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
            this.trackSelector.setParameters(this.trackSelector.buildUponParameters()
                    .setRendererDisabled(this.videoRenderIndex, false)
                    .setSelectionOverride(this.videoRenderIndex, this.trackGroups, selectionOverride));
        }
    }

    @Override
    public void selectAutoVideoTrack() {
        if (this.trackSelector != null) {
            // Removing overrides returns video to adaptive selection within any remaining caps.
            this.trackSelector.setParameters(this.trackSelector.buildUponParameters().clearSelectionOverrides());
        }
    }

    public void addTimelineChangeListener(TimelineChangeListener listener) {
        this.timelineListeners.add(listener);
    }

    public void removeTimelineChangeListener(TimelineChangeListener listener) {
        this.timelineListeners.remove(listener);
    }

    /**
     * With isMainPlaying true a new bandwidth meter is created and stored as bufferingController;
     * with false the field is set to null. The meter, possibly null, becomes the transfer listener
     * of both the default and HTTP factories.
     */
    private DataSource.Factory createDataSourceFactory(Context context, boolean isMainPlaying) {
        if (isMainPlaying) {
            this.bufferingController = createBandwidthMonitor();
        } else {
            this.bufferingController = null;
        }
        return createDefaultDataSourceFactory(context, this.bufferingController);
    }

    private DataSource.Factory createDataSourceFactoryWithHeaders(Context context, boolean isMainPlaying, Map<String, String> headers) {
        if (isMainPlaying) {
            this.bufferingController = createBandwidthMonitor();
        } else {
            this.bufferingController = null;
        }
        return createDefaultDataSourceFactoryWithHeaders(context, this.bufferingController, headers);
    }

    private DataSource.Factory createDefaultDataSourceFactory(Context context, TransferListener listener) {
        return new DefaultDataSourceFactory(context, listener, this.createHttpDataSourceFactory(listener));
    }

    private DataSource.Factory createDefaultDataSourceFactoryWithHeaders(Context context, TransferListener listener, Map<String, String> headers) {
        return new DefaultDataSourceFactory(context, listener, this.createHttpDataSourceFactoryWithHeaders(listener, headers));
    }

    /**
     * Every HTTP request uses the SDK-wide user agent and reports transfers to the given listener.
     */
    private HttpDataSource.Factory createHttpDataSourceFactory(TransferListener listener) {
        return new DefaultHttpDataSource.Factory().setUserAgent(PlaySDKConfig.getInstance().getUserAgent()).setTransferListener(listener);
    }

    private HttpDataSource.Factory createHttpDataSourceFactoryWithHeaders(TransferListener listener, Map<String, String> headers) {
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory().setUserAgent(PlaySDKConfig.getInstance().getUserAgent()).setTransferListener(listener);
        // Each header becomes a default request property on every request from this factory.
        factory.setDefaultRequestProperties(headers);
        return factory;
    }

    private MediaSource buildMediaSource(Uri uri) {
        return buildMediaSourceWithExtension(uri, null);
    }

    /**
     * An explicit extension wins, turned into ".ext"; otherwise the last path segment is used, and
     * a null segment becomes "". Example: a path ending /live/index.m3u8 gives "index.m3u8", which
     * infers HLS.
     */
    private MediaSource buildMediaSourceWithExtension(Uri uri, String extension) {
        this.currentUri = uri;
        this.dataSourceFactory = createDataSourceFactory(context, true);
        // Must follow createDataSourceFactory above, because the cache factories wrap
        // this.dataSourceFactory.
        if (!TextUtils.isEmpty(extension)) {
            extension = "." + extension;
        } else {
            extension = uri.getLastPathSegment();
        }
        DataSource.Factory cacheDataSourceFactory = null;
        if (extension == null) extension = "";
        // M3U8 URIs get the HLS-specific cache factory; other URIs wrap the upstream in a plain
        // CacheDataSource factory over the shared cache.
        if (cacheMedia) {
            CacheManagerInternal.getInstance();
            if (CacheManagerInternal.isM3u8Uri(this.currentUri)) {
                LogEx.i("ExoPlayerImpl", "build HlsCacheDataSourceFactory ");
                cacheDataSourceFactory = new HlsCacheDataSourceFactory(this.currentUri, CacheManagerInternal.getInstance().getOrCreateCache(context), dataSourceFactory, this);
            } else {
                LogEx.i("ExoPlayerImpl", "build CacheDataSourceFactory ");
                cacheDataSourceFactory = new CacheDataSource.Factory().setCache(CacheManagerInternal.getInstance().getOrCreateCache(context)).setUpstreamDataSourceFactory(dataSourceFactory);
            }
        } else {
            LogEx.i("ExoPlayerImpl", "build normal media source");
        }
        // SmoothStreaming and DASH sources never read through the cache factory; only HLS and
        // progressive sources use it when caching is on.
        int type = Util.inferContentType(extension);
        switch (type) {
            case C.TYPE_SS: {
                this.containerFormatName = "ss";
                // The second factory, built with isMainPlaying false, loads the manifest and sets
                // bufferingController to null.
                return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(dataSourceFactory),
                        createDataSourceFactory(context, false)).createMediaSource(MediaItem.fromUri(uri));
            }
            case C.TYPE_DASH: {
                containerFormatName = "dash";
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory),
                        createDataSourceFactory(context, false)).createMediaSource(MediaItem.fromUri(uri));
            }
            case C.TYPE_HLS: {
                containerFormatName = "hls";
                // HLS uses the cached factory when caching is on and the plain upstream otherwise,
                // so playlists and segments go through the same path.
                if (cacheMedia) {
                    return new HlsMediaSource.Factory(cacheDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
                } else {
                    return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
                }
            }
            // Progressive media; containerFormatName is left as it was.
            case C.TYPE_OTHER: {
                if (this.cacheMedia) {
                    return createExtractorMediaSource(uri, cacheDataSourceFactory);
                } else {
                    return createExtractorMediaSource(uri, dataSourceFactory);
                }
            }
        }
        // Reached only for a content type none of the cases above handles.
        throw new IllegalStateException("Unsupported type: " + type);
    }

    private MediaSource buildMediaSourceWithHeaders(Uri uri, String extension, Map<String, String> headers) {
        this.currentUri = uri;
        DataSource.Factory cacheDataSourceFactory = null;
        // Without headers the plain builder is used; currentUri has already been set either way.
        if (headers == null) {
            return buildMediaSourceWithExtension(uri, extension);
        }
        this.dataSourceFactory = createDataSourceFactoryWithHeaders(context, true, headers);
        if (!TextUtils.isEmpty(extension)) {
            extension = "." + extension;
        } else {
            // The full path is passed instead of the last segment, so the type still follows from
            // how the path ends. Example: /vod/a/manifest.mpd infers DASH.
            extension = uri.getPath();
        }
        if (extension == null) {
            extension = "";
        }
        if (this.cacheMedia) {
            CacheManagerInternal.getInstance();
            if (CacheManagerInternal.isM3u8Uri(this.currentUri)) {
                LogEx.i("ExoPlayerImpl", "build HlsCacheDataSourceFactory ");
                cacheDataSourceFactory = new HlsCacheDataSourceFactory(this.currentUri, CacheManagerInternal.getInstance().getOrCreateCache(context), dataSourceFactory, this);
            } else {
                LogEx.i("ExoPlayerImpl", "build CacheDataSourceFactory ");
                cacheDataSourceFactory = new CacheDataSource.Factory().setCache(CacheManagerInternal.getInstance().getOrCreateCache(context)).setUpstreamDataSourceFactory(dataSourceFactory);
            }
        }
        int type = Util.inferContentType(extension);
        switch (type) {
            case C.TYPE_DASH: {
                this.containerFormatName = "dash";
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(this.dataSourceFactory),
                        createDataSourceFactoryWithHeaders(context, false, headers)).createMediaSource(MediaItem.fromUri(uri));
            }
            case C.TYPE_SS: {
                this.containerFormatName = "ss";
                return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(this.dataSourceFactory),
                        createDataSourceFactoryWithHeaders(context, false, headers)).createMediaSource(MediaItem.fromUri(uri));
            }
            case C.TYPE_HLS: {
                containerFormatName = "hls";
                if (this.cacheMedia) {
                    return new HlsMediaSource.Factory(cacheDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
                } else {
                    return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
                }
            }
            case C.TYPE_OTHER: {
                if (this.cacheMedia) {
                    return this.createExtractorMediaSource(uri, cacheDataSourceFactory);
                } else {
                    return this.createExtractorMediaSource(uri, dataSourceFactory);
                }
            }
        }
        throw new IllegalStateException("Unsupported type: " + type);
    }

    private MediaSource createExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        // DefaultExtractorsFactory chooses the container extractor by examining the loaded data,
        // not the URI.
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(
                dataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri));
        // The stock library does not report the container of a progressive source, so
        // getContainerFormat() reports "unknown" for it.
        return mediaSource;
    }

    private CustomBandwidthMeter createBandwidthMonitor() {
        // Bandwidth samples arrive on handler's thread and feed the custom load control, which
        // adjusts its playback buffer from the measured bitrate; without it they are dropped.
        return new CustomBandwidthMeter(this.handler,
                new BandwidthMeter.EventListener() {
                    @Override
                    public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
                        if (ExoPlayerImpl.this.loadControl != null) {
                            ExoPlayerImpl.this.loadControl.updateBufferForPlayback(bitrate);
                        }
                    }
                });
    }

    // Source errors map to codes in the 2xxxxx range
    private int mapIoErrorCode(IOException ioe) {
        // Checks run in order and the first match sets the code, so the order of these tests
        // decides which code a class that matches several of them gets.
        if (ioe instanceof RawResourceDataSource.RawResourceDataSourceException) {
            return 201100;
        }
        if (ioe instanceof FileDataSource.FileDataSourceException) {
            return 201200;
        }
        if (ioe instanceof AssetDataSource.AssetDataSourceException) {
            return 201300;
        }
        if (ioe instanceof UdpDataSource.UdpDataSourceException) {
            return 201400;
        }
        if (ioe instanceof ContentDataSource.ContentDataSourceException) {
            return 201500;
        }
        // Only the exact base HTTP exception class is handled here, so its subclasses for content
        // type and response code reach their own checks below. Without a special cause the type
        // field is added: type 1 gives 201601.
        if (ioe instanceof HttpDataSource.HttpDataSourceException
                && ioe.getClass().equals(HttpDataSource.HttpDataSourceException.class)) {
            if (ioe.getCause() instanceof NoRouteToHostException) {
                return 202100;
            } else if (ioe.getCause() instanceof ProtocolException) {
                return 202400;
            }
            // Causes of NoRouteToHostException and ProtocolException take precedence over the
            // type-based code.
            return 201600 + ((HttpDataSource.HttpDataSourceException) ioe).type;
        }
        if (ioe instanceof HttpDataSource.InvalidContentTypeException) {
            return 202200;
        }
        // Out-of-range positions from any data source share one code.
        if (ioe instanceof DataSourceException && ((DataSourceException) ioe).reason == DataSourceException.POSITION_OUT_OF_RANGE) {
            return 202300;
        }
        if (ioe instanceof HttpDataSource.InvalidResponseCodeException) {
            // The HTTP status is added to the base. Example: a 404 response gives 203404, a 503
            // gives 203503.
            return 203000 + ((HttpDataSource.InvalidResponseCodeException) ioe).responseCode;
        }
        if (ioe instanceof AdsMediaSource.AdLoadException) {
            return 204100 + ((AdsMediaSource.AdLoadException) ioe).type;
        }
        if (ioe instanceof Loader.UnexpectedLoaderException) {
            return 204200;
        }
        if (ioe instanceof UnrecognizedInputFormatException) {
            return 205100;
        }
        // Parser errors split by cause: those not caused by a missing SmoothStreaming manifest
        // field get a 205xxx code from mapParserErrorCode, and the rest fall to 208300 below.
        if (ioe instanceof ParserException
                && !(ioe.getCause() instanceof SsManifestParser.MissingFieldException)) {
            return mapParserErrorCode((Exception) ioe);
        }
        if (ioe instanceof Cache.CacheException) {
            return 206000;
        }
        if (ioe instanceof CacheDataSink.CacheDataSinkException) {
            return 206100;
        }
        if (ioe instanceof MergingMediaSource.IllegalMergeException) {
            return 207100;
        }
        if (ioe instanceof ClippingMediaSource.IllegalClippingException) {
            return 207200 + ((ClippingMediaSource.IllegalClippingException) ioe).reason;
        }
        if (ioe instanceof SampleQueueMappingException) {
            return 207300;
        }
        if (ioe instanceof HlsPlaylistTracker.PlaylistStuckException) {
            return 208100;
        }
        if (ioe instanceof HlsPlaylistTracker.PlaylistResetException) {
            return 208200;
        }
        if (ioe instanceof ParserException
                && ioe.getCause() instanceof SsManifestParser.MissingFieldException) {
            return 208300;
        }
        if (ioe instanceof BehindLiveWindowException) {
            return 208400;
        }
        if (ioe instanceof DashManifestStaleException) {
            return 208500;
        }
        if (ioe instanceof PriorityTaskManager.PriorityTooLowException) {
            return 209100;
        }
        if (ioe instanceof DownloadException) {
            return 209200;
        }
        if (ioe instanceof EOFException) {
            return 209300;
        }
        if (ioe instanceof FileNotFoundException) {
            return 209400;
        }
        // Any IOException not matched above, including a null one, yields this catch-all code.
        return 299999;
    }

    /**
     * Codes depend only on the direct cause: number format 205200, encoding 205300, XML parsing
     * 205500, and 205900 for no cause or any other.
     */
    private int mapParserErrorCode(Exception exception) {
        Throwable cause = exception.getCause();
        if (cause == null) {
            return 205900;
        } else {
            if (cause instanceof NumberFormatException) {
                return 205200;
            } else if (cause instanceof UnsupportedEncodingException) {
                return 205300;
            } else if (cause instanceof XmlPullParserException) {
                return 205500;
            }
            return 205900;
        }
    }

    /**
     * Used for renderer errors, covering DRM, decoder, subtitle and audio sink failures; tests run
     * in order, the first match decides, and 399999 covers anything else.
     */
    private int mapDrmErrorCode(Exception exception) {
        if (exception instanceof DefaultDrmSessionManager.MissingSchemeDataException) {
            return 301100;
        } else if (exception instanceof CryptoException) {
            return 301200;
        } else if (exception instanceof DrmSession.DrmSessionException) {
            return 301300;
        } else if (exception instanceof KeysExpiredException) {
            return 301400;
        } else if (exception instanceof MediaCodec.CryptoException) {
            return 301500;
        } else if (exception instanceof NotProvisionedException) {
            return 301600;
        } else if (exception instanceof DeniedByServerException) {
            return 301700;
        } else if (exception instanceof UnsupportedDrmException) {
            // The unsupported-DRM reason is added to the base, so reason 1 gives 301801.
            return 301800 + ((UnsupportedDrmException) exception).reason;
        } else if (exception instanceof MediaCodecUtil.DecoderQueryException) {
            return 302100;
        } else if (exception instanceof MediaCodecRenderer.DecoderInitializationException) {
            return 302200;
        } else if (exception instanceof DecoderException) {
            return 302400;
        } else if (exception instanceof SubtitleDecoderException) {
            return 302500;
        } else if (exception instanceof AudioProcessor.UnhandledAudioFormatException) {
            return 303100;
        } else if (exception instanceof AudioSink.ConfigurationException) {
            return 303200;
        } else if (exception instanceof AudioSink.InitializationException) {
            return 303300;
        } else if (exception instanceof AudioSink.WriteException) {
            return 303400;
        }
        return 399999;
    }

    /**
     * Walks the cause chain from the exception itself; at each level the tests run in order, and
     * the first level with any match decides. Example: a RuntimeException wrapping an
     * IllegalArgumentException gives 401012.
     */
    private int mapGeneralErrorCode(Exception exception) {
        Throwable cause = exception;
        // Ends with 499999 when no level matches or the exception is null.
        while (cause != null) {
            if (cause instanceof IllegalStateException) {
                return 401001;
            } else if (cause instanceof IllegalSeekPositionException) {
                return 401002;
            } else if (cause instanceof GlUtil.GlException) {
                return 401003;
            } else if (cause instanceof DefaultAudioSink.InvalidAudioTrackTimestampException) {
                return 401004;
            } else if (cause instanceof NoSuchAlgorithmException) {
                return 401005;
            } else if (cause instanceof NoSuchPaddingException) {
                return 401006;
            } else if (cause instanceof InvalidKeyException) {
                return 401007;
            } else if (cause instanceof InvalidAlgorithmParameterException) {
                return 401008;
            } else if (cause instanceof IndexOutOfBoundsException) {
                return 401009;
            } else if (cause instanceof UnsupportedOperationException) {
                return 401010;
            } else if (cause instanceof NumberFormatException) {
                return 401011;
            } else if (cause instanceof IllegalArgumentException) {
                return 401012;
            } else if (cause instanceof XmlPullParserException) {
                return 401013;
            }
            cause = cause.getCause();
        }
        return 499999;
    }

    /**
     * Prefers the class of the direct cause, else the exception's own class; Class.toString gives
     * text such as "class java.io.EOFException". A null exception gives "".
     */
    private String getErrorDetail(Exception exception) {
        String detail = "";
        if (exception != null) {
            Throwable cause = exception.getCause();
            if (cause != null && cause.getClass() != null) {
                detail = cause.getClass().toString();
            } else if (exception.getClass() != null) {
                detail = exception.getClass().toString();
            }
        }
        return detail;
    }

    /**
     * Receives ExoPlayer callbacks for this instance; it reads and writes the outer object's state
     * directly, so it must only be attached to this object's player.
     */
    private final class PlayerEventListener implements Player.Listener {
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            // Each registered timeline listener gets the new timeline together with the player's
            // current manifest, which may be null for sources without one.
            for (ExoPlayerImpl.TimelineChangeListener listener : timelineListeners) {
                listener.onTimelineChanged(timeline, player.getCurrentManifest());
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            onTracksChanged(player.getCurrentTrackGroups(), player.getCurrentTrackSelections());
        }

        /**
         * Finds the video renderer on first use, then reports the selected in-group index through
         * dispatchTrackChanged each time tracks change.
         */
        private void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            if (videoRenderIndex < 0) {
                getVideoTrackList();
            }
            if (videoRenderIndex < 0) {
                LogEx.w("ExoPlayerImpl", "onTracksChanged, mVideoRenderIndex is invalid");
                return;
            }
            // A null selection means the video renderer has no track selected right now.
            ExoTrackSelection trackSelection = (ExoTrackSelection) trackSelections.get(videoRenderIndex);
            if (trackSelection != null) {
                selectedVideoIndex = trackSelection.getSelectedIndexInTrackGroup();
                dispatchTrackChanged(selectedVideoIndex);
                LogEx.i("ExoPlayerImpl", "onTracksChanged, selectedVideoIndex = " + selectedVideoIndex);
            } else {
                LogEx.w("ExoPlayerImpl", "onTracksChanged, trackSelection is null");
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            LogEx.i("ExoPlayerImpl", "onLoadingChanged, isLoading = " + isLoading);
            long duration = getDuration();
            long bufferPosition = getBufferedPosition();
            int percent = 0;

            // Percent is buffered position over duration, capped at 100. Example: 50000 buffered
            // of 200000 gives 25; an unknown or zero duration gives 0.
            if (duration > 0 && bufferPosition > 0) {
                percent = (int) ((bufferPosition * 100) / duration);
            }
            if (percent > 100) {
                percent = 100;
            }
            // Only increases are reported, so the value given to notifyBufferingUpdate never goes
            // down.
            if (percent > bufferedPercent) {
                bufferedPercent = percent;
                notifyBufferingUpdate(percent);
                LogEx.i("ExoPlayerImpl", "call notifyOnBufferingUpdate , percent = " + percent);
            }
        }

        @Override
        public void onPlayerStateChanged(final boolean playWhenReady, final int newState) {
            LogEx.i("ExoPlayerImpl", "onPlayerStateChanged, playWhenReady = " + playWhenReady + ","
                    + "playbackState = " + newState);
            // State handling is posted to handler so it runs on that thread after the callback
            // returns, in the order callbacks arrived.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean stopDispatchPlayState = false;
                    switch (newState) {
                        case Player.STATE_BUFFERING:
                            playerState = Constants.PlayerState.BUFFERING_START;
                            isBuffering = true;
                            ExoPlayerImpl.this.onBufferingStart();
                            notifyInfo(701, 0);
                            break;
                        // The first ENDED reports completion and clears playWhenReady so playback
                        // does not resume on its own; a repeated ENDED sends no state dispatch.
                        case Player.STATE_ENDED:
                            if (playerState != Constants.PlayerState.PLAYBACK_COMPLETED) {
                                notifyCompletion();
                                player.setPlayWhenReady(false);
                            } else {
                                stopDispatchPlayState = true;
                            }
                            playerState = Constants.PlayerState.PLAYBACK_COMPLETED;
                            updateStayAwake(false);
                            break;
                        case Player.STATE_IDLE:
                            playerState = Constants.PlayerState.IDLE;
                            break;
                        // One READY can send several states in turn: BUFFERING_END if a stall
                        // ended, PREPARED once after prepareAsync, then STARTED or PAUSED from
                        // playWhenReady.
                        case Player.STATE_READY:
                            if (isBuffering) {
                                onBufferingEnd();
                                notifyInfo(702, 0);
                                playerState = Constants.PlayerState.BUFFERING_END;
                                dispatchStateChanged(playerState);
                                isBuffering = false;
                                LogEx.i("ExoPlayerImpl", "buffering end");
                            }
                            // preparationState moves from 1 to 2 here, so notifyPrepared runs once
                            // per prepareAsync.
                            if (preparationState == 1) {
                                playerState = Constants.PlayerState.PREPARED;
                                dispatchStateChanged(playerState);
                                LogEx.i("ExoPlayerImpl", "notifyOnPrepared,"
                                        + " container_format: " + getContainerFormat()
                                        + ", video_format: " + getVideoFormat()
                                        + ", audio_format: " + getAudioFormat());
                                notifyPrepared();
                                preparationState = 2;
                                LogEx.i("ExoPlayerImpl", "preparing end");
                            }
                            // Reports at most one outstanding seek per READY, matching the
                            // increment in seekTo.
                            if (seekCounter.get() > 0) {
                                seekCounter.getAndDecrement();
                                notifySeekComplete();
                                LogEx.i("ExoPlayerImpl", "seeking end");
                            }
                            // Reaching READY while playing ends the replay-after-completion window
                            // and takes the wake lock.
                            if (playWhenReady) {
                                playerState = Constants.PlayerState.STARTED;
                                replayingFromCompletion = false;
                                updateStayAwake(true);
                            } else {
                                playerState = Constants.PlayerState.PAUSED;
                            }
                            break;
                    }
                    if (!stopDispatchPlayState) {
                        dispatchStateChanged(playerState);
                    }
                }
            });
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onPlayerError(PlaybackException playbackException) {
            // The base PlaybackException is cast to read source, renderer and unexpected exception
            // types.
            ExoPlaybackException error = (ExoPlaybackException) playbackException;
            LogEx.i("ExoPlayerImpl", "onPlayerError, error = "
                    + error + ", cause: " + error.getCause());
            playerState = Constants.PlayerState.ERROR;
            dispatchStateChanged(playerState);
            int errorCode = -1;
            int intCode = -1;
            String errorMessage = "";
            Map errorInfo = new HashMap<>();

            // intCode gives the broad class (200000 source, 300000 renderer, 400000 unexpected)
            // and errorCode the detailed code; any other error type leaves both at -1 and the
            // message empty.
            if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                intCode = 200000;
                IOException exception = error.getSourceException();
                errorCode = mapIoErrorCode(exception);
                errorMessage = getErrorDetail(exception);
                // For HTTP status errors the response header map is attached under
                // "header_fields".
                if (exception instanceof HttpDataSource.InvalidResponseCodeException) {
                    Map<String, List<String>> headerFields =
                            ((HttpDataSource.InvalidResponseCodeException) exception).headerFields;
                    if (headerFields != null) {
                        errorInfo.put("header_fields", headerFields);
                    }
                }
            } else if (error.type == ExoPlaybackException.TYPE_RENDERER) {
                intCode = 300000;
                Exception exception = error.getRendererException();
                errorCode = mapDrmErrorCode(exception);
                errorMessage = getErrorDetail(exception);
            } else if (error.type == ExoPlaybackException.TYPE_UNEXPECTED) {
                intCode = 400000;
                Exception exception = error.getUnexpectedException();
                errorCode = mapGeneralErrorCode(exception);
                errorMessage = getErrorDetail(exception);
            }
            LogEx.i("ExoPlayerImpl", "errorCode = " + errorCode);
            dispatchError(errorCode, errorMessage, errorInfo);
            // error_msg is put only after dispatchError returns, so it is part of the map seen by
            // notifyError.
            errorInfo.put("error_msg", errorMessage);
            notifyError(intCode, errorCode, errorInfo);
            updateStayAwake(false);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            LogEx.i("ExoPlayerImpl", "onPositionDiscontinuity");
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        public void onSeekProcessed() {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // Unpacks the size object and hands all fields to the overload below.
            onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
        }

        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            LogEx.i("ExoPlayerImpl", "onVideoSizeChanged,width:" + width + ",height:" + height);
            // The view listener is told first so the view can re-layout, then the stored size is
            // updated and the size is dispatched and notified.
            if (playerViewListener != null) {
                playerViewListener.onVideoSizeChanged(width, height,
                        unappliedRotationDegrees, pixelWidthHeightRatio);
            }
            videoWidth = width;
            videoHeight = height;
            dispatchVideoSizeChanged(width, height);
            notifyVideoSizeChanged(width, height);
        }

        @Override
        public void onRenderedFirstFrame() {
            LogEx.i("ExoPlayerImpl", "onRenderedFirstFrame");
            // First frame drawn is reported as info code 1002 with extra 0.
            notifyInfo(1002, 0);
        }

        public void onDroppedFrames(int count, long elapsedMs) {
            LogEx.i("ExoPlayerImpl", "onDroppedFrames count=" + count + ", elapsedMs=" + elapsedMs);
            notifyInfo(1003, 0);
        }

        @Override
        public void onCues(List<Cue> cues) {
        }
    }

    /**
     * Registered through addTimelineChangeListener; called on each timeline change with the
     * current manifest.
     */
    public interface TimelineChangeListener {
        void onTimelineChanged(Timeline timeline, Object manifest);
    }

    // Action 0 saves, 1 restores and 2 clears the cached playback position
    private final class CachePositionTask implements Runnable {
        /**
         * Fixed at construction; values other than 0, 1 and 2 make run() do nothing.
         */
        private int actionType;

        public CachePositionTask(int actionType) {
            this.actionType = actionType;
        }

        /**
         * Does nothing once the player has reached END, so tasks queued before release cannot
         * touch the released player.
         */
        @Override
        public void run() {
            if (playerState == Constants.PlayerState.END) {
                return;
            }
            switch (this.actionType) {
                case 0:
                    saveCachedPosition();
                    break;
                case 1:
                    restoreCachedPosition();
                    break;
                case 2:
                    clearCachedPositionState();
                    break;
            }
        }

        /**
         * Saves only for URIs the cache manager reports as cached, and only a positive position
         * that is more than one second before the end.
         */
        private void saveCachedPosition() {
            if (currentUri == null) {
                return;
            }
            CacheManagerInternal cache = CacheManagerInternal.getInstance();
            if (!cache.isCached(context, currentUri, -1L)) {
                return;
            }
            Long cachedPos = player.getCurrentPosition();
            Long duration = player.getDuration();
            // Positions within 1000 of the end count as finished and are not saved. Example:
            // duration 60000 and position 59500 gives 60500, so nothing is stored; position 30000
            // is stored. An unknown duration is C.TIME_UNSET, a large negative value, so nothing
            // is saved then either.
            if (cachedPos + 1000 >= duration) {
                cachedPos = 0L;
            }
            if (cachedPos > 0) {
                LogEx.i("ExoPlayerImpl", "store current position to cache, position: "
                        + cachedPos + ", duration: " + duration + ", currentUri: "
                        + currentUri.toString());
                cachedPosition = cachedPos;
                cache.setPlaybackPosition(context, currentUri, cachedPos.longValue());
            }
        }

        /**
         * Loads the stored resume position into cachedPosition without seeking; callers read it
         * through getCachedPosition and seek themselves.
         */
        private void restoreCachedPosition() {
            if (currentUri == null) {
                return;
            }
            CacheManagerInternal cache = CacheManagerInternal.getInstance();
            if (!cache.isCached(context, currentUri, -1L)) {
                return;
            }
            // Whatever the cache manager returns is stored as is, so a URI with no saved position
            // gives its default value.
            cachedPosition = cache.getPlaybackPosition(context, currentUri);
            LogEx.i("ExoPlayerImpl", "restored cached position: " + cachedPosition
                    + ", currentUri: " + currentUri.toString());
        }

        /**
         * Stores 0 as the resume position for a cached URI and clears the local copy; uncached
         * URIs leave cachedPosition untouched.
         */
        private void clearCachedPositionState() {
            if (currentUri == null) {
                return;
            }
            CacheManagerInternal cache = CacheManagerInternal.getInstance();
            if (!cache.isCached(context, currentUri, -1L)) {
                return;
            }
            LogEx.i("ExoPlayerImpl", "clear cached position: " + cachedPosition);
            cache.setPlaybackPosition(context, currentUri, 0L);
            cachedPosition = 0L;
        }
    }

    /**
     * Proxy settings are read from the inherited proxyManager. The stock HTTP data source has no
     * proxy hook, so the HTTP factories do not use this observer.
     */
    public class ProxyObserver {

        /**
         * Delegates to the inherited proxyManager on each call, so changes to its settings are
         * seen immediately.
         */
        public Proxy getProxy() {
            return proxyManager.getProxy();
        }

        /**
         * Returns the signature string that proxyManager builds for the given URL.
         */
        public String getProxyAuthInfo(URL url) {
            return proxyManager.buildSign(url);
        }
    }
}
