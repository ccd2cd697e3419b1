/*
 * Drives the closed-beta screen. It loads beta info through ClosedBetaModel, maps the returned
 * status pair to a numeric view state, and handles apply, cancel and exit against the info cached
 * in the model. Applying checks the exit cool-down, then either opens ExamActivity directly or
 * starts an account login whose update listener opens it later. toExam records the current
 * statuses, so refreshStatusWithoutFetch redraws only when they have changed on return. Cancel and
 * exit share one private routine that differs only in its predicate, view states, error codes and
 * event codes. Asynchronous callbacks check isAttached before touching the view.
 */
package com.evmerel.trialversion.closedbeta.presenter;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.evmerel.account.base.BBKAccountManager;
import com.evmerel.account.base.OnBBKAccountsUpdateListener;
import com.evmerel.mvp.base.DataCallback;
import com.evmerel.trialversion.closedbeta.activity.ExamActivity;
import com.evmerel.trialversion.closedbeta.contract.IClosedBetaContract;
import com.evmerel.trialversion.closedbeta.model.ClosedBetaModel;
import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.evmerel.updater.R;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;

import java.text.NumberFormat;

public class ClosedBetaPresenter extends IClosedBetaContract.IClosedBetaPresenter {
    private static final String TAG = "Updater/ClosedBetaPresenter";
    private BBKAccountManager accountManager;
    /**
     * Created on the first apply that needs a login, reused afterwards, and unregistered in
     * detachView.
     */
    private OnBBKAccountsUpdateListener accountsUpdateListener;

    // Statuses seen when the exam was opened, used to detect a change on return.
    private int lastAlphaBatchStatus;
    /**
     * Both stay 0 until toExam has run once, so until then any cached status other than 0 counts
     * as a change.
     */
    private int lastApplyStatus;
    private final int defaultStatus = 1;

    @Override
    public void attachView(IClosedBetaContract.IClosedBetaView view) {
        super.attachView(view);
    }

    @Override
    public void detachView() {
        super.detachView();
        // Both are assigned only inside applyForBeta, so a presenter that never needed a login has
        // nothing to unregister.
        if (accountManager != null && accountsUpdateListener != null) {
            accountManager.unRegistBBKAccountsUpdateListener(accountsUpdateListener);
        }
    }

    @Override
    protected ClosedBetaModel getModel() {
        return new ClosedBetaModel();
    }

    @Override
    public void notiClickEventUp(int notiType) {
        // Only these two notification types send an event (1013 and 1011); any other value sends
        // nothing.
        if (notiType == 1101) {
            model.sendRequest(1013,
                    "action", "noti_on_click",
                    "value", "closed_beta_to_be_open");
        } else if (notiType == 1100) {
            model.sendRequest(1011,
                    "action", "noti_on_click",
                    "value", "closed_beta_opening");
        }
    }

    @Override
    public void cancelNotification() {
        model.cancelNotifications(mContext);
    }

    @Override
    public void fetchClosedBetaInfo() {
        LogUtils.i(TAG, "fetchClosedBetaInfo");
        if (CommonUtils.isNetworkConnect(mContext)) {
            // State 100 is pushed before the asynchronous load so the view changes at once. The
            // callback then replaces it with a mapped state, or with 102 on failure.
            mView.onInfoLoaded(null, 100);
            ((ClosedBetaModel) model).loadInfoByType(mContext, 1, new DataCallback<ClosedBetaInfo>() {
                @Override
                public void onSuccess(ClosedBetaInfo info) {
                    // The response can arrive after the view is detached; in that case it is
                    // dropped.
                    if (isAttached()) {
                        refreshViews(info);
                    }
                }

                @Override
                public void onFailure() {
                    if (isAttached()) {
                        mView.onInfoLoaded(null, 102);
                    }
                }
            });
        } else {
            // When offline, the view gets state 101 and error 1000, and no request is made.
            mView.onInfoLoaded(null, 101);
            mView.onError(1000);
        }
    }

    /**
     * Maps the info to one view state. Missing parts or alphaBatchStatus 103 give 103. With
     * applyStatus 100, batch status 3, 4 or 5 picks 104, 105 or 106. Otherwise applyStatus 101,
     * 102 or 103 picks 107, 108 or 109. Example: applyStatus 100 with batch 5 gives 106, and
     * applyStatus 102 gives 108 whatever the batch status.
     */
    private void refreshViews(ClosedBetaInfo info) {
        if (info == null || info.getBetaInfo() == null
                || info.getExt() == null
                || info.getExt().getAlphaBatchStatus() == 103) {
            mView.onInfoLoaded(info, 103);
            return;
        }
        if (info.getExt().getApplyStatus() == 100) {
            int alphaBatchStatus = info.getExt().getAlphaBatchStatus();
            switch (alphaBatchStatus) {
                case 3: {
                    mView.onInfoLoaded(info, 104);
                }
                break;
                case 4: {
                    mView.onInfoLoaded(info, 105);
                }
                break;
                case 5: {
                    mView.onInfoLoaded(info, 106);
                }
                break;
                default: {
                    // Unmatched values pass null to the model's saveInfo before showing state 103;
                    // the info object itself is still handed to the view.
                    model.saveInfo((ClosedBetaInfo) null);
                    mView.onInfoLoaded(info, 103);
                }
                break;
            }
        } else {
            switch (info.getExt().getApplyStatus()) {
                case 101: {
                    mView.onInfoLoaded(info, 107);
                }
                break;
                case 102: {
                    mView.onInfoLoaded(info, 108);
                }
                break;
                case 103: {
                    mView.onInfoLoaded(info, 109);
                }
                break;
                default: {
                    model.saveInfo((ClosedBetaInfo) null);
                    mView.onInfoLoaded(info, 103);
                }
                break;
            }
        }
    }

    @Override
    public void toBbsPosts() {
        LogUtils.i(TAG, "toBbsPosts");
    }

    @Override
    public void refreshStatusWithoutFetch() {
        // Uses cached info only; nothing is fetched, and incomplete info leaves the screen
        // untouched.
        ClosedBetaInfo closedBetaInfo = model.getClosedBetaInfo();
        if (closedBetaInfo == null || closedBetaInfo.getExt() == null || closedBetaInfo.getBetaInfo() == null) {
            return;
        }

        LogUtils.i(TAG, "refreshStatusWithoutFetch");
        int alphaBatchStatus = closedBetaInfo.getExt().getAlphaBatchStatus();
        int applyStatus = closedBetaInfo.getExt().getApplyStatus();
        // Redraws only if either status differs from what toExam recorded. For example,
        // applyStatus 100 recorded and 101 cached now triggers refreshViews.
        if (alphaBatchStatus != lastAlphaBatchStatus || applyStatus != lastApplyStatus) {
            refreshViews(closedBetaInfo);
        }
    }

    @Override
    public void applyForBeta() {
        LogUtils.i(TAG, "applyForBeta");
        if (CommonUtils.isNetworkConnect(mContext)) {
            ClosedBetaInfo closedBetaInfo = model.getClosedBetaInfo();
            if (closedBetaInfo != null && closedBetaInfo.canApply()) {
                // This dereference relies on canApply having already checked getBetaInfo for null.
                // Example: an exit 300 s ago with outTime 600 gives error 1202 and stops here.
                if (!(closedBetaInfo.getBetaInfo().isAllowedApply())) {
                    mView.onError(1202);
                    return;
                }
                if (accountManager == null) {
                    accountManager = BBKAccountManager.getInstance(mContext.getApplicationContext());
                }
                // If logged in, the exam opens now. Otherwise the listener opens it once an
                // account update reports a login while the view is still attached.
                if (accountManager.isLogin()) {
                    toExam((Activity) mContext);
                } else {
                    if (accountsUpdateListener == null) {
                        accountsUpdateListener = new OnBBKAccountsUpdateListener() {
                            @Override
                            public void onAccountsUpdated(Account[] accounts) {
                                if (accountManager == null) {
                                    accountManager = BBKAccountManager.getInstance(mContext.getApplicationContext());
                                }
                                if (accountManager.isLogin() && isAttached()) {
                                    toExam((Activity) mContext);
                                }
                            }
                        };
                    }
                    // Registered before accountLogin is started, so the account update produced by
                    // that login reaches the listener.
                    accountManager.registBBKAccountsUpdateListener(accountsUpdateListener);
                    accountManager.accountLogin(mContext.getPackageName(), "updater_closed_beta",
                            "2", (Activity) mContext);

                    // Event 1003 records the login prompt together with the beta's alphaId.
                    model.sendRequest(1003,
                            "action", "guide_login_account",
                            "alphaId", String.valueOf(closedBetaInfo.getBetaInfo().getAlphaId()));
                }
            } else {
                // Missing cached info or a failed canApply shows state 102 without sending any
                // request.
                mView.onInfoLoaded(null, 102);
                return;
            }
        } else {
            mView.onError(1000);
        }
    }

    /**
     * Requires a non-empty exam URL; without it the view gets state 102 and error 1207 and no
     * activity starts. The statuses are recorded before launching with request code 1000, giving
     * refreshStatusWithoutFetch its baseline.
     */
    private void toExam(Activity activity) {
        ClosedBetaInfo closedBetaInfo = model.getClosedBetaInfo();
        if (closedBetaInfo == null || closedBetaInfo.getBetaInfo() == null
                || TextUtils.isEmpty(closedBetaInfo.getBetaInfo().getExamUrl())) {
            LogUtils.i(TAG, "testPaperUrl null.");
            mView.onInfoLoaded(closedBetaInfo, 102);
            mView.onError(1207);
            return;
        }
        lastAlphaBatchStatus = closedBetaInfo.getExt().getAlphaBatchStatus();
        lastApplyStatus = closedBetaInfo.getExt().getApplyStatus();
        activity.startActivityForResult(new Intent(activity, ExamActivity.class), 1000);
        model.sendRequest(1004,
                "action", "agree_to_disclaimer",
                "alphaId", String.valueOf(closedBetaInfo.getBetaInfo().getAlphaId()),
                "target", "closed_beta");
    }

    /**
     * true cancels a pending application (canCancelApply, state 113, failure 107/1204/1007). false
     * exits the beta (canExitBeta, state 114, failure 108/1206/1008).
     */
    private void cancelApply(boolean cancelApply) {
        LogUtils.i(TAG, "cancelApply");
        if (!CommonUtils.isNetworkConnect(mContext)) {
            mView.onError(1000);
            return;
        }
        final ClosedBetaInfo closedBetaInfo = model.getClosedBetaInfo();
        if (closedBetaInfo == null || (cancelApply ? !closedBetaInfo.canCancelApply() : !closedBetaInfo.canExitBeta())) {
            mView.onInfoLoaded(null, 102);
            return;
        }
        // State 113 or 114 is shown while the request runs.
        mView.onInfoLoaded(closedBetaInfo, cancelApply ? 113 : 114);
        ((ClosedBetaModel) model).loadInfo(mContext, cancelApply, new DataCallback<ClosedBetaInfo>() {
            @Override
            public void onSuccess(ClosedBetaInfo closedBetaInfo) {
                // The callback parameter shadows the outer cached info, so only the fresh response
                // is read in this method.
                if (isAttached()) {
                    LogUtils.i(TAG, "requestSucceed");
                    if (closedBetaInfo.getExt() != null) {
                        // resultStatus 100 shows state 110 and broadcasts a request for an
                        // immediate update check. 101 is routed to onFailure. Any other value
                        // changes nothing.
                        switch (closedBetaInfo.getExt().getResultStatus()) {
                            case 100: {
                                mView.onInfoLoaded(closedBetaInfo, 110);
                                refresUpdateInfoByAutoCheck();
                            }
                            break;
                            case 101:
                                onFailure();
                                break;
                            default:
                                break;
                        }
                    } else {
                        LogUtils.i(TAG, "closedBetaInfo.getExt() null. error");
                    }
                }
            }

            @Override
            public void onFailure() {
                if (isAttached()) {
                    LogUtils.i(TAG, "requestError");
                    // Here closedBetaInfo is the outer cached instance, so the view reverts to 107
                    // or 108 showing the info from before the request.
                    mView.onInfoLoaded(closedBetaInfo, cancelApply ? 107 : 108);
                    mView.onError(cancelApply ? 1204 : 1206);
                }
                // Sent even when detached. If beta info is missing, the alphaId argument becomes
                // the string "null".
                model.sendRequest(cancelApply ? 1007 : 1008,
                        "action", cancelApply ? "cancel_closed_beta_failed" : "exit_closed_beta_failed",
                        "alphaId", String.valueOf(closedBetaInfo == null || closedBetaInfo.getBetaInfo() == null ? null : closedBetaInfo.getBetaInfo().getAlphaId()));
            }
        });
    }

    @Override
    public void exitBeta() {
        LogUtils.i(TAG, "exitBeta");
        cancelApply(false);
    }

    @Override
    public String getNotAllowedApplyTips() {
        // Falls back to 10 in the minute message when nothing is cached. Above 60 the value is
        // shown in whole minutes by integer division (150 becomes 2); 60 or less is shown in
        // seconds. NumberFormat formats for the default locale.
        ClosedBetaInfo closedBetaInfo = model.getClosedBetaInfo();
        if (closedBetaInfo == null || closedBetaInfo.getBetaInfo() == null) {
            return String.format(mContext.getString(R.string.closed_beta_join_failed_withdrawal_time_minute),
                    NumberFormat.getInstance().format(10));
        } else {
            final int outTime = closedBetaInfo.getBetaInfo().getOutTime();
            if (outTime > 60) {
                return String.format(mContext.getString(R.string.closed_beta_join_failed_withdrawal_time_minute),
                        NumberFormat.getInstance().format(outTime / 60));
            } else {
                return String.format(mContext.getString(R.string.closed_beta_join_failed_withdrawal_time_second),
                        NumberFormat.getInstance().format(outTime));
            }
        }
    }

    @Override
    public void cancelApply() {
        LogUtils.i(TAG, "cancelApply");
        cancelApply(true);
    }

    private void refresUpdateInfoByAutoCheck() {
        Intent intent = new Intent("com.evmerel.updater.action.CHECK_INSTANTLY");
        // setPackage limits the broadcast to this app's own package.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }
}
