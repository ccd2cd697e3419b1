/*
 * Defines the contract for the package copy screen. The presenter starts a copy, opens the app's
 * permission settings and releases the copy service. The view shows copy and install progress and
 * supplies its start intent and resume state.
 */
package com.evmerel.local.contract;

import android.content.Intent;

import com.vivo.updaterbaseframe.mvp.BasePresenter;
import com.vivo.updaterbaseframe.mvp.BaseView;

public interface IPackageCopyContract {

    abstract class IPackageCopyPresenter extends BasePresenter<PackageCopyView> {
        public abstract void startCopyPackage(String packagePath);

        public abstract void toGrandPermission();

        public abstract void releaseService();
    }

    interface PackageCopyView extends BaseView {
        void refreshCopyStatus(int type, String tip, int progress);

        void refreshInstallStatus(int type, String tip, int progress);

        void finishPage();

        boolean isResume();

        Intent getStartIntent();
    }
}
