package com.vivo.upgradelibrary.common.utils;

import android.os.Build;

/**
 * Platform checks for the identifiers and callbacks the SDK may use.
 */
public final class VaidUtils {
    private VaidUtils() {
    }

    public static boolean isBelowLollipop() {
        // API 21 is Lollipop, so this is true on API 20 and below.
        return Build.VERSION.SDK_INT < 21;
    }

    /**
     * The VAID replaces the IMEI from Android 10 (API 29) on.
     */
    public static boolean isVaidSupported() {
        return Build.VERSION.SDK_INT >= 29;
    }
}
