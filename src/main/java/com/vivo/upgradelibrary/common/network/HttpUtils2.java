package com.vivo.upgradelibrary.common.network;

import android.text.TextUtils;

import com.vivo.upgradelibrary.common.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP helpers of the SDK. The open methods connect before returning, so an unknown host shows up
 * as UnknownHostException at the call and the caller can fall back to HttpDNS.
 */
public final class HttpUtils2 {
    private static final String TAG = "HttpUtils2";

    private HttpUtils2() {
    }

    /**
     * GET of a full URL (query included), following redirects. A non-empty device id goes along as
     * the "deviceId" header.
     */
    public static HttpURLConnection openConnection(String deviceId, String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(true);
        if (!TextUtils.isEmpty(deviceId)) {
            conn.setRequestProperty("deviceId", deviceId);
        }
        conn.connect();
        return conn;
    }

    /**
     * POST of body (form-encoded) to url, or GET when body is empty; redirects are left to the
     * caller. headers, when a Map, adds request headers.
     */
    public static HttpURLConnection openConnection(URL url, String body, int connectTimeout, int readTimeout,
                                                   Object headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setInstanceFollowRedirects(false);
        // Any other headers object, null included, adds nothing; a null value is sent as the text
        // "null".
        if (headers instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) headers).entrySet()) {
                conn.setRequestProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        // Headers must be set before this call, because writeBody connects and request properties
        // cannot change after connecting.
        writeBody(conn, body);
        return conn;
    }

    /**
     * Sends body as a form POST, or connects for a GET when body is empty.
     */
    static void writeBody(HttpURLConnection conn, String body) throws IOException {
        // An empty or null body means GET; connecting here makes an unreachable host fail at this
        // call, just as a POST does.
        if (TextUtils.isEmpty(body)) {
            conn.setRequestMethod("GET");
            conn.connect();
            return;
        }
        // Encoded once, so the fixed length counts bytes, not characters: "é" is one character but
        // two UTF-8 bytes.
        byte[] data = body.getBytes("UTF-8");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The connection sends this as Content-Length and does not buffer the body; writing a
        // different number of bytes fails.
        conn.setFixedLengthStreamingMode(data.length);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(data);
            out.flush();
        } finally {
            // Closing ends the request body; the reply is read later from the same connection.
            out.close();
        }
    }

    /**
     * Body of the reply as UTF-8 text.
     */
    public static String readResponse(HttpURLConnection conn) throws IOException {
        // For a status of 400 or more getInputStream throws, so an error body is never read here.
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // Bytes are collected first and decoded once, so a multi-byte character split across
            // two reads stays whole.
            return out.toString("UTF-8");
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // A close failure is only logged; the text already read is still returned.
                LogUtil.error(TAG, "close error", e);
            }
        }
    }

    /**
     * Server errors (5xx), a request timeout (408) and throttling (429) may pass on a new try;
     * other codes will not.
     */
    public static boolean shouldRetry(int responseCode) {
        // e.g. 503 and 429 give true, 404 gives false; every code from 500 up counts.
        return responseCode >= 500 || responseCode == 408 || responseCode == 429;
    }
}
