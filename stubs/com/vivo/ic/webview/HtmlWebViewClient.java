/*
 * Stand-in for com.vivo.ic.webview.HtmlWebViewClient of the maker's WebView SDK, which is not
 * available off the device: a plain android.webkit.WebViewClient for a CommonWebView that can scale
 * the page text with the system font size. The account getters are the SDK's hooks for signed-in
 * pages; subclasses supply them.
 */
package com.vivo.ic.webview;

import android.content.Context;
import android.webkit.WebViewClient;

import java.util.HashMap;

public abstract class HtmlWebViewClient extends WebViewClient {

    protected final Context mContext;
    protected final IBridge mBridge;
    protected final CommonWebView mWebView;

    public HtmlWebViewClient(Context context, IBridge bridge, CommonWebView webView) {
        mContext = context;
        mBridge = bridge;
        mWebView = webView;
    }

    /**
     * Scales the page text by the font scale ratio, capped at maxRatio, when enabled; otherwise the
     * text is shown at 100%.
     */
    public void setFontMultiple(boolean enable, float fontScaleRatio, float maxRatio) {
        if (mWebView == null) {
            return;
        }
        float ratio = enable ? Math.min(fontScaleRatio, maxRatio) : 1.0f;
        if (ratio <= 0) {
            ratio = 1.0f;
        }
        mWebView.getSettings().setTextZoom(Math.round(ratio * 100));
    }

    public abstract String getOpenId();

    public abstract String getImei();

    public abstract String getValueForCookies(HashMap<String, String> params);

    public abstract String getUserName();

    public abstract String getToken();

    public abstract String getUfsid();

    public abstract boolean isLogin();
}
