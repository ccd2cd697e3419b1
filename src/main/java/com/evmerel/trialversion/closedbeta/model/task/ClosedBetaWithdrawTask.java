/*
 * Posts only the common beta parameters to whichever endpoint the type selects, with type 5
 * mapping to revokeApply in the base class, and succeeds only when the server's result status is
 * 100. It leaves the in-memory closed beta info untouched and passes the server reply to the
 * callback.
 */
package com.evmerel.trialversion.closedbeta.model.task;

import android.content.Context;

import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SecurityUtils;
import com.evmerel.updater.utils.VersionUtils;

public class ClosedBetaWithdrawTask extends ClosedBetaRequestTask {
    private final static String TAG = "Updater/ClosedBetWithdrawConsentTask";
    public ClosedBetaWithdrawTask(Context context, int type) {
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
        // No extra fields are added; the base parameters are encrypted as jvq_param like the other
        // tasks.
        String extParams = HttpUtils.getBetaBaseParams(context);
        String param = "jvq_param=" + SecurityUtils.encryptUrlParams(context, extParams);

        if (ConstantsUtils.ISEXPORT) {
            param += HttpUtils.getEncoderString("countrycode", VersionUtils.getCountryRegion());
        }
        return param;
    }

    @Override
    protected void onInfoReceived(ClosedBetaInfo info) {
        // A missing ext or any result other than 100, e.g. 102, is reported as failure.
        if (info.getExt() == null || info.getExt().getResultStatus() != 100) {
            LogUtils.i(TAG, "action:" + url + "\tbetaInfoPre null. error");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        if (callback != null) {
            callback.onSuccess(info);
        }
    }
}
