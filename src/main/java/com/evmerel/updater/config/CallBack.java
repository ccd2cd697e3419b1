/*
 * Interface pairing a boolean-returning execute with executeFinally, which takes a boolean result.
 */
package com.evmerel.updater.config;

public interface CallBack {
    boolean execute();
    void executeFinally(boolean result);
}
