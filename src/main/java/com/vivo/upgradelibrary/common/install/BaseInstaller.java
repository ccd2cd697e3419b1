/*
 * Base class for installers that check a downloaded package file, hand it to one of several
 * install paths and report progress. The constructor takes the package name from the update info
 * or, failing that, from PackageInfoManager. Subclasses call notifyInstallStart before installing.
 * Both installByMode and installSilently first verify the file with verifyFileSha256, and delete
 * the file and return false when that fails. installSilently uses InstallerServiceCompat on API 28
 * and above, and the pm shell otherwise, where output is mapped to an int code in which 1 means
 * success.
 */
package com.vivo.upgradelibrary.common.install;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vivo.upgradelibrary.common.core.install.helper.InstallerServiceCompat;
import com.vivo.upgradelibrary.common.core.install.helper.ManagerInstallHelper;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.PackageInfoManager;
import com.vivo.upgradelibrary.common.manager.PathManager;
import com.vivo.upgradelibrary.common.manager.ThresholdManager;
import com.vivo.upgradelibrary.common.utils.ApkSafetyChecker;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

import java.io.File;

public abstract class BaseInstaller {
	protected Context context;
	protected AppUpdateInfo updateInfo;
	/**
	 * Bound to the main looper, so the install-start callback always runs on the UI thread
	 * whatever thread the installer runs on.
	 */
	private Handler handler;
	/**
	 * Resolved once in the constructor and used as the key for ThresholdManager limits and result
	 * reporting.
	 */
	protected String packageName;
	/**
	 * The setup way is saved and the download listener is told synchronously on the calling
	 * thread; only the start callback is deferred to the main thread.
	 */
	protected final void notifyInstallStart(String installType, InstallParams params) {
		DeviceInfoUtils.saveSetupWay(updateInfo, installType, params);
		ModuleBridgeManager.getInstance().getDownloadListener().notifyInstalling(packageName,updateInfo);
		handler.post(new InstallStartTask(this));
	}
	public BaseInstaller(Context context, AppUpdateInfo updateInfo) {
		this.context = context;
		this.updateInfo = updateInfo;
		handler = new Handler(Looper.getMainLooper());
		// If updateInfo is null or its package name is empty, the host's package name is used
		// instead. For example, a pkgName of "" falls back to PackageInfoManager's name.
		packageName = (updateInfo != null && !TextUtils.isEmpty(updateInfo.getPkgName())
				? updateInfo.getPkgName()
				: PackageInfoManager.getInstance().getPackageName());
	}
	/**
	 * These three hooks default to true; subclasses override them to narrow when the installer can
	 * run.
	 */
	public boolean isAvailable() {
		return true;
	}
	public  boolean isSupported() {
		return true;
	}
	public  boolean isEnabled() {
		return true;
	}
	/**
	 * Short-circuits in order, so if isAvailable is false, isSupported and isEnabled are never
	 * called.
	 */
	public final boolean isInstallable() {
		return isAvailable() && isSupported() && isEnabled();
	}
	/**
	 * Returns ManagerInstallHelper's result for the verified path, which can differ from params'
	 * path, passing on the safety and silent-install flags.
	 */
	protected final boolean installByMode(InstallParams params) {
		//校验mMd5
		String finalFilePath = PathManager.getInstance().verifyFileSha256(updateInfo, params.getFilePath());
		// A null path means the file failed verification. The file at params' original path is
		// deleted and the install is not attempted.
		if (finalFilePath != null) {
			// The package's high limit is set to 80 before the install is handed off.
			ThresholdManager.getInstance().setHighLimit(packageName, 80);

			return ManagerInstallHelper.install(context,
					finalFilePath, params.getVerifySafety(), params.getAllowSilentInstall());
		} else {
			LogUtil.debug("BaseInstall", "checkMd5 error before install");
			PathManager.getInstance().deleteFile(params.getFilePath());
			return false;
		}
	}
	protected final boolean installSilently(InstallParams params) {
		//校验mMd5
		String finalFilePath = PathManager.getInstance().verifyFileSha256(updateInfo, params.getFilePath());
		if (finalFilePath != null) {

			ThresholdManager.getInstance().setHighLimit(packageName, 80);
			int result;
			// On API 28 and above, the install goes through InstallerServiceCompat with this app's
			// package name as the installer; older releases run pm through the shell helper below.
			if (Build.VERSION.SDK_INT >= 28) {
				result = InstallerServiceCompat.installSilent(context,
						finalFilePath, context.getPackageName(), params.getVerifySafety());
			} else {
				result = installSilent(context, finalFilePath, params.getVerifySafety());
			}
			LogUtil.debug("BaseInstall", "slient result:" + result);
			// Only failures are reported here, with their numeric code; a result of 1 returns true
			// without reporting.
			if (result != 1) {
				DeviceInfoUtils.reportInstallResult(packageName, updateInfo, result);
				return false;
			}
			return true;
		} else {
			LogUtil.debug("BaseInstall", "checkMd5 error before install");
			PathManager.getInstance().deleteFile(params.getFilePath());
			return false;
		}

	}

	// Installs through "pm install" and maps the error output to a result code; 1 means success
	private static int installSilent(Context context, String filePath, boolean verifySafety) {
		// An empty path and a missing or empty file both map to -3.
		if (filePath == null || filePath.length() == 0) {
			return -3;
		}
		// The safety check runs before the file checks. An unsafe APK gets -2, the same code as
		// INSTALL_FAILED_INVALID_APK.
		if (verifySafety && !ApkSafetyChecker.isApkSafe(context, filePath)) {
			LogUtil.debug("Upgrade.PackageUtils", "installSilent apk is not safe!!");
			return -2;
		}
		File file = new File(filePath);
		// File.length() returns 0 for a file that does not exist, so the first test already
		// catches a missing path.
		if (file.length() <= 0L || !file.exists() || !file.isFile()) {
			return -3;
		}
		PmInstallShell.CommandResult commandResult = PmInstallShell.executeInstall(context, filePath);
		// Success is judged only by "Success" or "success" appearing in stdout; the process exit
		// code is not consulted.
		if (commandResult.successMsg != null
				&& (commandResult.successMsg.contains("Success") || commandResult.successMsg.contains("success"))) {
			return 1;
		}
		LogUtil.info("Upgrade.PackageUtils", "commandResult = " + commandResult);
		LogUtil.warn("Upgrade.PackageUtils", "installSilent successMsg:" + commandResult.successMsg
				+ ", ErrorMsg:" + commandResult.errorMsg);
		String errorMsg = commandResult.errorMsg;
		// When there is no error text, the result is the generic -1000000.
		if (errorMsg == null) {
			return -1000000;
		}
		// The first marker found in the error text decides the code. For example, "Failure
		// [INSTALL_FAILED_OLDER_SDK]" gives -12. Parse failures fall in the -100 to -109 range,
		// and an internal error gives -110.
		if (errorMsg.contains("INSTALL_FAILED_ALREADY_EXISTS")) {
			return -1;
		} else if (errorMsg.contains("INSTALL_FAILED_INVALID_APK")) {
			return -2;
		} else if (errorMsg.contains("INSTALL_FAILED_INVALID_URI")) {
			return -3;
		} else if (errorMsg.contains("INSTALL_FAILED_INSUFFICIENT_STORAGE")) {
			return -4;
		} else if (errorMsg.contains("INSTALL_FAILED_DUPLICATE_PACKAGE")) {
			return -5;
		} else if (errorMsg.contains("INSTALL_FAILED_NO_SHARED_USER")) {
			return -6;
		} else if (errorMsg.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE")) {
			return -7;
		} else if (errorMsg.contains("INSTALL_FAILED_SHARED_USER_INCOMPATIBLE")) {
			return -8;
		} else if (errorMsg.contains("INSTALL_FAILED_MISSING_SHARED_LIBRARY")) {
			return -9;
		} else if (errorMsg.contains("INSTALL_FAILED_REPLACE_COULDNT_DELETE")) {
			return -10;
		} else if (errorMsg.contains("INSTALL_FAILED_DEXOPT")) {
			return -11;
		} else if (errorMsg.contains("INSTALL_FAILED_OLDER_SDK")) {
			return -12;
		} else if (errorMsg.contains("INSTALL_FAILED_CONFLICTING_PROVIDER")) {
			return -13;
		} else if (errorMsg.contains("INSTALL_FAILED_NEWER_SDK")) {
			return -14;
		} else if (errorMsg.contains("INSTALL_FAILED_TEST_ONLY")) {
			return -15;
		} else if (errorMsg.contains("INSTALL_FAILED_CPU_ABI_INCOMPATIBLE")) {
			return -16;
		} else if (errorMsg.contains("INSTALL_FAILED_MISSING_FEATURE")) {
			return -17;
		} else if (errorMsg.contains("INSTALL_FAILED_CONTAINER_ERROR")) {
			return -18;
		} else if (errorMsg.contains("INSTALL_FAILED_INVALID_INSTALL_LOCATION")) {
			return -19;
		} else if (errorMsg.contains("INSTALL_FAILED_MEDIA_UNAVAILABLE")) {
			return -20;
		} else if (errorMsg.contains("INSTALL_FAILED_VERIFICATION_TIMEOUT")) {
			return -21;
		} else if (errorMsg.contains("INSTALL_FAILED_VERIFICATION_FAILURE")) {
			return -22;
		} else if (errorMsg.contains("INSTALL_FAILED_PACKAGE_CHANGED")) {
			return -23;
		} else if (errorMsg.contains("INSTALL_FAILED_UID_CHANGED")) {
			return -24;
		} else if (errorMsg.contains("INSTALL_PARSE_FAILED_NOT_APK")) {
			return -100;
		} else if (errorMsg.contains("INSTALL_PARSE_FAILED_BAD_MANIFEST")) {
			return -101;
		} else if (errorMsg.contains("INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION")) {
			return -102;
		} else if (errorMsg.contains("INSTALL_PARSE_FAILED_NO_CERTIFICATES")) {
			return -103;
		} else if (errorMsg.contains("INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES")) {
			return -104;
		} else if (errorMsg.contains("INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING")) {
			return -105;
		} else if (errorMsg.contains("INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME")) {
			return -106;
		} else if (errorMsg.contains("INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID")) {
			return -107;
		} else if (errorMsg.contains("INSTALL_PARSE_FAILED_MANIFEST_MALFORMED")) {
			return -108;
		} else if (errorMsg.contains("INSTALL_PARSE_FAILED_MANIFEST_EMPTY")) {
			return -109;
		} else if (errorMsg.contains("INSTALL_FAILED_INTERNAL_ERROR")) {
			return -110;
		}
		// Error text with none of the known markers falls through to -1000000.
		return -1000000;
	}
}
