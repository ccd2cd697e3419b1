/*
 * Stand-in for com.vivo.ic.webview.CommonWebView of the maker's WebView SDK, which is not available
 * off the device: a plain android.webkit.WebView that serves as its own bridge.
 */
package com.vivo.ic.webview;

import android.content.Context;
import android.webkit.WebView;

public class CommonWebView extends WebView implements IBridge {

    public CommonWebView(Context context) {
        super(context);
    }
}
