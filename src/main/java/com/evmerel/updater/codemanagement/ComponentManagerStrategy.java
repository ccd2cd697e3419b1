/*
 * Hooks into the base update strategy's lifecycle callbacks to keep the ScreenActionRecorder
 * receiver component enabled while update work is pending, and to end the process some minutes
 * after boot or after a boot-time broadcast when nothing needs it. The package-check, download and
 * no-package callbacks either switch the receiver on or recompute its state through
 * ComponentManagerUtils on a worker thread. Boot, shutdown and creation of an activity named
 * UpdateActivity clear the remote start record and call CommonUtils.startRemoteService. Each
 * override does its own work first and then returns whatever the base class returns for the same
 * event.
 */
package com.evmerel.updater.codemanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.ThreadPoolUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;

public class ComponentManagerStrategy extends BaseStrategy {

    private static String TAG = "Updater/ComponentManagerStrategy";

    @Override
    public boolean onAppFeatureSetUp() {
        // The action registered here is the only one onStaticBroadCastReceive acts on. Receiving
        // it schedules the two-minute exit check in setPlanToKillSelf.
        registerStaticBroadcast("com.evmerel.updater.action.AUTO_CHECK_BOOT_FIRST");
        return super.onAppFeatureSetUp();
    }

    @Override
    public boolean onStaticBroadCastReceive(String action, Intent intent) {
        LogUtils.i(TAG, "received: " + action);
        switch (action) {
            case "com.evmerel.updater.action.AUTO_CHECK_BOOT_FIRST": {
                setPlanToKillSelf();
                break;
            }
            default:
                break;
        }
        return super.onStaticBroadCastReceive(action, intent);
    }

    @Override
    public boolean onNewUpdatePackageChecked(UpdateInfo2 newestSystemPackage,
                                             UpdateInfo2 newestObbPackage,
                                             boolean isCheckForMobileNetwork,
                                             boolean isCheckForSilenceDownload,
                                             boolean isCheckForSilenceInstall,
                                             boolean isCheckForServerRecommend,
                                             boolean checkResult,
                                             boolean newPackageForPop) {
        // The receiver is enabled only when either result is an active package, and a null result
        // counts as not active. Otherwise this callback leaves the component state untouched and
        // just delegates.
        if ((( newestSystemPackage != null && newestSystemPackage.isActivePackage())
                || (newestObbPackage != null && newestObbPackage.isActivePackage()))) {
            enableOrDisableScreenActionRecordReceiver(getContext(), true);
            //息屏状态下的静默检查，记录时间戳
            if ((isCheckForSilenceDownload || isCheckForSilenceInstall)
                    && CommonUtils.isScreenOff(getContext())){
                // If both silence flags are false or the screen is on, the write is skipped and
                // any older stored timestamp stays.
                PrefsUtils.putLong(getContext(), "timestamp_of_screen_action",
                        System.currentTimeMillis());
            }
        }

        return super.onNewUpdatePackageChecked(newestSystemPackage, newestObbPackage,
                isCheckForMobileNetwork, isCheckForSilenceDownload, isCheckForSilenceInstall,
                isCheckForServerRecommend, checkResult, newPackageForPop);
    }

    @Override
    public boolean onDownloadSucceed(UpdateInfo2 newestSystemPackage, UpdateInfo2 newestObbPackage,
                                     int networkType, int updateTriggerType) {
        // A finished download enables the receiver whatever packages are passed in.
        enableOrDisableScreenActionRecordReceiver(getContext(), true);
        return super.onDownloadSucceed(newestSystemPackage, newestObbPackage, networkType,
                updateTriggerType);
    }

    @Override
    public boolean onNoActivePackageExists(boolean updateFinished, boolean inActiveDownloadState,
                                           boolean installSucceed, int updateType,
                                           boolean hadCheckedNewUpdate, int triggerType,
                                           boolean propKillProcessReceived) {
        // With no active package the receiver is not simply switched off. Its state is recomputed
        // from the stored update info, the smart-install timestamp, the global shutdown setting
        // and the countdown-dialog check.
        enableOrDisableScreenActionRecordReceiver(getContext(),
                ComponentManagerUtils.needsScreenRecorder(getContext()));
        return super.onNoActivePackageExists(updateFinished, inActiveDownloadState, installSucceed,
                updateType, hadCheckedNewUpdate, triggerType, propKillProcessReceived);
    }

    @Override
    public boolean onNoPassivePackageExists(boolean updateFinished, boolean inActiveDownloadState,
                                            int updateType, boolean hadCheckedNewUpdate,
                                            int triggerType, boolean propKillProcessReceived) {
        // Same recomputation as in onNoActivePackageExists.
        enableOrDisableScreenActionRecordReceiver(getContext(),
                ComponentManagerUtils.needsScreenRecorder(getContext()));
        return super.onNoPassivePackageExists(updateFinished, inActiveDownloadState,
                updateType, hadCheckedNewUpdate, triggerType, propKillProcessReceived);
    }

    @Override
    public boolean onPackageDeleteWhenNewChecked(boolean deleteSilence, boolean deleteCheckCompelete,
                                                 boolean deleteEmmc, boolean isPatchDownloading,
                                                 int triggerType, boolean isCheckForToday,
                                                 int deleteEmmcNumber, boolean mHasNewInsteadPatch) {
        // Same recomputation again, so deleting packages can turn the receiver off once none of
        // the four conditions holds.
        enableOrDisableScreenActionRecordReceiver(getContext(),
                ComponentManagerUtils.needsScreenRecorder(getContext()));
        return super.onPackageDeleteWhenNewChecked(deleteSilence, deleteCheckCompelete, deleteEmmc,
                isPatchDownloading, triggerType, isCheckForToday, deleteEmmcNumber, mHasNewInsteadPatch);
    }

    @Override
    public boolean onBootComplete() {
        // The numeric argument is only logged. The stored remote start count and last start time
        // are cleared, so checkRemoteStartAllowed starts counting afresh.
        ComponentManagerUtils.resetRemoteStartAndNotify(getContext(), 2);
        // The handler is bound to the main looper, so the check runs on the main thread 180000 ms
        // (three minutes) after boot completes.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtils.i(TAG, "message try to kill self after 3m to boot");
                // If any of the five checks holds, the process stays alive and no retry is posted.
                // System.exit(0) runs only when all five are false.
                if (CommonUtils.isUpdaterMainActivity(getContext())
                        || ComponentManagerUtils.isScreenRecorderEnabled(getContext())
                        || CommonUtils.isLocalUpgrading()
                        || CommonUtils.isPackageCopyActivityForeground()
                        || CommonUtils.isUpdateTop(getContext())) {
                    handler.removeCallbacksAndMessages(null);
                } else {
                    LogUtils.i(TAG, "kill self ");
                    System.exit(0);
                }
            }
        }, 3 * 60 * 1000);
        return super.onBootComplete();
    }

    @Override
    public boolean onShutdown() {
        ComponentManagerUtils.resetRemoteStartAndNotify(getContext(), 4);
        return super.onShutdown();
    }

    /**
     * The PackageManager call runs on the thread pool, so the caller does not wait for it and the
     * component state changes some time after the callback returns.
     */
    private void enableOrDisableScreenActionRecordReceiver(final Context context,
                                                           final boolean enabled) {
        ThreadPoolUtils.submit(new Runnable() {
            @Override
            public void run() {
                ComponentManagerUtils.setScreenRecorderEnabled(context, enabled);
            }
        });
    }

    @Override
    public boolean onActivityCreated(Class<? extends Activity> activity, Intent intent) {
        // Matching is by simple class name only, so an activity class named UpdateActivity in any
        // package triggers the reset. A null class is skipped.
        if (activity != null && "UpdateActivity".equals(activity.getSimpleName())) {
            ComponentManagerUtils.resetRemoteStartAndNotify(getContext(), 3);
        }
        return super.onActivityCreated(activity, intent);
    }

    /**
     * This is the same check as the boot-time one, but after 120000 ms. Each call creates its own
     * handler and posts a separate check, so repeated broadcasts queue repeated checks.
     */
    private void setPlanToKillSelf() {
        final Handler handler = new Handler(Looper.getMainLooper());
        LogUtils.i(TAG, "postDelayed to kill self");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtils.i(TAG, "message try to kill self");
                if (CommonUtils.isUpdaterMainActivity(getContext())
                        || ComponentManagerUtils.isScreenRecorderEnabled(getContext())
                        || CommonUtils.isPackageCopyActivityForeground()
                        || CommonUtils.isLocalUpgrading()
                        || CommonUtils.isUpdateTop(getContext())) {
                    handler.removeCallbacksAndMessages(null);
                } else {
                    LogUtils.i(TAG, "kill self");
                    System.exit(0);
                }
            }
        }, 2 * 60 * 1000);
    }
}
