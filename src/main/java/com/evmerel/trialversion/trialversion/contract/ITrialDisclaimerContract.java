/*
 * Declares the disclaimer screen's MVP contract: an abstract presenter with TrialBetaHelper as its
 * model type and TrialDisclaimerView as its view. The presenter supplies the document title, icon,
 * content and dialog text, and handles consent withdrawal and agreement state. The view only
 * receives a title resource and an icon resource.
 */
package com.evmerel.trialversion.trialversion.contract;

import com.evmerel.mvp.base.BaseMVPPresenter;
import com.evmerel.trialversion.trialversion.facade.TrialBetaHelper;
import com.vivo.updaterbaseframe.mvp.BaseView;

import java.util.List;

public interface ITrialDisclaimerContract {
    abstract class ITrialDisclaimerPresenter extends BaseMVPPresenter<TrialBetaHelper, TrialDisclaimerView> {
        public abstract void initWithdrawConsentStatus();

        public abstract void withdrawConsent();

        public abstract boolean isPrivacyTermsAgreed();

        public abstract void recordPriorConsent(boolean priorConsent);

        public abstract String getType();

        public abstract List<CharSequence> getFileTitleAndContent();

        public abstract CharSequence getFileContent();

        /**
         * Unlike getType, this takes a key, so one presenter can give titles for several entries.
         */
        public abstract String getTitle(String key);

        public abstract int getIconRes();

        public abstract String getDialogMessage();

    }

    interface TrialDisclaimerView extends BaseView {
        void setTitleRes(int res);

        void setIconRes(int res);
    }
}
