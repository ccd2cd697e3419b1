/*
 * Builds a URL-encoded form body from the parameter map, POSTs it with HttpURLConnection and turns
 * every outcome into a Result. An HTTP code other than 200, an empty body or a "stat" other than
 * "200" each becomes a failure whose IOException names the cause. A missing "data" object gives a
 * success holding null; otherwise Gson maps "data" onto the requested class. readStream turns the
 * response into a UTF-8 string, any exception is logged and returned as a failure, and the
 * connection is disconnected on every path.
 */
package com.vivo.tipssdk.net;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.vivo.tipssdk.data.bean.Result;
import com.vivo.tipssdk.util.LogUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts form parameters to a Tips server address and turns the "data" object of a JSON answer
 * with stat "200" into the requested bean. Runs on the calling thread.
 */
public final class JsonRequester {
    private static final String TAG = "JsonRequester";
    /**
     * Serves as both the connect and the read timeout, so a stalled server blocks the calling
     * thread for a bounded time.
     */
    private static final int TIMEOUT_MS = 5000;

    private JsonRequester() {
    }

    /**
     * A null params map throws inside the try, so it comes back as a failure rather than an
     * exception.
     */
    public static <T> Result<T> request(Map<String, String> params, String tag, String url, Class<T> clazz) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Entries are joined in the map's iteration order; for example {a="x y", b=null}
            // becomes "a=x+y&b=".
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append("&");
                }
                body.append(URLEncoder.encode(entry.getKey(), "utf-8"));
                body.append("=");
                // A null value is sent as an empty string, so its key still reaches the server.
                body.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "utf-8"));
            }
            // After URL encoding the body is pure ASCII, so this byte array's length is the right
            // Content-Length.
            byte[] data = body.toString().getBytes("utf-8");
            LogUtil.info(TAG, tag + " request: " + url);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            // Closing in finally releases the stream even when the write fails; the request is
            // only complete once it is closed, before the response code is read.
            OutputStream outputStream = conn.getOutputStream();
            try {
                outputStream.write(data);
            } finally {
                outputStream.close();
            }
            int code = conn.getResponseCode();
            LogUtil.info(TAG, tag + " code = " + code);
            // Any status other than 200, including other 2xx codes such as 204, is treated as
            // failure.
            if (code != HttpURLConnection.HTTP_OK) {
                return Result.failure(new IOException("http code " + code));
            }
            String response = readStream(conn.getInputStream());
            LogUtil.debug(TAG, tag + " response = " + response);
            if (TextUtils.isEmpty(response)) {
                return Result.failure(new IOException("empty response"));
            }
            // Malformed JSON throws here and lands in the catch below as a failure.
            JSONObject jsonObject = new JSONObject(response);
            // optString gives "" when "stat" is absent and turns a numeric 200 into "200", so both
            // the string and the number forms pass.
            String stat = jsonObject.optString("stat");
            if (!TextUtils.equals("200", stat)) {
                return Result.failure(new IOException("stat " + stat));
            }
            JSONObject dataObject = jsonObject.optJSONObject("data");
            // An absent "data", or one that is not an object, still counts as success, so callers
            // must expect a null value.
            if (dataObject == null) {
                return Result.success(null);
            }
            // A shape that does not fit clazz makes Gson throw, which the catch turns into a
            // failure.
            return Result.success(new Gson().fromJson(dataObject.toString(), clazz));
        } catch (Exception e) {
            LogUtil.errorWithDetails(TAG, tag + " request failed", e);
            return Result.failure(e);
        } finally {
            // Runs after every return above as well, so no path leaves the connection open.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads to end of stream; a null stream yields "", which the caller treats as an empty
     * response.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            // The bytes are decoded once at the end, so a multi-byte UTF-8 character split across
            // two 1024-byte reads still decodes correctly.
            return new String(outputStream.toByteArray(), "utf-8");
        } finally {
            // Both streams are closed even when a read throws.
            outputStream.close();
            inputStream.close();
        }
    }
}
