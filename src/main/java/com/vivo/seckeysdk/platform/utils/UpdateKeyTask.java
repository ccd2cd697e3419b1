/*
 * Fetches key data from a key server as a Callable and hands back an UpdateKeyResult instead of
 * throwing. call runs runUpdate, which checks the INTERNET permission and then either sends a
 * bodyless request to the configured url or posts requestData to a server picked from the device's
 * region system properties. sendRequest serves a recent response from a SharedPreferences cache or
 * performs the HTTPS exchange and stores successful replies. parseResponse then checks the JSON
 * status and data fields and decodes the data string into bytes. The host supplies the context for
 * permissions, preferences, the package name and system properties.
 */
package com.vivo.seckeysdk.platform.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.vivo.seckeysdk.utils.HashUtil;
import com.vivo.seckeysdk.utils.SecurityKeyException;
import com.vivo.seckeysdk.utils.SecurityKeyLogger;
import com.vivo.seckeysdk.utils.UrlParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateKeyTask implements Callable {

    /**
     * Cache freshness limit, compared against the cached entry's age in whole minutes in
     * getCachedResponse.
     */
    public int cacheTime = 1;
    /**
     * When true, sendRequest both serves fresh entries from the cache and writes successful
     * responses into it; when false the cache is bypassed entirely.
     */
    public boolean cacheResponse = true;
    /**
     * Only suppresses the cache lookup in sendRequest; responses fetched with it set can still be
     * written to the cache, and whether POST is used depends solely on whether a body is sent.
     */
    public boolean enforcePost;
    private final String url;
    private final String requestData;
    /**
     * Name of the SharedPreferences file holding cache entries, keyed by the Base64 text of the
     * url plus body.
     */
    private final String cacheName = "seckey_cache";
    /**
     * Supplies the Context used for permission checks, preferences, the package name and system
     * properties, and is passed to the logger.
     */
    private SecurityKeyContext host = null;

    /**
     * Returns the UpdateKeyResult from runUpdate typed as Object, because the class implements the
     * raw Callable.
     */
    @Override
    public final Object call() throws Exception {
        return runUpdate();
    }

    public UpdateKeyTask(SecurityKeyContext host, String requestData, String url, boolean enforcePost,
            boolean cacheResponse, int cacheTime) {
        this.host = host;
        this.requestData = requestData;
        this.url = url;
        this.enforcePost = enforcePost;
        this.cacheTime = cacheTime;
        this.cacheResponse = cacheResponse;
    }

    /**
     * A configured url gets a bodyless request whose response is parsed directly, while a null url
     * posts requestData to a regional server and checks for a null response first. Any
     * SecurityKeyException becomes a failed result carrying it, and every other exception is
     * replaced by a code 1000 exception, so callers read errors from the result rather than from a
     * throw.
     */
    private UpdateKeyResult runUpdate() throws Exception {
        SecurityKeyLogger
                .logDebug("SecurityKey",
                        Thread.currentThread().getName() + " start UpdateKeyTask!");
        try {
            byte[] keyData;
            if (this.url != null) {
                String targetUrl = this.url;
                boolean enforceSendPost = this.enforcePost;
                // The permission is checked on both branches before any request is built; lacking
                // it fails with code 158.
                if (hasInternetPermission()) {
                    String response = sendRequest(targetUrl, null, enforceSendPost);
                    keyData = parseResponse(response);
                    UpdateKeyResult result = new UpdateKeyResult(true, keyData, null);
                    return result;
                }

                SecurityKeyLogger
                        .logWarning("SecurityKey", this.host, "Update key Internet permission deny");
                throw new SecurityKeyException("update key network connection deny", 158);
            }

            boolean enforceSendPost = this.enforcePost;
            if (!hasInternetPermission()) {
                SecurityKeyLogger
                        .logWarning("SecurityKey", this.host, "Update key Internet permission deny");
                throw new SecurityKeyException("update key network connection deny", 158);
            }

            byte[] body;
            // A null requestData leaves the body null, which fails with code 160 rather than
            // sending an empty POST.
            if (requestData != null) {
                body = requestData.getBytes();
            } else {
                body = null;
            }
            if (body == null) {
                SecurityKeyLogger
                        .logWarning("SecurityKey", this.host, "Update key build request data fail");
                throw new SecurityKeyException("update key device init data error", 160);
            }
            // ro.product.customize.bbk is consulted only when the region property is "unknown" or
            // "N"; this mirrors getCountryCode but reads through the host's context.
            String countryCode = getSystemProperty("ro.product.country.region", "unknown");
            if ("unknown".equals(countryCode) || "N".equals(countryCode)) {
                countryCode = getSystemProperty("ro.product.customize.bbk", "unknown");
            }
            SecurityKeyLogger.logInfo("SecurityKey", this.host, "countryCode:" + countryCode);
            // Pick the regional key server; unknown and Chinese regions use the domestic one
            String serverUrl = !"unknown".equals(countryCode) && !"N".equals(countryCode) && !countryCode.startsWith("CN") ?
                    ("IN".equals(countryCode) ?
                            "https://in.keyserver.example/api/tkdist" : ("RU".equals(countryCode) ?
                            "https://ru.keyserver.example/api/tkdist"
                            : "https://asia.keyserver.example/api/tkdist"))
                    : "https://keyserver.example/api/tkdist";
            // The choice is made top-down: for example, "CN-GD" or a code still "unknown" goes to
            // the domestic server, "IN" and "RU" go to their own servers, and "ID" goes to the
            // asia server.
            String response = sendRequest(serverUrl, body, enforceSendPost);
            // readStream returns null on a read error, which surfaces here as code 165.
            if (response == null) {
                SecurityKeyLogger.logWarning("SecurityKey", this.host, "Update key server has no response");
                throw new SecurityKeyException("update key fail", 165);
            }

            keyData = parseResponse(response);
            UpdateKeyResult result = new UpdateKeyResult(true, keyData, null);
            return result;
        } catch (SecurityKeyException e) {
            SecurityKeyLogger
                    .logWarning("SecurityKey", this.host, "Get security keys fail:" + e.getMessage());
            return new UpdateKeyResult(false, null, e);
        } catch (Exception e) {
            SecurityKeyLogger
                    .logWarning("SecurityKey", this.host, "Get security keys fail:" + e.getMessage());
            // The caught exception's message is only logged; the returned exception carries the
            // fixed code 1000.
            return new UpdateKeyResult(false, null, new SecurityKeyException("update key fail", 1000));
        }
    }

    /**
     * Counts "N" and any CN-prefixed code as China. Unlike the server choice in runUpdate,
     * "unknown" gives false here, and so does a null context.
     */
    public static boolean isChinaRegion(Context context) {
        if (context == null) {
            return false;
        } else {
            String countryCode = getCountryCode(context);
            SecurityKeyLogger.logInfo("SecurityKey", "countryCode:" + countryCode);
            return countryCode != null && ("N".equals(countryCode) || countryCode.startsWith("CN"));
        }
    }

    /**
     * A status of 0 from checkCallingOrSelfPermission is PackageManager.PERMISSION_GRANTED; any
     * other value is logged and reported as false.
     */
    private boolean hasInternetPermission() {
        if (this.host.getContext().checkCallingOrSelfPermission("android.permission.INTERNET") == 0) {
            return true;
        } else {
            SecurityKeyLogger.logWarning("SecurityKey", this.host, "no permission of internet");
            return false;
        }
    }

    /**
     * Validates in a fixed order, each failure throwing with its own code: missing status (156),
     * status other than 200, missing data (163), then empty data (162). A non-200 status is thrown
     * with the status itself as the code, so a status of 404 gives code 404. Only after these
     * checks is the data string passed to HashUtil.decode. Text that is not a JSON object, or a
     * status that is not an int, maps to 156 as well.
     */
    private byte[] parseResponse(String response) throws SecurityKeyException {
        try {
            JSONObject json = new JSONObject(response);
            if (!json.has("status")) {
                SecurityKeyLogger
                        .logWarning("SecurityKey", this.host, "security server response no status info:" + response);
                throw new SecurityKeyException("update key fail", 156);
            }

            int status = json.getInt("status");
            if (status != 200) {
                SecurityKeyLogger
                        .logWarning("SecurityKey", this.host, "security server error: " + status);
                throw new SecurityKeyException("Server return Status:" + status, status);
            }

            if (!json.has("data")) {
                SecurityKeyLogger
                        .logWarning("SecurityKey", this.host, "security server return has no data item,response:" + response);
                throw new SecurityKeyException("update key fail", 163);
            }

            String data = json.getString("data");
            if (TextUtils.isEmpty(data)) {
                SecurityKeyLogger
                        .logWarning("SecurityKey", this.host, "security server return data is empty,response:" + response);
                throw new SecurityKeyException("update key fail", 162);
            }
            return HashUtil.decode(data);
        } catch (JSONException ex) {
            SecurityKeyLogger
                    .logWarning("SecurityKey", this.host, "security server response not json format:" + response);
            throw new SecurityKeyException("update key fail", 156);
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1 and decodes the whole buffer
     * once as UTF-8, so multibyte characters split across chunks stay intact. An IOException
     * yields null rather than a partial string. The input stream itself is left open for
     * sendRequest to close.
     */
    private String readStream(InputStream input) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), Charset.forName("UTF-8"));
        } catch (IOException e) {
            SecurityKeyLogger.logError("SecurityKey",
                    host,
                    "Read response steam error:" + e.getMessage(),
                    e);
            return null;
        } finally {
            try {
                output.close();
            } catch (IOException e) {
                SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns a cached response when caching is on and enforceSendPost is false; otherwise it
     * performs one HTTPS exchange with 3000 ms connect and read timeouts. A non-null body switches
     * the request to a form-encoded POST, and without one the connection's default method is used.
     * ProtocolException and MalformedURLException are caught before the broader IOException so
     * they keep codes 168 and 169. The finally block closes whichever streams were opened and
     * disconnects.
     */
    private String sendRequest(String requestUrl, byte[] body, boolean enforceSendPost) throws SecurityKeyException {
        OutputStream outputStream = null;
        InputStream inputStream = null;
        HttpsURLConnection connection = null;

        String response;
        try {
            // The cache key uses the url with the package name as ukparam; the request itself uses the given url
            String cacheUrl = requestUrl;
            if (requestUrl.contains("ukparam=")) {
                String baseUrl = UrlParams.stripUrlQuery(requestUrl);
                String packageName = this.host.getContext().getPackageName();
                cacheUrl = (new StringBuilder(baseUrl)).append("?ukparam=").append(packageName).toString();
            }

            String cacheSource;
            // Appending the body makes POSTs with different request data cache separately; for
            // example, url U with body a=1 keys on "U?a=1".
            if (body != null) {
                cacheSource = cacheUrl + "?" + new String(body);
            } else {
                cacheSource = cacheUrl;
            }

            // The same url and body always produce the same Base64 text, and so the same
            // preference entry.
            String cacheKey = Base64.encodeToString(cacheSource.getBytes(), 11);
            SecurityKeyLogger.logDebug("SecurityKey", this.host, "sendRequest cacheUpdateKeyResponse=" + this.cacheResponse + ",isEnforceSendPost=" + enforceSendPost + ",cacheResponseTime=" + this.cacheTime);
            if (this.cacheResponse && !enforceSendPost) {
                String cached = this.getCachedResponse(cacheKey);
                if (cached != null) {
                    return cached;
                }
            }

            URL endpoint = new URL(requestUrl);
            // The cast requires an https url. Any other scheme throws ClassCastException, which is
            // not caught here and reaches runUpdate's generic handler as code 1000.
            connection = (HttpsURLConnection) endpoint.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setDoInput(true);
            if (body == null) {
                outputStream = null;
            } else {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                outputStream = connection.getOutputStream();
                if (outputStream == null) {
                    SecurityKeyLogger.logWarning("SecurityKey", this.host, "conn outputStream is null");
                    throw new SecurityKeyException("update key connection outputstream is null", 166);
                }

                // The body is written and flushed before getResponseCode, which completes the
                // request and waits for the status line.
                outputStream.write(body);
                outputStream.flush();
            }

            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                SecurityKeyLogger.logWarning("SecurityKey", this.host, "HttpsURLConnection response code is:" + responseCode);
                throw new SecurityKeyException("update key server return error code:" + responseCode, 164);
            }

            inputStream = connection.getInputStream();
            if (inputStream == null) {
                SecurityKeyLogger.logWarning("SecurityKey", this.host, "conn inputStream is null");
                throw new SecurityKeyException("update key connection inputstream is null", 167);
            }

            response = this.readStream(inputStream);
            SecurityKeyLogger.logDebug("SecurityKey", this.host, "get response data from network...");
            // Only responses longer than 100 characters whose JSON status is 200 are cached, so
            // short or error replies are fetched again next time, and a non-JSON body just skips
            // caching. The entry pairs the Base64-encoded response with the write time in
            // milliseconds, which is the shape getCachedResponse reads back.
            if (this.cacheResponse && response != null && response.length() > 100) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("status") == 200) {
                        long now = System.currentTimeMillis();
                        JSONObject entry = new JSONObject();
                        entry.put("response", Base64.encodeToString(response.getBytes(), 11));
                        entry.put("updatetime", now);
                        String entryText = entry.toString();
                        SharedPreferences.Editor editor = this.host.getContext()
                                .getSharedPreferences(this.cacheName, 0).edit();
                        editor.putString(cacheKey, entryText);
                        // commit writes synchronously, so the entry is persisted before the
                        // response is returned.
                        editor.commit();
                    }
                } catch (JSONException e) {
                    SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
                }
            }
        } catch (ProtocolException e) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
            throw new SecurityKeyException("" + e.getMessage(), 168);
        } catch (MalformedURLException e) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
            throw new SecurityKeyException("" + e.getMessage(), 169);
        } catch (IOException e) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
            throw new SecurityKeyException("" + e.getMessage(), 170);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
                }
            }

            if (connection != null) {
                connection.disconnect();
            }

        }

        return response;
    }

    /**
     * Returns null when no entry exists, when the entry is too old or empty, or when its JSON
     * cannot be read, so sendRequest falls through to the network. With the default cacheTime of
     * 1, an entry written 59,999 ms ago gives 0 minutes and is served, while one 60,000 ms old
     * gives 1 and is refetched.
     */
    private String getCachedResponse(String cacheKey) {
        String entryText = this.host.getContext().getSharedPreferences(this.cacheName, 0).getString(cacheKey, "");
        if (!TextUtils.isEmpty(entryText)) {
            try {
                JSONObject entry = new JSONObject(entryText);
                String response = entry.getString("response");
                long updateTime = entry.getLong("updatetime");
                long elapsed = System.currentTimeMillis() - updateTime;
                // Total whole minutes of the elapsed time: for example, 3,900,000 ms elapsed is
                // compared as 65.
                if (elapsed / 60000L < this.cacheTime
                        && !TextUtils.isEmpty(response)) {
                    SecurityKeyLogger.logDebug("SecurityKey", this.host, "get response data from cache...");
                    // Reverses the Base64 encoding applied when sendRequest stored the entry.
                    String decoded = new String(Base64.decode(response, 11));
                    return decoded;
                }
            } catch (JSONException e) {
                SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
            }
        }

        return null;
    }

    /**
     * Reads through the host's context, so the same reflective lookup as getCountryCode applies.
     */
    private String getSystemProperty(String property, String defaultValue) {
        return readSystemProperty(this.host.getContext(), property, defaultValue);
    }

    /**
     * "unknown" is also what a failed read returns, so an unreadable region property triggers the
     * fallback too; the fallback can itself return "unknown".
     */
    public static String getCountryCode(Context context) {
        String countryCode = readSystemProperty(context, "ro.product.country.region", "unknown");
        if ("unknown".equals(countryCode) || "N".equals(countryCode)) {
            countryCode = readSystemProperty(context, "ro.product.customize.bbk", "unknown");
        }
        return countryCode;
    }

    /**
     * Calls the static android.os.SystemProperties.get(String, String) by reflection through the
     * context's class loader; the receiver argument to invoke is ignored because the method is
     * static. A null context or loader, a missing class or method, or any invocation failure all
     * return defaultValue, and the last three are logged first.
     */
    private static String readSystemProperty(Context context, String property, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        try {
            ClassLoader classLoader = context.getClassLoader();
            if (classLoader == null) {
                return defaultValue;
            }
            Class<?> systemProperties = classLoader.loadClass("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", new Class[]{String.class, String.class});
            return (String) getMethod.invoke(systemProperties, new Object[]{property, defaultValue});
        } catch (Exception e) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
            return defaultValue;
        }
    }
}
