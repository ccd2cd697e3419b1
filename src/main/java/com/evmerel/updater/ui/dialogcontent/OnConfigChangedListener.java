/*
 * Callback that NormalContentViewRom13 invokes when it attaches to a window or its configuration
 * changes.
 */
package com.evmerel.updater.ui.dialogcontent;

import android.content.res.Configuration;

public interface OnConfigChangedListener {
    /**
     * 处理配置改变
     */
    void onConfigurationChanged(Configuration newConfig);

    /**
     * 处理attach
     */
    void onAttachedToWindow();
}
