/*
 * Serves HLS playlist and segment reads through an ExoPlayer Cache. A cached byte range is read
 * from its cache file; a missing range is fetched upstream and, when a sink is set, written into
 * the cache as it passes. Playlists, live streams and requests that skip the cache go straight
 * upstream. open derives the cache key and remaining length and calls openNextSource, which finds
 * or locks the span at readPosition and opens the matching source; read advances the position and,
 * when one source runs out, opens the next span, while close reports cache-read bytes and releases
 * any locked span. Request state lives in fields, so calls must follow open, read, close.
 */
package com.vivo.playersdk.common.cache;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TeeDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.ContentMetadata;
import com.google.android.exoplayer2.upstream.cache.ContentMetadataMutations;
import com.vivo.playersdk.common.LogEx;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class HlsCacheDataSource implements DataSource {

    public interface EventListener {
        void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Flags {
    }

    private final Cache cache;
    private final DataSource cacheReadSource;
    private final DataSource upstreamSource;

    /**
     * Tee that reads upstream while copying into the sink; null when no sink was given, in which
     * case hole spans are read upstream without caching.
     */
    private final DataSource cacheWriteSource;
    private final boolean blockingCacheRead;
    private final boolean ignoreCacheOnError;
    private final boolean ignoreCacheForUnbounded;

    private final EventListener eventListener;

    private int dataSpecFlags;

    private boolean unbounded;
    private DataSource currentSource;
    /**
     * Bytes left in the whole request, or C.LENGTH_UNSET when unknown; 0 makes read report end of
     * input.
     */
    private long bytesRemaining;
    private long cachedBytesRead;
    /**
     * Absolute position in the resource of the next byte to read; spans are looked up from here.
     */
    private long readPosition;
    /**
     * Stays set once a cache error is seen, so with the ignore-on-error flag later opens on this
     * instance bypass the cache.
     */
    private boolean seenCacheError;
    private boolean ignoreCacheSpan;
    /**
     * Hole span locked for writing while cacheWriteSource is open; closeCurrentSource releases it.
     */
    private CacheSpan pendingHoleSpan;

    private final Uri uri;
    private Uri dataSpecUri;
    private String cacheKey;
    private String uriPath;
    /**
     * Set by generateCacheKey for .m3u8 paths; nothing in this class clears it.
     */
    private boolean isM3u8Index;
    private boolean isLive;

    public HlsCacheDataSource(Uri uri, boolean isLive, Cache cache, DataSource upstream,
            DataSource cacheReadSource, DataSink cacheWriteSink,
            @Flags int flags, EventListener eventListener) {
        this.uri = uri;
        this.isLive = isLive;
        uriPath = uri.getPath();
        if (uriPath == null) {
            uriPath = "";
        }
        this.cache = cache;
        this.cacheReadSource = cacheReadSource;
        // flag bits: 1 = block on cache, 2 = ignore cache on error, 4 = ignore cache for unbounded requests
        this.blockingCacheRead = (flags & 1) != 0;
        this.ignoreCacheOnError = (flags & 2) != 0;
        this.ignoreCacheForUnbounded = (flags & 4) != 0;
        this.upstreamSource = upstream;

        if (cacheWriteSink != null) {
            this.cacheWriteSource = new TeeDataSource(upstream, cacheWriteSink);
        } else {
            this.cacheWriteSource = null;
        }
        this.eventListener = eventListener;
    }

    private String generateCacheKey(Uri uri) {
        if (uri == null) {
            return null;
        }
        String uriPath = uri.getPath();
        if (uriPath == null) {
            return null;
        }
        if (uriPath.toLowerCase().endsWith(".m3u8")) {
            LogEx.i("HlsCacheDataSource", "generateKey, this is a m3u8 index Uri: "
                    + uri.toString() + ", path: " + uriPath);
            isM3u8Index = true;
            return uriPath;
        }
        LogEx.i("HlsCacheDataSource", "generateKey, this is a m3u8 slice Uri: "
                + uri.toString() + ", path: " + uriPath);
        String sliceUriPath = this.uriPath + "-exoplayer-m3u8-cache-delimiter-";
        // maybe has no query string at all.
        String query = uri.getQuery();
        if (query != null && !query.isEmpty()) {
            sliceUriPath += uriPath + "?";
            sliceUriPath += query;
        } else {
            sliceUriPath += uriPath;
        }
        return sliceUriPath;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        cacheReadSource.addTransferListener(transferListener);
        upstreamSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        dataSpecUri = dataSpec.uri;
        dataSpecFlags = dataSpec.flags;
        cacheKey = generateCacheKey(dataSpecUri);
        readPosition = dataSpec.position;
        LogEx.i("HlsCacheDataSource",
                "open, readPosition: " + readPosition + ", length: " + dataSpec.length
                        + ", key: " + cacheKey + ", uri: " + dataSpecUri.toString());

        // try to find if there is matched cache key found.
        if (!isM3u8Index) {
            String cachePath = CacheManagerInternal.findMatchedKeyFromCache(cache, cacheKey);
            if (cachePath != null) {
                cacheKey = cachePath;
            }
        }

        try {
            // The cache is skipped for this request after a cache error when flag 2 is set, or for
            // an unbounded request when flag 4 is set.
            ignoreCacheSpan = (ignoreCacheOnError && seenCacheError)
                    || (dataSpec.length == C.LENGTH_UNSET && ignoreCacheForUnbounded);
            // A known length, or a bypassed cache, is used as is; otherwise cached metadata minus
            // the start is used, so content 1000 at position 400 leaves 600, while position 1000
            // fails with POSITION_OUT_OF_RANGE. Unknown metadata keeps LENGTH_UNSET.
            if (dataSpec.length != C.LENGTH_UNSET || ignoreCacheSpan) {
                bytesRemaining = dataSpec.length;
            } else {
                bytesRemaining = ContentMetadata.getContentLength(cache.getContentMetadata(cacheKey));
                if (bytesRemaining != C.LENGTH_UNSET) {
                    bytesRemaining -= dataSpec.position;
                    if (bytesRemaining <= 0) {
                        throw new DataSourceException(DataSourceException.POSITION_OUT_OF_RANGE);
                    }
                }
            }
            openNextSource(true);
        } catch (IOException e) {
            onIoError(e);
            throw e;
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        } else if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }

        try {
            int bytesRead = currentSource.read(buffer, offset, length);

            if (bytesRead >= 0) {
                if (currentSource == cacheReadSource) {
                    cachedBytesRead += bytesRead;
                }
                readPosition += bytesRead;
                if (bytesRemaining != C.LENGTH_UNSET) {
                    bytesRemaining -= bytesRead;
                }
            } else {
                // A negative result ends the current source. For an unbounded source the end
                // position is the true content length, which is recorded only while writing to the
                // cache, and the request ends.
                if (unbounded) {
                    setContentLength(readPosition);
                    bytesRemaining = 0;
                }
                closeCurrentSource();

                // With bytes still due, the next span is opened at readPosition and the read
                // retried; for example, a 1000-byte request whose first 500 bytes are cached gets
                // -1 from the cache file at 500 and continues from there. If openNextSource
                // returns false, the -1 is passed on.
                if ((bytesRemaining > 0 || bytesRemaining == C.LENGTH_UNSET) && openNextSource(false)) {
                    return read(buffer, offset, length);
                }
            }
            return bytesRead;
        } catch (IOException e) {
            onIoError(e);
            throw e;
        }
    }

    @Override
    public Uri getUri() {
        return currentSource == upstreamSource ? currentSource.getUri() : dataSpecUri;
    }

    @Override
    public void close() throws IOException {
        dataSpecUri = null;
        notifyCachedBytesRead();
        try {
            closeCurrentSource();
        } catch (IOException e) {
            onIoError(e);
            throw e;
        }
    }

    /**
     * Polls for the span at readPosition up to retry times, sleeping gap ms after each miss, so
     * (10, 10) waits about 100 ms at most; null means the range stayed locked and the caller reads
     * upstream without caching. Any exception, including an interrupt during sleep, becomes
     * InterruptedIOException.
     */
    private CacheSpan waitForSpan(int retry, long gap) throws IOException {
        int count = 0;
        CacheSpan span = null;
        while (span == null && ++count <= retry) {
            try {
                span = cache.startReadWriteNonBlocking(cacheKey, readPosition, bytesRemaining);
                if (span == null) {
                    Thread.sleep(gap);
                } else {
                    break;
                }

            } catch (Exception e) {
                throw new InterruptedIOException();
            }
        }
        return span;
    }

    /**
     * Picks the source for the span at readPosition and opens it; returns false only when a later
     * unbounded upstream open hits POSITION_OUT_OF_RANGE, meaning the data ended exactly at
     * readPosition.
     */
    private boolean openNextSource(boolean initial) throws IOException {
        CacheSpan nextSpan;
        if (ignoreCacheSpan) {
            nextSpan = null;
        } else if (blockingCacheRead) {
            try {
                nextSpan = cache.startReadWrite(cacheKey, readPosition, bytesRemaining);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        } else {
            nextSpan = waitForSpan(10, 10);
        }

        LogEx.i("HlsCacheDataSource",
                "openNextSource, span: " + (nextSpan != null) + ", isM3u8Index: "
                        + isM3u8Index + ", isLive: " + isLive);

        DataSpec nextDataSpec;
        if (nextSpan == null || isM3u8Index || isLive) {
            // No usable span, or an index/live request: read straight from upstream.
            LogEx.i("HlsCacheDataSource", "read from upsteam.");
            // Only hole spans hold a write lock, so one obtained here is released since nothing
            // will be written.
            if (nextSpan != null && !nextSpan.isCached) {
                cache.releaseHoleSpan(nextSpan);
            }
            currentSource = upstreamSource;
            nextDataSpec = new DataSpec(dataSpecUri, readPosition, bytesRemaining,
                    cacheKey, dataSpecFlags);
        } else {
            if (nextSpan.isCached) {
                // Data is cached, read from cache.
                LogEx.i("HlsCacheDataSource", "data is cached,  read from cache, file: "
                        + nextSpan.file);
                Uri fileUri = Uri.fromFile(nextSpan.file);
                // Offsets are relative to the span file: a span at 1000 of length 500 with
                // readPosition 1200 gives file offset 200 and 300 bytes, cut to bytesRemaining if
                // that is smaller.
                long filePosition = readPosition - nextSpan.position;
                long length = nextSpan.length - filePosition;
                if (bytesRemaining != C.LENGTH_UNSET) {
                    length = Math.min(length, bytesRemaining);
                }
                nextDataSpec = new DataSpec(fileUri, readPosition, filePosition, length,
                        cacheKey, dataSpecFlags);
                currentSource = cacheReadSource;
            } else {
                // Data is not cached, and data is not locked, read from
                // upstream with cache backing.
                LogEx.i("HlsCacheDataSource", "data is not cached,  read from upstream "
                        + "with cache backing, cacheWriteDataSource: " + cacheWriteSource);
                long length;
                // An open-ended hole runs to the end of the resource, so the remaining request
                // length is used.
                if (nextSpan.isOpenEnded()) {
                    length = bytesRemaining;
                } else {
                    length = nextSpan.length;
                    if (bytesRemaining != C.LENGTH_UNSET) {
                        length = Math.min(length, bytesRemaining);
                    }
                }
                nextDataSpec = new DataSpec(dataSpecUri, readPosition, length,
                        cacheKey, dataSpecFlags);

                // With a sink, the hole stays locked while the tee writes and is released in
                // closeCurrentSource; without one it is released now.
                if (cacheWriteSource != null) {
                    currentSource = cacheWriteSource;
                    pendingHoleSpan = nextSpan;
                } else {
                    currentSource = upstreamSource;
                    cache.releaseHoleSpan(nextSpan);
                }
            }
        }

        unbounded = nextDataSpec.length == C.LENGTH_UNSET;
        boolean success = true;
        long resolvedLength = 0;
        try {
            resolvedLength = currentSource.open(nextDataSpec);
        } catch (IOException e) {
            // Only a later, unbounded open that fails with POSITION_OUT_OF_RANGE anywhere in its
            // cause chain is treated as end of data; every other failure is rethrown.
            if (!initial && unbounded) {
                for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                    if (cause instanceof DataSourceException) {
                        int reason = ((DataSourceException) cause).reason;
                        if (reason == DataSourceException.POSITION_OUT_OF_RANGE) {
                            success = false;
                            break;
                        }
                    }
                }
            }
            if (success) {
                throw e;
            }
        }

        // An unbounded open that resolves a length fixes the total, so opening at 2000 with 3000
        // bytes gives content length 5000.
        if (unbounded && resolvedLength != C.LENGTH_UNSET) {
            bytesRemaining = resolvedLength;
            setContentLength(nextDataSpec.position + bytesRemaining);
        }
        return success;
    }

    private void setContentLength(long length) throws IOException {
        if (currentSource == cacheWriteSource) {
            cache.applyContentMetadataMutations(cacheKey,
                    ContentMetadataMutations.setContentLength(new ContentMetadataMutations(), length));
        }
    }

    private void closeCurrentSource() throws IOException {
        if (currentSource == null) {
            return;
        }

        // The finally block releases a locked hole even when close throws; currentSource and
        // unbounded are reset only after a successful close.
        try {
            currentSource.close();
            currentSource = null;
            unbounded = false;
        } finally {
            if (pendingHoleSpan != null) {
                cache.releaseHoleSpan(pendingHoleSpan);
                pendingHoleSpan = null;
            }
        }
    }

    private void onIoError(IOException e) {
        // Any failure while reading from the cache, or any CacheException, marks the cache as
        // failed for later opens.
        if (currentSource == cacheReadSource || e instanceof Cache.CacheException) {
            seenCacheError = true;
        }
    }

    private void notifyCachedBytesRead() {
        if (eventListener != null && cachedBytesRead > 0) {
            eventListener.onCachedBytesRead(cache.getCacheSpace(), cachedBytesRead);
            cachedBytesRead = 0;
        }
    }
}
