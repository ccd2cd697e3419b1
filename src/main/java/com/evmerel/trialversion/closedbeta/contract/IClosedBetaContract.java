/*
 * Pairs a presenter base class with a view interface for the closed beta screen. The presenter
 * builds on BaseMVPPresenter with ClosedBetaModel as its model and IClosedBetaView as its view,
 * and declares fetch, apply, cancel, exit, forum and notification actions. The view learns either
 * an error type or loaded info tagged with a type.
 */
package com.evmerel.trialversion.closedbeta.contract;

import com.evmerel.mvp.base.BaseMVPPresenter;
import com.evmerel.trialversion.closedbeta.model.ClosedBetaModel;
import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.vivo.updaterbaseframe.mvp.BaseView;

public interface IClosedBetaContract {

    abstract class IClosedBetaPresenter extends BaseMVPPresenter<ClosedBetaModel, IClosedBetaView> {
        public abstract void fetchClosedBetaInfo();

        public abstract void refreshStatusWithoutFetch();

        /**
         * Returns text rather than notifying the view, so callers read the tip directly.
         */
        public abstract String getNotAllowedApplyTips();

        public abstract void applyForBeta();

        public abstract void cancelApply();

        public abstract void exitBeta();

        public abstract void toBbsPosts();

        public abstract void cancelNotification();

        public abstract void notiClickEventUp(int type);
    }

    interface IClosedBetaView extends BaseView {

        void onError(int type);

        void onInfoLoaded(ClosedBetaInfo info, int type);
    }

}
