/*
 * Sends an apply or exit request for the beta identified by the info the last query cached in
 * TrialInfoManager. On success it does not replace that cache. It copies only the server's resCode
 * into the cached ExtBean and returns the cached object, so the caller sees the earlier query data
 * plus the new result code.
 */
package com.evmerel.trialversion.publicbeta.model.task;

import android.content.Context;

import com.evmerel.trialversion.TrialInfoManager;
import com.evmerel.trialversion.publicbeta.model.bean.PublicBetaInfo;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SecurityUtils;
import com.evmerel.updater.utils.VersionUtils;

public class PublicBetaApplyTask extends BasePublicBetaRequestTask {

    public PublicBetaApplyTask(Context context, int requestType) {
        super(context, requestType);
    }

    @Override
    protected String buildRequestParams() {
        // -1 is sent for both ids when nothing has been cached yet.
        int betaId = -1;
        int batchNumber = -1;
        PublicBetaInfo betaInfoPre = TrialInfoManager.getInstance().getPublicBetaInfo();
        if (betaInfoPre != null && betaInfoPre.getBetaInfo() != null) {
            betaId = betaInfoPre.getBetaInfo().getBetaId();
            batchNumber = betaInfoPre.getBetaInfo().getBatchNumber();
        }
        String baseParam = "";
        baseParam += HttpUtils.getBetaBaseParams(context);
        // Type 2 sends action=1; any other type, which is 3 for this endpoint, sends action=0.
        int action = (requestType == 2 ? 1 : 0);
        baseParam += "&action=" + action;
        baseParam += "&betaId=" + betaId;
        baseParam += "&batchNumber=" + batchNumber;

        // All the plain parameters are encrypted into a single jvq_param value. countrycode is
        // appended afterwards in encoded but unencrypted form, and only for export builds.
        baseParam = "jvq_param=" + SecurityUtils.encryptUrlParams(context, baseParam);

        if (ConstantsUtils.ISEXPORT) {
            baseParam += HttpUtils.getEncoderString("countrycode", VersionUtils.getCountryRegion());
        }
        return baseParam;
    }

    @Override
    protected void onInfoReceived(PublicBetaInfo publicBetaInfo) {
        // Fails when there is no cached info or either ExtBean is missing, even though the server
        // already reported success.
        PublicBetaInfo betaInfoPre = TrialInfoManager.getInstance().getPublicBetaInfo();
        if (betaInfoPre != null && betaInfoPre.getExt() != null && publicBetaInfo.getExt() != null) {
            betaInfoPre.getExt().setResCode(publicBetaInfo.getExt().getResCode());
            if (callback != null) {
                callback.onSuccess(betaInfoPre);
            }
        } else {
            LogUtils.i("Updater/PublicBetaApplyTask", "action:" + apiPath + "\t" + "betaInfoPre null. error");
            if (callback != null) {
                callback.onFailure();
            }
        }
    }
}
