/*
 * Process-wide entry point to app store installs that delegates to an AppStoreImpl only when the
 * store's install-server classes can be loaded. A static initializer probes those classes once. If
 * the probe fails or the device lacks store support, appStoreImpl stays null and every method
 * becomes a no-op or returns false. The holder class creates the single instance on the first
 * getInstance call.
 */
package com.vivo.upgradelibrary.normal.upgrademode.install.appstore;

import com.vivo.appstore.installserver.ApkInfo;
import com.vivo.appstore.installserver.IApkInstallInterface;
import com.vivo.appstore.installserver.IApkInstallStatusCallback;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.install.ModuleRegistry;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;

public final class AppStoreInstaller implements ModuleRegistry {
    private volatile AppStoreImpl appStoreImpl;

    private static boolean hasAppStoreTool = false;

    static {
        if (DeviceInfoUtils.isAppStoreSupported()) {
            try {
                // Using each class literal forces the runtime to resolve that class, so a missing
                // class throws a Throwable that is caught below and leaves hasAppStoreTool false.
                // The string comparisons only gate the log lines.
                if (!ApkInfo.class.getSimpleName().equals("")) {
                    LogUtil.debug("AppStoreInstallUtils", "com.vivo.appstore.installserver.ApkInfo ok ");
                }
                if (!IApkInstallInterface.class.getSimpleName().equals("")) {
                    LogUtil.debug("AppStoreInstallUtils", "com.vivo.appstore.installserver.IApkInstallInterface ok ");
                }
                if (!IApkInstallStatusCallback.class.getSimpleName().equals("")) {
                    LogUtil.debug("AppStoreInstallUtils", "com.vivo.appstore.installserver.IApkInstallStatusCallback ok ");
                }
                hasAppStoreTool = true;
            } catch (Throwable e) {
                hasAppStoreTool = false;
                LogUtil.error("AppStoreInstallUtils", "mHasAppStoreTool error " + e);
            }
        }
        LogUtil.info("AppStoreInstallUtils", "mHasAppStoreTool is " + hasAppStoreTool);
    }

    private AppStoreInstaller() {
        if (hasAppStoreTool) {
            appStoreImpl = new AppStoreImpl();
        }
    }

    private static final class InstanceHolder {
        /**
         * Holder idiom: the JVM initializes InstanceHolder, and with it the instance, on first
         * access and only once across threads.
         */
        private static AppStoreInstaller INSTANCE = new AppStoreInstaller();
    }

    public static AppStoreInstaller getInstance() {
        return InstanceHolder.INSTANCE;
    }


    @Override
    public final void setAppStoreUsable(boolean usable) {
        if (appStoreImpl != null) {
            appStoreImpl.setAppStoreUsable(usable);
        }
    }

    @Override
    public final boolean bindDefaultAppStore() {
        return appStoreImpl != null && appStoreImpl.bindDefaultAppStore();
    }

    @Override
    public final void unbindAppStore() {
        if (appStoreImpl != null) {
            appStoreImpl.unbindAppStore();
        }
    }

    @Override
    public final boolean canUseAppStore() {
        return appStoreImpl != null && appStoreImpl.canUseAppStore();
    }


    public final boolean installApk(String apkPath) {
        // Binds with installOnReady true; the actual install is started later by
        // InstallStatusCallback.onRegisterJoin, not by this call.
        return appStoreImpl != null && appStoreImpl.bindAppStore(apkPath, true);
    }


}
