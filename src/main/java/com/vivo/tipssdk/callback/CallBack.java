package com.vivo.tipssdk.callback;

/**
 * Receives the result of an asynchronous SDK request.
 */
public interface CallBack<T> {
    /**
     * T is the result type of the request this callback is passed to.
     */
    void onResponse(T result);
}
