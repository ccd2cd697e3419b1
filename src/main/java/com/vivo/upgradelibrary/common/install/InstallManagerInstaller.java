/*
 * Installer that goes through ManagerInstallHelper after checking that a file path, installability
 * and update info are all present. It announces the start with install type "3", and raises the
 * package's high limit to 90 once installByMode returns. Its isAvailable override makes the
 * installer unusable only for a system-uid process without a usable path.
 */
package com.vivo.upgradelibrary.common.install;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.PathManager;
import com.vivo.upgradelibrary.common.manager.ThresholdManager;
import com.vivo.upgradelibrary.common.utils.SystemUtils;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

public class InstallManagerInstaller extends BaseInstaller {
	public InstallManagerInstaller(Context context, AppUpdateInfo updateInfo) {
		super(context, updateInfo);
	}

	@Override
	public final boolean isAvailable() {
		// For example, a system-uid process with no usable path gives false, so isInstallable
		// fails and installViaInstallManager logs and returns false.
		return !SystemUtils.isSystemUid(this.context) || PathManager.getInstance().hasUsablePath();
	}

	public final boolean installViaInstallManager(InstallParams params) {
		if (params == null) {
			return false;
		} else {
			boolean flag;
			if (!TextUtils.isEmpty(params.getFilePath())) {
				if (!isInstallable()) {
					LogUtil.debug("InstallManagerInstall", "can not use this mode!");
					flag = false;
				} else {
					flag = updateInfo != null;
				}
			} else {
				flag = false;
			}

			// Any failed check returns false without notifying start or touching the threshold.
			if (!flag) {
				return false;
			} else {
				notifyInstallStart("3", params);
				boolean installByMode = installByMode(params);
				// Set to 90 after installByMode returns, whether it succeeded or not.
				ThresholdManager.getInstance().setHighLimit(packageName, 90);
				return installByMode;
			}
		}
	}
}
