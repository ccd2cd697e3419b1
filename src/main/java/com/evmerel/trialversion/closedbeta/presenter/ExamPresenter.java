/*
 * Submits a closed-beta exam and links out to a forum profile. apply enriches the page's paper
 * JSON with the account open id, sends it through ExamModel, and turns the result status into view
 * errors; failures also send event 1006. getExamFullUrl builds the exam page address from the info
 * cached in the model. toBbsRegister opens a profile page chosen by a device brand check and the
 * login state. These methods fetch the account manager on first use and share it.
 */
package com.evmerel.trialversion.closedbeta.presenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.evmerel.account.base.BBKAccountManager;
import com.evmerel.mvp.base.DataCallback;
import com.evmerel.trialversion.closedbeta.contract.IExamContract;
import com.evmerel.trialversion.closedbeta.model.ExamModel;
import com.evmerel.trialversion.closedbeta.model.bean.AlphaPaperInfo;
import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.google.gson.Gson;

public class ExamPresenter extends IExamContract.IExamPresenter {

    private static final String TAG = "Updater/ExamPresenter";
    private BBKAccountManager accountManager;

    /**
     * Parses the JSON, adds the open id when logged in, and re-serializes. Returns "" if parsing
     * yields null or anything throws, so apply still sends a request carrying an empty string
     * instead of stopping.
     */
    private String createPaperInfo(String acontJson) {
        String data = "";
        try {
            AlphaPaperInfo alphaPaperInfo = new Gson().fromJson(acontJson, AlphaPaperInfo.class);
            if (alphaPaperInfo != null) {
                if (accountManager == null) {
                    accountManager = BBKAccountManager.getInstance(mContext.getApplicationContext());
                }

                if (accountManager.isLogin()) {
                    alphaPaperInfo.setVivoAccount(accountManager.getOpenid());
                }
                data = new Gson().toJson(alphaPaperInfo);
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "createPaperInfo error." + e.toString());
        }
        return data;
    }

    @Override
    public void attachView(IExamContract.IExamView view) {
        super.attachView(view);
    }

    @Override
    public void apply(String aPaperJson) {
        if (!CommonUtils.isNetworkConnect(mContext)) {
            LogUtils.i(TAG, "network disconnect");
            if (isAttached()) {
                mView.onError(1000);
                mView.onApplyResult(false);
            }
            return;
        }
        // Captured before the request, so the failure event uses the info as it was at submission.
        final ClosedBetaInfo closedBetaInfo = model.getClosedBetaInfo();
        String paperJson = createPaperInfo(aPaperJson);
        ((ExamModel) model).loadExamInfo(mContext, paperJson, new DataCallback<ClosedBetaInfo>() {
            @Override
            public void onSuccess(ClosedBetaInfo tempInfo) {
                if (isAttached()) {
                    // onApplyResult(true) is sent before the response is checked. An incomplete
                    // response then calls onFailure, so the view sees true followed by false and
                    // error 1207.
                    mView.onApplyResult(true);
                    if (tempInfo == null || tempInfo.getBetaInfo() == null || tempInfo.getExt() == null) {
                        onFailure();
                    } else {
                        // 100 and 102 give error 1201, 101 gives 1207, and 103 to 105 give 1200.
                        // Any other value reports nothing beyond the earlier success.
                        switch (tempInfo.getExt().getResultStatus()) {
                            case 100:
                            case 102: {
                                mView.onError(1201);
                            }
                            break;
                            case 101: {
                                mView.onError(1207);
                            }
                            break;
                            case 103:
                            case 104:
                            case 105: {
                                mView.onError(1200);
                            }
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFailure() {
                if (isAttached()) {
                    mView.onApplyResult(false);
                    mView.onError(1207);
                }
                // -1 marks ids that were unavailable when the failure event is sent.
                int betaId = -1;
                int testPaperId = -1;

                if (closedBetaInfo != null && closedBetaInfo.getBetaInfo() != null) {
                    betaId = closedBetaInfo.getBetaInfo().getAlphaId();
                    testPaperId = closedBetaInfo.getBetaInfo().getExamId();
                }
                // Sent whether or not the view is still attached.
                model.sendRequest(1006,
                        "action", "apply_closed_beta_failed",
                        "alphaId", String.valueOf(betaId),
                        "examId", String.valueOf(testPaperId));
            }
        });
    }

    @Override
    public void toBbsRegister() {
        // When the brand check is true, a fixed quick-app page opens. Otherwise the profile link
        // needs the logged-in open id; without a login, only a log line is written.
        if (VersionUtils.isIqoo()) {
            String bbsUrl = "hap://app/com.iqoo.bbs.quick/pages/mine/mine";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bbsUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            JumpUtils.startActivitySafety(mContext.getApplicationContext(), intent);
        } else {
            if (accountManager == null) {
                accountManager = BBKAccountManager.getInstance(mContext.getApplicationContext());
            }

            if (accountManager.isLogin()) {
                String bbsUrl = "space://vendor.example/deeplinkbridge?pageName=newPersonalCenter&otherOpenId=" + accountManager.getOpenid();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bbsUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                JumpUtils.startActivitySafety(mContext.getApplicationContext(), intent);
            } else {
                LogUtils.i(TAG, "no login. error");
            }
        }

        // Event 1005 is sent on every path, including when no page was opened, with -1 for missing
        // ids and the device brand.
        ClosedBetaInfo closedBetaInfo = model.getClosedBetaInfo();
        int alphaId = -1;
        int examId = -1;
        if (closedBetaInfo != null && closedBetaInfo.getBetaInfo() != null) {
            alphaId = closedBetaInfo.getBetaInfo().getAlphaId();
            examId = closedBetaInfo.getBetaInfo().getExamId();
        }
        model.sendRequest(1005,
                "action", "to_bbs_register",
                "alphaId", String.valueOf(alphaId),
                "examId", String.valueOf(examId),
                "brand", Build.BRAND);
    }

    @Override
    public String getExamFullUrl() {
        // Version plus three 0/1 flags (brand check, ISEXPORT, dark mode) are joined with '&'
        // directly after the stored URL. Example: title V2 with every flag false appends
        // &version=V2 followed by each flag set to 0. A null title appends version=null. isOcean
        // adds &rom=13. Returns null when no URL is cached.
        String alphaVersion = "";
        String examUrl = "";
        ClosedBetaInfo closedBetaInfo = model.getClosedBetaInfo();
        if (closedBetaInfo != null && closedBetaInfo.getBetaInfo() != null) {
            alphaVersion = closedBetaInfo.getBetaInfo().getAlphaTitle();
            examUrl = closedBetaInfo.getBetaInfo().getExamUrl();
        }
        if (!TextUtils.isEmpty(examUrl)) {
            examUrl += "&version=" + alphaVersion + "&iqoo=" + (VersionUtils.isIqoo() ? "1" : "0")
                    + "&overseas=" + (ConstantsUtils.ISEXPORT ? "1" : "0")
                    + "&isdarkmode=" + (CommonUtils.isDarkMode(mContext) ? "1" : "0");
            return APIVersionUtils.isOcean() ? (examUrl += "&rom=13") : examUrl;
        } else {
            return null;
        }
    }

    @Override
    protected ExamModel getModel() {
        return new ExamModel();
    }
}
