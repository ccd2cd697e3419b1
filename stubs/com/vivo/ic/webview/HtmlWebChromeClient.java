/*
 * Stand-in for com.vivo.ic.webview.HtmlWebChromeClient of the maker's WebView SDK, which is not
 * available off the device: a plain android.webkit.WebChromeClient.
 */
package com.vivo.ic.webview;

import android.content.Context;
import android.webkit.WebChromeClient;

public class HtmlWebChromeClient extends WebChromeClient {

    protected final Context mContext;

    public HtmlWebChromeClient(Context context) {
        mContext = context;
    }
}
