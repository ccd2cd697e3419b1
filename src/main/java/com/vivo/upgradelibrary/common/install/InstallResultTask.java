/*
 * Main-thread runnable posted by InstallManager.notifyResult that hands one result to the
 * listener. notifyResult never posts it with a null listener, so run calls the listener directly.
 */
package com.vivo.upgradelibrary.common.install;

import com.vivo.upgrade.library.callback.OnInstallListener;

final class InstallResultTask implements Runnable {
	final InstallManager manager;
	final OnInstallListener listener;
	final String packageName;
	final boolean success;

	InstallResultTask(InstallManager manager, OnInstallListener listener, String packageName, boolean success) {
		this.manager = manager;
		this.listener = listener;
		this.packageName = packageName;
		this.success = success;
	}

	@Override
	public final void run() {
		listener.onInstall(packageName, success);
	}
}
