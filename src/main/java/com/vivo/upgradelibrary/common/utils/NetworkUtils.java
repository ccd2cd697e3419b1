/*
 * Answers connectivity questions from the active network reported by ConnectivityManager: whether
 * any network, Wi-Fi or mobile data is connected, and a short name for it. Every check except
 * isWifiConnected goes through getActiveNetworkInfo2, which turns any lookup failure into null. A
 * null context or a missing service therefore reads as no connection.
 */
package com.vivo.upgradelibrary.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.vivo.upgradelibrary.common.log.LogUtil;

/**
 * <p>Description: 网络相关工具类</p>
 */
public final class NetworkUtils {
    private static final String GET_CONNECTION_INFO = "getConnectionInfo ";

    /***
     * 获取当前使用的网络名称
     */
    public static String getNetworkTypeName(Context context) {
        if (context == null) {
            return null;
        }
        NetworkInfo networkInfo = getActiveNetworkInfo2(context);
        if (null != networkInfo && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    // Wi-Fi returns the type name alone, while mobile joins the extra info and
                    // subtype name with an underscore; any other connected type gives null.
                    return networkInfo.getTypeName();
                case ConnectivityManager.TYPE_MOBILE:
                    return networkInfo.getExtraInfo() + "_" + networkInfo.getSubtypeName();
            }
        }
        return null;
    }

    private static NetworkInfo getActiveNetworkInfo2(Context context) {
        if (context == null) {
            return null;
        }

        NetworkInfo networkInfo = null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null connectivity service throws here and is caught, giving null.
            networkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            LogUtil.debug("NetWorkHelperUtils", GET_CONNECTION_INFO, e);
        }
        return networkInfo;
    }

    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            return false;
        }

        try {
            ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr == null) {
                return false;
            }

            // Below API 23 getActiveNetwork is not available, so the older NetworkInfo type check
            // is used; from 23 on, the active network's transport decides.
            if (Build.VERSION.SDK_INT < 23) {
                NetworkInfo info = connMgr.getActiveNetworkInfo();

                return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
            } else {
                Network network = connMgr.getActiveNetwork();
                NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
                if (capabilities != null) {
                    // A null capabilities object, such as when there is no active network, skips
                    // this and ends in false.
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }
        } catch (Exception e) {
            LogUtil.error("NetWorkHelperUtils", "Exception:" + e, e);
        }
        return false;
    }

    /***
     * 当前是否使用移动网络
     */
    public static boolean isMobileNetwork(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo2(context);
        // Only a network in the CONNECTED state counts, so a mobile network that is still
        // connecting or is suspended gives false.
        return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED
                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /***
     * 是否有网络
     */

    public static boolean isNetworkConnected(Context context) {
        boolean isConnected = false;

        // -1 marks no connected network. Real types start at 0 (TYPE_MOBILE), so any connected
        // type, mobile included, counts as connected.
        int type = -1;
        if (context == null) {
            return false;
        }

        NetworkInfo networkInfo = getActiveNetworkInfo2(context);
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            type = networkInfo.getType();
        }

        if (type != -1) {
            isConnected = true;
        } else {
            isConnected = false;
        }
        return isConnected;
    }
}
