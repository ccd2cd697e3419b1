/*
 * Drives a terms or disclaimer page for one of several page types. getTitle stores the type
 * string, and every later call branches on that stored type to pick a title, an HTML asset or
 * disclaimer text, an icon, a dialog message and the consent status. Content is read through the
 * TrialBetaHelper model and rendered with Html.fromHtml, either whole or split into one entry per
 * paragraph. Withdrawing consent first checks the network; for the two overseas beta types it then
 * runs a remote request whose callback calls recordPrivacyTerms and moves the view's title code
 * from 2 to 3, or back to 1 with icon code 1403 on failure.
 */
package com.evmerel.trialversion.trialversion.presenter;

import android.content.Intent;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;

import com.evmerel.mvp.base.DataCallback;
import com.evmerel.trialversion.NoUnderlineSpan;
import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.evmerel.trialversion.trialversion.contract.ITrialDisclaimerContract;
import com.evmerel.trialversion.trialversion.facade.TrialBetaHelper;
import com.evmerel.updater.R;
import com.evmerel.updater.bean.UpdateCheckResultInfo;
import com.evmerel.updater.ui.SettingsActivity;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrialDisclaimerPresenter extends ITrialDisclaimerContract.ITrialDisclaimerPresenter {

    private static final String TAG = "Updater/TrialDisclaimerPresenter";

    /**
     * Page type set only by getTitle and null until then, so getTitle must run before the other
     * methods, all of which compare against it.
     */
    private String type;

    @Override
    protected TrialBetaHelper getModel() {
        // Returns the existing model when one is set, otherwise a new TrialBetaHelper that is not
        // stored here.
        if (model == null) {
            return new TrialBetaHelper();
        }
        return model;
    }

    /**
     * 多类型的条款页面，需自适应处理撤回同意按钮的文案呈现及操作响应
     */
    @Override
    public void initWithdrawConsentStatus() {
        // Runs only when ISEXPORT is set and a view is attached, and leaves the overseas notes
        // type untouched; title code 1 marks terms as agreed and 3 as not agreed.
        if (ConstantsUtils.ISEXPORT && isAttached() && !"DISCLAIMER_NOTES_OVERSEAS".equals(type)) {
            mView.setTitleRes(model.isPrivacyTermsAgreed(mContext, type)
                    ? 1
                    : 3);
        }
    }

    @Override
    public String getTitle(String disclaimerType) {
        // Side effect: remembers the type for every later call on this presenter; an unknown type
        // yields an empty title.
        type = disclaimerType;
        String title = "";
        if ("PRIVACY_TERMS".equals(disclaimerType)) {
            title = mContext.getString(R.string.trial_version_privacy);
        } else if ("USER_AGREEMENT".equals(type)) {
            title = mContext.getString(R.string.user_agreement);
        } else if ("DISCLAIMER_NOTES_OVERSEAS".equals(type)) {
            title = mContext.getString(R.string.notes);
        } else if ("CLOSE_BETA_PRIVACY_TERMS_OVERSEAS".equals(type)) {
            title = mContext.getString(R.string.close_beta_privacy_overseas);
        } else if ("TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS".equals(type)) {
            title = mContext.getString(R.string.try_new_version_privacy_overseas);
        }
        return title;
    }

    @Override
    public CharSequence getFileContent() {
        LogUtils.i(TAG, "type:" + type);
        String htmlContent = "";
        String fileName = "trial_version_privacy_terms.html";
        // PRIVACY_TERMS and TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS read the same asset, while the
        // overseas notes come from getDisclaimerText instead of an asset file.
        if ("PRIVACY_TERMS".equals(type)) {
            fileName = "trial_version_privacy_terms.html";
            htmlContent = model.readAssetText(mContext, fileName);
            return Html.fromHtml(htmlContent);
        } else if ("USER_AGREEMENT".equals(type)) {
            fileName = "trial_version_user_agreement.html";
            htmlContent = model.readAssetText(mContext, fileName);
            return Html.fromHtml(htmlContent);
        } else if ("DISCLAIMER_NOTES_OVERSEAS".equals(type)) {
            htmlContent = model.getDisclaimerText(mContext);
            return Html.fromHtml(htmlContent);
        } else if ("CLOSE_BETA_PRIVACY_TERMS_OVERSEAS".equals(type)) {
            fileName = "close_beta_privacy_terms.html";
            htmlContent = model.readAssetText(mContext, fileName);
            return Html.fromHtml(htmlContent);
        } else if ("TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS".equals(type)) {
            fileName = "trial_version_privacy_terms.html";
            htmlContent = model.readAssetText(mContext, fileName);
            // The HTML is wrapped in a SpannableString so a NoUnderlineSpan can cover the whole
            // text, from 0 to its length; this type alone gets that span.
            SpannableString ss = new SpannableString(Html.fromHtml(htmlContent));
            ss.setSpan(new NoUnderlineSpan(),0,ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            return ss;
        }
        // Any other type, including a null type when getTitle was never called, reaches this read.
        fileName = "";
        htmlContent = model.readAssetText(mContext, fileName);
        return Html.fromHtml(htmlContent);
    }

    @Override
    public List<CharSequence> getFileTitleAndContent() {
        LogUtils.i(TAG, "type:" + type);
        String htmlContent = "";
        String fileName = "";
        // Only PRIVACY_TERMS and USER_AGREEMENT map to an asset file here; other types keep the
        // empty name.
        if ("PRIVACY_TERMS".equals(type)) {
            fileName = "trial_version_privacy_terms.html";
        } else if ("USER_AGREEMENT".equals(type)) {
            fileName = "trial_version_user_agreement.html";
        }

        htmlContent = model.readAssetText(mContext, fileName);
        return getTitleAndContentFromHtml(htmlContent);
    }

    /**
     * Splits HTML into one Spanned per p element, in document order. A null input gives an empty
     * list; if matching or parsing throws, the entries found so far are kept and returned.
     */
    private List<CharSequence> getTitleAndContentFromHtml(String htmlContent) {
        List<CharSequence> list;
        if (htmlContent == null) {
            return new ArrayList<>(4);
        } else {
            // Only an initial capacity; the list still grows past 90 paragraphs.
            list = new ArrayList<>(90);
        }
        try {

            // The lazy quantifiers stop each match at the first closing p tag, and the character
            // class lets a paragraph cross line breaks; for example "<p>A</p>\n<p class=x>B</p>"
            // yields two entries, A and B.
            Pattern pattern = Pattern.compile("<p[^>]*?>[\\s\\S]*?</p>");
            Matcher matcher = pattern.matcher(htmlContent);
            while (matcher.find()) {
                Spanned spanned = Html.fromHtml(matcher.group(), Html.FROM_HTML_MODE_COMPACT);
                list.add(spanned);
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "getTitleAndContentFromHtml exception");
        }
        return list;
    }

    @Override
    public int getIconRes() {
        // Only the two asset-backed types have icons; every other type returns 0.
        return "PRIVACY_TERMS".equals(type) ? R.drawable.ic_privacy_terms :
                ("USER_AGREEMENT".equals(type) ? R.drawable.ic_user_agreement : 0);
    }

    @Override
    public void withdrawConsent() {
        LogUtils.i(TAG, "withdrawConsentClosedBeta:" + type);
        // Without a network, only icon code 1401 is set and no request is made.
        if (CommonUtils.isNetworkConnect(mContext)) {
            // Title code 2 marks the withdraw as in progress until a callback replaces it; a type
            // with no withdraw request goes back to the agreed state (1) below.
            mView.setTitleRes(2);
            if ("CLOSE_BETA_PRIVACY_TERMS_OVERSEAS".equals(type)) {
                // On a successful fetch the model records the terms for this type even if the view
                // has detached; only the view updates require attachment. Success sets title 3;
                // failure restores 1 with icon code 1403.
                model.fetchClosedBetaRecord(mContext, new DataCallback<ClosedBetaInfo>() {
                    @Override
                    public void onSuccess(ClosedBetaInfo closedBetaInfo) {
                        model.recordPrivacyTerms(mContext, type);
                        if (isAttached()) {
                            mView.setTitleRes(3);
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (isAttached()) {
                            mView.setTitleRes(1);
                            mView.setIconRes(1403);
                        }
                    }
                });
            } else if ("TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS".equals(type)) {
                mView.setTitleRes(2);
                model.fetchUpdateCheck(mContext, new DataCallback<UpdateCheckResultInfo>() {
                    @Override
                    public void onSuccess(UpdateCheckResultInfo info) {
                        // Only retcode 200 counts as success; any other code is logged and handled
                        // like a failed request: title 1 and icon 1403.
                        int retcode = info.getRetcode();
                        if (retcode == 200) {
                            model.recordPrivacyTerms(mContext, type);
                            if (isAttached()) {
                                mView.setTitleRes(3);
                            }
                        } else {
                            LogUtils.i(TAG, "withdrawConsentTrialVersion failed! reason:" + retcode);
                            if (isAttached()) {
                                mView.setTitleRes(1);
                                mView.setIconRes(1403);
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (isAttached()) {
                            mView.setTitleRes(1);
                            mView.setIconRes(1403);
                        }
                    }
                });
            } else {
                mView.setTitleRes(1);
            }
        } else {
            mView.setIconRes(1401);
        }
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getDialogMessage() {
        // Chooses the plan name inserted into the withdraw tips string: the trial version title
        // for the try-new-version type, the closed beta plan for the closed beta type, and the
        // generic trial version name for every other type, including null.
        String trialType = "TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS".equals(type) ?
                mContext.getString(R.string.trial_version_title) :
                ("CLOSE_BETA_PRIVACY_TERMS_OVERSEAS".equals(type) ?
                        mContext.getString(R.string.closed_bata_plan) :
                        mContext.getString(R.string.trial_version));
        return String.format(mContext.getString(R.string.withdraw_consent_tips), trialType);
    }

    @Override
    public void recordPriorConsent(boolean privacyTermsAgreed) {
        model.setPrivacyAgreed(mContext, type, privacyTermsAgreed);
        // Sets the same mapping initWithdrawConsentStatus uses: agreed gives 1, declined gives 3.
        mView.setTitleRes(privacyTermsAgreed ? 1 :
                3);
    }

    @Override
    public boolean isPrivacyTermsAgreed() {
        // Reads the per-type flag, so the answer depends on the type stored by getTitle.
        return model.isPrivacyTermsAgreed(mContext, type);
    }

    private void jumpToSettings() {
        Intent intent = new Intent(mContext, SettingsActivity.class);
        JumpUtils.startActivitySafety(mContext, intent);
    }
}
