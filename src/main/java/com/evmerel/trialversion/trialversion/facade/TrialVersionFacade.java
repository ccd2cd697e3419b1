/*
 * Single entry point for trial version features. It forwards trial, closed beta and public beta
 * fetches and cache updates to the TrialInfoManager singleton, consent checks and updates to
 * PrivacyTermsHelper2, and events to its own EventPublisher. Two remind switches are kept as
 * integers in global system settings, and only the value 1 reads as enabled. The publisher is the
 * only state it holds.
 */
package com.evmerel.trialversion.trialversion.facade;

import android.content.Context;
import android.provider.Settings;

import com.evmerel.mvp.base.DataCallback;
import com.evmerel.trialversion.PrivacyTermsHelper2;
import com.evmerel.trialversion.TrialInfoManager;
import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.evmerel.trialversion.net.EventPublisher;
import com.evmerel.trialversion.net.request.EventPayload;
import com.evmerel.trialversion.publicbeta.model.bean.PublicBetaInfo;
import com.evmerel.trialversion.trialversion.callback.TrialCheckListener;
import com.evmerel.updater.induce.NotificationUtils;
import com.evmerel.updater.utils.CommonUtils;

public class TrialVersionFacade {

    private  EventPublisher publisher = new EventPublisher();

    public void checkTrialVersion(Context context, TrialCheckListener listener) {
        TrialInfoManager.getInstance().fetchTrialVersion(context, "first", listener);
    }

    public boolean hasNoAvailableFota(Context context) {
        return TrialInfoManager.getInstance().hasNoAvailableFota(context);
    }

    public void setClosedBetaAcceptRemind(Context context, int i) {
        // Settings.Global writes need the WRITE_SECURE_SETTINGS permission. The setters store i
        // unchanged, but the getters treat only 1 as true, so a stored 2 reads as off.
        Settings.Global.putInt(context.getContentResolver(), "vivo_closed_beta_accept_remind", i);
    }

    public void setOsUpdaterAcceptRemind(Context context, int i) {
        Settings.Global.putInt(context.getContentResolver(), "vivo_osupdater_accept_remind", i);
    }

    public boolean isClosedBetaAcceptRemind(Context context) {
        // A missing key reads as the default 0, so an unset switch counts as off.
        return CommonUtils.getIntFromSettings(context, "vivo_closed_beta_accept_remind", 0) == 1;
    }

    public void fetchClosedBeta(Context context, int closedBetaSource, DataCallback<ClosedBetaInfo> dataCallback) {
        TrialInfoManager.getInstance().fetchClosedBeta(context, closedBetaSource, dataCallback);
    }

    public void setClosedBetaInfo(ClosedBetaInfo closedBetaInfo) {
        TrialInfoManager.getInstance().setClosedBetaInfo(closedBetaInfo);
    }

    /**
     * 取消通知栏上的相关通知。
     */
    public void cancelBetaNotifications(Context context) {
        // Cancels three notification ids; 1102 is the id whose clicks PublicBetaPresenter reports.
        NotificationUtils.cancelNotification(context, 1102);
        NotificationUtils.cancelNotification(context, 1100);
        NotificationUtils.cancelNotification(context, 1101);
    }

    public boolean isOsUpdaterAcceptRemind(Context context) {
        return CommonUtils.getIntFromSettings(context, "vivo_osupdater_accept_remind", 0) == 1;
    }

    public void fetchPublicBeta(Context context, int publicBetaSource, DataCallback<PublicBetaInfo> dataCallback) {
        TrialInfoManager.getInstance().fetchPublicBetaFromServer(context, publicBetaSource, dataCallback);
    }

    public void setPublicBetaInfo(PublicBetaInfo publicBetaInfo) {
        TrialInfoManager.getInstance().setPublicBetaInfo(publicBetaInfo);
    }

    public boolean isTrialPrivacyAgreed(Context context) {
        return PrivacyTermsHelper2.isTrialPrivacyAgreed(context);
    }


    public boolean isPrivacyTermsAgreed(Context context, String clientUtxKey) {
        return PrivacyTermsHelper2.isPrivacyTermsAgreed(context, clientUtxKey);
    }


    public void setTrialPrivacyAgreed(Context context, boolean isAgreed, int versionCode) {
        // Uses the same fixed key "21600" as TrialRemindScheduler.schedule, with versionCode in
        // the slot that method fills with repeatCount.
        PrivacyTermsHelper2.setTrialPrivacyAgreed(context, "21600", versionCode, isAgreed);
    }

    public void setPrivacyAgreed(Context context, String clientUtxKey, boolean isAgreed) {
        PrivacyTermsHelper2.setPrivacyAgreed(context,  clientUtxKey , isAgreed);
    }



    public void recordPrivacyAgreement(Context context, boolean isAgreed, int versionCode) {
        // A false isAgreed records nothing, so every recording passes true.
        if (isAgreed) {
            PrivacyTermsHelper2.recordPrivacyAgreement(context,"21680", versionCode, isAgreed);
        }
    }

    /**
     * The action and params are packed into one payload; with no params, the varargs array is
     * empty rather than null.
     */
    public void publishEvent(int action, String... params) {
        EventPayload eventPayload = new EventPayload(action,params);
        publisher.publish(eventPayload);
    }
}
