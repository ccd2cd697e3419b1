/*
 * Shows up to three cards (trial version, public beta and closed beta). Each card has a button
 * whose text follows an integer status, and button taps and remind-checkbox changes go to the
 * presenter held in mPresenter. Which cards exist is fixed by flags read once per instance: public
 * beta only outside the export build, closed beta only when isNonRestrictedRom is false and the
 * region is not RU, and trial always. initView inflates the enabled cards, then startWork either
 * sets placeholder statuses or gets privacy consent and fetches. The presenter reports back
 * through showStatus, showProgress and showError, which cache the last status of each card. In
 * export builds, the trial and closed-beta fetches wait on separate overseas consent dialogs, and
 * onResume checks that consent again.
 */
package com.evmerel.trialversion.trialversion.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.evmerel.trialversion.NoUnderlineSpan;
import com.evmerel.trialversion.trialversion.contract.ITrialVersionContract;
import com.evmerel.trialversion.trialversion.presenter.TrialVersionPresenter;
import com.evmerel.updater.R;
import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.ui.UpdaterR;
import com.evmerel.updater.ui.customactivity.DialogButtonStyleRom13;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.AssetsFileUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SpringEffectHelper;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.updaterbaseframe.mvp.BasePresenter;
import com.vivo.updaterbaseframe.rx.RxBus;

/**
 * 界面负责展示，实现UI交互，处理点击事件
 */
public class TrialVersionActivity extends CustomTrialVersionActivity implements View.OnClickListener, ITrialVersionContract.TrialVersionView {
    private static final String TAG = "Updater/TrialVersionActivity";
    /**
     * Tags put on each card button so onClick can tell the three apart; as final fields set to
     * literals they are constants, which lets the switch in onClick use them as case labels.
     */
    private final String trialVersionTag = "trial_version";
    private final String publicBetaTag = "public_beta";
    private final String closedBetaTag = "closed_beta";
    /**
     * These flags are read once when the instance is created, so which cards exist and which
     * consent rules apply stay fixed for the life of the activity.
     */
    private final boolean isExportVersion = ConstantsUtils.ISEXPORT;
    private final boolean isNonRestrictedRom = RegionUtils.isDisabled();
    /**
     * The literal comes first, so a null country region gives false instead of throwing.
     */
    private final boolean isRussianRegion = "RU".equalsIgnoreCase(VersionUtils.getCountryRegion());
    private TextView trialVersionButton;
    private TextView publicBetaButton;
    private TextView closedBetaButton;
    private CheckBox publicBetaCheckBox;
    private CheckBox closedBetaCheckBox;
    /**
     * Last status applied to each card. They start at 0, which no show method handles, so the
     * first real status always gets past the duplicate check.
     */
    private int trialVersionStatus;
    // 公测版
    private int publicBetaStatus;
    // 封闭版
    private int closedBetaStatus;
    /**
     * One Toast reused by hideLoading; lastToastTime holds when it was last shown and drives the
     * two-second throttle.
     */
    private Toast toast;
    private long lastToastTime = 0;
    /**
     * Assigned in initView before adjustLayoutMargin first runs, since that method reads its
     * layout params.
     */
    private ScrollView scrollView;

    /**
     * Goes through createPresenter, so a subclass can swap the presenter by overriding that one
     * method.
     */
    @Override
    protected BasePresenter getPresenter() {
        return createPresenter();
    }

    /**
     * Inflates each enabled card from its ViewStub and wires its title, text, flag, button and,
     * for the betas, a remind checkbox. Buttons of cards that are not enabled stay null, so later
     * code either null-checks them or repeats the enablement test before touching them.
     */
    @Override
    public void initView() {
        initTitle(R.id.bbk_title_view, getString(R.string.trial_version));
        scrollView = findViewById(R.id.scroll_view);
        SpringEffectHelper.setSpringEffect(getContext(), scrollView, true);

        // Default button colour; the Material You block at the end of this method overrides it
        // when that style is supported.
        ColorStateList defaultTextColor = getResources().getColorStateList(UpdaterR.Color.weak_selector_text_color_id, null);
        if (APIVersionUtils.isFoldable()) {
            // Must come after scrollView is found above, because adjustLayoutMargin casts and
            // edits its layout params.
            adjustLayoutMargin(getResources().getConfiguration());
        }
        if (isTrialVersionEnabled()) {
            ViewStub trialVersionStub = findViewById(R.id.trial_version_layout);
            if (APIVersionUtils.isOcean()) {
                // The layout must be swapped before inflate(); once inflated, a ViewStub has
                // replaced itself and cannot be inflated again.
                trialVersionStub.setLayoutResource(R.layout.trial_version_card_view_rom13);
            }
            View view = trialVersionStub.inflate();
            if (!APIVersionUtils.isOcean()) {
                // Only the non-Ocean layout gets this top margin. The cast requires the stub's
                // parent to be a LinearLayout.
                LinearLayout.LayoutParams lp =(LinearLayout.LayoutParams) view.getLayoutParams();
                lp.topMargin = getResources().getDimensionPixelSize(R.dimen.trial_card_layout_margin);
            }
            View divider = view.findViewById(R.id.card_divider);
            // The divider and flag lookups are null-checked so a card layout may leave those views
            // out.
            if (divider != null) {
                divider.setVisibility(View.VISIBLE);
            }
            TextView tvTitle = view.findViewById(R.id.card_title);
            TextView tvContent = view.findViewById(R.id.card_content);
            trialVersionButton = view.findViewById(R.id.card_controller_button);
            TextView flagView = view.findViewById(R.id.card_flag);
            if (flagView != null) {
                flagView.setText(R.string.trial_version_flag);
                // Bounds are set by hand because setCompoundDrawables, unlike its
                // WithIntrinsicBounds variant, draws nothing for a drawable whose bounds are
                // empty.
                @SuppressLint("UseCompatLoadingForDrawables") Drawable flagDrawable = getResources().getDrawable(R.drawable.ic_new_and_arrow, null);
                flagDrawable.setBounds(0, 0, flagDrawable.getMinimumWidth(), flagDrawable.getMinimumHeight());
                flagView.setCompoundDrawables(null, null, flagDrawable, null);
                UiUtils.setNightMode(flagView, 0);
            }
            tvTitle.setText(R.string.trial_version_title);
            tvContent.setText(R.string.trial_version_tips_new);
            // onClick reads this tag to route taps from the button; the text set next stays until
            // showStatus changes it.
            trialVersionButton.setTag(trialVersionTag);
            trialVersionButton.setText(R.string.no_trial_version);
            trialVersionButton.setTextColor(defaultTextColor);
            trialVersionButton.setOnClickListener(this);
            // Weight 90 for flag and title and 65 for body, button and checkbox; the three cards
            // all use this same pairing.
            UiUtils.setFontWeight(flagView, 90);
            UiUtils.setFontWeight(tvTitle, 90);
            UiUtils.setFontWeight(tvContent, 65);
            UiUtils.setFontWeight(trialVersionButton, 65);
        }
        if (isPublicBetaEnabled()) {
            ViewStub publicBetaStub = findViewById(R.id.public_beta_layout);
            if (APIVersionUtils.isOcean()) {
                publicBetaStub.setLayoutResource(R.layout.trial_version_card_view_rom13);
            }
            View view = publicBetaStub.inflate();
            if (!APIVersionUtils.isOcean()) {
                LinearLayout.LayoutParams lp =(LinearLayout.LayoutParams) view.getLayoutParams();
                lp.topMargin = getResources().getDimensionPixelSize(R.dimen.trial_card_layout_margin);
            }
            View divider = view.findViewById(R.id.card_divider);
            if (divider != null) {
                divider.setVisibility(View.VISIBLE);
                // For the public beta card the divider is anchored below the remind checkbox with
                // its own top margin, so it sits under the checkbox that this card makes visible.
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) divider.getLayoutParams();
                lp.topToBottom = R.id.card_check_box;
                lp.topMargin = (int) getResources().getDimension(R.dimen.public_beta_divider_margin_top);
            }
            TextView tvTitle = view.findViewById(R.id.card_title);
            TextView tvContent = view.findViewById(R.id.card_content);
            publicBetaButton = view.findViewById(R.id.card_controller_button);
            publicBetaCheckBox = view.findViewById(R.id.card_check_box);
            TextView flagView = view.findViewById(R.id.card_flag);
            if (flagView != null) {
                flagView.setText(R.string.osupdater_flag);
                UiUtils.setNightMode(flagView, 0);
            }
            tvTitle.setText(R.string.osupdater);
            tvContent.setText(R.string.apply_for_osupdater_tips_new);
            publicBetaButton.setTag(publicBetaTag);
            publicBetaButton.setText(R.string.no_beta_plan);
            publicBetaButton.setTextColor(defaultTextColor);
            publicBetaButton.setOnClickListener(this);
            publicBetaCheckBox.setVisibility(View.VISIBLE);
            publicBetaCheckBox.setText(R.string.accept_beta_remind);
            // Each toggle goes straight to the presenter. setDownloadEnabled later sets this box
            // from stored state, and setChecked fires this listener whenever the state actually
            // changes.
            publicBetaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((ITrialVersionContract.ITrialVersionPresenter) mPresenter).recordPublicBetaRemind(isChecked);
                }
            });
            UiUtils.setFontWeight(flagView, 90);
            UiUtils.setFontWeight(tvTitle, 90);
            UiUtils.setFontWeight(tvContent, 65);
            UiUtils.setFontWeight(publicBetaButton, 65);
            UiUtils.setFontWeight(publicBetaCheckBox, 65);
        }
        if (isClosedBetaEnabled()) {
            ViewStub closeBetaStub = findViewById(R.id.closed_beta_layout);
            if (APIVersionUtils.isOcean()) {
                closeBetaStub.setLayoutResource(R.layout.trial_version_card_view_rom13);
            }
            View view = closeBetaStub.inflate();
            if (!APIVersionUtils.isOcean()) {
                LinearLayout.LayoutParams lp =(LinearLayout.LayoutParams) view.getLayoutParams();
                lp.topMargin = getResources().getDimensionPixelSize(R.dimen.trial_card_layout_margin);
            }
            TextView tvTitle = view.findViewById(R.id.card_title);
            TextView tvContent = view.findViewById(R.id.card_content);
            closedBetaButton = view.findViewById(R.id.card_controller_button);
            closedBetaCheckBox = view.findViewById(R.id.card_check_box);
            TextView flagView = view.findViewById(R.id.card_flag);
            if (flagView != null) {
                flagView.setText(R.string.closed_bata_flag);
                UiUtils.setNightMode(flagView, 0);
            }
            tvTitle.setText(R.string.closed_bata_plan);
            tvContent.setText(R.string.closed_bata_tips);
            closedBetaButton.setTag(closedBetaTag);
            closedBetaButton.setText(R.string.no_closed_bata);
            closedBetaButton.setTextColor(defaultTextColor);
            closedBetaButton.setOnClickListener(this);
            closedBetaCheckBox.setVisibility(View.VISIBLE);
            closedBetaCheckBox.setText(R.string.accept_closed_beta_remind);
            // Same pattern for the closed beta remind box; setRemindEnabled sets it and, on a real
            // change, triggers recordClosedBetaRemind through this listener.
            closedBetaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((ITrialVersionContract.ITrialVersionPresenter) mPresenter).recordClosedBetaRemind(isChecked);
                }
            });
            UiUtils.setFontWeight(flagView, 90);
            UiUtils.setFontWeight(tvTitle, 90);
            UiUtils.setFontWeight(tvContent, 65);
            UiUtils.setFontWeight(closedBetaButton, 65);
            UiUtils.setFontWeight(closedBetaCheckBox, 65);
        }
        // Applied last so it overrides the default colour set per card; the null checks cover
        // cards that were never inflated.
        if (UiUtils.isSupportMaterialYou()) {
            ColorStateList colorList = getColorStateList(R.color.selector_text_material_you);
            if (trialVersionButton != null) trialVersionButton.setTextColor(colorList);
            if (publicBetaButton != null) publicBetaButton.setTextColor(colorList);
            if (closedBetaButton != null) closedBetaButton.setTextColor(colorList);
        }
    }

    @Override
    protected void handleTitleClickEvent() {
        super.handleTitleClickEvent();
        if (scrollView != null) {
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    }

    /**
     * In export builds nothing is fetched here. Trial shows status -2 and, when its card exists,
     * so does closed beta; fetching then waits for the consent checks in onResume and onClick. In
     * domestic builds every enabled card first gets status 2. Then either every card is fetched at
     * once, if consent is stored, or the privacy dialog is shown.
     */
    @Override
    public void startWork() {
        ((ITrialVersionContract.ITrialVersionPresenter) mPresenter).cancelNotification();
        if (isExportVersion) {
            showStatus(-2);
            // Same condition as isClosedBetaEnabled; showError writes to closedBetaButton, which
            // exists only when that card was inflated.
            if (!isNonRestrictedRom && !isRussianRegion) {
                showError(-2);
            }
        } else {
            resetStatusesToChecking();
            if (((ITrialVersionContract.ITrialVersionPresenter) mPresenter).isPrivacyTermsAgreed()) {
                fetchAllBetaInfo();
            } else {
                showPrivacyDialog();
            }
        }
    }

    /**
     * Runs on each return to the page, including right after startWork. In a domestic build
     * without stored consent it does nothing, and the privacy dialog's agree button does the
     * fetching instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isExportVersion || ((ITrialVersionContract.ITrialVersionPresenter) mPresenter).isPrivacyTermsAgreed()) {
            checkPrivacyAndFetch();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (APIVersionUtils.isFoldable()) {
            adjustLayoutMargin(newConfig);
        }
    }

    /**
     * Example: on a wide unfolded screen that is neither long nor in break mode, both side margins
     * become trial_version_margin_h_large. Folding to a long screen resets them to 0. Start and
     * end are set together so the layout stays symmetric under right-to-left text too.
     */
    private void adjustLayoutMargin(Configuration newConfig) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        int margin = 0;
        if (UiUtils.isScreenLong(newConfig) || UiUtils.isBreakMode(this)) {
            margin = 0;
        } else {
            margin = (int) getResources().getDimension(R.dimen.trial_version_margin_h_large);
        }
        lp.setMarginEnd(margin);
        lp.setMarginStart(margin);
    }

    /**
     * Fetches each enabled card with isNeedPopUp false. Only the taps handled in onClick pass
     * true.
     */
    private void fetchAllBetaInfo() {
        if (isTrialVersionEnabled()) ((ITrialVersionContract.ITrialVersionPresenter) mPresenter).fetchTrialVersionInfo(false);
        if (isPublicBetaEnabled()) ((ITrialVersionContract.ITrialVersionPresenter) mPresenter).fetchPublicBetaInfo(false);
        if (isClosedBetaEnabled()) ((ITrialVersionContract.ITrialVersionPresenter) mPresenter).fetchClosedBetaInfo(false);
    }

    /**
     * Maps an overseas consent tag to the matching fetch; any other tag does nothing.
     */
    private void fetchInfoForPrivacyTag(String privacyTag, boolean isNeedPopUp) {
        if ("TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS".equals(privacyTag)) {
            ((ITrialVersionContract.ITrialVersionPresenter) mPresenter).fetchTrialVersionInfo(isNeedPopUp);
        } else if ("CLOSE_BETA_PRIVACY_TERMS_OVERSEAS".equals(privacyTag)) {
            ((ITrialVersionContract.ITrialVersionPresenter) mPresenter).fetchClosedBetaInfo(isNeedPopUp);
        }
    }

    /**
     * Gives each enabled card status 2 through its own show method. The guards match the cards
     * initView inflated, because these methods write to the card buttons.
     */
    private void resetStatusesToChecking() {
        if (isTrialVersionEnabled()) showStatus(2);
        if (isPublicBetaEnabled()) showProgress(2);
        if (isClosedBetaEnabled()) showError(2);
    }

    /**
     * Reconciles export consent with the trial card. If the status is -2 and consent is now
     * stored, it fetches. If the status is something else and consent is gone, it goes back to -2.
     * Otherwise, status 3 is refreshed. Example: in a domestic build the first two branches never
     * match, so a return to the page with status 3 calls fetchTrialVersionInfo(false).
     */
    private void checkPrivacyAndFetch() {
        ITrialVersionContract.ITrialVersionPresenter presenter = (ITrialVersionContract.ITrialVersionPresenter) mPresenter;
        if (isExportVersion && trialVersionStatus == -2 && presenter.isPrivacyTermsAgreed(this, "TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS")) {
            presenter.fetchTrialVersionInfo(false);
        } else if (isExportVersion && trialVersionStatus != -2 && !presenter.isPrivacyTermsAgreed(this, "TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS")) {
            showStatus(-2);
        } else if (trialVersionStatus == 3) {
            presenter.fetchTrialVersionInfo(false);
        }
        // Closed beta follows the same two consent rules, but only in export builds where its card
        // exists, and it has no status 3 refresh.
        if (isExportVersion && !isNonRestrictedRom && !isRussianRegion) {
            if (closedBetaStatus == -2 && presenter.isPrivacyTermsAgreed(this, "CLOSE_BETA_PRIVACY_TERMS_OVERSEAS")) {
                presenter.fetchClosedBetaInfo(false);
            } else if (closedBetaStatus != -2 && !presenter.isPrivacyTermsAgreed(this, "CLOSE_BETA_PRIVACY_TERMS_OVERSEAS")) {
                showError(-2);
            }
        }
    }

    @Override
    public void showStatus(int status) {
        LogUtils.i(TAG, "refreshTrailVersionStatus:" + status);
        // A repeated status returns before the cache or the text changes, so the presenter can
        // report the same status again at no cost.
        if (trialVersionStatus == status) {
            return;
        }
        trialVersionStatus = status;
        switch (status) {
            case -2:
                trialVersionButton.setText(R.string.check_new_version_and_try);
                break;
            case -1:
            case 2:
            case 4:
                trialVersionButton.setText(getString(R.string.no_trial_version));
                break;
            case 1:
                trialVersionButton.setText(getString(R.string.checkingnewupdate));
                break;
            case 3:
                trialVersionButton.setText(getString(R.string.updater_right_now));
                break;
            default:
                break;
        }
    }

    @Override
    public void showProgress(int status) {
        LogUtils.i(TAG, "refreshPublicBetaStatus:" + status);
        if (publicBetaStatus == status) {
            return;
        }
        publicBetaStatus = status;
        switch (status) {
            case 1:
                publicBetaButton.setText(getString(R.string.osupdater_checking));
                break;
            case -1:
            case 4:
            case 2:
                publicBetaButton.setText(getString(R.string.no_beta_plan));
                break;
            case 3:
                publicBetaButton.setText(getString(R.string.cross_version_details));
                break;
            default:
                break;
        }
    }

    @Override
    public void showError(int status) {
        LogUtils.i(TAG, "refreshClosedBetaStatus:" + status);
        if (closedBetaStatus == status) {
            return;
        }
        closedBetaStatus = status;
        switch (status) {
            case -2:
                closedBetaButton.setText(getString(R.string.check_close_beta_plan));
                break;
            case 1:
                closedBetaButton.setText(getString(R.string.closed_beta_checking));
                break;
            case 3:
                closedBetaButton.setText(getString(R.string.cross_version_details));
                break;
            case -1:
            case 2:
            case 4:
                closedBetaButton.setText(getString(R.string.no_closed_bata));
                break;
            default:
                break;
        }
    }

    @Override
    public void setDownloadEnabled(boolean isDownloadRemind) {
        if (publicBetaCheckBox != null) {
            LogUtils.i(TAG, "setPublicBetaRemind:" + isDownloadRemind);
            publicBetaCheckBox.setChecked(isDownloadRemind);
        }
    }
    @Override
    public void setRemindEnabled(boolean isCloseDownloadRemind) {
        if (closedBetaCheckBox != null) {
            LogUtils.i(TAG, "setClosedBetaRemind:" + isCloseDownloadRemind);
            closedBetaCheckBox.setChecked(isCloseDownloadRemind);
        }
    }

    @Override
    public void onNotificationCleared() {
        if (networkErrorDialog != null && networkErrorDialog.isShowing()) return;
        // Tablets get their own wording of the same prompt.
        int promptMessage = APIVersionUtils.isPad() ? R.string.network_setting_now_pad : R.string.network_setting_now;
        networkErrorDialog = newAlertBuilder(this).setTitle(R.string.network_disconnect).setMessage(promptMessage).setPositiveButton(R.string.network_setting,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JumpUtils.jumpToConnectNetwork(TrialVersionActivity.this);
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 无操作
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                TrialVersionActivity.this.finish();
            }
        }).create();
        networkErrorDialog.setCanceledOnTouchOutside(false);
        // The button styling runs when the dialog is shown, so it is attached before show().
        networkErrorDialog.setOnShowListener(new DialogButtonStyleRom13(this));
        if (APIVersionUtils.isFoldable()) {
            // On foldables the window type is raised to an application overlay; a window's type
            // has to be set before show() adds it.
            networkErrorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        networkErrorDialog.show();
    }

    /**
     * Domestic consent dialog. It builds the text from two format strings, makes the user
     * agreement and privacy policy phrases tappable, and records the answer. Agree stores true and
     * fetches every enabled card; refuse stores false and finishes the page; back finishes the
     * page without recording anything.
     */
    public void showPrivacyDialog() {
        if (warningDialog != null && warningDialog.isShowing()) return;
        String useAgreement = getString(R.string.user_agreement);
        String testVersionAgreement = getString(R.string.trial_version)+" "+useAgreement;
        String useTermPrivacy = getString(R.string.trial_version_privacy);
        String outlineStr = String.format(getString(R.string.trial_version_privacy_content),
                getString(R.string.trial_version));
        outlineStr += String.format(getString(R.string.trial_version_privacy_summary),
                getString(R.string.agree), testVersionAgreement, useTermPrivacy );
        SpannableString spanString = new SpannableString(outlineStr);
        // 用户协议
        int userProtocolStart = outlineStr.indexOf(useAgreement);
        int userProtocolEnd = userProtocolStart + useAgreement.length();
        spanString.setSpan(new ClickableSpan() {
            // Uses the paint's link colour with no underline; a ForegroundColorSpan on the same
            // range also applies the dialog button colour.
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ds.linkColor);// 设置链接颜色
                // 去除下划线
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
                LogUtils.i(TAG, "agreement click");
                //跳转免责声明页面
                TrialDisclaimerActivity.startDisclaimer(TrialVersionActivity.this, "USER_AGREEMENT",
                        UiUtils.isBreakMode(TrialVersionActivity.this));
            }
        }, userProtocolStart, userProtocolEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(getColor(R.color.minelin_alert_dialog_btn_text_ok)), userProtocolStart, userProtocolEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 隐私政策
        int priPolicyStart = outlineStr.indexOf(useTermPrivacy);
        int priPolicyEnd = priPolicyStart + useTermPrivacy.length();
        spanString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ds.linkColor);// 设置链接颜色
                // 去除下划线
                ds.setUnderlineText(false);
            }
            @Override
            public void onClick(@NonNull View widget) {
                LogUtils.i(TAG, "privacy click");
                // Opens the same disclaimer page with the privacy terms key instead.
                TrialDisclaimerActivity.startDisclaimer(TrialVersionActivity.this, "PRIVACY_TERMS",
                        UiUtils.isBreakMode(TrialVersionActivity.this));
            }
        }, priPolicyStart, priPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(getColor(R.color.minelin_alert_dialog_btn_text_ok)), priPolicyStart, priPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Shared by both dialog layouts below, so the two branches record consent the same way.
        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((ITrialVersionContract.ITrialVersionPresenter) mPresenter).recordPrivacyTermsAction(true);
                fetchAllBetaInfo();
            }
        };
        DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((ITrialVersionContract.ITrialVersionPresenter) mPresenter).recordPrivacyTermsAction(false);
                TrialVersionActivity.this.finish();
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                TrialVersionActivity.this.finish();
            }
        };
        // Ocean builds put the text in a custom view at 12sp with weight 60. Other builds use the
        // standard message with a 12 dip AbsoluteSizeSpan over the whole string. In both,
        // LinkMovementMethod is what lets the ClickableSpans receive taps.
        boolean is16Os = APIVersionUtils.isOcean();
        if (is16Os) {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_view_disclaimer, null);
            TextView disclaimerContent = dialogView.findViewById(R.id.message);
            disclaimerContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            UiUtils.setFontWeight(disclaimerContent, 60);
            disclaimerContent.setText(spanString);
            warningDialog = newAlertBuilder(this).setView(dialogView)
                    .setPositiveButton(R.string.agree, positiveClickListener)
                    .setNegativeButton(R.string.refuse, negativeClickListener)
                    .setOnCancelListener(cancelListener).create();
            disclaimerContent.setMovementMethod(LinkMovementMethod.getInstance());
            // Requested before show(), because a window feature cannot be requested once the
            // dialog's content has been installed.
            warningDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // A blank pane title, plus a hover event sent 500 ms later, prompts TalkBack to start
            // reading the message once the dialog is up.
            disclaimerContent.setAccessibilityPaneTitle(" ");
            disclaimerContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //通知 talkback 读指定控件
                    disclaimerContent.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                }
            }, 500);
        } else {
            AbsoluteSizeSpan textSize = new AbsoluteSizeSpan(12, true);
            // With dip set to true, 12 scales with screen density only, while the Ocean branch's
            // 12sp also follows the user's font scale.
            spanString.setSpan(textSize, 0, outlineStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            warningDialog = newAlertBuilder(this).setTitle(R.string.trial_version)
                    .setMessage(spanString).setPositiveButton(R.string.agree, positiveClickListener)
                    .setNegativeButton(R.string.refuse, negativeClickListener)
                    .setOnCancelListener(cancelListener).create();
        }
        // Set for both branches: button styling on show, and no cancel on an outside touch, so
        // only back or a button closes the dialog.
        warningDialog.setOnShowListener(new DialogButtonStyleRom13(this));
        warningDialog.setCanceledOnTouchOutside(false);
        warningDialog.show();
        // The built-in message view is looked up after show(), once the dialog has built it, and
        // only then can its movement method be set.
        if (!is16Os) {
            ((TextView) warningDialog.findViewById(android.R.id.message))
                    .setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * 出口版本需要弹出隐私政策并记录同意情况
     *
     * @param privacyTermsTag TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS/CLOSE_BETA_PRIVACY_TERMS_OVERSEAS
     */
    private void showOverseasPrivacyTermsDialog(String privacyTermsTag) {
        // An empty or null tag returns before any view is built or any event is posted.
        if (TextUtils.isEmpty(privacyTermsTag)) return;
        LogUtils.d(TAG, "showOverseasPrivacyTermsDialog:" + privacyTermsTag);
        ConstantsUtils.DialogType privacyDialog = null;
        String title = "";
        String realPrivacyTermsHtml = "";
        SpannableString privacyTermsSpannableString = null;
        // Trial terms are parsed from an asset into a SpannableString with NoUnderlineSpan over
        // all of it. Closed beta terms stay raw HTML here and are parsed when set on the view
        // below.
        if ("TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS".equals(privacyTermsTag)) {
            privacyDialog = ConstantsUtils.DialogType.TRIA_VERSION_PRIVACY_TERMS;
            title = getString(R.string.try_new_version_privacy_overseas);
            privacyTermsSpannableString = new SpannableString(Html.fromHtml(AssetsFileUtils.getStringFromFile(this, "trial_version_privacy_terms.html")));
            privacyTermsSpannableString.setSpan(new NoUnderlineSpan(), 0, privacyTermsSpannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else if ("CLOSE_BETA_PRIVACY_TERMS_OVERSEAS".equals(privacyTermsTag)) {
            privacyDialog = ConstantsUtils.DialogType.CLOSE_BETA_PRIVACY_TERMS;
            title = getString(R.string.close_beta_privacy_overseas);
            realPrivacyTermsHtml = AssetsFileUtils.getStringFromFile(this, "close_beta_privacy_terms.html");
        }
        View privacyDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_terms_view, null);
        TextView dlgTitle = privacyDialogView.findViewById(R.id.dialog_title);
        dlgTitle.setText(title);
        TextView privacyContent = privacyDialogView.findViewById(R.id.msg_content);
        privacyContent.setText(privacyTermsSpannableString == null ? Html.fromHtml(realPrivacyTermsHtml) : privacyTermsSpannableString);
        privacyContent.setLinkTextColor(getResources().getColorStateList(UiUtils.isSupportMaterialYou()
                ? R.color.dialog_colorPrimary : R.color.selector_text_vivo_blue, null));
        // Links stay tappable through LinkMovementMethod. setMovementMethod turns focus and click
        // handling on for the view, so these lines come after it and turn them back off for the
        // view itself.
        privacyContent.setMovementMethod(LinkMovementMethod.getInstance());
        privacyContent.setFocusable(false);
        privacyContent.setClickable(false);
        privacyContent.setLongClickable(false);
        // Agree stores consent true for this tag and fetches the matching card without a popup.
        // Refuse stores false and leaves the status unchanged, so the next tap on that card opens
        // this dialog again.
        AlertDialog privacyDialogBuilder = new AlertDialog.Builder(this).setView(privacyDialogView)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ITrialVersionContract.ITrialVersionPresenter) mPresenter).recordPriorConsent(TrialVersionActivity.this, privacyTermsTag, true);
                        fetchInfoForPrivacyTag(privacyTermsTag, false);
                    }
                }).setNegativeButton(R.string.refuse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ITrialVersionContract.ITrialVersionPresenter) mPresenter).recordPriorConsent(TrialVersionActivity.this, privacyTermsTag, false);
                    }
                }).create();
        // Only the buttons close the dialog: outside touches are ignored.
        privacyDialogBuilder.setCanceledOnTouchOutside(false);
        privacyDialogBuilder.show();
        // The buttons exist only after show(), so the agree button is fetched here. It starts
        // disabled unless the read confirmation box is already ticked, and every toggle of that
        // box enables or disables it.
        Button positiveBtn = privacyDialogBuilder.getButton(AlertDialog.BUTTON_POSITIVE);
        CheckBox cbHaveReadAgreement = privacyDialogView.findViewById(R.id.confirm_have_read);
        positiveBtn.setEnabled(cbHaveReadAgreement.isChecked());
        cbHaveReadAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                positiveBtn.setEnabled(isChecked);
            }
        });
        // After the dialog is up, posts a DIALOG_ON_SHOW event carrying its DialogType on RxBus.
        RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_ON_SHOW, privacyDialog, ""));
    }

    /**
     * 提示先升级，2秒内不重复弹出
     */
    @Override
    public void hideLoading() {
        LogUtils.i(TAG, "toastUpdateFirst");
        // Example: the first call shows the toast at t=0. A call at t=1500 ms is dropped, since
        // 1500 is not over 2000. A call at t=2500 cancels the current toast, shows it again and
        // moves lastToastTime to 2500.
        if (toast == null) {
            toast = Toast.makeText(this, R.string.pleas_update_first, Toast.LENGTH_SHORT);
            toast.show();
            lastToastTime = System.currentTimeMillis();
        } else {
            long systemTime = System.currentTimeMillis();
            if (systemTime - lastToastTime > 2000L) {
                toast.cancel();
                toast.setText(R.string.pleas_update_first);
                toast.show();
                lastToastTime = systemTime;
            }
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.trial_version_layout;
    }

    /**
     * The returned type already satisfies the casts to ITrialVersionPresenter made throughout this
     * class.
     */
    protected ITrialVersionContract.ITrialVersionPresenter createPresenter() {
        return new TrialVersionPresenter();
    }

    @Override
    public void onClick(View v) {
        String tag;
        // A tag that is not a String makes the cast throw; it is replaced by "error", which
        // matches no case.
        try {
            tag = (String) v.getTag();
        } catch (Exception e) {
            LogUtils.i(TAG, "get tag error.");
            tag = "error";
        }
        LogUtils.i(TAG, "click tag:" + tag);
        ITrialVersionContract.ITrialVersionPresenter presenter = (ITrialVersionContract.ITrialVersionPresenter) mPresenter;
        switch (tag) {
            case trialVersionTag:
                if (isExportVersion && !presenter.isPrivacyTermsAgreed(this, "TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS")) {
                    showOverseasPrivacyTermsDialog("TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS");
                } else if (trialVersionStatus == 3) {
                    if (!presenter.toDownloadTrialVersion()) {
                        presenter.fetchTrialVersionInfo(true);
                    }
                } else if (trialVersionStatus == 2 || trialVersionStatus == 4
                        || trialVersionStatus == -1) {
                    presenter.fetchTrialVersionInfo(true);
                }
                break;
            case publicBetaTag:
                // Status 3 opens details through the presenter, statuses 2, 4 and -1 refetch with
                // a popup, and any other status, including 1, is ignored.
                if (publicBetaStatus == 3) {
                    presenter.toShowPublicBetaInfo();
                } else if (publicBetaStatus == 2 || publicBetaStatus == 4
                        || publicBetaStatus == -1) {
                    presenter.fetchPublicBetaInfo(true);
                }
                break;
            case closedBetaTag:
                // The consent gate applies only in export builds where the closed beta card
                // exists; after consent the same status rules as the public beta card apply.
                if (isExportVersion && !isNonRestrictedRom && !isRussianRegion
                        && !presenter.isPrivacyTermsAgreed(this, "CLOSE_BETA_PRIVACY_TERMS_OVERSEAS")) {
                    showOverseasPrivacyTermsDialog("CLOSE_BETA_PRIVACY_TERMS_OVERSEAS");
                } else if (closedBetaStatus == 3) {
                    presenter.toShowClosedBetaInfo();
                } else if (closedBetaStatus == 2 || closedBetaStatus == 4
                        || closedBetaStatus == -1) {
                    presenter.fetchClosedBetaInfo(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Also decides whether the public beta checkbox and showProgress are ever touched by this
     * class.
     */
    private boolean isPublicBetaEnabled() {
        // 出口版不显示公测版
        return !isExportVersion;
    }

    /**
     * Depends only on ROM and region, not the build. Example: an export build outside RU with
     * isNonRestrictedRom false still shows this card, behind the overseas consent dialog.
     */
    private boolean isClosedBetaEnabled() {
        // 俄罗斯地区不显示封闭版
        return !isNonRestrictedRom && !isRussianRegion;
    }

    /**
     * Always true, so the trial card and trialVersionButton always exist, and showStatus relies on
     * that.
     */
    private boolean isTrialVersionEnabled() {
        // 尝新版始终显示
        return true;
    }
}
