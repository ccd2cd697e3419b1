/*
 * Shows a closed-beta exam page in a WebView and connects it to a presenter. After initView sizes
 * the layout, startWork gets the exam URL from the presenter, builds the WebView inside examLayout
 * and loads it. A loading row shows until the page finishes; then the exam fades in, or the
 * activity closes if the main frame failed. The page calls back through the JavaScript object
 * "native", and presenter outcomes arrive through onError (codes mapped to dialogs) and
 * onApplyResult (passed on to the page). Every exit goes through finish, which sets result code
 * 1001.
 */
package com.evmerel.trialversion.closedbeta.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.evmerel.trialversion.TrialInfoManager;
import com.evmerel.trialversion.closedbeta.contract.IExamContract;
import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.evmerel.trialversion.closedbeta.presenter.ExamPresenter;
import com.evmerel.updater.R;
import com.evmerel.updater.ui.customactivity.DialogButtonStyleRom13;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.ReflectUtils;
import com.evmerel.updater.utils.UiUtils;
import com.vivo.updaterbaseframe.mvp.BasePresenter;
import com.vivo.vivowidget.AnimButton;

public class ExamActivity extends CustomExamActivity implements IExamContract.IExamView {

    private LinearLayout progressLayout; // webview初始化loading页面
    private FrameLayout examLayout; // 考试页面
    private AnimButton controllerButton;
    private TextView checkingHint;
    private ProgressBar progressBar;
    private WebView webView; // webview页面
    /**
     * Together with lastToastTime this throttles showVerifyFailedToast. lastToastTime holds the
     * wall-clock millis of the last toast actually shown.
     */
    private Toast toast;
    private long lastToastTime = 0L;

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_exam;
    }

    @Override
    protected BasePresenter getPresenter() {
        // Each call returns a new presenter from createPresenter. The later casts of mPresenter to
        // IExamPresenter depend on createPresenter returning that type.
        return createPresenter();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The page's setLastContent function is called while the WebView is still alive,
            // because a destroyed WebView cannot run script. No result is awaited.
            webView.evaluateJavascript("javascript:setLastContent()", null);
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void initView() {
        initTitle(R.id.bbk_title_view, getString(R.string.join_closed_beta_title));
        progressLayout = findViewById(R.id.progressbar_layout);
        examLayout = findViewById(R.id.exam_layout); // 页面加载完成时显示
        controllerButton = findViewById(R.id.controller_button);
        checkingHint = findViewById(R.id.checking_hint);
        progressBar = findViewById(R.id.progressbar);
        updateMargins();
        // The first matching branch wins, so isTier takes priority over the ROM checks, and the
        // 12.0 test is tried before the 9.0 test.
        if (APIVersionUtils.isTier()) {
            controllerButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.install_button_bg_blue_selector, null));
        } else if (APIVersionUtils.isOverRom(12.0f)) {
            controllerButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.install_button_bg_blue_selector_12, null));
        } else if (APIVersionUtils.isOverRom(9.0f)) {
            controllerButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.install_button_bg_blue_selector_9, null));
        } else {
            controllerButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.install_button_bg_blue_selector, null));
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) controllerButton.getLayoutParams();
        layoutParams.bottomMargin -= UiUtils.getNavigationBarHeight(this);

        // Runs after updateMargins. When the current density differs from the default, it
        // recomputes the exam margins from the base dimen, so its values replace those set by
        // updateMargins.
        adjustForDensity();
        if (APIVersionUtils.isOcean()) {
            applyOceanLayout();
        }
    }

    private void applyOceanLayout() {
        // Stacks the loading row vertically: the spinner is centred with no end margin, and the
        // hint sits below it with a top margin.
        progressLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams progressLayoutParams = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
        progressLayoutParams.gravity = Gravity.CENTER;
        progressLayoutParams.setMarginEnd(0);
        progressBar.setLayoutParams(progressLayoutParams);

        LinearLayout.LayoutParams checkingHintLayoutParams = (LinearLayout.LayoutParams) checkingHint.getLayoutParams();
        checkingHintLayoutParams.setMargins(
                0,
                getResources().getDimensionPixelSize(R.dimen.check_hint_margin_top),
                0, 0);
        checkingHint.setLayoutParams(checkingHintLayoutParams);

    }

    private void adjustForDensity() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics report the density of the whole display, which is compared with the system
        // default below.
        wm.getDefaultDisplay().getRealMetrics(dm);
        float presentDensity = dm.densityDpi; // 当前density
        int systemDefDensity = UiUtils.getDefaultDisplayDensity(0); // 系统默认density
        // The zero check keeps the division below from dividing by zero.
        if (presentDensity != 0 && presentDensity != systemDefDensity) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) examLayout.getLayoutParams();
            int margin = (int) getResources().getDimension(R.dimen.ui_margin_start_and_end);
            // int divided by float gives a float ratio, and the compound assignment truncates the
            // result back to int. For example, base 48 px at default 480 and current 540 gives 48
            // × 0.889 = 42.67, so the margin becomes 42.
            margin *= (systemDefDensity / presentDensity);
            layoutParams.setMarginStart(margin);
            layoutParams.setMarginEnd(margin);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation and window mode may have changed, so both margin passes run again in the
        // same order as in initView.
        updateMargins();
        adjustForDensity();
    }

    private void updateMargins() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) examLayout.getLayoutParams();
        int margin = (int) this.getResources().getDimension(R.dimen.ui_margin_start_and_end);
        // Widened only for isOcean in break mode while in portrait. The int is scaled and
        // truncated, so 48 px becomes 72 px.
        if (APIVersionUtils.isOcean() && UiUtils.isBreakMode(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            margin *= 1.5;
        }
        layoutParams.setMarginStart(margin);
        layoutParams.setMarginEnd(margin);
    }

    @Override
    public void startWork() {
        loadExamUrl();
    }

    private void loadExamUrl() {
        // With an empty URL nothing is built, and the loading row stays on screen.
        String url = ((IExamContract.IExamPresenter) mPresenter).getExamFullUrl();
        if (!TextUtils.isEmpty(url)) {
            setupWebView(url);
            // setupWebView leaves webView null if the constructor throws, so loading is skipped in
            // that case.
            if (webView != null) {
                LogUtils.encryptStringLog(this, "Updater/ExamActivity", "exam:", url);
                webView.loadUrl(url);
            }
        } else {
            LogUtils.i("Updater/ExamActivity",  "url empty.");
        }
    }

    private void setupWebView(String url) {
        try {
            webView = new WebView(this);
        } catch (Exception e) {
            LogUtils.i("Updater/ExamActivity", "webView init error");
            return;
        }
        webView.setWebViewClient(new WebViewClient() {
            // MAX_VALUE means no main-frame error has been seen. onPageFinished uses this value to
            // decide between showing the page and closing.
            private int pageErrorCode = Integer.MAX_VALUE;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded inside this same WebView instead of being handed to another
                // app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError error) {
                super.onReceivedError(webView, webResourceRequest, error);
                int errorCode = error.getErrorCode();
                LogUtils.i("Updater/ExamActivity", "onReceivedError: " + errorCode + "   des:" + error.getDescription());
                // Errors on sub-resources such as images or scripts are only logged. Only a
                // main-frame error marks the page as failed.
                if (webResourceRequest.isForMainFrame()) {
                    pageErrorCode = errorCode;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressLayout.setVisibility(View.GONE);
                // With no main-frame error, examLayout fades in with a duration argument of 300.
                // The listener adds nothing beyond the default behaviour.
                if (pageErrorCode == Integer.MAX_VALUE){
                    UiUtils.appearView(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                        }
                    }, 300, new View[]{examLayout});
                } else {
                    LogUtils.i("Updater/ExamActivity", "onPageFinished error: " + pageErrorCode);
                    // A failed page closes the screen directly, and the caller receives result
                    // code 1001 through finish.
                    finish();
                }
            }
        });
        webView.setBackgroundColor(Color.TRANSPARENT);
        examLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Text zoom is set after the shared setup and pinned at 100, so the system font scale does
        // not resize page text.
        CommonUtils.setupWebView(webView, url, false);
        webView.getSettings().setTextZoom(100);
        // Exposes this activity's @JavascriptInterface methods to the page as the object "native".
        webView.addJavascriptInterface(this, "native");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a day/night switch made while away is picked up. It applies
        // only when a WebView exists, on API 31 or later, and when ISEXPORT is true.
        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ConstantsUtils.ISEXPORT) {
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    webView.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
                } else {
                    // On API 33 and later the darkening switch is reached by reflection on the
                    // settings object instead of setForceDark.
                    ReflectUtils.invokeDeclaredMethod(webView.getSettings(), "setAlgorithmicDarkeningAllowed", true);
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    webView.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
                } else {
                    ReflectUtils.invokeDeclaredMethod(webView.getSettings(), "setAlgorithmicDarkeningAllowed", false);
                }
            }
        }
    }

    protected IExamContract.IExamPresenter createPresenter() {
        return new ExamPresenter();
    }

    private void showVerifyFailedToast() {
        LogUtils.i("Updater/ExamActivity", "toastVerifyFailed");
        // The first failure always shows a toast. Later ones show only if more than 2000 ms have
        // passed since the last shown toast; otherwise they are dropped. For example, calls at 0,
        // 1500 and 2600 ms show, drop, and show again.
        if (toast == null) {
            toast = Toast.makeText(this, R.string.submit_error_tips, Toast.LENGTH_SHORT);
            toast.show();
            lastToastTime = System.currentTimeMillis();
        } else {
            long current = System.currentTimeMillis();
            if (current - lastToastTime > 2000) {
                toast.cancel();
                toast = Toast.makeText(this, R.string.submit_error_tips, Toast.LENGTH_SHORT);
                toast.show();
                lastToastTime = current;
            }
        }
    }

    @Override
    public void onError(int errorCode) {
        LogUtils.i("Updater/ExamActivity", "showOneDialog:" + errorCode);
        // 1000 and 1207 show the same network-failure text, 1201 is submit success, and 1200 means
        // the beta has ended. Any other code is only logged.
        switch (errorCode) {
            case 1000:
                netErrorDialog = newAlertBuilder(this)
                        .setTitle(R.string.submit_failed_tips_title)
                        .setMessage(R.string.submit_failed_due_to_net)
                        .setPositiveButton(R.string.network_setting, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                JumpUtils.jumpToConnectNetwork(ExamActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            // The empty listener lets "no" just close the dialog while the exam
                            // stays open.
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).create();
                // Touching outside is ignored, but the back key can still cancel the dialog.
                netErrorDialog.setCanceledOnTouchOutside(false);
                netErrorDialog.setOnShowListener(new DialogButtonStyleRom13(this));
                netErrorDialog.show();
                break;
            case 1201:
                // The beta title is filled into the success message when it is available. If the
                // info or its beta info is null, a blank title is used instead.
                ClosedBetaInfo closedBetaInfo = TrialInfoManager.getInstance().getClosedBetaInfo();
                String gameTitle = "";
                if (closedBetaInfo != null && closedBetaInfo.getBetaInfo() != null) {
                    gameTitle = closedBetaInfo.getBetaInfo().getAlphaTitle();
                }
                String message = String.format(getString(R.string.submit_succeed_tips), gameTitle);
                successDialog = newAlertBuilder(this)
                        .setTitle(R.string.submit_succeed_tips_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ExamActivity.this.finish();
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ExamActivity.this.finish();
                            }
                        }).create();
                successDialog.setCanceledOnTouchOutside(false);
                successDialog.show();
                break;
            case 1200:
                finishedDialog = newAlertBuilder(this)
                        .setTitle(R.string.closed_beta_finished_tips_title)
                        .setMessage(R.string.closed_beta_finished_tips)
                        .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ExamActivity.this.finish();
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ExamActivity.this.finish();
                            }
                        }).create();
                finishedDialog.setCanceledOnTouchOutside(false);
                finishedDialog.show();
                break;
            case 1207:
                submitFailedDialog = newAlertBuilder(this)
                        .setTitle(R.string.submit_failed_tips_title)
                        .setMessage(R.string.submit_failed_due_to_net)
                        .setPositiveButton(R.string.network_setting, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                JumpUtils.jumpToConnectNetwork(ExamActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).create();
                submitFailedDialog.setCanceledOnTouchOutside(false);
                submitFailedDialog.setOnShowListener(new DialogButtonStyleRom13(this));
                submitFailedDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onApplyResult(boolean result) {
        if (webView != null) {
            // The boolean is passed as the quoted string 'true' or 'false' to the page's isSubmit
            // function.
            webView.evaluateJavascript("javascript:isSubmit('" + result + "')", null);
        }
    }

    @JavascriptInterface
    public String getDomain() {
        // Returns the value directly, because this getter touches no views.
        return HttpUtils.getServerAddress("", this);
    }

    @JavascriptInterface
    public void verifyError() {
        // Bridge methods run on a WebView background thread, so toast work is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showVerifyFailedToast();
            }
        });
    }

    @JavascriptInterface
    public void verifySucceed(final String nickName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The nickname the page verified is passed to the presenter's apply on the UI
                // thread.
                LogUtils.encryptStringLog(ExamActivity.this, "Updater/ExamActivity", "verifySucceed-", nickName);
                ((IExamContract.IExamPresenter) mPresenter).apply(nickName);
            }
        });
    }

    @JavascriptInterface
    public void toBbsRegister() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.i("Updater/ExamActivity", "toBbsRegister");
                ((IExamContract.IExamPresenter) mPresenter).toBbsRegister();
            }
        });
    }

    @Override
    public void finish() {
        // Every way out, including page errors, dialog exits and back presses, reports result code
        // 1001 to the caller.
        setResult(1001);
        super.finish();
    }
}
