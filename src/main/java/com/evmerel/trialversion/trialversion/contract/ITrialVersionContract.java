/*
 * Declares the trial-version screen's MVP contract, with TrialVersionFacade as the model type. The
 * presenter covers privacy consent, fetching and showing closed- and public-beta info, remind
 * toggles, notification cancel and starting a download. TrialVersionView receives remind and
 * download enablement, status, progress, error codes, loading dismissal and a notification-cleared
 * callback.
 */
package com.evmerel.trialversion.trialversion.contract;

import android.content.Context;

import com.evmerel.mvp.base.BaseMVPPresenter;
import com.evmerel.trialversion.trialversion.facade.TrialVersionFacade;
import com.vivo.updaterbaseframe.mvp.BaseView;

public interface ITrialVersionContract {
    abstract class ITrialVersionPresenter extends BaseMVPPresenter<TrialVersionFacade, TrialVersionView> {

        public abstract boolean isPrivacyTermsAgreed();

        public abstract void recordPrivacyTermsAction(boolean agreePrivacyTerms);

        /**
         * Overload of the no-argument check that takes an explicit Context and a String; compare
         * recordPriorConsent, which takes a context and a type.
         */
        public abstract boolean isPrivacyTermsAgreed(Context context, String str);

        public abstract void cancelNotification();

        public abstract void recordPriorConsent(Context context, String type, boolean isAgreed);

        /**
         * Each fetch method takes showLoading, letting callers choose whether the view shows a
         * loading state during the request.
         */
        public abstract void fetchTrialVersionInfo(boolean showLoading);

        public abstract void fetchClosedBetaInfo(boolean showLoading);

        public abstract void toShowClosedBetaInfo();

        public abstract void recordClosedBetaRemind(boolean isRemind);

        public abstract void fetchPublicBetaInfo(boolean showLoading);

        public abstract void toShowPublicBetaInfo();

        public abstract void recordPublicBetaRemind(boolean isRemind);

        /**
         * Unlike the other actions, this returns a boolean result to the caller.
         */
        public abstract boolean toDownloadTrialVersion();

    }

    interface TrialVersionView extends BaseView {
        void setRemindEnabled(boolean enabled);

        void showStatus(int statusCode);

        void showProgress(int percent);

        void showError(int errorCode);

        void setDownloadEnabled(boolean enabled);

        void hideLoading();

        void onNotificationCleared();
    }
}
