package com.vivo.upgradelibrary.common.query.chain.core;

import com.vivo.upgradelibrary.common.query.QueryThread;

/**
 * Lifecycle of one query: told when its chain starts, when a handler fails and when the thread ends.
 */
public interface QueryCallback<T> {
    void onQueryStart(QueryThread queryThread);

    /**
     * Handlers here post their own result code before returning false.
     */
    void onQueryChainFail();

    void onQueryEnd();
}
