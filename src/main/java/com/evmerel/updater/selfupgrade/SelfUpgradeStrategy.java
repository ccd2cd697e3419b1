/*
 * Drives the app's own upgrade cycle: it checks through the upgrade client, stores the returned
 * upgrade info, downloads the package and installs it, with boot, network changes and three alarm
 * broadcasts as the triggers. The three listener fields chain the stages: a successful check can
 * start a download, a successful download starts an install, and each stage records an apkStatus
 * value through SelfUpgradeUtils. Alarm and network handlers read that stored status to resume:
 * 100 or 202 leads to another download, 201 to a download on reconnect, and 200 to an install.
 * Most work runs on a worker thread through SimpleScheduler.
 */
package com.evmerel.updater.selfupgrade;

import android.content.Intent;
import android.provider.Settings;

import com.evmerel.updater.AppFeature;
import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updater.utils.UToolsUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;
import com.vivo.upgrade.library.VivoUpgradeClient;
import com.vivo.upgrade.library.callback.OnCheckUpgradeListener;
import com.vivo.upgrade.library.callback.OnDownloadListener;
import com.vivo.upgrade.library.callback.OnInstallListener;
import com.vivo.upgrade.library.data.AppUpgradeInfo;
import com.vivo.upgradelibrary.common.bean.Identifier;

public class SelfUpgradeStrategy extends BaseStrategy {
    private static final String TAG = "Updater/strategy/SelfUpgradeStrategy";
    /**
     * Reacts to the result of VivoUpgradeClient.checkUpgrade; when info is null nothing past the
     * log runs, whatever the flag, so even flag 2 leaves the stored info in place.
     */
    private OnCheckUpgradeListener checkUpgradeListener = new OnCheckUpgradeListener() {
        public void onCheckUpgrade(int flag, final AppUpgradeInfo info) {
            String str = SelfUpgradeStrategy.TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("onCheckUpgrade code: ");
            stringBuilder.append(flag);
            stringBuilder.append(", upgrade info: ");
            stringBuilder.append(info);
            LogUtils.i(str, stringBuilder.toString());
            if (info != null) {
                switch (flag) {
                    case 0:
                        LogUtils.e(SelfUpgradeStrategy.TAG, "upgrade check success.");
                        final int level = info.getLevel();
                        str = SelfUpgradeStrategy.TAG;
                        stringBuilder = new StringBuilder();
                        stringBuilder.append("level:");
                        stringBuilder.append(level);
                        LogUtils.i(str, stringBuilder.toString());
                        // The setting defaults to 0 when absent, so only an explicit 1 opts
                        // upgrades that are not high priority into automatic download.
                        final int intelligentInstallSwitch = Settings.Global.getInt(SelfUpgradeStrategy.this.getContext().getContentResolver(), "vivo_update_intelligent_installation", 0);
                        // Example: a level that is not high priority, with the switch at 0, falls
                        // through to the log below, and this info is never saved.
                        if (SelfUpgradeUtils.isHighPriorityLevel(level) || intelligentInstallSwitch == 1) {
                            SimpleScheduler.runOnWorkerThread(new Runnable() {
                                public void run() {
                                    // Both pending check alarms are cancelled before the new info
                                    // is saved and the download starts right away.
                                    CommonUtils.cancelAlarmClock(SelfUpgradeStrategy.this.getContext(), "com.evmerel.updater.selfupgrade_download_check");
                                    CommonUtils.cancelAlarmClock(SelfUpgradeStrategy.this.getContext(), "com.evmerel.updater.selfupgrade_install_check");
                                    SelfUpgradeUtils.saveUpgradeInfo(SelfUpgradeStrategy.this.getContext(), info);
                                    // High-priority levels pass 3 as the second argument to
                                    // downloadSelfUpgrade and the rest pass 1; the trailing true
                                    // differs from the false used by the alarm path.
                                    if (SelfUpgradeUtils.isHighPriorityLevel(level)) {
                                        SelfUpgradeUtils.downloadSelfUpgrade(SelfUpgradeStrategy.this.getContext(), 3, SelfUpgradeStrategy.this.downloadListener, true);
                                    } else {
                                        SelfUpgradeUtils.downloadSelfUpgrade(SelfUpgradeStrategy.this.getContext(), 1, SelfUpgradeStrategy.this.downloadListener, true);
                                    }
                                }
                            });
                            return;
                        }
                        LogUtils.i(SelfUpgradeStrategy.TAG, "intelligentInstall switch is closing.");
                        return;
                    case 1:
                        LogUtils.e(SelfUpgradeStrategy.TAG, "parameter error.");
                        return;
                    case 2:
                        LogUtils.e(SelfUpgradeStrategy.TAG, "current is newest version.");
                        // The installed version is current, so the stored upgrade info is cleared
                        // on a worker thread.
                        SelfUpgradeStrategy.this.clearUpgradeInfo();
                        return;
                    case 3:
                        LogUtils.e(SelfUpgradeStrategy.TAG, "network error.");
                        return;
                    case 4:
                        LogUtils.e(SelfUpgradeStrategy.TAG, "no INTERNET or ACCESS_NETWORK_STATE permission.");
                        return;
                    case 5:
                        LogUtils.e(SelfUpgradeStrategy.TAG, "upgrade checking.");
                        return;
                    case 6:
                        LogUtils.e(SelfUpgradeStrategy.TAG, "upgrade downloading.");
                        // Hands the info to downloadWhenNetworkSatisfied with the shared download
                        // listener, then refreshes the stored level from it.
                        SelfUpgradeUtils.downloadWhenNetworkSatisfied(SelfUpgradeStrategy.this.getContext(), info, SelfUpgradeStrategy.this.downloadListener);
                        SelfUpgradeUtils.updateLevel(SelfUpgradeStrategy.this.getContext(), info);
                        return;
                    case 7:
                        LogUtils.e(SelfUpgradeStrategy.TAG, "upgrade downloaded");
                        // The package is already downloaded, so it goes straight to install; false
                        // here, versus true after a fresh download.
                        SelfUpgradeUtils.installSelfUpgrade(SelfUpgradeStrategy.this.getContext(), SelfUpgradeStrategy.this.installListener, false);
                        return;
                    default:
                        return;
                }
            }
        }
    };
    /**
     * Called by the upgrade library when a download ends; only codes 0 and 10 change the stored
     * status, and every other code is just logged.
     */
    private OnDownloadListener downloadListener = new OnDownloadListener() {
        public void onApkDownload(int code, String path) {
            String str = SelfUpgradeStrategy.TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("onApkDownload code: ");
            stringBuilder.append(code);
            stringBuilder.append(", filePath: ");
            stringBuilder.append(path);
            LogUtils.i(str, stringBuilder.toString());
            switch (code) {
                case 0:
                    LogUtils.i(SelfUpgradeStrategy.TAG, "onApkDownload CODE_SUCCESS");
                    // Status 200 is recorded before installing, so if the install fails the
                    // install-check alarm still sees 200 and installs again.
                    SelfUpgradeUtils.updateUpgradeStatus(SelfUpgradeStrategy.this.getContext(), 200);
                    SelfUpgradeUtils.installSelfUpgrade(SelfUpgradeStrategy.this.getContext(), SelfUpgradeStrategy.this.installListener, true);
                    return;
                case 1:
                    LogUtils.i(SelfUpgradeStrategy.TAG, "onApkDownload CODE_PARAM_ERROR");
                    return;
                case 2:
                    LogUtils.i(SelfUpgradeStrategy.TAG, "onApkDownload CODE_NETWORK_FAILED");
                    return;
                case 3:
                    LogUtils.i(SelfUpgradeStrategy.TAG, "onApkDownload CODE_NO_PERMISSION");
                    return;
                case 4:
                    LogUtils.i(SelfUpgradeStrategy.TAG, "onApkDownload CODE_UPGRADE_INFO_EMPTY");
                    return;
                case 5:
                    LogUtils.i(SelfUpgradeStrategy.TAG, "onApkDownload CODE_CHECK_UPGRADING");
                    return;
                case 6:
                    LogUtils.i(SelfUpgradeStrategy.TAG, "onApkDownload CODE_DOWNLOADING");
                    return;
                case 7:
                    LogUtils.i(SelfUpgradeStrategy.TAG, "onApkDownload CODE_DISK_NOT_ENOUGH");
                    return;
                case 8:
                    LogUtils.i(SelfUpgradeStrategy.TAG, "onApkDownload CODE_IO_EXCEPTION");
                    return;
                case 9:
                    LogUtils.i(SelfUpgradeStrategy.TAG, "onApkDownload CODE_CANCELED");
                    return;
                case 10:
                    LogUtils.i(SelfUpgradeStrategy.TAG, "onApkDownload CODE_UNKNOWN");
                    // Status 202 makes checkIfNeedDownloadApk download again on the next
                    // download-check alarm.
                    SelfUpgradeUtils.updateUpgradeStatus(SelfUpgradeStrategy.this.getContext(), 202);
                    return;
                default:
                    return;
            }
        }

        // Progress is only logged; no state changes.
        public void onProgress(float progress) {
            String str = SelfUpgradeStrategy.TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("download progress: ");
            stringBuilder.append(progress);
            LogUtils.i(str, stringBuilder.toString());
        }
    };
    /**
     * On success the status moves to 300, which none of this class's checks act on; a failure
     * leaves the status unchanged.
     */
    private OnInstallListener installListener = new OnInstallListener() {
        public void onInstall(String aPackageName, boolean isSuccess) {
            String str = SelfUpgradeStrategy.TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("mInstallListener, onInstall, pacakge:");
            stringBuilder.append(aPackageName);
            stringBuilder.append(isSuccess ? " success." : " failed.");
            LogUtils.i(str, stringBuilder.toString());
            if (isSuccess) {
                SelfUpgradeUtils.updateUpgradeStatus(SelfUpgradeStrategy.this.getContext(), 300);
            }
        }
    };
    private static boolean sRegistered = false;
    private static boolean sUpgradeRunning = false;

    /**
     * Initialises the upgrade client before registering the three alarm actions that
     * onStaticBroadCastReceive dispatches. Export builds initialise without device identifiers and
     * turn overseas reporting off only for India; other builds supply an Identifier.
     */
    public boolean onAppFeatureSetUp() {
        if (ConstantsUtils.ISEXPORT) {
            VivoUpgradeClient.init(AppFeature.getAppContext());
            VivoUpgradeClient.setSupportReportOverSea(!RegionUtils.isIndia());
        } else {
            VivoUpgradeClient.init(AppFeature.getAppContext(), new Identifier() {
                // Gives the IMEI on phones and an empty string on pads; getSn below does the
                // reverse, so only one of the two identifiers is looked up.
                public String getImei() {
                    String strImei = "";
                    if (APIVersionUtils.isPad()) {
                        return strImei;
                    }
                    return VersionUtils.getIMEI(SelfUpgradeStrategy.this.getContext());
                }

                public String getSn() {
                    boolean isPad = APIVersionUtils.isPad();
                    String strSn = "";
                    if (isPad) {
                        strSn = VersionUtils.getSn();
                    }
                    return strSn;
                }
            });
        }
        VivoUpgradeClient.setDebugMode(UToolsUtils.checkDeMode());
        registerStaticBroadcast("com.evmerel.updater.action.AUTO_CHECK_HOURLY");
        registerStaticBroadcast("com.evmerel.updater.selfupgrade_download_check");
        registerStaticBroadcast("com.evmerel.updater.selfupgrade_install_check");
        return super.onAppFeatureSetUp();
    }

    /**
     * Matches the action by hash code and then by equals, mapping the hourly check to 0, the
     * download check to 1 and the install check to 2; unknown actions stay at -1 and only reach
     * super, which runs after the dispatch whatever the action.
     */
    public boolean onStaticBroadCastReceive(String intentAction, Intent intent) {
        String str = TAG;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("received: ");
        stringBuilder.append(intentAction);
        LogUtils.i(str, stringBuilder.toString());
        int actionIndex = -1;
        int iHashCode = intentAction.hashCode();
        if (iHashCode != -1354284251) {
            if (iHashCode != 1602801680) {
                if (iHashCode == 652774640 && intentAction.equals("com.evmerel.updater.selfupgrade_download_check")) {
                    actionIndex = 1;
                }
            } else if (intentAction.equals("com.evmerel.updater.action.AUTO_CHECK_HOURLY")) {
                actionIndex = 0;
            }
        } else if (intentAction.equals("com.evmerel.updater.selfupgrade_install_check")) {
            actionIndex = 2;
        }
        switch (actionIndex) {
            case 0:
                checkIfNeedCheckSelfUpgrade();
                break;
            case 1:
                // checkTimes defaults to 3 when the extra is absent. Example: 2 reschedules the
                // alarm with 3 and checks, 3 checks without rescheduling, and 4 or more does
                // nothing.
                int checkTimes = intent.getIntExtra("checkTimes", 3);
                if (checkTimes <= 3) {
                    if (checkTimes < 3) {
                        SelfUpgradeUtils.scheduleAlarm(getContext(), "com.evmerel.updater.selfupgrade_download_check", checkTimes + 1);
                    }
                    checkIfNeedDownloadApk();
                    break;
                }
                break;
            case 2:
                // Same retry rule as the download check, applied to the install-check alarm.
                checkTimes = intent.getIntExtra("checkTimes", 3);
                if (checkTimes <= 3) {
                    if (checkTimes < 3) {
                        SelfUpgradeUtils.scheduleAlarm(getContext(), "com.evmerel.updater.selfupgrade_install_check", checkTimes + 1);
                    }
                    checkIfNeedInstallApk();
                    break;
                }
                break;
        }
        return super.onStaticBroadCastReceive(intentAction, intent);
    }

    /**
     * Runs the hourly check on a worker thread, and only when a network is connected and
     * SelfUpgradeUtils says a check is due.
     */
    private void checkIfNeedCheckSelfUpgrade() {
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            public void run() {
                if (CommonUtils.isNetworkConnect(SelfUpgradeStrategy.this.getContext()) && SelfUpgradeUtils.shouldCheckSelfUpgrade(SelfUpgradeStrategy.this.getContext())) {
                    SelfUpgradeStrategy.this.startCheckSelfUpgrade();
                }
            }
        });
    }

    /**
     * Downloads again only for a stored status of 100 (the default for new info) or 202 (set after
     * download code 10), taking the second argument from getDownloadNetType for the stored level.
     */
    private void checkIfNeedDownloadApk() {
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            public void run() {
                UpgradeInfo upgradeInfo = SelfUpgradeUtils.getInfo(SelfUpgradeStrategy.this.getContext());
                if (upgradeInfo != null) {
                    int status = upgradeInfo.getApkStatus();
                    if (status == 100 || status == 202) {
                        SelfUpgradeUtils.downloadSelfUpgrade(SelfUpgradeStrategy.this.getContext(), SelfUpgradeUtils.getDownloadNetType(upgradeInfo.getLevel()), SelfUpgradeStrategy.this.downloadListener, false);
                    }
                }
            }
        });
    }

    /**
     * Installs only when the stored status is 200, the value recorded after a successful download.
     */
    private void checkIfNeedInstallApk() {
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            public void run() {
                UpgradeInfo upgradeInfo = SelfUpgradeUtils.getInfo(SelfUpgradeStrategy.this.getContext());
                if (upgradeInfo != null) {
                    if (upgradeInfo.getApkStatus() == 200) {
                        SelfUpgradeUtils.installSelfUpgrade(SelfUpgradeStrategy.this.getContext(), SelfUpgradeStrategy.this.installListener, false);
                    }
                }
            }
        });
    }

    private void clearUpgradeInfo() {
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            public void run() {
                SelfUpgradeUtils.clearUpgradeInfo(SelfUpgradeStrategy.this.getContext());
            }
        });
    }

    /**
     * At boot, starts a check directly on the calling thread when a network is connected, without
     * the shouldCheckSelfUpgrade test that the other triggers use.
     */
    public boolean onBootComplete() {
        if (CommonUtils.isNetworkConnect(getContext())) {
            startCheckSelfUpgrade();
        }
        return super.onBootComplete();
    }

    /**
     * On reconnect, a due check takes precedence; otherwise stored info with status 201 is
     * downloaded again through the five-argument overload, passing 3 for high-priority levels and
     * 1 for the rest, as the check listener does.
     */
    public boolean onNetworkChanged(boolean isNetWorked, boolean isAutoCheckOrDownload) {
        if (isNetWorked) {
            SimpleScheduler.runOnWorkerThread(new Runnable() {
                public void run() {
                    if (SelfUpgradeUtils.shouldCheckSelfUpgrade(SelfUpgradeStrategy.this.getContext())) {
                        SelfUpgradeStrategy.this.startCheckSelfUpgrade();
                        return;
                    }
                    UpgradeInfo upgradeInfo = SelfUpgradeUtils.getInfo(SelfUpgradeStrategy.this.getContext());
                    if (upgradeInfo != null && upgradeInfo.getApkStatus() == 201) {
                        if (SelfUpgradeUtils.isHighPriorityLevel(upgradeInfo.getLevel())) {
                            SelfUpgradeUtils.downloadSelfUpgrade(SelfUpgradeStrategy.this.getContext(), 3, SelfUpgradeStrategy.this.downloadListener, false, true);
                        } else {
                            SelfUpgradeUtils.downloadSelfUpgrade(SelfUpgradeStrategy.this.getContext(), 1, SelfUpgradeStrategy.this.downloadListener, false, true);
                        }
                    }
                }
            }, CommonUtils.isNetworkWifi(getContext()) ? (long) ((Math.random() * 10000.0d) + 5000.0d) : 0);
        }
        return super.onNetworkChanged(isNetWorked, isAutoCheckOrDownload);
    }

    /**
     * The strategy is active everywhere except where RegionUtils reports it disabled.
     */
    public boolean isStrategyEffect() {
        return !RegionUtils.isDisabled();
    }

    /**
     * Synchronized so that calls from boot, network and alarm triggers on different threads run
     * one at a time. A roaming state that forbids network use stops the check; the last check time
     * is saved only when checkUpgrade returns without throwing, and any exception is logged rather
     * than rethrown.
     */
    private synchronized void startCheckSelfUpgrade() {
        LogUtils.i(TAG, "start self upgrade check!!");
        if (CommonUtils.isForbidUseNetForRoaming(getContext())) {
            LogUtils.i(TAG, "startCheckSelfUpgrade intercept! reason: roaming");
            return;
        }
        try {
            VivoUpgradeClient.checkUpgrade(this.checkUpgradeListener);
            SelfUpgradeUtils.saveLastCheckTime(getContext());
        } catch (Exception e) {
            String str = TAG;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("startCheckSelfUpgrade exception:");
            stringBuilder.append(e);
            LogUtils.i(str, stringBuilder.toString());
        }
    }
}
