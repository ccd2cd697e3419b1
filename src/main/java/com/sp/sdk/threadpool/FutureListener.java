/*
 * Callback invoked once a submitted job's future has completed.
 */
package com.sp.sdk.threadpool;

public interface FutureListener<T> {
    void onFutureDone(Future<T> future);
}
