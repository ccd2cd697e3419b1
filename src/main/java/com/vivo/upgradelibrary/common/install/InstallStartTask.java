/*
 * Runnable that BaseInstaller.notifyInstallStart posts to the main thread to fire the
 * install-start callback registered in ModuleBridgeManager.
 */
package com.vivo.upgradelibrary.common.install;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;

/**
 * 通知安装开始
 */
final class InstallStartTask implements Runnable {
	final BaseInstaller installer;

	InstallStartTask(BaseInstaller installer) {
		this.installer = installer;
	}

	@Override
	public final void run() {
		// The callback is looked up when the task runs, so one registered after posting still gets
		// called.
		if (ModuleBridgeManager.getInstance().getInstallCallback() != null) {
			LogUtil.debug("BaseInstall", "callback from upgrade:callback onInstallCallback");
			ModuleBridgeManager.getInstance().getInstallCallback().onInstallStart();
		}
	}
}
