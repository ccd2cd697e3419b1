/*
 * Stand-in for the account SDK's com.evmerel.account.base.HttpConnect, which is not part of this
 * build (the account SDK talks to the maker's account app, which does not exist off the device).
 * A small form-POST client over HttpURLConnection: it sends the parameters to the URL on the
 * calling thread (callers run it in their own thread) and hands the reply text to the
 * HttpResponed.
 */
package com.evmerel.account.base;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpConnect {
    public static final int CONNECT_OK = 300;
    public static final int CONNECT_NETWORK_ERROR = 202;

    private final Context mContext;
    private HttpURLConnection mConnection;

    public HttpConnect(Context context, Object unused1, Object unused2) {
        mContext = context;
    }

    /**
     * Posts params form-encoded (UTF-8) with the given headers. The two int arguments name the
     * request and reply kinds of the account SDK; its callers only ask for a form POST answered
     * with text, which is what is done here.
     */
    public void connect(String url, HashMap<String, String> headers, HashMap<String, String> params,
            int requestType, int resultType, Object handlerInfo, HttpResponed responed) {
        int status;
        String result = null;
        try {
            StringBuilder body = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            }
            mConnection = (HttpURLConnection) new URL(url).openConnection();
            mConnection.setRequestMethod("POST");
            mConnection.setDoOutput(true);
            mConnection.setConnectTimeout(15000);
            mConnection.setReadTimeout(15000);
            mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    mConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            OutputStream out = mConnection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = mConnection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                result = readAll(mConnection.getInputStream());
                status = CONNECT_OK;
            } else {
                status = code;
            }
        } catch (IOException | RuntimeException e) {
            status = CONNECT_NETWORK_ERROR;
        }
        if (responed != null) {
            responed.respond(this, handlerInfo, status, result);
        }
    }

    public void disconnect() {
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
