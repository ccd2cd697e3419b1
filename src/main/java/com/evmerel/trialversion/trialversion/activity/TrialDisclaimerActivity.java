/*
 * Screen that shows one disclaimer or privacy document, chosen by the disclaimer_type extra, and
 * lets the user give or withdraw consent. initView gets a title for that extra from the presenter,
 * applies one of two styles depending on APIVersionUtils.isOcean(), and wires the consent button
 * and the scroll listener. startWork then fills in the text from the presenter and asks it to
 * initialise the consent status. The presenter reports back through setTitleRes, which sets the
 * button label and enabled state, and through setIconRes, which shows the withdraw confirmation or
 * a network-error dialog. startDisclaimer is the static way to open this screen.
 */
package com.evmerel.trialversion.trialversion.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evmerel.trialversion.trialversion.contract.ITrialDisclaimerContract;
import com.evmerel.trialversion.trialversion.presenter.TrialDisclaimerPresenter;
import com.evmerel.updater.R;
import com.evmerel.updater.ui.UpdaterR;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.UiUtils;
import com.vivo.updaterbaseframe.mvp.BasePresenter;

import java.util.List;

public class TrialDisclaimerActivity extends CustomTrialDisclaimerActivity implements ITrialDisclaimerContract.TrialDisclaimerView {

    private static final String TAG = "Updater/TrialDisclaimerActivity";

    /**
     * Assigned in bindListeners and null before that, which is why handleTitleClickEvent checks
     * it.
     */
    private ScrollView policyScrollView;

    private TextView policyContentView;

    private Button withdrawButton;

    /**
     * Delegates to createPresenter, so a subclass that overrides createPresenter changes the
     * presenter used here as well.
     */
    @Override
    protected BasePresenter getPresenter() {
        return createPresenter();
    }

    @Override
    public int getLayoutId() {
        // initView and startWork branch on the same check, so the ids they look up in that branch
        // (icon, policy_title, the date views) must exist in the isOcean layout.
        if (APIVersionUtils.isOcean()) {
            return R.layout.trial_version_policy_rom13;
        }
        return R.layout.trial_version_policy;
    }

    @Override
    public void initView() {
        // The title is read first because it also decides, below, whether the activity finishes.
        String disclaimerTitle = getDisclaimerTitle();
        policyContentView = findViewById(R.id.policy_content);
        // In the isOcean style the title bar text stays empty and an icon from the presenter is
        // shown instead; the document title is set later, in startWork.
        if (APIVersionUtils.isOcean()) {
            initTitle(R.id.bbk_title_view, "");
            ImageView iconView = findViewById(R.id.icon);
            iconView.setImageResource(((ITrialDisclaimerContract.ITrialDisclaimerPresenter) mPresenter).getIconRes());
            UiUtils.setFontWeight(policyContentView, 55);
        } else {
            initTitle(R.id.bbk_title_view, disclaimerTitle);
        }
        // The link color comes from the dialog primary color when Material You is supported, and
        // otherwise from the weak selector text color.
        ColorStateList colorStateList = getResources().getColorStateList(UiUtils.isSupportMaterialYou()
                ? R.color.dialog_colorPrimary : UpdaterR.Color.weak_selector_text_color_id, null);
        policyContentView.setLinkTextColor(colorStateList);

        policyContentView.setMovementMethod(LinkMovementMethod.getInstance());
        // setMovementMethod also turns focus and clicking on for the view, so these calls switch
        // them back off afterwards.
        policyContentView.setFocusable(false);
        policyContentView.setClickable(false);
        policyContentView.setLongClickable(false);

        // An empty title, which includes the case of no intent, calls finish(); the rest of this
        // method still runs during the same call.
        if (TextUtils.isEmpty(disclaimerTitle)) {
            LogUtils.i(TAG, "title is null");
            finish();
        }
        bindListeners();

        // Under Material You the button takes its text color from the theme's colorOnPrimary and
        // its background tint from the button selector.
        if (UiUtils.isSupportMaterialYou()) {
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorOnPrimary, tv, true);
            withdrawButton.setTextColor(tv.data);
            withdrawButton.setBackgroundTintList(getColorStateList(R.color.mtrl_btn_bg_color_selector));
        }
    }

    @Override
    protected void handleTitleClickEvent() {
        // Scrolls the document back to the top when the title is tapped.
        super.handleTitleClickEvent();
        if (policyScrollView == null) {
            return;
        }
        policyScrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Looks up the scroll view and the consent button from the inflated layout, so it must run
     * after the content view exists; initView calls it for that reason.
     */
    private void bindListeners() {
        policyScrollView = findViewById(R.id.policy_content_layout);
        withdrawButton = findViewById(R.id.withdraw_consent);
        withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If privacy terms are already agreed, a tap starts a withdrawal: setIconRes(1402)
                // opens the confirmation dialog. Otherwise the tap records consent and shows a
                // toast.
                if (((ITrialDisclaimerContract.ITrialDisclaimerPresenter) mPresenter).isPrivacyTermsAgreed()) {
                    setIconRes(1402);
                } else {
                    ((ITrialDisclaimerContract.ITrialDisclaimerPresenter) mPresenter).recordPriorConsent(true);
                    Toast.makeText(TrialDisclaimerActivity.this,
                            getResources().getString(R.string.licensed_privacy_policy), Toast.LENGTH_SHORT).show();
                }
            }
        });

        policyScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Each vertical scroll offset is passed to refreshTitleView.
                refreshTitleView(scrollY);
            }
        });
    }

    /**
     * Returns the presenter's title for the disclaimer_type extra, or an empty string when there
     * is no intent; a missing extra reaches getTitle as null.
     */
    private String getDisclaimerTitle() {
        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getStringExtra("disclaimer_type");
            return ((ITrialDisclaimerContract.ITrialDisclaimerPresenter) mPresenter).getTitle(type);
        }
        return "";
    }

    @Override
    public void startWork() {
        if (APIVersionUtils.isOcean()) {
            // The list is treated as follows: index 0 is the title, and for PRIVACY_TERMS the last
            // two entries are the publish time and the effective date.
            List<CharSequence> titleAndContent = ((ITrialDisclaimerContract.ITrialDisclaimerPresenter) mPresenter)
                    .getFileTitleAndContent();
            int number = titleAndContent.size();
            // PRIVACY_TERMS needs at least 4 parts (title, one body part, two dates); any other
            // type needs at least 2. A PRIVACY_TERMS list of 2 or 3 parts, or an empty list, shows
            // no text.
            if (number >= 4 || (number >= 2 && !TextUtils.equals(
                    ((ITrialDisclaimerContract.ITrialDisclaimerPresenter) mPresenter).getType(), "PRIVACY_TERMS"))) {
                String title = titleAndContent.get(0) == null ? "" : titleAndContent.get(0).toString();
                String publicTime = "";
                String effectiveDate = "";
                if (TextUtils.equals(((ITrialDisclaimerContract.ITrialDisclaimerPresenter) mPresenter).getType(),
                        "PRIVACY_TERMS")) {
                    publicTime = titleAndContent.get(number - 2) == null ? "" : titleAndContent.get(number - 2).toString();
                    effectiveDate = titleAndContent.get(number - 1) == null ? "" : titleAndContent.get(number - 1).toString();
                }
                TextView titleView = findViewById(R.id.policy_title);
                // Trims the ends and removes every newline so the title shows as one run of text.
                titleView.setText(title.trim().replace("\n", ""));
                UiUtils.setFontWeight(titleView, 75);

                // The date views are made visible only when they have text, so types other than
                // PRIVACY_TERMS leave them as the layout defines them.
                if (!TextUtils.isEmpty(publicTime)) {
                    TextView publicTimeView = findViewById(R.id.policy_update_time);
                    publicTimeView.setText(publicTime.trim().replace("\n", ""));
                    UiUtils.setFontWeight(publicTimeView, 55);
                    publicTimeView.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(effectiveDate)) {
                    TextView effectiveDateView = findViewById(R.id.policy_effective_time);
                    effectiveDateView.setText(effectiveDate.trim().replace("\n", ""));
                    UiUtils.setFontWeight(effectiveDateView, 55);
                    effectiveDateView.setVisibility(View.VISIBLE);
                }
                // The body parts are added to the title's parent, where they replace
                // policyContentView.
                addContentViews(titleAndContent, (ViewGroup) titleView.getParent());
            } else if (titleAndContent.size() == 1) {
                // A one-part list is shown unchanged in the existing content view.
                policyContentView.setText(titleAndContent.get(0));
            }
        } else {
            // Outside the isOcean style the whole document arrives as a single CharSequence.
            CharSequence disclaimerContent = ((ITrialDisclaimerContract.ITrialDisclaimerPresenter) mPresenter)
                    .getFileContent();
            policyContentView.setText(disclaimerContent);
        }
        ((ITrialDisclaimerContract.ITrialDisclaimerPresenter) mPresenter).initWithdrawConsentStatus();
    }

    /**
     * Replaces the single content view with one TextView per body part and skips index 0, the
     * title, which is already shown. For PRIVACY_TERMS it leaves out the last two parts and
     * removes newlines from part 1. Example: 5 PRIVACY_TERMS parts add views for parts 1 and 2; 3
     * parts of another type also add parts 1 and 2.
     */
    private void addContentViews(List<CharSequence> titleAndContent, ViewGroup parentLayout) {
        // A null parent, or a null or empty list, leaves the layout unchanged, including
        // policyContentView.
        if (parentLayout == null || titleAndContent == null || titleAndContent.size() < 1) {
            return;
        }
        parentLayout.removeView(policyContentView);
        int length = titleAndContent.size();
        for (int i = 0; i < length; i++) {
            if (i == 0) {
                continue;
            }
            CharSequence text = titleAndContent.get(i);
            if ("PRIVACY_TERMS".equals(((ITrialDisclaimerContract.ITrialDisclaimerPresenter) mPresenter).getType())) {
                // For PRIVACY_TERMS the loop stops at index length minus 2, because those last two
                // parts are already in the date views. With length 5 it breaks at i equal to 3.
                if (i >= length - 2) {
                    break;
                }
                if (i == 1) {
                    text = text.toString().replaceAll("\n", "");
                }
            }
            TextView textView = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = getResources().getDimensionPixelSize(R.dimen.disclamer_content_margin_start_and_end);
            layoutParams.setMarginStart(margin);
            layoutParams.setMarginEnd(margin);
            // Only the first body paragraph gets a 40 dp gap above it, which separates it from the
            // header views.
            layoutParams.topMargin = i == 1 ? UiUtils.dp2px(this, 40) : 0;
            textView.setLayoutParams(layoutParams);
            textView.setTextColor(Color.rgb(0x28, 0x28, 0x28));
            textView.setLineSpacing(0f, 1.2f);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.about_system_update_summary_text_size));
            // These views always use the weak selector link color, even when initView chose the
            // Material You color.
            ColorStateList colorStateList = getResources().getColorStateList(UpdaterR.Color.weak_selector_text_color_id, null);
            textView.setLinkTextColor(colorStateList);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(text);

            // A paragraph made only of whitespace is still added, but it is marked as not
            // important for accessibility, so screen readers skip it.
            String copy = text.toString().trim();
            if (TextUtils.isEmpty(copy)) {
                textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            parentLayout.addView(textView);
        }
    }

    /**
     * newTask adds FLAG_ACTIVITY_NEW_TASK, which Android requires when startActivity is called
     * from a context that is not an activity. A null context only writes a log entry.
     */
    public static void startDisclaimer(Context context, String disclaimerType, boolean newTask) {
        if (context != null) {
            Intent intent = new Intent(context, TrialDisclaimerActivity.class);
            if (newTask) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtra("disclaimer_type", disclaimerType);
            context.startActivity(intent);
        } else {
            LogUtils.d(TAG, "showTrialDisclaimerActivity context null");
        }
    }

    /**
     * Subclasses can override this to supply another presenter that implements the same contract.
     */
    protected ITrialDisclaimerContract.ITrialDisclaimerPresenter createPresenter() {
        return new TrialDisclaimerPresenter();
    }

    @Override
    public void setTitleRes(int res) {
        LogUtils.d(TAG, "refreshButtonStatus:" + res);
        // Status codes: 1 shows withdraw consent, 2 shows withdrawing and disables the button, and
        // 3 shows agree. The button is made visible on every call.
        int textRes = 0;
        withdrawButton.setVisibility(View.VISIBLE);
        boolean enable = true;
        switch (res) {
            case 1:
                textRes = R.string.withdraw_consent;
                break;
            case 2:
                textRes = R.string.withdrawing;
                enable = false;
                break;
            case 3:
                textRes = R.string.agree;
                break;
            default:
                break;
        }
        withdrawButton.setText(textRes);
        withdrawButton.setEnabled(enable);
    }

    @Override
    public void setIconRes(int res) {
        // Code 1402 opens the warning dialog, whose revoke button calls withdrawConsent. Codes
        // 1401 and 1403 open a network-error dialog titled disconnect or anomaly respectively. Any
        // other code does nothing.
        switch (res) {
            case 1402:
                String tips = ((ITrialDisclaimerContract.ITrialDisclaimerPresenter) mPresenter).getDialogMessage();
                // Each call builds a new dialog and overwrites the field's previous reference; the
                // message text comes from the presenter.
                warningDialog = newAlertBuilder(TrialDisclaimerActivity.this)
                        .setTitle(R.string.warning)
                        .setMessage(tips)
                        .setPositiveButton(R.string.no, null)
                        .setNegativeButton(R.string.revoke, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ITrialDisclaimerContract.ITrialDisclaimerPresenter) mPresenter).withdrawConsent();
                            }
                        })
                        .create();
                // Touches outside the dialog don't dismiss it, so the user has to choose a button
                // or press back.
                warningDialog.setCanceledOnTouchOutside(false);
                warningDialog.show();
                break;
            case 1401:
            case 1403:
                int titleRes = res == 1403
                        ? R.string.network_anomaly : R.string.network_disconnect;
                networkErrorDialog = newAlertBuilder(TrialDisclaimerActivity.this)
                        .setTitle(titleRes)
                        .setMessage(R.string.withdraw_consent_error_tips)
                        .setPositiveButton(R.string.network_setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This only opens the connection settings; the withdrawal is not
                                // retried from here.
                                JumpUtils.jumpToConnectNetwork(TrialDisclaimerActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            // Empty listener, so this button only dismisses the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create();
                networkErrorDialog.setCanceledOnTouchOutside(false);
                networkErrorDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public Context getContext() {
        // Returns the activity itself, which the title button in CustomTrialVersionActivity also
        // uses as its context.
        return this;
    }

}
