/*
 * Presenter for the privacy confirmation screen. It passes the agree or decline choice to a new
 * TrialRemindScheduler model together with a fixed code, opens the trial version screen and posts
 * a TO_TRIAL_VERSION click event on the RxBus, or opens the disclaimer page for a given type.
 */
package com.evmerel.trialversion.trialversion.presenter;

import android.content.Intent;

import com.evmerel.trialversion.trialversion.activity.TrialDisclaimerActivity;
import com.evmerel.trialversion.trialversion.activity.TrialVersionActivity;
import com.evmerel.trialversion.trialversion.contract.ITrialPrivacyConfirmContract;
import com.evmerel.trialversion.trialversion.facade.TrialRemindScheduler;
import com.evmerel.updater.rx.event.ClickEvent;
import com.evmerel.updater.utils.JumpUtils;
import com.vivo.updaterbaseframe.rx.RxBus;

public class TrialPrivacyConfirmPresenter extends
        ITrialPrivacyConfirmContract.ITrialPrivacyConfirmPresenter {

    private final int fixedCode = 1;

    @Override
    protected TrialRemindScheduler getModel() {
        // A new scheduler is built on every call; no instance is cached here.
        return new TrialRemindScheduler();
    }

    @Override
    public void recordPrivacyTermsAction(boolean agreed) {
        model.schedule(mContext, agreed, 20220115);
    }

    @Override
    public void toTrialVersionActivity() {
        Intent newIntent = new Intent(mContext, TrialVersionActivity.class);
        JumpUtils.startActivitySafety(mContext, newIntent);
        // The click event is posted right after the start request, whatever startActivitySafety
        // does with it.
        RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_TRIAL_VERSION));
    }

    @Override
    public void showTrialDisclaimer(String disclaimerType) {
        TrialDisclaimerActivity.startDisclaimer(mContext, disclaimerType, false);
    }
}
