/*
 * Runs a subclass's run() on a separate thread and waits at most TIME_OUT milliseconds for it, so
 * a caller on the main thread can give up before the work blocks it. The latch starts at a count
 * of one, and the inner thread counts it down after run() returns, which is what lets await return
 * true.
 */
package com.evmerel.updater.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// LightCountDownLatch 提供超时防卡死功能（超过3000毫秒算卡死）
public abstract class LightCountDownLatch extends CountDownLatch
                          implements Runnable{

    public static final long  TIME_OUT = 3000;
    public  static final String TAG = "Updater/LightCountDownLatch";

    /**
     * An arbitrary object carried for the caller or subclass; the latch itself does not use it.
     */
    private Object mTag;
    /**
     * Created with the latch, so each instance owns exactly one thread and waitBeforeAnr can start
     * it only once. A second call makes start() throw IllegalThreadStateException, which the catch
     * below does not handle.
     */
    private PriorityThread priorityThread = new PriorityThread();

    /**
     * The key appears only in the log line. A count of one means a single countDown releases any
     * waiters.
     */
    public LightCountDownLatch(String key) {
        super(1);
        LogUtils.i(TAG, "LightCountDownLatch-" + key);
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    /**
     * 在新线程中执行run()，最多等待3000毫秒，返回是否在超时前执行完成.
     */
    public boolean waitBeforeAnr() {
        // Returns false on timeout. The thread keeps running in the background and may still
        // finish later.
        try {
            priorityThread.start();
            return await(TIME_OUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interruption is treated as if the code has already been run.
            LogUtils.e(TAG, "waitBeforeAnr e = " + e);
            return true;
        }
    }

    class PriorityThread extends Thread {
        public void run() {
            // If run() throws, countDown is skipped, so the wait ends only by timeout and returns
            // false after 3000 ms.
            LightCountDownLatch.this.run();
            countDown();
        }
    }
}
