/*
 * Supplies the exam presenter with data access. It publishes events through its own
 * EventPublisher, reads the shared closed beta info from the TrialInfoManager singleton, and
 * submits exam answers through applyForClosedBeta, whose result comes back through the callback.
 */
package com.evmerel.trialversion.closedbeta.model;

import android.content.Context;

import com.evmerel.mvp.base.DataCallback;
import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.evmerel.trialversion.net.EventPublisher;
import com.evmerel.trialversion.net.request.EventPayload;
import com.evmerel.trialversion.TrialInfoManager;

public class ExamModel {
    private EventPublisher publisher;

    public ExamModel() {
        publisher = new EventPublisher();
    }

    public void sendRequest(int type, String... args) {
        publisher.publish(new EventPayload(type, args));
    }

    public ClosedBetaInfo getClosedBetaInfo() {
        return TrialInfoManager.getInstance().getClosedBetaInfo();
    }

    /**
     * The paper string goes to applyForClosedBeta as is, with no checks here.
     */
    public void loadExamInfo(Context context, String paper, DataCallback<ClosedBetaInfo> callback) {
        TrialInfoManager.getInstance().applyForClosedBeta(context, paper, callback);
    }

}
