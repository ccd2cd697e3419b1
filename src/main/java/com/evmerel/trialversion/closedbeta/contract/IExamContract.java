/*
 * Pairs the presenter and view for the qualification exam step: the presenter, using ExamModel,
 * submits answers and supplies the exam URL, and the view gets an error type or the apply result.
 */
package com.evmerel.trialversion.closedbeta.contract;

import com.evmerel.mvp.base.BaseMVPPresenter;
import com.evmerel.trialversion.closedbeta.model.ExamModel;
import com.vivo.updaterbaseframe.mvp.BaseView;

public interface IExamContract {

    abstract class IExamPresenter extends BaseMVPPresenter<ExamModel, IExamView> {
        /**
         * 资格考试
         */
        public abstract void apply(String context);

        public abstract void toBbsRegister();

        public abstract String getExamFullUrl();
    }

    interface IExamView extends BaseView {

        void onError(int type);

        void onApplyResult(boolean hasMut);
    }


}
