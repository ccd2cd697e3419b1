/*
 * Stand-in for the logger com.vivo.ic.webview.LogUtils of the maker's WebView SDK, which is not
 * available off the device; it writes to android.util.Log.
 */
package com.vivo.ic.webview;

import android.util.Log;

public final class LogUtils {

    private LogUtils() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
