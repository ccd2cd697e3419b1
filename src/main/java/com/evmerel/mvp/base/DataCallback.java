/*
 * Asynchronous result callback: onSuccess receives the data, onFailure carries nothing.
 */
package com.evmerel.mvp.base;

public interface DataCallback<T> {

    void onSuccess(T data);

    void onFailure();
}
