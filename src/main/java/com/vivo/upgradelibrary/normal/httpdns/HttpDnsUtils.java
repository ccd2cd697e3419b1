/*
 * Resolves a host name to IP addresses by asking HTTPS DNS servers that are reached by raw IP.
 * getHttpDnsUrls turns the shared httpDnsIps JSON text into server URLs. resolveHost signs one
 * query with buildQuery, then tries each server in turn until one answers 200 with a non-empty
 * "ips" list. AppUpdateRequest may replace httpDnsIps from a server reply, so later calls use the
 * new servers.
 */
package com.vivo.upgradelibrary.normal.httpdns;

import android.text.TextUtils;
import android.util.Base64;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;
import com.vivo.upgradelibrary.common.utils.FileHashUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpDnsUtils {
    /**
     * JSON array text of server IPs, public and mutable. Setting it to null turns resolution off,
     * because getHttpDnsUrls then returns null instead of using the built-in fallbacks.
     */
    public static String httpDnsIps = new String(Base64.decode("WzE4Mi45Mi4yMTAuMTEzLDM5LjEwNS42Ljc4XQ==", 0));

    /**
     * Only entries that pass isIpAddress become URLs. Malformed JSON is logged and treated like an
     * empty list, so it falls back to the two built-in servers.
     */
    private static List<String> getHttpDnsUrls() {
        if (httpDnsIps == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        try {
            JSONArray ipArray = new JSONArray(httpDnsIps);
            for (int i = 0; i < ipArray.length(); i++) {
                String string = ipArray.getString(i);
                if (DeviceInfoUtils.isIpAddress(string)) {
                    list.add("https://" + string + "/index");
                }
            }
        } catch (Exception e) {
            LogUtil.error("HttpDnsUtils", e.getMessage());
        }
        if (list.isEmpty()) {
            list.add("https://" + new String(Base64.decode("MTgyLjkyLjIxMC4xMTM=", 0)) + "/index");
            list.add("https://" + new String(Base64.decode("MzkuMTA1LjYuNzg=", 0)) + "/index");
        }
        return list;
    }

    /**
     * Returns null for an empty host, when no servers are configured, or when every server fails.
     * Otherwise it returns the first non-empty list, as strings.
     */
    public static List<String> resolveHost(String host) {
        List<String> parseIps;
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        List<String> httpDnsUrls = getHttpDnsUrls();
        if (httpDnsUrls == null || httpDnsUrls.isEmpty()) {
            return null;
        }
        int size = httpDnsUrls.size();
        // start at a random server and try each one once
        int nextInt = new Random().nextInt(size);
        // The query is built once, so every attempt carries the same timestamp and sign.
        String buildQuery = buildQuery(host);
        for (int i = 0; i < size; i++) {
            try {
                URI uri = new URI(httpDnsUrls.get(nextInt));
                // The multi-argument URI constructor quotes illegal characters in the query,
                // because buildQuery does not encode the host.
                URI uri2 = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), buildQuery, uri.getFragment());
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) new URL(uri2.toString()).openConnection();
                httpsURLConnection.setRequestMethod("GET");
                httpsURLConnection.setConnectTimeout(45000);
                httpsURLConnection.setReadTimeout(45000);
                httpsURLConnection.setInstanceFollowRedirects(false);
                httpsURLConnection.setHostnameVerifier(new HttpDnsHostnameVerifier());
                // A non-200 response, a missing "ips" key or an empty list falls through to the
                // next server, just as an exception does.
                if (httpsURLConnection.getResponseCode() == 200) {
                    parseIps = parseIps(readStream(httpsURLConnection.getInputStream()));
                    if (parseIps != null && !parseIps.isEmpty()) {
                        return parseIps;
                    }
                }
            } catch (Exception e) {
                LogUtil.error("HttpDnsUtils", e.getMessage());
            }
            nextInt = (nextInt + 1) % size;
        }
        parseIps = null;
        return parseIps;
    }

    /**
     * Expects an object with an "ips" array and turns each element into a string with
     * String.valueOf. A missing key or bad JSON gives null.
     */
    private static List<String> parseIps(String json) {
        List<String> list = null;
        try {
            JSONArray ips = new JSONObject(json).optJSONArray("ips");
            if (ips != null) {
                list = new ArrayList<>();
                for (int i = 0; i < ips.length(); i++) {
                    list.add(String.valueOf(ips.get(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Example: host "a.b" at timestamp 1000 (seconds) gives sign = MD5 of "a.b-SIGN_SALT-1000" and
     * query "query=4&from=<appKey>&host=a.b&timestamp=1000&sign=<md5>".
     */
    private static String buildQuery(String host) {
        StringBuilder sb = new StringBuilder();
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
        String computeHash = null;
        try {
            computeHash = FileHashUtils.digestWithAlgorithm("MD5", (host + "-SIGN_SALT-" + timestamp).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }
        sb.append("query=");
        sb.append(4);
        sb.append("&from=");
        sb.append(ModuleBridgeManager.getInstance().getAppKey());
        sb.append("&host=");
        sb.append(host);
        sb.append("&timestamp=");
        sb.append(timestamp);
        sb.append("&sign=");
        sb.append(computeHash);
        return sb.toString();
    }

    /**
     * Reads until read returns zero or less and decodes with the platform default charset.
     * SneakyThrows lets an IOException escape unchecked, and resolveHost's catch handles it.
     */
    @SneakyThrows
    private static String readStream(InputStream inputStream) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] bArr = new byte[1024];
        int i;
        do {
            i = inputStream.read(bArr);
            if (i > 0) {
                byteArrayOutputStream.write(bArr, 0, i);
            }
        } while (i > 0);
        return byteArrayOutputStream.toString();
    }
}
