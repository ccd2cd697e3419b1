/*
 * Stand-in for com.vivo.ic.webview.rebound.springkit.utils.VivoUtils of the maker's WebView SDK,
 * which is not available off the device: reads the display refresh rate from the framework.
 */
package com.vivo.ic.webview.rebound.springkit.utils;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public final class VivoUtils {
    private static final int DEFAULT_REFRESH_RATE = 60;

    private VivoUtils() {
    }

    /**
     * The refresh rate of the default display in Hz, rounded; 60 when it cannot be read.
     */
    public static int getRefreshRate(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager != null ? windowManager.getDefaultDisplay() : null;
        if (display == null) {
            return DEFAULT_REFRESH_RATE;
        }
        int rate = Math.round(display.getRefreshRate());
        return rate > 0 ? rate : DEFAULT_REFRESH_RATE;
    }
}
