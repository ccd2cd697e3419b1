/*
 * Turns system connectivity changes into onWifiConnected and onMobileConnected calls on one
 * listener, which DownloadTask supplies when it waits to retry. Below Lollipop it registers a
 * BroadcastReceiver for CONNECTIVITY_ACTION; from Lollipop on it registers a NetworkCallback with
 * ConnectivityManager. The fields holding the receiver or the callback double as the registered
 * marker: register returns while either is set, and unregister clears it after a successful
 * removal. DownloadTask passes the bridge context to both calls.
 */
package com.vivo.upgradelibrary.common.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.utils.VaidUtils;

public final class NetworkChangeMonitor {
    /**
     * Set only while registered below Lollipop; while it is non-null, register does nothing.
     */
    private LegacyReceiver receiver;
    /**
     * Set only while registered from Lollipop on.
     */
    private ModernNetworkCallback networkCallback;
    private NetworkStateListener listener;
    /**
     * Fetched on the first onAvailable and reused afterwards, apart from the manager that register
     * looks up.
     */
    private ConnectivityManager connectivityManager;

    NetworkChangeMonitor(NetworkStateListener listener) {
        this.listener = listener;
    }

    /**
     * Returns without effect on a null context, a missing listener or an existing registration;
     * errors while registering the callback are logged, not thrown.
     */
    final void register(Context context) {
        if (context == null) return;
        if (receiver != null || networkCallback != null) return;
        if (listener == null) return;
        if (VaidUtils.isBelowLollipop()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            if (receiver == null) {
                receiver = new LegacyReceiver();
            }
            // The sticky connectivity broadcast reaches the receiver as soon as it is registered,
            // so the listener can fire right away.
            context.registerReceiver(receiver, filter);
            LogUtil.log("NetWorkChangeUtils","register mNet21Below");
        } else {
            // A builder with no added requirements keeps its default capabilities; the callback
            // then fires for each matching network that comes up, including those already up at
            // registration.
            NetworkRequest request = new NetworkRequest.Builder().build();
            try {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (manager != null) {
                    if (networkCallback == null) {
                        networkCallback = new ModernNetworkCallback();
                    }
                    manager.registerNetworkCallback(request, networkCallback);
                    LogUtil.log("NetWorkChangeUtils","register mNet21Up");
                }
            } catch (Exception e) {
                LogUtil.log("NetWorkChangeUtils","Exception:" + e, e);
            }
        }
    }

    /**
     * Fields are nulled only after the system call succeeds, which lets register run again; if
     * ConnectivityManager cannot be obtained, the callback stays recorded.
     */
    final void unregister(Context context) {
        if (context == null) return;
        if (VaidUtils.isBelowLollipop()) {
            if (receiver != null && context != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
        } else {
            if (networkCallback != null && context != null) {
                try {
                    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (manager != null) {
                        manager.unregisterNetworkCallback(networkCallback);
                        networkCallback = null;
                    }
                } catch (Exception e) {
                    LogUtil.log("NetWorkChangeUtils","Exception:" + e, e);
                }
            }
        }
        // This log line is written even when nothing was registered.
        LogUtil.log("NetWorkChangeUtils","unregister NetWorkChangeUtils");
    }

    /**
     * Callback used from Lollipop on; only onAvailable reaches the listener, while onLost only
     * logs.
     */
    private final class ModernNetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public final void onLost(Network network) {
            super.onLost(network);
            LogUtil.log("NetWorkChangeUtils","NetWorkChange21Up: onLost");
        }

        @Override
        public final void onAvailable(Network network) {
            super.onAvailable(network);
            LogUtil.log("NetWorkChangeUtils","NetWorkChange21Up: onAvailable");
            Context context = ModuleBridgeManager.getInstance().getContext();
            if (context == null) return;
            // Uses the bridge context rather than the one passed to register.
            if (connectivityManager == null) {
                try {
                    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                } catch (Exception e) {
                    LogUtil.log("NetWorkChangeUtils","Exception:" + e, e);
                }
            }
            if (connectivityManager == null) {
                LogUtil.log("NetWorkChangeUtils","get ConnectivityManager failed!!!");
                return;
            }
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities == null) {
                LogUtil.log("NetWorkChangeUtils","get networkCapabilities failed!!!");
                return;
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                LogUtil.log("NetWorkChangeUtils","NetWorkChange21Up: mobile");
                if (listener != null) {
                    listener.onMobileConnected();
                }
            } else {
                LogUtil.log("NetWorkChangeUtils","NetWorkChange21Up: change");
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                LogUtil.log("NetWorkChangeUtils","NetWorkChange21Up: wifi");
                if (listener != null) {
                    listener.onWifiConnected();
                }
            }
        }
    }

    /**
     * Receiver used below Lollipop. Each broadcast is read as the current state of both network
     * types, not as the change, so a device on mobile data gets onMobileConnected on every
     * connectivity broadcast, including Wi-Fi changes. With both networks connected, both listener
     * calls run, mobile first.
     */
    private final class LegacyReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            LogUtil.log("NetWorkChangeUtils","net workchange");
            // The constant is on the calling side of equals, so a null action simply returns.
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }
            // Any exception here, including one from a null manager, is logged and swallowed.
            try {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getNetworkInfo returns null when the device has no network of that type; that
                // type is then treated as not connected.
                NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo.State mobileNetwork = mobileInfo != null ? mobileInfo.getState() : null;
                NetworkInfo.State wifiManager = wifiInfo != null ? wifiInfo.getState() : null;
                if (NetworkInfo.State.CONNECTED == mobileNetwork) {
                    LogUtil.log("NetWorkChangeUtils","NetWorkChange21Below: mobile");
                    if (listener != null) {
                        listener.onMobileConnected();
                    }
                } else {
                    LogUtil.log("NetWorkChangeUtils","NetWorkChange21Below: change");
                }
                if (NetworkInfo.State.CONNECTED == wifiManager) {
                    LogUtil.log("NetWorkChangeUtils","NetWorkChange21Below: wifi");
                    if (listener != null) {
                        listener.onWifiConnected();
                    }
                }
            } catch (Exception e) {
                LogUtil.log("NetWorkChangeUtils","Exception:" + e, e);
            }
        }
    }

    /**
     * Implemented by DownloadTask; the calls come from the receiver or the network callback.
     */
    interface NetworkStateListener {
        void onWifiConnected();

        void onMobileConnected();
    }
}
