/*
 * Estimates network bitrate from transfer callbacks and leaves out the time during which the
 * caller has suspended transfers. Overlapping transfers share one timing window, and transferCount
 * counts how many are open. Each onBytesTransferred may produce an intermediate sample. Each
 * onTransferEnd subtracts the suspended time recorded by updateSuspendState, adds the window to
 * running totals and feeds the totals into a weighted sliding median. Intermediate samples go to
 * the listener directly; end-of-transfer samples are posted through the handler.
 */
package com.vivo.playersdk.common;

import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.upstream.SlidingPercentile;

/**
 * 带宽计量，支持暂停与恢复传输，计算时扣除暂停的时长
 */
public final class CustomBandwidthMeter implements BandwidthMeter, TransferListener {

    private static final String TAG = "CustomBandwidthMeter";

    /**
     * Milliseconds summed over all ended windows, net of suspension; paired with totalBytes for
     * each end-of-transfer estimate.
     */
    private int totalElapsedMs;
    private long totalBytes;
    private long bytesInSample;
    /**
     * Zero means nothing has been reported yet in this window, so the next callback is never
     * throttled.
     */
    private int lastReportedElapsedMs = 0;
    /**
     * Start of the current timing window: set when the first of several transfers opens, and moved
     * forward when one of them ends while others stay open.
     */
    private long transferStartTimeMs;
    private int transferCount;

    private boolean suspendTransfer;
    /**
     * C.TIME_UNSET (negative) means nothing has been recorded since the last reset; Long.MAX_VALUE
     * means no suspension is currently open.
     */
    private long suspendStartTimeMs = C.TIME_UNSET;
    /**
     * Long.MAX_VALUE here marks a suspension that has not yet been resumed.
     */
    private long lastResumeTimeMs = C.TIME_UNSET;
    private long accumulatedSuspendTimeMs = 0;

    private Handler handler;
    private EventListener listener;
    private final SlidingPercentile slidingPercentile;
    private final Clock clock;

    private long bitrateEstimate;

    /**
     * Creates a bandwidth meter with default parameters.
     */
    public CustomBandwidthMeter() {
        this(null, null);
    }

    /**
     * Creates a bandwidth meter with the specified listener.
     *
     * @param eventHandler  A handler for events.
     * @param eventListener A listener of events.
     */
    @Deprecated
    public CustomBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        // Starts from 1048576 bits per second, uses a sliding window of total weight 2000, and
        // uses the default clock.
        this(eventHandler, eventListener, 1048576L, 2000,
                Clock.DEFAULT);
    }

    /**
     * @param eventHandler          A handler for events.
     * @param eventListener         A listener of events.
     * @param initialBitrateEstimate The initial bitrate estimate in bits per second.
     * @param maxWeight             The maximum weight for the sliding window.
     * @param clock                 The {@link Clock} that used to measure time.
     */
    private CustomBandwidthMeter(
            Handler eventHandler,
            EventListener eventListener,
            long initialBitrateEstimate,
            int maxWeight,
            Clock clock) {
        this.handler = eventHandler;
        this.listener = eventListener;
        this.slidingPercentile = new SlidingPercentile(maxWeight);
        this.clock = clock;
        this.bitrateEstimate = initialBitrateEstimate;
    }

    public synchronized void setSuspendTransfer(boolean suspend) {
        LogEx.d(TAG, "setSuspendTransfer, suspendTransfer:" + suspend + ", this.suspendTransfer: " + this.suspendTransfer);
        if (this.suspendTransfer == suspend) {
            return;
        }
        this.suspendTransfer = suspend;
        // While no transfer is open only the flag changes; onTransferStart applies it when the
        // next window opens.
        if (transferCount < 1) {
            /*
             * if the data transferring has stopped, there's no need to further compute the
             *  costing time, we can reset in onTransferStart()
             */
            return;
        }
        updateSuspendState(suspend);
    }

    public synchronized boolean isSuspendTransfer() {
        return suspendTransfer;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public TransferListener getTransferListener() {
        return this;
    }

    /**
     * One listener is kept; adding another replaces it.
     */
    @Override
    public synchronized void addEventListener(Handler eventHandler, EventListener eventListener) {
        this.handler = eventHandler;
        this.listener = eventListener;
    }

    @Override
    public synchronized void removeEventListener(EventListener eventListener) {
        // Only the registered listener can be removed; any other argument is ignored.
        if (this.listener == eventListener) {
            this.handler = null;
            this.listener = null;
        }
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        // Only the first of overlapping transfers starts the clock, and it applies a suspension
        // set while idle, e.g. suspended before start gives suspendStartTimeMs equal to the start
        // time.
        if (transferCount == 0) {
            transferStartTimeMs = clock.elapsedRealtime();
            updateSuspendState(this.suspendTransfer);
        }
        transferCount++;
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytes) {
        bytesInSample += bytes;
        // Raw elapsed time: suspended time is removed only at transfer end, not from these
        // intermediate samples.
        int elapsedMs = (int) (clock.elapsedRealtime() - transferStartTimeMs);
        // report at most once every 10 ms
        if (lastReportedElapsedMs != 0 && elapsedMs - lastReportedElapsedMs < 10) {
            return;
        }
        lastReportedElapsedMs = elapsedMs;
        if (updateBitrateEstimate(elapsedMs, bytesInSample)) {
            // Runs on the caller's thread while this object's lock is held.
            notifyBandwidthSample(elapsedMs, bytesInSample, bitrateEstimate);
        }
    }

    @Override
    public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        // Throws IllegalStateException when a transfer ends without a matching start.
        Assertions.checkState(transferCount > 0);
        long nowTimeMs = clock.elapsedRealtime();
        int sampleElapsedTimeMs = (int) (nowTimeMs - transferStartTimeMs);

        sampleElapsedTimeMs = subtractSuspendTime(sampleElapsedTimeMs);
        totalElapsedMs += sampleElapsedTimeMs;
        totalBytes += bytesInSample;
        // Uses cumulative totals, e.g. two windows of 1000 ms and 250000 bytes each give
        // 500000*8000/2000 = 2000000 bits per second.
        updateBitrateEstimate(totalElapsedMs, totalBytes);
        // Posted even when the estimate was not updated, carrying the previous estimate.
        postBandwidthSample(totalElapsedMs, totalBytes, bitrateEstimate);

        if ((--transferCount) > 0) {
            // Remaining open transfers continue in a fresh window from now, so bytes already
            // summed are not counted again.
            transferStartTimeMs = nowTimeMs;
        }
        bytesInSample = 0;
        lastReportedElapsedMs = 0;
    }

    /**
     * The argument is ignored; the result is the same flag as isSuspendTransfer.
     */
    public synchronized boolean shouldSuspendTransfer(Object source) {
        return suspendTransfer;
    }

    /**
     * Suspending opens an interval at now; resuming closes it. Example: suspended at 1000 and
     * resumed at 1600 adds 600 ms.
     */
    private void updateSuspendState(boolean suspend) {
        if (suspend) {
            suspendStartTimeMs = clock.elapsedRealtime();
            lastResumeTimeMs = Long.MAX_VALUE;
        } else {
            lastResumeTimeMs = clock.elapsedRealtime();
            // Skips the add when no real start time exists, i.e. the negative unset marker or the
            // MAX_VALUE marker.
            if (suspendStartTimeMs >= 0 && suspendStartTimeMs < Long.MAX_VALUE) {
                accumulatedSuspendTimeMs += (lastResumeTimeMs - suspendStartTimeMs);
            }
            suspendStartTimeMs = Long.MAX_VALUE;
        }
    }

    private int subtractSuspendTime(int sampleElapsedTimeMs) {
        LogEx.d(TAG, "befor substract the suspend time, sampleElapsedTimeMs: " + sampleElapsedTimeMs);
        // True whenever updateSuspendState has run since the last reset, since it always leaves
        // one of the two markers at MAX_VALUE.
        if (suspendStartTimeMs == Long.MAX_VALUE || lastResumeTimeMs == Long.MAX_VALUE) {
            /*
             *  if the last suspend has not been resumed yet, count its time up to now
             */
            if (lastResumeTimeMs == Long.MAX_VALUE) {
                long nowTime = clock.elapsedRealtime();
                long timeFromLastSuspend = nowTime - suspendStartTimeMs;
                LogEx.d(TAG, "we have suspended or resumed some times, but the last suspend was not closed" +
                        "(i.e. been resumed), timeFromLastSuspend: " + timeFromLastSuspend);
                // Example: a 5000 ms window, an open suspension of 1200 ms and 800 ms already
                // accumulated leave 5000-1200-800 = 3000 ms.
                sampleElapsedTimeMs -= timeFromLastSuspend;
            }
            LogEx.d(TAG, "accumulatedSuspendTime: " + accumulatedSuspendTimeMs);
            sampleElapsedTimeMs -= accumulatedSuspendTimeMs;

            // Clears the bookkeeping, then reapplies the current flag so that an ongoing
            // suspension restarts at now for the next window.
            suspendStartTimeMs = C.TIME_UNSET;
            lastResumeTimeMs = C.TIME_UNSET;
            accumulatedSuspendTimeMs = 0;
            updateSuspendState(suspendTransfer);
        }
        LogEx.d(TAG, "after substraction, sampleElapsedTimeMs: " + sampleElapsedTimeMs);
        return sampleElapsedTimeMs;
    }

    private boolean updateBitrateEstimate(long elapsedMs, long bytes) {
        // No estimate when elapsed time is zero or less, or when under 200 ms and under 4096 bytes
        // together.
        if (elapsedMs <= 0) {
            return false;
        }
        if (elapsedMs < 200 && bytes < 4 * 1024) {
            return false;
        }
        float bitsPerSecond = (float) (bytes * 8000) / elapsedMs;
        // Weighted by the square root of bytes, e.g. 10000 bytes gives weight 100; 4096 bytes in
        // 100 ms gives 327680 bits per second.
        slidingPercentile.addSample((int) Math.sqrt(bytes), bitsPerSecond);
        bitrateEstimate = (long) slidingPercentile.getPercentile(0.5f);
        return true;
    }

    private void postBandwidthSample(final int elapsedMs, final long bytes, final long bitsPerSecond) {
        if (handler != null && listener != null) {
            // The listener is captured now, so a post already queued still reaches it after
            // removeEventListener.
            final EventListener eventListener = listener;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onBandwidthSample(elapsedMs, bytes, bitsPerSecond);
                }
            });
        }
    }

    private void notifyBandwidthSample(int elapsedMs, long bytes, long bitsPerSecond) {
        if (listener != null) {
            listener.onBandwidthSample(elapsedMs, bytes, bitsPerSecond);
        }
    }
}
