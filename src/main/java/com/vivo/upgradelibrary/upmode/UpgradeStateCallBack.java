package com.vivo.upgradelibrary.upmode;

/**
 * Receives upgrade states on the main thread.
 */
public interface UpgradeStateCallBack {
    /**
     * Runs on the main thread, so it should not block.
     */
    void onUpgradeCallBack(UpGradeState state);
}
