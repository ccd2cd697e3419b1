/*
 * Pairs the public beta view with its presenter: the presenter drives PublicBetaModel and reports
 * back through showBetaInfo or showError.
 */
package com.evmerel.trialversion.publicbeta.contract;

import com.evmerel.mvp.base.BaseMVPPresenter;
import com.evmerel.trialversion.publicbeta.model.PublicBetaModel;
import com.evmerel.trialversion.publicbeta.model.bean.PublicBetaInfo;
import com.vivo.updaterbaseframe.mvp.BaseView;

public interface IPublicBetaContract {

    interface IPublicBetaView extends BaseView {
        /**
         * requestType is passed back with the info so the view can tell which kind of request
         * produced it.
         */
        void showBetaInfo(PublicBetaInfo publicBetaInfo, int requestType);
        /**
         * Takes a string resource id, not the message text, so the view resolves and localizes it.
         */
        void showError(int errorMsgRes);
    }

    abstract class IPublicBetaPresenter extends BaseMVPPresenter<PublicBetaModel, IPublicBetaView> {
        public abstract void fetchPublicBetaInfo();
        public abstract void applyForBeta();
        public abstract void exitBeta();
        public abstract void notiClickEventUp(int type);
        public abstract void cancelNotification();
        public abstract String getNotAllowedApplyTips();
    }
}
