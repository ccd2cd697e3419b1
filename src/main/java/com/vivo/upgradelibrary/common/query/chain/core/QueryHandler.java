package com.vivo.upgradelibrary.common.query.chain.core;

import com.vivo.upgradelibrary.common.query.QueryThread;

/**
 * One step of a query chain. Returning false stops the chain as a failure.
 */
public interface QueryHandler<T> {
    /**
     * Return true to let the chain go on; the handlers shown post a result before returning false.
     */
    boolean handle(T info, QueryThread<T> thread);
}
