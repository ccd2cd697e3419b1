/*
 * Sends a closed beta application carrying exam paper info and merges the server's result into the
 * closed beta info held in memory. The base class runs doRequest on a background thread and
 * handleResponse afterwards, calling onInfoReceived only for a parsed reply with retcode 0.
 * buildParams reads paperInfo when the request is built, so setPaperInfo takes effect only if
 * called before the task runs.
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

public class ClosedBetaApplyTask extends ClosedBetaRequestTask {
    private final static String TAG = "Updater/ClosedBetaApplyTask";

    private String paperInfo;

    public ClosedBetaApplyTask(Context context, int type) {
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
        // Paper info is appended to the common beta parameters before encryption, so it travels
        // inside the single jvq_param value.
        String extParams = HttpUtils.getBetaBaseParams(context)
                + "&alphaPaperInfo=" + paperInfo;
        String param = "jvq_param=" + SecurityUtils.encryptUrlParams(context, extParams);

        // For export builds the country code is appended outside the encrypted part.
        if (ConstantsUtils.ISEXPORT) {
            param += HttpUtils.getEncoderString("countrycode", VersionUtils.getCountryRegion());
        }
        return param;
    }

    @Override
    protected void onInfoReceived(ClosedBetaInfo betaInfoReceived) {
        //获取内存中的
        ClosedBetaInfo betaInfoPre = TrialInfoManager.getInstance().getClosedBetaInfo();

        // The status can only be merged into an existing cached ext, so missing cached info or a
        // missing ext on either side ends in onFailure.
        if (betaInfoPre == null || betaInfoPre.getExt() == null
                || betaInfoReceived.getExt() == null) {
            //缓存未填入公测信息
            LogUtils.i(TAG, "action:" + url + "\tbetaInfoPre null. error");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        // This reads ext only after the null checks above.
        int currentStatus = betaInfoReceived.getExt().getResultStatus();
        betaInfoPre.getExt().setResultStatus(currentStatus);
        // Maps the result onto the cached apply status: 100 sets apply status 101, 102 and 103
        // carry over as is, 104 and 105 both reset apply status to 100 and set batch status to 5
        // or 103; any other result changes only resultStatus.
        switch (currentStatus) {
            case 100:
                betaInfoPre.getExt().setApplyStatus(101);
                break;
            case 102:
                betaInfoPre.getExt().setApplyStatus(102);
                break;
            case 103:
                betaInfoPre.getExt().setApplyStatus(103);
                break;
            case 104:
                betaInfoPre.getExt().setApplyStatus(100);
                betaInfoPre.getExt().setAlphaBatchStatus(5);
                break;
            case 105:
                betaInfoPre.getExt().setApplyStatus(100);
                betaInfoPre.getExt().setAlphaBatchStatus(103);
                break;
            default:
                break;
        }
        // The callback gets the received info, not the merged cached copy.
        if (callback != null) {
            callback.onSuccess(betaInfoReceived);
        }
    }

    public void setPaperInfo(String paperInfo) {
        this.paperInfo = paperInfo;
    }
}
