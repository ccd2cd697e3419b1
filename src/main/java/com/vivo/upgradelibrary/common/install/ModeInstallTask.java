/*
 * Executor task queued by InstallManager.startInstall. It runs the manager's modeInstaller on a
 * background thread and passes the boolean result to notifyResult for main-thread delivery.
 */
package com.vivo.upgradelibrary.common.install;

import com.vivo.upgrade.library.callback.OnInstallListener;

final class ModeInstallTask implements Runnable {
	final InstallManager manager;
	final OnInstallListener listener;
	final String packageName;
	final InstallParams params;

	ModeInstallTask(InstallManager manager, OnInstallListener listener, String packageName, InstallParams params) {
		this.manager = manager;
		this.listener = listener;
		this.packageName = packageName;
		this.params = params;
	}

	@Override
	public final void run() {
		// modeInstaller is read when the task runs, not when it was queued.
		manager.notifyResult(listener, packageName, manager.modeInstaller.installViaInstallManager(params));
	}
}
