/*
 * Renders the closed beta enrollment screen and turns status and error codes from a presenter into
 * view states, dialogs and presenter calls. initView binds the widgets, builds button colors and
 * backgrounds from resources or from the theme, and inflates one of three logo stubs depending on
 * the platform checks. startWork asks the presenter to fetch beta info once the main queue is
 * idle, and the presenter answers through onInfoLoaded and onError. The status field is shared by
 * onInfoLoaded, which records it, and onClick, which reads it to decide what a tap on the button
 * layout does. fitMultiDisplay and adjustMarginsForFoldable re-run on display, orientation and
 * multi-window changes to reposition the logo, text and button.
 */
package com.evmerel.trialversion.closedbeta.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.evmerel.trialversion.closedbeta.contract.IClosedBetaContract;
import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.evmerel.trialversion.closedbeta.presenter.ClosedBetaPresenter;
import com.evmerel.updater.R;
import com.evmerel.updater.ui.UpdaterR;
import com.evmerel.updater.ui.widget.Logo;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.updaterbaseframe.mvp.BasePresenter;
import com.vivo.widget.common.AnimRelativeLayout;

public class ClosedBetaActivity extends CustomClosedBetaActivity implements View.OnClickListener, IClosedBetaContract.IClosedBetaView {
    private static final String TAG = "Updater/ClosedBetaActivity";

    private TextView versionText;
    private TextView infoText;
    private TextView tipsText;
    private AnimRelativeLayout controllerButtonLayout;
    private Button controllerButton;
    private View loadingView;

    private ProgressBar progressBar;
    private TextView hintText;

    private Logo originOsLogo;
    private ImageView fosLogo;
    private View originLogoView;

    private RelativeLayout logoLayout;
    /**
     * Last status rendered by onInfoLoaded and the key onClick switches on. It starts at 0, which
     * no case uses, so the first call with any status code is never skipped.
     */
    private int status;

    /**
     * These four styles are loaded from resources in initView, replaced by theme-derived values
     * when Material You is supported, and read only by applyButtonStyle.
     */
    private Drawable stressButtonBackground;
    private Drawable weekButtonBackground;
    private ColorStateList weakTextColor;
    private ColorStateList stressTextColor;

    /**
     * Last display id and orientation applied by fitMultiDisplay. The -1 starting values match no
     * real display or orientation, so the first call from initView always applies the margins.
     */
    private int displayId = -1;
    private int orientation = -1;

    /**
     * Delegates to createPresenter, so a subclass can override that protected method to supply a
     * different presenter.
     */
    @Override
    protected BasePresenter getPresenter() {
        return createPresenter();
    }

    @Override
    public int getLayoutId() {
        // The Ocean layout has to contain the origin_logo_rom13 stub, because initView inflates
        // that stub on the same check.
        if (APIVersionUtils.isOcean()) {
            return R.layout.activity_closed_beta_rom13;
        } else {
            return R.layout.activity_closed_beta;
        }
    }

    @Override
    public void initView() {
        initTitle(R.id.bbk_title_view, getString(R.string.closed_bata_plan));
        versionText = findViewById(R.id.beta_version);
        infoText = findViewById(R.id.beta_info);
        tipsText = findViewById(R.id.beta_tips);
        controllerButton = findViewById(R.id.controller_button);
        loadingView = findViewById(R.id.beta_loading);
        progressBar = loadingView.findViewById(R.id.checking_progressbar);
        hintText = loadingView.findViewById(R.id.checking_hint);
        // These are the default button styles. The Material You branch below may overwrite all
        // four before applyButtonStyle first reads them.
        stressButtonBackground = ResourcesCompat.getDrawable(getResources(), UpdaterR.Drawable.stress_button_background_id, null);
        weekButtonBackground = ResourcesCompat.getDrawable(getResources(), UpdaterR.Drawable.week_button_background_id, null);
        weakTextColor = getResources().getColorStateList(UpdaterR.Color.weak_bg_text_color_id, null);
        stressTextColor = getResources().getColorStateList(UpdaterR.Color.stress_selector_text_color_id, null);
        controllerButtonLayout = findViewById(R.id.controller_button_layout);
        // Clicks are handled on controllerButtonLayout, not on the button. The delegate still
        // reports the button as clickable with a click action, so accessibility services offer it
        // as a tappable control.
        controllerButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                info.setClickable(true);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                super.onInitializeAccessibilityNodeInfo(host, info);
            }
        });
        // The layout params are changed in place. The button area's bottom margin shrinks by the
        // navigation bar height; for example, a 48 px margin with a 24 px bar leaves 24 px.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) controllerButtonLayout.getLayoutParams();
        int navigationBarHeight = UiUtils.getNavigationBarHeight(this);
        layoutParams.bottomMargin -= navigationBarHeight;
        // Default link color for the beta info text. It is replaced below when Material You is
        // supported.
        ColorStateList linkTextColor = getResources().getColorStateList(UpdaterR.Color.weak_selector_text_color_id, null);
        if (UiUtils.isSupportMaterialYou()) {
            // One TypedValue is reused for three theme lookups, so the order matters. colorPrimary
            // feeds the link color and pressedState. colorOnSurface then feeds defaultState and
            // the weak background. colorOnPrimary finally feeds the stress text colors. Reordering
            // the resolveAttribute calls would mix up these colors.
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            // The first state set matches only when a view is disabled, pressed and selected
            // together, and then uses 12% alpha of colorPrimary. Every other state falls through
            // to the empty set and gets the plain colorPrimary.
            linkTextColor = new ColorStateList(
                    new int[][]{new int[]{-android.R.attr.state_enabled, android.R.attr.state_pressed, android.R.attr.state_selected}, new int[]{}},
                    new int[]{UiUtils.getColorWithAlpha(0.12f, typedValue.data), typedValue.data});
            GradientDrawable pressedState = UiUtils.getDrawable(getResources().getDimension(R.dimen.download_control_button_radius), typedValue.data, 0, 0);
            GradientDrawable defaultState;
            getTheme().resolveAttribute(R.attr.colorOnSurface, typedValue, true);
            defaultState = UiUtils.getDrawable(getResources().getDimension(R.dimen.download_control_button_radius), UiUtils.getColorWithAlpha(0.3f, typedValue.data), 0, 0);
            // The stress background is a selector built from the colorPrimary shape and a 30%
            // alpha colorOnSurface shape. The weak background uses 12% alpha colorOnSurface with
            // the same corner radius.
            stressButtonBackground = UiUtils.getSelector(pressedState, defaultState);
            weekButtonBackground = UiUtils.getDrawable(getResources().getDimension(R.dimen.download_control_button_radius), UiUtils.getColorWithAlpha(0.12f, typedValue.data), 0, 0);
            weakTextColor = getColorStateList(R.color.selector_text_material_you);
            getTheme().resolveAttribute(R.attr.colorOnPrimary, typedValue, true);
            // The stress text uses 30% alpha colorOnPrimary for the combined disabled, pressed and
            // selected state, and full colorOnPrimary otherwise.
            int pressed = UiUtils.getColorWithAlpha(0.3f, typedValue.data);
            stressTextColor = new ColorStateList(
                    new int[][]{new int[]{-android.R.attr.state_enabled, android.R.attr.state_pressed, android.R.attr.state_selected}, new int[]{}},
                    new int[]{pressed, typedValue.data});
            progressBar.setIndeterminateDrawable(getDrawable(R.drawable.progress_bar_v31));
        }
        // Outside Ocean the button layout starts with no stroke. applyButtonStyle only turns the
        // stroke on for Ocean.
        if (!APIVersionUtils.isOcean()) {
            controllerButtonLayout.setStrokeEnable(false);
        }
        // LinkMovementMethod is needed for the ClickableSpans built by buildClickableInfo to
        // receive taps. The link color is what ClickableSpan draws with, since it paints with the
        // TextPaint link color.
        infoText.setLinkTextColor(linkTextColor);
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
        controllerButtonLayout.setOnClickListener(this);
        if (APIVersionUtils.isOcean()) {
            // Only this branch sets originLogoView. adjustMarginsForFoldable and the TalkBack
            // branch of fitMultiDisplay therefore depend on the Ocean check having passed. On
            // foldables the margins are applied right away for the current configuration.
            originLogoView = ((ViewStub) findViewById(R.id.origin_logo_rom13)).inflate();
            if (APIVersionUtils.isFoldable()) {
                adjustMarginsForFoldable(getResources().getConfiguration());
            }
            TextView originLogoFlag = originLogoView.findViewById(R.id.origin_logo_flag);
            originLogoFlag.setText(getString(R.string.closed_bata_flag));
            UiUtils.setFontWeight(originLogoFlag, 80);
            UiUtils.setFontWeight(originLogoView.findViewById(R.id.origin_logo_welcome), 80);
            UiUtils.setNightMode(originLogoView.findViewById(R.id.iv_origin_logo), 0);
        } else if (APIVersionUtils.isOriginOs()) {
            // On this path the logo stub inflates to a Logo view, and the button layout gets
            // animation type 3.
            originOsLogo = (Logo) ((ViewStub) findViewById(R.id.origin_logo)).inflate();
            controllerButtonLayout.setAnimType(3);
        } else {
            // Fallback path. When showMonsterUIorIqooUi is true, the logo image is chosen by
            // comparing the display id string with the literal below. Otherwise the stub's own
            // image stays.
            fosLogo = (ImageView) ((ViewStub) findViewById(R.id.fos_logo)).inflate();
            if (CommonUtils.showMonsterUIorIqooUi()) {
                if ("iQOO UI".equals(VersionUtils.getIqooDisplayId())) {
                    fosLogo.setImageResource(R.drawable.logo_iqoo_ui);
                } else {
                    fosLogo.setImageResource(R.drawable.logo_iqoo_monster);
                }
            }
            // Posted so the code runs after layout, when width and height are known; before layout
            // both would read 0. The pivot becomes bottom-center, because w >> 1 halves the width
            // and h >> 0 leaves the height unchanged. For example, a 200×80 logo gets its pivot at
            // (100, 80).
            fosLogo.post(new Runnable() {
                @Override
                public void run() {
                    int w = fosLogo.getWidth();
                    int h = fosLogo.getHeight();
                    fosLogo.setPivotX((float) (w >> 1));
                    fosLogo.setPivotY((float) (h >> 0));
                }
            });
            controllerButtonLayout.setAnimType(0);
        }
        logoLayout = (RelativeLayout) findViewById(R.id.logo_layout);
        // Initial placement of the logo for the display and orientation the activity starts on.
        fitMultiDisplay(this.getWindowManager().getDefaultDisplay().getDisplayId(), this.getResources().getConfiguration().orientation);
        UiUtils.setFontWeight(versionText, 70);
        UiUtils.setFontWeight(infoText, 55);
        UiUtils.setFontWeight(tipsText, 75);
    }

    /**
     * 针对折叠屏调整logo与按钮的左右间距
     */
    private void adjustMarginsForFoldable(Configuration configuration) {
        // Returns early because originLogoView exists only after the Ocean branch of initView
        // inflated it.
        if (originLogoView == null) {
            return;
        }
        if (UiUtils.isScreenLong(configuration) || UiUtils.isBreakMode(this)) {
            RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams) originLogoView.getLayoutParams();
            logoLayoutParams.setMarginStart(0);
            logoLayoutParams.setMarginEnd(0);

            int infoMargin = (int) getResources()
                    .getDimension(com.evmerel.updater.R.dimen.ui_margin_start_and_end_rom13);
            FrameLayout.LayoutParams infoLayoutParams = (FrameLayout.LayoutParams) ((RelativeLayout) infoText.getParent()).getLayoutParams();
            infoLayoutParams.setMarginStart(infoMargin);
            infoLayoutParams.setMarginEnd(infoMargin);
            tipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(com.evmerel.updater.R.dimen.text_size_14));

            int buttonLayoutMarginH = (int) getResources().getDimension(
                    com.evmerel.updater.R.dimen.closed_beta_layout_margin_horizontal);
            RelativeLayout.LayoutParams buttonLayoutLayoutParams = (RelativeLayout.LayoutParams) controllerButtonLayout.getLayoutParams();
            buttonLayoutLayoutParams.setMarginStart(buttonLayoutMarginH);
            buttonLayoutLayoutParams.setMarginEnd(buttonLayoutMarginH);
        } else {
            int logoMargin = (int) getResources().getDimension(
                    com.evmerel.updater.R.dimen.beta_margin_h_large);
            RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams) originLogoView.getLayoutParams();
            logoLayoutParams.setMarginStart(logoMargin);
            logoLayoutParams.setMarginEnd(logoMargin);

            int infoMargin = (int) getResources().getDimension(
                    com.evmerel.updater.R.dimen.beta_info_margin_h_large);
            FrameLayout.LayoutParams infoLayoutParams = (FrameLayout.LayoutParams) ((RelativeLayout) infoText.getParent()).getLayoutParams();
            infoLayoutParams.setMarginStart(infoMargin);
            infoLayoutParams.setMarginEnd(infoMargin);

            int buttonMarginH = (int) getResources().getDimension(
                    com.evmerel.updater.R.dimen.beta_button_margin_h_large);
            tipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(com.evmerel.updater.R.dimen.text_size_12));
            RelativeLayout.LayoutParams buttonLayoutLayoutParams = (RelativeLayout.LayoutParams) controllerButtonLayout.getLayoutParams();
            buttonLayoutLayoutParams.setMarginStart(buttonMarginH);
            buttonLayoutLayoutParams.setMarginEnd(buttonMarginH);
        }
    }

    private void fitMultiDisplay(int displayId, int orientation) {
        LogUtils.v(TAG, "fitMultiDisplay:" + displayId + ", orientation:" + orientation);
        // Skips repeat calls for the same display and orientation. onConfigurationChanged and
        // onMovedToDisplay can both report the same state, and the margins would be set again for
        // nothing.
        if (this.displayId == displayId && this.orientation == orientation) {
            return;
        }
        this.displayId = displayId;
        this.orientation = orientation;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics currentMetrics = new DisplayMetrics();
        Display d = wm.getDefaultDisplay();
        Resources res = this.getResources();
        d.getRealMetrics(currentMetrics);

        float logoMarginTop;
        // The default display uses logo_margin_top_minus, and any other display id uses the
        // back-screen dimension. Only the top margin of logoLayout is set here.
        if (displayId == Display.DEFAULT_DISPLAY) {
            logoMarginTop = res.getDimension(R.dimen.logo_margin_top_minus);
        } else {
            logoMarginTop = res
                    .getDimension(R.dimen.logo_margin_top_minus_back_screen);
        }
        RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams) logoLayout.getLayoutParams();
        logoLayoutParams.topMargin = (int) (logoMarginTop);
        // With TalkBack on under Ocean, the fixed negative top margin is replaced. The logo is
        // placed below the title view with a 9 dp gap, and the inner origin logo's own top margin
        // is cleared, so the logo no longer overlaps the title. originLogoView is non-null here
        // because the isOcean check matches the only branch that inflates it.
        if (APIVersionUtils.isOcean() && CommonUtils.isTalkBackServiceOn(this)) {
            logoLayoutParams.topMargin = UiUtils.dp2px(this, 9.0f);
            logoLayoutParams.addRule(RelativeLayout.BELOW, R.id.bbk_title_view);
            RelativeLayout.LayoutParams originLogoLayoutParams = (RelativeLayout.LayoutParams) originLogoView.getLayoutParams();
            originLogoLayoutParams.topMargin = 0;
        }
    }

    @Override
    public void startWork() {
        // Deferring the work to an idle handler lets the first frame finish before the presenter
        // cancels the notification and starts the fetch. Both presenter calls run in that order,
        // once.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                LogUtils.i(TAG, "IdleHandler queueIdle");
                ((IClosedBetaContract.IClosedBetaPresenter) mPresenter).cancelNotification();
                ((IClosedBetaContract.IClosedBetaPresenter) mPresenter).fetchClosedBetaInfo();
                return false; // 返回false 则执行完一次就自动remove了,返回true则不断运行queueIdle()方法
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // -1 means the intent carries no notification id. Only a real id is reported to the
        // presenter as a notification click.
        final int notificationId = intent.getIntExtra("noti_id",-1);
        if (notificationId != -1) {
            ((IClosedBetaContract.IClosedBetaPresenter) mPresenter).notiClickEventUp(notificationId);
        }
    }

    @Override
    public void onInfoLoaded(final ClosedBetaInfo info, int status) {
        // A call with the same status as the last one is ignored, even if info differs, so the
        // fade animations do not replay. The new status is stored before the switch, so onClick
        // sees it at once, even though the visible change happens when the animation starts.
        if (this.status == status) {
            return;
        }
        this.status = status;
        LogUtils.i(TAG, "refreshClosedBetaStatus:" + status);
        switch (status) {
            // Status 100 hides the content widgets with no delay and shows the loading view with
            // the spinner and the checking hint. Statuses 101 to 103 use the same pattern with a
            // 300 ms delay, the spinner hidden and a different hint.
            case 100:
                UiUtils.disappearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        hintText.setText(R.string.closed_beta_checking);
                        progressBar.setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.VISIBLE);
                    }
                }, 0, versionText, infoText, tipsText, controllerButtonLayout);
                break;
            case 101:
                UiUtils.disappearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        hintText.setText(R.string.network_disabled);
                        progressBar.setVisibility(View.GONE);
                        loadingView.setVisibility(View.VISIBLE);
                    }
                }, 300, versionText, infoText, tipsText, controllerButtonLayout);
                break;
            case 102:
                UiUtils.disappearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        hintText.setText(R.string.background_check_error);
                        progressBar.setVisibility(View.GONE);
                        loadingView.setVisibility(View.VISIBLE);
                    }
                }, 300, versionText, infoText, tipsText, controllerButtonLayout);
                break;
            case 103:
                UiUtils.disappearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        hintText.setText(R.string.no_closed_bata);
                        progressBar.setVisibility(View.GONE);
                        loadingView.setVisibility(View.VISIBLE);
                    }
                }, 300, versionText, infoText, tipsText, controllerButtonLayout);
                break;
            case 104:
                // Statuses 104 to 109 share one pattern. The content widgets fade in, the loading
                // view is hidden, and the title, HTML log and tips are filled in from
                // info.getBetaInfo(). The button's enabled state and label are then set per
                // status. setEnabled must come before applyButtonStyle, because the Ocean stroke
                // color reads isEnabled. 104 shows the enrollment start time and a disabled
                // button.
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        loadingView.setVisibility(View.GONE);
                        int stringId = APIVersionUtils.isOcean() ? R.string.welcome_to_join_closed_beta_rom13 : R.string.welcome_to_join_closed_beta;
                        versionText.setText(String.format(
                                getString(stringId), info.getBetaInfo().getAlphaTitle()));
                        // Html.fromHtml turns links in the log into URLSpans. showBetaInfo swaps
                        // them for ClickableSpans that open the link in a new document task.
                        Spanned htmlString = Html.fromHtml(info.getBetaInfo().getAlphaLog());
                        showBetaInfo(htmlString);
                        tipsText.setText(String.format(getString(R.string.start_join_time),
                                CommonUtils.timeConvert(info.getBetaInfo().getEnrollStartTime(), info.getBetaInfo().getTimeZone())));
                        controllerButtonLayout.setEnabled(false);
                        controllerButton.setEnabled(false);
                        controllerButton.setText(R.string.closed_beta_to_be_opened);
                        applyButtonStyle(!APIVersionUtils.isOcean());
                    }
                }, 300, versionText, infoText, tipsText, controllerButtonLayout);
                break;
            case 105:
                // Status 105 is one of three states with the button enabled, together with 107 and
                // 108. It shows the enrollment end time and always uses the stress style.
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        loadingView.setVisibility(View.GONE);
                        int stringId = APIVersionUtils.isOcean() ? R.string.welcome_to_join_closed_beta_rom13 : R.string.welcome_to_join_closed_beta;
                        versionText.setText(String.format(
                                getString(stringId), info.getBetaInfo().getAlphaTitle()));
                        Spanned htmlString = Html.fromHtml(info.getBetaInfo().getAlphaLog());
                        showBetaInfo(htmlString);
                        tipsText.setText(String.format(getString(R.string.end_join_time),
                                CommonUtils.timeConvert(info.getBetaInfo().getEnrollEndTime(), info.getBetaInfo().getTimeZone())));
                        controllerButtonLayout.setEnabled(true);
                        controllerButton.setEnabled(true);
                        controllerButton.setText(R.string.to_join);
                        applyButtonStyle(false);
                    }
                }, 300, versionText, infoText, tipsText, controllerButtonLayout);
                break;
            case 106:
                // Status 106 clears the tips and disables the button. Like 104 and 109, it gets
                // the weak style outside Ocean and the stress style on Ocean.
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        loadingView.setVisibility(View.GONE);
                        int stringId = APIVersionUtils.isOcean() ? R.string.welcome_to_join_closed_beta_rom13 : R.string.welcome_to_join_closed_beta;
                        versionText.setText(String.format(
                                getString(stringId), info.getBetaInfo().getAlphaTitle()));
                        Spanned htmlString = Html.fromHtml(info.getBetaInfo().getAlphaLog());
                        showBetaInfo(htmlString);
                        tipsText.setText("");
                        controllerButtonLayout.setEnabled(false);
                        controllerButton.setEnabled(false);
                        controllerButton.setText(R.string.osupdater_recruit_over);
                        applyButtonStyle(!APIVersionUtils.isOcean());
                    }
                }, 300, versionText, infoText, tipsText, controllerButtonLayout);
                break;
            case 107:
                // Statuses 107 and 108 enable the button and style it the opposite way to 104, 106
                // and 109: weak on Ocean, stress elsewhere. onClick turns a tap in these states
                // into the 1203 or 1205 confirmation dialog.
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        loadingView.setVisibility(View.GONE);
                        int stringId = APIVersionUtils.isOcean() ? R.string.welcome_to_join_closed_beta_rom13 : R.string.welcome_to_join_closed_beta;
                        versionText.setText(String.format(
                                getString(stringId), info.getBetaInfo().getAlphaTitle()));
                        Spanned htmlString = Html.fromHtml(info.getBetaInfo().getAlphaLog());
                        showBetaInfo(htmlString);
                        tipsText.setText(R.string.closed_beta_verifing);
                        controllerButtonLayout.setEnabled(true);
                        controllerButton.setEnabled(true);
                        controllerButton.setText(R.string.cancle_apply);
                        applyButtonStyle(APIVersionUtils.isOcean());
                    }
                }, 300, versionText, infoText, tipsText, controllerButtonLayout);
                break;
            case 108:
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        loadingView.setVisibility(View.GONE);
                        int stringId = APIVersionUtils.isOcean() ? R.string.welcome_to_join_closed_beta_rom13 : R.string.welcome_to_join_closed_beta;
                        versionText.setText(String.format(
                                getString(stringId), info.getBetaInfo().getAlphaTitle()));
                        Spanned htmlString = Html.fromHtml(info.getBetaInfo().getAlphaLog());
                        showBetaInfo(htmlString);
                        tipsText.setText(R.string.joined_closed_beta_succeed);
                        controllerButtonLayout.setEnabled(true);
                        controllerButton.setEnabled(true);
                        controllerButton.setText(R.string.withdrawal_closed_beta);
                        applyButtonStyle(APIVersionUtils.isOcean());
                    }
                }, 300, versionText, infoText, tipsText, controllerButtonLayout);
                break;
            case 109:
                // Status 109 shows the apply-failed tips and a disabled button.
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        loadingView.setVisibility(View.GONE);
                        int stringId = APIVersionUtils.isOcean() ? R.string.welcome_to_join_closed_beta_rom13 : R.string.welcome_to_join_closed_beta;
                        versionText.setText(String.format(
                                getString(stringId), info.getBetaInfo().getAlphaTitle()));
                        Spanned htmlString = Html.fromHtml(info.getBetaInfo().getAlphaLog());
                        showBetaInfo(htmlString);
                        tipsText.setText(R.string.apply_failed_tips);
                        controllerButtonLayout.setEnabled(false);
                        controllerButton.setEnabled(false);
                        controllerButton.setText(R.string.apply_failed);
                        applyButtonStyle(!APIVersionUtils.isOcean());
                    }
                }, 300, versionText, infoText, tipsText, controllerButtonLayout);
                break;
            case 110:
                // refresh
                ((IClosedBetaContract.IClosedBetaPresenter) mPresenter).fetchClosedBetaInfo();
                break;
            case 113:
                // Statuses 113 and 114 only change the tips and the disabled button label. The
                // title and log text stay as the last 104 to 109 state set them, and
                // applyButtonStyle is not called, so the previous style remains.
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        loadingView.setVisibility(View.GONE);
                        tipsText.setText("");
                        controllerButtonLayout.setEnabled(false);
                        controllerButton.setEnabled(false);
                        controllerButton.setText(R.string.cancel_apply_ing);
                    }
                }, 300, versionText, infoText, tipsText, controllerButtonLayout);
                break;
            case 114:
                UiUtils.appearView(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        loadingView.setVisibility(View.GONE);
                        tipsText.setText(R.string.withdrawal_closed_beta_ing);
                        controllerButtonLayout.setEnabled(false);
                        controllerButton.setEnabled(false);
                        controllerButton.setText(R.string.withdrawal_closed_beta);
                    }
                }, 300, versionText, infoText, tipsText, controllerButtonLayout);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(int errorType) {
        LogUtils.i(TAG, "showOneDialog:" + errorType);
        // Each code builds a new non-cancelable-by-outside-touch dialog and assigns it to its own
        // dialog field before showing it. Calling the same code twice replaces the field's
        // reference with a fresh dialog.
        switch (errorType) {
            case 1000:
                // 1000 reports no network. The message differs on pads, and the positive button
                // opens the network settings screen.
                int stringId = APIVersionUtils.isPad()?R.string.network_setting_now_pad:R.string.network_setting_now;
                mNetworkDisconnectDialog = newAlertBuilder(this)
                        .setTitle(R.string.network_disconnect)
                        .setMessage(stringId)
                        .setPositiveButton(R.string.network_setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JumpUtils.jumpToConnectNetwork(ClosedBetaActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create();
                mNetworkDisconnectDialog.setCanceledOnTouchOutside(false);
                mNetworkDisconnectDialog.show();
                break;
            case 1200:
                // 1200 and 1202 are information dialogs. Their empty listeners leave the default
                // button behavior, which is to dismiss the dialog. The 1202 message text comes
                // from the presenter.
                mBetaFinishedDialog = newAlertBuilder(this)
                        .setTitle(R.string.closed_beta_finished_tips_title)
                        .setMessage(R.string.closed_beta_finished_tips)
                        .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create();
                mBetaFinishedDialog.setCanceledOnTouchOutside(false);
                mBetaFinishedDialog.show();
                break;
            case 1202:
                mNotAllowedApplyDialog = newAlertBuilder(this)
                        .setTitle(R.string.osupdater_join_tips_title)
                        .setMessage(((IClosedBetaContract.IClosedBetaPresenter) mPresenter).getNotAllowedApplyTips())
                        .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                mNotAllowedApplyDialog.setCanceledOnTouchOutside(false);
                mNotAllowedApplyDialog.show();
                break;
            case 1203:
                // 1203 confirms cancelling the application. Only the positive button calls
                // presenter.cancelApply, and "not yet" just closes the dialog.
                mCancelApplyDialog = newAlertBuilder(this)
                        .setTitle(R.string.cancle_apply_tips_title)
                        .setMessage(R.string.cancle_apply_tips)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((IClosedBetaContract.IClosedBetaPresenter) mPresenter).cancelApply();
                            }
                        })
                        .setNegativeButton(R.string.not_yet, null)
                        .create();
                mCancelApplyDialog.setCanceledOnTouchOutside(false);
                mCancelApplyDialog.show();
                break;
            case 1204:
                // 1204 and 1206 report a failed cancel or withdrawal and offer the network
                // settings screen as the way forward.
                mCancelApplyFailedDialog = newAlertBuilder(this)
                        .setTitle(R.string.cancle_apply_failed)
                        .setMessage(R.string.cancle_apply_failed_tips)
                        .setPositiveButton(R.string.network_setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JumpUtils.jumpToConnectNetwork(ClosedBetaActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create();
                mCancelApplyFailedDialog.setCanceledOnTouchOutside(false);
                mCancelApplyFailedDialog.show();
                break;
            case 1205:
                // 1205 confirms leaving the beta. Only the positive button calls
                // presenter.exitBeta.
                mWithdrawalDialog = newAlertBuilder(this)
                        .setTitle(R.string.withdrawal_closed_beta)
                        .setMessage(R.string.withdrawal_closed_beta_tips)
                        .setPositiveButton(R.string.withdrawal, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((IClosedBetaContract.IClosedBetaPresenter) mPresenter).exitBeta();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create();
                mWithdrawalDialog.setCanceledOnTouchOutside(false);
                mWithdrawalDialog.show();
                break;
            case 1206:
                mWithdrawalFailedDialog = newAlertBuilder(this)
                        .setTitle(R.string.withdrawal_failed)
                        .setMessage(R.string.withdrawal_closed_beta_failed)
                        .setPositiveButton(R.string.network_setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JumpUtils.jumpToConnectNetwork(ClosedBetaActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create();
                mWithdrawalFailedDialog.setCanceledOnTouchOutside(false);
                mWithdrawalFailedDialog.show();
                break;
            default:
                break;
        }
    }

    protected IClosedBetaContract.IClosedBetaPresenter createPresenter() {
        return new ClosedBetaPresenter();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.controller_button_layout) {
            // The action depends on the last rendered status. 105 applies straight away, while 107
            // and 108 first open a confirmation dialog via onError. These three are the statuses
            // onInfoLoaded leaves the layout enabled in; in other statuses the layout is disabled
            // and a tap does nothing.
            switch (status) {
                case 105:
                    ((IClosedBetaContract.IClosedBetaPresenter) mPresenter).applyForBeta();
                    break;
                case 107:
                    onError(1203);
                    break;
                case 108:
                    onError(1205);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request and result code pair triggers the presenter to recompute the status
        // from what it already holds, without a network fetch.
        if (requestCode == 1000 &&
                resultCode == 1001) {
            LogUtils.i(TAG, "onActivityResult");
            ((IClosedBetaContract.IClosedBetaPresenter) mPresenter).refreshStatusWithoutFetch();
        }
    }

    @Override
    public void onMovedToDisplay(int displayid, Configuration config) {
        LogUtils.v(TAG, "onMovedToDisplay displayId:" + displayid);
        // Moving to another display re-runs the margin logic with the new display id. That can
        // switch between the default and back-screen logo margin.
        fitMultiDisplay(displayid, config.orientation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.d(TAG, "onConfigurationChanged");
        // Uses the current default display id with the new orientation. The equality guard in
        // fitMultiDisplay makes unrelated configuration changes no-ops.
        fitMultiDisplay(this.getWindowManager().getDefaultDisplay().getDisplayId(), newConfig.orientation);
        // On foldables the spacing is adjusted here only below API 33. From API 33 onward
        // onMultiWindowModeChanged does it, so each configuration update is handled by exactly one
        // of the two callbacks.
        if (APIVersionUtils.isFoldable() && (Build.VERSION.SDK_INT < 33)) {
            adjustMarginsForFoldable(newConfig);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        LogUtils.i(TAG, "onMultiWindowModeChanged:" + isInMultiWindowMode);
        if (APIVersionUtils.isFoldable() && (Build.VERSION.SDK_INT >= 33)) {
            adjustMarginsForFoldable(newConfig);
        }
    }

    /**
     * isWeak picks the weak text color and background with the stroke off. Otherwise the stress
     * pair is used, and on Ocean a stroke is also drawn. The stroke is black when the layout is
     * enabled and black_pressed when it is disabled, so callers must set the enabled state first.
     */
    private void applyButtonStyle(boolean isWeak) {
        if (isWeak) {
            controllerButton.setTextColor(weakTextColor);
            controllerButtonLayout.setBackground(weekButtonBackground);
            controllerButtonLayout.setStrokeEnable(false);
        } else {
            controllerButton.setTextColor(stressTextColor);
            controllerButtonLayout.setBackground(stressButtonBackground);
            if (APIVersionUtils.isOcean()) {
                int color = getColor(controllerButtonLayout.isEnabled() ? android.R.color.black : R.color.black_pressed);
                controllerButtonLayout.setStrokeColor(color);
                controllerButtonLayout.setStrokeEnable(true);
            }
        }
    }

    public void showBetaInfo(Spanned desc) {
        // The desc text passes through buildClickableInfo before display, so its links use the
        // activity's own click handling and lose their underline.
        infoText.setText(buildClickableInfo(desc));
    }

    private CharSequence buildClickableInfo(Spanned spanned) {
        // 找出所有click事件
        if (TextUtils.isEmpty(spanned)) {
            // Empty or null input is returned unchanged, as TextUtils.isEmpty covers both, and
            // setText then shows nothing.
            return spanned;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);
        URLSpan[] urlSpans = ssb.getSpans(0, spanned.length(), URLSpan.class);
        // Each URLSpan is replaced with a ClickableSpan over the same range and flags, and the
        // original span is removed. On a tap, LinkMovementMethod fires only the replacement span.
        for (final URLSpan span : urlSpans) {
            replaceUrlSpan(ssb, span);
        }
        return ssb;
    }

    private void replaceUrlSpan(SpannableStringBuilder builder, final URLSpan span) {
        // Start, end and flags must be read before removeSpan, because the builder no longer knows
        // the span afterwards. The replacement covers the same range with the same flags.
        int start = builder.getSpanStart(span);
        int end = builder.getSpanEnd(span);
        int flags = builder.getSpanFlags(span);
        builder.removeSpan(span);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                LogUtils.d(TAG, "beta info urlSpan clicked");
                Uri uri = Uri.parse(span.getURL());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The link opens as a separate document task, so the browser or target app does
                // not stack on top of this activity's task.
                intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                JumpUtils.startActivitySafety(ClosedBetaActivity.this, intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The super call applies the link color from infoText. Underlining is then
                // switched off, so links are shown by color only.
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, start, end, flags);
    }

    @Override
    public Context getContext() {
        // Gives the presenter this activity as its Context, for resources and dialogs.
        return this;
    }

    /**
     * Keeps UnderlineSpan's draw pass but turns underlining off afterwards, so any text it covers
     * shows no underline.
     */
    static class NoUnderlineSpan extends UnderlineSpan {
        @Override
        public void updateDrawState(TextPaint tp) {
            super.updateDrawState(tp);
            tp.setUnderlineText(false);
        }
    }
}
