/*
 * Reacts to BaseBaseStrategy lifecycle callbacks to manage local upgrade package state: countdown
 * dialog flags and times through PopDialogUtils, failure records and package cleanup through
 * LocalUpgradeUtils. systemUpdating turns true in onSystemUpdateStart and false on update success
 * or failure, boot complete, or a new install start, and its value is passed to
 * handleFbeCountDownDialog when the user unlocks or a local install succeeds. onAppFeatureSetUp
 * registers with RxBus so onDialogEvent gets dialog clicks, shows and dismissals. These either
 * delete the package, stop the copy service, start it with reason "install", or apply the A/B
 * update. Each override delegates to super and returns its result.
 */
package com.evmerel.local.strategy;

import android.app.Activity;

import com.evmerel.local.upgrade.LocalUpgradeUtils;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.induce.NotificationUtils;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

public class PackageCopyStrategy extends BaseStrategy {
    private static final String TAG = "Updater/PackageCopyStrategy";

    /**
     * True only between onSystemUpdateStart and the next update success, update failure, boot
     * complete or install start.
     */
    private boolean systemUpdating = false;

    @Override
    public boolean onAppFeatureSetUp() {
        // Must run before dialog events are posted, or onDialogEvent never sees them.
        RxBus.getInstance().register(this);
        return super.onAppFeatureSetUp();
    }

    @Override
    public boolean onUserPresent(boolean isOppo) {
        // Each unlock re-runs the countdown dialog handling with the current update state.
        LocalUpgradeUtils.handleFbeCountDownDialog(getContext(), systemUpdating);
        return super.onUserPresent(isOppo);
    }

    @Override
    public boolean onInStallPackageStart(String packageType, String versionName, String packageName,
                                         BaseFrameUtils.InstallStrategy installStrategy) {
        systemUpdating = false;
        return super.onInStallPackageStart(packageType, versionName, packageName, installStrategy);

    }

    @Override
    public boolean onInstallPackageSucceed(String packageType, String versionName, String packageName,
                                           BaseFrameUtils.InstallStrategy installStrategy) {
        // Only LOCAL packages are matched, by comparing against the enum constant's string form.
        if (BaseFrameUtils.PackageType.LOCAL.toString().equals(packageType)) {
            // The pending flag and install-done time are stored before handleFbeCountDownDialog
            // runs; onUserPresent later calls the same handler.
            PopDialogUtils.setNeedPopCountDownDialogFlag(
                    getContext(), ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
            PopDialogUtils.setLocalUpgradeInstallDownTime(getContext());
            LocalUpgradeUtils.handleFbeCountDownDialog(getContext(), systemUpdating);
        }
        return super.onInstallPackageSucceed(packageType, versionName, packageName, installStrategy);
    }

    @Override
    public boolean onBootComplete() {
        // After a reboot the install countdown flag is cleared and the update state resets.
        PopDialogUtils.clearNeedPopCountDownDialogFlag(
                getContext(), ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
        systemUpdating = false;
        return super.onBootComplete();

    }

    @Override
    public boolean onInstallPackageFailed(String packageType, String versionName, String packageName, int errorCode,
                                          BaseFrameUtils.InstallStrategy installStrategy) {
        // A failed local install removes the package and stores the failed version and the time in
        // milliseconds.
        if (BaseFrameUtils.PackageType.LOCAL.toString().equals(packageType)) {
            LocalUpgradeUtils.deleteLocalPackageAndReset(getContext());
            LocalUpgradeUtils.saveLastFailedTime(getContext(), versionName);
            LocalUpgradeUtils.saveLastFailedMillis(getContext());
        }
        return super.onInstallPackageFailed(packageType, versionName, packageName, errorCode, installStrategy);
    }

    @Override
    public boolean onSystemUpdateStart(String packageType, String versionName, String packageName,
                                       BaseFrameUtils.UpdateMethod updateMethod) {
        // The stored countdown time and the install countdown flag are both cleared while the
        // update runs.
        PopDialogUtils.clearFbeLocalUpgradePackageCoypDownTime(getContext());
        PopDialogUtils.clearNeedPopCountDownDialogFlag(
                getContext(), ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
        systemUpdating = true;
        return super.onSystemUpdateStart(packageType, versionName, packageName, updateMethod);
    }

    @Override
    public boolean onSystemUpdateSucceed(String packageType, BaseFrameUtils.UpdateMethod updateMethod) {
        if (BaseFrameUtils.PackageType.LOCAL.toString().equals(packageType)) {
            LocalUpgradeUtils.deleteLocalPackageAndReset(getContext());
            // Success clears the failure records that the failure paths save.
            LocalUpgradeUtils.clearLastFailedRecords(getContext());
        }
        systemUpdating = false;
        return super.onSystemUpdateSucceed(packageType, updateMethod);
    }

    /**
     * 系统升级失败
     */
    @Override
    public boolean onSystemUpdateFailed(String packageType, String versionName, String packageName, String content,
                                        BaseFrameUtils.UpdateMethod updateMethod) {

        if (BaseFrameUtils.PackageType.LOCAL.toString().equals(packageType)) {
            LocalUpgradeUtils.deleteLocalPackageAndReset(getContext());
            LocalUpgradeUtils.saveLastFailedTime(getContext(), versionName);
            LocalUpgradeUtils.saveLastFailedMillis(getContext());
        }
        // Reset for every package type, while cleanup above only runs for LOCAL.
        systemUpdating = false;
        return super.onSystemUpdateFailed(packageType, versionName, packageName, content, updateMethod);
    }

    /**
     * 处理本地升级相关弹窗事件
     */
    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onDialogEvent(DialogEvent event) {
        if (event == null) {
            return;
        }
        int eventId = event.getEventId();
        LogUtils.i(TAG, "eventId: " + eventId);
        ConstantsUtils.DialogType dialogType = event.getDialogType();
        switch (eventId) {
            // Dismissal by a call falls through and is handled exactly like a cancel click.
            case DialogEvent.DIALOG_ON_DIMISS_BY_CALL:
            case DialogEvent.DIALOG_CLICK_CANCEL:
                if (ConstantsUtils.DialogType.LOCAL_REBOOT_INDUCE == dialogType) {
                    LocalUpgradeUtils.deleteLocalPackageAndReset(getContext());
                } else if (ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE == dialogType) {
                    // Cancelling the install countdown stops the copy service.
                    CommonUtils.stopFileCopyService(getContext());
                }
                break;
            case DialogEvent.DIALOG_CLICK_INSTALL_NOW:
            // Pressing install now and letting the countdown expire take the same path.
            case DialogEvent.DIALOG_CLICK_COUNT_OVER:
                if (ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE == dialogType) {  // 开始安装
                    // The "install" reason makes PackageCopyService.onStartCommand call
                    // resumeVerify on its helper.
                    CommonUtils.startPackageCopyService(getContext(), "install", "");
                } else if (ConstantsUtils.DialogType.COUNTDOWN_REBOOT_LOCAL_FBE == dialogType) {
                    InstallUtils.applyAbUpdate(getContext(), BaseFrameUtils.UpdateMethod.UPDATE_LOCAL);
                }
                break;
            case DialogEvent.DIALOG_ON_SHOW:
                // Showing either countdown dialog clears the stored countdown time and the install
                // countdown flag.
                if (ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE == dialogType ||
                        ConstantsUtils.DialogType.COUNTDOWN_REBOOT_LOCAL_FBE == dialogType) {// 清除倒计时
                    PopDialogUtils.clearFbeLocalUpgradePackageCoypDownTime(getContext());
                    PopDialogUtils.clearNeedPopCountDownDialogFlag(getContext(),
                            ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
                }
                break;
            default:
                break;
        }
    }



    @Override
    public boolean onActivityResumed(Class<? extends Activity> activityClass) {
        // The null check comes first; the notification is cancelled only for LocalUpgradeActivity,
        // with virtual A/B enabled and the local install strategy saved.
        if (activityClass != null
                && "LocalUpgradeActivity".equals(activityClass.getSimpleName())
                && InstallUtils.isVirtualAbEnabled()
                && BaseFrameUtils.InstallStrategy.INSTALL_LOCAL.toString().equals(InstallUtils.getInstallStrategy(getContext()))) {
            NotificationUtils.cancelNotification(getContext(), 2001);
        }
        return super.onActivityResumed(activityClass);
    }

}
