/*
 * Background task queued by InstallManager.installSilently that picks an installer and reports
 * exactly one result through manager.notifyResult. On overseas devices with the app-store module,
 * AppStoreInstallMode is tried first, and a true result ends the run. Otherwise
 * SilentInstallMode.installSilently2 decides the result. Both installers live in InstallManager's
 * fields, so this task reads and replaces state shared with the manager.
 */
package com.vivo.upgradelibrary.common.install;

import com.vivo.upgrade.library.callback.OnInstallListener;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;
import com.vivo.upgradelibrary.normal.upgrademode.install.AppStoreInstallMode;
import com.vivo.upgradelibrary.normal.upgrademode.install.SilentInstallMode;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

/**
 * 安装分发
 */
final class InstallDispatchTask implements Runnable {
    final InstallManager manager;
    final AppUpdateInfo updateInfo;
    final InstallParams params;
    final OnInstallListener listener;
    /**
     * The key the caller passed to installSilently; it is reported back to the listener unchanged.
     */
    final String packageName;

    InstallDispatchTask(InstallManager manager, AppUpdateInfo updateInfo,
                        InstallParams params, OnInstallListener listener, String packageName) {
        this.manager = manager;
        this.updateInfo = updateInfo;
        this.params = params;
        this.listener = listener;
        this.packageName = packageName;
    }

    @Override
    public final void run() {
        ModuleRegistry moduleRegistry = ModuleBridgeManager.getInstance().getModuleRegistry();
        if (DeviceInfoUtils.isOverseas() && moduleRegistry.canUseAppStore()) {
            // Compares by reference, so an equal but distinct AppUpdateInfo object still causes a
            // rebuild.
            if (manager.silentInstaller == null || manager.silentInstaller.updateInfo != updateInfo) {
                manager.silentInstaller = new AppStoreInstallMode(
                        ModuleBridgeManager.getInstance().getContext(), updateInfo);
            }
            // A true result is reported and ends the dispatch; otherwise the silent installer is tried.
            if (manager.silentInstaller.installFromAppStore(params)) {
                manager.notifyResult(listener, packageName, true);
                return;
            }
        }
        // Installers are cached on the manager and rebuilt when the updateInfo differs from the one
        // they were created with.
        if (manager.normalInstaller == null || manager.normalInstaller.updateInfo != updateInfo) {
            manager.normalInstaller = new SilentInstallMode(
                    ModuleBridgeManager.getInstance().getContext(), updateInfo);
        }
        // Reached only when the app-store branch did not report success, so each run posts exactly
        // one result.
        manager.notifyResult(listener, packageName, manager.normalInstaller.installSilently2(params));

    }
}
