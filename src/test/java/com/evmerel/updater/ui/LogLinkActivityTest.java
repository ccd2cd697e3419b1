/*
 * Opens the log link screen with no active network, then plays the WebView client callbacks by
 * hand, since Robolectric's WebView loads nothing itself. A failed main-frame load must hide the
 * WebView and show the no-connection view. While offline, the refresh button must leave that view
 * up; once a connected Wi-Fi network is reported, it must bring the page back. MainFrame supplies
 * the request object the error callback takes.
 */
package com.evmerel.updater.ui;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evmerel.updater.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A link in the update log opens here; an offline load turns into the network-error view. */
@RunWith(RobolectricTestRunner.class)
public class LogLinkActivityTest {
    /**
     * The URL only has to round-trip: the activity must hand it to the WebView unchanged, and the
     * same value is fed to the callbacks.
     */
    private static final String URL = "http://127.0.0.1:9/feature.html";

    @Test
    public void loadsUrlAndShowsNetworkErrorOffline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network is how Robolectric reports being offline; the first refresh below
        // relies on it.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogLinkActivity.class).putExtra("url", URL);
        LogLinkActivity activity = Robolectric.buildActivity(LogLinkActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.log_link_webView);
        View error = activity.findViewById(R.id.net_unAvailable);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());

        // what the WebView reports when the page cannot be reached
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Started, error, then finished, in the order a failed load is reported; the visibility
        // asserts follow onPageFinished so they see the final state.
        client.onPageStarted(web, URL, null);
        // The error comes with the main-frame request defined below and a host-lookup code, as
        // when the device has no connection.
        client.onReceivedError(web, new MainFrame(), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_INTERNET_DISCONNECTED";
            }
        });
        client.onPageFinished(web, URL);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(activity.getString(R.string.net_no_connect),
                ((TextView) activity.findViewById(R.id.tv_net_exception_tip)).getText().toString());

        // refresh does nothing until the network is back, then loads the page again
        activity.findViewById(R.id.network_exception_tv_refresh).performClick();
        // Still offline, so the click leaves the error view in place.
        assertEquals(View.VISIBLE, error.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Makes the next load report success, so the reload started by refresh finishes and the
        // activity can switch back to the WebView.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks(); // the page loads this time
        activity.findViewById(R.id.network_exception_tv_refresh).performClick();
        // Runs posted main-looper work so visibility changes made after the load are applied
        // before the asserts.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    /**
     * A minimal request for the page URL: main frame, GET, no redirect or gesture, and empty
     * headers.
     */
    private static class MainFrame implements WebResourceRequest {
        public Uri getUrl() {
            return Uri.parse(URL);
        }

        public boolean isForMainFrame() {
            return true;
        }

        public boolean isRedirect() {
            return false;
        }

        public boolean hasGesture() {
            return false;
        }

        public String getMethod() {
            return "GET";
        }

        public Map<String, String> getRequestHeaders() {
            return Map.of();
        }
    }
}
