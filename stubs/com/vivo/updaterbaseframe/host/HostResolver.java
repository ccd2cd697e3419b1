// Stand-in for the framework's host-switch service com.vivo.updaterbaseframe HostResolver, whose remote
// host mapping is not available off the device: every key resolves to the host the caller supplies.
package com.vivo.updaterbaseframe.host;

import android.content.Context;

public class HostResolver {
    private static final HostResolver INSTANCE = new HostResolver();

    public static HostResolver getInstance() {
        return INSTANCE;
    }

    /**
     * The real service would load its host mapping here; off the device there is none to load.
     */
    public void init(Context context, boolean enabled) {
    }

    public String getHost(String key, String defaultHost) {
        return defaultHost;
    }

    public String resolve(String key, String host) {
        return getHost(key, host);
    }
}
