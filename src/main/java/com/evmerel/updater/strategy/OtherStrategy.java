/*
 * Hooks the update app's lifecycle callbacks from the base strategy to keep device-wide state in
 * step with update progress. Setup and boot record the running software version in preferences,
 * clear stale failure flags, drop incremental packages when the system is broken, and rewrite a
 * recovery info file on a thread pool. Download, install and update callbacks toggle the updating
 * flag, publish a global silent setting, notify a log package by broadcast, and store in the
 * shared "update_failed_for_binary_error" preference whether a failure was of the recorded kind.
 * Activity callbacks track the update screen and pass a foreground flag to the A/B update engine
 * on a worker thread, while two periodic broadcasts trigger traffic accounting and a delayed
 * degrade upload. Every override ends by returning the base class result.
 */
package com.evmerel.updater.strategy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.text.TextUtils;

import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.config.Configs;
import com.evmerel.updater.countrycode.CountryCodeCheckUtils;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.install.abinstall.AbUpdateManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.rx.event.ScyEvent;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.IOUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.SecurityUtils;
import com.evmerel.updater.utils.ThreadPoolUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updater.utils.WebHelper;
import com.evmerel.updater.worker.HeavyWorker;
import com.vivo.updaterbaseframe.bean.UpdateConfig;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class OtherStrategy extends BaseStrategy {
    private static final String TAG = "Updater/strategy/OtherStrategy";
    /**
     * Set true when UpdateActivity is created during an A/B update and false when strategy code
     * 101 reports that activity. onInStallPackageStart reads it to choose the foreground value
     * sent to the update engine.
     */
    private boolean updateActivityActive = false;

    @Override
    public boolean onAppFeatureSetUp() {
        // Registration lets the @RxBus.Subscribe methods onConfigChanged and onSycEvent receive
        // events. Without it, config changes and country-code checks never reach the recovery
        // file.
        RxBus.getInstance().register(this);
        // Both actions come back through onStaticBroadCastReceive, which dispatches them to
        // traffic accounting or the degrade check.
        registerStaticBroadcast("new.com.bbk.updater.action.AUTO_CHECK");
        registerStaticBroadcast("com.evmerel.updater.action.AUTO_CHECK_HOURLY");

        //remember the current version and reset the failure flag after a version change
        checkIfNeedCheckUpdateByOtherWay();

        //check if the update package is increase package
        checkUpdatePackageType();

        //when receive FONT_CONFIG_CHANGED, kill Updater process
        registerFontChangeBroadcast();

        // -1 marks a value never stored, so only the first setup records the timestamp and later
        // setups keep it.
        if (PrefsUtils.getLong(getContext(), "init_complete", -1) == -1) {
            PrefsUtils.putLong(getContext(), "init_complete", System.currentTimeMillis());
        }
        // The recovery file is refreshed on every setup using the saved country code. Its
        // background task skips the write when nothing has changed.
        tellRecoveryMessages(Configs.RecoveryLocalInstallConfig.isRecoveryLocalInstallAllowed());
        return super.onAppFeatureSetUp();
    }

    /**
     * On first run the method only stores the version. When the stored version differs from the
     * running one, it clears the binary-error flag so a failure recorded under the old version is
     * not carried over.
     */
    private void checkIfNeedCheckUpdateByOtherWay() {
        String lastVersion = PrefsUtils.getString(getContext(), "last_version", "");
        if (TextUtils.isEmpty(lastVersion)) {
            //如果第一次安装,记录版本号即可
            PrefsUtils.putString(getContext(), "last_version",
                    VersionUtils.getSoftVersion());
        } else if (!lastVersion.equals(VersionUtils.getSoftVersion())) {
            PrefsUtils.putBoolean(getContext(), "update_failed_for_binary_error", false);
            PrefsUtils.putString(getContext(), "last_version", VersionUtils.getSoftVersion());
        }
    }

    @Override
    public boolean onBootComplete() {
        // Clears the updating flag that onSystemUpdateStart sets, so the flag does not outlive a
        // reboot.
        CommonUtils.setUpdating(getContext(), false);
        PrefsUtils.putString(getContext(), "last_version_two", VersionUtils.getSoftVersion());
        // The property takes the string "false", not a number.
        CommonUtils.setProperty("persist.sys.updater.silent", String.valueOf(false));
        tellRecoveryMessages(Configs.RecoveryLocalInstallConfig.isRecoveryLocalInstallAllowed());
        // Schedules the degrade upload one minute after boot; the hourly broadcast calls the same
        // check.
        degradeCheck();
        return super.onBootComplete();
    }

    /**
     * 收到配置服务的消息
     */
    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onConfigChanged(Configs.RecoveryLocalInstallConfig[] configs) {
        // The event is expected as the pair [old, new]. An array of any other length is ignored.
        if (configs.length != 2) {
            return;
        }
        Configs.RecoveryLocalInstallConfig oldConfig = configs[0];
        Configs.RecoveryLocalInstallConfig newConfig = configs[1];
        boolean oldValue = oldConfig.isRecoveryLocalInstallAllowed();
        boolean newValue = newConfig.isRecoveryLocalInstallAllowed();
        // The recovery file is rewritten only when the allow flag actually flips.
        if (oldValue == newValue) {
            return;
        }
        LogUtils.i(TAG, "recovery local install in Config server has changed!");
        tellRecoveryMessages(newValue);
    }

    @Override
    public boolean onDownloadStart(ArrayList<UpdateConfig> downloadTasks) {
        // Null tasks are skipped, and the loop breaks at the first task tagged "ota_pacakge", so
        // the property is set at most once per call and only when that tag is present.
        if (!RegionUtils.isDisabled()) {
            for (UpdateConfig downloadTask : downloadTasks) {
                if (downloadTask == null) continue;
                if ("ota_pacakge".equals(downloadTask.getTag())) {
                    // The property is set only when the device uses FBE and the feature property
                    // is non-empty.
                    boolean checkFbe = CommonUtils.isFBE() && !TextUtils.isEmpty(VersionUtils.get("ro.vivo.feature_prepare_tpoxed"));
                    if (checkFbe) {
                        CommonUtils.setProperty("persist.vivo.tpoxted_fota_download", "started");
                    }
                    break;
                }
            }
        }
        CommonUtils.setUpdating(getContext(), false);
        return super.onDownloadStart(downloadTasks);
    }

    @Override
    public boolean onSystemUpdateStart(String packageType, String version, String updateMsg, BaseFrameUtils.UpdateMethod updateMethod) {
        // The version is stored only when non-null; otherwise the previous "updating_version"
        // stays in place.
        CommonUtils.setUpdating(getContext(), true);
        if (version != null) PrefsUtils.putString(getContext(), "updating_version", version);
        tellOthersWeAreUpdating(updateMethod);
        // Each update start writes 0 to "system_unlock_state", whatever the update method.
        Settings.Global.putInt(getContext().getContentResolver(),
                "system_unlock_state", 0);
        return super.onSystemUpdateStart(packageType, version, updateMsg, updateMethod);
    }

    @Override
    public boolean onInStallPackageStart(String packageType, String version, String updateMsg, BaseFrameUtils.InstallStrategy installStrategy) {
        // Pairs with the "FINISH" broadcasts sent from the install success and failure callbacks.
        noticeToBBkLogOfUpdate("START");
        //AB升级时通知前台广播变化
        if (BaseFrameUtils.InstallStrategy.INSTALL_LOCAL.toString().equals(packageType)) {
            tellUpdateEngineActivityStatus(1, false);
        } else {
            tellUpdateEngineActivityStatus(updateActivityActive ? 1 : 0, false);
        }
        return super.onInStallPackageStart(packageType, version, updateMsg, installStrategy);
    }

    @Override
    public boolean onInstallPackageSucceed(String packageType, String version, String updateMsg, BaseFrameUtils.InstallStrategy installStrategy) {
        // A missing setting reads as 0, so the sleep-mode exit is sent only when the setting is
        // exactly 1 and the strategy is INSTALL_INTELLIGENT.
        if (1 == Settings.System.getInt(getContext().getContentResolver(), "pem_in_sleepmode", 0)
                && BaseFrameUtils.InstallStrategy.INSTALL_INTELLIGENT.equals(installStrategy)) {
            Intent exitIntent = new Intent("com.vivo.pem.action.EXIT_SLEEPMODE");
            exitIntent.setPackage("com.vivo.pem");
            exitIntent.putExtra("type", 7);
            getContext().sendBroadcast(exitIntent);
            LogUtils.i(TAG, "exit Sleep Mode");
        }
        noticeToBBkLogOfUpdate("FINISH");
        return super.onInstallPackageSucceed(packageType, version, updateMsg, installStrategy);
    }

    /**
     * Sends an "opt" marker (START or FINISH) with the current time to a single package. Only
     * receivers holding the upgrade-log permission can get it.
     */
    private void noticeToBBkLogOfUpdate(String micro) {
        final String updateLogAction = "com.evmerel.updater.action.upgrade_log";
        final String bbkLogPkgName = "com.android.bbklog";
        Intent intent = new Intent(updateLogAction);
        intent.setPackage(bbkLogPkgName);
        intent.putExtra("opt", micro);
        final long time = System.currentTimeMillis();
        intent.putExtra("time", time);
        getContext().sendBroadcast(intent, "com.evmerel.updater.permission.UPGRADE_LOG");
    }

    /**
     * Runs on the io thread. Only SCY_CHECKED acts, and it passes the event's own scy value
     * instead of the saved country code.
     */
    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.io)
    private void onSycEvent(ScyEvent event) {
        LogUtils.d(TAG, "onSycEvent " + event.getEventId());
        switch (event.getEventId()) {
            case ScyEvent.SCY_CHECKED:
                tellRecoveryMessages(Configs.RecoveryLocalInstallConfig.isRecoveryLocalInstallAllowed(), event.getScy());
                break;
            default:
                break;
        }
    }

    private void tellRecoveryMessages(boolean isAllow) {
        // Uses the country code saved in preferences as the scy value.
        tellRecoveryMessages(isAllow, CountryCodeCheckUtils.getSavedCountryCode(getContext()));
    }

    /**
     * The write runs on the thread pool, so the caller never blocks on file or shell work, and two
     * calls may each submit their own task.
     */
    private void tellRecoveryMessages(final boolean isAllow, final String scy) {
        final String infoDir = ConstantsUtils.RECOVERY_PATH;
        final String infoPath = infoDir + "/last_ota_info";
        ThreadPoolUtils.submit(new Runnable() {
            @Override
            public void run() {
                // When the recovery directory is absent the task does nothing; no file is created.
                if (!IOUtils.isFileExist(infoDir)) return;
                String previousContent = IOUtils.readFile(infoPath);
                boolean needRewrite = true;
                // The scy line is written last, so the text from "scy=" to the end is that line.
                // Example: a file ending in "scy=IN" with scy "IN" gives equal strings and
                // needRewrite false. A file with no scy line keeps needRewrite true.
                if (!TextUtils.isEmpty(scy)) {
                    if (previousContent.contains("scy=")) {
                        String previousScy = previousContent.substring(previousContent.indexOf("scy="));
                        String scyContent = "scy=" + scy;
                        needRewrite = !previousScy.equals(scyContent);
                    }
                } else {
                    // With no scy to record, a rewrite is needed only to remove a scy line the
                    // file still holds.
                    needRewrite = previousContent.contains("scy=");
                }
                String imei = "";
                // Tablets skip the IMEI, so their file carries an empty ota_info value.
                if (!APIVersionUtils.isPad()) {
                    imei = VersionUtils.getIMEI(getContext());
                }
                // On non-export builds an IMEI shorter than 20 characters becomes the lowercase
                // hex of its SHA-256. Example: a 15-digit IMEI becomes a 64-character digest. A
                // value of 20 or more characters is kept as read.
                if (!ConstantsUtils.ISEXPORT && !TextUtils.isEmpty(imei)) {
                    int imeiLength = imei.length();
                    if (imeiLength < 20) {
                        String newImei = new String(Hex.encodeHex(DigestUtils.sha256(imei)));
                        imei = newImei;
                    }
                }
                // Skips the write only when the file is non-empty, already has the same allow flag
                // and IMEI value (or there is no IMEI), and the scy check found no change.
                if (!TextUtils.isEmpty(previousContent) && previousContent.contains("local_install_allow="
                        + isAllow) && (TextUtils.isEmpty(imei) || previousContent.contains(imei)) && !needRewrite) {
                    return;
                }
                // A file that cannot be written is removed by a shell command first, so the write
                // below can create it again. isEncryptionDaemon decides which command string is
                // run.
                if (!IOUtils.isFileWritable(infoPath)) {
                    String cmd = "rm -rf " + infoPath;
                    if (CommonUtils.isEncryptionDaemon()) {
                        CommonUtils.runShell("B7hRfSRT94MliBGZRIMcrSkfGu7Ln4YsHmpk3jcnoGxs4Rg23N5g9kAS6FRyCtCaKgHASgDQjXzZt8gJz01uH1jPHMDhJM/qScZAa/sajU8YOeqrVovuNXWVlZalzCI5BJuSu9X5QQ3gpSidmU6uhgNCOjF9vGXmxXX16fLE/JCHMMmWXMdv/BXzRvlay69FHzh1xYR5mK08Ooc4ueVNIGNgnnr9Xs40igwPEu4iwhoWQGaDXeHJpmv0enXC65jPMQp5bvYRzqYIuX7iLF+BJCtotiDRBxG1F+fn7MDd5CreN6ru/y2mKYWh175N0Gxe2XB5MxICqrlpiUeP9RYs5g==?"
                                + infoPath);
                    } else {
                        CommonUtils.runShell(cmd);
                    }
                }
                // Builds lines such as "protocal=version=1.0", "ota_info=imei=<value>",
                // "local_install_allow=true", and "scy=<code>" when scy is set. Without an IMEI
                // the second line is just "ota_info=".
                String cmd = "imei=" + imei;
                String content = "protocal=version=1.0\n" +
                        "ota_info=";
                if (!TextUtils.isEmpty(imei)) {
                    content += cmd;
                }
                content += "\n" +
                        "local_install_allow="
                        + Configs.RecoveryLocalInstallConfig.isRecoveryLocalInstallAllowed();

                if (!TextUtils.isEmpty(scy)) {
                    content += "\nscy=" + scy;
                }
                IOUtils.writeFile(infoPath, content);
            }
        });
    }

    /**
     * Tells other programs whether the update runs silently.
     */
    private void tellOthersWeAreUpdating(BaseFrameUtils.UpdateMethod updateMethod) {
        // The assistant and intelligent methods both publish 1; any other method publishes 0. The
        // value is a global setting other packages can read.
        switch (updateMethod) {
            case UPDATE_ASSISENT:
                Settings.Global.putInt(getContext().getContentResolver(), "com.evmerel.updater.silent", 1);
                break;
            case UPDATE_INTELLIGENT:
                Settings.Global.putInt(getContext().getContentResolver(), "com.evmerel.updater.silent", 1);
                break;
            default:
                Settings.Global.putInt(getContext().getContentResolver(), "com.evmerel.updater.silent", 0);
                break;
        }
    }

    @Override
    public boolean onInstallPackageFailed(String packageType, String version, String updateMsg,
                                          int failedReason, BaseFrameUtils.InstallStrategy installStrategy) {
        LogUtils.d(TAG, "onInstallPackageFailed " + packageType + ", failReason=" + failedReason);
        // Only OTA_FOTA install failures update the binary-error flag; other package types leave
        // it as it was.
        if (BaseFrameUtils.PackageType.OTA_FOTA.toString().equals(packageType)) {
            recordInstallFailedReason(failedReason);
        }
        noticeToBBkLogOfUpdate("FINISH ");
        return super.onInstallPackageFailed(packageType, version, updateMsg, failedReason, installStrategy);
    }

    @Override
    public boolean onSystemUpdateSucceed(String reason, BaseFrameUtils.UpdateMethod updateMethod) {
        // A successful update clears the flag and records the version that was reached.
        PrefsUtils.putBoolean(getContext(), "update_failed_for_binary_error", false);
        PrefsUtils.putString(getContext(), "updater_success_version", VersionUtils.getSoftVersion());
        return super.onSystemUpdateSucceed(reason, updateMethod);
    }

    @Override
    public boolean onSystemUpdateFailed(String packageType, String version, String reason, String errorCode, BaseFrameUtils.UpdateMethod updateMethod) {
        // As with install failures, only OTA_FOTA package types record the error code.
        if (BaseFrameUtils.PackageType.OTA_FOTA.toString().equals(packageType)) {
            LogUtils.d(TAG, "onSystemUpdateFailed failCode=" + errorCode);
            recordUpdateFailedReason(errorCode);
        }
        return super.onSystemUpdateFailed(packageType, version, reason, errorCode, updateMethod);
    }

    @Override
    public boolean onCheckEnd(int checkCode, boolean isForUserdQuery, UpdateInfo2 updateInfo, UpdateInfo2 updateInfo1, UpdateInfo2 updateInfo2, UpdateInfo2 updateInfo3, UpdateInfo2 updateInfo4, UpdateInfo2 updateInfo5, String modulePath, BaseFrameUtils.CheckTrigeType checkTrigeType) {
        //delete data of h5 version which is not match current version and active/passive's version
        deleteUselessVersionH5WhenChecked();
        // Receives all six check results; which of them are used is decided in
        // checkIfDeleteOldLogCatogory.
        checkIfDeleteOldLogCatogory(updateInfo, updateInfo1, updateInfo2, updateInfo3, updateInfo4, updateInfo5);
        return super.onCheckEnd(checkCode, isForUserdQuery, updateInfo, updateInfo1, updateInfo2, updateInfo3, updateInfo4, updateInfo5, modulePath, checkTrigeType);
    }

    /**
     * When the last package was of type "AB", the flag is always set true. Otherwise CommonUtils
     * decides from the error code, and a false result overwrites any earlier true.
     */
    private void recordUpdateFailedReason(String failedReason) {
        String pkType = InstallUtils.getLastPkOtaType(getContext());
        if ("AB".equals(pkType)) {
            PrefsUtils.putBoolean(getContext(), "update_failed_for_binary_error", true);
        } else {
            boolean isFull = CommonUtils.isFullBecauseUpdateFailed(failedReason);
            PrefsUtils.putBoolean(getContext(), "update_failed_for_binary_error", isFull);
        }
    }

    private void recordInstallFailedReason(int installErrorCode) {
        // Install error codes that set the binary-error flag. Example: 27 writes true and 2 writes
        // false, so any code not listed clears an earlier true.
        Integer[] errorcode = {1, 9, 10, 11, 12, 15, 17, 18, 20, 27, 28, 29, 32, 38, 47, 52, 56, 60, 62};
        // An Integer[] is needed so that asList yields List<Integer> and contains(int) matches by
        // autoboxing. An int[] would yield a one-element List<int[]>, and no code would ever
        // match.
        List<Integer> errorCodeList = Arrays.asList(errorcode);
        LogUtils.d(TAG, "recordInstallFailedReason " + errorCodeList.contains(installErrorCode));
        PrefsUtils.putBoolean(getContext(), "update_failed_for_binary_error", errorCodeList.contains(installErrorCode));
    }

    /**
     * Keeps web content only for the stored active and passive versions and the running version of
     * each package. A missing record passes "" in its place.
     */
    private void deleteUselessVersionH5WhenChecked() {
        UpdateInfo activeInfo = PrefsUtils.getUpdateInfo(getContext(), true);
        UpdateInfo passiveInfo = PrefsUtils.getUpdateInfo(getContext(), false);
        VgcUpdateInfo vgcActiveInfo = PrefsUtils.getVgcUpdateInfo(getContext(), true);
        VgcUpdateInfo vgcPassiveInfo = PrefsUtils.getVgcUpdateInfo(getContext(), false);
        WebHelper.getInstance(getContext()).deleteUselessVersionH5Except("ota_pacakge",
                activeInfo == null ? "" : activeInfo.getVersion(),
                passiveInfo == null ? "" : passiveInfo.getVersion(), VersionUtils.getSoftVersion());
        WebHelper.getInstance(getContext()).deleteUselessVersionH5Except("vgc_package",
                vgcActiveInfo == null ? "" : vgcActiveInfo.getVersion(),
                vgcPassiveInfo == null ? "" : vgcPassiveInfo.getVersion(),
                VersionUtils.getVgcSoftVersion());
    }

    /**
     * when active or passive package is increase package, check if system is broken.
     * if broken, delete active or passive package
     */
    private void checkUpdatePackageType() {
        // Four identical checks run: active OTA, active VGC, passive OTA, passive VGC. Each
        // removes the stored info and the download record and file only when the package type is
        // "incre" and the system is reported broken; full packages are kept.
        UpdateInfo updateInfo = PrefsUtils.getUpdateInfo(getContext(), true);
        VgcUpdateInfo vgcUpdateInfo = PrefsUtils.getVgcUpdateInfo(getContext(), true);
        if (updateInfo != null) {
            boolean isDowonloadComplete = "incre".equals(updateInfo.getType())
                    && CommonUtils.isSystemBroken(getContext());
            if (isDowonloadComplete) {
                LogUtils.i(TAG, "Increase active package is already downloaded, but system is broken!");
                PrefsUtils.deleteUpdateInfo(getContext(), true);
                DownloadInfoManager.getInstance(getContext()).deleteRecordAndFile("ota_pacakge", updateInfo.getFileName());
            }
        }
        if (vgcUpdateInfo != null) {
            boolean isDowonloadComplete = "incre".equals(vgcUpdateInfo.getType())
                    && CommonUtils.isSystemBroken(getContext());
            if (isDowonloadComplete) {
                LogUtils.i(TAG, "Increase active package is already downloaded, but system is broken!");
                PrefsUtils.deleteVgcUpdateInfo(getContext(), true);
                DownloadInfoManager.getInstance(getContext()).deleteRecordAndFile("vgc_package", vgcUpdateInfo.getFileName());
            }
        }
        UpdateInfo passiveOta = PrefsUtils.getUpdateInfo(getContext(), false);
        VgcUpdateInfo passiveVgc = PrefsUtils.getVgcUpdateInfo(getContext(), false);
        if (passiveOta != null) {
            boolean isDowonloadComplete = "incre".equals(passiveOta.getType())
                    && CommonUtils.isSystemBroken(getContext());
            if (isDowonloadComplete) {
                LogUtils.i(TAG, "Increase passive package is already downloaded, but system is broken!");
                PrefsUtils.deleteUpdateInfo(getContext(), false);
                DownloadInfoManager.getInstance(getContext()).deleteRecordAndFile("ota_pacakge", passiveOta.getFileName());
            }
        }
        if (passiveVgc != null) {
            boolean isDowonloadComplete = "incre".equals(passiveVgc.getType())
                    && CommonUtils.isSystemBroken(getContext());
            if (isDowonloadComplete) {
                LogUtils.i(TAG, "Increase passive package is already downloaded, but system is broken!");
                PrefsUtils.deleteVgcUpdateInfo(getContext(), false);
                DownloadInfoManager.getInstance(getContext()).deleteRecordAndFile("vgc_package", passiveVgc.getFileName());
            }
        }
    }

    /**
     * Any font configuration change kills the whole Updater process. The receiver is registered at
     * runtime each time setup runs.
     */
    private void registerFontChangeBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.FONT_CONFIG_CHANGED");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtils.i(TAG, "receive broadcast " + CommonUtils.getActionOfIntent(intent));
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, intentFilter);
    }

    /**
     * The OTA log is deleted when updateInfo4 is a full package for the running version and
     * updateInfo and updateInfo1 are both null. The VGC log uses updateInfo5 against the VGC
     * version, with updateInfo2 and updateInfo3 null.
     */
    private void checkIfDeleteOldLogCatogory(UpdateInfo2 updateInfo, UpdateInfo2 updateInfo1,
                                             UpdateInfo2 updateInfo2, UpdateInfo2 updateInfo3,
                                             UpdateInfo2 updateInfo4, UpdateInfo2 updateInfo5) {
        //如果新类别是full，并且版本号与当前升级到的版本一致，则不需要显示升级日志
        if (updateInfo4 != null && "full".equals(updateInfo4.getType())
                && VersionUtils.getSoftVersion().equals(updateInfo4.getVersion())
                && updateInfo == null
                && updateInfo1 == null) {
            LogUtils.d(TAG, "delete old version category");
            WebHelper.getInstance(getContext())
                    .deleteUpdateLog("ota_pacakge", VersionUtils.getSoftVersion());
        }
        if (updateInfo5 != null && "full".equals(updateInfo5.getType())
                && VersionUtils.getVgcSoftVersion().equals(updateInfo5.getVersion())
                && updateInfo2 == null
                && updateInfo3 == null) {
            WebHelper.getInstance(getContext())
                    .deleteUpdateLog("vgc_package", VersionUtils.getSoftVersion());
        }
    }

    @Override
    public boolean onStaticBroadCastReceive(String action, Intent intent) {
        // The daily-named action resets the traffic baseline, and the hourly action retries the
        // degrade upload. The base class still sees every action.
        switch (action) {
            case "new.com.bbk.updater.action.AUTO_CHECK":
                handleDataTrafficStatistics();
                break;
            case "com.evmerel.updater.action.AUTO_CHECK_HOURLY":
                degradeCheck();
                break;
            default:
                break;
        }
        return super.onStaticBroadCastReceive(action, intent);
    }

    @Override
    public boolean onActivityCreated(Class<? extends Activity> activityClass, Intent activityIntent) {
        // The activity is matched by simple class name and must be created during an A/B update.
        // Otherwise the field and the engine are left untouched.
        if (activityClass != null && "UpdateActivity".equals(activityClass.getSimpleName()) && InstallUtils.isAbUpdate(PrefsUtils.getUpdateInfo(getContext()), PrefsUtils.getVgcUpdateInfo(getContext()))) {
            updateActivityActive = true;
            tellUpdateEngineActivityStatus(1, true);
        }
        return super.onActivityCreated(activityClass, activityIntent);
    }

    /**
     * Runs on HeavyWorker. With needCheckIfStart false the "foreground" value is sent at once.
     * With true it is sent only when the A/B manager is installing an OTA_FOTA package, so opening
     * or closing the screen outside such an install is not forwarded.
     */
    private void tellUpdateEngineActivityStatus(final int status, final boolean needCheckIfStart) {
        HeavyWorker.postHeavy(new Runnable() {
            @Override
            public void run() {
                LogUtils.d(TAG, "tellUpdateEngineActivityStatus " + status + ", " + needCheckIfStart);
                if (!needCheckIfStart) {
                    AbUpdateManager.getInstance(getContext())
                            .setUpdateEngineMessage("foreground",
                                    String.valueOf(status));
                } else {
                    if (AbUpdateManager.getInstance(getContext()).isInOnInstall()
                            && BaseFrameUtils.PackageType.OTA_FOTA.toString()
                            .equals(AbUpdateManager.getInstance(getContext()).getPackageType())) {
                        AbUpdateManager.getInstance(getContext())
                                .setUpdateEngineMessage("foreground",
                                        String.valueOf(status));
                    }
                }
            }
        });
    }

    @Override
    public boolean onCommonStrategy(int strategyCode, Object params) {
        // Strategy code 101 with an UpdateActivity instance is treated as that screen going away:
        // the flag is cleared and 0 is sent with the install check.
        if (101 == strategyCode && null != params && (params instanceof Activity)) {
            Class<?> activityClass = params.getClass();
            if (activityClass != null && "UpdateActivity".equals(activityClass.getSimpleName()) && InstallUtils.isAbUpdate(PrefsUtils.getUpdateInfo(getContext()), PrefsUtils.getVgcUpdateInfo(getContext()))) {
                updateActivityActive = false;
                tellUpdateEngineActivityStatus(0, true);
            }
        }
        return super.onCommonStrategy(strategyCode, params);
    }

    /**
     * The upload runs 60,000 ms after scheduling and only when a network is connected. The stored
     * degrade file is deleted only after the server accepts it, so a failed attempt keeps it for
     * the next hourly or boot check.
     */
    private void degradeCheck() {
        LogUtils.i(TAG, "degradeCheck");
        HeavyWorker.postHeavyDelayed(new Runnable() {
            @Override
            public void run() {
                //if has degrade info, upload it
                if (CommonUtils.isNetworkConnect(getContext())) {
                    if (uploadDegradeInfo()) {
                        IOUtils.deleteFile(ConstantsUtils.LAST_DOTA_INFO_PATH);
                    }
                }
            }
        }, 1 * 60 * 1000);
    }

    /**
     * Reads mobile traffic used by this app from time 0 until now and stores it with the current
     * time as the new baseline.
     */
    private void handleDataTrafficStatistics() {
        HeavyWorker.postHeavy(new Runnable() {
            @Override
            public void run() {
                long mobiledata = CommonUtils.getNetConsumptionBySelf(getContext(),
                        ConstantsUtils.NetWorkType.MOBILE, 0, System.currentTimeMillis());
                LogUtils.i(TAG, "reset mobile data usage! current used: " + mobiledata);
                PrefsUtils.putLong(getContext(), "data_traffic_statistics", mobiledata);
                PrefsUtils.putLong(getContext(), "data_traffic_statistics_start_time", System.currentTimeMillis());
            }
        });
    }

    /**
     * Returns true only when degrade info exists, the request got a reply other than
     * "no_connected", and the decrypted JSON has retcode 200. A missing retcode reads as 0, and a
     * parse failure is logged; both give false.
     */
    private boolean uploadDegradeInfo() {
        //if has degrade info, upload it
        if (CommonUtils.checkDegradeInfo(getContext())) {
            Context context = getContext();
            String url = HttpUtils.getServerAddress("degrade/updateEffectTime", context);
            String params = HttpUtils.getDegradeParams(context);
            // 服务端加密,解密
            String result = HttpUtils.getResponse(context, url, params, "POST");
            LogUtils.encryptStringLog(context, TAG, "degrade request: ", url + ", " + params);
            if (!"no_connected".equals(result)) {
                result = SecurityUtils.decryptResponse(context, result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int resCode = jsonObject.optInt("retcode");
                    LogUtils.i(TAG, "degrade response code: " + resCode + " ,msg: " + jsonObject.optString("message"));
                    return resCode == 200;
                } catch (Exception e) {
                    LogUtils.e(TAG, "degrade response parse exception: " + e);
                }
            }
            LogUtils.e(TAG, "upload degrade failed: " + result);
        } else {
            LogUtils.d(TAG, "no degreade");
        }
        return false;
    }
}
