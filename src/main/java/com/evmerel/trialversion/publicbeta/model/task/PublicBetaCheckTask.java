/*
 * Queries the server for the current beta, using the request type to set the manual and push
 * flags. A successful reply becomes the cached info in TrialInfoManager, which the apply task and
 * the model read. If the reply carries no beta, the cache is cleared instead. Either way the
 * callback gets onSuccess.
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

public class PublicBetaCheckTask extends BasePublicBetaRequestTask {

    public PublicBetaCheckTask(Context context, int requestType) {
        super(context, requestType);
    }

    @Override
    protected String buildRequestParams() {
        String baseParam = HttpUtils.getBetaBaseParams(context);
        baseParam += "&manual=";
        // Type 11 sends manual=0 and push=1; the other query types, 1 and 111, send manual=1 and
        // push=0.
        int isManual = (requestType == 11 ? 0 : 1);
        baseParam += isManual;
        baseParam += "&push=";
        int isPush = (requestType == 11 ? 1 : 0);
        baseParam += isPush;

        // The parameters are encrypted the same way as in PublicBetaApplyTask, with countrycode
        // added unencrypted for export builds.
        baseParam = "jvq_param=" + SecurityUtils.encryptUrlParams(context, baseParam);

        if (ConstantsUtils.ISEXPORT) {
            baseParam += HttpUtils.getEncoderString("countrycode", VersionUtils.getCountryRegion());
        }

        return baseParam;
    }

    @Override
    protected void onInfoReceived(PublicBetaInfo betaInfo) {
        // The base class never passes null, so hasBeta depends only on whether data.betaInfo
        // exists.
        boolean hasBeta = false;
        if (betaInfo != null && betaInfo.getBetaInfo() != null) {
            hasBeta = true;
        }

        if (hasBeta) {
            LogUtils.i("Updater/PublicBetaCheckTask", "requestSucceed. has beta");
            TrialInfoManager.getInstance().setPublicBetaInfo(betaInfo);
            if (callback != null) {
                callback.onSuccess(betaInfo);
            }
        } else {
            LogUtils.i("Updater/PublicBetaCheckTask", "requestSucceed. no beta");
            // Clearing the cache makes a later apply send betaId -1. The callback gets onSuccess
            // with null, so callers must treat null as "no beta" rather than as an error.
            TrialInfoManager.getInstance().setPublicBetaInfo((PublicBetaInfo) null);
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }
}
