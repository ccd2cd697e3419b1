/*
 * Runs this app's own upgrade through the upgrade client library. Boot, network-change and hourly
 * broadcast events start a check. A successful check saves the info and starts a download. The
 * download listener marks the apk as downloaded and starts an install, and the install listener
 * marks it installed. The apk status codes kept by UpgradeHelper (100, 201, 202, 200, 300) decide
 * what a later network change or retry alarm resumes. The three listener fields are shared by
 * every path, so results reach the same handlers however a check or download began.
 */
package com.evmerel.updater.strategy;

import android.content.Intent;
import android.provider.Settings;

import com.evmerel.updater.base.BaseStrategy;
import com.evmerel.updater.bean.SelfUpgradeInfo;
import com.evmerel.updater.upgrade.UpgradeHelper;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.IdentifierHelper;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updater.utils.ValueProxyUtils;
import com.vivo.upgrade.library.VivoUpgradeClient;
import com.vivo.upgrade.library.callback.OnCheckUpgradeListener;
import com.vivo.upgrade.library.callback.OnDownloadListener;
import com.vivo.upgrade.library.callback.OnInstallListener;
import com.vivo.upgrade.library.data.AppUpgradeInfo;

public class SelfUpgradeStrategy extends BaseStrategy {

    private static final String TAG = "Updater/strategy/SelfUpgradeStrategy";
    private static final String ACTION_AUTO_CHECK_HOURLY = "com.evmerel.updater.action.AUTO_CHECK_HOURLY";
    private static boolean hasNewVersionDialogShowing;

    private static boolean hasAnyDialogShowingInRemote;

    @Override
    public void setup() {
        super.setup();
        // The client is initialised here, before any checkUpgrade call that later boot, network or
        // alarm events can make. Its debug logging follows the ValueProxyUtils flag.
        VivoUpgradeClient.init(getContext(), IdentifierHelper.getInstance().getAdapterAndroidQ());
        VivoUpgradeClient.setDebugMode(ValueProxyUtils.isDebugOpen());
        // These three actions are the only ones the switch in onStaticBroadCastReceive acts on;
        // any other action received is just logged.
        registerStaticBroadcast(ACTION_AUTO_CHECK_HOURLY);
        registerStaticBroadcast("com.evmerel.updater.selfupgrade_download_check");
        registerStaticBroadcast("com.evmerel.updater.selfupgrade_install_check");
    }

    @Override
    public void onStaticBroadCastReceive(String action, Intent intent) {
        super.onStaticBroadCastReceive(action, intent);
        int times;
        LogUtils.i(TAG, "received: " + action);
        switch (action) {
            case ACTION_AUTO_CHECK_HOURLY:
                checkIfNeedCheckSelfUpgrade();
                break;

            case "com.evmerel.updater.selfupgrade_download_check":
                // A missing checkTimes extra defaults to 3, so such a broadcast runs one check and
                // schedules nothing. Values above 3 are dropped. Below 3, the next alarm carries
                // times + 1: starting at 1, the chain runs checks at 1, 2 and 3, then stops.
                times = intent.getIntExtra("checkTimes", 3);
                if (times > 3) {
                    return;
                }
                // The next alarm is scheduled before the check runs, so the chain keeps going even
                // when the check finds nothing to do.
                if (times < 3) {
                    UpgradeHelper.scheduleCheckAlarm(getContext(), "com.evmerel.updater.selfupgrade_download_check", times + 1);
                }
                checkIfNeedDownloadApk();
                break;

            case "com.evmerel.updater.selfupgrade_install_check":
                // Same retry scheme as the download check: default 3, drop above 3, reschedule
                // with times + 1 below 3.
                times = intent.getIntExtra("checkTimes", 3);
                if (times > 3) {
                    return;
                }
                if (times < 3) {
                    UpgradeHelper.scheduleCheckAlarm(getContext(), "com.evmerel.updater.selfupgrade_install_check", times + 1);
                }
                checkIfNeedInstallApk();
                break;
        }
    }

    private void checkIfNeedCheckSelfUpgrade() {
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Both the connection and UpgradeHelper.shouldCheckUpgrade must pass on the worker
                // thread before a check is started.
                if (CommonUtils.isNetworkConnect(getContext())) {
                    if (UpgradeHelper.shouldCheckUpgrade(getContext())) {
                        startCheckSelfUpgrade();
                    }
                }
            }
        });
    }

    private void checkIfNeedDownloadApk() {
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                SelfUpgradeInfo info = UpgradeHelper.getUpgradeInfo(getContext());
                if (info != null) {
                    int status = info.getApkStatus();
                    // Status 202 is written by the download listener on its unknown-error code, so
                    // this retry also restarts such downloads. The download type comes from the
                    // saved level, and false is passed where a fresh check passes true.
                    if (status == 100 ||
                            status == 202) {
                        UpgradeHelper.startDownload(getContext(), UpgradeHelper.getDownloadType(info.getLevel()), mDownloadListener, false);
                    }
                }
            }
        });
    }

    private void checkIfNeedInstallApk() {
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                SelfUpgradeInfo info = UpgradeHelper.getUpgradeInfo(getContext());
                if (info != null) {
                    int status = info.getApkStatus();
                    // Status 200 is written after a successful download and is replaced by 300
                    // only when an install succeeds, so this re-runs any install that has not yet
                    // succeeded.
                    if (status == 200) {
                        UpgradeHelper.startInstall(getContext(), mInstallListener, false);
                    }
                }
            }
        });
    }

    /**
     * Runs on the worker thread. It is called only when a check reports that the current version
     * is the newest.
     */
    private void clearUpgradeInfo() {
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                UpgradeHelper.clearUpgradeInfo(getContext());
            }
        });
    }

    @Override
    public void onBootComplete() {
        super.onBootComplete();
        // At boot only the connection is tested; shouldCheckUpgrade is not consulted, unlike the
        // hourly and network paths.
        if (CommonUtils.isNetworkConnect(getContext())) {
            startCheckSelfUpgrade();
        }
    }

    @Override
    public void onNetworkChanged(boolean isConnected, boolean isConnectedChanged) {
        super.onNetworkChanged(isConnected, isConnectedChanged);
        if (isConnected) {
            long interval = 0L;
            if (CommonUtils.isNetworkWifi(getContext())) {
                // On Wi-Fi the work is delayed by a random amount between 5000 and 15000: for
                // example, Math.random() of 0.3 gives 5000 + 3000 = 8000. On other networks the
                // delay stays 0.
                interval = (long) (5000 + 10000 * Math.random());
            }
            SimpleScheduler.runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    // If no check is due, a saved status of 201 resumes the download by network
                    // instead. Type 3 is used for force-upgrade levels and type 1 otherwise,
                    // matching the types chosen after a successful check.
                    if (UpgradeHelper.shouldCheckUpgrade(getContext())) {
                        startCheckSelfUpgrade();
                    } else {
                        // Check if need start download by network state automatically.
                        SelfUpgradeInfo info = UpgradeHelper.getUpgradeInfo(getContext());
                        if (info != null) {
                            if (info.getApkStatus() == 201) {
                                if (UpgradeHelper.isForceUpgradeLevel(info.getLevel())) {
                                    UpgradeHelper.startDownloadByNetwork(getContext(), 3, mDownloadListener, false, true);
                                } else {
                                    UpgradeHelper.startDownloadByNetwork(getContext(), 1, mDownloadListener, false, true);
                                }
                            }
                        }
                    }
                }
            }, interval);
        }
    }

    /**
     * Synchronized so that checks started from worker threads and broadcast handlers do not
     * overlap. recordCheckTime is reached only when checkUpgrade returns without throwing, so an
     * exception leaves the recorded check time unchanged.
     */
    private synchronized void startCheckSelfUpgrade() {
        LogUtils.i(TAG, "start self upgrade check!!");
        try {
            VivoUpgradeClient.checkUpgrade(mCheckUpgradeListener);
            UpgradeHelper.recordCheckTime(getContext());
        } catch (Exception e) {
            LogUtils.i(TAG, "startCheckSelfUpgrade exception:" + e);
        }
    }

    private OnCheckUpgradeListener mCheckUpgradeListener = new OnCheckUpgradeListener() {
        @Override
        public void onCheckUpgrade(int code, AppUpgradeInfo upgradeInfo) {
            LogUtils.i(TAG, "onCheckUpgrade code: " + code + ", upgrade info: " + upgradeInfo);
            // A null info returns before the switch, so even code 2 leaves the saved info in place
            // when no info object arrives.
            if (upgradeInfo == null) {
                return;
            }

            switch (code) {
                case 0:
                    LogUtils.e(TAG, "upgrade check success.");
                    final int absoluteLevel = upgradeInfo.getLevel();
                    LogUtils.i(TAG, "level:" + absoluteLevel);
                    // Reads the global setting, defaulting to 0 when it is absent. Only a value of
                    // 1 counts as switched on.
                    int intelligentInstall = Settings.Global.getInt(getContext().getContentResolver(),
                            "vivo_update_intelligent_installation", 0);
                    // Unless the level is a force-upgrade level or the setting is 1, nothing is
                    // saved or downloaded and the result is only logged.
                    if (UpgradeHelper.isForceUpgradeLevel(absoluteLevel) || intelligentInstall == 1) {
                        SimpleScheduler.runOnWorkerThread(new Runnable() {
                            @Override
                            public void run() {
                                // Both retry alarm chains are cancelled before the new info is
                                // saved, so stale retries do not act on the previous upgrade.
                                CommonUtils.cancelAlarmClock(getContext(),
                                        "com.evmerel.updater.selfupgrade_download_check");
                                CommonUtils.cancelAlarmClock(getContext(),
                                        "com.evmerel.updater.selfupgrade_install_check");
                                // Once self-upgrade check success, should update info immediately.
                                UpgradeHelper.saveUpgradeInfo(getContext(), upgradeInfo);
                                // A force-upgrade level downloads with type 3 and any other level
                                // with type 1. Both pass true, unlike the false used by the alarm
                                // retries.
                                if (UpgradeHelper.isForceUpgradeLevel(absoluteLevel)) {
                                    // forceDownload
                                    UpgradeHelper.startDownload(getContext(), 3, mDownloadListener, true);
                                } else {
                                    // autoDownload
                                    UpgradeHelper.startDownload(getContext(), 1, mDownloadListener, true);
                                }
                            }
                        });
                    } else {
                        LogUtils.i(TAG, "intelligentInstall switch is closing.");
                    }
                    break;
                case 1:
                    LogUtils.e(TAG, "parameter error.");
                    break;
                case 2:
                    LogUtils.e(TAG, "current is newest version.");
                    // The newest version is already installed, so the saved info is cleared on the
                    // worker thread.
                    clearUpgradeInfo();
                    break;
                case 3:
                    LogUtils.e(TAG, "network error.");
                    break;
                case 4:
                    LogUtils.e(TAG, "no INTERNET or ACCESS_NETWORK_STATE permission.");
                    break;
                case 5:
                    LogUtils.e(TAG, "upgrade checking.");
                    break;
                case 6:
                    LogUtils.e(TAG, "upgrade downloading.");
                    // When a download is already running, this listener is attached to it so that
                    // its result still reaches mDownloadListener. The stored info is then
                    // refreshed from the new check.
                    UpgradeHelper.attachDownloadListener(getContext(), upgradeInfo, mDownloadListener);
                    UpgradeHelper.refreshUpgradeInfo(getContext(), upgradeInfo);
                    break;
                case 7:
                    // autoInstall
                    LogUtils.e(TAG, "upgrade downloaded");
                    // Code 7 reports an apk that is already downloaded, so it goes straight to
                    // install without touching the saved status.
                    UpgradeHelper.startInstall(getContext(), mInstallListener, false);
                    break;
            }
        }
    };

    private OnDownloadListener mDownloadListener = new OnDownloadListener() {
        @Override
        public void onApkDownload(int code, String filePath) {
            LogUtils.i(TAG, "onApkDownload code: "
                    + code + ", filePath: " + filePath);
            switch (code) {
                case 0:
                    LogUtils.i(TAG, "onApkDownload CODE_SUCCESS");
                    // Status 200 is written before the install starts, so the install-check alarm
                    // can retry if this install fails.
                    UpgradeHelper.updateApkStatus(getContext(), 200);
                    // autoInstall
                    UpgradeHelper.startInstall(getContext(), mInstallListener, true);
                    break;
                case 1:
                    LogUtils.i(TAG, "onApkDownload CODE_PARAM_ERROR");
                    break;
                case 2:
                    LogUtils.i(TAG, "onApkDownload CODE_NETWORK_FAILED");
                    break;
                case 3:
                    LogUtils.i(TAG, "onApkDownload CODE_NO_PERMISSION");
                    break;
                case 4:
                    LogUtils.i(TAG, "onApkDownload CODE_UPGRADE_INFO_EMPTY");
                    break;
                case 5:
                    LogUtils.i(TAG, "onApkDownload CODE_CHECK_UPGRADING");
                    break;
                case 6:
                    LogUtils.i(TAG, "onApkDownload CODE_DOWNLOADING");
                    break;
                case 7:
                    LogUtils.i(TAG, "onApkDownload CODE_DISK_NOT_ENOUGH");
                    break;
                case 8:
                    LogUtils.i(TAG, "onApkDownload CODE_IO_EXCEPTION");
                    break;
                case 9:
                    LogUtils.i(TAG, "onApkDownload CODE_CANCELED");
                    break;
                case 10:
                    LogUtils.i(TAG, "onApkDownload CODE_UNKNOWN");
                    // Only the unknown-error code marks the download as 202 for the download-check
                    // retry. Every other failure code leaves the status as it was.
                    UpgradeHelper.updateApkStatus(getContext(), 202);
                    break;
            }
        }

        @Override
        public void onProgress(float progress) {
            LogUtils.i(TAG, "download progress: " + progress);
        }
    };

    private OnInstallListener mInstallListener = new OnInstallListener() {
        @Override
        public void onInstall(String packageName, boolean success) {
            LogUtils.i(TAG, "mInstallListener, onInstall, pacakge:" +
                    packageName + (success ? " success." : " failed."));
            if (success) {
                // Only a successful install writes 300. A failure keeps status 200, so
                // checkIfNeedInstallApk will try again.
                UpgradeHelper.updateApkStatus(getContext(), 300);
            }
        }
    };
}
