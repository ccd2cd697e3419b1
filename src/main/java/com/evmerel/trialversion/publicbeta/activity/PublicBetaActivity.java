/*
 * Shows the public beta enrollment screen: a logo header, a web-loaded beta log, a tips line and
 * one action button whose text and style follow a numeric status. Once the main thread is idle,
 * startWork has the presenter clear the notification and fetch beta info. The presenter answers
 * through showBetaInfo, which stores the status and animates between the loading layout and the
 * content views, and through showError, which opens dialogs. A button click applies or asks to
 * withdraw, depending on the stored status. fitMultiDisplay and applyFoldableMargins adjust
 * margins when the display, orientation or window mode changes.
 */
package com.evmerel.trialversion.publicbeta.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.evmerel.trialversion.publicbeta.contract.IPublicBetaContract;
import com.evmerel.trialversion.publicbeta.model.bean.PublicBetaInfo;
import com.evmerel.trialversion.publicbeta.presenter.PublicBetaPresenter;
import com.evmerel.updater.R;
import com.evmerel.updater.ui.UpdaterR;
import com.evmerel.updater.ui.customactivity.DialogButtonStyleRom13;
import com.evmerel.updater.ui.widget.LogScrollView;
import com.evmerel.updater.ui.widget.LogView;
import com.evmerel.updater.ui.widget.Logo;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LanguageUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SpringEffectHelper;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.updaterbaseframe.mvp.BasePresenter;
import com.vivo.widget.common.AnimRelativeLayout;

import java.text.NumberFormat;

/**
 * Display the public beta information
 */
public class PublicBetaActivity extends CustomPublicBetaActivity implements View.OnClickListener, IPublicBetaContract.IPublicBetaView {

    /**
     * Container for the header logo. It is shifted upward while the log scrolls, and its top
     * margin is set in fitMultiDisplay.
     */
    private RelativeLayout logoLayout;

    private TextView betaVersion;
    private Logo logo;
    private ImageView fosLogo;
    private LogView logView;
    private TextView betaTips;
    private AnimRelativeLayout controllerButtonLayout;
    private Button controllerButton;

    private View loadingLayout;
    private ProgressBar checkingProgressBar;
    private TextView checkingHint;

    /**
     * Last status passed to showBetaInfo. It starts at 0, so the first real status always renders.
     * onClick reads it to decide between applying and confirming withdrawal.
     */
    private int status;

    /**
     * Two background and text-color pairs, loaded once in initView. updateButtonStyle swaps
     * between them instead of reloading resources on every status change.
     */
    private Drawable stressButtonBackground;
    private Drawable weekButtonBackground;
    private ColorStateList stressTextColor;
    private ColorStateList weakTextColor;
    /**
     * Initialized to -1 so that the first fitMultiDisplay call never matches the cache and always
     * applies margins.
     */
    private int lastDisplayId = -1;
    private int lastOrientation = -1;

    /**
     * Inflated only in the isOcean branch of initView, so it stays null on other styles;
     * applyFoldableMargins returns early in that case.
     */
    private View originLogo;

    protected IPublicBetaContract.IPublicBetaPresenter createPresenter() {
        return new PublicBetaPresenter();
    }

    @Override
    protected BasePresenter getPresenter() {
        // Builds a new PublicBetaPresenter on every call rather than returning a stored one.
        return createPresenter();
    }

    @Override
    public int getLayoutId() {
        // The rom13 layout holds the origin_logo_rom13 stub that initView inflates on this style;
        // the other layout holds the origin_logo and fos_logo stubs.
        if (APIVersionUtils.isOcean()){
            return R.layout.activity_public_beta_rom13;
        }
        return R.layout.activity_public_beta;
    }

    @Override
    public void initView() {
        initTitle(R.id.bbk_title_view, getString(R.string.osupdater));

        betaVersion = findViewById(R.id.beta_version);
        betaTips = findViewById(R.id.beta_tips);
        controllerButton = findViewById(R.id.controller_button);
        loadingLayout = findViewById(R.id.beta_loading);
        checkingProgressBar = loadingLayout.findViewById(R.id.checking_progressbar);
        checkingHint = loadingLayout.findViewById(R.id.checking_hint);
        logView = findViewById(R.id.log_view);
        // The drawables and color lists are kept in fields because updateButtonStyle swaps them on
        // each status change.
        stressButtonBackground = ResourcesCompat.getDrawable(getResources(), UpdaterR.Drawable.stress_button_background_id, null);
        weekButtonBackground = ResourcesCompat.getDrawable(getResources(), UpdaterR.Drawable.week_button_background_id, null);
        weakTextColor = getResources().getColorStateList(UpdaterR.Color.weak_bg_text_color_id, null);
        stressTextColor = getResources().getColorStateList(UpdaterR.Color.stress_selector_text_color_id, null);
        controllerButtonLayout = findViewById(R.id.controller_button_layout);
        // Clicks are handled on the wrapping layout, not on the button, so onClick checks the
        // layout's id.
        controllerButtonLayout.setOnClickListener(this);
        // Makes the button report itself as clickable with a click action, so accessibility
        // services can activate it even though the click listener is on its parent layout.
        controllerButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                info.setClickable(true);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                super.onInitializeAccessibilityNodeInfo(host, info);
            }
        });
        // With TalkBack running on the Ocean style, focus moving into the web content does not
        // scroll the outer scroll view by itself. When a WebView child gains accessibility focus,
        // the delegate scrolls the outer view by the amount getWebNeedScrollY reports.
        if (CommonUtils.isTalkBackServiceOn(this) && APIVersionUtils.isOcean()) {
            logView.setTalkBackMode(true, 280);
            LogScrollView logScrollView = findViewById(R.id.log_scroll_view);
            logView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        if (TextUtils.equals(event.getClassName(), WebView.class.getName())) {
                            LogUtils.i("Updater/OpenBetaActivity", "onRequestSendAccessibilityEvent:WebView");
                            logScrollView.smoothScrollBy(0, logView.getWebNeedScrollY(40));
                        }
                    }
                    return super.onRequestSendAccessibilityEvent(host, child, event);
                }
            });
        }
        logoLayout = findViewById(R.id.logo_layout);

        // Picks one header per style: the rom13 origin logo, the scalable Logo view, or a plain
        // ImageView. Only the matching ViewStub is inflated, so exactly one of originLogo, logo
        // and fosLogo becomes non-null.
        if (APIVersionUtils.isOcean()){
            originLogo = ((ViewStub) findViewById(R.id.origin_logo_rom13)).inflate();
            // Runs right after originLogo is inflated, because applyFoldableMargins does nothing
            // while that field is null.
            if (APIVersionUtils.isFoldable()) {
                applyFoldableMargins(getResources().getConfiguration());
            }
            TextView textView = originLogo.findViewById(R.id.origin_logo_flag);
            textView.setText(getString(R.string.public_bata_flag));
            UiUtils.setFontWeight(textView, 80);
            UiUtils.setFontWeight(originLogo.findViewById(R.id.origin_logo_welcome), 80);
            UiUtils.setNightMode(originLogo.findViewById(R.id.iv_origin_logo), 0);
            ScrollView scrollView=originLogo.findViewById(R.id.log_scroll_view);
            SpringEffectHelper.setSpringEffect(getContext(),scrollView,true);
        UiUtils.setFontWeight(betaVersion, 70);
        }else if (APIVersionUtils.isOriginOs()) {
            logo = (Logo) ((ViewStub) findViewById(R.id.origin_logo)).inflate();
            controllerButtonLayout.setAnimType(3);
        } else {
            fosLogo = (ImageView) ((ViewStub) findViewById(R.id.fos_logo)).inflate();
            // Swaps the image according to the display id string returned by VersionUtils.
            // Otherwise the stub's own image is kept.
            if (CommonUtils.showMonsterUIorIqooUi()) {
                if ("iQOO UI".equals(VersionUtils.getIqooDisplayId()) ){
                    fosLogo.setImageResource(R.drawable.logo_iqoo_ui);
                }else{
                    fosLogo.setImageResource(R.drawable.logo_iqoo_monster);
                }
            }
            // Deferred with post so the view has been measured; before layout its width and height
            // read 0. The pivot is set to the bottom center, for example width 300 gives pivotX
            // 150, so scaling shrinks the logo toward its base.
            fosLogo.post(new Runnable() {
                @Override
                public void run() {
                    int logoWidth = fosLogo.getWidth();
                    int logoHeight = fosLogo.getHeight();
                    fosLogo.setPivotX(logoWidth >> 1);
                    fosLogo.setPivotY(logoHeight);
                }
            });
            controllerButtonLayout.setAnimType(0);
        }


        //这段代码主要是在滑动logView的时候，渐变改变logo，这个逻辑只针对非Ocean系统
        if (!APIVersionUtils.isOcean()) {
            // Scale falls linearly from 1 to 0.74 over maxScrollY. For example, with maxScrollY
            // 200 and scrollY 100, k is 0.0013 and the scale is 0.87. At 200 or more the scale is
            // 0.74, because scrollY is clamped below.
            float maxScrollY = getResources().getDimension(R.dimen.logo_max_scroll_y);
            final float k = 0.26f / maxScrollY;
            logView.setMaxScrollY(maxScrollY);
            logView.setLogViewScrollListener(new LogView.LogViewScrollListener() {
                @Override
                public void onScroll(int scrollY) {
                    // The clamp stops the header from moving or shrinking past the limit set by
                    // logo_max_scroll_y.
                    if (scrollY > maxScrollY) {
                        scrollY = (int) maxScrollY;
                    }
                    float scale = 1f - k * scrollY;
                    // Compares the header's current offset with the new one and skips the update
                    // when they match, so repeated scroll callbacks at the clamp do no work.
                    if (-(int) logoLayout.getTranslationY() != scrollY) {
                        logoLayout.setTranslationY(-scrollY);
                        betaVersion.setTranslationY(-scrollY);
                        if (logo != null) {
                            logo.setScale(scale);
                        } else if (fosLogo != null) {
                            fosLogo.setScaleX(scale);
                            fosLogo.setScaleY(scale);
                        }
                    }
                }
            });
            controllerButtonLayout.setStrokeEnable(false);
        }

        // Runs last in initView, because fitMultiDisplay reads logView, logoLayout and, on Ocean
        // with TalkBack, originLogo, which are all assigned above.
        adjustLayoutForNavigationBar();

    }

    private void adjustLayoutForNavigationBar() {
        RelativeLayout.LayoutParams controllerButtonLayoutParams = (RelativeLayout.LayoutParams) controllerButtonLayout.getLayoutParams();
        // Subtracts the navigation bar height from the button's existing bottom margin. Each call
        // subtracts again, so this is meant to run once, from initView.
        controllerButtonLayoutParams.bottomMargin -= UiUtils.getNavigationBarHeight(this);
        fitMultiDisplay(getWindowManager().getDefaultDisplay().getDisplayId(), getResources().getConfiguration().orientation);
    }


    /**
     * 根据所在屏幕和方向调整日志和logo的上边距
     *
     * @param displayId
     * @param orientation
     */
    public void fitMultiDisplay(int displayId, int orientation) {
        LogUtils.v("Updater/OpenBetaActivity", "fitMultiDisplay:" + displayId + ", orientation:" + orientation);
        // Skips the work when neither the display nor the orientation changed, because
        // onConfigurationChanged fires for many unrelated changes.
        if (lastDisplayId == displayId && lastOrientation == orientation) {
            return;
        }

        lastDisplayId = displayId;
        lastOrientation = orientation;

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        float logViewPaddingTop;
        float logoPaddingTop;
        // Display id 0 uses the main-screen dimensions; any other id uses the back-screen
        // dimensions for both the log and the logo.
        if (displayId == 0) {
            if (APIVersionUtils.isOcean()){
                logViewPaddingTop = getResources().getDimension(R.dimen.beta_info_margin_top_rom13);
            }else {
                logViewPaddingTop = getResources().getDimension(R.dimen.beta_info_margin_top);
            }
            logoPaddingTop = getResources().getDimension(R.dimen.logo_margin_top_minus);
        } else {
            logViewPaddingTop = getResources().getDimension(R.dimen.beta_info_margin_top_back_screen);
            logoPaddingTop = getResources().getDimension(R.dimen.logo_margin_top_minus_back_screen);
        }

        if (!APIVersionUtils.isOcean()){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) logView.getLayoutParams();
            layoutParams.topMargin = (int) logViewPaddingTop;
            float logoHeightPaddingTop = getResources().getDimension(R.dimen.logview_padding_top);
            // Minimum web content height is the real screen height minus the log's top margin plus
            // the log padding. For example, 2400 − 600 + 40 gives 1840 px.
            float logViewPaddingLeft = metrics.heightPixels - logViewPaddingTop + logoHeightPaddingTop;
            logView.setWebViewMinHeight(logViewPaddingLeft);
        }

        RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) logoLayout.getLayoutParams();
        logoParams.topMargin = (int) logoPaddingTop;

        // With TalkBack on the Ocean style, the logo is anchored directly below the title bar with
        // a 9 dp gap, and originLogo's own top margin is cleared. This overrides the margin set
        // just above.
        if (APIVersionUtils.isOcean() && CommonUtils.isTalkBackServiceOn(this)) {
            logoParams.topMargin = UiUtils.dp2px(this, 9);
            logoParams.addRule(RelativeLayout.BELOW, R.id.bbk_title_view);
            RelativeLayout.LayoutParams logLayoutParams = (RelativeLayout.LayoutParams) originLogo.getLayoutParams();
            logLayoutParams.topMargin = 0;
        }
    }


    @Override
    public void onMovedToDisplay(int displayId, Configuration config) {
        LogUtils.v("Updater/OpenBetaActivity", "onMovedToDisplay displayId:" + displayId);
        // Called when the window moves to another display; fitMultiDisplay decides from the new id
        // whether margins need recomputing.
        fitMultiDisplay(displayId, config.orientation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.d("Updater/OpenBetaActivity", "onConfigurationChanged");
        fitMultiDisplay(getWindowManager().getDefaultDisplay().getDisplayId(), newConfig.orientation);
        // Below SDK 33 foldable margins follow configuration changes; from 33 on,
        // onMultiWindowModeChanged applies them instead. On any one device only one of the two
        // paths runs.
        if (APIVersionUtils.isFoldable() && Build.VERSION.SDK_INT < 33) {
            applyFoldableMargins(newConfig);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        LogUtils.i("Updater/OpenBetaActivity", "onMultiWindowModeChanged:" + isInMultiWindowMode);
        if (APIVersionUtils.isFoldable() && Build.VERSION.SDK_INT >= 33) {
            applyFoldableMargins(newConfig);
        }
    }

    /**
     * Adjusts horizontal margins and tip text size for foldables. This only changes LayoutParams
     * fields in place.
     */
    private void applyFoldableMargins(Configuration config) {
        if (originLogo == null) {
            return;
        }

        // A long screen or break mode selects the narrow layout: zero side margins for the logo
        // and log, the shared horizontal margin for the version text and button, and 14-size tips.
        // Otherwise, wide margins and 12-size tips are used.
        if (UiUtils.isScreenLong(config) || UiUtils.isBreakMode(this)) {
            RelativeLayout.LayoutParams logoParam = (RelativeLayout.LayoutParams) originLogo.getLayoutParams();
            logoParam.setMarginStart(0);
            logoParam.setMarginEnd(0);

            int marginDp = (int) getResources().getDimension(R.dimen.closed_beta_layout_margin_horizontal);
            RelativeLayout.LayoutParams viewParam = (RelativeLayout.LayoutParams) betaVersion.getLayoutParams();
            viewParam.setMarginStart(marginDp);
            viewParam.setMarginEnd(marginDp);
            FrameLayout.LayoutParams logViewPam = (FrameLayout.LayoutParams) ((RelativeLayout) logView.getParent()).getLayoutParams();
            logViewPam.setMarginStart(0);
            logViewPam.setMarginEnd(0);

            betaTips.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_14));

            int marginButton = (int) getResources().getDimension(R.dimen.closed_beta_layout_margin_horizontal);
            RelativeLayout.LayoutParams buttonParam = (RelativeLayout.LayoutParams) controllerButtonLayout.getLayoutParams();
            buttonParam.setMarginStart(marginButton);
            buttonParam.setMarginEnd(marginButton);
        } else {
            int marginLarge = (int) getResources().getDimension(R.dimen.beta_margin_h_large);
            RelativeLayout.LayoutParams logoParam = (RelativeLayout.LayoutParams) originLogo.getLayoutParams();
            logoParam.setMarginStart(marginLarge);
            logoParam.setMarginEnd(marginLarge);

            FrameLayout.LayoutParams logViewPam = (FrameLayout.LayoutParams) ((RelativeLayout) logView.getParent()).getLayoutParams();
            logViewPam.setMarginStart(marginLarge);
            logViewPam.setMarginEnd(marginLarge);

            betaTips.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_12));

            int buttonMargin = (int) getResources().getDimension(R.dimen.beta_button_margin_h_large);
            RelativeLayout.LayoutParams buttonParam = (RelativeLayout.LayoutParams) controllerButtonLayout.getLayoutParams();
            buttonParam.setMarginStart(buttonMargin);
            buttonParam.setMarginEnd(buttonMargin);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing extra yields -1, which means the activity was not opened from a notification,
        // so the presenter is not notified.
        int notiId = intent.getIntExtra("noti_id", -1);
        if (notiId != -1) {
            ((IPublicBetaContract.IPublicBetaPresenter) mPresenter).notiClickEventUp(notiId);
        }
    }

    /**
     * Only posts work to the main thread's queue, so the presenter calls below run after pending
     * layout and drawing are done, not during startup.
     */
    @Override
    public void startWork() {
        // 主线程空闲时再请求公测信息
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                LogUtils.i("Updater/OpenBetaActivity", "IdleHandler queueIdle");
                ((IPublicBetaContract.IPublicBetaPresenter) mPresenter).cancelNotification();
                ((IPublicBetaContract.IPublicBetaPresenter) mPresenter).fetchPublicBetaInfo();
                // Returning false removes the idle handler after one run; otherwise the fetch
                // would repeat every time the queue went idle.
                return false;
            }
        });

    }

    @Override
    public void showBetaInfo(final PublicBetaInfo info, int newStatus) {
        // A repeated status is ignored, even if the info object differs. A status like 107, which
        // triggers a refetch, therefore becomes the stored status, and the result that follows is
        // treated as new.
        if (status == newStatus){
            return;
        }

        status = newStatus;
        LogUtils.i("Updater/OpenBetaActivity", "refreshPublicBetaStatus:" + status);
        // Each case fades the content group (version, log, tips, button) in or out. It updates
        // texts and button state in onAnimationStart, so the new content is already set when the
        // views begin to appear. Unlisted codes change only the stored status.
        switch (status) {
            case 103://无内测资格
                // Hides the content and shows the loading layout with only a hint and no spinner.
                UiUtils.disappearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        checkingHint.setText(R.string.no_beta_plan);
                        checkingProgressBar.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                }, 300, betaVersion, logView, betaTips, controllerButtonLayout);
                break;
            case 104://申请名额
                // Shows the content with the version, the log, the remaining-quota text and an
                // enabled button in the strong style. In this state a click calls applyForBeta.
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        betaVersion.setText(String.format(getString(R.string.welcome_to_join_osupdater), info.getBetaInfo().getProjectVersion()));
                        loadBetaLog(info.getBetaInfo().getBetaLog());
                        String buildRemainText = buildRemainText(info);
                        betaTips.setText(buildRemainText);
                        controllerButtonLayout.setEnabled(true);
                        controllerButton.setEnabled(true);
                        updateButtonStyle(false);
                        controllerButton.setText(R.string.join_right_now);
                    }
                }, 300, betaVersion, logView, betaTips, controllerButtonLayout);
                break;
            case 105://名额已经满了
                // Shows the content with empty tips and a disabled button. The button is disabled
                // before updateButtonStyle runs, so on Ocean the stroke color is chosen for the
                // disabled state.
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        betaVersion.setText(String.format(getString(R.string.welcome_to_join_osupdater), info.getBetaInfo().getProjectVersion()));
                        loadBetaLog(info.getBetaInfo().getBetaLog());
                        betaTips.setText("");
                        controllerButtonLayout.setEnabled(false);
                        // Uses the weak style except on Ocean, where the strong style is used with
                        // the disabled stroke color.
                        updateButtonStyle(!APIVersionUtils.isOcean());
                        controllerButton.setEnabled(false);
                        controllerButton.setText(R.string.osupdater_number_beyond);
                    }
                }, 300, betaVersion, logView, betaTips, controllerButtonLayout);
                break;
            case 100://检测中
                // Uses a zero duration, so the checking spinner and hint appear at once while the
                // content is removed.
                UiUtils.disappearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        checkingHint.setText(R.string.osupdater_checking);
                        UiUtils.appearView(0, checkingProgressBar, loadingLayout);
                    }
                }, 0, betaVersion, logView, betaTips, controllerButtonLayout);
                break;
            case 101: //无网状态
                // Same fade-out as the failure case below, but with the no-network hint; the
                // spinner is hidden so only the message remains.
                UiUtils.disappearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        checkingHint.setText(R.string.network_disabled);
                        UiUtils.disappearView(0, checkingProgressBar);
                        UiUtils.appearView(0, loadingLayout);
                    }
                }, 300, betaVersion, logView, betaTips, controllerButtonLayout);
                break;
            case 102: //获取失败
                UiUtils.disappearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        checkingHint.setText(R.string.background_check_error);
                        UiUtils.disappearView(0, checkingProgressBar);
                        UiUtils.appearView(0, loadingLayout);
                    }
                }, 300, betaVersion, logView, betaTips, controllerButtonLayout);
                break;
            case 112://申请成功
                // Shows the expected push time in the tips. The enabled button now reads as the
                // exit action, and onClick answers it with the withdrawal confirmation dialog.
                // Ocean gets the weak style, other styles the strong one.
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        betaVersion.setText(String.format(getString(R.string.welcome_to_join_osupdater), info.getBetaInfo().getProjectVersion()));
                        loadBetaLog(info.getBetaInfo().getBetaLog());
                        String buildExpectPushText = buildExpectPushText(info);
                        betaTips.setText(buildExpectPushText);
                        controllerButtonLayout.setEnabled(true);
                        updateButtonStyle(APIVersionUtils.isOcean());
                        controllerButton.setEnabled(true);
                        controllerButton.setText(R.string.osupdater_exit_plan);
                    }
                }, 300, betaVersion, logView, betaTips, controllerButtonLayout);
                break;
            case 110://申请中
                // Only the button changes while a request is pending. It is disabled so repeated
                // taps cannot send another request; the texts from the previous state remain.
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        controllerButtonLayout.setEnabled(false);
                        controllerButton.setEnabled(false);
                        controllerButton.setText(R.string.osupdater_on_join_apply);
                    }
                }, 300, betaVersion, logView, betaTips, controllerButtonLayout);
                break;
            case 111://退出中
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        controllerButtonLayout.setEnabled(false);
                        controllerButton.setEnabled(false);
                        controllerButton.setText(R.string.osupdater_on_withdraw);
                    }
                }, 300, betaVersion, logView, betaTips, controllerButtonLayout);
                break;
            // Refetches beta info without changing any view.
            case 107:
                ((IPublicBetaContract.IPublicBetaPresenter) mPresenter).fetchPublicBetaInfo();
                break;
            default:
                break;
        }
    }


    /**
     * Builds the log address by appending display parameters, then compares it with the path the
     * log view already shows. An equal path only hides the loading layout, which avoids reloading
     * the same page when the status changes again.
     */
    private void loadBetaLog(String logUrl) {
        if (logView != null) {
            String currentPath = logView.getCurrentPath();
            logUrl += "?bgcolor=transparent";
            logUrl += "&isdarkmode=" + (CommonUtils.isDarkMode(this) ? 1 : 0);
            logUrl += "&version=" + CommonUtils.getLogStyleVersion();
            logUrl += "&version_new=" + CommonUtils.getLogStyleVersion();
            logUrl += "&language=" + LanguageUtils.matchLanguage(getApplicationContext());
            if (!TextUtils.isEmpty(logUrl)) {
                if (logUrl.equals(currentPath)) {
                    LogUtils.i("Updater/OpenBetaActivity", "has load");
                    UiUtils.disappearView(300, loadingLayout);
                } else {
                    logView.setLogContent(logUrl, new LogView.OnLogLoadListener() {
                        @Override
                        public void loadStart() {
                            LogUtils.i("Updater/OpenBetaActivity", "loadStart");
                            checkingHint.setText(R.string.osupdater_loading_log);
                            // Shows the loading layout with its spinner while the page loads;
                            // loadFailed keeps the layout with an error hint, and loadSucceed
                            // hides it.
                            UiUtils.appearView(300, loadingLayout, checkingProgressBar);
                        }

                        @Override
                        public void loadFailed(int sdkError) {
                            LogUtils.i("Updater/OpenBetaActivity", "loadFailed");
                            checkingHint.setText(R.string.error_unknown);
                            UiUtils.disappearView(300, checkingProgressBar);
                        }

                        @Override
                        public void loadSucceed() {
                            LogUtils.i("Updater/OpenBetaActivity", "loadSucceed");
                            UiUtils.disappearView(300, loadingLayout);
                        }
                    });
                }
            }
        }

    }

    /**
     * Returns an empty string when the info is missing or the expected push time is not after the
     * system time, which leaves the tips blank.
     */
    private String buildExpectPushText(PublicBetaInfo info) {
        String target = "";
        if (info != null && info.getBetaInfo() != null) {
            if (info.getBetaInfo().getExpectPushTime() > info.getBetaInfo().getSystemTime()) {
                // Divides the millisecond difference by 86,400,000 to get days. For example, 2.5
                // days floors to 2 and shows the day-count text. A difference of exactly 1.0 or
                // less fails day > 1 and shows the today text.
                float day = (info.getBetaInfo().getExpectPushTime() - info.getBetaInfo().getSystemTime()) * 1.0f / (1000 * 60 * 60 * 24);
                if (day > 1) {
                    long afterDay = Math.round(Math.floor(day));
                    target = String.format(getString(R.string.osupdater_expect_push_time), NumberFormat.getInstance().format(afterDay));
                } else {
                    target = getString(R.string.osupdater_expect_push_today);
                }
            }
        }
        return target;
    }

    /**
     * Chooses a time-based or count-based remaining text depending on getRemainType. Missing info,
     * or a negative remaining time with type 2, yields an empty string.
     */
    private String buildRemainText(PublicBetaInfo info) {
        String target = "";
        if (info != null && info.getBetaInfo() != null) {
            if (info.getRemainType() == 2) {
                long remainTimeInMillis = info.getRemainTimeInMillis();
                // The thresholds are strict, and the divisions are integer, so values truncate.
                // For example, exactly 86,400,000 ms is not more than a day and shows 24 hours, 25
                // hours shows 1 day, and 30 seconds shows 0 minutes.
                if (remainTimeInMillis > 24 * 60 * 60 * 1000) {
                    target = String.format(getString(R.string.osupdater_remain_time_day), NumberFormat.getInstance().format(remainTimeInMillis / (24 * 60 * 60 * 1000)));
                } else if (remainTimeInMillis > 60 * 60 * 1000) {
                    target = String.format(getString(R.string.osupdater_remain_time_hour), NumberFormat.getInstance().format(remainTimeInMillis / (60 * 60 * 1000)));
                } else if (remainTimeInMillis > 0) {
                    target = String.format(getString(R.string.osupdater_remain_time_minute), NumberFormat.getInstance().format(remainTimeInMillis / (60 * 1000)));
                } else if (remainTimeInMillis == 0) {
                    target = String.format(getString(R.string.osupdater_remain_time_minute), NumberFormat.getInstance().format(1));
                }
            } else {
                // Any other remain type shows the remaining enrollment count, formatted for the
                // current locale and appended to the label.
                target = getString(R.string.osupdater_remain_number) + NumberFormat.getInstance().format(info.getBetaInfo().getEnrollmentRemain());
            }
        }

        return target;
    }


    @Override
    public void showError(int errorCode) {
        LogUtils.i("Updater/OpenBetaActivity", "showOneDialog:" + errorCode);
        switch (errorCode) {
            case 1000:
                int ccsDownloadTips = R.string.network_setting_now ;
                if(APIVersionUtils.isPad()){
                    ccsDownloadTips = R.string.network_setting_now_pad;
                }
                // The network dialog and the apply-failed dialog both offer a jump to the network
                // settings screen; only these two get the rom13 button style on show.
                firstDialog = newAlertBuilder(this).setTitle(R.string.network_disconnect)
                        .setMessage(ccsDownloadTips)
                        .setPositiveButton(R.string.network_setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JumpUtils.jumpToConnectNetwork(PublicBetaActivity.this);
                            }
                        }).setNegativeButton(R.string.no, null).create();
                firstDialog.setCanceledOnTouchOutside(false);
                firstDialog.setOnShowListener(new  DialogButtonStyleRom13(this));
                firstDialog.show();
                break;
            case 1301:
                // The message text comes from the presenter, not from a fixed resource. The
                // positive button only closes the dialog.
                secondDialog = newAlertBuilder(this).setTitle(R.string.osupdater_join_tips_title)
                        .setMessage(((IPublicBetaContract.IPublicBetaPresenter) mPresenter).getNotAllowedApplyTips())
                        .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                secondDialog.setCanceledOnTouchOutside(false);
                secondDialog.show();
                break;
            case 1302:
                thirdDialog = newAlertBuilder(this).setTitle(R.string.apply_failed).setMessage(R.string.osupdater_join_failed_network)
                        .setPositiveButton(R.string.network_setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JumpUtils.jumpToConnectNetwork(PublicBetaActivity.this);
                            }
                        }).setNegativeButton(R.string.no, null).create();
                thirdDialog.setCanceledOnTouchOutside(false);
                thirdDialog.setOnShowListener(new  DialogButtonStyleRom13(this));
                thirdDialog.show();
                break;
            case 1303:
                // Confirmation opened by onClick in the joined state. Only the positive button
                // calls exitBeta; the negative button and back press do nothing.
                fourthDialog = newAlertBuilder(this).setTitle(R.string.osupdater_exit_plan).setMessage(R.string.osupdater_withdrawal_confirm_message)
                        .setPositiveButton(R.string.withdrawal, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((IPublicBetaContract.IPublicBetaPresenter) mPresenter).exitBeta();
                            }
                        }).setNegativeButton(R.string.no, null).create();
                fourthDialog.setCanceledOnTouchOutside(false);
                fourthDialog.show();
                break;
            case 1304:
                fifthDialog = newAlertBuilder(this).setTitle(R.string.withdrawal_failed).setMessage(R.string.osupdater_withdrawal_failed_network)
                        .setPositiveButton(R.string.network_setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JumpUtils.jumpToConnectNetwork(PublicBetaActivity.this);
                            }
                        }).setNegativeButton(R.string.no, null).create();
                fifthDialog.setCanceledOnTouchOutside(false);
                fifthDialog.show();
                break;
            case 1300:
                sixthDialog = newAlertBuilder(this).setTitle(R.string.osupdater_over_tips_title).setMessage(R.string.osupdater_updater_join_failed_number)
                        .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                sixthDialog.setCanceledOnTouchOutside(false);
                sixthDialog.show();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.controller_button_layout) {
            // Only statuses 104 and 112 act on a click. In the other states the layout is disabled
            // or hidden, and any click that still arrives is ignored.
            if (status == 104) {
                ((IPublicBetaContract.IPublicBetaPresenter) mPresenter).applyForBeta();
            } else if (status == 112) {
                showError(1303);
            }
        }
    }

    @Override
    public Context getContext() {
        return this;
    }
    /**
     * 更新按钮样式：背景色和文字色
     */
    private void updateButtonStyle(boolean isWeek) {
        // True selects the weak colors and removes the stroke. False selects the strong colors
        // and, on Ocean, a stroke whose color depends on whether the layout is enabled. Callers
        // therefore set the enabled state first.
        if (isWeek) {
            controllerButton.setTextColor(weakTextColor);
            controllerButtonLayout.setBackground(weekButtonBackground);
            controllerButtonLayout.setStrokeEnable(false);
        } else {
            controllerButton.setTextColor(stressTextColor);
            controllerButtonLayout.setBackground(stressButtonBackground);
            if (APIVersionUtils.isOcean()) {
                int strokeColor = getColor(controllerButtonLayout.isEnabled() ? android.R.color.black : R.color.black_pressed);
                controllerButtonLayout.setStrokeColor(strokeColor);
                controllerButtonLayout.setStrokeEnable(true);
            }
        }
    }
}
