/*
 * Drives the package copy screen: it starts the copy through PackageCopyModel, listens on RxBus
 * for copy and install events, and turns each into a status text and progress for the view.
 * attachView registers for events. detachView unbinds the copy service and unregisters, so events
 * reach the view only while it is attached. Copy events are shown through refreshCopyStatus and
 * local AB install progress through refreshInstallStatus. Install statuses 5 and 6 also apply the
 * update while the screen is resumed.
 */
package com.evmerel.local.presenter;

import android.content.Intent;
import android.net.Uri;

import com.evmerel.local.contract.IPackageCopyContract;
import com.evmerel.local.model.PackageCopyModel;
import com.evmerel.local.service.PackageCopyServiceHelper;
import com.evmerel.local.upgrade.LocalUpgradeUtils;
import com.evmerel.updater.R;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.rx.event.CopyEvent;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

public class PackageCopyPresenter extends IPackageCopyContract.IPackageCopyPresenter {

    private static final String TAG = "Updater/PackageCopyPresenter";

    /**
     * Null until startCopyPackage decides to copy; releaseService checks for that.
     */
    private PackageCopyModel copyModel;

    @Override
    public void attachView(IPackageCopyContract.PackageCopyView view) {
        super.attachView(view);
        LogUtils.i(TAG, "attachView");
        // Registration lets the two Subscribe methods below receive copy and install events;
        // detachView must unregister to stop them.
        RxBus.getInstance().register(this);
    }

    @Override
    public void startCopyPackage(String packagePath) {
        LogUtils.i(TAG, "startCopyPackage:" + packagePath);
        // A start intent whose reason extra is notification_ab marks an AB package, which is never
        // copied here.
        boolean isABPackage = false;
        Intent intent = mView.getStartIntent();
        String reason = "";
        if (null != intent) {
            reason = intent.getStringExtra("reason");
            if ("notification_ab"
                    .equals(reason)) {
                isABPackage = true;
            }
        }
        // Without a start intent the copy starts regardless of the upgrade flag
        if (null == intent || !isABPackage && LocalUpgradeUtils.sLocalUpgradeFlag) {
            // The path is stored before binding because onServiceConnected reads it to start the
            // copy; copyPackage is given the literal copy, not the path. For example, reason
            // notification_ab with the flag true skips the copy, while any other reason copies
            // only while sLocalUpgradeFlag is true.
            copyModel = new PackageCopyModel(mContext);
            copyModel.setPackagePath(packagePath);
            copyModel.copyPackage("copy");
            copyModel.bindCopyService();
        }
        // The flag is cleared whether or not a copy started, so a later call copies only after
        // something sets it again.
        LocalUpgradeUtils.sLocalUpgradeFlag = false;
    }

    @Override
    public void toGrandPermission() {
        LogUtils.i(TAG, "toGrandPermission");
        // Opens this app's details page in system settings; the new-task flag allows starting it
        // from a context that is not an Activity.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", mContext.getPackageName(), null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JumpUtils.startActivitySafety(mContext, intent);
    }

    @Override
    public void releaseService() {
        // copyModel is null when no copy was started. Repeated calls are tolerated because
        // unbinding errors are only logged.
        if (copyModel != null) {
            copyModel.unbindCopyService();
        }
    }

    @Override
    public void detachView() {
        super.detachView();
        LogUtils.i(TAG, "detachView");
        releaseService();
        RxBus.getInstance().unregister(this);
    }

    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onCopyEvent(CopyEvent event) {
        if (event == null) {
            return;
        }
        LogUtils.i(TAG, "Get copy event : " + event.getEventId());
        // Failure, a successful check and cancel unbind the copy service; progress and checking
        // events leave it bound.
        switch (event.getId()) {
            case CopyEvent.ON_COPY:
                mView.refreshCopyStatus(event.getId(),
                        mContext.getResources().getString(R.string.package_on_unzip), event.getCurrentProgress());
                break;
            case CopyEvent.COPY_DOWN:
                mView.refreshCopyStatus(event.getId(),
                        mContext.getResources().getString(R.string.unzip_down), 100);
                break;
            case CopyEvent.COPY_FAILED:
                mView.refreshCopyStatus(event.getId(),
                        mContext.getResources().getString(R.string.cannot_unzip), 100);
                releaseService();
                break;
            case CopyEvent.INSTALL_CHECK_SUCCEED:
                // For an AB package, success is shown as type 2 with the installing text at 0,
                // through the copy status path rather than the install one.
                if (event.isAB()) {
                    mView.refreshCopyStatus(2,
                            mContext.getResources().getString(R.string.on_install), 0);
                } else {
                    mView.refreshCopyStatus(event.getId(),
                            mContext.getResources().getString(R.string.verify_succeed), 100);
                }
                releaseService();
                break;
            // All three checking failures share one message and keep the event's own progress.
            case CopyEvent.INSTALL_CHECKING_FAILED:
            case CopyEvent.INSTALL_CHECKING_FAILED_BATTERY:
            case CopyEvent.INSTALL_CHECKING_FAILED_VERSION:
                mView.refreshCopyStatus(event.getId(),
                        mContext.getResources().getString(R.string.verify_error), event.getCurrentProgress());
                break;
            case CopyEvent.INSTALL_CHECKING:
                if (event.isAB()) {
                    mView.refreshInstallStatus(2,
                            mContext.getResources().getString(R.string.on_install), 0);
                } else {
                    mView.refreshCopyStatus(event.getId(),
                            mContext.getResources().getString(R.string.check_update_package_tip_checking), 0);
                }
                break;
            // Cancel closes the page before unbinding.
            case CopyEvent.INSTLL_CANCEL:
                mView.finishPage();
                releaseService();
                break;
            default:
                break;
        }
    }

    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onInstallEvent(InstallEvent event) {
        // Install events are ignored while the copy helper's status is 1, 2 or 3: status 2 returns
        // early, while 0 or 4 continue. After that, only AB progress events for a LOCAL package
        // are handled.
        int status = PackageCopyServiceHelper.getInstance(mContext).getStatus();
        if (event == null
                || (status > 0 && status < 4)) {
            LogUtils.d(TAG, "local status" + status);
            return;
        }
        LogUtils.i(TAG, "Get installEvent event : " + event.getEventId());
        if (InstallEvent.AB_INTALL_PROGRESS == event.getEventId()) {
            String packageType = event.getPackageType();
            if (BaseFrameUtils.PackageType.LOCAL.toString().equals(packageType)) {
                switch (event.getInstallStatus()) {
                    case 100:
                        mView.refreshInstallStatus(event.getInstallStatus(),
                                mContext.getResources().getString(R.string.ab_install_status_getting), 0);
                        break;
                    case 2:
                    case 4:
                        // Install progress is multiplied by 100 and truncated by the cast, so
                        // 0.426 gives 42.
                        mView.refreshInstallStatus(event.getInstallStatus(),
                                mContext.getResources().getString(R.string.on_install),
                                (int) (event.getInstallProgress() * 100));
                        break;
                    case 3:
                    case 7:
                        // Paused statuses 3 and 7 pick the tip by temperature: 42 gives the plain
                        // pause text, and 43 or more gives the high temperature text.
                        if (InstallUtils.getCurrentTemperature() < 43) {
                            mView.refreshInstallStatus(event.getInstallStatus(), mContext.getResources().getString(R.string.install_paused_tips),
                                    (int) (event.getInstallProgress() * 100));
                        } else {
                            mView.refreshInstallStatus(event.getInstallStatus(), mContext.getResources().getString(R.string.tempetature_high_install_pause_tips_new)
                                    , (int) (event.getInstallProgress() * 100));
                        }
                        break;
                    case 1:
                        mView.refreshInstallStatus(event.getInstallStatus(),
                                mContext.getResources().getString(R.string.local_update_failed), 100);
                        break;
                    case 6:
                        mView.refreshInstallStatus(event.getInstallStatus(),
                                mContext.getResources().getString(R.string.ab_install_succeed), 100);
                        break;
                }
                // Statuses 5 and 6 apply the update only while the view is resumed; 5 has no case
                // above, so it refreshes nothing first.
                if ((6 == event.getInstallStatus()
                        || 5 == event.getInstallStatus())) {
                    if (mView.isResume()) {
                        InstallUtils.applyAbUpdate(mContext, BaseFrameUtils.UpdateMethod.UPDATE_LOCAL);
                    }
                }
            }
        }
    }
}
