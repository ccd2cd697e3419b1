package com.vivo.playersdk.common;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.PriorityTaskManager;
import com.google.android.exoplayer2.util.Util;

/**
 * 根据带宽动态调整起播所需缓冲时长的 LoadControl。
 */
public class CustomLoadControl implements LoadControl {

    private final DefaultAllocator allocator;

    private long minBufferUs;
    private long maxBufferUs;
    private long bufferForPlaybackUs;
    private final long rebufferMinBufferUs;
    private final int targetBufferBytes;
    private final boolean prioritizeTimeOverSize;
    private final PriorityTaskManager priorityTaskManager;
    private int targetBufferSize;
    private boolean isBuffering;
    private long lastPositionUs;

    /**
     * 是否允许加载
     */
    private boolean loadingEnabled = true;

    /**
     * 非 rebuffer 状态下已返回的最大缓冲百分比，保证百分比不回退
     */
    private int lastBufferedPercent = 0;

    public CustomLoadControl() {
        this(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE));
    }

    @Deprecated
    public CustomLoadControl(DefaultAllocator allocator) {
        // Defaults are 15000 ms minimum, 50000 ms maximum, 1500 ms to start and 5000 ms after a
        // rebuffer. The byte target comes from the selected tracks, and time thresholds win over
        // size.
        this(allocator, 15000, 50000, 1500, 5000,
                C.LENGTH_UNSET, true);
    }

    @Deprecated
    public CustomLoadControl(
            DefaultAllocator allocator,
            int minBufferMs,
            int maxBufferMs,
            int bufferForPlaybackMs,
            int bufferForPlaybackAfterRebufferMs,
            int targetBufferBytes,
            boolean prioritizeTimeOverSizeThresholds) {
        this(allocator, minBufferMs, maxBufferMs, bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs, targetBufferBytes, prioritizeTimeOverSizeThresholds,
                null);
    }

    /**
     * Constructs a new instance.
     *
     * @param allocator                       The {@link DefaultAllocator} used by the loader.
     * @param minBufferMs                     The minimum duration of media that the player will attempt to ensure is
     *                                        buffered at all times, in milliseconds.
     * @param maxBufferMs                     The maximum duration of media that the player will attempt to buffer, in
     *                                        milliseconds.
     * @param bufferForPlaybackMs             The duration of media that must be buffered for playback to start or resume
     *                                        following a user action such as a seek, in milliseconds.
     * @param bufferForPlaybackAfterRebufferMs The default duration of media that must be buffered for playback to
     *                                        resume after a rebuffer, in milliseconds. A rebuffer is defined to be caused by buffer
     *                                        depletion rather than a user action.
     * @param targetBufferBytes               The target buffer size in bytes. If set to
     *                                        {@link C#LENGTH_UNSET}, the target buffer size will be calculated based on the selected
     *                                        tracks.
     * @param prioritizeTimeOverSizeThresholds Whether the load control prioritizes buffer time constraints over
     *                                        buffer size constraints.
     * @param priorityTaskManager             If not null, registers itself as a task with priority
     *                                        {@link C#PRIORITY_PLAYBACK} during loading periods, and unregisters itself during draining
     *                                        periods.
     */
    @Deprecated
    public CustomLoadControl(
            DefaultAllocator allocator,
            int minBufferMs,
            int maxBufferMs,
            int bufferForPlaybackMs,
            int bufferForPlaybackAfterRebufferMs,
            int targetBufferBytes,
            boolean prioritizeTimeOverSizeThresholds,
            PriorityTaskManager priorityTaskManager) {
        // Requires 0 <= bufferForPlaybackMs <= minBufferMs <= maxBufferMs and 0 <=
        // bufferForPlaybackAfterRebufferMs <= minBufferMs. Any violation fails the argument check.
        assertGreaterOrEqual(bufferForPlaybackMs, 0, "bufferForPlaybackMs", "0");
        assertGreaterOrEqual(bufferForPlaybackAfterRebufferMs, 0, "bufferForPlaybackAfterRebufferMs",
                "0");
        assertGreaterOrEqual(minBufferMs, bufferForPlaybackMs, "minBufferMs",
                "bufferForPlaybackMs");
        assertGreaterOrEqual(minBufferMs, bufferForPlaybackAfterRebufferMs, "minBufferMs",
                "bufferForPlaybackAfterRebufferMs");
        assertGreaterOrEqual(maxBufferMs, minBufferMs, "maxBufferMs", "minBufferMs");

        this.allocator = allocator;
        // Multiplying by 1000L works in long, so large millisecond values do not overflow int.
        this.minBufferUs = minBufferMs * 1000L;
        this.maxBufferUs = maxBufferMs * 1000L;
        this.bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
        this.rebufferMinBufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
        this.lastPositionUs = 0;
        this.targetBufferBytes = targetBufferBytes;
        this.prioritizeTimeOverSize = prioritizeTimeOverSizeThresholds;
        this.priorityTaskManager = priorityTaskManager;
        LogEx.i("CustomLoadControl", "construct.");
    }

    @Override
    public void onPrepared() {
        resetBuffering(false);
    }

    @Override
    public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups,
                                 ExoTrackSelection[] trackSelections) {
        // With C.LENGTH_UNSET the target is derived from the selected tracks; an explicit byte
        // count is used as given.
        targetBufferSize = targetBufferBytes == C.LENGTH_UNSET
                ? calculateTargetBufferSize(renderers, trackSelections)
                : targetBufferBytes;
        allocator.setTargetBufferSize(targetBufferSize);
    }

    @Override
    public void onStopped() {
        resetBuffering(true);
    }

    @Override
    public void onReleased() {
        resetBuffering(true);
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }

    @Override
    public long getBackBufferDurationUs() {
        // No media is kept behind the playback position.
        return 0;
    }

    @Override
    public boolean retainBackBufferFromKeyframe() {
        return false;
    }

    public int currentBufferedPercent(long bufferedDurationUs, boolean rebuffering) {
        long minBufferDurationUs = rebuffering ? rebufferMinBufferUs : bufferForPlaybackUs;
        int bufferedPercent;
        // A non-positive threshold counts as fully buffered.
        if (minBufferDurationUs <= 0) {
            bufferedPercent = 100;
        } else {
            // Example: 600000 us buffered against a 1500000 us threshold gives 40.
            bufferedPercent = (int) ((bufferedDurationUs * 100) / minBufferDurationUs);
        }
        bufferedPercent = Math.min(bufferedPercent, 100);
        // During a rebuffer the raw value is returned and the high-water mark is cleared.
        // Otherwise the result never drops below the highest value already returned.
        if (rebuffering) {
            lastBufferedPercent = 0;
            return bufferedPercent;
        }
        lastBufferedPercent = Math.max(bufferedPercent, lastBufferedPercent);
        return lastBufferedPercent;
    }

    /**
     * @param bufferedDurationUs The duration of media currently buffered, in microseconds.
     * @param playbackSpeed      The playback speed.
     * @return 是否继续加载数据
     */
    @Override
    public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
        boolean targetBufferSizeReached = allocator.getTotalBytesAllocated() >= targetBufferSize;
        boolean wasBuffering = isBuffering;
        long minBufferUs = this.minBufferUs;
        lastPositionUs = bufferedDurationUs;
        // Above normal speed, more media is needed for the same playout time. For example, 15 s at
        // 2x becomes 30 s, but never more than maxBufferUs.
        if (playbackSpeed > 1) {
            minBufferUs = Math.min(Util.getMediaDurationForPlayoutDuration(minBufferUs, playbackSpeed),
                    maxBufferUs);
        }
        // Loading starts below the minimum and stops above the maximum or once the byte target is
        // reached. Between those points it keeps its previous state. With time prioritized,
        // staying under the minimum keeps loading even past the byte target.
        if (bufferedDurationUs < minBufferUs) {
            isBuffering = prioritizeTimeOverSize || !targetBufferSizeReached;
        } else if (bufferedDurationUs > maxBufferUs || targetBufferSizeReached) {
            isBuffering = false;
        }
        // The task is added or removed only when the state changes, which keeps add and remove
        // calls paired.
        if (priorityTaskManager != null && isBuffering != wasBuffering) {
            if (isBuffering) {
                priorityTaskManager.add(C.PRIORITY_PLAYBACK);
            } else {
                priorityTaskManager.remove(C.PRIORITY_PLAYBACK);
            }
        }
        // When loading is disabled, the buffering state is still updated, so it is current once
        // loading is enabled again.
        return isBuffering && loadingEnabled;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering, long targetLiveOffsetUs) {
        // The buffered media duration is turned into playout time at the current speed before the
        // comparison. lastPositionUs keeps this converted value here, while shouldContinueLoading
        // stores the raw duration.
        bufferedDurationUs = Util.getPlayoutDurationForMediaDuration(bufferedDurationUs, playbackSpeed);
        long minBufferDurationUs = rebuffering ? rebufferMinBufferUs : bufferForPlaybackUs;
        lastPositionUs = bufferedDurationUs;

        LogEx.i("CustomLoadControl", "shouldStartPlayback, targetBufferSize: " + targetBufferSize
                + ", allocatedBufferSize: " + allocator.getTotalBytesAllocated()
                + ", minBufferDurationUs: " + minBufferDurationUs
                + ", bufferedDurationUs: " + bufferedDurationUs
                + ", isBuffering: " + isBuffering);

        // The byte target can start playback only when time is not prioritized over size.
        return minBufferDurationUs <= 0
                || bufferedDurationUs >= minBufferDurationUs // unit: us.
                || (!prioritizeTimeOverSize && allocator.getTotalBytesAllocated() >= targetBufferSize);
    }

    /**
     * 根据带宽动态调整起播所需的缓冲时长
     *
     * @param speed 带宽估计值
     */
    public void updateBufferForPlayback(long speed) {

        // 已缓冲时长超过当前起播所需时长时不调整
        if (lastPositionUs > bufferForPlaybackUs)
            return;

        // 缓存策略:
        if (speed <= (128 << 10)) {
            // Faster speeds shorten the start threshold. At or below 131072 (128 << 10), the full
            // library default applies. The bands up to 262144, 524288, 1048576, 2097152 and
            // 4194304 take 92, 80, 72, 60 and 40 percent of it. Anything faster takes 10 percent.
            // The result replaces the bufferForPlaybackMs given to the constructor.
            bufferForPlaybackUs = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS * 1000;
        } else if (speed <= (256 << 10)) {
            bufferForPlaybackUs = (DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS * 1000 * 92) / 100;
        } else if (speed <= (512 << 10)) {
            bufferForPlaybackUs = (DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS * 1000 * 80) / 100;
        } else if (speed <= (1 << 20)) {
            bufferForPlaybackUs = (DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS * 1000 * 72) / 100;
        } else if (speed <= (2 << 20)) {
            bufferForPlaybackUs = (DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS * 1000 * 60) / 100;
        } else if (speed <= (4 << 20)) {
            bufferForPlaybackUs = (DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS * 1000 * 40) / 100;
        } else {
            // 其余情况缓冲时长设置为250ms
            bufferForPlaybackUs = (DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS * 1000 * 10) / 100;
        }
    }

    /**
     * The new range is used by shouldContinueLoading from its next call.
     */
    public void setBufferDurationRange(int minBufferMs, int maxBufferMs) {
        LogEx.i("CustomLoadControl", "setBufferDurationRange, minBufferMs: " + minBufferMs
                + ", maxBufferMs: " + maxBufferMs);
        this.minBufferUs = minBufferMs * 1000L;
        this.maxBufferUs = maxBufferMs * 1000L;
    }
    /**
     * Calculate target buffer size in bytes based on the selected tracks. The player will try not to
     * exceed this target buffer. Only used when {@code targetBufferBytes} is {@link C#LENGTH_UNSET}.
     *
     * @param renderers       The renderers for which the track were selected.
     * @param trackSelectionArray The selected tracks.
     * @return The target buffer size in bytes.
     */
    protected int calculateTargetBufferSize(Renderer[] renderers, ExoTrackSelection[] trackSelectionArray) {
        // Only renderers with a selected track add their type's default size. With no selection
        // the target is 0, which counts as already reached wherever the allocated bytes are
        // compared with it.
        int targetBufferSize = 0;
        for (int i = 0; i < renderers.length; i++) {
            if (trackSelectionArray[i] != null) {
                targetBufferSize += getDefaultBufferSize(renderers[i].getTrackType());
            }
        }
        return targetBufferSize;
    }

    /**
     * onPrepared keeps the allocator, while onStopped and onReleased also reset it. The priority
     * task is removed only if it was added.
     */
    private void resetBuffering(boolean resetAllocator) {
        targetBufferSize = 0;
        if (priorityTaskManager != null && isBuffering) {
            priorityTaskManager.remove(C.PRIORITY_PLAYBACK);
        }
        isBuffering = false;
        if (resetAllocator) {
            allocator.reset();
        }
    }

    /**
     * Default buffer size in bytes for a track type, as the library's load control uses it.
     */
    private static int getDefaultBufferSize(int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_DEFAULT:
                return DefaultLoadControl.DEFAULT_MUXED_BUFFER_SIZE;
            case C.TRACK_TYPE_AUDIO:
                return DefaultLoadControl.DEFAULT_AUDIO_BUFFER_SIZE;
            case C.TRACK_TYPE_VIDEO:
                return DefaultLoadControl.DEFAULT_VIDEO_BUFFER_SIZE;
            case C.TRACK_TYPE_TEXT:
                return DefaultLoadControl.DEFAULT_TEXT_BUFFER_SIZE;
            case C.TRACK_TYPE_METADATA:
                return DefaultLoadControl.DEFAULT_METADATA_BUFFER_SIZE;
            case C.TRACK_TYPE_CAMERA_MOTION:
                return DefaultLoadControl.DEFAULT_CAMERA_MOTION_BUFFER_SIZE;
            case C.TRACK_TYPE_IMAGE:
                return DefaultLoadControl.DEFAULT_IMAGE_BUFFER_SIZE;
            default:
                return 0;
        }
    }

    private static void assertGreaterOrEqual(int value1, int value2, String name1, String name2) {
        Assertions.checkArgument(value1 >= value2, name1 + " cannot be less than " + name2);
    }

    /**
     * 设置是否允许加载
     */
    public void setLoadingEnabled(boolean loadingEnabled) {
        this.loadingEnabled = loadingEnabled;
    }

    /**
     * 是否允许加载，<b/>默认 true: 允许；false: 不允许
     */
    public boolean isLoadingEnabled() {
        return loadingEnabled;
    }
}
