/*
 * Mutable holder for one install's settings, filled in by InstallManager and read by installers on
 * the executor thread. The constructor seeds allowSilentInstall from the bridge context's
 * system-uid check. startInstall then overwrites it with the caller's flag, while installSilently
 * keeps the default.
 */
package com.vivo.upgradelibrary.common.install;

import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.utils.SystemUtils;

public final class InstallParams {
	private String filePath;
	private boolean verifySafety;
	private String versionCodeKey;
	private String targetVersionCodeKey;
	/**
	 * InstallManager stores the lookup key here, the same string used in the version-code keys.
	 */
	private String packageName;
	private int resultCode = -1;
	private boolean allowSilentInstall = false;

	public final String getFilePath() {
		return this.filePath;
	}

	public final void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public final boolean getVerifySafety() {
		return this.verifySafety;
	}

	public final void setVerifySafety(boolean flag) {
		this.verifySafety = flag;
	}

	public final String getVersionCodeKey() {
		return this.versionCodeKey;
	}

	public final void setVersionCodeKey(String key) {
		versionCodeKey = key;
	}

	public final String getTargetVersionCodeKey() {
		return this.targetVersionCodeKey;
	}

	public final void setTargetVersionCodeKey(String key) {
		targetVersionCodeKey = key;
	}

	public final String getPackageName() {
		return this.packageName;
	}

	public final void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public final boolean getAllowSilentInstall() {
		return this.allowSilentInstall;
	}

	public final void setAllowSilentInstall(boolean flag) {
		allowSilentInstall = flag;
	}

	public InstallParams() {
		// Overrides the field's false initializer, so a fresh instance already reflects the
		// system-uid check.
		allowSilentInstall = SystemUtils.isSystemUid(ModuleBridgeManager.getInstance().getContext());

	}
}
