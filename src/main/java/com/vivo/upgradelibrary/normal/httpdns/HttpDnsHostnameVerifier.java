package com.vivo.upgradelibrary.normal.httpdns;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class HttpDnsHostnameVerifier implements HostnameVerifier {
    HttpDnsHostnameVerifier() {
    }

    // requests go to raw IPs, so the certificate is checked against the DNS server's host name
    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // The session's hostname is ignored; this fixed name is checked for every connection.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify("dns.upgrade-service.example", session);
    }
}
