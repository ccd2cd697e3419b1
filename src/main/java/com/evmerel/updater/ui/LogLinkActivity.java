/*
 * Shows a web page whose address arrives as the intent extra "url", switching between the WebView
 * and a NetworkExceptionView according to how the main-frame load goes. initView wires everything
 * and starts the first load. LogLinkWebViewClient then reports through the shared isSuccess flag:
 * onPageStarted sets it, a main-frame error clears it and shows the failure view, and
 * onPageFinished shows the page only if the flag is still set. The failure view's refresh button
 * switches back to the loading state and reloads the same URL. Resume and pause are forwarded to
 * the WebView, and onDestroy destroys it.
 */
package com.evmerel.updater.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evmerel.mvp.base.CustomBaseActivity;
import com.evmerel.updater.R;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.IntentUitls;
import com.evmerel.updater.utils.LogUtils;
import com.vivo.updaterbaseframe.mvp.BasePresenter;

public class LogLinkActivity extends CustomBaseActivity {
    private static final String TAG = "Updater/LogLinkActivity";

    private WebView mWebView;
    private NetworkExceptionView mNoNetView;
    private static final int LOAD_TYPE_LOADING = 1;
    private static final int LOAD_TYPE_SUCCESS = 2;
    private static final int LOAD_TYPE_FAILED = 3;
    private String mUrl;

    /**
     * Set true when a page starts loading and false on a main-frame error; onPageFinished reads it
     * to choose between the page and the failure view.
     */
    private boolean isSuccess;

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_log_link;
    }

    @Override
    protected BasePresenter getPresenter() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void startWork() {

    }

    @Override
    public void initView() {
        initTitle(R.id.bbk_title_view, getString(R.string.more_features));
        mUrl = IntentUitls.getIntentStringExtra(getIntent(), "url");
        LogUtils.i(TAG, "url " + mUrl);
        mWebView = findViewById(R.id.log_link_webView);
        mNoNetView = findViewById(R.id.net_unAvailable);
        // Refresh hides the WebView as INVISIBLE and hides the error view; the WebView becomes
        // visible again only when onPageFinished sees isSuccess.
        mNoNetView.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchViewStatus(LOAD_TYPE_LOADING);
                mWebView.loadUrl(mUrl);
            }
        });
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // The client is set before loadUrl so that the first load already reports its start,
        // errors and finish.
        mWebView.setWebViewClient(new LogLinkWebViewClient());
        // With mixed content never allowed, an HTTPS page cannot load HTTP subresources.
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        CommonUtils.setupWebView(mWebView, mUrl, false);
        mWebView.loadUrl(mUrl);
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * 用来处理链接加载状态
     */
    class LogLinkWebViewClient extends WebViewClient {

        private boolean isReceivedError;

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            LogUtils.i(TAG, "onReceivedError: " + error.getErrorCode() + "  des:" + error.getDescription());
            // Errors of subresources such as images or scripts are only logged; they do not change
            // the displayed state.
            if (!request.isForMainFrame()) {
                return;
            }
            isSuccess = false;
            // isReceivedError is never reset, so once any main-frame error has occurred,
            // onPageFinished no longer shows the failure view itself.
            isReceivedError = true;
            switchViewStatus(LOAD_TYPE_FAILED);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            isSuccess = true;
            LogUtils.i(TAG, "onPageStarted");
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.i(TAG, "shouldOverrideUrlLoading");
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtils.i(TAG, "onPageFinished");
            if (isSuccess) {
                switchViewStatus(LOAD_TYPE_SUCCESS);
            } else {
                if (!isReceivedError) {
                    switchViewStatus(LOAD_TYPE_FAILED);
                }
            }
        }


        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
        }
    }

    /**
     * 根据加载状态，切换view状态
     */
    private void switchViewStatus(int loadType) {
        switch (loadType) {
            case LOAD_TYPE_LOADING:
                mWebView.setBackgroundResource(R.color.transparent);
                mWebView.setVisibility(View.INVISIBLE);
                mNoNetView.setVisibility(View.GONE);
                break;
            case LOAD_TYPE_SUCCESS:
                mWebView.setVisibility(View.VISIBLE);
                mNoNetView.setVisibility(View.GONE);
                break;
            case LOAD_TYPE_FAILED:
                mWebView.setBackgroundResource(R.color.vivo_white);
                mWebView.setVisibility(View.GONE);
                mNoNetView.setVisibility(View.VISIBLE);
                if (mNoNetView != null) {
                    mNoNetView.setExceptionTypeAuto();
                }
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the updater as being in the foreground while this screen is visible; onPause
        // clears the mark.
        CommonUtils.setUpdaterForegroundTag(true);
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CommonUtils.setUpdaterForegroundTag(false);
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the error icon animation, which setExceptionType restarts each time the failure
        // view is shown.
        if (mNoNetView != null) {
            mNoNetView.stopAnimation();
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyWebView();
    }

    private void destroyWebView() {
        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.setVisibility(View.GONE);
            // destroy the WebView component
            mWebView.destroy();
        }
    }
}
