/*
 * Runs on the owner's executor to hand one APK to the app store for installation. It first chooses
 * the path the store receives, then calls installApkWithSilent. Remote and other exceptions are
 * caught and logged, so a failed attempt never escapes the executor thread.
 */
package com.vivo.upgradelibrary.normal.upgrademode.install.appstore;

import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import com.vivo.appstore.installserver.ApkInfo;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.PackageInfoManager;
import com.vivo.upgradelibrary.common.manager.PathManager;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

import java.io.File;

final class InstallTask implements Runnable {
    final AppStoreImpl owner;
    final String apkPath;
    final ApkInfo apkInfo;

    InstallTask(AppStoreImpl owner, String filePath, ApkInfo apkInfo) {
        this.owner = owner;
        this.apkPath = filePath;
        this.apkInfo = apkInfo;
    }

    @Override
    public final void run() {
        try {
            LogUtil.debug("AppStoreImpl", "apkpath is :" + apkPath);
            // A path already on external storage is passed unchanged. Otherwise, on API 28
            // (Android 9) or lower, with the APK downloaded and storage permission granted, the
            // file is placed under the external default directory.
            if (PathManager.getInstance().isPathOnExternalStorage(apkPath)) {
                apkInfo.setApkPath(apkPath);
            } else if (Build.VERSION.SDK_INT <= 28
                    && PathManager.getInstance().isApkDownloaded(PackageInfoManager.getInstance().getPackageName())
                    && DeviceInfoUtils.hasStoragePermission()) {
                // Without an observer or its update info there is no filename to copy to, so the
                // task ends without installing.
                if (ModuleBridgeManager.getInstance().getUpgradeObserver() == null
                        || ModuleBridgeManager.getInstance().getUpgradeObserver().getAppupdateInfo() == null) {
                    return;
                }
                AppUpdateInfo appUpdateInfo = ModuleBridgeManager.getInstance().getUpgradeObserver().getAppupdateInfo();
                String newPath = PathManager.getInstance().getExternalDefaultPath() + appUpdateInfo.filename;
                File file = new File(newPath);
                String apkSha256 = ModuleBridgeManager.getInstance().getPathResolver().getFileHash(newPath);
                // Copying is skipped only when the external file exists and its hash equals the
                // update's SHA-256; a missing file, an empty hash or a mismatch triggers a fresh
                // copy.
                if (!file.exists() || TextUtils.isEmpty(apkSha256) || !apkSha256.equals(appUpdateInfo.getSha256())) {
                    PathManager.copyFile(new File(apkPath), file);
                }
                apkInfo.setApkPath(newPath);
            }
            owner.installInterface.installApkWithSilent(apkInfo, true, 0);
        } catch (RemoteException e) {
            LogUtil.error("AppStoreImpl", "onStartInstall RemoteException Exception:" + e);
        } catch (Exception e) {
            LogUtil.error("AppStoreImpl", "onStartInstall Exception Exception:" + e);
        }
    }
}
