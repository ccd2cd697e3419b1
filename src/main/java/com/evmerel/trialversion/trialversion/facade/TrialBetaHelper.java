/*
 * Stateless helper for the trial screens. It reads asset text, builds the HTML disclaimer from
 * string resources, and forwards closed beta and update-check requests to the TrialInfoManager
 * singleton. Privacy consent reads and writes go to PrivacyTermsHelper2.
 */
package com.evmerel.trialversion.trialversion.facade;

import android.content.Context;

import com.evmerel.mvp.base.DataCallback;
import com.evmerel.trialversion.PrivacyTermsHelper2;
import com.evmerel.trialversion.TrialInfoManager;
import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.evmerel.updater.R;
import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.bean.UpdateCheckResultInfo;
import com.evmerel.updater.utils.AssetsFileUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.VersionUtils;

public class TrialBetaHelper {
    public String readAssetText(Context context, String fileName) {
        return AssetsFileUtils.getStringFromFile(context, fileName);
    }

    /**
     * 拼接试用免责声明文本（HTML 换行）
     */
    public String getDisclaimerText(Context context) {
        String disclaimerTextOverseas = "";

        // The overseas notes need all three conditions: an export build, a country region other
        // than RU (compared ignoring case), and RegionUtils not disabled.
        if (ConstantsUtils.ISEXPORT && !"RU".equalsIgnoreCase(VersionUtils.getCountryRegion()) && !RegionUtils.isDisabled()) {
            disclaimerTextOverseas = context.getString(R.string.closed_beta_notes_title) + "<br>"
                    + context.getString(R.string.closed_beta_notes_details_1_overseas) + "<br>"
                    + context.getString(R.string.closed_beta_notes_details_2_overseas) + "<br>"
                    + context.getString(R.string.closed_beta_notes_details_3_overseas) + "<br>"
                    + context.getString(R.string.closed_beta_notes_details_4_overseas) +"<br>";
        }

        String disclaimerText = "";
        // Export builds put the general trial disclaimer and a blank line first; otherwise only
        // the overseas block is used. Because that block also requires ISEXPORT, a non-export
        // build gets the empty string. Lines are joined with <br> because the text is HTML.
        if (ConstantsUtils.ISEXPORT) {
            disclaimerText = context.getString(R.string.trial_disclaimer_notes) + "<br>"
                    + context.getString(R.string.trial_disclaimer_details_1) + "<br>"
                    + context.getString(R.string.trial_disclaimer_details_2) + "<br><br>"
                    + disclaimerTextOverseas;
        } else {
            disclaimerText = disclaimerTextOverseas;
        }
        return disclaimerText;
    }

    public void fetchClosedBetaRecord(Context context, DataCallback<ClosedBetaInfo> dataCallback) {
        TrialInfoManager.getInstance().fetchClosedBetaRecord(context, dataCallback);
    }

    public void fetchUpdateCheck(Context context, DataCallback<UpdateCheckResultInfo> infoCallback) {
        TrialInfoManager.getInstance().fetchUpdateCheck(context, infoCallback);
    }

    /**
     * 根据clientUtxkey判断是否勾选了同意选项。
     *
     * @param context
     * @param clientUtxKey
     * @return 指定的用户协议是否勾选了同意。
     */
    public boolean isPrivacyTermsAgreed(Context context, String clientUtxKey) {
        return PrivacyTermsHelper2.isPrivacyTermsAgreed(context, clientUtxKey);
    }

    /**
     * 记录用户同意的开关状态
     *
     * @param context     Context
     * @param clientUtxKey 用户协议id
     */
    public void recordPrivacyTerms(Context context, String clientUtxKey) {
        // The preference key, timezone offset and version code are all derived from clientUtxKey
        // and then passed together to clearAndRecordPrivacyTerms.
        PrivacyTermsHelper2.clearAndRecordPrivacyTerms(context, PrivacyTermsHelper2.getPrivacyPrefKey(clientUtxKey),
                PrivacyTermsHelper2.getTimezoneOffset(clientUtxKey), PrivacyTermsHelper2.getPrivacyVersionCode(clientUtxKey));
    }

    public void setPrivacyAgreed(Context context, String clientUtxKey, boolean isAgreed) {
        PrivacyTermsHelper2.setPrivacyAgreed(context, clientUtxKey, isAgreed);
    }

}
