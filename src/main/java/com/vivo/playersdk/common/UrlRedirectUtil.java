/*
 * The redirect lookup runs off the main thread on the shared TaskExecutor, and the outcome is
 * posted back through a main-looper Handler to the listener. Each hop is a separate
 * HttpURLConnection with automatic redirects turned off. This way every request gets the proxy,
 * the timeouts, the user agent and the proxy signature taken from ProxyConfig and PlaySDKConfig.
 */
package com.vivo.playersdk.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Resolves HTTP redirects of a play URL before playback. The URL is requested through the
 * configured proxy, 30x answers are followed, and the final address is handed to the listener on
 * the main thread; "" means the redirect failed. Non-HTTP URLs are handed back unchanged.
 */
public class UrlRedirectUtil {

    private static final String TAG = "UrlRedirectUtil";
    /**
     * The loop runs for i from 0 to 5, so the original request plus up to five redirects are
     * tried; a sixth 30x answer ends the loop and gives "".
     */
    private static final int MAX_REDIRECTS = 5;

    public interface UrlRedirectListener {
        void onUrlRedirected(String redirectUrl);
    }

    private final UrlRedirectListener listener;
    private final ProxyConfig proxyConfig;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UrlRedirectUtil(UrlRedirectListener listener, ProxyConfig proxyConfig) {
        this.listener = listener;
        this.proxyConfig = proxyConfig;
    }

    public void redirect(final String url) {
        // TaskExecutor runs one task at a time, so this lookup waits behind any earlier SDK task.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final String result = resolve(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onUrlRedirected(result);
                        }
                    }
                });
            }
        });
    }

    private String resolve(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String lower = url.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return url;
        }
        int timeout = PlaySDKConfig.getInstance().getRedirectTimeOut();
        String current = url;
        try {
            for (int i = 0; i <= MAX_REDIRECTS; i++) {
                URL target = new URL(current);
                HttpURLConnection connection = (HttpURLConnection) (proxyConfig != null
                        ? target.openConnection(proxyConfig.getProxy()) : target.openConnection());
                try {
                    // Redirects are followed by hand so that each new target gets its own proxy
                    // signature below.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    String userAgent = PlaySDKConfig.getInstance().getUserAgent();
                    if (!TextUtils.isEmpty(userAgent)) {
                        connection.setRequestProperty("User-Agent", userAgent);
                    }
                    String sign = proxyConfig != null ? proxyConfig.buildSign(target) : null;
                    if (sign != null) {
                        connection.setRequestProperty("Proxy-Authorization", sign);
                    }
                    int code = connection.getResponseCode();
                    if (code >= 300 && code < 400) {
                        String location = connection.getHeaderField("Location");
                        if (TextUtils.isEmpty(location)) {
                            return "";
                        }
                        current = new URL(target, location).toString();
                        continue;
                    }
                    if (code >= 200 && code < 300) {
                        LogEx.i(TAG, "redirected url: " + current);
                        return current;
                    }
                    LogEx.w(TAG, "redirect failed, response code: " + code);
                    return "";
                } finally {
                    // This runs on every return and continue, so each hop's connection is dropped
                    // before the next one opens.
                    connection.disconnect();
                }
            }
        } catch (Exception e) {
            // Malformed URLs, timeouts and other I/O errors all end here and give "".
            LogEx.e(TAG, "redirect failed", e);
        }
        return "";
    }
}
