package com.vivo.upgradelibrary.common.network;

import com.vivo.upgradelibrary.common.log.LogUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Connects to a URL through IP addresses got from HttpDNS when its host name does not resolve: the
 * host is replaced by each IP in turn, the Host header and the certificate check keep the real
 * host name.
 */
public final class HttpDnsConnector {
    private static final String TAG = "HttpDnsConnector";

    private HttpDnsConnector() {
    }

    /**
     * Returns the first connection that connects (body POSTed as in HttpUtils2, GET when empty),
     * or null when every IP fails.
     */
    public static HttpURLConnection connect(List<String> ips, String url, String body) {
        // Null ips or url gives null, the same as when every IP fails; an empty list also ends
        // with null.
        if (ips == null || url == null) {
            return null;
        }
        final URL origin;
        try {
            origin = new URL(url);
        } catch (IOException e) {
            LogUtil.error(TAG, "bad url " + url, e);
            return null;
        }
        final String host = origin.getHost();
        for (String ip : ips) {
            HttpURLConnection conn = null;
            try {
                URL ipUrl = new URL(origin.getProtocol(), ip, origin.getPort(), origin.getFile());
                conn = (HttpURLConnection) ipUrl.openConnection();
                conn.setConnectTimeout(45000);
                conn.setReadTimeout(45000);
                // A redirect would leave the IP and its Host header, so it is not followed.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("Host", host);
                if (conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            // The hostname passed in is the IP, so the certificate is checked
                            // against the real host; checking the IP would fail every HTTPS
                            // connect.
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
                        }
                    });
                }
                // writeBody connects or sends the POST, so a dead IP throws here and the loop
                // moves on to the next one.
                HttpUtils2.writeBody(conn, body);
                LogUtil.debug(TAG, "connected " + host + " by " + ip);
                return conn;
            } catch (Exception e) {
                LogUtil.error(TAG, "connect by " + ip + " failed " + e);
                // The failed connection is released before the next IP is tried.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return null;
    }
}
