/*
 * Installer mode that hands a downloaded update to the app store. It is supported when the device
 * supports the store, and available when the package's APK is downloaded and storage permission is
 * granted. installFromAppStore validates its input and checks installability, then signals the
 * install start. It then verifies the file against the update info and asks the AppStoreInstaller
 * singleton to bind and install the verified file.
 */
package com.vivo.upgradelibrary.normal.upgrademode.install;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.upgradelibrary.common.manager.PathManager;
import com.vivo.upgradelibrary.common.manager.ThresholdManager;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.install.BaseInstaller;
import com.vivo.upgradelibrary.common.install.InstallParams;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;
import com.vivo.upgradelibrary.normal.upgrademode.install.appstore.AppStoreInstaller;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

import java.io.File;

public final class AppStoreInstallMode extends BaseInstaller {

    public AppStoreInstallMode(Context context, AppUpdateInfo updateInfo) {
        super(context, updateInfo);
    }

    @Override
    public final boolean isAvailable() {
        return PathManager.getInstance().isApkDownloaded(packageName) && DeviceInfoUtils.hasStoragePermission();
    }

    @Override
    public final boolean isSupported() {
        return DeviceInfoUtils.isAppStoreSupported();
    }

    /**
     * 应用商店升级
     * @param params 升级需要使用的参数
     * @return true不代表一定会成功 最终安装结果以商店回调为准
     */
    public final boolean installFromAppStore(final InstallParams params) {
        // A missing params object, file path or package name ends the attempt before any start
        // notice is sent.
        if (params == null || TextUtils.isEmpty(params.getFilePath()) || TextUtils.isEmpty(params.getPackageName())) {
            return false;
        }
        if (!isInstallable()) {
            LogUtil.debug("AppStoreInstall", "can not use this mode!");
            return false;
        }
        notifyInstallStart("2", params);
        if (updateInfo == null) {
            return false;
        }
        // A non-null result is the verified file's path; null means the SHA-256 check failed, so
        // the downloaded file is deleted in the else branch.
        String md5File = PathManager.getInstance().verifyFileSha256(updateInfo, params.getFilePath());
        if (md5File != null) {
            ThresholdManager.getInstance().setHighLimit(packageName, 80);
            // An internal-storage file is copied under the update's filename into the external
            // default directory when PathManager asks for it, and the copy's path replaces the
            // original.
            if (!PathManager.getInstance().isPathOnExternalStorage(md5File)
                    && PathManager.getInstance().shouldCopyToExternal()) {
                File file = new File(md5File);
                String path = PathManager.getInstance().getExternalDefaultPath() + updateInfo.filename;
                File sdFile = new File(path);
                PathManager.copyFile(file, sdFile);
                md5File = sdFile.getAbsolutePath();
            }
            // The result comes from binding with installOnReady set, so the install begins only
            // when the store's registration callback arrives.
            return AppStoreInstaller.getInstance().installApk(md5File);
        } else {
            LogUtil.debug("AppStoreInstall", "checkMd5 error before install");
            PathManager.getInstance().deleteFile(params.getFilePath());
            ThresholdManager.getInstance().setHighLimit(packageName, 90);
        }
        return false;
    }
}
