/*
 * Owns the single SimpleCache used for media and answers questions about its content. Static
 * initialize calls record the evictor type, size limit and directory, and the lazily created
 * singleton builds the SimpleCache from them on first use. Because initialization is skipped once
 * the singleton exists, any call that reaches getInstance first fixes the defaults: a 100 MiB
 * LruSpanEvictor in the external cache's media_cache folder.
 */
package com.vivo.playersdk.common.cache;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheEvictor;
import com.google.android.exoplayer2.upstream.cache.CacheKeyFactory;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.ContentMetadata;
import com.google.android.exoplayer2.upstream.cache.ContentMetadataMutations;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.vivo.playersdk.common.LogEx;

import java.io.File;
import java.util.NavigableSet;

public class CacheManagerInternal {

    private static CacheManagerInternal instance;
    private static File cacheDir;
    private static int evictorType = 2;
    private static int evictorTypeLru = 1;
    private static int evictorTypeCustom = 2;
    private static int evictorTypeDefault = 0;

    /**
     * Size limits: 100 MiB by default, with values given to initialize clamped to 20 MiB..1 GiB;
     * for example 5 MiB becomes 20 MiB and 2 GiB becomes 1 GiB.
     */
    private static long maxCacheBytes = 100 * 1024 * 1024;
    private static long defaultMaxCacheSize = 100 * 1024 * 1024;
    private static long minCacheSize = 20 * 1024 * 1024;
    private static long maxCacheSize = 1024 * 1024 * 1024;

    /**
     * Bytes from offset 0 that isCached requires to be present: 64 normally, 8 for .m3u8
     * playlists.
     */
    private static long defaultCheckLength = 64;
    private static long m3u8CheckLength = 8;

    private static byte[] lock = new byte[]{};
    // The playback position is kept in the cached content's metadata under this key.
    private static final String KEY_PLAYBACK_POSITION = ContentMetadata.KEY_CUSTOM_PREFIX + "playback_position";
    private SimpleCache simpleCache;

    /**
     * generate cache key for a given uri.
     */
    public static String generateCacheKey(Uri uri) {
        if (uri == null) {
            return null;
        }
        // The DataSpec carries no explicit key, so ExoPlayer's default factory derives the key
        // from the uri itself.
        return CacheKeyFactory.DEFAULT.buildCacheKey(new DataSpec(uri));
    }

    /**
     * Returns the key itself when the cache holds content under it, otherwise null.
     */
    static String findMatchedKeyFromCache(Cache cache, String key) {
        if (key == null) {
            return null;
        }
        return cache.getKeys().contains(key) ? key : null;
    }

    /**
     * whether is a m3u8 uri or not.
     */
    public static boolean isM3u8Uri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String uriPath = uri.getPath();
        if (uriPath == null) {
            return false;
        }
        // getPath excludes the query, so "/v/Index.M3U8?t=1" matches while "/v/seg.ts?f=.m3u8"
        // does not.
        return uriPath.toLowerCase().endsWith(".m3u8");
    }

    public static CacheManagerInternal getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new CacheManagerInternal();
            }
        }

        return instance;
    }

    public static void initialize(long maxCacheBytes, int evictorType) {
        initializeWithDir(maxCacheBytes, evictorType, null);
    }

    public static void initializeWithDir(long maxCacheBytes, int evictorType, String cacheDir) {
        // The first initialization wins: getInstance below creates the singleton, so every later
        // call returns here without changing settings.
        if (CacheManagerInternal.isInitialized()) {
            return;
        }
        CacheManagerInternal.getInstance();
        // Types above 2 fall back to 0; negative types are kept and later get a
        // least-recently-used evictor.
        CacheManagerInternal.evictorType = evictorType > evictorTypeCustom
                ? evictorTypeDefault : evictorType;
        CacheManagerInternal.maxCacheBytes = maxCacheBytes < minCacheSize ? minCacheSize
                : (maxCacheBytes > maxCacheSize ? maxCacheSize : maxCacheBytes);
        if (TextUtils.isEmpty(cacheDir)) {
            return;
        }
        CacheManagerInternal.cacheDir = new File(cacheDir);
        // mkdir creates only the last path segment; if that fails, getOrCreateCache sees a missing
        // directory and uses the default location instead.
        if (!CacheManagerInternal.cacheDir.exists()) {
            CacheManagerInternal.cacheDir.mkdir();
        }
    }

    public static boolean isInitialized() {
        return !(instance == null);
    }

    private CacheManagerInternal() {
    }

    /**
     * Builds the SimpleCache once, synchronized on the singleton, from the settings recorded by
     * initialize; ExoPlayer allows only one SimpleCache per directory, so every caller must share
     * this instance.
     */
    public synchronized SimpleCache getOrCreateCache(Context context) {
        if (simpleCache == null) {
            CacheEvictor evictor;
            if (evictorType == evictorTypeDefault || evictorType == evictorTypeLru) {
                evictor = new LeastRecentlyUsedCacheEvictor(maxCacheBytes);
            } else if (evictorType == evictorTypeCustom) {
                evictor = new LruSpanEvictor(maxCacheBytes);
            } else {
                evictor = new LeastRecentlyUsedCacheEvictor(maxCacheBytes);
            }

            // A configured directory that is missing at this point is replaced by media_cache
            // under the app's external cache dir, and the replacement stays in the static field.
            if (cacheDir == null || !cacheDir.exists()) {
                cacheDir = new File(context.getExternalCacheDir(), "media_cache");
            }
            simpleCache = new SimpleCache(cacheDir, evictor);
        }
        return simpleCache;
    }

    public void clearCache(Context context) {
        LogEx.i("CacheManagerInternal", "clear cache ");
        SimpleCache cache = getOrCreateCache(context);
        for (String key : cache.getKeys()) {
            cache.removeResource(key);
        }
    }

    /**
     * Returns a percentage on a 0-100 scale, not a fraction, using the key exactly as given: spans
     * totalling 3145728 bytes of 12582912 give 3145728*100/12582912 = 25.0. A stored length of 0
     * gives 0.
     */
    public float getCachedPercent(Context context, String cacheKey) {
        if (cacheKey == null) {
            return 0;
        }
        SimpleCache cache = getOrCreateCache(context);

        long contentLen = ContentMetadata.getContentLength(cache.getContentMetadata(cacheKey));
        if (contentLen == 0) {
            return 0;
        }

        NavigableSet<CacheSpan> cachedSpans = cache.getCachedSpans(cacheKey);
        if (cachedSpans == null) {
            return 0;
        }

        long cacheCount = 0;
        for (CacheSpan cacheSpan : cachedSpans) {
            cacheCount += cacheSpan.length;
        }

        return (float) (cacheCount * 100L) / contentLen;
    }

    /**
     * Checks that bytes [0, length) of the uri's cached entry are present; a negative checkLen
     * means 64, and .m3u8 uris always use 8 whatever checkLen says, so checkLen 1024 on a .ts uri
     * needs the first 1024 bytes.
     */
    public boolean isCached(Context context, Uri uri, long checkLen) {
        if (uri == null) {
            return false;
        }
        if (checkLen < 0) {
            checkLen = defaultCheckLength;
        }
        long length = isM3u8Uri(uri) ? m3u8CheckLength : checkLen;
        SimpleCache cache = getOrCreateCache(context);
        String cachePath = findMatchedKeyFromCache(cache, generateCacheKey(uri));
        if (cachePath == null) {
            return false;
        }
        return cache.isCached(cachePath, 0, length);
    }

    /**
     * get saved playback position
     */
    public long getPlaybackPosition(Context context, Uri uri) {
        // 0 is returned for a null uri, for a uri with no cache entry, or when no position was
        // stored.
        if (uri == null) {
            return 0;
        }

        SimpleCache cache = getOrCreateCache(context);
        String cachePath = findMatchedKeyFromCache(cache, generateCacheKey(uri));
        if (cachePath == null) {
            return 0;
        }
        return cache.getContentMetadata(cachePath).get(KEY_PLAYBACK_POSITION, 0L);
    }

    /**
     * set playback position for a uri.
     */
    public void setPlaybackPosition(Context context, Uri uri, long position) {
        // Positions are stored only for content already in the cache; a uri with no cache entry is
        // skipped silently, and write failures are logged, not thrown.
        if (uri == null) {
            return;
        }

        SimpleCache cache = getOrCreateCache(context);
        String cachePath = findMatchedKeyFromCache(cache, generateCacheKey(uri));
        if (cachePath == null) {
            return;
        }

        try {
            cache.applyContentMetadataMutations(cachePath,
                    new ContentMetadataMutations().set(KEY_PLAYBACK_POSITION, position));
        } catch (Exception e) {
            LogEx.e("CacheManagerInternal", "set playback position failed.", e);
        }
    }
}
