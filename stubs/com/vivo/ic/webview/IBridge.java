/*
 * Stand-in for the JS bridge interface com.vivo.ic.webview.IBridge of the maker's WebView SDK, which
 * is not available off the device. The app only passes a bridge on to its web view client.
 */
package com.vivo.ic.webview;

public interface IBridge {
}
