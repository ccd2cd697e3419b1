/*
 * Runs after startup to detect that the host app was upgraded: it compares the version code saved
 * in shared preferences with the installed one. When the saved version is known and lower, it
 * reports a success through the bridge reporter, but only if the installed version equals the
 * saved target version. It then deletes the downloaded apk copies and saves the new version, so
 * later runs take the log-only branch until the next upgrade. VivoUpgradeClient posts it once
 * during a successful init.
 */
package com.vivo.upgrade.library;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.PackageInfoManager;
import com.vivo.upgradelibrary.common.manager.PathManager;
import com.vivo.upgradelibrary.common.preference.SharedPrefsManager;

// Reports a finished upgrade once and removes the leftover apk files.
final class ReportUpgradeTask implements Runnable {
    @Override
    final public void run() {
        String packageName = PackageInfoManager.getInstance().getPackageName();
        String versionKey = "vivo_upgrade_version_code_" + packageName;
        String targetVersionKey = "vivo_upgrade_target_version_code_" + packageName;
        // The -1 default means no version was ever saved for this package, and that case skips
        // both reporting and cleanup.
        int oldVersion = SharedPrefsManager.getInstance().getInt(versionKey, -1);
        int targetVersion = SharedPrefsManager.getInstance().getInt(targetVersionKey, -1);
        // The long version code is narrowed to int so it can be compared with the int values kept
        // in preferences.
        int newVersion = (int)PackageInfoManager.getInstance().getVersionCodeLong();
        LogUtil.info("VivoUpgradeClient", "old version: " + oldVersion + " , new version: " + newVersion + " target version: " + targetVersion);
        // Example: saved 10, installed 12 takes this branch. A saved value of -1, or a saved 12
        // with 12 installed, only logs.
        if (-1 != oldVersion && oldVersion < newVersion) {
            LogUtil.info("VivoUpgradeClient", "do report : ORIGIN_CODE_UPDATE_SUCCESS");
            // The report needs the exact target. Saved 10, target 12, installed 13 still cleans up
            // but sends no success report. The setup way falls back to an empty string when none
            // was saved.
            if (newVersion == targetVersion) {
                LogUtil.info("VivoUpgradeClient", "upgrade success from sdk");
                ModuleBridgeManager.getInstance().getReporter().reportUpgradeSuccess(PackageInfoManager.getInstance().getPackageName(), Integer.toString(targetVersion), SharedPrefsManager.getInstance().getString("vivo_upgrade_setup_way", ""));
            }

            PathManager.getInstance();
            String defaultApkPath = PathManager.getExternalDefaultPath() + packageName + ".apk";
            String secondaryApkPath = PathManager.getInstance().getInternalDefaultPath() + packageName + ".apk";
            // Three possible apk locations are removed: the path built by PathManager, plus the
            // external and internal default paths.
            PathManager.getInstance().deleteFile(PathManager.getInstance().buildFilePath(packageName, false));
            PathManager.getInstance().deleteFile(defaultApkPath);
            PathManager.getInstance().deleteFile(secondaryApkPath);
            // Saving the installed version makes the check at the top fail on the next launch, so
            // the report and deletes happen once per upgrade. The install error counter is also
            // reset.
            SharedPrefsManager.getInstance().putInt(versionKey, newVersion);
            SharedPrefsManager.getInstance().putInt("vivo_upgrade_install_error_times", 0);
            LogUtil.info("VivoUpgradeClient", "old version: " + oldVersion + " new version: " + newVersion + " update success ");
        } else {
            LogUtil.info("VivoUpgradeClient", "do not report : ORIGIN_CODE_UPDATE_SUCCESS");
        }

    }
}
