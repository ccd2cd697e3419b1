/*
 * Process-wide singleton that runs Job objects on background-priority threads and hands back
 * Future handles. Each submission wraps the job in a Worker. The Worker stores the job's result,
 * marks itself done under its own lock, wakes any waiting threads and then calls the optional
 * listener. submitSync runs the job inline on the calling thread and fills in the same Worker
 * fields directly.
 */
package com.sp.sdk.threadpool;

import android.os.Process;

import com.sp.sdk.log.SdkLog;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {

    private static final int CORE_POOL_SIZE = 2;
    private static final int MAX_POOL_SIZE = 12;
    private static final int KEEP_ALIVE_TIME = 8;

    private static Object sMsgIdLock = new Object();
    private static int sMsgId = 0;

    /**
     * Holder class: INSTANCE is built on the first getInstance call, and class initialization
     * makes that creation thread-safe.
     */
    private static class ThreadPoolInstance {
        private static final ThreadPool INSTANCE = new ThreadPool();
    }

    public static ThreadPool getInstance() {
        return ThreadPoolInstance.INSTANCE;
    }

    private ThreadPool() {
    }


    private class PriorityThreadFactory implements ThreadFactory {

        private final AtomicInteger mNumber = new AtomicInteger();
        private final String mName;
        private final int mPriority;

        public PriorityThreadFactory(String name, int priority) {
            mName = name;
            mPriority = priority;
        }

        public Thread newThread(Runnable r) {
            // Threads are named thread-pool-0, thread-pool-1 and so on, counting up per thread
            // created.
            return new Thread(r, mName + "-" +  mNumber.getAndIncrement()) {
                @Override
                public void run() {
                    // Set inside run because Process.setThreadPriority changes the priority of the
                    // calling thread, which here is the new worker thread.
                    Process.setThreadPriority(mPriority);
                    super.run();
                }
            };
        }

    }

    /**
     * Because the queue is unbounded, the executor never grows past CORE_POOL_SIZE threads, and
     * extra jobs wait in the queue in FIFO order.
     */
    private final Executor mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new PriorityThreadFactory("thread-pool",
                    Process.THREAD_PRIORITY_BACKGROUND));

    private class Worker<T> implements Future<T>, Runnable {
        private static final String TAG = "Worker";
        private Job<T> mJob;
        private FutureListener<T> mListener;
        private T mResult;
        private boolean mIsDone;

        public Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        public void run() {
            T result = null;
            try {
                result = mJob.doJob();
            } catch (Throwable th) {
                SdkLog.w(TAG, "Exception in running a job", th);
            }
            // The result and the done flag are published under the worker's monitor, and notifyAll
            // wakes every thread waiting in get.
            synchronized(this) {
                mResult = result;
                mIsDone = true;
                notifyAll();
            }
            // The listener runs outside the lock on the pool thread after completion, so it can
            // call get without blocking.
            if (mListener != null) mListener.onFutureDone(this);
        }

        public synchronized boolean isDone() {
            return mIsDone;
        }

        public synchronized T get() {
            // The loop guards against spurious wakeups, and an interrupt is only logged before
            // waiting again, so get returns only once the job is done.
            while (!mIsDone) {
                try {
                    wait();
                } catch (Exception ex) {
                    SdkLog.w(TAG, "ingore exception", ex);
                }
            }
            return mResult;
        }

        public void waitDone() {
            get();
        }
    }

    /**
     * sync true runs the job on the calling thread before returning; false queues it on the pool.
     */
    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener, boolean sync) {
        if(sync){
            return submitSync(job, listener);
        }else{
            return submit(job, listener);
        }
    }

    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> worker = new Worker<T>(job, listener);
        mExecutor.execute(worker);
        return worker;
    }


    // Runs the job on the calling thread
    public <T> Future<T> submitSync(Job<T> job, FutureListener<T> listener) {
        Worker<T> worker = new Worker<T>(job, listener);
        // The job runs on the caller's thread without the async path's catch. An exception
        // propagates to the caller, and the listener is then not called.
        worker.mResult = job.doJob();
        worker.mIsDone = true;
        if (listener != null) {
            listener.onFutureDone(worker);
        }
        return worker;
    }

    /**
     * Async submission with no completion listener.
     */
    public <T> Future<T> submit(Job<T> job) {
        return submit(job, null);
    }

    /**
     * Hands out 0, 1, 2 and so on in call order; the static lock keeps concurrent callers from
     * getting the same id.
     */
    private int nextMsgId() {
        synchronized (sMsgIdLock) {
            return sMsgId++;
        }
    }
}
