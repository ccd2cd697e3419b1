package com.vivo.upgradelibrary.common.interfaces;

/**
 * Told on the main thread when an install starts.
 */
public interface OnInstallCallback {
    /**
     * Runs on the main thread, so keep the work short.
     */
    void onInstallStart();
}
