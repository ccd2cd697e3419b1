/*
 * Asks the server to take the device out of the closed beta for the current alpha plan, then
 * copies the returned result status into the in-memory closed beta info. The alpha id comes from
 * that cached info, and the constructor type both selects the cancelApply endpoint in the base
 * class and sets the cancel flag sent here.
 */
package com.evmerel.trialversion.closedbeta.model.task;

import android.content.Context;

import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SecurityUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.trialversion.TrialInfoManager;

public class ClosedBetaExitTask extends ClosedBetaRequestTask {
    private final static String TAG = "Updater/ClosedBetExitTask";

    public ClosedBetaExitTask(Context context, int type) {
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
        // Stays -1 when no cached beta info exists, and is sent as -1 in that case.
        int alphaId = -1;
        ClosedBetaInfo betaInfo = TrialInfoManager.getInstance().getClosedBetaInfo();
        if (betaInfo != null && betaInfo.getBetaInfo() != null) {
            alphaId = betaInfo.getBetaInfo().getAlphaId();
        }
        // cancel is 0 only for type 3; type 4, for example, sends cancel=1.
        String extParams = HttpUtils.getBetaBaseParams(context)
                + "&cancel=" + (type == 3 ? 0 : 1)
                + "&alphaId=" + alphaId;
        String param = "jvq_param=" + SecurityUtils.encryptUrlParams(context, extParams);

        if (ConstantsUtils.ISEXPORT) {
            param += HttpUtils.getEncoderString("countrycode", VersionUtils.getCountryRegion());
        }
        return param;
    }


    @Override
    protected void onInfoReceived(ClosedBetaInfo betaInfoRecieved) {
        //获取内存中的
        ClosedBetaInfo betaInfoPre = TrialInfoManager.getInstance().getClosedBetaInfo();
        // Same guard as the apply task: missing cached info or either ext reports failure.
        if (betaInfoPre == null || betaInfoPre.getExt() == null
                || betaInfoRecieved.getExt() == null) {
            //缓存未填入公测信息
            LogUtils.i(TAG, "action:" + url + "\tbetaInfoPre null. error");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        // Only resultStatus is copied; apply status and batch status stay as they were.
        int resultStatus = betaInfoRecieved.getExt().getResultStatus();
        betaInfoPre.getExt().setResultStatus(resultStatus);
        if (callback != null) {
            callback.onSuccess(betaInfoRecieved);
        }
    }
}
