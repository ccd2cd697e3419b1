/*
 * Handle to a job's result: check completion, block, or fetch the value.
 */
package com.sp.sdk.threadpool;

public interface Future<T> {
    public void waitDone();
    public boolean isDone();
    public T get();
}
