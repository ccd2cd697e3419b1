/*
 * Creates one HlsCacheDataSource per request, all sharing one cache, one playlist uri for keying,
 * and the flags, sink and listener fixed at construction. It registers with the player as a
 * timeline listener and marks the stream live once an HLS manifest arrives whose media playlist
 * has no end tag. The live flag is copied into each source when it is created, so sources made
 * earlier keep treating the stream as on-demand.
 */
package com.vivo.playersdk.common.cache;

import android.net.Uri;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.vivo.playersdk.common.LogEx;
import com.vivo.playersdk.player.impl.ExoPlayerImpl;

public final class HlsCacheDataSourceFactory
        implements DataSource.Factory, ExoPlayerImpl.TimelineChangeListener {
    private final DataSource.Factory upstreamFactory;
    private final DataSource.Factory cacheUpstreamFactory;
    private final Cache cache;
    private final int flags;
    private final HlsCacheDataSource.EventListener eventListener;
    private final DataSink.Factory cacheSinkFactory;
    private final Uri m3u8Uri;
    private ExoPlayerImpl player;
    private HlsManifest manifest;

    private boolean isLive;

    public HlsCacheDataSourceFactory(Uri m3u8Uri, Cache cache, DataSource.Factory upstreamFactory, ExoPlayerImpl player) {
        // Flags 0 mean non-blocking cache reads, with the cache still used after errors and for
        // unbounded requests.
        this(m3u8Uri, cache, upstreamFactory, player, 0);
    }

    public HlsCacheDataSourceFactory(Uri m3u8Uri, Cache cache, DataSource.Factory upstreamFactory, ExoPlayerImpl player, @HlsCacheDataSource.Flags int flags) {
        // 2 MiB cache fragments
        this(m3u8Uri, cache, upstreamFactory, player, flags, 2097152L);
    }

    /**
     * Reads cached spans with FileDataSource and writes through a CacheDataSink into the same
     * cache, split into files of fragmentSize bytes; no event listener is set.
     */
    public HlsCacheDataSourceFactory(Uri m3u8Uri, Cache cache, DataSource.Factory upstreamFactory, ExoPlayerImpl player, @HlsCacheDataSource.Flags int flags, long fragmentSize) {
        this(m3u8Uri, cache, upstreamFactory, player, new FileDataSource.Factory(),
                new CacheDataSink.Factory().setCache(cache).setFragmentSize(fragmentSize), flags, null);
    }

    public HlsCacheDataSourceFactory(Uri m3u8Uri, Cache cache, DataSource.Factory upstreamFactory,
            ExoPlayerImpl player, DataSource.Factory cacheReadDataSourceFactory,
            DataSink.Factory cacheWriteDataSinkFactory, @HlsCacheDataSource.Flags int flags,
            HlsCacheDataSource.EventListener eventListener) {
        this.m3u8Uri = m3u8Uri;
        this.cache = cache;
        this.upstreamFactory = upstreamFactory;
        this.player = player;
        // A null player leaves isLive false for the factory's whole life.
        if (player != null) {
            player.addTimelineChangeListener(this);
        }

        this.cacheUpstreamFactory = cacheReadDataSourceFactory;
        this.cacheSinkFactory = cacheWriteDataSinkFactory;
        this.flags = flags;
        this.eventListener = eventListener;
    }

    @Override
    public DataSource createDataSource() {
        return createCacheDataSource();
    }

    public HlsCacheDataSource createCacheDataSource() {
        LogEx.i("HlsCacheDataSourceFactory", "createDataSource, m3u8Uri: " + m3u8Uri.toString());

        // Every source gets m3u8Uri rather than the requested uri; its path becomes the prefix for
        // segment keys.
        return new HlsCacheDataSource(m3u8Uri, isLive, cache, upstreamFactory.createDataSource(),
                cacheUpstreamFactory.createDataSource(),
                cacheSinkFactory != null ? cacheSinkFactory.createDataSink() : null, flags,
                eventListener);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        if (manifest == null) {
            return;
        }

        if (!(manifest instanceof HlsManifest)) {
            LogEx.i("HlsCacheDataSourceFactory", "onTimelineChanged, not a HlsManifest, ignore it.");
            return;
        }
        this.manifest = (HlsManifest) manifest;
        // isLive only ever changes from false to true; a later manifest with an end tag does not
        // clear it.
        if (this.manifest.mediaPlaylist != null && !this.manifest.mediaPlaylist.hasEndTag) {
            isLive = true;
        }

        LogEx.i("HlsCacheDataSourceFactory", "onTimelineChanged, isLive: " + isLive);
    }

    @Override
    protected void finalize() {
        if (this.player != null) {
            this.player.removeTimelineChangeListener(this);
        }
    }
}
