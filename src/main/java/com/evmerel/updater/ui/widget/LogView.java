/*
 * Shows release notes for an update in a WebView inside a scrollable, inflated layout, with an
 * optional summary block and explanatory text that fade in once loading ends. Callers set version,
 * padding, height and TalkBack values, then call setLogContent, which rebuilds the layout through
 * addLogView and starts the load. LogWebViewClient and a 30-second TimeOutRunnable share the
 * isLoadFinished flag and route each outcome to onLoadLogSucceed or onLoadLogError. Those two
 * report to a single OnLogLoadListener. Scroll changes are sent to every registered
 * LogViewScrollListener.
 */
package com.evmerel.updater.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evmerel.updater.AppResources;
import com.evmerel.updater.R;
import com.evmerel.updater.rx.event.ClickEvent;
import com.evmerel.updater.ui.LogLinkActivity;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SDKUtils;
import com.evmerel.updater.utils.SpringEffectHelper;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.updaterbaseframe.rx.RxBus;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings recorded through setMaxScrollY, recordVersion and setTalkBackMode are read only when
 * setLogContent builds the layout, so they must be set before that call to take effect.
 */
public class LogView extends FrameLayout {
    private static final String TAG = "Updater/LogView";
    private boolean mShowSummary;
    private float mMaxScrollY;
    private float mMinHeight;
    private OnLogLoadListener mLoadListener;
    private NoScrollWebView mWebView;
    private View mLogContentViewLayout;
    private int mOldScrollY;
    private List<LogViewScrollListener> mLogViewScrollListener;
    private boolean mIsFull;
    private String mVersion;
    private String mFotaVersion;
    private LogScrollView mScrollView;
    private ViewStub mSummaryViewStub;
    private ViewGroup mUpdaterSummaryLayout;
    private TimeOutRunnable mTimeOutRunnable;
    private static final int CODE_ERROR_TIMEOUT = -101;
    private boolean isLoadFinished;
    private boolean isTalkBackOn;
    private int mWebHeightTalkBack;
    private String mExplain;
    private int mContentPaddingTop;
    private int mContentPaddingBottom;
    private int mContentPaddingStart;
    private int mContentPaddingEnd;
    private Context mContext;
    private String mLogPath;
    private TextView mLogExplain;
    private ViewGroup mLogContent;

    public LogView(Context context) {
        this(context, null);
    }

    public LogView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LogView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LogView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Attribute indices are read from the LogView styleable array: 4 supplies the explain
        // text, 5 the summary flag (true by default), and 3, 0, 2, 1 the top, bottom, start and
        // end content padding.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.LogoStyleable.LogView);
        try {
            mExplain = typedArray.getString(4);
            mShowSummary = typedArray.getBoolean(5, true);
            mContentPaddingTop = typedArray.getDimensionPixelSize(3, 0);
            mContentPaddingBottom = typedArray.getDimensionPixelSize(0, 0);
            mContentPaddingStart = typedArray.getDimensionPixelSize(2, 0);
            mContentPaddingEnd = typedArray.getDimensionPixelSize(1, 0);
        } finally {
            typedArray.recycle();
        }

        mContext = context;
        mLogViewScrollListener = new ArrayList<>();
        setEnabled(false);
    }

    public void onResume() {
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    public void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    public void onDestroy() {
        onDestroy(true);
    }

    /**
     * Destroys the web view and, when removeLogLayout is true, detaches the inflated layout from
     * this view. The failure path that keeps the error text on screen passes false.
     */
    public void onDestroy(boolean removeLogLayout) {
        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.setVisibility(GONE);
            mWebView.destroy();
        }
        if (mLogContentViewLayout != null) {
            if (removeLogLayout) {
                removeView(mLogContentViewLayout);
            }
        }
    }

    /**
     * Scrolls the log scroll view back to its top. It does nothing before setLogContent has
     * inflated a layout.
     */
    public void resetPosition() {
        if (mScrollView != null) {
            mScrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    }

    public String getCurrentPath() {
        return mLogPath;
    }

    /**
     * The height is taken in dp and stored in pixels. It only sizes the web view created by the
     * next setLogContent call.
     */
    public void setTalkBackMode(boolean isTalkBack, int height) {
        this.isTalkBackOn = isTalkBack;
        mWebHeightTalkBack = UiUtils.dp2px(mContext, height);
    }

    /**
     * Each call inflates a fresh layout and WebView before loading, so a second call replaces the
     * earlier content instead of adding to it.
     */
    public void setLogContent(String logPath, OnLogLoadListener listener) {
        String logPathLog = "load log:";
        LogUtils.encryptStringLog(mContext, TAG, logPathLog, logPath);
        mLoadListener = listener;
        addLogView();

        if (mWebView != null) {
            mLogPath = logPath;
            if (!logPath.startsWith("http")) {
                logPath = "file://" + logPath;
            }

            // The cache is cleared only while a network connection exists, so an offline load
            // leaves cached content in place.
            if (CommonUtils.isNetworkConnect(mContext)) {
                mWebView.clearCache(true);
            }

            // isLoadFinished is reset before loading starts, which lets the timeout runnable tell
            // a stalled load from a finished one.
            isLoadFinished = false;
            onLoadLogStart();
            CommonUtils.setupWebView(mWebView, logPath);
            mWebView.loadUrl(logPath);
        } else {
            isLoadFinished = true;
            mLoadListener.loadFailed(1);
        }
    }

    /**
     * Adds the view to the wrap layout of the current inflation only. A later setLogContent
     * inflates a new layout without it, so the title has to be added again.
     */
    public void addTitle(TextView title) {
        if (mLogContentViewLayout != null) {
            RelativeLayout logWrapLayout = mLogContentViewLayout.findViewById(R.id.log_wrap_layout);
            logWrapLayout.addView(title);
        }
    }

    /**
     * Builds the whole content tree in one pass: it applies the stored minimum height, padding and
     * max scroll, fills the version and summary views, creates the WebView and finally attaches
     * the tree. An early return on error leaves the layout unattached.
     */
    private void addLogView() {
        // The earlier layout is removed first so that repeated loads never stack layouts on top of
        // each other.
        if (mLogContentViewLayout != null) {
            removeView(mLogContentViewLayout);
        }
        mLogContentViewLayout = LayoutInflater.from(mContext).inflate(R.layout.list_item_log, null);
        View webWrapLayout = mLogContentViewLayout.findViewById(R.id.log_wrap_layout);
        webWrapLayout.setMinimumHeight((int)mMinHeight);
        LinearLayout logContentLayout = mLogContentViewLayout.findViewById(R.id.log_content_layout);
        logContentLayout.setPadding(mContentPaddingStart, mContentPaddingTop, mContentPaddingEnd, mContentPaddingBottom);
        mScrollView = mLogContentViewLayout.findViewById(R.id.scroll_view);
        setupScrollView(mScrollView);
        mSummaryViewStub = mLogContentViewLayout.findViewById(R.id.updater_summary_view_stub);
        if (APIVersionUtils.isOcean()) {
            mSummaryViewStub.setLayoutResource(R.layout.updater_log_summary_13);
        }
        // The stub comes from the freshly inflated layout, so inflate() runs once per stub and
        // never meets an already-inflated stub.
        ViewGroup viewGroup = (ViewGroup)mSummaryViewStub.inflate();
        if (!TextUtils.isEmpty(mVersion) && APIVersionUtils.isOcean()) {
            TextView newVersionText = mLogContentViewLayout.findViewById(R.id.new_version);
            if (newVersionText != null) {
                String titleString = getResources().getString(R.string.up_title);
                String composeVersion = VersionUtils.composeVersionWithModel(mVersion);
                String version = VersionUtils.getNewShowVersion(mContext, composeVersion);
                newVersionText.setText(String.format("%s %s", titleString, version));
                newVersionText.setVisibility(View.VISIBLE);
                UiUtils.setFontWeight(newVersionText, 55);
            }
        }
        if (mShowSummary) {
            mUpdaterSummaryLayout = viewGroup.findViewById(R.id.updater_summary);
            TextView updaterSummaryTypeTxt = mUpdaterSummaryLayout.findViewById(R.id.about_system_update_summary);
            updaterSummaryTypeTxt.setText(CommonUtils.getSystemUpdateSummary(getContext(), mVersion));

            // The summary starts invisible and only becomes visible, or gone, when the appear
            // animation in onLoadLogSucceed ends.
            mUpdaterSummaryLayout.setVisibility(INVISIBLE);
            if (APIVersionUtils.isOcean()) {
                TextView updaterSummaryTitleTxt = mUpdaterSummaryLayout.findViewById(R.id.updater_summary_title);
                UiUtils.setFontWeight(updaterSummaryTitleTxt, 55);
                UiUtils.setFontWeight(updaterSummaryTypeTxt, 55);
            }
        }

        mLogExplain = mLogContentViewLayout.findViewById(R.id.log_explain);
        if (APIVersionUtils.isOcean()) {
            mLogExplain.setTextColor(Color.BLACK);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        mLogContent = mLogContentViewLayout.findViewById(R.id.log_content);
        // In device-protected storage mode, the credential-protected context is fetched by
        // reflection and replaces mContext for the WebView and every later use by this view. If
        // that fails, the error path runs and no new WebView is built.
        if (CommonUtils.isDeviceProtectedStorage(mContext)) {
            try {
                Class<?> contextClazz = Class.forName("android.content.Context");
                Method method = contextClazz.getMethod("createCredentialProtectedStorageContext");
                mContext = (Context) method.invoke(mContext);
            } catch (Exception e) {
                LogUtils.w(TAG, "create credential protected context error.");
                onLoadLogError("createCredentialProtectedStorageContext error", -999);
                return;
            }
        }

        try {
            mWebView = new NoScrollWebView(mContext);
        } catch (Exception e) {
            LogUtils.i(TAG, "webView init error" + e.getMessage());
            onLoadLogError("webView init error", -999);
            return;
        }
        // With TalkBack on, the web view gets the fixed height from setTalkBackMode instead of
        // wrapping its content.
        if (isTalkBackOn) {
            params.height = mWebHeightTalkBack;
        }
        mWebView.setWebViewClient(new LogWebViewClient());
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // The log container is cleared first, because it may still hold an error text view from an
        // earlier failure.
        mLogContent.removeAllViews();
        mLogContent.addView(mWebView, params);
        addView(mLogContentViewLayout);
    }

    public void toTop() {
        if (mScrollView != null) {
            mScrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    }

    /**
     * Listeners are told only when the vertical offset changes, so a change that moves only
     * scrollX causes no call. The max scroll value is copied here once, which means setMaxScrollY
     * has no effect on a layout that is already built.
     */
    private void setupScrollView(LogScrollView scrollView) {
        scrollView.setMaxScrollY(mMaxScrollY);
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (mOldScrollY == scrollY) {
                    return;
                }
                mOldScrollY = scrollY;
                for (LogViewScrollListener listener : mLogViewScrollListener) {
                    listener.onScroll(scrollY);
                }
            }
        });
        SpringEffectHelper.setSpringEffect(getContext(), scrollView, true);
    }

    /**
     * Listeners are kept in a list and are never removed. Adding the same listener twice makes it
     * run twice for each scroll.
     */
    public void setLogViewScrollListener(LogViewScrollListener scrollListener) {
        mLogViewScrollListener.add(scrollListener);
    }

    public void recordIsFullPackage(boolean isFull) {
        mIsFull = isFull;
    }

    public void recordVersion(String version) {
        mVersion = version;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setMaxScrollY(float maxScrollY) {
        mMaxScrollY = maxScrollY;
    }

    /**
     * Applies the height right away when a layout exists, and also stores it for layouts built
     * later.
     */
    public void setWebViewMinHeight(float height) {
        mMinHeight = height;
        if (mLogContentViewLayout != null) {
            View logWrapLayout = mLogContentViewLayout.findViewById(R.id.log_wrap_layout);
            logWrapLayout.setMinimumHeight((int)mMinHeight);
        }
    }

    public void recordFotaVersion(String fotaVersion) {
        mFotaVersion = fotaVersion;
    }

    private void onLoadLogStart() {
        LogUtils.i(TAG, "onLoadLogStart");
        if (mLoadListener != null) {
            mLoadListener.loadStart();
        }
    }

    /**
     * When isOcean() is true, a centred failure message replaces the web view and the success path
     * runs, so the listener receives loadSucceed. The web view is destroyed while the layout
     * stays, except after a timeout, where the web view is kept. Otherwise the whole layout is
     * removed, the path is cleared, and loadFailed gets 1 for a timeout and 0 for anything else.
     */
    private void onLoadLogError(String error, int errorCode) {
        LogUtils.i(TAG, "onLoadLogError: " + errorCode + ", msg:" + error);
        if(APIVersionUtils.isOcean()){
            TextView textView = new TextView(mContext);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.about_system_update_summary_text_size));
            textView.setTextColor(mContext.getColor(R.color.log_content_color));
            textView.setText(mContext.getString(R.string.updater_log_load_failed));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            textView.setGravity(Gravity.CENTER);
            params.bottomMargin= (int) mContext.getResources().getDimension(R.dimen.new_version_margin_bottom_rom13);
            mLogContent.removeAllViews();
            mLogContent.addView(textView, params);
            onLoadLogSucceed();
            if (CODE_ERROR_TIMEOUT != errorCode) {
                onDestroy(false);
            }
            return;
        }
        onDestroy();
        mLogPath = null;
        if (mLoadListener != null) {
            mLoadListener.loadFailed(CODE_ERROR_TIMEOUT == errorCode ? 1 : 0);
        }
    }

    /**
     * The explain view is animated only for a full package or when explain text exists. Otherwise
     * that slot is null and only the layout fades in over 500 ms. loadSucceed fires right away and
     * does not wait for the animation.
     */
    private void onLoadLogSucceed() {
        LogUtils.i(TAG, "onLoadLogFinished");
        if (!TextUtils.isEmpty(mExplain)) {
            mLogExplain.setText(mExplain);
        }

        AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (mUpdaterSummaryLayout != null) {
                    // The summary is hidden only when both CommonUtils checks hold; in every other
                    // case it is shown.
                    if(CommonUtils.isWebViewShowNotes() && CommonUtils.isWebViewVerOver2(mContext, false, mFotaVersion)){
                        mUpdaterSummaryLayout.setVisibility(GONE);
                    }else{
                        mUpdaterSummaryLayout.setVisibility(VISIBLE);
                    }
                }
            }
        };
        View[] targetViews = new View[2];
        targetViews[0] = mLogContentViewLayout;
        targetViews[1] = (mIsFull || !TextUtils.isEmpty(mExplain)) ? mLogExplain : null;
        UiUtils.appearView(listenerAdapter, 500, targetViews);
        if (mLoadListener != null) {
            mLoadListener.loadSucceed();
        }
    }

    /**
     * Changes only the top padding of the current layout. The next setLogContent applies the
     * attribute padding again.
     */
    public void setLogContentPaddingTop(int newPaddingTop) {
        if (mLogContentViewLayout != null) {
            LinearLayout logContentLayout = mLogContentViewLayout.findViewById(R.id.log_content_layout);
            if (logContentLayout != null) {
                logContentLayout.setPadding(logContentLayout.getPaddingLeft(), newPaddingTop, logContentLayout.getPaddingRight(), logContentLayout.getPaddingBottom());
            }
        }
    }

    /**
     * A new client is created with each web view, so its error code starts clean for every load.
     */
    class LogWebViewClient extends WebViewClient {

        /**
         * Integer.MAX_VALUE marks that no main-frame error has been seen; any other value makes
         * onPageFinished report a failure.
         */
        private int mLoadingErrorCode = Integer.MAX_VALUE;

        /**
         * Always returns true, so the web view never navigates by itself. http and https links
         * open LogLinkActivity with the URL under the "url" extra. The other handled scheme,
         * outside export builds, goes to SDKUtils. Both post a TO_SUPER_LINK click event, and all
         * other URLs are ignored.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && url.startsWith("http")) {
                Intent intent = new Intent(getContext(), LogLinkActivity.class);
                intent.putExtra("url", url);
                JumpUtils.startActivitySafety(getContext(), intent);
                RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_SUPER_LINK));
            }else if (url != null && ! ConstantsUtils.ISEXPORT && url.startsWith("vivotips://")) {
                SDKUtils.showTipsDetailsByDeepLink(getContext(), url, 0);
                RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_SUPER_LINK));
            }
            return true;
        }

        /**
         * Errors from subresources are logged and mark loading as finished, but only a main-frame
         * error changes the result that onPageFinished reports.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            isLoadFinished = true;
            int errorCode = error.getErrorCode();
            LogUtils.i(TAG, "onReceivedError: " + errorCode + "  des:" + error.getDescription());
            if(request.isForMainFrame()) {
                mLoadingErrorCode = errorCode;
            }
        }

        /**
         * A single timeout runnable is reused. Any pending post is removed before a new 30-second
         * one is scheduled, so a restarted page gets a fresh full window.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            isLoadFinished = false;
            if (mTimeOutRunnable == null) {
                mTimeOutRunnable = new TimeOutRunnable(LogView.this);
            } else if (getHandler() != null) {
                getHandler().removeCallbacks(mTimeOutRunnable);
            }
            postDelayed(mTimeOutRunnable, 30 * 1000);
            view.setBackgroundColor(Color.TRANSPARENT);
            LogUtils.i(TAG, "onPageStarted");
        }

        /**
         * Reports through onLoadLogError with code -999 when a main-frame error was recorded, and
         * through onLoadLogSucceed otherwise.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtils.i(TAG, "onPageFinished");
            isLoadFinished = true;
            if(mLoadingErrorCode == Integer.MAX_VALUE) {
                onLoadLogSucceed();
            } else {
                onLoadLogError(url, -999);
            }
        }
    }

    /**
     * When the WebView gains accessibility focus, the scroll view moves by the offset from
     * getWebNeedScrollY so the web content sits near the top.
     */
    @Override
    public boolean onRequestSendAccessibilityEvent(View child, AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && TextUtils.equals(event.getClassName(), WebView.class.getName())) {
            LogUtils.i(TAG, "onRequestSendAccessibilityEvent:WebView");
            int suspensionPartHeight = 114;// 底部预留空间和标题的一般高度
            mScrollView.smoothScrollBy(0, getWebNeedScrollY(suspensionPartHeight));
        }
        return super.onRequestSendAccessibilityEvent(child, event);
    }

    /**
     * Returns the web view's top in the window minus base dp in pixels. For example, a top at 900
     * px with base 114 at density 3 gives 900 - 342 = 558 px. It returns 0 when there is no web
     * view or isOcean() is false.
     */
    public int getWebNeedScrollY(int base) {
        if (mWebView != null && APIVersionUtils.isOcean()) {
            int[] webViewPosition = new int[2];
            mWebView.getLocationInWindow(webViewPosition);
            int dp = UiUtils.dp2px(mContext, base);
            return webViewPosition[1] - dp;
        } else {
            return 0;
        }
    }

    /**
     * Holds the view weakly, so a pending post does not keep a detached LogView alive. It does
     * nothing once the view has been collected or loading has finished.
     */
    private static class TimeOutRunnable implements Runnable {

        private final WeakReference<LogView> reference;

        /**
         * Only fires the timeout error when neither onPageFinished nor onReceivedError has set
         * isLoadFinished during the 30 seconds.
         */
        @Override
        public void run() {
            if (reference.get() == null) {
                return;
            }
            LogView logView = reference.get();
            if (logView.isLoadFinished) {
                return;
            }
            logView.onLoadLogError("LogView load timed out", CODE_ERROR_TIMEOUT);
        }

        public TimeOutRunnable(LogView logView) {
            this.reference = new WeakReference<>(logView);
        }
    }

    public interface LogViewScrollListener {
        void onScroll(int scrollY);
    }

    public interface OnLogLoadListener {
        void loadStart();

        /**
         * 无法加载log<br>
         * 1. WebView初始化错误;<br>
         * 2. log加载时主动或被动出现错误
         */
        void loadFailed(int errorCode);

        void loadSucceed();
    }

    static class NoScrollWebView extends WebView {
        final Rect webRect = new Rect();
        public NoScrollWebView(Context context, AttributeSet attrs) {
            super(context, attrs, 0);
        }

        public NoScrollWebView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public NoScrollWebView(Context context) {
            this(context, null);
        }

        /**
         * For example, when 800 px of a 1200 px high web view is visible, it is not fully shown,
         * so the parent scroll view may still intercept and scroll. The event is always passed on
         * to the WebView's own handling.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (CommonUtils.isTalkBackServiceOn(getContext())) {
                // 当Talkback开启，webview是否完全展开，如果未完全展示，父容器处理滑动事件
                getGlobalVisibleRect(webRect);
                boolean isCompleteDisplay = (webRect.bottom - webRect.top) >= getHeight();
                if (isCompleteDisplay) {
                    // 当webview完全展示，webview处理滑动事件
                    requestDisallowInterceptTouchEvent(true);
                }
            }
            return super.onTouchEvent(event);
        }
    }
}
