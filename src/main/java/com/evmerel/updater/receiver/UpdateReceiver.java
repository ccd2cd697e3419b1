/*
 * Receives the system-update broadcast and hands a recovery install to a background UpdateThread.
 * handleSystemUpdate records the package type and sends local packages on FBE devices to
 * PackageCopyActivity instead of installing. Otherwise it may rewrite a storage path and resets
 * some preferences and a global setting before starting the thread. UpdateThread.run builds the
 * text given to RecoverySystem: the package path followed by mode and option entries. It checks a
 * local package's post-version and then calls installPackage. On IOException it reports the
 * failure and puts back the lock-reboot property if it had changed it.
 */
package com.evmerel.updater.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.RecoverySystem;
import android.provider.Settings;
import android.text.TextUtils;

import com.evmerel.local.activity.PackageCopyActivity;
import com.evmerel.local.upgrade.LocalUpgradeUtils;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updaterdsassistant.collect.FFPMRecorder;
import com.evmerel.updaterdsassistant.dispatch.ReportDispatcher;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils.PackageType;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils.UpdateMethod;

import java.io.File;
import java.io.IOException;

public class UpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "Updater/receiver/UpdateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // 接收更新广播工作放在子线程进行
        String action = intent.getAction();
        // Only the "bbk.receiver.action.SYSTEM_UPDATE" action is acted on; a null or any other
        // action returns at once.
        if (action == null) {
            return;
        }
        if (action.equals("bbk.receiver.action.SYSTEM_UPDATE")) {
            handleSystemUpdate(context, intent);
        }
    }

    private void handleSystemUpdate(Context context, Intent intent) {
        // create update thread
        String updateFilePath = intent.getStringExtra("bbk.system.update.PACKAGE_NAME");
        boolean isLocal = intent.getBooleanExtra("bbk.system.update.IS_LOCAL", false);
        // The package type is stored before the path check, so a request with no path still
        // records LOCAL or OTA_FOTA.
        InstallUtils.setPackageType(context,
                isLocal ? PackageType.LOCAL.toString() : PackageType.OTA_FOTA.toString());
        // A missing path is logged and recorded through FFPMRecorder, and no install starts.
        if (null == updateFilePath) {
            LogUtils.e(TAG, "unknown file to update");
            FFPMRecorder.recordFFPM(context, 9, 1, 2, 1, "isLocal=" + isLocal);
            return;
        } else if (isLocal && CommonUtils.isFBE()) {
            LogUtils.d(TAG, "local update and is in fbe: " + updateFilePath);
            Intent localUpgradeIntent = new Intent(context, PackageCopyActivity.class);
            localUpgradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localUpgradeIntent.putExtra("reason", "copy");
            localUpgradeIntent.putExtra("package_path", updateFilePath);
            LocalUpgradeUtils.sLocalUpgradeFlag = true;
            JumpUtils.startActivitySafety(context, localUpgradeIntent);
            return;
        }
        // With secure boot on, a path under /storage has the internal SD prefix swapped for
        // /data/media/0. For example, if getInternalSdPath() returned "/storage/emulated/0", then
        // "/storage/emulated/0/u.zip" would become "/data/media/0/u.zip".
        if (updateFilePath.startsWith("/storage") && CommonUtils.isSecureBootOpen(context)) {
            updateFilePath = updateFilePath.replace(CommonUtils.getInternalSdPath(),
                    "/data/media/0");
            LogUtils.e(TAG, "updater file encrypt = " + updateFilePath);
        }
        boolean isLocalFbe = intent.getBooleanExtra("bbk.system.update.fbe.IS_LOCAL", false);
        boolean isP2PUpdate = intent.getBooleanExtra("P2PUpdate", false);
        boolean isAutoUpdateTest = intent.getBooleanExtra("bbk.system.update.IS_AUTOUPDATETEST", false);
        boolean isSilentInstallation = intent.getBooleanExtra("InstallSilently",
                false);
        boolean isInstallAndShutdown = intent.getBooleanExtra("InstallAndShutdown",
                false);
        boolean hasCotaPackage = intent.getBooleanExtra("bbk.system.update.HAS_COTA_PACKAGE", false);
        String extendPackage = intent.getStringExtra("bbk.system.update.EXTRA_PACKAGE");
        String targetVersion = intent.getStringExtra("bbk.system.updater.LOCAL_TARGET_VER");
        UpdateInfo mUpdateInfo = DownloadInfoManager.getInstance(context).getAvailableUpdate();
        // version is set only when an available update exists and the path contains "OTAPackage".
        // Otherwise it is null, and UpdateThread then skips its onSystemUpdateFailed calls.
        String version = mUpdateInfo != null && updateFilePath.contains("OTAPackage") ?
                mUpdateInfo.getVersion() : null;
        // These preference and setting resets happen before the thread starts, so they apply even
        // if the install later fails.
        PrefsUtils.putBoolean(context, "update_failed_for_binary_error", false);
        Settings.Global.putInt(context.getContentResolver(), "system_unlock_state", 0);
        PrefsUtils.putString(context, "last_version_two", VersionUtils.getSoftVersion());
        File updateFile = new File(updateFilePath);
        // The local flag given to the thread is true when either the IS_LOCAL extra or the fbe
        // IS_LOCAL extra is set.
        UpdateThread updateThread = new UpdateThread(context,
                updateFile,
                version,
                (isLocal || isLocalFbe),
                isP2PUpdate,
                isAutoUpdateTest,
                isSilentInstallation,
                isInstallAndShutdown,
                extendPackage,
                hasCotaPackage,
                targetVersion);
        updateThread.start();
    }

    /**
     * Holds the values of one update request and runs the recovery install off the receiver's
     * thread. Each instance is started once from handleSystemUpdate.
     */
    private static class UpdateThread extends Thread {
        private Context context;
        private boolean isLocal = false;
        private boolean isP2p = false;
        private boolean isAutoUpdateTest = false;
        private boolean isSilentInstallation = false;
        private boolean isInstallAndShutdown = false;
        private boolean hasCotaPackage = false;
        private File updateFile;
        private String version;
        private String extendPackage;
        /**
         * Target version from the broadcast, compared with the zip's post-version for local
         * packages.
         */
        private String localVersion;

        UpdateThread(Context context, File updateFile, String version, boolean isLocal,
                     boolean isP2p, boolean isAutoUpdateTest,
                     boolean isSilentInstallation, boolean isInstallAndShutdown, String extendPackage
                , boolean hasCotaPackage, String localVersion) {
            this.context = context;
            this.updateFile = updateFile;
            this.isLocal = isLocal;
            this.isP2p = isP2p;
            this.isAutoUpdateTest = isAutoUpdateTest;
            this.isSilentInstallation = isSilentInstallation;
            this.isInstallAndShutdown = isInstallAndShutdown;
            this.version = version;
            this.extendPackage = extendPackage;
            this.hasCotaPackage = hasCotaPackage;
            this.localVersion = localVersion;
        }

        @Override
        public void run() {
            // The sentinel "updater_null" means the lock-reboot property was not read or changed,
            // so the catch block leaves it alone.
            String lockRebootPropValue = "updater_null";
            try {
                LogUtils.w(TAG, "!!! SYSTEM UPDATE !!!");
                LogUtils.d(TAG, "mIsLocal=" + isLocal +
                        ", mIsP2p=" + isP2p +
                        ", mIsAutoUpdateTest=" + isAutoUpdateTest +
                        ", mIsSilentInstallation=" + isSilentInstallation);
                String updateFilePath = updateFile.getAbsolutePath();
                // On Android R and later without FBE, the /data/user/0 prefix becomes /data/data
                // in both the package path and the extend package. For example,
                // "/data/user/0/app/u.zip" becomes "/data/data/app/u.zip".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !CommonUtils.isFBE()) {
                    LogUtils.i(TAG, "fde high API level");
                    if (!TextUtils.isEmpty(updateFilePath)
                            && updateFilePath.startsWith("/data/user/0")) {
                        updateFilePath = updateFilePath.replace("/data/user/0", "/data/data");
                    }
                    if (!TextUtils.isEmpty(extendPackage)
                            && extendPackage.startsWith("/data/user/0")) {
                        extendPackage = extendPackage.replace("/data/user/0", "/data/data");
                    }
                }
                // From Android P on, options are added as newline-separated "--" entries after the
                // path. The if-else order sets priority: local, then p2p, then autoupdatetest,
                // then install-and-shutdown, then silent. A request that is both local and silent
                // therefore gets only update_local, and the lock-reboot property is untouched.
                if (APIVersionUtils.isOverAndroidP()) {
                    if (extendPackage != null) {
                        updateFilePath += "\n--extend_package=" + extendPackage;
                    }
                    if (isLocal) {
                        updateFilePath += "\n--mode=update_local";
                    } else if (isP2p) {
                        updateFilePath += "\n--mode=update_p2p";
                    } else if (isAutoUpdateTest) {
                        updateFilePath += "\n--mode=update_autoupdatetest";
                    } else if (isInstallAndShutdown) {
                        if (hasCotaPackage) {
                            updateFilePath += "\n--mode=update_silent,update_cota";
                        } else {
                            updateFilePath += "\n--mode=update_silent";
                        }
                    } else if (isSilentInstallation) {
                        if (hasCotaPackage) {
                            updateFilePath += "\n--mode=update_silent,update_cota";
                        } else {
                            updateFilePath += "\n--mode=update_silent";
                        }
                        // Only the silent-installation branch saves the current lock-reboot
                        // property and sets it to "silent_update"; install-and-shutdown does not.
                        lockRebootPropValue = VersionUtils.get("persist.vivo.lock.reboot",
                                "");
                        CommonUtils.setProperty("persist.vivo.lock.reboot",
                                "silent_update");
                    } else {
                        if (hasCotaPackage) {
                            updateFilePath += "\n--mode=update_cota";
                        }
                    }

                    if (CommonUtils.isSecureBootOpen(context)) {
                        // 代表当前设备是开启加密状态
                        updateFilePath += "\n--secureboot=" + "yes";
                    }
                    // The time entry always comes last, after the optional secureboot entry.
                    updateFilePath = updateFilePath + "\n--time=" + CommonUtils.getCurrentTime();
                } else {
                    // Before Android P, the mode is appended to the path with a slash, with no
                    // extend package, secureboot or time entries. Install-and-shutdown and silent
                    // installation share one branch here.
                    if (isLocal) {
                        updateFilePath += "/mode=update_local";
                    } else if (isP2p) {
                        updateFilePath += "/mode=update_p2p";
                    } else if (isAutoUpdateTest) {
                        updateFilePath += "/mode=update_autoupdatetest";
                    } else if (isInstallAndShutdown || isSilentInstallation) {
                        if (hasCotaPackage) {
                            updateFilePath += "/mode=update_silent,update_cota";
                        } else {
                            updateFilePath += "/mode=update_silent";
                        }
                    } else if (hasCotaPackage) {
                        updateFilePath += "/mode=update_cota";
                    }
                }

                // This File wraps the combined path-plus-options text, not a real file; updateFile
                // is still used for reading the zip.
                File updateModeFile = new File(updateFilePath);
                if (isLocal) {
                    // A local package whose post-version in META-INF/com/android/metadata differs
                    // from the broadcast's target version is not installed. The failure is
                    // reported only when version is non-empty. An empty localVersion skips this
                    // check.
                    if (!TextUtils.isEmpty(localVersion) &&
                            !localVersion.equals(LocalUpgradeUtils.readPropertyInZip(updateFile.getAbsolutePath(),
                                    "META-INF/com/android/metadata", "post-version"))) {
                        if (!TextUtils.isEmpty(version)) {
                            StrategyFactory.getInstance(context).onSystemUpdateFailed(PackageType.LOCAL.toString(), version,
                                    null, "APP_VERSION_ERROR", UpdateMethod.UPDATE_LOCAL);
                        }
                        return;
                    } else {
                        StrategyFactory.getInstance(context).onSystemUpdateStart(PackageType.LOCAL.toString(), updateFile.getName(),
                                null, UpdateMethod.UPDATE_LOCAL);
                        // Before a local install, pending OTA and VGC package downloads are
                        // cancelled.
                        DownloadInfoManager.getInstance(context)
                                .cancelDownloads(new String[]{"ota_pacakge",
                                        "vgc_package"});
                    }
                }
                // The last package type is set to RECOVERY before installPackage, because a
                // successful install reboots into recovery and this code does not run again.
                InstallUtils.setLastPkOtaType(context, "RECOVERY");
                LogUtils.encryptStringLog(context, TAG, "updateModeFile = ", updateFilePath);
                installRecoveryPackage(updateModeFile);

                // installPackage is expected to reboot the device, so reaching this log means it
                // returned without rebooting.
                LogUtils.w(TAG, "Still running after system update?!");
            } catch (IOException e) {
                LogUtils.e(TAG, "Can't perform system update", e);
                // IO failures are reported to StrategyFactory as APP_IO, still only when version
                // is non-empty, and always through ReportDispatcher with the exception message.
                String errorCode = "APP_IO";
                if (!TextUtils.isEmpty(version)) {
                    StrategyFactory.getInstance(context).onSystemUpdateFailed(PackageType.LOCAL.toString(), version,
                            null, errorCode, UpdateMethod.UPDATE_LOCAL);
                }
                // 失败的标识为-1000
                String reportResult = "upfreason=-1000";
                ReportDispatcher.getInstance().report(context, 11,
                        1, reportResult, e.getMessage());
                // Restores the lock-reboot property only if the silent branch had read and
                // replaced it.
                if (!"updater_null".equals(lockRebootPropValue)) {
                    CommonUtils.setProperty("persist.vivo.lock.reboot", lockRebootPropValue);
                }
            }
        }

        /**
         * Creates the recovery directory before handing the package to RecoverySystem; the result
         * of mkdirs is not checked.
         */
        private void installRecoveryPackage(File packageFile) throws IOException {
            new File(ConstantsUtils.RECOVERY_PATH).mkdirs();
            RecoverySystem.installPackage(context, packageFile);
        }
    }
}
