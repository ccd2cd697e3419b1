/*
 * Gives the closed beta presenter one place for its data work. State reads, writes and fetches go
 * to the TrialInfoManager singleton, events go through an EventPublisher this model owns, and
 * notification cleanup goes to NotificationUtils. The model keeps no closed beta state of its own,
 * so getClosedBetaInfo returns whatever the singleton last stored.
 */
package com.evmerel.trialversion.closedbeta.model;

import android.content.Context;

import com.evmerel.mvp.base.DataCallback;
import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.evmerel.trialversion.net.EventPublisher;
import com.evmerel.trialversion.net.request.EventPayload;
import com.evmerel.trialversion.TrialInfoManager;
import com.evmerel.updater.induce.NotificationUtils;

public class ClosedBetaModel {
    private EventPublisher publisher;

    public ClosedBetaModel() {
        publisher = new EventPublisher();
    }

    public void sendRequest(int type, String... args) {
        publisher.publish(new EventPayload(type, args));
    }

    public ClosedBetaInfo getClosedBetaInfo() {
        return TrialInfoManager.getInstance().getClosedBetaInfo();
    }

    /**
     * isForce is passed unchanged to fetchClosedBetaByChoice, which decides how it is used.
     */
    public void loadInfo(Context context, boolean isForce, DataCallback<ClosedBetaInfo> callback) {
        TrialInfoManager.getInstance().fetchClosedBetaByChoice(context, isForce, callback);
    }

    /**
     * Unlike loadInfo, this passes a request type straight to fetchClosedBeta.
     */
    public void loadInfoByType(Context context, int type, DataCallback<ClosedBetaInfo> callback) {
        TrialInfoManager.getInstance().fetchClosedBeta(context, type, callback);
    }

    public void saveInfo(ClosedBetaInfo info) {
        TrialInfoManager.getInstance().setClosedBetaInfo(info);
    }

    /**
     * Cancels exactly two notifications, ids 1100 and 1101; other notifications are left in place.
     */
    public void cancelNotifications(Context context) {
        NotificationUtils.cancelNotification(context, 1100);
        NotificationUtils.cancelNotification(context, 1101);
    }
}
