/*
 * Presenter for the disclaimer list contract whose only own behaviour is to hand back a new
 * TrialPlaceholder as the model each time getModel is called.
 */
package com.evmerel.trialversion.trialversion.presenter;

import com.evmerel.trialversion.trialversion.contract.ITrialDisclaimerListContract;
import com.evmerel.trialversion.trialversion.facade.TrialPlaceholder;

public class TrialDisclaimerListPresenter extends
        ITrialDisclaimerListContract.ITrialDisclaimerListPresenter {

    @Override
    protected TrialPlaceholder getModel() {
        return new TrialPlaceholder();
    }
}
