/*
 * Fronts the public beta data: the three fetch methods each hand a DataCallback to a different
 * TrialInfoManager singleton method, which answers asynchronously. Events go out through a
 * per-instance EventPublisher, and one notification id is cancelled here. The time of the last
 * withdrawal is kept as a long in the "osupdater" preferences file, and the read and the write use
 * the same key.
 */
package com.evmerel.trialversion.publicbeta.model;

import android.content.Context;

import com.evmerel.mvp.base.DataCallback;
import com.evmerel.trialversion.TrialInfoManager;
import com.evmerel.trialversion.net.EventPublisher;
import com.evmerel.trialversion.net.request.EventPayload;
import com.evmerel.trialversion.publicbeta.model.bean.PublicBetaInfo;
import com.evmerel.updater.induce.NotificationUtils;
import com.evmerel.updater.utils.PrefsUtils;

public class PublicBetaModel {

    private EventPublisher eventPublisher;

    public PublicBetaModel() {
        eventPublisher = new EventPublisher();
    }

    public void executeTask(int taskId, String... params) {
        // Wraps the task id and its string arguments in one payload for the publisher.
        eventPublisher.publish(new EventPayload(taskId, params));
    }

    public void loadPublicBetaInfo(Context context, int requestType, DataCallback<PublicBetaInfo> callback) {
        TrialInfoManager.getInstance().fetchPublicBetaFromServer(context, requestType, callback);
    }

    public void cancelNotification(Context context) {
        // 1102 is the notification id being cancelled, so it must match the id the notification
        // was posted with.
        NotificationUtils.cancelNotification(context, 1102);
    }

    public PublicBetaInfo getCachedBetaInfo() {
        // Returns what the manager currently holds, which can be null: PublicBetaCheckTask stores
        // null there when the server reports no beta.
        return TrialInfoManager.getInstance().getPublicBetaInfo();
    }

    public void queryBetaInfo(Context context, DataCallback<PublicBetaInfo> callback) {
        TrialInfoManager.getInstance().fetchPublicBeta(context, callback);
    }

    public void applyForBeta(Context context, DataCallback<PublicBetaInfo> callback) {
        TrialInfoManager.getInstance().fetchPublicBetaAlternate(context, callback);
    }

    public long getLastWithdrawalTime(Context context) {
        // Returns 0 when no withdrawal was ever saved. The key must stay spelled exactly as it is,
        // because the writer below uses the same string.
        return PrefsUtils.getLong(context,
                "key_osupdater_last_withrawal_time", 0L, "osupdater");
    }

    public void saveLastWithdrawalTime(Context context) {
        // Records the current wall-clock time in milliseconds as the withdrawal time.
        PrefsUtils.putLongApply(context,
                "key_osupdater_last_withrawal_time", System.currentTimeMillis(),
                "osupdater");
    }
}
