/*
 * Keeps an ExoPlayer cache under a byte limit and a stream-count limit by picking spans to remove.
 * Spans are grouped into streams by the part of their key before the m3u8 delimiter. Each stream
 * has a TreeSet sorted by compare and a last access time, and a running byte total covers all of
 * them. The cache's add, remove and touch callbacks keep this index current. onStartFile and
 * onSpanAdded run the eviction loop, which prefers to keep removing from the stream held in
 * currentStreamKey until it empties.
 */
package com.vivo.playersdk.common.cache;

import android.text.TextUtils;

import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheEvictor;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.vivo.playersdk.common.LogEx;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Also serves as the comparator of every per-stream TreeSet, so compare normally sees two spans of
 * the same stream.
 */
public final class LruSpanEvictor implements CacheEvictor, Comparator<CacheSpan> {

    private static final String TAG = "LRUSEvictor";
    private final long maxCacheBytes;
    /**
     * Stream key to that stream's spans; a key is removed once its set empties, so size() counts
     * only streams that still hold data and is checked against maxStreamCount.
     */
    private final HashMap<String, TreeSet<CacheSpan>> spansByStream;
    /**
     * Stream key to the lastTouchTimestamp of the span most recently indexed for that stream (not
     * the largest one seen); dropped together with the stream's span set.
     */
    private final HashMap<String, AccessRecord> accessRecordsByStream;
    /**
     * Sum of the lengths of spans actually inserted into the index; only onSpanAdded and
     * onSpanRemoved change it.
     */
    private long totalCachedBytes;

    /**
     * Stream that eviction is currently draining; cleared when that stream's last span leaves the
     * index and reassigned in selectSpanToEvict.
     */
    private String currentStreamKey;
    private static int DEFAULT_MAX_STREAMS = 100; // 缓存stream最大个数
    private static int DEFAULT_MIN_SPANS = 10;    // 每个stream最小span个数
    private static int DEFAULT_MAX_SPANS = 1000;  // 每个stream最大span个数
    /**
     * Upper bound on spansByStream.size(); going over it forces eviction even when the byte total
     * is within maxCacheBytes.
     */
    private int maxStreamCount = DEFAULT_MAX_STREAMS;

    private static int EVICT_MODE_LEAST_RECENT_SPAN = 0;
    private static int EVICT_MODE_LEAST_RECENT_STREAM = 1;
    private static int EVICT_MODE_OLDEST_STREAM = 2;
    /**
     * Chooses the stream picker in selectEvictionStream: modes 0 and 1 use the last access time,
     * mode 2 uses findOldestStream.
     */
    private int evictionMode = EVICT_MODE_LEAST_RECENT_SPAN;

    private final class AccessRecord {
        public long lastAccessTime;
    }

    public LruSpanEvictor(long maxCacheBytes) {

        this.maxCacheBytes = maxCacheBytes;
        spansByStream = new HashMap<>();
        accessRecordsByStream = new HashMap<>();
    }

    @Override
    public void onCacheInitialized() {
    }

    @Override
    public boolean requiresCacheSpanTouches() {
        // Touched spans are re-sorted in onSpanTouched.
        return true;
    }

    @Override
    public void onStartFile(Cache cache, String key, long position, long length) {

        LogEx.e(TAG, "onStartFile, position: " + position + ", key: " + key);
        // Makes room for length more bytes, with no span protected from eviction.
        evictUntilWithinLimits(cache, length, null);
    }

    private String getStreamKey(CacheSpan span) {

        // HLS segment spans share the playlist key before this delimiter, so all pieces of one
        // playlist fall into one stream; a key without the delimiter is its own stream.
        int delimiterIndex = span.key.indexOf("-exoplayer-m3u8-cache-delimiter-");
        if (delimiterIndex == -1) {

            return span.key;
        } else {

            return span.key.substring(0, delimiterIndex);
        }
    }

    private boolean isPlaylistKey(String streamKey) {

        if (streamKey == null) {

            return false;
        }

        String lowerKey = streamKey.toLowerCase();
        return lowerKey.endsWith(".m3u8");
    }

    private boolean addSpanToIndex(CacheSpan span) {

        boolean added = false;
        String streamKey = getStreamKey(span);

        AccessRecord record = accessRecordsByStream.get(streamKey);
        if (record != null) {

            // Overwritten with this span's touch time even if it is earlier than the stored one.
            record.lastAccessTime = span.lastTouchTimestamp;
        } else {

            record = new AccessRecord();
            record.lastAccessTime = span.lastTouchTimestamp;
            accessRecordsByStream.put(streamKey, record);
        }

        TreeSet<CacheSpan> spans = spansByStream.get(streamKey);
        if (spans != null) {

            // TreeSet.add returns false when compare finds an equal span, so a duplicate is not
            // counted twice in totalCachedBytes.
            if (spans.add(span)) {

                added = true;
            }
        } else {

            spans = new TreeSet<>(this);
            spans.add(span);
            spansByStream.put(streamKey, spans);
            added = true;
        }

        return added;
    }

    private boolean removeSpanFromIndex(CacheSpan span) {

        boolean removed = false;
        String streamKey = getStreamKey(span);

        if (!spansByStream.containsKey(streamKey)) {

            LogEx.e(TAG, "remove span error, no stream in the map.");
            return removed;
        }

        TreeSet<CacheSpan> spans = spansByStream.get(streamKey);
        if (spans.remove(span)) {

            removed = true;
        } else {

            LogEx.e(TAG, "remove span error, span is not in the stream.");
            return removed;
        }

        // An emptied stream leaves both maps, so it stops counting toward maxStreamCount and
        // cannot be chosen again; clearing currentStreamKey makes the next eviction pick a fresh
        // stream.
        if (spans.size() == 0) {

            spansByStream.remove(streamKey);
            accessRecordsByStream.remove(streamKey);

            if (streamKey.equals(this.currentStreamKey)) {

                this.currentStreamKey = null;
            }
        }

        return removed;
    }

    // 增加cache span时的回调
    @Override
    public void onSpanAdded(Cache cache, CacheSpan span) {

        if (span == null) {

            LogEx.e(TAG, "onSpanAdded, span is null");
            return;
        }

        if (TextUtils.isEmpty(span.key)) {

            LogEx.e(TAG, "span.key is null or empty");
            return;
        }

        if (addSpanToIndex(span)) {

            totalCachedBytes += span.length;
        }

        // 增加了span之后，触发一次淘汰判断
        evictUntilWithinLimits(cache, 0, span);
    }

    // 删除cache span时的回调
    @Override
    public void onSpanRemoved(Cache cache, CacheSpan span) {

        if (span == null) {

            LogEx.e(TAG, "onSpanRemoved, span is null");
            return;
        }

        if (removeSpanFromIndex(span)) {

            totalCachedBytes -= span.length;
        }
    }

    @Override
    public void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan) {

        // Removal comes first because the new span can sort differently (playlist order uses
        // lastTouchTimestamp); re-adding also refreshes the stream's access time and runs eviction
        // with newSpan protected.
        onSpanRemoved(cache, oldSpan);
        onSpanAdded(cache, newSpan);
    }


    // 比较两个cachespan，返回-1: left span在前，0: 相同的span，1: 右span在前
    @Override
    public int compare(CacheSpan left, CacheSpan right) {

        // Playlist spans are ordered by last access, oldest first, with ties broken by the span's
        // own ordering; other spans are ordered by position, with ties broken by the span's own
        // ordering.
        String leftStreamKey = getStreamKey(left);
        String rightStreamKey = getStreamKey(right);

        // Only reached if spans of different streams meet in one set; string order keeps the
        // result consistent.
        if (!leftStreamKey.equals(rightStreamKey)) {

            LogEx.e(TAG, "two spans have different key, left key: " + leftStreamKey + ", right key: " + rightStreamKey);
            return leftStreamKey.compareTo(rightStreamKey);
        }

        if (isPlaylistKey(leftStreamKey)) {

            long timeDiff = left.lastTouchTimestamp - right.lastTouchTimestamp;
            if (timeDiff == 0) {

                return left.compareTo(right);
            } else {

                return (left.lastTouchTimestamp < right.lastTouchTimestamp ? -1 : 1);
            }
        } else {

            long diff = left.position - right.position;
            // Example: positions 0 and 1048576 give -1, so lower positions come first and last()
            // is the span furthest into the file.
            return diff == 0 ? left.compareTo(right) : (diff < 0 ? -1 : 1);
        }
    }

    private void evictUntilWithinLimits(Cache cache, long requiredCacheSpace, CacheSpan ignoredSpan) {

        // Example: max 100 MB, total 98 MB, required 5 MB gives 103 > 100, so spans are removed
        // until the total is at most 95 MB. Progress relies on cache.removeSpan reporting back
        // through onSpanRemoved, the only place the total and the stream count drop.
        while (totalCachedBytes + requiredCacheSpace > maxCacheBytes || spansByStream.size() > maxStreamCount) {

            // 选择淘汰的span
            CacheSpan spanToEvict = selectSpanToEvict(ignoredSpan);
            // No candidate: stop instead of looping, even if a limit is still exceeded.
            if (spanToEvict == null) {

                return;
            }

            cache.removeSpan(spanToEvict);
        }
    }

    /**
     * Linear scan for the smallest lastAccessTime; strict < keeps the first one seen on ties, and
     * HashMap iteration order decides which that is. Returns null when no stream is recorded.
     */
    private String findLeastRecentlyUsedStream() {

        long lastAccessTimestamp = Long.MAX_VALUE;
        String streamKey = null;

        Iterator<Map.Entry<String, AccessRecord>> it = accessRecordsByStream.entrySet().iterator();
        Map.Entry<String, AccessRecord> entry = null;
        while (it.hasNext()) {

            entry = it.next();
            String key = entry.getKey();
            AccessRecord record = entry.getValue();

            if (key != null && record != null) {
                if (record.lastAccessTime < lastAccessTimestamp) {

                    streamKey = key;
                    lastAccessTimestamp = record.lastAccessTime;
                }
            }
        }

        return streamKey;
    }

    /**
     * Ranks each stream by its first span in set order: the least recently touched one for a
     * playlist stream, but the lowest-position one for other streams.
     */
    private String findOldestStream() {

        long timestamp = Long.MAX_VALUE;
        String streamKey = null;

        Iterator<Map.Entry<String, TreeSet<CacheSpan>>> it = spansByStream.entrySet().iterator();
        Map.Entry<String, TreeSet<CacheSpan>> entry = null;
        while (it.hasNext()) {

            entry = it.next();
            String key = entry.getKey();
            TreeSet<CacheSpan> spans = entry.getValue();

            if (key != null && spans != null && spans.size() != 0) {

                CacheSpan span = spans.first();
                if (span != null) {
                    if (span.lastTouchTimestamp < timestamp) {

                        streamKey = key;
                        timestamp = span.lastTouchTimestamp;
                    }
                }
            }
        }

        return streamKey;
    }

    private String selectEvictionStream() {

        String streamKey = null;
        switch (evictionMode) {

            case 0:
            case 1:
                streamKey = findLeastRecentlyUsedStream();
                break;
            case 2:
                streamKey = findOldestStream();
                break;
            default:
                streamKey = findLeastRecentlyUsedStream();
                break;
        }

        return streamKey;
    }

    /**
     * Returns the next span to remove, or null to end eviction. If the protected span belongs to
     * the current stream, the picker runs first. If it returns another stream, that stream becomes
     * current and gives its tail span; otherwise the current stream gives its front span.
     */
    private CacheSpan selectSpanToEvict(CacheSpan ignoredSpan) {

        if (this.currentStreamKey != null) {

            boolean tooManyStreams = false;
            // Example: current is a.m3u8, a new a.m3u8 segment arrives, and b.mp4 has the older
            // access time: current becomes b.mp4 and its highest-position span is returned.
            if (ignoredSpan != null && this.currentStreamKey.equals(getStreamKey(ignoredSpan))) {

                String targetStream = selectEvictionStream();
                if (targetStream != null && !targetStream.equals(this.currentStreamKey)) {

                    this.currentStreamKey = targetStream;
                }

                tooManyStreams = true;
            }

            TreeSet<CacheSpan> spans = spansByStream.get(this.currentStreamKey);
            if (spans != null && spans.size() > 0) {

                // 被保护span所在的stream从头淘汰，其他stream从尾淘汰
                if (ignoredSpan != null && this.currentStreamKey.equals(getStreamKey(ignoredSpan))) {

                    return spans.first();
                } else {

                    return spans.last();
                }
            } else if (tooManyStreams) {

                return null;
            }
        }

        // current stream is null or empty, find another stream for evict
        String targetStream = selectEvictionStream();
        this.currentStreamKey = targetStream;
        if (targetStream == null) {

            return null;
        }

        TreeSet<CacheSpan> spans = spansByStream.get(targetStream);
        if (spans == null || spans.size() == 0) {

            return null;
        }

        if (ignoredSpan != null && this.currentStreamKey.equals(getStreamKey(ignoredSpan))) {

            return spans.first();
        } else {

            return spans.last();
        }
    }
}
