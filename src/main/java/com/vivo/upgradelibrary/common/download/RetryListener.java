/*
 * Hooks for a failed attempt with its state and for a retry.
 */
package com.vivo.upgradelibrary.common.download;

public interface RetryListener {
    void onFailure(DownloadState downloadState);

    void onRetry();
}
