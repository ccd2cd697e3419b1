/*
 * Drives the public beta screen: it loads beta status through PublicBetaModel, turns the reply
 * into numeric view states, and handles sign-up and withdrawal. Each action first checks the
 * network, then works from model.getCachedBetaInfo(). When nothing is cached, sign-up only logs,
 * and the withdrawal-wait tip falls back to a default. Sign-up can detour through account login: a
 * listener registered with the account manager resumes the request once login succeeds, and
 * detachView unregisters it. Every asynchronous callback rechecks isAttached, because a reply can
 * arrive after the view is gone.
 */
package com.evmerel.trialversion.publicbeta.presenter;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.evmerel.account.base.BBKAccountManager;
import com.evmerel.account.base.OnBBKAccountsUpdateListener;
import com.evmerel.mvp.base.DataCallback;
import com.evmerel.trialversion.publicbeta.contract.IPublicBetaContract;
import com.evmerel.trialversion.publicbeta.model.PublicBetaModel;
import com.evmerel.trialversion.publicbeta.model.bean.PublicBetaInfo;
import com.evmerel.updater.R;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;

import java.text.NumberFormat;

/**
 * 公测presenter
 */
public class PublicBetaPresenter extends IPublicBetaContract.IPublicBetaPresenter {

    private static final String TAG = "Updater/PublicBetaPresenter";

    /**
     * Fixed value passed to loadPublicBetaInfo; because it is final, every load uses the same
     * mode.
     */
    private final int mode = 1;
    /**
     * Created lazily on the first sign-up that reaches the login check, and shared with the login
     * listener; it stays null if the user never applies.
     */
    private BBKAccountManager accountManager;
    /**
     * Built once and reused, so repeated sign-up attempts register the same listener object
     * instead of new ones.
     */
    private OnBBKAccountsUpdateListener accountsListener;

    @Override
    public void attachView(IPublicBetaContract.IPublicBetaView view) {
        super.attachView(view);
    }

    @Override
    public void detachView() {
        super.detachView();
        // Both checks are needed, since either field is still null until applyForBeta reaches the
        // login branch.
        if (accountManager != null && accountsListener != null) {
            accountManager.unRegistBBKAccountsUpdateListener(accountsListener);
        }
    }

    @Override
    protected PublicBetaModel getModel() {
        return new PublicBetaModel();
    }

    @Override
    public void notiClickEventUp(int notiId) {
        // Only notification id 1102 produces a report; clicks on any other id are ignored.
        if (notiId == 1102) {
            // 公测报名过程中通知点击上报
            model.executeTask(1101,
                    "action", "noti_on_click",
                    "value", "public_beta_opening");
        }
    }

    @Override
    public void cancelNotification() {
        model.cancelNotification(mContext);
    }

    @Override
    public void fetchPublicBetaInfo() {
        // Returns early when no view is attached, since every branch below writes to mView.
        if(!isAttached()){
            return;
        }
        LogUtils.i(TAG, "fetchPublicBetaInfo");
        // Offline, the method shows state 101 plus error 1000. Online, it shows state 100 before
        // the request so the view has a waiting state, and the callbacks then replace it.
        if (CommonUtils.isNetworkConnect(mContext)) {
            // 显示加载
            mView.showBetaInfo(null, 100);
            // 刷新界面
            ((PublicBetaModel) model).loadPublicBetaInfo(mContext, mode, new DataCallback<PublicBetaInfo>() {
                @Override
                public void onSuccess(PublicBetaInfo data) {
                    // The reply can arrive after detachView; in that case the view update is
                    // skipped.
                    if (isAttached()) {
                        refreshViews(data);
                    }
                }

                @Override
                public void onFailure() {
                    if (isAttached()) {
                        mView.showBetaInfo(null, 102);
                    }
                }
            });
        } else {
            // 显示网络问题
            mView.showBetaInfo(null, 101);
            mView.showError(1000);
        }
    }

    /**
     * 刷新界面
     */
    private void refreshViews(PublicBetaInfo data) {
        // A null reply and a reply without inner beta info both end in state 103.
        if (data == null || data.getBetaInfo() == null) {
            // 版本不存在
            mView.showBetaInfo(data, 103);
        } else {
            // Order matters here. Joined is checked before full, so a user who joined a beta that
            // later filled still sees 112, not 105. The recruit-over test runs only when neither
            // ext flag is set, including when ext is null.
            if (data.getExt() != null && data.getExt().isJoined()) {
                // 已报名
                mView.showBetaInfo(data, 112);
            } else if (data.getExt() != null && data.getExt().isFull()) {
                // 已满额
                mView.showBetaInfo(data, 105);
            } else if (!data.isRecruitOver()) {
                // 报名中
                mView.showBetaInfo(data, 104);
            } else {
                // 报名结束
                mView.showBetaInfo(null, 103);
            }
        }
    }

    @Override
    public void applyForBeta() {
        LogUtils.i(TAG, "applyForBeta");
        if (CommonUtils.isNetworkConnect(mContext)) {
            // 检查报名是否结束
            PublicBetaInfo betaInfo = model.getCachedBetaInfo();
            // With nothing cached there is nothing to sign up for, so this case only logs and
            // leaves the view unchanged.
            if (betaInfo != null && betaInfo.getBetaInfo() != null) {
                // Checked before the wait and login steps, so an ended recruitment is reported
                // without asking the user to log in.
                if (betaInfo.isRecruitOver()) {
                    LogUtils.i(TAG, "recruit Over");
                    // 提示报名已经结束
                    mView.showBetaInfo(betaInfo, 105);
                    mView.showError(1300);
                } else {
                    // 检查时间间隔
                    long lastTime = model.getLastWithdrawalTime(mContext);
                    long currentTime = System.currentTimeMillis();
                    // getOutTime is in seconds and is scaled to milliseconds; the long literal
                    // makes the product a long. Example: outTime 600 gives 600000 ms, so a
                    // withdrawal saved 300000 ms ago still fails the check and shows error 1301.
                    long outTime = betaInfo.getBetaInfo().getOutTime() * 1000L;
                    if (currentTime - lastTime < outTime) {
                        LogUtils.i(TAG, "exit frequently . outTime:" + betaInfo.getBetaInfo().getOutTime());
                        mView.showError(1301);
                    } else {
                        // 检查登入状态
                        if (accountManager == null) {
                            accountManager = BBKAccountManager.getInstance(mContext.getApplicationContext());
                        }
                        // If the user is already logged in, the listener is skipped and the
                        // request is sent at once.
                        if (accountManager.isLogin()) {
                            // 已登入，直接报名
                            applyForBetaDirect();
                        } else {
                            if (accountsListener == null) {
                                // 监听登入状态
                                accountsListener = new OnBBKAccountsUpdateListener() {
                                    @Override
                                    public void onAccountsUpdated(Account[] accounts) {
                                        if (accountManager == null) {
                                            accountManager = BBKAccountManager.getInstance(mContext.getApplicationContext());
                                        }
                                        // Any account update fires this callback, so login is
                                        // rechecked; isAttached keeps a late update from touching
                                        // a detached view.
                                        if (accountManager.isLogin() && isAttached()) {
                                            applyForBetaDirect();
                                        }
                                    }
                                };
                            }
                            // Registered before login starts, so the update that login produces
                            // reaches the listener. Calling it again re-registers the same
                            // listener object.
                            accountManager.registBBKAccountsUpdateListener(accountsListener);
                            // The cast requires mContext to be an Activity; any other Context
                            // throws ClassCastException here.
                            accountManager.accountLogin(mContext.getPackageName(), "updater_public_beta", "2", (Activity) mContext);
                        }
                    }
                }
            } else {
                LogUtils.i(TAG, "error. betaInfo is null.");
            }
        } else {
            mView.showError(1000);
        }
    }

    /**
     * 直接请求报名，不检查登入状态
     */
    private void applyForBetaDirect() {
        LogUtils.i(TAG, "applyForBetaDirect");
        // Network and cache are rechecked because this can run from the login listener, some time
        // after applyForBeta made the same checks.
        if (CommonUtils.isNetworkConnect(mContext)) {
            PublicBetaInfo betaInfo = model.getCachedBetaInfo();
            if (betaInfo != null && betaInfo.getBetaInfo() != null) {
                if (betaInfo.isRecruitOver()) {
                    LogUtils.i(TAG, "recruit Over");
                    // 提示报名已经结束
                    mView.showBetaInfo(betaInfo, 105);
                    mView.showError(1300);
                } else {
                    // 显示等待
                    mView.showBetaInfo(betaInfo, 110);
                    // 报名
                    ((PublicBetaModel) model).queryBetaInfo(mContext, new DataCallback<PublicBetaInfo>() {
                        @Override
                        public void onSuccess(PublicBetaInfo data) {
                            if (isAttached()) {
                                if (data != null && data.getExt() != null) {
                                    int resCode = data.getExt().getResCode();
                                    // Result codes map as follows: 1 means joined (112); 101 to
                                    // 105 means recruitment ended (105 plus error 1300); 106 means
                                    // the user withdrew too recently (back to 104 plus 1301); 0
                                    // takes the failure path.
                                    if (resCode == 1) {
                                        // 报名成功
                                        mView.showBetaInfo(betaInfo, 112);
                                    } else if (resCode >= 101 && resCode <= 105) {
                                        // 报名已经结束
                                        mView.showBetaInfo(betaInfo, 105);
                                        mView.showError(1300);
                                    } else if (resCode == 106) {
                                        // 退出太频繁
                                        mView.showBetaInfo(betaInfo, 104);
                                        mView.showError(1301);
                                    } else if (resCode == 0) {
                                        // Calls this callback's own onFailure, which restores
                                        // state 104 with error 1302.
                                        onFailure();
                                    }
                                } else {
                                    // 服务器错误
                                    LogUtils.i(TAG, "error. betaInfo is null.");
                                    onFailure();
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (isAttached()) {
                                // 显示报名失败
                                mView.showBetaInfo(betaInfo, 104);
                                mView.showError(1302);
                            }
                        }
                    });
                }
            } else {
                // Unlike applyForBeta, a missing cache here also moves the view to state 102.
                mView.showBetaInfo(null, 102);
                LogUtils.i(TAG, "error. betaInfo is null.");
            }
        } else {
            mView.showError(1000);
        }
    }

    /**
     * 请求退出
     */
    @Override
    public void exitBeta() {
        LogUtils.i(TAG, "exitBeta");
        if (CommonUtils.isNetworkConnect(mContext)) {
            // Captured before the request so onFailure can put back the info that was shown before
            // withdrawal.
            final PublicBetaInfo tempInfo = model.getCachedBetaInfo();
            // 显示退出
            mView.showBetaInfo(tempInfo, 111);
            ((PublicBetaModel) model).applyForBeta(mContext, new DataCallback<PublicBetaInfo>() {
                @Override
                public void onSuccess(PublicBetaInfo data) {
                    if (isAttached() && data != null && data.getExt() != null) {
                        // Only result code 1 counts as withdrawn. On that code the withdrawal time
                        // is saved first, and applyForBeta later measures its wait against it. Any
                        // other code goes through onFailure, which restores the joined state 112
                        // with error 1304.
                        if (data.getExt().getResCode() == 1) {
                            // 保存当时退出时间
                            ((PublicBetaModel) model).saveLastWithdrawalTime(mContext);
                            // 更新从公测退出的状态
                            mView.showBetaInfo(null, 107);
                            // 接着检测更新
                            refresUpdateInfoByAutoCheck();
                        } else {
                            onFailure();
                        }
                    }
                }

                @Override
                public void onFailure() {
                    if (isAttached()) {
                        // 显示退出失败
                        mView.showBetaInfo(tempInfo, 112);
                        mView.showError(1304);
                    }
                }
            });
        } else {
            mView.showError(1000);
        }
    }

    /**
     * 获取禁止报名的提示语
     */
    @Override
    public String getNotAllowedApplyTips() {
        PublicBetaInfo betaInfo = model.getCachedBetaInfo();
        if (betaInfo != null && betaInfo.getBetaInfo() != null) {
            long outTime = betaInfo.getBetaInfo().getOutTime();
            // outTime is in seconds. Above 60 it is shown in whole minutes by integer division, so
            // 90 shows as 1 and 600 as 10; 60 or less is shown as seconds. NumberFormat formats
            // the number for the default locale.
            if (outTime > 60) {
                return String.format(mContext.getString(R.string.ospudater_join_failed_withdrawal_time_minute), NumberFormat.getInstance().format(outTime / 60));
            } else {
                return String.format(mContext.getString(R.string.ospudater_join_failed_withdrawal_time_second), NumberFormat.getInstance().format(outTime));
            }
        } else {
            // Without cached info, the tip falls back to 10 in the minute string.
            return String.format(mContext.getString(R.string.ospudater_join_failed_withdrawal_time_minute), NumberFormat.getInstance().format(10));
        }
    }

    /**
     * 发送广播开启检测更新
     */
    private void refresUpdateInfoByAutoCheck() {
        // 接着检测更新
        Intent intent = new Intent("com.evmerel.updater.action.CHECK_INSTANTLY");
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }
}
