/*
 * Static entry point to the media cache; each method forwards to the CacheManagerInternal
 * singleton. Settings only take effect if initialize runs before any other call creates that
 * singleton.
 */
package com.vivo.playersdk.common.cache;

import android.content.Context;
import android.net.Uri;

public class CacheManager {
    /**
     * Evictor choices for initialize; values above 2 fall back to 0, and both 0 and 1 select a
     * least-recently-used evictor.
     */
    public static int EVICTOR_TYPE_DEFAULT = 0;
    public static int EVICTOR_TYPE_LRUC = 1;// LRUCacheEvictor
    public static int EVICTOR_TYPE_LRUS = 2;// LRUSpanEvictor

    public static void initialize(long maxCacheBytes, int evictorType) {
        CacheManagerInternal.initialize(maxCacheBytes, evictorType);
    }

    public static void initialize(long maxCacheBytes, int evictorType, String cacheDir) {
        CacheManagerInternal.initializeWithDir(maxCacheBytes, evictorType, cacheDir);
    }

    public static boolean initialized() {
        return CacheManagerInternal.isInitialized();
    }

    public static void clearCache(Context context) {
        CacheManagerInternal.getInstance().clearCache(context);
    }

    public static float getCachedPercentByUrl(Context context, String url) {
        return CacheManagerInternal.getInstance().getCachedPercent(context, url);
    }

    /**
     * Passes -1 so the default check length applies: the first 64 bytes, or 8 for .m3u8 paths,
     * must be in the cache.
     */
    public static boolean isUrlContentCached(Context context, Uri uri) {
        return CacheManagerInternal.getInstance().isCached(context, uri, -1);
    }
}
