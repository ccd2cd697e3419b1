/*
 * Shows the change log of the installed version in a WebView. WebHelper builds a local file path
 * from the full, soft and vgc versions. When it returns null, the WebView is hidden and the
 * network exception view picks its own type instead.
 */
package com.evmerel.updater.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.evmerel.updater.R;
import com.evmerel.updater.ui.customactivity.CustomLogActivity;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updater.utils.WebHelper;

/**
 * The version-log screen: shows the cached log of the installed version, or the failure view when
 * no complete log of it is cached.
 */
public class LogActivity extends CustomLogActivity {
    private static final String TAG = "Updater/LogActivity";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_link);
        initTitle(R.id.bbk_title_view);
        mWebView = findViewById(R.id.log_link_webView);
        String url = WebHelper.getInstance(this).getCurrentVersionLogUrl(VersionUtils.getFullVersion(),
                VersionUtils.getSoftVersion(), VersionUtils.getVgcSoftVersion());
        LogUtils.i(TAG, "url " + url);
        if (url == null) {
            mWebView.setVisibility(View.GONE);
            ((NetworkExceptionView) findViewById(R.id.net_unAvailable)).setExceptionTypeAuto();
        } else {
            // The helper returns a plain filesystem path, so the file scheme is added before setup
            // and loading.
            url = "file://" + url;
            CommonUtils.setupWebView(mWebView, url, false);
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the activity's own teardown and releases the WebView in both branches,
        // including when it was only hidden.
        mWebView.destroy();
    }
}
