package com.evmerel.trialversion.trialversion.contract;

import com.evmerel.mvp.base.BaseMVPPresenter;
import com.evmerel.trialversion.trialversion.facade.TrialRemindScheduler;

public interface ITrialPrivacyConfirmContract {
    /**
     * Presenter contract for the privacy-confirm screen. The string passed to showTrialDisclaimer
     * is a document type such as "PRIVACY_TERMS".
     */
    abstract class ITrialPrivacyConfirmPresenter extends BaseMVPPresenter<TrialRemindScheduler, TrialView> {
        public abstract void recordPrivacyTermsAction(boolean agreePrivacyTerms);

        public abstract void toTrialVersionActivity();

        public abstract void showTrialDisclaimer(String privacyTermsOverseas);
    }
}
