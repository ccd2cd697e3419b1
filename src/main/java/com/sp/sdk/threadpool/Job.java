/*
 * One unit of work; the value doJob returns becomes the future's result.
 */
package com.sp.sdk.threadpool;

public interface Job<T> {
    T doJob();
}
