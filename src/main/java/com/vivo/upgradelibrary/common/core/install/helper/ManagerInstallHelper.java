/*
 * Installs a downloaded apk after checking that the file exists and, optionally, that it passes
 * the safety check. Silent mode uses a PackageInstaller session from API 28 and a "pm install"
 * shell command before that. Otherwise it opens the system installer screen, reaching the file
 * through the FileProvider authority from getAuthority or through a plain file URI.
 * getPackageVersion reads the installed versionCode of a package.
 */
package com.vivo.upgradelibrary.common.core.install.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.vivo.upgrade.library.common.SdkConfig;
import com.vivo.upgradelibrary.common.install.PmInstallShell;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.utils.ApkSafetyChecker;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;

import java.io.File;

/**
 * Installs a downloaded apk: silently when allowed (PackageInstaller session from API 28, "pm
 * install" before), otherwise through the system package installer screen.
 */
public final class ManagerInstallHelper {
    private static final String TAG = "ManagerInstallHelper";

    private ManagerInstallHelper() {
    }

    /**
     * Must match the authority declared for UpgradeFileProvider in the manifest; for example,
     * package com.example.app gives "com.example.app.upgrade.fileprovider".
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".upgrade.fileprovider";
    }

    /**
     * In silent mode true means the install succeeded; otherwise true only means the installer
     * screen was started.
     */
    public static boolean install(Context context, String apkPath, boolean verifySafety, boolean allowSilent) {
        if (context == null || TextUtils.isEmpty(apkPath) || !new File(apkPath).isFile()) {
            LogUtil.info(TAG, "install, no apk: " + apkPath);
            return false;
        }
        if (verifySafety && !ApkSafetyChecker.isApkSafe(context, apkPath)) {
            LogUtil.info(TAG, "install, apk is not safe: " + apkPath);
            return false;
        }
        if (allowSilent) {
            boolean success;
            if (Build.VERSION.SDK_INT >= 28) {
                // Safety is checked once at the top, so the session install skips it; only a
                // return of 1 counts as success.
                success = InstallerServiceCompat.installSilent(context, apkPath, context.getPackageName(), false) == 1;
            } else {
                PmInstallShell.CommandResult result = PmInstallShell.executeInstall(context, apkPath);
                // Success is taken from the shell output containing "success" in any case; a null
                // output counts as failure.
                success = result.successMsg != null && result.successMsg.toLowerCase().contains("success");
            }
            LogUtil.info(TAG, "silent install result: " + success);
            return success;
        }
        // A failed silent install returns false and does not fall back to the installer screen.
        return install(context, apkPath);
    }

    /**
     * Opens the system installer for the apk; true when the screen could be started.
     */
    public static boolean install(Context context, String apkPath) {
        if (context == null || TextUtils.isEmpty(apkPath)) {
            return false;
        }
        try {
            File file = new File(apkPath);
            Uri uri;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From API 24, or when SdkConfig.issForceUseFileAuthority() is true, a content URI
            // with a read grant is used, because the installer app needs permission to read the
            // file.
            if (Build.VERSION.SDK_INT >= 24 || SdkConfig.issForceUseFileAuthority()) {
                uri = FileProvider.getUriForFile(context, getAuthority(context), file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            LogUtil.info(TAG, "start system installer for " + uri);
            DeviceInfoUtils.sdkStartActivity(context, intent);
            return true;
        } catch (Exception e) {
            // For example, FileProvider throws when the apk lies outside the provider's configured
            // paths, so this returns false.
            LogUtil.error(TAG, "install error", e);
            return false;
        }
    }

    /**
     * versionCode of an installed package, -1 when it is not installed.
     */
    @SuppressWarnings("deprecation")
    public static int getPackageVersion(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return -1;
        }
        try {
            // Uses the int versionCode, which the deprecation suppression covers.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
