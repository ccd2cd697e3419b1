/*
 * Presents the trial-version screen, which runs three independent checks: a trial update check, a
 * public beta fetch and a closed beta fetch. Each maps its result onto an integer code on the
 * view: 1 while loading, 2, 3 or 4 by outcome, and -1 with no network. Each callback ignores
 * results once the view detaches and stores the fetched info, so the later navigation methods open
 * a screen only when data exists. Remind settings are read and written on a HandlerThread started
 * in attachView and quit in detachView, and reads post their results back through a handler on the
 * attaching thread.
 */
package com.evmerel.trialversion.trialversion.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.evmerel.mvp.base.DataCallback;
import com.evmerel.trialversion.closedbeta.activity.ClosedBetaActivity;
import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.evmerel.trialversion.publicbeta.activity.PublicBetaActivity;
import com.evmerel.trialversion.publicbeta.model.bean.PublicBetaInfo;
import com.evmerel.trialversion.trialversion.contract.ITrialVersionContract;
import com.evmerel.trialversion.trialversion.facade.TrialVersionFacade;
import com.evmerel.trialversion.trialversion.callback.TrialCheckListener;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.rx.event.ClickEvent;
import com.evmerel.updater.ui.UpdateActivity;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.vivo.updaterbaseframe.rx.RxBus;

public class TrialVersionPresenter extends ITrialVersionContract.ITrialVersionPresenter {

    private static final String TAG = "Updater/TrialVersionPresenter";

    /**
     * Message codes for the worker handler: two write remind flags, and two read flags whose
     * results go back to the view.
     */
    private final int publicRemindWhat = 1;
    private final int consentQueryWhat = 2;
    private final int closedRemindWhat = 3;
    private final int statusQueryWhat = 4;

    /**
     * 试用版更新信息
     */
    private UpdateInfo updateInfo;

    /**
     * 封测信息
     */
    private ClosedBetaInfo closedBetaInfo;

    /**
     * 公测信息
     */
    private PublicBetaInfo publicBetaInfo;

    /**
     * Created without a Looper, so it binds to the thread that calls attachView, and the posted
     * view updates run there.
     */
    private Handler mainHandler;
    private Handler workerHandler;

    @Override
    public void attachView(ITrialVersionContract.TrialVersionView view) {
        super.attachView(view);
        // Each attach starts a fresh worker thread and detachView quits its looper, so attach and
        // detach must come in pairs.
        HandlerThread workerThread = new HandlerThread("trial-version");
        workerThread.start();
        mainHandler = new Handler();
        workerHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case publicRemindWhat:
                        // msg.obj holds the boxed Boolean set by the record methods below; the
                        // model receives it as 1 or 0.
                        model.setOsUpdaterAcceptRemind(mContext, ((boolean) msg.obj) ? 1 : 0);
                        break;
                    case closedRemindWhat:
                        model.setClosedBetaAcceptRemind(mContext, ((boolean) msg.obj) ? 1 : 0);
                        break;
                    case consentQueryWhat:
                        // Read on the worker thread, then applied on the main handler only if the
                        // view is still attached, because detach can happen between the read and
                        // the post.
                        boolean downloadFlag = model.isOsUpdaterAcceptRemind(mContext);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isAttached()) {
                                    mView.setDownloadEnabled(downloadFlag);
                                }
                            }
                        });
                        break;
                    case statusQueryWhat:
                        boolean remindFlag = model.isClosedBetaAcceptRemind(mContext);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isAttached()) {
                                    mView.setRemindEnabled(remindFlag);
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
                // Returning false lets the Handler's own handleMessage run as well; it is not
                // overridden here.
                return false;
            }
        });
        // Initial reads of both stored remind flags right after attaching, so the download and
        // remind controls reflect saved values.
        Message consentMsg = Message.obtain();
        consentMsg.what = consentQueryWhat;
        workerHandler.sendMessage(consentMsg);
        Message consentMsg2 = Message.obtain();
        consentMsg2.what = statusQueryWhat;
        workerHandler.sendMessage(consentMsg2);
    }

    @Override
    public void detachView() {
        super.detachView();
        // Pending work is dropped so no callback touches a detached view. The worker thread is
        // stopped; the next attach starts a new one.
        mainHandler.removeCallbacksAndMessages(null);
        workerHandler.removeCallbacksAndMessages(null);
        workerHandler.getLooper().quit();
    }

    private final int fixedCode = 1;

    @Override
    protected TrialVersionFacade getModel() {
        return new TrialVersionFacade();
    }

    @Override
    public boolean isPrivacyTermsAgreed() {
        // Uses the trial privacy flag written by recordPrivacyTermsAction, unlike the overload
        // below, which reads the per-type store.
        return model.isTrialPrivacyAgreed(mContext);
    }

    @Override
    public boolean isPrivacyTermsAgreed(Context context, String type) {
        return model.isPrivacyTermsAgreed(context, type);
    }

    @Override
    public void recordPrivacyTermsAction(boolean agreed) {
        // The choice is written twice with the same fixed code: once as the trial privacy flag and
        // once as an agreement record.
        model.setTrialPrivacyAgreed(mContext, agreed, 20210911);
        model.recordPrivacyAgreement(mContext, agreed, 20210911);
    }

    @Override
    public void recordPriorConsent(Context context, String type, boolean agreed) {
        model.setPrivacyAgreed(context, type, agreed);
    }

    @Override
    public void cancelNotification() {
        model.cancelBetaNotifications(mContext);
    }

    @Override
    public void fetchTrialVersionInfo(boolean hideLoadingOnFailed) {
        // The click event is posted before the attachment check, so it is sent even when no view
        // is attached.
        RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_CHECK_TRIAL_VERSION));
        if (!isAttached()) {
            return;
        }
        LogUtils.d(TAG, "fetchTrialVersionInfo >>");
        if (CommonUtils.isNetworkConnect(mContext)) {
            mView.showStatus(1);
            model.checkTrialVersion(mContext, new TrialCheckListener() {
                @Override
                public void checkSucceed(UpdateInfo updateInfo) {
                    if (!isAttached()) {
                        return;
                    }
                    TrialVersionPresenter.this.updateInfo = updateInfo;
                    // A null result shows status 2 and a non-null one shows 3; the loading view is
                    // left as is in both cases.
                    if (updateInfo == null) {
                        mView.showStatus(2);
                    } else {
                        mView.showStatus(3);
                    }
                }

                @Override
                public void conditionsNotMet() {
                    if (!isAttached()) {
                        return;
                    }
                    mView.showStatus(2);
                    // Only this path can hide the loading view; an error, which shows status 4,
                    // leaves it visible.
                    if (hideLoadingOnFailed) {
                        mView.hideLoading();
                    }
                }

                @Override
                public void checkError() {
                    if (!isAttached()) {
                        return;
                    }
                    mView.showStatus(4);
                }
            });
        } else {
            // Without a network the status is -1, the view is told to clear notifications, and no
            // request is made.
            mView.showStatus(-1);
            mView.onNotificationCleared();
        }
    }

    @Override
    public void fetchPublicBetaInfo(boolean hideLoadingOnFailed) {
        RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_CHECK_PUBLIC_BETA));
        if (!isAttached()) {
            return;
        }
        LogUtils.d(TAG, "fetchPublicBetaInfo >>");
        if (CommonUtils.isNetworkConnect(mContext)) {
            mView.showProgress(1);
            model.fetchPublicBeta(mContext, fixedCode, new DataCallback<PublicBetaInfo>() {
                @Override
                public void onSuccess(PublicBetaInfo betaInfo) {
                    if (!isAttached()) {
                        return;
                    }
                    publicBetaInfo = betaInfo;
                    // All three parts must be present for a positive result; otherwise status 2 is
                    // shown without hiding the loading view.
                    if (betaInfo != null && betaInfo.getBetaInfo() != null && betaInfo.getExt() != null) {
                        // Shows 3 when the user has already joined or hasNoAvailableFota is true.
                        // Otherwise it clears the model's public beta info and shows 2; for
                        // example, not joined with hasNoAvailableFota false gives 2.
                        if (betaInfo.getExt().isJoined() || model.hasNoAvailableFota(mContext)) {
                            mView.showProgress(3);
                        } else {
                            model.setPublicBetaInfo((PublicBetaInfo) null);
                            mView.showProgress(2);
                            if (hideLoadingOnFailed) {
                                mView.hideLoading();
                            }
                        }
                    } else {
                        mView.showProgress(2);
                    }
                }

                @Override
                public void onFailure() {
                    if (!isAttached()) {
                        return;
                    }
                    mView.showProgress(4);
                }
            });
        } else {
            mView.showProgress(-1);
            mView.onNotificationCleared();
        }
    }

    @Override
    public void fetchClosedBetaInfo(boolean hideLoadingOnFailed) {
        if (!isAttached()) {
            return;
        }
        LogUtils.d(TAG, "fetchClosedBetaInfo >>");
        if (CommonUtils.isNetworkConnect(mContext)) {
            mView.showError(1);
            model.fetchClosedBeta(mContext, fixedCode, new DataCallback<ClosedBetaInfo>() {
                @Override
                public void onSuccess(ClosedBetaInfo betaInfo) {
                    if (!isAttached()) {
                        return;
                    }
                    closedBetaInfo = betaInfo;
                    if (betaInfo != null && betaInfo.getBetaInfo() != null && betaInfo.getExt() != null) {
                        // A batch status of 103 always gives 2. For any other batch status,
                        // applyStatus 100 while hasNoAvailableFota is false clears the model's
                        // closed beta info, shows 2, may hide loading and publishes event 1001
                        // with action hide_closed_beta and value need_update_first. For example,
                        // batch status 101 with applyStatus 200 shows 3.
                        if (betaInfo.getExt().getAlphaBatchStatus() != 103) {
                            if (betaInfo.getExt().getApplyStatus() == 100 && !model.hasNoAvailableFota(mContext)) {
                                model.setClosedBetaInfo((ClosedBetaInfo) null);
                                mView.showError(2);
                                if (hideLoadingOnFailed) {
                                    mView.hideLoading();
                                }
                                model.publishEvent(1001,
                                        "action", "hide_closed_beta",
                                        "value", "need_update_first");
                            } else {
                                mView.showError(3);
                            }
                        } else {
                            mView.showError(2);
                        }
                    } else {
                        mView.showError(2);
                    }
                }

                @Override
                public void onFailure() {
                    if (!isAttached()) {
                        return;
                    }
                    mView.showError(4);
                }
            });
        } else {
            mView.showError(-1);
            mView.onNotificationCleared();
        }
    }

    @Override
    public void recordPublicBetaRemind(boolean enableRemind) {
        Message msg = Message.obtain();
        msg.what = publicRemindWhat;
        msg.obj = enableRemind;
        // Dropping a still-queued write of the same kind means rapid toggles persist only the
        // latest value, and writes stay ordered on the single worker thread.
        workerHandler.removeMessages(publicRemindWhat);
        workerHandler.sendMessage(msg);
    }

    @Override
    public void recordClosedBetaRemind(boolean enableRemind) {
        Message msg = Message.obtain();
        msg.what = closedRemindWhat;
        msg.obj = enableRemind;
        workerHandler.removeMessages(closedRemindWhat);
        workerHandler.sendMessage(msg);
    }

    @Override
    public boolean toDownloadTrialVersion() {
        RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_DOWNLOAD_TRIAL_VERSION));
        // Navigates only when a trial update was stored and hasNoAvailableFota is true; otherwise
        // it returns false without opening anything.
        if (updateInfo == null || !model.hasNoAvailableFota(mContext)) {
            return false;
        }
        Intent intent = new Intent(mContext, UpdateActivity.class);
        // On foldable devices an existing UpdateActivity is reused: CLEAR_TOP removes activities
        // above it, and SINGLE_TOP delivers the intent to that instance.
        if (APIVersionUtils.isFoldable()) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.putExtra("isTrialVersion", true);
        mContext.startActivity(intent);
        return true;
    }

    @Override
    public void toShowPublicBetaInfo() {
        // Click event code 24 is posted every time; the screen opens only after a fetch has stored
        // non-null info.
        RxBus.getInstance().post(new ClickEvent(24));
        if (publicBetaInfo != null) {
            Intent intent = new Intent(mContext, PublicBetaActivity.class);
            JumpUtils.startActivitySafety(mContext, intent);
        }
    }

    @Override
    public void toShowClosedBetaInfo() {
        // closedBetaInfo is non-null only after a successful closed beta fetch returned data.
        if (closedBetaInfo != null) {
            Intent intent = new Intent(mContext, ClosedBetaActivity.class);
            JumpUtils.startActivitySafety(mContext, intent);
        }
    }
}
