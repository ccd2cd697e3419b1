package com.evmerel.trialversion.trialversion.contract;

import com.evmerel.mvp.base.BaseMVPPresenter;
import com.evmerel.trialversion.trialversion.facade.TrialPlaceholder;

/**
 * Presenter contract for the disclaimer list; it declares no operations and uses the marker
 * TrialView as the view type.
 */
public interface ITrialDisclaimerListContract {
    abstract class ITrialDisclaimerListPresenter extends BaseMVPPresenter<TrialPlaceholder, TrialView> {
    }
}
