/*
 * Shows a tips detail page in a WebView. start() turns a URI jumpType into an internal type and
 * launches the activity, and onCreate picks one of two paths. For types 5, 6 and 8 it fetches an
 * H5 address from the server; for any other type it loads a fixed embed-list page built from
 * device parameters. Background work runs as LoadTask on WorkerExecutor, and results return to the
 * main thread through MainHandler. DetailWebViewClient's callbacks move the screen between the
 * loading, success and failed states held in mState and mLoadError, and they add the WebView to
 * its container only when the first page becomes visible.
 */
package com.vivo.tipssdk.view.author;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vivo.ic.webview.CommonWebView;
import com.vivo.ic.webview.HtmlWebChromeClient;
import com.vivo.ic.webview.HtmlWebViewClient;
import com.vivo.ic.webview.IBridge;
import com.vivo.tipssdk.R;
import com.vivo.tipssdk.TipsSdk;
import com.vivo.tipssdk.data.WorkerExecutor;
import com.vivo.tipssdk.data.bean.IntentInfo;
import com.vivo.tipssdk.data.bean.Result;
import com.vivo.tipssdk.data.bean.WebDetail;
import com.vivo.tipssdk.net.JsonRequester;
import com.vivo.tipssdk.util.AppInfoHelper;
import com.vivo.tipssdk.util.ExperienceUtils;
import com.vivo.tipssdk.util.FontUtils;
import com.vivo.tipssdk.util.IntentUtils;
import com.vivo.tipssdk.util.LogUtil;
import com.vivo.tipssdk.util.NetworkUtils;
import com.vivo.tipssdk.util.ReflectUtil;
import com.vivo.tipssdk.util.TipsUtil;
import com.vivo.tipssdk.util.TipsUtil2;
import com.vivo.tipssdk.util.UIUtil;
import com.vivo.tipssdk.util.WindowUtils;
import com.vivo.tipssdk.view.widget.LoadingView;
import com.vivo.tipssdk.view.widget.NetworkExceptionView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The same activity serves both the server-provided H5 details and the embedded list page; mType,
 * set once in onCreate, selects the path and also the title and scroll behaviour.
 */
public class TipsDetailActivity extends BaseActivity2 {
    private static final String TAG = "TipsDetailActivity";
    private static final String FROM_FLAG_KEY = "fromFlag";
    private static final String JUMP_TYPE_KEY = "jumpType";
    /**
     * URI jumpType "7" maps to this value in start(), so the URI codes and the internal types
     * differ by design of that mapping.
     */
    public static final int TYPE_RICH_TEXT = 6;
    private static final String DETAILS_ID_KEY = "id";
    private static final int MSG_WHAT_NIGHT_MODE_JS_FILE_READ_COMPLETE = 1;
    /**
     * LoadTask action that fetches the H5 detail info; its result is posted with
     * LOAD_H5_DETAIL_INFO as the message what.
     */
    private static final int LOAD_DETAIL_TYPE = 2;
    private static final int LOAD_H5_DETAIL_INFO = 1001;
    /**
     * The three view states passed to switchViewStatus and stored in mState; any other value is
     * ignored there.
     */
    private static final int LOAD_TYPE_FAILED = 3;
    private static final int LOAD_TYPE_LOADING = 1;
    private static final int LOAD_TYPE_SUCCESS = 2;
    /**
     * LoadTask's switch tests this action against MSG_WHAT_NIGHT_MODE_JS_FILE_READ_COMPLETE, so
     * the two constants must keep the same value.
     */
    private static final int NIGHT_MODE_TYPE = 1;
    private static final int TYPE_H5 = 5;
    private static final int TYPE_H5_TEMPLATE = 8;
    /**
     * Host suffixes that in-page navigation may load. The static block at the end of the class
     * fills the set, and shouldOverrideUrlLoading blocks every other host.
     */
    private static final Set<String> ALLOW_URLS = new HashSet<>();
    private NetworkExceptionView mExceptionView;
    private LoadingView mLoadingView;
    private String mId;
    private FrameLayout mContentContainer;
    private CommonWebView mWebView;
    private RelativeLayout mWrapContent;
    private int mType;
    private String mFromFlag;
    /**
     * Created lazily and reused, so repeated loads (for example from the refresh button) resubmit
     * one task object.
     */
    private LoadTask mLoadDetailRunnable;
    private static final String LOAD_WEB_H5_DETAIL_TAG = "TipsDetailActivity_H5_DETAIL";
    private static final String BACK_TO_HOME_KEY = "backToHome";
    private static final float HEAD_PIC_HEIGHT = 800;
    private JsInterface mJsInterface;
    private LoadTask mReadJsFileRunnable;
    /**
     * Bound to the main looper, so LoadTask results posted from a worker thread are handled on the
     * UI thread. onDestroy sets it to null, after which LoadTask drops its result.
     */
    private MainHandler mMainHandler = new MainHandler(this, Looper.getMainLooper());
    private boolean mUnderNightMode;
    /**
     * Once true, later showPage calls are ignored and the navigation bar stays white;
     * switchViewStatus(LOAD_TYPE_LOADING) and a WebView back step reset it.
     */
    private boolean mLoadError;
    private RelativeLayout mTitleView;
    private ImageView mCoverBack;
    private RelativeLayout mCoverTitleView;
    /**
     * The scroll listener reads this and changes title alpha only in the success state.
     */
    private int mState;

    /**
     * Holds the activity weakly, so a message still queued after the activity is gone finds null
     * and does nothing.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<TipsDetailActivity> mActivityRef;

        MainHandler(TipsDetailActivity activity, Looper looper) {
            super(looper);
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TipsDetailActivity activity = mActivityRef.get();
            if (msg == null || activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_WHAT_NIGHT_MODE_JS_FILE_READ_COMPLETE:
                    final String js = (String) msg.obj;
                    // mWebView is read when the message is handled, not when the task was posted,
                    // so a WebView rebuilt in between still receives the script.
                    CommonWebView webView = new WeakReference<>(activity.mWebView).get();
                    UIUtil.applyWebViewNightMode(js,
                            webView,
                            activity.mUnderNightMode,
                            "openVivoNightMode",
                            "closeVivoNightMode");
                    break;
                case LOAD_H5_DETAIL_INFO:
                    // obj is whatever loadDetailInfo returned, possibly null; onH5ResponseInfo
                    // treats null as a failure.
                    activity.onH5ResponseInfo((Result<WebDetail>) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 夜间模式适配（包括WebView）
     */
    private void adapterNightMode() {
        // Nothing is read in day mode; the raw script is loaded only when night mode was detected
        // in initView.
        if (mUnderNightMode) {
            if (mReadJsFileRunnable == null) {
                mReadJsFileRunnable = new LoadTask(this, NIGHT_MODE_TYPE);
            }
            // One task object is reused, and cancel is called on it before each post.
            WorkerExecutor.getInstance().cancel(mReadJsFileRunnable);
            WorkerExecutor.getInstance().post(mReadJsFileRunnable);
        }
    }

    /**
     * Uses the night navigation colour only when night mode is on and no load error is flagged, so
     * the failure screen always gets a white bar.
     */
    private void adapterSystemUI() {
        int color = (mUnderNightMode && getResources() != null && !mLoadError) ?
                getResources().getColor(R.color.tips_sdk_night_mode_nav_color) : Color.WHITE;
        WindowUtils.setNavigationBarColor(this, color);
    }

    /**
     * The constructor casts the context to TipsDetailActivity, so it must be built with this
     * activity; the reference is weak so the client cannot keep a finished activity alive.
     */
    private static class DetailWebViewClient extends HtmlWebViewClient {
        private final WeakReference<TipsDetailActivity> mActivityRef;
        /**
         * Errors that arrive after the current page has finished loading are ignored.
         * onPageStarted clears this flag for each new navigation.
         */
        private boolean mPageFinished; //页面是否已加载完成

        DetailWebViewClient(Context context, IBridge bridge, CommonWebView webView) {
            super(context, bridge, webView);
            mActivityRef = new WeakReference<>((TipsDetailActivity) context);
        }

        /**
         * Returning false lets the WebView load the URL and returning true blocks it. Only
         * "openapp" links, which go to openApp, and hosts ending in an ALLOW_URLS entry get
         * special handling. Every other URL is blocked, including any that fail to parse.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (url.startsWith("openapp")) {
                    TipsDetailActivity activity = mActivityRef.get();
                    if (activity != null) {
                        activity.openApp(Uri.parse(url));
                        return true;
                    }
                }
                // java.net.URL throws for schemes it does not know, such as an openapp link when
                // the activity is gone. The catch then falls through to the blocking return.
                String host = new URL(url).getHost();
                for (String allowUrl : ALLOW_URLS) {
                    if (host.endsWith(allowUrl)) {
                        return false;
                    }
                }
            } catch (Exception e) {
                LogUtil.errorWithDetails(TAG, "shouldOverrideUrlLoading: ", e);
            }
            LogUtil.debug(TAG, "shouldOverrideUrlLoading: abort visit...");
            return true;
        }

        @Override
        public void doUpdateVisitedHistory(WebView webView, String s, boolean b) {
            super.doUpdateVisitedHistory(webView, s, b);
            TipsDetailActivity activity = mActivityRef.get();
        }

        /**
         * Only the first qualifying error switches to the failure view, because mLoadError is set
         * before switching and checked first; a new loadContent clears it.
         */
        private void handleLoadError(int errCode) {
            LogUtil.error(TAG, "processLoadError: errCode = " + errCode);
            if (mPageFinished) {
                return;
            }
            // On Android 11 and later an error code of -1 is only logged and does not fail the
            // page.
            if (errCode == -1 && TipsUtil2.isAndroid11Plus()){
                LogUtil.error(TAG, "error code = -1");
                return ;
            }
            TipsDetailActivity activity = mActivityRef.get();
            if (activity != null && !activity.mLoadError) {
                activity.mLoadError = true;
                activity.switchViewStatus(LOAD_TYPE_FAILED);
            }
        }

        /**
         * This request-based callback handles errors on API 23+, and the int-based one below
         * handles them only before API 23, so each error is processed once. A null error becomes
         * Integer.MAX_VALUE, which still counts as a failure.
         */
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webRequest, WebResourceError webError) {
            super.onReceivedError(webView, webRequest, webError);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int errCode = Integer.MAX_VALUE;
                if (webError != null) {
                    errCode = webError.getErrorCode();
                }
                LogUtil.error(TAG, "onReceivedError1... errorCode = " + errCode);
                handleLoadError(errCode);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogUtil.error(TAG, "onReceivedError2...errorCode = " + errorCode);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                handleLoadError(errorCode);
            }
        }

        /**
         * The SSL handshake is cancelled rather than continued, and the error is reported with
         * code 1 so the failure view appears unless the page had already finished.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LogUtil.error(TAG, "onReceivedSslError...");
            if (handler != null) {
                handler.cancel();
            }
            handleLoadError(1);
        }

        /**
         * Returning true tells the WebView framework the app handled the dead renderer, so the app
         * process is not terminated. A fresh WebView is built and the failure view shown, from
         * which the refresh button can reload.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            TipsDetailActivity activity = mActivityRef.get();
            LogUtil.error(TAG, "onRenderProcessGone...");
            if (activity == null) {
                return true;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail != null) {
                if (detail.didCrash()) {
                    LogUtil.verbose(TAG, "Renderer was killed");
                }
            }
            activity.releaseAndBuildWebView();
            activity.switchViewStatus(LOAD_TYPE_FAILED);
            return true;
        }

        /**
         * These account accessors all return null, and isLogin returns false, so the bridge gets
         * no user identity from this client.
         */
        @Override
        public String getOpenId() {
            return null;
        }

        @Override
        public String getImei() {
            return null;
        }

        @Override
        public String getValueForCookies(HashMap<String, String> hashMap) {
            return null;
        }

        @Override
        public String getUserName() {
            return null;
        }

        @Override
        public String getToken() {
            return null;
        }

        @Override
        public String getUfsid() {
            return null;
        }

        @Override
        public boolean isLogin() {
            return false;
        }

        /**
         * Called when the page becomes visible. It does nothing after a load error. For H5 detail
         * types it shows the title bar, and for the other types it shows the title only when
         * JsInterface reports a title. It then switches to success and attaches the WebView if it
         * is not yet in the container.
         */
        private void showPage(String url) {
            TipsDetailActivity activity = mActivityRef.get();
            if (activity != null && !activity.mLoadError) {
                if (activity.isH5Detail()) {
                    if (activity.mTitleView != null) {
                        activity.mTitleView.bringToFront();
                        // The title starts fully transparent; the scroll listener in initWebView
                        // fades it in as the page scrolls.
                        activity.mTitleView.setAlpha(0);
                        UIUtil.setViewVisibility(activity.mTitleView, View.VISIBLE);
                    }
                    // The cover title overlay is used only for types 5 and 8, not for rich text
                    // (6).
                    if (activity.mCoverTitleView != null && (activity.mType == TYPE_H5
                            || activity.mType == TYPE_H5_TEMPLATE)) {
                        UIUtil.setViewVisibility(activity.mCoverTitleView, View.VISIBLE);
                    }
                } else {
                    boolean canShowTitle = activity.mJsInterface != null
                            && !TextUtils.isEmpty(activity.mJsInterface.getTitleName());
                    UIUtil.setViewVisibility(activity.mTitleView,
                            canShowTitle ? View.VISIBLE : View.GONE);
                }
                activity.switchViewStatus(LOAD_TYPE_SUCCESS);
                boolean removed = activity.addWebView();
                LogUtil.debug(TAG, "showPage: webView has not been added: " + removed);
            }
        }

        /**
         * On API 23+ the page is shown as soon as its first frame is committed, without waiting
         * for onPageFinished.
         */
        @Override
        public void onPageCommitVisible(final WebView webView, final String s) {
            super.onPageCommitVisible(webView, s);
            LogUtil.debug(TAG, "onPageCommitVisible...");
            showPage(s);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Reset at each navigation start so errors of the new page are handled again.
            mPageFinished = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtil.debug(TAG, "onPageFinished...");
            mPageFinished = true;
            // Before API 23 onPageCommitVisible is not delivered, so the page is shown on finish
            // instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                showPage(url);
            }
        }
    }

    private static final class DetailChromeClient extends HtmlWebChromeClient {
        private final WeakReference<TipsDetailActivity> mActivityRef;

        DetailChromeClient(Context context) {
            super(context);
            mActivityRef = new WeakReference<>((TipsDetailActivity) context);
        }

        /**
         * Feeds the load progress (0 to 100) to the loading view while the page loads.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mActivityRef != null) {
                TipsDetailActivity activity = mActivityRef.get();
                if (activity != null) {
                    activity.mLoadingView.setProgress(newProgress);
                }
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Packs the values parsed from an openapp link into IntentInfo; intentExtra is stored as the
     * intent URI.
     */
    private IntentInfo getIntentInfo(String action, String category, String packageName, String componentName, String intentExtra) {
        IntentInfo intentInfo = new IntentInfo();
        intentInfo.setAction(action);
        intentInfo.setCategory(category);
        intentInfo.setPackageName(packageName);
        intentInfo.setComponentName(componentName);
        intentInfo.setIntentUri(intentExtra);
        return intentInfo;
    }

    /**
     * Parses the query of an openapp link and hands the result to ExperienceUtils with the
     * application context. A false result shows a toast, and any exception is only logged.
     */
    private void openApp(Uri uri) {
        try {
            String action = uri.getQueryParameter("intentAction");
            String category = uri.getQueryParameter("intentCategory");
            String jumpPackage = uri.getQueryParameter("jumpPackage");
            String jumpPage = uri.getQueryParameter("jumpPage");//点击跳入app的页面名称
            String extraType = uri.getQueryParameter("jumpType");
            String intentExtra = uri.getQueryParameter("intentExtra");
            // Falls back to scanning the raw link when intentExtra is missing, empty or ends with
            // "intentExtra=", or when the query does not end with "end". The link is split on '&',
            // and the text after the first "intentExtra=" segment (12 characters) is taken. Unlike
            // getQueryParameter this text is not percent-decoded, and it stops at the next '&'.
            if (intentExtra == null || intentExtra.equals("") || intentExtra.endsWith("intentExtra=") || (uri.getQuery() != null && !uri.getQuery().endsWith("end"))) {
                String[] strings = uri.toString().split("&");//含有&进行切割获取真正的参数值
                if (strings.length > 0) {
                    for (String item : strings) {
                        // The length check skips a segment that is exactly "intentExtra=" with no
                        // value, leaving the earlier value in place.
                        if (item != null && item.startsWith("intentExtra=") && item.length() > 12) {
                            intentExtra = item.substring(12, item.length());
                            break;
                        }
                    }
                }
            }
            LogUtil.verbose(TAG, "action:" + action + ";" + "pkg:" + jumpPackage + ";" + "cls:" + jumpPage
                    + ";" + "extra:" + intentExtra + ";" + "type:" + extraType);
            IntentInfo info = getIntentInfo(action, category, jumpPackage, jumpPage, intentExtra);
            boolean result = ExperienceUtils.openByIntentType(TipsSdk.getInstance().getAppContext(), info, extraType);
            if (!result) {
                Toast.makeText(this, R.string.tips_sdk_jump_error_toast, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            LogUtil.errorWithThrowable(TAG, e);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_author_homepage;
    }

    /**
     * Maps jumpType "7" to 6, "8" to 5 and "9" to 8. Any other value, including a missing one,
     * returns false without launching. The id, fromFlag and backToHome query values are copied as
     * string extras, and a missing value yields a null extra.
     */
    public static boolean start(Context context, Uri uri, boolean newStack) {
        String typeStr = uri.getQueryParameter(TipsDetailActivity.JUMP_TYPE_KEY);
        int type;
        String id = uri.getQueryParameter("id");
        String fromFlag = uri.getQueryParameter("fromFlag");
        String backToHome = uri.getQueryParameter(TipsDetailActivity.BACK_TO_HOME_KEY);
        if (TextUtils.equals(typeStr, "7")) {
            type = TYPE_RICH_TEXT;
        } else if (TextUtils.equals(typeStr, "8")) {
            type = TYPE_H5;
        } else if (TextUtils.equals(typeStr, "9")) {
            type = TYPE_H5_TEMPLATE;
        } else {
            LogUtil.info(TAG, "illegal jumpType:" + typeStr);
            return false;
        }
        Intent intent = new Intent(context, TipsDetailActivity.class);
        intent.putExtra(JUMP_TYPE_KEY, type);
        intent.putExtra(DETAILS_ID_KEY, id);
        intent.putExtra(FROM_FLAG_KEY, fromFlag);
        intent.putExtra(BACK_TO_HOME_KEY, backToHome);
        // A non-Activity context cannot start an activity without FLAG_ACTIVITY_NEW_TASK, so the
        // flag is forced there and added otherwise only on request.
        if (!(context instanceof Activity) || newStack) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        boolean result;
        if (context instanceof Activity) {
            // Activity contexts launch for result with request code 0; other contexts use a plain
            // safe launch.
            result = IntentUtils.startActivityForResultSafely(context, intent, 0);
        } else {
            result = IntentUtils.launchIntentSafely(context, intent);
        }
        return result;
    }

    /**
     * Launches without extras, so onCreate reads mType as -1 and loads the embed-list page. The
     * new-task flag is set by default.
     */
    public static boolean start(Context context) {
        return start(context, true);
    }

    public static boolean start(Context context, boolean newStack) {
        boolean result;
        Intent intent = new Intent(context, TipsDetailActivity.class);
        if (newStack) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // Launch exceptions, such as a missing activity declaration, are caught and reported
            // as false.
            context.startActivity(intent);
            result = true;
        } catch (Exception e) {
            LogUtil.errorWithDetails(TAG, "start:", e);
            result = false;
        }
        return result;
    }

    /**
     * Types 5, 6 and 8 fetch their page address from the server. Every other value, including the
     * default -1, uses getUrl.
     */
    private boolean isH5Detail() {
        return mType == TYPE_H5 || mType == TYPE_RICH_TEXT ||
                mType == TYPE_H5_TEMPLATE;
    }

    /**
     * Switches to the loading state first, which also clears mLoadError, so errors and the success
     * callback of the new page are handled afresh.
     */
    private void loadContent(String url) {
        switchViewStatus(LOAD_TYPE_LOADING);
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * The environment from TipsUtil selects the host. Device type, series flag and ROM version are
     * appended as query parameters, then device=2 on tablets and the font parameters last. The
     * 1.88 cap matches the maximum given to setFontMultiple in initWebView.
     */
    private String getUrl() {
        String str;
        switch (TipsUtil.getEnv()) {
            case ENV_PRE:
                str = "https://tipsstatic-pre.vendor.example/tipsstatic/embed-list.html";
                break;
            case ENV_TEST:
                str = "https://tipsstatic-test.vendor.example/tipsstatic/embed-list.html";
                break;
            default:
                str = "https://tipsstatic.vendor.example/tipsstatic/embed-list.html";
                break;
        }
        str += ("?deviceType=" + TipsUtil2.getDeviceType()
                + "&isiqoo=" + TipsUtil2.isIqooSeries() + "&romVersion=" + TipsUtil2.getRomVersion());
        if (TipsUtil2.isTablet()) {
            str += "&device=2";
        }
        return str + "&maxFontScaleRatio=1.88&fontMultiple=true";
    }

    /**
     * Window setup and the portrait lock run before super.onCreate; only non-tablets are locked to
     * portrait.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WindowUtils.initWindow(this);
        if (!TipsUtil2.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        // initView builds the WebView, so it must run before any load below; loadContent skips
        // loading if WebView creation failed.
        initView();
        Intent intent = getIntent();
        // Missing extras default to "-1", -1 and "-1"; a -1 type takes the embed-list path.
        mId = IntentUtils.getIntentExtra(intent, DETAILS_ID_KEY, "-1");
        mType = IntentUtils.getIntentExtra(intent, JUMP_TYPE_KEY, -1);
        mFromFlag = IntentUtils.getIntentExtra(intent, FROM_FLAG_KEY, "-1");
        LogUtil.debug(TAG, "mId:" + mId + ", mType:" + mType + ", mFromFlag:" + mFromFlag);
        if (isH5Detail()) {
            loadH5DetailData();
        } else {
            loadContent(getUrl());
        }
    }

    private void initView() {
        // Read first because setupWebView and adapterSystemUI, called at the end of initView, both
        // depend on it.
        mUnderNightMode = UIUtil.isNightMode(this);
        LogUtil.debug(TAG, "initView: mUnderNightMode " + mUnderNightMode);
        mWrapContent = (RelativeLayout) findViewById(R.id.wrap_content);
        mContentContainer = (FrameLayout) findViewById(R.id.author_homepage_fl_content_container);
        mExceptionView = (NetworkExceptionView) findViewById(R.id.exception_view);
        mLoadingView = (LoadingView) findViewById(R.id.loading_view);
        mTitleView = (RelativeLayout) findViewById(R.id.wrap_web_title_view);
        mCoverTitleView = (RelativeLayout) findViewById(R.id.cover_title_view);
        mCoverBack = (ImageView) findViewById(R.id.cover_title_back);
        ReflectUtil.setViewNightMode(mCoverBack, 0);
        mCoverBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView backImg = (ImageView) findViewById(R.id.title_back);
        ReflectUtil.setViewNightMode(backImg, 0);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Refresh repeats the same load path that onCreate chose, based on mType.
        mExceptionView.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isH5Detail()) {
                    loadH5DetailData();
                } else {
                    switchViewStatus(LOAD_TYPE_LOADING);
                    loadContent(getUrl());
                }
            }
        });
        setupWebView();
        WindowUtils.setSystemBarStyle(this, true);
        adapterSystemUI();
    }

    /**
     * Configures a new WebView. It adds the scroll-driven title fade on API 23+, sets the view and
     * chrome clients with font scaling, and enables JavaScript, DOM storage, database and app
     * cache. It also exposes JsInterface and applies the night setting to WebSettings.
     */
    private void initWebView(final CommonWebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (mState != LOAD_TYPE_SUCCESS) { // 只有加载完成才能进行颜色变化
                        return;
                    }

                    if (mType == TYPE_H5 || mType == TYPE_H5_TEMPLATE) {
                        // Alpha grows linearly and reaches 1 at scrollY 800, since 800 × 0.00125 =
                        // 1. At scrollY 400 the title is at 0.5 and the cover back button at 0.5;
                        // past 800 the title is opaque and the back button invisible.
                        float alpha = Math.min(scrollY * 0.00125f, 1);
                        if (mTitleView != null) {
                            mTitleView.setAlpha(alpha);
                        }
                        if (mCoverBack != null) {
                            mCoverBack.setAlpha(1 - alpha);
                        }
                    }
                }
            });
        }

        // The WebView itself is passed as the IBridge as well as the target view.
        HtmlWebViewClient mViewClient = new DetailWebViewClient(this, webView, webView);
        float appFontScaleRatio = FontUtils.getAppFontScaleRatio(FontUtils.getFontScale(this));
        LogUtil.debug(TAG, "appFontScaleRatio = " + appFontScaleRatio);
        // Enables font multiples with the app's font scale ratio and a ceiling of 1.88, the same
        // limit sent to pages in their URL.
        mViewClient.setFontMultiple(true, appFontScaleRatio, 1.88f);
        webView.setWebViewClient(mViewClient);
        webView.setWebChromeClient(new DetailChromeClient(this));
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webView.setClickable(true);
        webView.setScrollContainer(false);
        webView.setDrawingCacheEnabled(false);

        webSettings.setLoadWithOverviewMode(true);
        mJsInterface = new JsInterface(this);
        // Pages in this WebView can call the JsInterface methods through the JavaScript object
        // named "request"; showPage also reads its title.
        webView.addJavascriptInterface(mJsInterface, "request");
        // Remote debugging is turned on whenever the base URL is not the production one. This
        // static setting affects every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(
                !TextUtils.equals("https://tips.vendor.example", TipsUtil.getBaseUrl()));
        if (mUnderNightMode) {
            ReflectUtil.setWebSettingsNightMode(webSettings, 2);
        } else {
            ReflectUtil.setWebSettingsNightMode(webSettings, 0);
        }
    }

    private void setupTitle() {

    }

    private void setupWebView() {
        releaseAndBuildWebView();
    }

    /**
     * Does nothing before mContentContainer is found. Any existing WebView is detached and
     * destroyed, and a new one is created but not attached; addWebView attaches it when the page
     * first becomes visible.
     */
    private void releaseAndBuildWebView() {
        if (mContentContainer == null) {
            return;
        }
        if (mWebView != null) {
            mContentContainer.removeView(mWebView);

            mWebView.clearCache(true);
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }
        // The application context is used instead of the activity, so the WebView does not hold
        // the activity as its context.
        Context context = TipsSdk.getInstance().getAppContext();
        if (mWebView == null) {
            try {
                LogUtil.warn(TAG, "create credential protected context.");
                // Reflection reaches Context.createCredentialProtectedStorageContext; on any
                // failure the plain application context is kept.
                Method method = Class.forName("android.content.Context")
                        .getMethod("createCredentialProtectedStorageContext");
                context = (Context) method.invoke(TipsSdk.getInstance().getAppContext());
            } catch (Exception e) {
                LogUtil.warn(TAG, "create credential protected context error.");
            }
            try {
                // If construction throws, the error is only logged and mWebView stays null;
                // callers such as loadContent and onKeyDown check for null.
                mWebView = new CommonWebView(context);
                mWebView.setHorizontalScrollBarEnabled(false);
                mWebView.setVerticalScrollBarEnabled(false);
                mWebView.setNestedScrollingEnabled(false);
                // Colour 0 is fully transparent, so the container background shows through until
                // content draws.
                mWebView.setBackgroundColor(0);
                initWebView(mWebView);
            } catch (Throwable e) {
                LogUtil.errorWithThrowable(TAG, e);
            }
        }
    }

    /**
     * Cancels both background tasks and drops queued messages, then nulls the handler so a task
     * already running finds no handler and posts nothing.
     */
    @Override
    protected void onDestroy() {
        destroyWebView();
        WorkerExecutor.getInstance().cancel(mReadJsFileRunnable);
        WorkerExecutor.getInstance().cancel(mLoadDetailRunnable);
        mMainHandler.removeCallbacksAndMessages(null);
        mMainHandler = null;
        super.onDestroy();
    }

    /**
     * Detaches the container from its parent before destroying the WebView; the WebView is cleaned
     * up only when the container exists.
     */
    private void destroyWebView() {
        if (mContentContainer != null) {
            mContentContainer.removeAllViews();
        }
        if (mContentContainer != null) {
            ViewParent parent = mContentContainer.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mContentContainer);
            }
            if (mWebView != null) {
                mWebView.clearCache(true);
                mWebView.stopLoading();
                mWebView.getSettings().setJavaScriptEnabled(false);
                mWebView.clearHistory();
                mWebView.clearView();
                mWebView.removeAllViews();
                mWebView.setWebChromeClient(null);
                mWebView.setWebViewClient(null);
                mWebView.destroy();
            }
        }
    }

    /**
     * Marks the load as failed before switching, so later showPage calls for this page are ignored
     * until the next load clears the flag.
     */
    public void onDetailPageLoadError() {
        LogUtil.error(TAG, "onDetailPageLoadError...");
        mLoadError = true;
        switchViewStatus(LOAD_TYPE_FAILED);
    }

    /**
     * 页面加载失败或成功控制.
     *
     * @param state 加载状态
     */
    private void switchViewStatus(int state) {
        // Exactly one of content, loading view and exception view is visible for each valid state.
        // An unknown state returns without touching the navigation bar.
        switch (state) {
            case LOAD_TYPE_LOADING:
                // A fresh load starts with no error, which lets showPage and handleLoadError act
                // again.
                mLoadError = false;
                mState = LOAD_TYPE_LOADING;
                UIUtil.setViewVisibility(mContentContainer, View.GONE);
                UIUtil.setViewVisibility(mLoadingView, View.VISIBLE);
                UIUtil.setViewVisibility(mExceptionView, View.GONE);
                break;
            case LOAD_TYPE_SUCCESS:
                mState = LOAD_TYPE_SUCCESS;
                UIUtil.setViewVisibility(mContentContainer, View.VISIBLE);
                UIUtil.setViewVisibility(mLoadingView, View.GONE);
                UIUtil.setViewVisibility(mExceptionView, View.GONE);
                break;
            case LOAD_TYPE_FAILED:
                mState = LOAD_TYPE_FAILED;
                UIUtil.setViewVisibility(mContentContainer, View.GONE);
                UIUtil.setViewVisibility(mLoadingView, View.GONE);
                UIUtil.setViewVisibility(mExceptionView, View.VISIBLE);
                if (mExceptionView != null) {
                    // The exception view gets type 2 when a network is available and type 1 when
                    // it is not.
                    if (NetworkUtils.isNetworkAvailable(this)) {
                        mExceptionView.setExceptionType(2);
                    } else {
                        mExceptionView.setExceptionType(1);
                    }
                }
                // The title bar is raised and shown on failure so its back button stays reachable
                // over the exception view.
                if (mTitleView != null) {
                    mTitleView.bringToFront();
                    UIUtil.setViewVisibility(mTitleView, View.VISIBLE);
                }
                break;
            default:
                return;
        }
        // The navigation colour depends on mLoadError, so it is recomputed after every state
        // change.
        adapterSystemUI();
    }

    /**
     * Returns true only when it actually attached the WebView, and false when the container is
     * missing or the WebView is already its first child. For types 5 and 8 it drops the BELOW rule
     * from the content wrapper's layout params.
     */
    private boolean addWebView() {
        if (mContentContainer != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mWrapContent.getLayoutParams();
            if (mType == TYPE_H5 || mType == TYPE_H5_TEMPLATE) {
                lp.removeRule(RelativeLayout.BELOW);
            }
            View contentView = mContentContainer.getChildAt(0);
            if (contentView != mWebView) {
                LogUtil.info(TAG, "addWebView: add view...");
                FrameLayout.LayoutParams flp =
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT);
                mContentContainer.addView(mWebView, flp);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.info(TAG, "onKeyDown: ...");
        // Back first walks the WebView's history. The error flag is cleared so the previous page
        // can show again, and only when there is no history does the activity handle back itself.
        if (mWebView != null && keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                LogUtil.info(TAG, "onKeyDown: webView back...");
                mLoadError = false;
                mWebView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The fetch runs on WorkerExecutor, and the result reaches onH5ResponseInfo through
     * MainHandler on the main thread.
     */
    private void loadH5DetailData() {
        if (mLoadDetailRunnable == null) {
            mLoadDetailRunnable = new LoadTask(this, LOAD_DETAIL_TYPE);
        }
        WorkerExecutor.getInstance().cancel(mLoadDetailRunnable);
        WorkerExecutor.getInstance().post(mLoadDetailRunnable);
    }

    /**
     * Runs on a worker thread and blocks on the network request. The device parameter map from
     * TipsUtil2 is filled in directly with id, type, app info and metadata. fromFlag is sent only
     * when it parses above -1: "3" is sent, while the default "-1" is left out.
     */
    private Result<WebDetail> loadDetailInfo(Context context, String id, int type, String fromFlag) {
        AppInfoHelper.init();

        Map<String, String> headParams = TipsUtil2.getDeviceParams(context);
        Map<String, String> params = headParams;
        params.put("id", id);
        params.put("type", String.valueOf(type));
        if (!TextUtils.isEmpty(fromFlag) && Integer.parseInt(fromFlag) > -1) {
            params.put("fromFlag", fromFlag);
        }
        params.put("appInfo", TipsUtil2.getAppInfoString(context));
        params.put("metaDataInfo", TipsUtil2.getMetaDataInfo(context));
        String url = TipsUtil.getBaseUrl() + "/v5/tips/getBannerInfoByType";
        return JsonRequester.request(params, LOAD_WEB_H5_DETAIL_TAG, url, WebDetail.class);
    }

    /**
     * 处理返回的网络请求
     *
     * @param result
     */

    private void onH5ResponseInfo(Result<WebDetail> result) {
        // A null result, an unsuccessful result, a missing value or an empty jump URL all show the
        // failure view. Otherwise isSdk=true and the font parameters are appended, using '?' or
        // '&' depending on the existing query. For example, "page.html" becomes
        // "page.html?isSdk=true&maxFontScaleRatio=1.88&fontMultiple=true", and "page.html?a=1"
        // becomes "page.html?a=1&isSdk=true&...".
        if (result == null) {
            switchViewStatus(LOAD_TYPE_FAILED);
            return;
        }
        WebDetail values = result.getValue();
        if (values == null || !result.isSuccess() || TextUtils.isEmpty(values.getJumpH5Url())) {
            switchViewStatus(LOAD_TYPE_FAILED);
        } else {
            String jumpH5Url = values.getJumpH5Url();
            StringBuilder url = new StringBuilder(jumpH5Url);
            boolean isSdk = true;
            url.append(jumpH5Url.contains("?") ? "&" : "?").append("isSdk=").append(isSdk);
            // 支持字体变化
            url.append("&maxFontScaleRatio=1.88&fontMultiple=true");
            String urlH5 = url.toString();
            loadContent(urlH5);
            LogUtil.debug(TAG, "jumpH5Url:" + urlH5);
        }
    }

    /**
     * Background job for WorkerExecutor. Action 1 reads the night mode script from a raw resource,
     * and action 2 fetches the H5 detail info. It holds the activity weakly and posts its result
     * to MainHandler.
     */
    private static final class LoadTask implements Runnable {
        private int mAction;
        private WeakReference<TipsDetailActivity> mActivityRef;

        LoadTask(TipsDetailActivity context, int action) {
            mActivityRef = new WeakReference<>(context);
            mAction = action;
        }

        @Override
        public void run() {
            if (mActivityRef == null) {
                return;
            }
            TipsDetailActivity activity = mActivityRef.get();
            if (activity == null) {
                return;
            }
            Object obj = null;
            Handler handler = null;
            // Defaults to the night-script message; the detail branch overrides it with
            // LOAD_H5_DETAIL_INFO.
            int msgWhat = MSG_WHAT_NIGHT_MODE_JS_FILE_READ_COMPLETE;
            switch (mAction) {
                case MSG_WHAT_NIGHT_MODE_JS_FILE_READ_COMPLETE:
                    String jsStr = UIUtil.readRawResource(activity, R.raw.night_mode_js);
                    // An empty or unreadable script sends no message, so night styling is not
                    // applied.
                    if (TextUtils.isEmpty(jsStr)) {
                        return;
                    }
                    obj = jsStr;
                    handler = activity.mMainHandler;
                    break;
                case LOAD_DETAIL_TYPE:
                    obj = activity.loadDetailInfo(activity, activity.mId, activity.mType, activity.mFromFlag);
                    handler = activity.mMainHandler;
                    msgWhat = LOAD_H5_DETAIL_INFO;
                    break;
                default:
                    return;
            }
            // After onDestroy the handler field is null and the result is dropped.
            if (handler == null) {
                return;
            }
            Message message = Message.obtain(handler, msgWhat, obj);
            message.sendToTarget();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the exception view's icon animation when the activity is no longer visible.
        if (mExceptionView != null) {
            mExceptionView.stopIconAnimation();
        }
    }

    static {
        // Hosts are matched with endsWith, so any subdomain of this suffix passes. Because of the
        // leading dot, a host equal to the suffix without it does not match.
        ALLOW_URLS.add(".vendor.example");
    }
}
