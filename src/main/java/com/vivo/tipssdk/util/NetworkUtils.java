/*
 * Reports whether ConnectivityManager has an active network that is connected; a null context, a
 * missing service, no active network or any exception all give false.
 */
package com.vivo.tipssdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            // Null when no network is active; a network that is still connecting is reported as
            // unavailable.
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            LogUtil.errorWithThrowable("NetworkUtils", e);
        }
        return false;
    }
}
