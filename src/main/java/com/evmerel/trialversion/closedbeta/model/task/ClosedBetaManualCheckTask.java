/*
 * Fetches the current closed beta state from the server and replaces the in-memory closed beta
 * info with the reply. Type 1 marks the request as manual; any other type, such as 11, which the
 * base class maps to the same endpoint, sends manual=0.
 */
package com.evmerel.trialversion.closedbeta.model.task;

import android.content.Context;

import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.SecurityUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.trialversion.TrialInfoManager;

public class ClosedBetaManualCheckTask extends ClosedBetaRequestTask {
    public ClosedBetaManualCheckTask(Context context, int type) {
        super(context, type);
    }

    @Override
    protected String doInBackground(Void... voids) {
        return doRequest(voids);
    }

    @Override
    protected String doRequest(Void... voids) {
        return super.doRequest(voids);
    }

    @Override
    protected String buildParams() {
        String extParams = HttpUtils.getBetaBaseParams(context)
                + "&manual=" + (type == 1 ? 1 : 0);
        String param = "jvq_param=" + SecurityUtils.encryptUrlParams(context, extParams);

        if (ConstantsUtils.ISEXPORT) {
            param += HttpUtils.getEncoderString("countrycode", VersionUtils.getCountryRegion());
        }
        return param;
    }

    @Override
    protected void onInfoReceived(ClosedBetaInfo info) {
        //公测列表作废
        if (info.getBetaInfo() == null || info.getExt() == null
                || info.getExt().getAlphaBatchStatus() == 103) {
            TrialInfoManager.getInstance().setClosedBetaInfo((ClosedBetaInfo) null);
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        // Otherwise the received info is stored in TrialInfoManager and then handed to the
        // callback.
        TrialInfoManager.getInstance().setClosedBetaInfo(info);
        if (callback != null) {
            callback.onSuccess(info);
        }

    }
}
