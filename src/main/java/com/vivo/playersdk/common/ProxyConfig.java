/*
 * Holds a network proxy and request-signing prefixes built from a string map. applyConfig either
 * fills the proxy and both prefixes from the map or resets them, and createProxy turns the type,
 * host and port into a java.net.Proxy. buildSign returns a signature only while that proxy is not
 * direct.
 */
package com.vivo.playersdk.common;

import android.text.TextUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

public class ProxyConfig {
    private Proxy proxy = Proxy.NO_PROXY;
    private String headerPrefix;
    private String hashPrefix;

    public void applyConfig(Map<String, String> config) {
        if (config == null || config.isEmpty()) {
            reset();
            return;
        }
        String type = config.get("type");
        String domain = config.get("domain");
        String port = config.get("port");
        String orderId = config.get("orderId");
        String orderKey = config.get("orderKey");
        String packageName = config.get("packageName");
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(domain) || TextUtils.isEmpty(port)) {
            reset();
            return;
        }
        hashPrefix = orderId + "|" + orderKey + "|";
        headerPrefix = "1|" + orderId + "|" + packageName + "|";
        proxy = createProxy(type, domain, port);
    }

    public Proxy getProxy() {
        return proxy;
    }

    private void reset() {
        hashPrefix = null;
        headerPrefix = null;
        proxy = Proxy.NO_PROXY;
    }

    /**
     * Returns headerPrefix followed by the MD5 of hashPrefix plus the URL host; with orderId "A",
     * orderKey "K", packageName "P" and host "h", the result is "1|A|P|" + md5("A|K|h"). It
     * returns null with no proxy or no URL.
     */
    public String buildSign(URL url) {
        if (proxy.type() == Proxy.Type.DIRECT || url == null) {
            return null;
        }
        String host = url.getHost();
        String hash = hashPrefix + host;
        return headerPrefix + DigestUtil.md5(hash);
    }

    /**
     * Type matching ignores case; any type other than http or socks, or a port that does not parse
     * as an int, yields Proxy.NO_PROXY, which also makes buildSign return null.
     */
    public Proxy createProxy(String type, String domain, String port) {
        Proxy.Type ptype = Proxy.Type.DIRECT;
        if ("http".equalsIgnoreCase(type)) {
            ptype = Proxy.Type.HTTP;
        } else if ("socks".equalsIgnoreCase(type)) {
            ptype = Proxy.Type.SOCKS;
        }
        if (ptype != Proxy.Type.DIRECT) {
            try {
                int portNum = Integer.valueOf(port);
                return new Proxy(ptype, new InetSocketAddress(domain, portNum));
            } catch (Exception e) {
            }
        }
        return Proxy.NO_PROXY;
    }
}
